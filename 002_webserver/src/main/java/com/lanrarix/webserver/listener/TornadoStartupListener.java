/*
 * Ties TornadoInit to the servlet container's lifecycle: init runs once when the context starts,
 * shutdown once when it is destroyed.
 */
package com.lanrarix.webserver.listener;

import com.lanrarix.webserver.server.TornadoInit;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

/**
 * Starts the server's sub-systems when the webapp starts, and releases them when it stops.
 */
public class TornadoStartupListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        // Startup problems are logged and kept by TornadoInit; the webapp starts regardless so
        // that the console can mend the settings.
        TornadoInit.init();
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // The container calls this after the webapp's servlets and filters are destroyed.
        TornadoInit.shutdown();
    }
}
