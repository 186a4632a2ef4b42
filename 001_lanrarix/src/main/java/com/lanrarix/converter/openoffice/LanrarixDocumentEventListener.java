/*
 * Registers itself with a document's event broadcaster and refresh notifier, when the document
 * supports them, and records two flags under its own monitor. Each callback sets a flag and calls
 * notifyAll. await waits on the monitor in slices of at most checkDelayMs until its flag is set or
 * maxWaitMs has passed, returns either way, and logs a timeout at debug level. Flags stay set
 * until reset, so a caller resets before starting the office work it waits on, then awaits;
 * cleanup unregisters the listener.
 */
package com.lanrarix.converter.openoffice;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.sun.star.document.DocumentEvent;
import com.sun.star.document.XDocumentEventBroadcaster;
import com.sun.star.document.XDocumentEventListener;
import com.sun.star.lang.EventObject;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XRefreshListener;
import com.sun.star.util.XRefreshable;

/**
 * Listens to a document's events so that a caller can wait until the office has laid the document
 * out (OnLayoutFinished or OnPageCountChange) or refreshed it, each since the last reset. A wait
 * checks every checkDelayMs and gives up after maxWaitMs. The static helpers accept null (events
 * not awaited).
 */
public class LanrarixDocumentEventListener implements XDocumentEventListener, XRefreshListener {

  private static final Logger LOG = LogManager.getLogger(LanrarixDocumentEventListener.class);

  private final String name;

  private final long checkDelayMs;

  private final long maxWaitMs;

  private final XDocumentEventBroadcaster broadcaster;

  private final XRefreshable refreshable;

  private boolean laidOut;

  private boolean refreshed;

  public LanrarixDocumentEventListener(String name, long checkDelayMs, long maxWaitMs,
      XComponent doc) {
    this.name = name;
    // Clamped to at least 1 ms, because wait(0) would wait with no time limit.
    this.checkDelayMs = Math.max(1, checkDelayMs);
    // Zero or a negative value makes await check the flag once and return without waiting.
    this.maxWaitMs = maxWaitMs;
    // queryInterface gives null when the document lacks the interface, and that event source is
    // then not used.
    broadcaster = (XDocumentEventBroadcaster) UnoRuntime.queryInterface(
        XDocumentEventBroadcaster.class, doc);
    if (broadcaster != null) {
      broadcaster.addDocumentEventListener(this);
    }
    refreshable = (XRefreshable) UnoRuntime.queryInterface(XRefreshable.class, doc);
    if (refreshable != null) {
      refreshable.addRefreshListener(this);
    }
  }

  public synchronized void documentEventOccured(DocumentEvent event) {
    // Either event counts as laid out; all other document events are ignored.
    if ("OnLayoutFinished".equals(event.EventName) || "OnPageCountChange".equals(event.EventName)) {
      laidOut = true;
      notifyAll();
    }
  }

  public synchronized void refreshed(EventObject event) {
    refreshed = true;
    notifyAll();
  }

  public synchronized void disposing(EventObject event) {
    // nothing more will come
    laidOut = true;
    refreshed = true;
    notifyAll();
  }

  private synchronized void await(boolean layout) {
    long end = System.currentTimeMillis() + maxWaitMs;
    long left;
    try {
      // The flag is rechecked after every wake-up, so spurious wake-ups are harmless; for example,
      // with checkDelayMs 100 and maxWaitMs 1000 and no event, it gives up after about ten 100 ms
      // slices.
      while (!(layout ? laidOut : refreshed) && (left = end - System.currentTimeMillis()) > 0) {
        wait(Math.min(checkDelayMs, left));
      }
    } catch (InterruptedException e) {
      // Restores the interrupt status and stops waiting early.
      Thread.currentThread().interrupt();
    }
    if (!(layout ? laidOut : refreshed) && LOG.isDebugEnabled()) {
      LOG.debug(name + ": no " + (layout ? "layout" : "refresh") + " event within " + maxWaitMs
          + " ms");
    }
  }

  public static void awaitLayout(LanrarixDocumentEventListener listener) {
    if (listener != null) {
      listener.await(true);
    }
  }

  public static void awaitRefresh(LanrarixDocumentEventListener listener) {
    if (listener != null) {
      listener.await(false);
    }
  }

  /**
   * Forgets the events seen so far.
   */
  public static void reset(LanrarixDocumentEventListener listener) {
    if (listener != null) {
      // Synchronizes on the listener, so a reset cannot interleave with a callback or with a
      // waiter's flag check.
      synchronized (listener) {
        listener.laidOut = false;
        listener.refreshed = false;
      }
    }
  }

  /**
   * Stops listening.
   */
  public static void cleanup(LanrarixDocumentEventListener listener) {
    if (listener != null) {
      // Any runtime failure while unregistering is swallowed, so cleanup never throws a
      // RuntimeException.
      try {
        if (listener.broadcaster != null) {
          listener.broadcaster.removeDocumentEventListener(listener);
        }
        if (listener.refreshable != null) {
          listener.refreshable.removeRefreshListener(listener);
        }
      } catch (RuntimeException e) {
        // the document is gone already
      }
    }
  }
}
