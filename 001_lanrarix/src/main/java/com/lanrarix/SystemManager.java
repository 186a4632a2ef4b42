/*
 * Brings the engine up in a fixed order: properties (unless already loaded), then the converter
 * pool, then the template store. It tears them down in the reverse order, guarded by a static
 * initialized flag. Every public method synchronizes on the class, so start, release and hook
 * removal never interleave. A failed start releases every part before rethrowing as
 * StartupException. The shutdown hook calls release, which leaves the hook registered when it runs
 * on the hook's own thread.
 */
package com.lanrarix;

import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.StartupException;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

/**
 * Starts and releases what the engine needs: its properties, the converter
 * pool and the template store. {@link #initialise()} also installs a JVM
 * shutdown hook that releases them; a host that releases the engine itself
 * takes the hook away with {@link #removeShutdownHook()}.
 */
public class SystemManager {

    private static final Logger LOG = LogManager.getLogger(SystemManager.class);

    /**
     * Set only after every part has started and the hook is registered, so a failed start leaves
     * it false and a later call tries again.
     */
    private static boolean initialized;
    private static Thread shutdownHook;

    private SystemManager() {
    }

    /**
     * Start the engine; does nothing if it is started already.
     *
     * @throws StartupException if a part cannot be started (the parts already
     * started are released)
     */
    public static synchronized void initialise() throws StartupException {
        if (initialized) {
            return;
        }
        try {
            if (!DMProperties.isInitialised()) {
                DMProperties.initialise();
            }
            ConverterPool.initialise();
            TemplateStoreFactory.initialise();
        } catch (ConverterPoolException | TemplateStoreException | RuntimeException e) {
            // Calls every release method, not only those of parts started before the failure.
            releaseParts();
            throw new StartupException("Unable to start: " + e.getMessage(), e);
        }
        shutdownHook = new Thread(SystemManager::release, "LanrarixShutdown");
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        initialized = true;
        LOG.info("Lanrarix started");
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Take away the shutdown hook installed by {@link #initialise()}.
     */
    public static synchronized void removeShutdownHook() {
        if (shutdownHook != null) {
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (IllegalStateException e) {
                // the JVM is shutting down already: the hook runs
            }
            shutdownHook = null;
        }
    }

    /**
     * Release what {@link #initialise()} started.
     */
    public static synchronized void release() {
        // On the hook's own thread the JVM is already shutting down and removal would throw
        // IllegalStateException, so only other callers remove the hook.
        if (Thread.currentThread() != shutdownHook) {
            removeShutdownHook();
        }
        if (initialized) {
            // Cleared before releasing, so a second release call finds nothing to do.
            initialized = false;
            releaseParts();
            LOG.info("Lanrarix released");
        }
    }

    /**
     * Runs in the reverse of the start order, template store first and properties last.
     */
    private static void releaseParts() {
        TemplateStoreFactory.release();
        ConverterPool.release();
        DMProperties.release();
    }
}
