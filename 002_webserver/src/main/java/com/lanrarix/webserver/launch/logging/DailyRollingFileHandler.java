/*
 * Writes log records through a StreamHandler into one file per day, named server-YYYY-MM-DD.log
 * inside a log directory and opened for appending. Both constructors and setLogDir create the
 * directory and open the file for the calendar's date. Each publish first refreshes that calendar,
 * reopens the file when the day has changed, then writes and flushes.
 */
package com.lanrarix.webserver.launch.logging;

import com.lanrarix.webserver.shared.StringUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public class DailyRollingFileHandler extends StreamHandler {

    private File currentLogFile;
    private File logDir;
    private String currentFileDateSuffix;
    
    /**
     * Holds the date used to name the file. It starts at construction time and is advanced only by
     * updateCurrentYMD, so rollFile names the file after the last date seen.
     */
    private final Calendar calendar = Calendar.getInstance();
    
    public DailyRollingFileHandler() {
        super();
        LogManager manager = LogManager.getLogManager();
        String cname = getClass().getName();
        // The directory is read from the logging properties under this class name plus .logDir.
        // With no value, logDir stays null and the file name is resolved against the working
        // directory.
        String logDirStr = manager.getProperty(cname + ".logDir");
        if (!StringUtilities.isEmpty(logDirStr)) {
            logDir = new File(logDirStr);
            logDir.mkdirs();
        }
        String levelStr = manager.getProperty(cname + ".level");
        if (!StringUtilities.isEmpty(levelStr)) {
            setLevel(Level.parse(levelStr));
        }
        
        rollFile();
    }

    public DailyRollingFileHandler(File logDir, Formatter formatter) {
        this.logDir = logDir;
        this.logDir.mkdirs();
    
        setFormatter(formatter);
        
        rollFile();
    }
 
    public void setLogDir(File dir) {
        logDir = dir;
        logDir.mkdirs();
        rollFile();
    }

    @Override
    public synchronized void publish(LogRecord record) {
        boolean dateChanged = updateCurrentYMD();
        if (dateChanged) {
            rollFile();
        }        
        super.publish(record);
        // Flushing after every record keeps the file current, at the cost of one write per record.
        flush();
    }

    private synchronized boolean updateCurrentYMD() {
        boolean changed = false;
        int oldD = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Only the day of month is compared. For example, 23:59 on the 4th followed by 00:01 on
        // the 5th gives 4 != 5, so the file rolls.
        if (calendar.get(Calendar.DAY_OF_MONTH) != oldD) {
            changed = true;
        }
        return changed;
    }
    
    private synchronized void rollFile() {
        currentFileDateSuffix = String.format("%04d-%02d-%02d", new Object[] {calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH)});
        currentLogFile = new File(logDir, "server-" + currentFileDateSuffix + ".log");
        
        OutputStream out;
        try {
            // Appending keeps earlier records when the server restarts on the same day.
            // setOutputStream flushes and closes the previous file before switching.
            out = new FileOutputStream(currentLogFile, true);
            super.setOutputStream(out);
        } catch (FileNotFoundException e) {
            // On failure the error is reported, and the handler keeps writing to its previous
            // stream if it has one.
            reportError("Cannot switch log file", e, ErrorManager.GENERIC_FAILURE);
        }
    }
    
}
