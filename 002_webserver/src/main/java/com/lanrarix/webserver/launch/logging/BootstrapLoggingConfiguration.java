package com.lanrarix.webserver.launch.logging;

import com.lanrarix.webserver.launch.TornadoParams;
import com.lanrarix.webserver.shared.StringUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Chooses how java.util.logging is set up at launch: a properties file named by the user if one is
 * given, otherwise a console or daily file handler installed over the existing loggers.
 */
public class BootstrapLoggingConfiguration {

    private static final String DEFAULT_LOG_LEVEL = "INFO";

    protected final boolean useJavaUtilLogging;
    protected final String overrideLoggingLevelStr;
    
    protected final String userSpecifiedLogConfigFile;
    
    public BootstrapLoggingConfiguration() {
        // Whatever StringUtilities.isEmpty treats as empty counts as unset, so a blank config-file
        // value falls back to the default setup.
        String userGivenJavaLoggingConfigFile = nullIfBlank(TornadoParams.getEnv(TornadoParams.PARAM_JAVA_LOGGING_CONFIG_FILE, null));

        // The log4j setting is still read so that a value given for it produces a warning rather
        // than being silently dropped.
        if (nullIfBlank(TornadoParams.getEnv(TornadoParams.PARAM_LOG4J_CONFIG_FILE, null)) != null) {
            //warn that param consumed but ignored
            Logger.getLogger("com.lanrarix")
                  .log(Level.WARNING, TornadoParams.PARAM_LOG4J_CONFIG_FILE.getName() + " is no longer supported");
        }

        // This value is not blanked to null. An empty value reaches getJavaLoggingLevel, finds no
        // mapping and yields null.
        overrideLoggingLevelStr = TornadoParams.getEnv(TornadoParams.PARAM_LOG_LEVEL, null);
        
        useJavaUtilLogging = true;
        userSpecifiedLogConfigFile = userGivenJavaLoggingConfigFile;
    }

    /**
     * Callers then need to test only for null.
     */
    private static String nullIfBlank(String value) {
        if (StringUtilities.isEmpty(value)) {
            return null;
        }
        return value;
    }

    
    
    /**
     * A user config file takes precedence, and logDir is used only by the default setup.
     */
    protected void initialiseLogging(File logDir) throws InvalidLoggingConfigurationException {
        if (userSpecifiedLogConfigFile != null) {
            installCustomJavaLogging(userSpecifiedLogConfigFile);
        } else {
            //switch to default java logging
            installDefaultJavaLogging(logDir);
        }
    }
    
    /**
     * Reads the settings from the environment parameters and applies them in one step.
     */
    public static void initialise(File logDir) throws InvalidLoggingConfigurationException {
        BootstrapLoggingConfiguration plc = new BootstrapLoggingConfiguration();
        plc.initialiseLogging(logDir);
    }
    
    
    
    /**
     * Accepts java.util.logging names and log4j-style names, case-insensitively. For example,
     * "debug" gives FINER and "fatal" gives SEVERE. Null or an unknown name gives null, which
     * callers take as "force no level".
     */
    public static Level getJavaLoggingLevel(String userSpec) {
        if (userSpec == null) {
            return null;
        }
        Map<String, Level> mapping = new HashMap<String, Level>();
        mapping.put("FINEST", Level.FINEST);
        mapping.put("FINER", Level.FINER);
        mapping.put("FINE", Level.FINE);
        mapping.put("CONFIG", Level.CONFIG);
        mapping.put("INFO", Level.INFO);
        mapping.put("WARNING", Level.WARNING);
        mapping.put("SEVERE", Level.SEVERE);
        mapping.put("OFF", Level.OFF);
        
        // The log4j names map onto the nearest java.util.logging level.
        mapping.put("TRACE", Level.FINEST);
        mapping.put("DEBUG", Level.FINER);
        mapping.put("INFO", Level.INFO);
        mapping.put("WARN", Level.WARNING);
        mapping.put("ERROR", Level.SEVERE);
        mapping.put("FATAL", Level.SEVERE);
        mapping.put("OFF", Level.OFF);
        
        return mapping.get(userSpec.toUpperCase());
    }
    
