/*
 * Wraps a BootstrapOpenOfficeConnection and passes every document operation to it unchanged.
 * Construction takes the office home to be the executable's folder and tries up to three times,
 * each time with a new pipe directory. Only a BootstrapPrimerException causes another attempt; any
 * other failure propagates at once. A failed attempt's directory is deleted in the finally block.
 * The directory of the attempt that succeeded stays in pipeDir until shutdown deletes it after
 * ending the connection.
 */
package com.lanrarix.converter.openoffice;

import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionServiceFailureException;
import com.lanrarix.util.EngineVersion;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Starts an office process of its own (in a fresh pipe directory, which is also its profile) and
 * connects to it. When the office is disposed while the connection primes it, a new office is
 * started, up to {@link #ATTEMPTS} times. Shutting the connection down ends the office and
 * removes its pipe directory.
 */
class BootstrapOpenOfficeConnectionPrimer implements OpenOfficeConnection {

  private static final Logger LOG = LogManager.getLogger(BootstrapOpenOfficeConnectionPrimer.class);

  private static final int ATTEMPTS = 3;

  private final BootstrapOpenOfficeConnection connection;

  /**
   * Reassigned on each attempt; after construction it holds the directory of the connection in
   * use, which shutdown removes.
   */
  private File pipeDir;

  /**
   * @param executable the office program
   * @param logDetails log the engine's name, version and settings once connected
   */
  BootstrapOpenOfficeConnectionPrimer(File executable, boolean logDetails) throws IOException,
      ConversionException {
    // The office home is the executable's parent folder, so a bare file name with no parent passes
    // null here.
    connection = connect(executable.getParentFile(), logDetails);
  }

  private BootstrapOpenOfficeConnection connect(File officeHome, boolean logDetails)
      throws IOException, ConversionException {
    BootstrapOpenOfficeConnection.BootstrapPrimerException failure = null;
    for (int i = 0; i < ATTEMPTS; i++) {
      pipeDir = BootstrapOpenOfficeConnection.createUniquePipeDir();
      // Set just before returning, so the finally block keeps the directory only for the attempt
      // that succeeded; any exception, including an IOException from the constructor, deletes it.
      boolean connected = false;
      try {
        BootstrapOpenOfficeConnection result = new BootstrapOpenOfficeConnection(officeHome,
            pipeDir, logDetails);
        connected = true;
        return result;
      } catch (BootstrapOpenOfficeConnection.BootstrapPrimerException e) {
        // Only this exception leads to a retry; the last one caught becomes the cause of the final
        // ConversionException.
        LOG.warn("Office was disposed while priming, starting another");
        failure = e;
      } finally {
        if (!connected) {
          FileUtilities.deleteRecursively(pipeDir);
        }
      }
    }
    // Reached only after three failed attempts, for example three disposals in a row.
    throw new ConversionException("Office was disposed while priming, " + ATTEMPTS + " times",
        failure);
  }

  /**
   * This and the methods below pass their arguments, results and exceptions through to the wrapped
   * connection unchanged.
   */
  public OODocumentHandle loadDocument(String url, boolean onlyFontsInTemplate)
      throws ConversionServiceFailureException {
    return connection.loadDocument(url, onlyFontsInTemplate);
  }

  public int getPageCount(OODocumentHandle handle) throws ConversionServiceFailureException {
    return connection.getPageCount(handle);
  }

  public void saveDocument(OODocumentHandle handle, String url, ConversionFormat format,
      Map properties) throws ConversionServiceFailureException {
    connection.saveDocument(handle, url, format, properties);
  }

  public void closeDocument(OODocumentHandle handle) throws ConversionServiceFailureException {
    connection.closeDocument(handle);
  }

  public void updateTOC(OODocumentHandle handle) throws ConversionServiceFailureException {
    connection.updateTOC(handle);
  }

  public void insertDocumentAtBookmark(OODocumentHandle handle, String bookmarkName,
      String docUrl, boolean removeLeadingSpace, boolean removeBookmark, String marker,
      boolean runRepairSequence, boolean removeSingleParagraphBreak, boolean removeTrailingBreak,
      boolean removeFollowingBreak) throws ConversionServiceFailureException {
    // OpenOfficeConnection names the arguments as OOUtilities does, AbstractOpenOfficeConnection
    // names them otherwise; they are passed on in the same order.
    connection.insertDocumentAtBookmark(handle, bookmarkName, docUrl, removeLeadingSpace,
        removeBookmark, marker, runRepairSequence, removeSingleParagraphBreak,
        removeTrailingBreak, removeFollowingBreak);
  }

  public void shutdown() {
    // Ends the connection first, then deletes the pipe directory that this office used as its
    // profile.
    connection.shutdown();
    FileUtilities.deleteRecursively(pipeDir);
  }

  public EngineVersion getEngineVersionInfo() {
    return connection.getEngineVersionInfo();
  }
}
