// Stand-in for the maker's org.cysato.util library, which can't be had: only the members the starters call.
package org.cysato.util.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cysato.util.exception.NoticeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves a page and its JSON actions under one url prefix: a path with a dot is a file below
 * staticResourcePath on the classpath, any other path is an action of the handler object.
 */
public class RequestResourceServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(RequestResourceServlet.class);

    /**
     * Names the action that a handler object's method answers.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Path {
        String value();
    }

    private final String urlPrefix;

    private final String staticResourcePath;

    private final Object handlerObject;

    /**
     * The handler object's methods by the name of their Path, found once.
     */
    private final Map<String, Method> actions = new HashMap<>();

    private final ObjectMapper objectMapper = new ObjectMapper();

    public RequestResourceServlet(String urlPrefix, Object handlerObject) {
        this(urlPrefix, null, handlerObject);
    }

    public RequestResourceServlet(String urlPrefix, String staticResourcePath, Object handlerObject) {
        this.urlPrefix = urlPrefix;
        this.staticResourcePath = staticResourcePath;
        this.handlerObject = handlerObject;
        if (handlerObject != null) {
            for (Method method : handlerObject.getClass().getDeclaredMethods()) {
                Path path = method.getAnnotation(Path.class);
                if (path != null) {
                    method.setAccessible(true);
                    actions.put(path.value(), method);
                }
            }
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String uri = request.getRequestURI();
        if (!verifyUrl(request, uri)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String url = replaceUrl(request, uri);
        if (url.isEmpty()) {
            // the prefix without its slash: relative links of the page need the slash
            response.sendRedirect(uri + "/");
            return;
        }
        if ("/".equals(url)) {
            url = "/index.html";
        }
        if (url.contains(".")) {
            writeResource(url, response);
        } else {
            handler(url.substring(1), request, response);
        }
    }

    /**
     * Whether the request URI lies under the context path and the url prefix.
     */
    protected boolean verifyUrl(HttpServletRequest request, String url) {
        return url.startsWith(request.getContextPath() + urlPrefix);
    }

    /**
     * The request URI less the context path and, where it follows, the url prefix.
     */
    protected String replaceUrl(HttpServletRequest request, String url) {
        url = url.substring(request.getContextPath().length());
        return url.startsWith(urlPrefix) ? url.substring(urlPrefix.length()) : url;
    }

    /**
     * Calls the handler object's method annotated with the url as its Path and writes what it
     * returns, or the message of what it throws, as JSON.
     */
    protected void handler(String url, HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            Method method = actions.get(url);
            if (method == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            try {
                Object data = method.invoke(handlerObject, request, response);
                result.put("code", 0);
                result.put("msg", "SUCCESS");
                result.put("data", data);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (!(cause instanceof NoticeException)) log.error(cause.getMessage(), cause);
                result.put("code", 500);
                result.put("msg", cause.getMessage());
            }
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().write(objectMapper.writeValueAsString(result));
        } catch (IOException | IllegalAccessException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }


    private void writeResource(String url, HttpServletResponse response) throws IOException {
        InputStream in = staticResourcePath == null ? null : getClass().getResourceAsStream(staticResourcePath + url);
        if (in == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try (InputStream resource = in) {
            String mimeType = getServletContext().getMimeType(url);
            response.setContentType(mimeType == null ? "application/octet-stream" : mimeType + ";charset=utf-8");
            resource.transferTo(response.getOutputStream());
        }
    }
}
