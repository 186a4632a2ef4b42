/*
 * Publishes the one server context for the process: startup stores it with setContext and the REST
 * services read it, and the field is volatile so a context set during startup is seen by request
 * threads.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.template.store.TemplateStore;

/**
 * Holds the server context that the web services run in; the server registers it at startup.
 */
public class WebServerContext {

    private static volatile ServerContext context;

    private WebServerContext() {
    }

    public static void setContext(ServerContext serverContext) {
        context = serverContext;
    }

    /**
     * The registered context, or null before startup has registered one.
     */
    public static ServerContext getInstance() {
        return context;
    }

    /**
     * The registered context's template store, or null when there is no context or store yet.
     */
    public static TemplateStore getTemplateStore() {
        // Reads the field once, so a concurrent setContext between the null check and the call
        // can't send the check and the call to different contexts.
        ServerContext c = context;
        return c == null ? null : c.getTemplateStore();
    }
}
