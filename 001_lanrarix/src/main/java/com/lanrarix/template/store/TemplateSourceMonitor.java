/*
 * Runs one background loop that scans a drop folder and hands each scan to DropStoreHelper. The
 * scheduler is a static field guarded by the class lock, so start and shutdown never overlap and
 * at most one loop exists.
 */
package com.lanrarix.template.store;

import com.lanrarix.document.ExternalResourcePermissions;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Watches a drop folder: every period seconds, templates in the folder (its subfolders and the
 * zip/jar files there) that are new or changed are stored, through {@link DropStoreHelper}. One
 * monitor runs at a time; starting another stops the one before.
 */
public class TemplateSourceMonitor {

	private static final Logger LOG = LogManager.getLogger(TemplateSourceMonitor.class);

	private static ScheduledExecutorService scheduler = null;

	private TemplateSourceMonitor() {
	}

	/**
	 * @param store the store to keep the templates in
	 * @param sourcePath the folder to watch
	 * @param period seconds between two scans
	 * @param context the context the folder's templates are stored under (null: the root)
	 * @param permissions external resource permissions the templates are stored with (null: none)
	 */
	public static synchronized void start(TemplateStore store, String sourcePath, int period, TemplateContext context,
			ExternalResourcePermissions permissions) {
		// Stopping first means that even a call with a null store ends the previous monitor.
		shutdown();
		if (store == null) {
			LOG.error("No template store to monitor " + sourcePath + " into");
			return;
		}
		final DropStoreHelper helper = new DropStoreHelper(store, permissions);
		final File source = new File(sourcePath);
		final TemplateContext ctx = context;
		scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "TemplateSourceMonitor");
			// A daemon thread, so the monitor on its own does not keep the JVM running.
			t.setDaemon(true);
			return t;
		});
		LOG.info("Monitoring template source " + source.getAbsolutePath() + " every " + period + "s");
		// No initial delay, so the first scan runs at once; each later scan starts period seconds
		// after the previous one ends, so scans never overlap. period must be positive, because
		// scheduleWithFixedDelay rejects zero or less.
		scheduler.scheduleWithFixedDelay(() -> {
			try {
				helper.process(source, ctx);
			} catch (Exception e) {
				LOG.error("Unable to process template source " + source.getAbsolutePath(), e);
			}
		}, 0, period, TimeUnit.SECONDS);
	}

	/**
	 * Stops the monitor, if one runs.
	 */
	public static synchronized void shutdown() {
		if (scheduler != null) {
			// shutdownNow also interrupts a scan that is in progress.
			scheduler.shutdownNow();
			scheduler = null;
		}
	}
}