    /**
     * Falls back to INFO when no level parameter was given.
     */
    protected String getCurrentLevel() {
        return overrideLoggingLevelStr != null ? overrideLoggingLevelStr  : DEFAULT_LOG_LEVEL;
    }
    
    /**
     * swap to our default logging implementation
     */
    private void installDefaultJavaLogging(File logDir) throws InvalidLoggingConfigurationException {
        // This only warns and startup continues. A version string that cannot be parsed gives null
        // and prints nothing.
        if (Boolean.FALSE.equals(isJVMAtLeastVersion8())) {
            System.err.println("** Java 8 or later is required to run this version of Tornado **");
        }
        
        InputStream in = null;
        try {
            Level overrideLoggingLevel = BootstrapLoggingConfiguration.getJavaLoggingLevel(overrideLoggingLevelStr);
            Formatter formatter = new TornadoLogFormatter();
            
            Logger dmLogger = Logger.getLogger("com.lanrarix");
            Logger rootLogger = Logger.getLogger("");

            // com.lanrarix then writes only through the handler attached below, not also through
            // root's handlers, so its messages are not printed twice.
            dmLogger.setUseParentHandlers(false);
            Handler handler;
            // With no log folder, root keeps its own handlers, which are restyled and leveled
            // here, and com.lanrarix gets a new ConsoleHandler.
            if (logDir == null) {
                handler = new ConsoleHandler();
                if (rootLogger.getHandlers() != null) {
                    for (Handler h :  rootLogger.getHandlers()) {
                        h.setFormatter(formatter);
                        if (overrideLoggingLevel != null) {
                            h.setLevel(overrideLoggingLevel);
                        }
                    }
                }
                
                // Root is excluded, so it does not gain a second console handler.
                resetLoggingHandlers(handler, false);
                
            } else { 
                //switch logging to specified logging folder
                dmLogger.log(Level.INFO, "switching logging to [" + logDir.getPath() + "]");
                
                handler = new DailyRollingFileHandler(logDir, formatter);
                
                // Root keeps its existing handlers and also gets the file handler, so records that
                // reach root are written to the file as well.
                resetLoggingHandlers(handler, true);
            }
            
            // The handler is already attached, so the formatter and level set here apply to every
            // logger it was added to.
            handler.setFormatter(formatter);
            if (overrideLoggingLevel != null) {
                dmLogger.setLevel(overrideLoggingLevel);
                handler.setLevel(overrideLoggingLevel);
            }

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    ;
                }
            }
        }
    }

    /**
     * Detaches and closes the handlers of every named logger except root. It then attaches the
     * given handler only where output would not already reach it: a logger whose parent-handler
     * chain leads to root or com.lanrarix is skipped. For example, "a.b" with root as its parent
     * is skipped, and com.lanrarix itself gets the handler because it no longer uses parent
     * handlers.
     */
    private void resetLoggingHandlers(Handler handler, boolean includeRoot) {
        Enumeration<String> loggerNames = LogManager.getLogManager().getLoggerNames();
        while (loggerNames.hasMoreElements()) {
            Logger logger = LogManager.getLogManager().getLogger(loggerNames.nextElement());
            String name = logger != null ? logger.getName() : null;
            if (name == null) {
                //unnamed logger?
                continue;
            }

            //remove all handlers from loggers apart from root
            if (!name.equals("")) {
                Handler[] targets = logger.getHandlers();
                // Loops over the array taken before any removal, so removing handlers does not
                // disturb the iteration.
                for (int i=targets.length - 1; i>=0; i--) {
                    Handler h = targets[i];
                    logger.removeHandler(h);
                    try {
                        h.close();
                    } catch (Exception ex) {
                        ;//ignore
                    }
                }
            }
            
            //now add new handler, to root only when includeRoot is set
            boolean addHandler = true;
            // Root gets the handler only when includeRoot is set.
            if (! (name.equals("") && !includeRoot)) {
                //walk up the hierarchy; skip loggers whose output already reaches root or com.lanrarix
                Logger currLogger = logger;
                // The walk stops at a logger that does not use parent handlers, since nothing
                // above that point receives its records.
                while (currLogger.getParent() != null && currLogger.getUseParentHandlers()) {
                    String parentName = currLogger.getParent().getName();
                    if (parentName != null && (parentName.equals("") || parentName.equals("com.lanrarix"))) {
                        addHandler = false;
                        break;
                    }
                    currLogger = currLogger.getParent();
                }
            } else {
                addHandler = false;
            }
            
            if (addHandler) {
                logger.addHandler(handler);
            }
        }
    }
    
    /**
     * set up java util logging using the configuration specified by the user
     * 
     * @param javaLoggingConfigFile  
     * @throws InvalidLoggingConfigurationException 
     */
    private void installCustomJavaLogging(String javaLoggingConfigFile) throws InvalidLoggingConfigurationException {
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(javaLoggingConfigFile);
            LogManager.getLogManager().readConfiguration(fin);
            
            //a system property supersedes the format given in the logging properties file
            if (StringUtilities.isEmpty(System.getProperty(TornadoLogFormatter.FORMAT_PROP_KEY)) &&
                LogManager.getLogManager().getProperty(TornadoLogFormatter.FORMAT_PROP_KEY) != null) {
                //the standard properties file has a format property - give that to the formatter
                System.setProperty(TornadoLogFormatter.FORMAT_PROP_KEY, LogManager.getLogManager().getProperty(TornadoLogFormatter.FORMAT_PROP_KEY));
            }
                
            
            //java logging only allows you to set the global level externally
            if (overrideLoggingLevelStr != null) {
                Level javaLoggingLevel = BootstrapLoggingConfiguration.getJavaLoggingLevel(getCurrentLevel());
                Logger.getLogger("com.lanrarix").setLevel(javaLoggingLevel);
            }
            
        } catch (IOException e) {
            throw new InvalidLoggingConfigurationException("Unable to read java logging properties [" + javaLoggingConfigFile + "]" + e.getMessage()); 
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    ;//ignore
                }
            }
        }
    }
    

    
    
    
    public static class InvalidLoggingConfigurationException extends Exception {
        public InvalidLoggingConfigurationException(String msg) {
            super(msg);
        }
    }
    
    
    /**
     * Major version of the running JVM, or null if it cannot be determined.
     */
    public static Integer getJVMMajorVerNumber() {
        String fullVersion = System.getProperty("java.version");
        Integer majorVersion;
        if (fullVersion.startsWith("1.")) {
            String vstr = fullVersion.substring(2);
            vstr = vstr.replaceAll("\\..*$", "");
            
            try {
                majorVersion = Integer.valueOf(vstr);
            } catch (NumberFormatException e) {
                majorVersion = null;
            }
                
        } else if (fullVersion.indexOf(".") != -1 && fullVersion.indexOf(".") < fullVersion.length()-1) {
            String vstr = fullVersion.substring(0, fullVersion.indexOf("."));
            vstr = vstr.replaceAll("\\..*$", "");
            try {
                majorVersion = Integer.valueOf(vstr);
            } catch (NumberFormatException e) {
                majorVersion = null;
            }
        } else {
            try {
                majorVersion = Integer.valueOf(fullVersion);
            } catch (NumberFormatException e) {
                majorVersion = null;
            }
        }
        return majorVersion;
    }
    
    
    public static Boolean isJVMAtLeastVersion8() {
        Boolean is = null;
        Integer mv = getJVMMajorVerNumber();
        if (mv != null) {
            is = mv.intValue() >= 8;
        }
        return is;
    }
}
