/*
 * Prepares a log directory, hands it to the bootstrap logging setup, and starts a daemon timer
 * that deletes files in that directory older than a given age, first at once and then every hour.
 * Each call cancels the previous timer, so only the most recent directory and age are cleaned.
 */
package com.lanrarix.webserver.server.log;

import com.lanrarix.webserver.launch.logging.BootstrapLoggingConfiguration;

import java.io.File;
import java.io.FileFilter;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utlity to configure this log manager for file storage
 * The log files are cleaned every CLEANUP_PERIOD by a "Timer"
 */
public class DynamicLoggingConfig
{
	private static final Logger log =
		Logger.getLogger(DynamicLoggingConfig.class.getName());

	private static Timer CLEANUP_TIMER;
	
	// check every hour.
	private static final long CLEANUP_PERIOD = 1000*60*60;
	
	/**
	 * Synchronized so concurrent calls cannot race when replacing CLEANUP_TIMER.
	 */
	public static synchronized void configureLogging(final File logDir, final long deleteLogFilesOlderThanMillis)
		throws BootstrapLoggingConfiguration.InvalidLoggingConfigurationException
	{
		logDir.mkdirs();
		
		// ensure logDir is legitimate
		if(!logDir.isDirectory())
		{
			throw new BootstrapLoggingConfiguration.InvalidLoggingConfigurationException("Unable to write logs into dir [" + 
					logDir.getPath() + "]");
		}
		else if(!logDir.canWrite())
		{
			throw new BootstrapLoggingConfiguration.InvalidLoggingConfigurationException("Unable to write to log dir [" + 
					logDir.getPath() + "]");
		}
		else
		{
			BootstrapLoggingConfiguration.initialise(logDir);
			
			if(CLEANUP_TIMER != null)
			{
				CLEANUP_TIMER.cancel();
			}
			
			// run the cleanup on another daemon thread
			CLEANUP_TIMER = new Timer("LogCleaner", true);
			
			final TimerTask cleanupTask = new TimerTask()
			{
				public void run()
				{
					final long now = System.currentTimeMillis();
					// The filter always returns false, so listFiles gathers nothing; it is used
					// only to visit every entry, including non-log files, and delete those last
					// modified before now minus the age, e.g. a 7-day age removes files untouched
					// for over 7 days.
					logDir.listFiles(new FileFilter()
					{
						@Override
						public boolean accept(File f)
						{
							if(f.lastModified() < (now - deleteLogFilesOlderThanMillis))
							{
								// we are older, delete!
								f.delete();
							}
							
							return false;
						}
					});
				}
			};

			CLEANUP_TIMER.scheduleAtFixedRate(cleanupTask, 0, CLEANUP_PERIOD);

			log.log(Level.INFO, "Logging to \"" + logDir.getPath() + "\"" );
		}
	}
}
