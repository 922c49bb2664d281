/*
 * Serves the ID UI's pages and controller calls under a URL prefix, with a static dev switch
 * shared by every instance. When dev is set, every URL passes verifyUrl, and extensionless paths
 * under the context path plus /html/idConfig lose that part. Otherwise, extensionless paths lose
 * the prefix after the context path before the parent class resolves them.
 */
package com.cysato.open.id.ui;

import com.cysato.open.id.ui.controller.IdController;

import javax.servlet.http.HttpServletRequest;

import org.cysato.util.web.RequestResourceServlet;

public class IdResourceServlet extends RequestResourceServlet {

	private static boolean dev = false;

	private String urlPrefix;

	/**
	 * 使能 开发 模式
	 */
	public static void markEnvMode() {
		dev = true;
	}

	public static boolean isDevMode() {
		return dev;
	}

	public IdResourceServlet(String urlPrefix, IdController idController) {
		super(urlPrefix, idController);
		this.urlPrefix = urlPrefix;
	}

	public IdResourceServlet(String urlPrefix, String staticResourcePath, IdController idController) {
		super(urlPrefix, staticResourcePath, idController);
		this.urlPrefix = urlPrefix;
	}

	@Override
	protected boolean verifyUrl(final HttpServletRequest request, final String url) {
		if (!dev) return super.verifyUrl(request, url);
		else return true;
	}

	@Override
	protected String replaceUrl(final HttpServletRequest request, String url) {
		String contextPath = request.getContextPath();
		// Any URL containing a dot goes to the parent unchanged.
		if (url.contains(".")) return super.replaceUrl(request, url);
		else {
			if (dev && url.startsWith(contextPath + "/html/idConfig")) {
				return url.substring((contextPath + "/html/idConfig").length());
			} else {
				// Example: context "/app", prefix "/id", url "/app/id/listIds" becomes
				// "/app/listIds"; the url must be at least as long as context plus prefix, or
				// substring throws.
				url = contextPath + url.substring(contextPath.length() + urlPrefix.length());
				return super.replaceUrl(request, url);
			}
		}
	}
}
