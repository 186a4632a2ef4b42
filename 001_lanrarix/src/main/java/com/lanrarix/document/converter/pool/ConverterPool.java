/*
 * Manages office converters as a single process-wide pool. initialise builds the pool and starts
 * one daemon thread per converter; each thread adds its converter to both the online list and the
 * free queue once its office is up. convert takes a converter from the free queue, runs the
 * conversion and always gives the converter back, repairing it first after a service failure. The
 * static pool reference is guarded by the class lock, and the lists and the released flag by the
 * pool's own lock. release detaches the pool and shuts down every converter, and converters that
 * arrive later from a start or a repair see released and are shut down.
 */
package com.lanrarix.document.converter.pool;

import com.lanrarix.converter.openoffice.LocalOpenOfficeConverter;
import com.lanrarix.converter.openoffice.OpenOfficeServerLauncher;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.ConversionSettings;
import com.lanrarix.document.converter.DocumentFormatConverter;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.EngineDetails;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The converters: {@link #initialise()} starts the configured number of office converters (each
 * on its own thread, so they come online one by one); a conversion takes a free converter, and a
 * converter whose office failed (timed out, died) is repaired before it is handed out again.
 * {@link #release()} ends them all.
 */
public final class ConverterPool {

    private static final Logger LOG = LogManager.getLogger(ConverterPool.class);

    /**
     * The number of converters to start. A System property of this name overrides the engine
     * properties.
     */
    public static final String PROPERTY_POOL_CONFIG_OVERRIDE = "lanrarix.converter.pool.size";

    /** The one converter group; null names it too. */
    public static final String DEFAULT_GROUP = "default";

    /**
     * Milliseconds convert waits for a free converter; 120000 when the property is unset.
     */
    private static final String WAIT_PROPERTY = "lanrarix.converter.pool.wait.millis";

    /**
     * Null before initialise and after release; read and written only under the class lock.
     */
    private static ConverterPool pool;

    /** Converters started and not being repaired. */
    private final List<DocumentFormatConverter> online = new ArrayList<DocumentFormatConverter>();

    /** Online converters not in use. */
    private final LinkedBlockingQueue<DocumentFormatConverter> free = new LinkedBlockingQueue<DocumentFormatConverter>();

    /**
     * Set once by release under the pool's lock. add and giveBack check it, so converters that
     * arrive afterwards are shut down instead of kept.
     */
    private boolean released;

    private ConverterPool() {
    }

    /**
     * Starts the converters, unless the pool runs already. Returns at once; converters come online
     * as their offices start.
     *
     * @throws ConverterPoolException when the office program is not found
     */
    public static synchronized void initialise() throws ConverterPoolException {
        // A second call while the pool runs does nothing, even if the configured size has changed.
        if (pool != null) {
            return;
        }
        if (!DMProperties.isInitialised()) {
            DMProperties.initialise();
        }
        // With a size of 0 no converter starts, and every convert fails with
        // NoConvertersRunningException.
        int size = DMProperties.getInt(PROPERTY_POOL_CONFIG_OVERRIDE);
        // Looked up before the pool is stored, so a missing program leaves pool null and
        // initialise can be called again.
        final File executable = findExecutable();
        final boolean logDetails = DMProperties.getBoolean(
                "lanrarix.openoffice.bootstrap.connection.properties.log", true);
        final ConverterPool starting = new ConverterPool();
        // Stored before any converter starts. A convert in the meantime finds the pool with
        // nothing online and fails at once, instead of seeing a pool that is not running.
        pool = starting;
        LOG.info("Starting " + size + " converter(s) with " + executable.getPath());
        for (int i = 0; i < size; i++) {
            Thread starter = new Thread(new Runnable() {
                public void run() {
                    try {
                        // A converter whose office fails to start is logged and never added, so
                        // the pool runs with fewer than size converters.
                        starting.add(new LocalOpenOfficeConverter(executable, Boolean.valueOf(logDetails)));
                    } catch (ConversionException e) {
                        LOG.error("Unable to start a converter", e);
                    }
                }
            }, "DMConverterStart-" + i);
            // These are daemon threads, so a slow office start never keeps the JVM from exiting.
            starter.setDaemon(true);
            starter.start();
        }
    }

    /**
     * The office program: "lanrarix.openoffice.location" joined with the first folder of
     * "lanrarix.openoffice.location.binary.searchpath" that holds it.
     */
    private static File findExecutable() throws ConverterPoolException {
        String location = DMProperties.getString("lanrarix.openoffice.location");
        String[] searchPath = DMProperties.getStringArray(
                "lanrarix.openoffice.location.binary.searchpath", ";");
        // A null location skips the search and goes straight to the exception.
        if (location != null) {
            // With location L and search path "p;q", this tries L/p and then L/q, each joined with
            // the launcher's EXECUTABLE name, and returns the first one that can be executed.
            // Folder names are trimmed first.
            for (String folder : searchPath) {
                File executable = new File(new File(location.trim(), folder.trim()),
                        OpenOfficeServerLauncher.EXECUTABLE);
                if (executable.canExecute()) {
                    return executable;
                }
            }
        }
        throw new ConverterPoolException("No office program " + OpenOfficeServerLauncher.EXECUTABLE
                + " found in \"" + location + "\" under " + Arrays.toString(searchPath)
                + ".  Check the \"lanrarix.openoffice.location\" setting.");
    }

    private synchronized void add(DocumentFormatConverter converter) {
        // A converter whose start finishes after release is shut down at once instead of joining a
        // pool that has ended.
        if (released) {
            converter.shutdown();
            return;
        }
        // Added to online before free, under the lock, so take never gets a free converter that
        // online does not count.
        online.add(converter);
        free.add(converter);
        LOG.info("Converter online (" + online.size() + "): " + converter.getDescription());
    }

    /**
     * Ends every converter and its office, and returns when they have ended.
     */
    public static void release() {
        ConverterPool ending;
        // Once the pool is detached under the class lock, no new convert, count or details call
        // can reach it.
        synchronized (ConverterPool.class) {
            ending = pool;
            pool = null;
        }
        if (ending != null) {
            List<DocumentFormatConverter> converters;
            synchronized (ending) {
                ending.released = true;
                // Online includes converters that are in use, so they are shut down too, and
                // giveBack later sees released and calls shutdown on them as well. Converters
                // under repair are not in online; giveBack ends them.
                converters = new ArrayList<DocumentFormatConverter>(ending.online);
                ending.online.clear();
                ending.free.clear();
            }
            // each office may take seconds to end, so they are ended side by side
            List<Thread> enders = new ArrayList<Thread>();
            for (final DocumentFormatConverter converter : converters) {
                Thread ender = new Thread(new Runnable() {
                    public void run() {
                        converter.shutdown();
                    }
                }, "DMConverterShutdown");
                ender.start();
                enders.add(ender);
            }
            for (Thread ender : enders) {
                try {
                    // If this thread is interrupted, the flag is restored. Each later join then
                    // throws at once, so release returns without waiting for the remaining
                    // converters.
                    ender.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            LOG.info("Converters shut down");
        }
    }

    private static synchronized ConverterPool getPool(String groupId) throws ConverterPoolException {
        if (pool == null) {
            throw new ConverterPoolException("The converter pool is not running");
        }
        // Only the default group exists: null or "default" is accepted, and any other name is an
        // error.
        if (groupId != null && !DEFAULT_GROUP.equals(groupId)) {
            throw new ConverterPoolException("Unknown converter group: " + groupId);
        }
        return pool;
    }

    /**
     * @param groupId the converter group, may be null
     * @return the number of converters online
     */
    public static int getOnlineConverterCount(String groupId) throws ConverterPoolException {
        ConverterPool p = getPool(groupId);
        synchronized (p) {
            return p.online.size();
        }
    }

    /**
     * This is the only place that holds both locks, class lock first; taking them in the opposite
     * order elsewhere could deadlock.
     */
    private static synchronized DocumentFormatConverter anyOnline() {
        if (pool != null) {
            synchronized (pool) {
                if (!pool.online.isEmpty()) {
                    // Returns the first online converter whether or not it is busy, so its engine
                    // details may be read while it is converting.
                    return pool.online.get(0);
                }
            }
        }
        return null;
    }

    /**
     * @return the details of the converters' engine, or null when no converter is online
     */
    public static EngineDetails getConverterEngineDetails() {
        DocumentFormatConverter converter = anyOnline();
        return converter == null ? null : converter.getEngineDetails();
    }

    /**
     * @return the version of the converters' engine, or null when unknown
     */
    public static String getConverterVersion() {
        EngineDetails details = getConverterEngineDetails();
        // Null at any step, meaning no converter or no version object, gives null.
        return details == null || details.getEngineVersion() == null ? null
                : details.getEngineVersion().getVersion();
    }

    /**
     * Converts the files on a free converter, waiting for one at most
     * "lanrarix.converter.pool.wait.millis". When the conversion fails through the office
     * (isDueToServiceFailure), the converter is repaired before it is handed out again, or ended
     * when it cannot be.
     *
     * @throws NoConvertersRunningException when the pool is not running, no converter is online or
     *         none becomes free in time
     */
    public static BasicDocument convert(PopulatedFilesCollection files,
            ConversionInstruction instruction, ConversionSettings settings)
            throws ConversionException, NoConvertersRunningException {
        ConverterPool p;
        synchronized (ConverterPool.class) {
            // The reference is read under the class lock, but the pool is used after the lock is
            // dropped. A release in between makes take find online cleared, or makes giveBack find
            // released set.
            p = pool;
        }
        if (p == null) {
            throw new NoConvertersRunningException("The converter pool is not running");
        }
        // Outside the try, so if no converter is taken, nothing is given back.
        DocumentFormatConverter converter = p.take();
        boolean repair = false;
        try {
            return converter.convert(files, instruction, settings);
        } catch (ConversionException e) {
            // Only a ConversionException flagged as a service failure leads to a repair. Runtime
            // exceptions and document faults return the converter unchanged.
            repair = e.isDueToServiceFailure();
            throw e;
        } finally {
            // Runs on success and on every failure, so a taken converter leaves the free queue for
            // good only when its repair fails or the pool is released.
            p.giveBack(converter, repair);
        }
    }

    private DocumentFormatConverter take() throws NoConvertersRunningException {
        synchronized (this) {
            // Checked under the lock, but the wait below is not, so other threads can give
            // converters back while this one waits.
            if (online.isEmpty()) {
                throw new NoConvertersRunningException("No converters are running");
            }
        }
        long wait = DMProperties.getLong(WAIT_PROPERTY, 120000);
        DocumentFormatConverter converter = null;
        try {
            // The queue is FIFO: a given-back converter goes to the end, so the one idle longest
            // is taken next. When every online converter is busy this call waits, and if they all
            // go off to repair, the full wait runs out.
            converter = free.poll(wait, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and converter stays null, so an interrupted wait ends
            // in the same exception as a timeout.
            Thread.currentThread().interrupt();
        }
        if (converter == null) {
            throw new NoConvertersRunningException("No converter became free within " + wait + " ms");
        }
        return converter;
    }

    private void giveBack(DocumentFormatConverter converter, boolean repair) {
        if (repair) {
            synchronized (this) {
                // Taken out of online first, so counts, engine details and release leave it alone
                // while its repair runs outside the lock.
                online.remove(converter);
            }
            LOG.warn("Repairing converter after a service failure: " + converter.getDescription());
            // repair runs without the lock because it may be slow. A converter that cannot be
            // repaired is shut down and dropped for good, which shrinks the pool.
            if (!converter.repair()) {
                LOG.error("Unable to repair converter, shutting it down: " + converter.getDescription());
                converter.shutdown();
                return;
            }
        }
        synchronized (this) {
            // Catches converters returned after release, including ones that were in use or under
            // repair when release ran.
            if (released) {
                converter.shutdown();
                return;
            }
            // Only a repaired converter needs to be added back to online, because a normal
            // give-back never removed it.
            if (repair) {
                online.add(converter);
            }
            free.add(converter);
        }
    }
}
