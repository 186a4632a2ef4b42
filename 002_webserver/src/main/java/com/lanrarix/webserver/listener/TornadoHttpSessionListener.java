/*
 * Sets the idle timeout of each new HTTP session, and deletes that session's last rendered file
 * when the session ends. On creation, a numeric timeout taken from the environment parameter wins.
 * Without one, the site property decides whether a 24-hour timeout applies, and otherwise the
 * container default stays. On destruction, RenderInvoker looks up the file recorded for this
 * session's id.
 */
package com.lanrarix.webserver.listener;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.webserver.launch.TornadoParams;
import com.lanrarix.webserver.server.RenderInvoker;

import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.util.logging.Logger;

/**
 * Responds to HTTP session life cycle events.
 */
public class TornadoHttpSessionListener implements HttpSessionListener {

    final Logger log = Logger.getLogger(TornadoHttpSessionListener.class.getName());

    private static final int ONE_HOUR_IN_SECONDS = 60 * 60;

    @Override
    public void sessionCreated(HttpSessionEvent event) {
        // Allow session timeout to be overridden using environment variable
        String timeoutOverrideString = TornadoParams.getEnv(TornadoParams.PARAM_HTTP_SESSION_TIMEOUT, log);
        Integer timeoutOverride = null;
        // A non-numeric value such as "30m" is logged and ignored, so control falls through to the
        // site check below. The value is in seconds, and under the Servlet API zero or less means
        // the session never times out.
        if (StringUtilities.hasValue(timeoutOverrideString)) {
            try {
                timeoutOverride = Integer.valueOf(timeoutOverrideString);
            } catch (NumberFormatException nfe) {
                log.severe("Invalid session timeout override:" + timeoutOverrideString);
            }
        }

        if (timeoutOverride != null) {
            event.getSession().setMaxInactiveInterval(timeoutOverride);
            log.info("Maximum session time set to:" + event.getSession().getMaxInactiveInterval());
        } else {
            // Apply an extended session timeout for Free Trial.
            String site = null;
            try {
                site = DMProperties.getString("lanrarix.site");
            } catch (IllegalStateException e) {
                // Site not available; keep the default timeout.
            }
            if ( site != null && site.equals("Free Trial Tornado")) {
                // Only an exact, case-sensitive match of the site name applies 60 * 60 * 24 =
                // 86400 seconds.
                event.getSession().setMaxInactiveInterval(ONE_HOUR_IN_SECONDS * 24);
                log.info("Maximum session time set to:" + event.getSession().getMaxInactiveInterval());

            }

        }
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        // Clean up output file created by RenderInvoker for this client.
        RenderInvoker.cleanupPreviouslyRenderededFile(event.getSession());
    }
}
