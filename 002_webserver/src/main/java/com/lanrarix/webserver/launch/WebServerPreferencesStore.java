/*
 * Opens the preferences node during class initialization and builds the single shared wrapper
 * around it. While the node is opened, the handlers on the "java.util.prefs" logger chain are
 * temporarily set to OFF. prefsExist and clear work on the same path directly through
 * Preferences.userRoot, not through the shared wrapper. clear removes the node and then writes an
 * empty node back at the same path.
 */
package com.lanrarix.webserver.launch;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Gives access to the single shared preferences instance for "/com/lanrarix/webserver" under the
 * user root.
 */
public class WebServerPreferencesStore {

  private static final String PROPERTY_SILENCING_DISABLED = "disablePrefLogging";
  /**
   * Because the wrapper is built during class initialization, the handler silencing in getUserRoot
   * runs once, on first use of this class.
   */
  private static final WebServerPreferences prefs = new WebServerPreferences(getUserRoot());
  
  public static WebServerPreferences getPrefs() {
    return prefs;
  }
  
  public static boolean prefsExist() throws BackingStoreException {
    Preferences prefs = Preferences.userRoot().node("/com/lanrarix/webserver");
    // Only keys on the node itself are counted. A node that holds only the extra-settings child
    // yields false.
    String[] keys = prefs.keys();
    return keys != null && keys.length > 0;
  }

  public static void clear() throws BackingStoreException {
    Preferences.userRoot().node("/com/lanrarix/webserver").removeNode();
    // Calling node() after removeNode creates a fresh empty node at the path, and flush persists
    // it.
    Preferences.userRoot().node("/com/lanrarix/webserver").flush();
  }
  
  private static Preferences getUserRoot() {
    Logger log = Logger.getLogger("java.util.prefs");
    // Handlers are muted only around node creation. The finally block restores their levels even
    // if node() throws.
    List<SystemLogSilencer.HandlerToRestore> handlersToRestore = SystemLogSilencer.silence(log);
    try {
      Preferences prefs = Preferences.userRoot().node("/com/lanrarix/webserver");
      return prefs;
    }
    finally {
      SystemLogSilencer.restore(handlersToRestore);
    }
  }

  public static void main(String[] args) throws BackingStoreException {
    WebServerPreferences prefs = getPrefs();
    System.out.println(prefs.toString());
  }

  private static class SystemLogSilencer {
    public static class HandlerToRestore {

      private final Handler handler;
      private final Level levelToRestore;

      public HandlerToRestore(Handler handler, Level levelToRestore) {
        this.handler = handler;
        this.levelToRestore = levelToRestore;
      }

      public void restore() {
        if (handler != null) {
          handler.setLevel(levelToRestore);
        }
      }
    }

    private static boolean silencingEnabled() {
      String disabled = System.getProperty(PROPERTY_SILENCING_DISABLED);
      // Silencing stays on unless the property is exactly "false". A missing property or any other
      // value keeps it on.
      return disabled == null || !"false".equals(disabled);
    }

    public static List<HandlerToRestore> silence(Logger log) {
      List<SystemLogSilencer.HandlerToRestore> handlersToRestore = new ArrayList<SystemLogSilencer.HandlerToRestore>();
      if (silencingEnabled()) {
        // Walks up from the given logger until a logger with handlers is found, mutes all of that
        // logger's handlers, then stops. For example, if "java.util.prefs" has no handlers but its
        // parent has two, both of the parent's handlers are set to OFF. The self-parent check and
        // the null parent at the root both end the walk.
        while (handlersToRestore.isEmpty() && log != null) {
          Handler[] handlers = log.getHandlers();
          if (handlers != null) {
            for (Handler h : handlers) {
              // The original level is saved before it is overwritten, so restore can put back
              // exactly what each handler had.
              handlersToRestore.add(new HandlerToRestore(h, h.getLevel()));
              h.setLevel(Level.OFF);
            }
          }
          if (log == log.getParent()) {
            break;
          }
          log = log.getParent();
        }
      }
      return handlersToRestore;
    }

    public static void restore(List<SystemLogSilencer.HandlerToRestore> handlersToRestore) {
      if (handlersToRestore != null) {
        for (SystemLogSilencer.HandlerToRestore h : handlersToRestore) {
          h.restore();
        }
      }
    }
  }
}
