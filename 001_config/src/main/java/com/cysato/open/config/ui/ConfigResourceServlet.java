/*
 * Exposes the configuration UI as a servlet. The two constructors pass the URL prefix, handler
 * object and optional static resource path to RequestResourceServlet, and also store the
 * permission object and controller. Requests the base class routes to handler are forwarded
 * unchanged to ConfigController.
 */
package com.cysato.open.config.ui;

import com.cysato.open.config.UiViewPermission;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cysato.util.web.RequestResourceServlet;

public class ConfigResourceServlet  extends RequestResourceServlet{
    
    private final UiViewPermission uiViewPermission;
    private final ConfigController configController;
    
    
    public ConfigResourceServlet(String urlPrefix, Object handlerObject,UiViewPermission uiViewPermission, ConfigController configController) {
        super(urlPrefix, handlerObject);
        this.uiViewPermission = uiViewPermission;
        this.configController = configController;
    }

    public ConfigResourceServlet(String urlPrefix, String staticResourcePath, Object handlerObject,UiViewPermission uiViewPermission, ConfigController configController) {
        super(urlPrefix, staticResourcePath, handlerObject);
        this.uiViewPermission = uiViewPermission;
        this.configController = configController;
    }

    @Override
    protected void handler(String url, HttpServletRequest request, HttpServletResponse response) {
        // The URL passed in is the operation name that ConfigController.dispatcher matches, such
        // as "listConfig".
        configController.handler(url, request, response);
    }

    
}
