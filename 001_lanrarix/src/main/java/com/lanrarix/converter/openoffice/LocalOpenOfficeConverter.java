/*
 * Converts populated document files into one or more output formats through an office connection,
 * which is either started from a local executable or reached over a host and port. convert creates
 * a temporary working directory and marks the current connection as in use. convertFiles then
 * loads the first file, inserts the remaining files at their bookmarks, and may update the table
 * of contents and count pages. It then saves each requested format, zipping the results when there
 * are several formats or compression is requested. DOCX output is produced either by the office
 * process itself or by an external command-line tool, which turns a DOCX template into ODT before
 * loading and an ODT save into DOCX afterwards. A daemon ConnectionReplacer swaps in a fresh
 * connection every cleanupAfter conversions and shuts down retired connections once
 * connectionInUse no longer reports them.
 */
package com.lanrarix.converter.openoffice;

import com.lanrarix.converter.openoffice.sensitivitylabel.SensitivityLabelHelper;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.ConversionSettings;
import com.lanrarix.document.converter.DocumentFormatConverter;
import com.lanrarix.document.converter.ExtendedConversionInstruction;
import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.template.analysis.openoffice.ODFContentAnalyzer;
import com.lanrarix.template.analysis.openoffice.XMLComponentHandler;
import com.lanrarix.template.analysis.sensitivitylabel.SensitivityLabelInfo;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.EngineDetails;
import com.lanrarix.util.EngineVersion;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.ModuleTiming;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.TextBuffer;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.xml.XMLIndexedAttribute;
import com.lanrarix.util.xml.XMLIndexedTagParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Converts documents using an office connection, either bootstrapped from a local executable or
 * connected to a host and port.
 */
public class LocalOpenOfficeConverter implements DocumentFormatConverter {

  private static final Logger LOG = LogManager.getLogger(LocalOpenOfficeConverter.class);

  /**
   * Number of convert calls between connection replacements; zero or a negative value turns
   * periodic replacement off, because convert only checks it when it is above zero.
   */
  private static final int cleanupAfter = DMProperties.getInt("lanrarix.converter.cleanup.after");

  /**
   * When this property is true, a source that the office process cannot load is copied to a
   * temporary file, and the host and path are added to the error message.
   */
  private static final String PRESERVE_CORRUPTED_PROPERTY = "lanrarix.converter.file.preserveCorrupted";

  /**
   * Passed unchanged to insertDocumentAtBookmark for every file merged after the first; it
   * defaults to true.
   */
  private static final boolean INSERT_MAGIC_SPACE = DMProperties.getBoolean(
      "lanrarix.populator.merge.insertMagicSpace", true);

  /**
   * When true, HTML output has a leading "../" removed from each img src value by ImagePathFixer.
   */
  private static final boolean REPAIR_HTML_IMAGE_PATHS = DMProperties.getBoolean(
      "lanrarix.converter.format.html.image.repairPaths", true);

  /**
   * Passed to every bookmark insertion as its repair-sequence argument; it defaults to true.
   */
  private final boolean repairSequenceEnabled = DMProperties.getBoolean(
      "lanrarix.converter.file.insert.repairSequence.run", true);

  /**
   * Applies only to DOCX produced by the office process itself, and it also needs
   * DEFAULT_DOCX_STYLES_XML to have loaded.
   */
  private static final boolean INJECT_DEFAULT_STYLES = DMProperties.getBoolean(
      "lanrarix.converter.format.docx.internal.injectDefaultStyles", true);

  /**
   * Read once when the class initialises; a null result leaves every docx style injection as a
   * no-op.
   */
  private static final String DEFAULT_DOCX_STYLES_XML = loadDocXDefaultStylesXML("lanrarixDocxDefaultStyles.xml");

  /**
   * Internal DOCX takes precedence: when this is true, the external flag has no effect, because
   * isDocxDevelopmentMode requires this flag to be false.
   */
  private final boolean docxInternalEnabled = DMProperties.getBoolean(
      "lanrarix.converter.format.docx.internal.enabled", false);

  /**
   * With internal conversion off, this flag turns on the external-tool route, which convertFiles
   * calls development mode.
   */
  private final boolean docxExternalEnabled = DMProperties.getBoolean(
      "lanrarix.converter.format.docx.external.enabled", false);

  /**
   * When true, styles.xml of externally produced DOCX has NaN values in w:ilvl and w:outlineLvl
   * replaced by 0.
   */
  private final boolean repairStylesEnabled = DMProperties.getBoolean(
      "lanrarix.converter.format.docx.external.repairStylesEnabled", true);

  /**
   * Byte limit handed to readIntoMemory when styles.xml is read for repair; a null read result
   * makes the repair throw an IOException.
   */
  private final int repairStylesMaxRead = DMProperties.getInt(
      "lanrarix.converter.format.docx.external.repairStylesMaxRead", 1000000);

  /**
   * Captures an opening w:styles tag that has attributes, stopping at the first '>' because the
   * match is non-greedy; a bare "<w:styles>" with no space does not match, and injection then
   * leaves the XML unchanged.
   */
  private static final Pattern STYLES_TAG_PATTERN = Pattern.compile("(<w:styles .*?>)");

  /**
   * Milliseconds the external DOCX tool may run; a value below 1 makes convert wait for the
   * process with no limit.
   */
  private static final long EXTERNAL_CONVERTER_TIMEOUT = DMProperties.getLong(
      "lanrarix.external.converter.timeout.after", 60000);

  /**
   * Property naming the external DOCX tool; convert requires that this path can be read before it
   * starts a process.
   */
  private static final String DOCX_EXTERNAL_PATH_PROPERTY = "lanrarix.converter.format.docx.external.path";

  /**
   * When true (the default), a merged document is saved as ODT, closed and loaded again before any
   * further processing.
   */
  private static final String RELOAD_AFTER_MERGE_PROPERTY = "lanrarix.converter.file.reloadAfterMerge";

  /**
   * Current connection. Both establishConnection and the ConnectionReplacer thread reassign it,
   * and convert reads it only once per call, so one conversion keeps a single connection
   * throughout.
   */
  private OpenOfficeConnection officeConnection;

  /**
   * Built during field initialisation, so its daemon thread is already running before the
   * constructor body calls establishConnection.
   */
  private ConnectionReplacer connectionReplacer = new ConnectionReplacer();

  /**
   * Holds at most one connection, because registerConnectionInUse adds an entry only when the list
   * is empty.
   */
  private final ArrayList<OpenOfficeConnection> connectionsInUse = new ArrayList<OpenOfficeConnection>(
      1);

  /**
   * Parent timing for the "ooconv" and "ooconv.repaircharts" timings.
   */
  private ModuleTiming moduleTiming;

  /**
   * Counts calls to convert; a replacement is requested whenever the count is a multiple of
   * cleanupAfter.
   */
  private int conversionCount;

  /**
   * When non-null, this selects a bootstrapped connection; host and port are used only when it is
   * null.
   */
  private File executable;

  /**
   * Set only when the constructor receives Boolean.TRUE, so a null argument counts as false.
   */
  private boolean flag;

  private String host;

  private int port;

  /**
   * 
   * @param executable office executable
   * @param extended flag passed to the bootstrap connection
   * @throws ConversionException
   */
  public LocalOpenOfficeConverter(File executable, Boolean extended) throws ConversionException {
    this.executable = executable;
    this.flag = Boolean.TRUE.equals(extended);
    // Connects during construction, so a failure to start or reach the office process surfaces
    // here as a ConversionException.
    establishConnection();
  }

  /**
   * 
   * @param host host of the office process
   * @param port port of the office process
   * @throws ConversionException
   */
  public LocalOpenOfficeConverter(String host, Integer port) throws ConversionException {
    // A null port fails while unboxing, with a NullPointerException, before any connection is
    // attempted.
    this(host, port.intValue());
  }

  /**
   * 
   * @param host host
   * @param port port
   * @throws ConversionException
   */
  public LocalOpenOfficeConverter(String host, int port) throws ConversionException {
    this.host = host;
    this.port = port;
    establishConnection();
  }

  /**
   * Make the initial connection, close any old ones
   * 
   * @throws ConversionException
   */
  private void establishConnection() throws ConversionException {
    // The old connection is shut down before the new one is created, so a repair never leaves two
    // processes owned by this field.
    if (officeConnection != null) {
      officeConnection.shutdown();
    }
    officeConnection = getNewConnection();

    if (docxInternalEnabled) {
      LOG.debug("DocX INTERNAL conversion enabled.");
    } else if (docxExternalEnabled) {
      LOG.debug("DocX EXTERNAL conversion enabled.");
    } else {
      LOG.debug("DocX conversion not enabled");
    }
  }

  /**
   * executable takes precedence; the host and port path is used only for instances built with the
   * host constructors.
   */
  private OpenOfficeConnection getNewConnection() throws ConversionException {
    if (executable != null) {
      return getBootstrapConnection(executable);
    }
    return getRemoteConnection(host, port);
  }

  @SuppressWarnings("synthetic-access")
  private OpenOfficeConnection getBootstrapConnection(File executable) throws ConversionException {
    try {
      // UnsupportedClassVersionError is an Error, not an exception, so it needs its own catch to
      // be turned into a ConversionException with a readable message.
      return new BootstrapOpenOfficeConnectionPrimer(executable, flag);
    } catch (IOException exc) {
      throw new ConversionException(exc);
    } catch (UnsupportedClassVersionError err) {
      throw new ConversionException(
          "This version of Java is not compatible with the OpenOffice installation in use.  Consider running a newer version of Java.",
          err);
    }
  }

  @SuppressWarnings("synthetic-access")
  private OpenOfficeConnection getRemoteConnection(String host, int port)
      throws ConversionException {
    return new RemoteOpenOfficeConnection(host, port);
  }

  @Override
  public BasicDocument convert(PopulatedFilesCollection collection,
      ConversionInstruction instruction, ConversionSettings settings) throws ConversionException {

    // Example: with cleanupAfter at 50, calls 50, 100, 150 and so on request a new connection. The
    // swap happens on another thread, so this same call uses whichever connection officeConnection
    // holds when it is read below.
    conversionCount++;

    if (cleanupAfter > 0 && (conversionCount % cleanupAfter == 0)) {
      // periodically switch to a fresh office connection
      LOG.debug("Switching to new office connection after " + cleanupAfter + " runs");
      connectionReplacer.requestReplacement();
    }

    File workingDir = null;
    try {
      // Every intermediate and output file of this call lives in this directory, which the finally
      // block removes unless cleanup is turned off.
      workingDir = FileUtilities.createTempDir("dm_", "conv1");

      // The local copy pins the connection for this call even if the replacer reassigns
      // officeConnection while it runs, and the registration keeps the replacer from shutting it
      // down.
      final OpenOfficeConnection connection = officeConnection;
      registerConnectionInUse(connection);
      try {
        return convertFiles(workingDir, collection.getFiles(), instruction, connection, settings);
      } finally {
        // Deregistration happens in a finally block, so the connection becomes eligible for
        // retirement even when the conversion fails.
        deRegisterConnectionInUse(connection);
      }

    } catch (IOException exc) {
      throw new ConversionException("Failure during format conversion:" + exc.getMessage(), exc);
    } finally {
      // Cleanup defaults to on; with the property set to false, the working directory and
      // everything saved in it stay on disk and are only logged.
      final String PROPERTY_NAME = "lanrarix.converter.cleanup.enabled";
      if (DMProperties.getBoolean(PROPERTY_NAME, true)) {
        FileUtilities.deleteRecursively(workingDir);
      } else {
        LOG.warn("Property \"" + PROPERTY_NAME + "\" set to false so working area not removed:"
            + workingDir.getPath());
      }
    }
  }

  private BasicDocument convertFiles(final File workingDir,
      PopulatedFilesCollection.PopulatedFile[] files, final ConversionInstruction instruction,
      final OpenOfficeConnection connection, ConversionSettings settings) throws IOException,
      ConversionException {

    OODocumentHandle handle = null;
    File convertedDocx = null;
    boolean processedByExternalConverter = false;
    try {
      // Child timings "ooconv.LoadDoc" and "ooconv.save" hang off this timing, which is itself
      // attached to the converter's moduleTiming.
      ModuleTiming moduleTing = ModuleTiming.start("ooconv", this.moduleTiming);

      ModuleTiming.start("ooconv.LoadDoc", moduleTing);
      // files[0] is the main document that every later file is merged into; the array must hold at
      // least one entry.
      File odtSourceDoc = files[0].getFile(); // file will be in ODT format if processed by
                                              // external converter. Initialise with unconverted
                                              // path
      ConversionFormat[] outFormats = instruction.getConversionFormats();
      // Fails before loading anything, so an instruction without formats never opens a document.
      if (outFormats == null || outFormats.length == 0) {
        throw new ConversionException(
            "No output formats have been specified and no output file name with a recognised extension");
      }

      // Three modes follow. With internal on, DOCX comes from the office process. With internal
      // off and external on, DOCX goes through the external tool. With both off, any requested
      // DOCX format is rejected by the loop below.
      boolean isDocxDevelopmentMode = !docxInternalEnabled && docxExternalEnabled;
      if (!docxInternalEnabled) {
        for (int i = 0; i < outFormats.length; i++) {
          if (ConversionFormat.FORMAT_DOCX.equals(outFormats[i]) && !isDocxDevelopmentMode) { // docx
                                                                                              // not
                                                                                              // permitted
                                                                                              // unless
                                                                                              // in
                                                                                              // dev
                                                                                              // mode.
            throw new ConversionException(
                "DOCX output format is not configured.  See your lanrarix.properties file for details.");
          }
        }
      }
      SensitivityLabelInfo sensitivityLabelInfo = null;
      // Only a template whose file is in DOCX format goes through external pre-conversion and
      // label extraction; other inputs are loaded as they are.
      if (files[0].isTemplate() && FileUtilities.isDocxFormat(files[0].getFile())) {
        boolean forceInternalConverter = (instruction instanceof ExtendedConversionInstruction && ((ExtendedConversionInstruction) instruction)
            .getForceInternalConverterForDocXTemplates());
        if (isDocxDevelopmentMode && !forceInternalConverter) {
          processedByExternalConverter = true;
          LOG.debug("Converting docx template using External Converter");
          // Remembered so the outer finally block deletes the temporary ODT produced by the
          // external tool.
          convertedDocx = convertDocxToOdt(odtSourceDoc); // ALERT - IOException or underlying run
                                                          // time exception possible
          odtSourceDoc = convertedDocx;
        } else {
          LOG.debug("Converting docx template using Internal Converter");
        }

        // Labels are read from the original DOCX file, not from the ODT produced by the external
        // tool.
        if (settings.getExtractSensitivityLabels()) {
          try {
            sensitivityLabelInfo = SensitivityLabelHelper.extractSensitivityLabels(files[0]
                .getFile());
          } catch (IOException e) {
            throw new ConversionException("Failed to extract sensitivity labels from docx file.", e);
          }
        }
      }

      // Convert-only instructions skip both the table of contents update and the page count below.
      boolean updateTOC = !instruction.isConvertOnly()
          && DMProperties.getBoolean("lanrarix.converter.updateTOC", true);
      // Loading merges files[1..] into the first document, so the handle here already refers to
      // the combined content.
      handle = loadAndPrime(odtSourceDoc, connection, files, workingDir, updateTOC,
          settings.getExtractFonts());

      int totalPages = 0;
      boolean reportPageCount = !instruction.isConvertOnly()
          && DMProperties.getBoolean("lanrarix.converter.pagecount.enabled", true);
      if (reportPageCount) {
        // The page count is taken after merging and after the TOC update, so it reflects the final
        // document.
        totalPages = connection.getPageCount(handle);
      }

      ModuleTiming.stop("ooconv.LoadDoc", moduleTing);

      ModuleTiming saveTing = ModuleTiming.start("ooconv.save", moduleTing);

      // Receives either the single saved output or the zip of all outputs, and becomes the file
      // wrapped by the returned BasicDocument.
      File tempTarget = File.createTempFile("dm_", "conv2", workingDir);
      List<File> conversionFiles = new ArrayList<File>();

      // These flags decide whether the helper ODT save after the format loop is needed.
      boolean producedOdtOutput = false;
      boolean productedDocxOutput = false;
      for (int i = 0; i < outFormats.length; i++) {
        if (outFormats[i].equals(ConversionFormat.FORMAT_ODT)) {
          producedOdtOutput = true;
        } else if (outFormats[i].equals(ConversionFormat.FORMAT_DOCX)) {
          productedDocxOutput = true;
        }
      }

      // The zip path is taken for several formats, and also for a single format when
      // compressSingleDocument asks for an archive.
      if (outFormats.length > 1 || instruction.compressSingleDocument()) {
        // need to handle multi formats for dev docx

        for (int i = 0; i < outFormats.length; i++) {
          ConversionFormat format = outFormats[i];

          // The reload reads odtSourceDoc again, which holds the merged result when
          // reload-after-merge has copied it back. Passing null for files means no bookmark
          // insertion runs a second time, and fonts are not extracted again.
          if (ConversionFormat.FORMAT_DOCX.equals(format) && docxInternalEnabled) {
            // to ensure sound state after potential use by previous call we reload the document
            LOG.debug("reloading document for DocX internal conversion");
            connection.closeDocument(handle);
            LOG.debug("document closed");

            handle = loadAndPrime(odtSourceDoc, connection, null, workingDir, updateTOC, false);
            LOG.debug("document reloaded");
          }

          // Example: the name "report" with a format whose extension it lacks becomes "report"
          // followed by that format's extension; a name that already ends correctly is kept as it
          // is.
          String outputFileName = instruction.getOutputFileName();
          if (!ConversionFormat.hasCorrectExtension(outputFileName, format)) {
            outputFileName += format.getExtension();
          }

          // odt, and docx when the external converter is used, are saved after this loop
          if (ConversionFormat.FORMAT_ODT.equals(format)
              || (ConversionFormat.FORMAT_DOCX.equals(format) && isDocxDevelopmentMode)) {
            continue;
          }

          // Each saved format gets its own timing under "ooconv.save", named after the format.
          ModuleTiming.start("ooconv.save." + format.getFormatName(), saveTing);
          File singleFile = new File(workingDir, outputFileName);
          connection.saveDocument(handle, StringUtilities.fileToURLString(singleFile), format,
              instruction.getConversionProperties(format));
          conversionFiles.add(singleFile);
          // Post-processing applies only to DOCX produced by the office process; externally
          // produced DOCX is handled after the loop.
          if (ConversionFormat.FORMAT_DOCX.equals(format) && docxInternalEnabled) {
            if (INJECT_DEFAULT_STYLES) {
              injectDefaultStylesIntoDocX(singleFile);
            }
            // The labels inserted here come from files[0].getSensitivityLabelInfo(), not from the
            // sensitivityLabelInfo extracted above.
            if (settings.getExtractSensitivityLabels() && files[0].getSensitivityLabelInfo() != null) {
              try {
                SensitivityLabelHelper.insertSensitivityLabels(singleFile,
                    files[0].getSensitivityLabelInfo());
              } catch (IOException e) {
                throw new ConversionException("Failed to insert sensitivity labels into docx file.",
                    e);
              }
            }
          }

          // HTML export leaves companion files whose names start with the output name after its
          // last dot is turned into '_', so "report.html" gives the prefix "report_html". The
          // filter always returns false and is used only for its side effects: matching files are
          // added to the zip list, and every .html name it sees runs the image path repair on
          // singleFile.
          if (ConversionFormat.FORMAT_HTML.equals(format)) {
            StringBuffer sb = new StringBuffer(singleFile.getName());
            int idx = sb.lastIndexOf(".");
            if (idx != -1) {
              sb.setCharAt(idx, '_');
            }

            final String outputJunkStart = sb.toString();
            singleFile.getParentFile().listFiles(new FileFilter() {

              public boolean accept(File file) {
                String name = file.getName();
                if (name.startsWith(outputJunkStart)) {
                  conversionFiles.add(file);
                }

                if (REPAIR_HTML_IMAGE_PATHS && name.endsWith(".html")) {
                  try {
                    ImagePathFixer.fixHTMLImagePaths(singleFile);
                  } catch (IOException exc) {
                    LOG.error("Unable to apply html image path correction", exc);
                  }
                }

                return false;
              }

            });
          }
          ModuleTiming.stop("ooconv.save." + format.getFormatName(), saveTing);
        }

        // One ODT save serves two purposes: ODT output itself and the input for the external DOCX
        // tool.
        if (producedOdtOutput || (productedDocxOutput && isDocxDevelopmentMode)) {
          // convert to ODT first if necessary
          String helperOdtName = instruction.getOutputFileName()
              + ConversionFormat.FORMAT_ODT.getExtension();
          File helperOdtFile = new File(workingDir, helperOdtName);
          connection.saveDocument(handle, StringUtilities.filePathToURLString(helperOdtFile
              .getPath()), ConversionFormat.FORMAT_ODT, null);
          // When ODT was not requested, the helper file is left out of the zip and is removed with
          // the working directory.
          if (producedOdtOutput) {
            conversionFiles.add(helperOdtFile);
          }

          if (productedDocxOutput && isDocxDevelopmentMode) {
            File convertedDocxFile = new File(workingDir, instruction.getOutputFileName()
                + ConversionFormat.FORMAT_DOCX.getExtension());
            // The DOCX is written straight into the working directory under the output name, with
            // styles repaired when repairStylesEnabled is set.
            File outputFile = convertOdtToDocx(helperOdtFile, convertedDocxFile,
                repairStylesEnabled); // ALERT - IOException possible

            conversionFiles.add(outputFile);
          }

        }
        ModuleTiming.start("ooconv.save.zip", saveTing);
        // Zips the collected files, which all lie inside workingDir, into tempTarget.
        FileUtilities.zip(tempTarget, workingDir, conversionFiles);
        ModuleTiming.stop("ooconv.save.zip", saveTing);

      } else { // single format
        ConversionFormat format = outFormats[0];
        ModuleTiming.start("ooconv.save." + format, saveTing);
        boolean isDocx = ConversionFormat.FORMAT_DOCX.equals(format);

        // In development mode the office process saves ODT, and the external tool turns that into
        // DOCX afterwards.
        if (isDocx && isDocxDevelopmentMode) {
          format = ConversionFormat.FORMAT_ODT;
        }

        connection.saveDocument(handle, StringUtilities.fileToURLString(tempTarget), format,
            instruction.getConversionProperties(format));

        ModuleTiming.stop("ooconv.save." + format, saveTing);

        if (isDocx && isDocxDevelopmentMode) {
          File originalOdtFile = tempTarget;
          try {
            // With a null target, convert writes to a new temporary file, and the intermediate ODT
            // is deleted whether or not the conversion succeeds.
            tempTarget = convertOdtToDocx(originalOdtFile, null, repairStylesEnabled);
          } finally {
            FileUtilities.delete(originalOdtFile);
          }
        }
        if (isDocx && docxInternalEnabled) {
          if (INJECT_DEFAULT_STYLES) {
            injectDefaultStylesIntoDocX(tempTarget);
          }
          if (settings.getExtractSensitivityLabels() && files[0].getSensitivityLabelInfo() != null) {
            // An IOException here is not wrapped, unlike in the multi-format path; it reaches
            // convert, which wraps it in a ConversionException.
            SensitivityLabelHelper.insertSensitivityLabels(tempTarget,
                files[0].getSensitivityLabelInfo());
          }
        }
        // External chart references are stripped only for single non-DOCX output; the zip path
        // never strips them.
        if (!isDocx && settings.getRemoveExternalChartReferences()) {
          removeExternalChartReferences(tempTarget);
        }
      }

      ModuleTiming.stop("ooconv.save", moduleTing);

      ModuleTiming.stop("ooconv", moduleTing);

      // totalPages stays 0 when page counting is skipped.
      BasicDocument result = new BasicDocument(tempTarget, true, totalPages, handle.getFontInfo(),
          sensitivityLabelInfo);
      result.setProcessedByExternalConverter(processedByExternalConverter);
      return result;

    } finally {
      // Closes whichever handle is current at this point, including one replaced by a reload, and
      // deletes the ODT made by the external tool, if any.
      connection.closeDocument(handle);
      FileUtilities.delete(convertedDocx);
    }

  }

  private OODocumentHandle loadAndPrime(File odtSourceDoc,
      final OpenOfficeConnection connection,
      PopulatedFilesCollection.PopulatedFile[] files, File workingDir, boolean updateTOC,
      boolean extractFonts) throws ConversionException, IOException {
    // odtSourceDoc may be the original input or the ODT produced by the external tool.
    String url = StringUtilities.fileToURLString(odtSourceDoc);
    OODocumentHandle handle = connection.loadDocument(url, extractFonts);
    // A null handle and a handle without a document are both treated as an unloadable source.
    if (handle == null || handle.getDocument() == null) {
      String loadError = "The document cannot be converted: could not be loaded (invalid/corrupt?).";
      if (DMProperties.getBoolean(PRESERVE_CORRUPTED_PROPERTY)) {

        // The copy goes to the default temporary directory and is never deleted here, so it
        // survives for analysis.
        File saveFile = File.createTempFile("dmConvert", ".odt");
        try {
          String hostname = "<unknown>";
          try {
            // The host name is only used in the message; if it cannot be resolved, "<unknown>" is
            // reported and processing continues.
            InetAddress localHost = InetAddress.getLocalHost();
            if (localHost != null) {
              hostname = localHost.getHostName();
            }
          } catch (UnknownHostException e) {
            LOG.warn("Unable to get host name, ignoring [" + e.getMessage() + ":"
                + e.getClass().getName() + "]");
          }

          FileUtilities.copyFile(odtSourceDoc, saveFile);
          loadError += "  Corrupt file preserved on host:" + hostname + " in file "
              + saveFile.getPath();
          LOG.warn(loadError);
        } catch (IOException e) {
          LOG.error("Unable to preserve corrupt file.", e);
        }
      } else {
        loadError += "  Setting property \"" + PRESERVE_CORRUPTED_PROPERTY
            + "\" to \"true\" will preserve the file  for analysis.";
      }

      // Thrown in every failure case, whether or not the preserving copy succeeded.
      throw new ConversionException(loadError);
    }
    // Merging begins at index 1 because files[0] is the document already loaded; loadAndPrime
    // receives null from the DOCX reload, which skips this step.
    if (files != null && files.length > 1) {
      boolean debug = LOG.isDebugEnabled();

      /*
       * Append subsequent files to the target
       */
      for (int i = 1; i < files.length; i++) {

        String inFileName = files[i].getFile().getPath();
        if (debug) {
          LOG.debug("inserting [" + inFileName + "] at bookmark [" + files[i].getBookmarkName()
              + "]");
        }
        // A null holder counts as false for both of these population flags.
        boolean popModInjectedLeadingParaForMasterStyles = files[i]
            .getPopulationInjectedLeadingParaForMasterStyles() != null
            && files[i].getPopulationInjectedLeadingParaForMasterStyles().get();
        boolean popModInjectedTrailingParaForSingleLineSubTemplate = files[i]
            .getPopulationInjectedTrailingParaForSingleLineSubTemplate() != null
            && files[i].getPopulationInjectedTrailingParaForSingleLineSubTemplate().get();

        // Files are inserted one after another in array order, each at the bookmark named by that
        // file.
        connection.insertDocumentAtBookmark(handle, files[i].getBookmarkName(),
            StringUtilities.filePathToURLString(inFileName), INSERT_MAGIC_SPACE, true,
            files[i].getMarkerLineToRemove(), repairSequenceEnabled,
            popModInjectedLeadingParaForMasterStyles,
            popModInjectedTrailingParaForSingleLineSubTemplate,
            files[i].isEmptyDocumentCreated());
      }

      // The merged document is saved to a temporary ODT, closed, and copied over odtSourceDoc,
      // which overwrites the first input file on disk, and then loaded again without font
      // extraction.
      boolean mergeDocReloadEnabled = DMProperties.getBoolean(RELOAD_AFTER_MERGE_PROPERTY, true);
      if (mergeDocReloadEnabled) {
        File temp = FileUtilities.createTempFile("dmm_", ".odt");
        try {
          // once merge has been completed, re-save and reload
          connection.saveDocument(handle, StringUtilities.fileToURLString(temp),
              ConversionFormat.FORMAT_ODT, null);
          connection.closeDocument(handle);
          FileUtilities.copyFile(temp, odtSourceDoc);
        } finally {
          FileUtilities.delete(temp);
        }
        url = StringUtilities.fileToURLString(odtSourceDoc);
        handle = connection.loadDocument(url, false);
        LOG.debug("Document reloaded after merging complete");
      }
    }

    // The TOC is updated after merging, so its entries cover inserted content.
    if (updateTOC) {
      connection.updateTOC(handle);
    }

    return handle;
  }

  /**
   * While the list is non-empty, later registrations leave it unchanged, so the list records only
   * the first connection registered.
   */
  private void registerConnectionInUse(final OpenOfficeConnection connection) {
    synchronized (connectionsInUse) {
      if (connectionsInUse.isEmpty()) {
        connectionsInUse.add(connection);
      }
    }
  }

  /**
   * Clears the list only when the identical connection object sits at index 0; a different
   * connection leaves it untouched.
   */
  private void deRegisterConnectionInUse(final OpenOfficeConnection connection) {
    synchronized (connectionsInUse) {
      if (!connectionsInUse.isEmpty()) {
        if (connection == connectionsInUse.get(0)) {
          connectionsInUse.clear();
        }
      }
    }
  }

  /**
   * Compares by identity, so only the exact registered connection object counts as in use.
   */
  private boolean connectionInUse(final OpenOfficeConnection connection) {
    synchronized (connectionsInUse) {
      if (!connectionsInUse.isEmpty()) {
        if (connection == connectionsInUse.get(0)) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * The replacer thread is stopped before the connection is closed, so it cannot swap in a new
   * connection during shutdown; a second call finds officeConnection null and does nothing.
   */
  public void shutdown() {
    if (officeConnection != null) {
      LOG.debug("Converter Shutting down");
      if (connectionReplacer != null) {
        connectionReplacer.stop();
      }
      officeConnection.shutdown();
      officeConnection = null;
    }
  }

  public ModuleTiming getModuleTiming() {
    return moduleTiming;
  }

  /**
   * Later conversions start their timings under this parent.
   */
  public void setModuleTiming(ModuleTiming m) {
    moduleTiming = m;
  }

  /**
   * Repair attempts to repair the converter by attempting a new (local) connection.
   * 
   * @return boolean to indicate repair success.
   */

  public boolean repair() {
    // Repair goes through establishConnection, which shuts down the current connection and opens a
    // new one of the same kind; failure is only logged at debug level and reported as false.
    try {
      if (LOG.isDebugEnabled()) {
        if (executable != null) {
          LOG.debug("Attempting to repair local converter (exe:" + executable.getPath() + ") ");
        } else {
          LOG.debug("Attempt to repair local converter (" + host + ":" + port + ")");
        }
      }
      establishConnection();
      if (LOG.isDebugEnabled()) {
        if (executable != null) {
          LOG.debug("Successfully repaired local converter (exe:" + executable.getPath() + ") ");
        } else {
          LOG.debug("Successfully repaired local converter (" + host + ":" + port + ")");
        }
      }

      return true;
    } catch (ConversionException ce) {
      if (LOG.isDebugEnabled()) {
        if (executable != null) {
          LOG.debug("Attempt to repair local converter (exe:" + executable.getPath()
              + ") failed: " + ce.getMessage());
        } else {
          LOG.debug("Attempt to repair local converter (" + host + ":" + port + ") failed: "
              + ce.getMessage());
        }
      }
      return false;
    }
  }

  private void removeExternalChartReferences(File workingFile) throws IOException,
      ConversionException {
    ZipInputStream zis = null;
    ModuleTiming ooctTing = ModuleTiming.start("ooconv.repaircharts", moduleTiming);
    List<File> debris = new ArrayList<File>();
    // Two passes follow. The first copies each chart content.xml through ChartReferenceStripper
    // into its own temporary file. The second rewrites the archive, swapping in only the entries
    // whose references were removed.
    try {
      Map<String, File> chartFiles = new HashMap<String, File>();

      try {
        zis = new ZipInputStream(new FileInputStream(workingFile));
        for (ZipEntry entry = null; (entry = zis.getNextEntry()) != null;) {
          // Matches entries such as "Object 3/content.xml": one or more digits after "Object ",
          // then the path separator.
          if (entry.getName().matches("Object \\d+\\/content\\.xml")) {
            ChartReferenceStripper handler = new ChartReferenceStripper();
            ODFContentAnalyzer.XMLStreamReader reader = new ODFContentAnalyzer.XMLStreamReader();
            File tempChartFile = FileUtilities.createTempFile("dms", "chtrpr");
            debris.add(tempChartFile);
            OutputStreamWriter fileWriter = new OutputStreamWriter(
                new FileOutputStream(tempChartFile), "UTF-8");
            try {
              handler.setWriter(fileWriter);
              // The reader consumes the current zip entry and the handler writes it back out,
              // leaving out any loext:external-data attribute.
              reader.process(zis, handler);
              // Charts with nothing removed keep their original entry; their temporary files are
              // deleted with the rest in the outer finally block.
              if (handler.hasRemovedReference()) {
                chartFiles.put(entry.getName(), tempChartFile);
              }
            } catch (TemplateParseException tppExc) {
              throw new ConversionException(tppExc);
            } finally {
              FileUtilities.close(fileWriter);
            }
          }
        }
      } finally {
        FileUtilities.close(zis);
      }

      zis = null;

      // The archive is rewritten only when at least one chart changed.
      if (chartFiles.size() > 0) {
        File tempOdt = FileUtilities.createTempFile("dmfu", "odtzip");
        ZipOutputStream zos = null;
        try {
          // The original is copied aside first, because workingFile is then truncated and
          // rewritten from that copy.
          FileUtilities.copyFile(workingFile, tempOdt);
          zis = new ZipInputStream(new FileInputStream(tempOdt));
          zos = new ZipOutputStream(new FileOutputStream(workingFile));
          byte[] buffer = new byte[4096];ZipEntry zeIn;
          while ((zeIn = zis.getNextEntry()) != null) {
            // Each new entry is built from the name alone, so other attributes of the input entry
            // are not carried over.
            zos.putNextEntry(new ZipEntry(zeIn.getName()));
            boolean isReplacement = false;
            for (String name : chartFiles.keySet()) {
              if (name.equals(zeIn.getName())) {
                File sourceFile = chartFiles.get(name);
                // A replaced entry takes its bytes from the stripped temporary file, and the
                // original entry data is skipped.
                FileUtilities.streamOut(sourceFile, zos, buffer);
                isReplacement = true;
              }
            }

            if (!isReplacement) {
              FileUtilities.streamOut(zis, zos, buffer);
            }
          }
        } finally {
          FileUtilities.close(zis);
          FileUtilities.close(zos);
          FileUtilities.delete(tempOdt);
        }
      }

    } finally {
      // Every temporary chart file from the first pass is deleted here, including those that went
      // unused.
      for (File debrisFile : debris) {
        FileUtilities.delete(debrisFile);
      }
    }
    // Not in a finally block, so this timing is left running when an exception escapes.
    ModuleTiming.stop("ooconv.repaircharts", ooctTing);
  }

  /**
   * A content handler that writes its input to a writer, removing any references to external
   * chart data.
   * 
   */
  private static class ChartReferenceStripper implements XMLComponentHandler {

    /**
     * With no writer, the handler writes nothing but still records whether a reference was found.
     */
    protected Writer writer;

    /**
     * Becomes true at the first chart-properties tag that has loext:external-data, and is never
     * reset.
     */
    private boolean removedReference = false;

    public ChartReferenceStripper() {
      super();
    }

    public void setWriter(Writer writer) {
      this.writer = writer;
    }

    public boolean hasRemovedReference() {
      return removedReference;
    }

    public void contentChunk(TextBuffer chunk,
        long chunkPosn,
        ODFContentAnalyzer.BufferedElementList originalTags,
        ODFContentAnalyzer.BufferedElementList updatedTags) throws IOException,
        TemplateParseException {
      if (writer != null) {
        // Text between tags is copied through unchanged.
        writer.write(chunk.toString());
      }
    }

    public void tag(TextBuffer tagConst,
        long tagPosn,
        ODFContentAnalyzer.BufferedElementList originalTags,
        ODFContentAnalyzer.BufferedElementList updatedTags) throws IOException,
        TemplateParseException {
      if (tagConst.startsWith("<?")) {
        // processing instructions are passed through unchanged
        if (writer != null) {
          writer.write(tagConst.toString());
        }
      } else if (tagConst.startsWith("<style:chart-properties")) {
        try {
          // The tag is parsed in place starting at offset 0, so the attribute's recorded indices
          // are offsets within tagConst.
          XMLIndexedAttribute a = XMLIndexedTagParser.parse(tagConst, 0)
              .getAttribute("loext:external-data");
          if (a != null) {
            removedReference = true;
            if (writer != null) {
              String originalString = tagConst.toString();
              // Keeps the tag text before the attribute name and everything from two characters
              // past the recorded value end, which cuts the attribute out of the tag.
              String target = originalString.substring(0, (int) a.getKeyStartIdx())
                  + originalString.substring((int) a.getValueEndIdx() + 2);
              writer.write(target);
            }
          } else {
            if (writer != null) {
              writer.write(tagConst.toString());
            }
          }
        } catch (XMLIndexedTagParser.ParseException e) {
          // Parse failures are re-raised as TemplateParseException, which
          // removeExternalChartReferences turns into a ConversionException.
          throw new TemplateParseException("Unable to process tag", e);
        }
      } else {
        if (writer != null) {
          writer.write(tagConst.toString());
        }
      }
    }

    public void finish(long posn,
        ODFContentAnalyzer.BufferedElementList originalTags) throws IOException,
        TemplateParseException {
      // Only flushes; closing the writer is left to the caller, which owns the file stream.
      if (writer != null) {
        writer.flush();
      }
    }

    public void setSkipFinalAnalysisValidation(boolean skipFinalAnalysisValidation) {
      // not used
    }

    public TextBuffer getStylesToPromoteToStylesXml() {
      // not used
      return null;
    }

    public void setStylesToPromoteToStylesXml(TextBuffer stylesToPromoteToStylesXml) {
      // not used
    }

    public ListStyles getListStylesOfInterest() {
      // not used
      return null;
    }

    public void setListStylesOfInterest(ListStyles lStyles) {
      // not used
    }

  }

  static class ImagePathFixer {
    /**
     * Returns the value read and echoes it to the writer unless it is -1, so the copy tracks the
     * input one character at a time.
     */
    private static int readCharAndWrite(Reader r, Writer w) throws IOException {
      int val = r.read();
      if (val != -1) {
        w.write(val);
      }
      return val;
    }

    /**
     * A streaming copy that recognises "<img" case-insensitively, then scans that tag up to '>'
     * for a src attribute whose quoted value starts with "../", and drops those three characters.
     * Everything else is copied as it is read.
     */
    public static void fixHTMLImagePaths(File htmlFile) throws IOException {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Repairing image paths in file:" + htmlFile.getPath());
      }
      // The work file is created next to the HTML file and renamed over it once the copy is
      // complete.
      File workFile = FileUtilities.createTempFile("dm_", "htmlFix", htmlFile.getParentFile());
      BufferedReader fr = new BufferedReader(new InputStreamReader(new FileInputStream(htmlFile),
          "UTF-8"));
      Writer fw = null;
      try {
        fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(workFile), "UTF-8"));
        int ch = readCharAndWrite(fr, fw);
        int i;
        while (ch != -1) {
          if (ch == '<') {
            i = readCharAndWrite(fr, fw);
            if (i == 'I' || i == 'i') {
              i = readCharAndWrite(fr, fw);
              if (i == 'M' || i == 'm') {
                i = readCharAndWrite(fr, fw);
                if (i == 'G' || i == 'g') {
                  i = readCharAndWrite(fr, fw);
                  // Inside an img tag, every character up to '>' is scanned for the letters s, r,
                  // c in sequence, with optional whitespace around '='.
                  while (i != '>') {
                    if (i == 'S' || i == 's') {
                      i = readCharAndWrite(fr, fw);
                      if (i == 'R' || i == 'r') {
                        i = readCharAndWrite(fr, fw);
                        if (i == 'C' || i == 'c') {
                          i = readCharAndWrite(fr, fw);
                          while (Character.isWhitespace((char) i)) {
                            i = readCharAndWrite(fr, fw);
                          } // skip whitespace
                          if (i == '=') {
                            i = readCharAndWrite(fr, fw);
                            while (Character.isWhitespace((char) i)) {
                              i = readCharAndWrite(fr, fw);
                            } // skip whitespace
                            // Example: src="../img/a.png" is written as src="img/a.png", because
                            // the two dots and the slash are read without being echoed, and the
                            // loop resumes echoing at 'i'.
                            if (i == '"') {
                              // drop a leading "../" from the src value
                              i = fr.read();
                              if (i == '.') {
                                i = fr.read();
                                if (i == '.') {
                                  i = fr.read();
                                  if (i != '/') {
                                    fw.write(i);
                                  }
                                } else {
                                  fw.write(i);
                                }
                              } else {
                                fw.write(i);
                              }
                            }
                          }
                        }
                      }
                    }
                    i = readCharAndWrite(fr, fw);
                  }
                }
              }
            }
          }
          // Advances the outer scan after the tag handling, or after any character that was not
          // '<'.
          ch = readCharAndWrite(fr, fw);
        }
      } finally {
        FileUtilities.close(fr);
        FileUtilities.close(fw);
      }
      // The repaired copy replaces the original by deleting it first and then renaming the work
      // file into its place.
      FileUtilities.delete(htmlFile);
      workFile.renameTo(htmlFile);
    }
  }

  /**
   * Background worker that performs connection swaps off the conversion thread and shuts down
   * retired connections once they are no longer registered as in use.
   */
  private class ConnectionReplacer implements Runnable {

    private Thread thread;

    private boolean replaceRequested;

    private boolean running;

    /**
     * Only the replacer thread reads or changes this list.
     */
    private final ArrayList<OpenOfficeConnection> retired = new ArrayList<OpenOfficeConnection>();

    public ConnectionReplacer() {
      super();
      // A daemon thread, so it does not keep the JVM running after the application ends.
      thread = new Thread(this, "DMConnectionReplacer");
      thread.setDaemon(true);
      running = true;
      thread.start();
    }

    /**
     * notify wakes the worker from its wait at once rather than letting it sit out the 200 ms
     * slice.
     */
    public void requestReplacement() {
      synchronized (this) {
        replaceRequested = true;
        notify();
      }
    }

    public void run() {
      while (running) {
        try {
          synchronized (this) {
            // Waits in 200 ms slices until a replacement is requested, the worker is stopped, or
            // retired connections are waiting to be shut down.
            while (running && !replaceRequested && retired.size() == 0) {
              this.wait(200);
            }
          }
          if (!running) {
            continue;
          }

          boolean job = false;

          // The flag is cleared before the new connection is created. If creating it throws,
          // officeConnection keeps its old value, the error is logged, and the next attempt
          // happens only at the next cleanupAfter multiple.
          if (replaceRequested) {
            job = true;
            replaceRequested = false;
            final OpenOfficeConnection oldConnection = officeConnection;
            final OpenOfficeConnection newConnection = getNewConnection();
            officeConnection = newConnection;
            retired.add(oldConnection);
          }

          if (retired.size() > 0) {
            Iterator<OpenOfficeConnection> it = retired.iterator();
            while (it.hasNext()) {
              final OpenOfficeConnection expired = it.next();
              // A retired connection is shut down only when it is not the registered in-use one.
              // Errors are swallowed and the entry is removed regardless, so each retired
              // connection gets exactly one shutdown attempt.
              if (!connectionInUse(expired)) {
                try {
                  job = true;
                  expired.shutdown();
                } catch (Throwable e) {
                } finally {
                  it.remove();
                }
              }
            }
          }

          // When retired connections remain but all are in use, the wait loop falls straight
          // through, so this sleep keeps the thread from spinning.
          if (!job) {
            Thread.sleep(200);
          }

        } catch (InterruptedException e) {
        } catch (ConversionException cx) {
          LOG.error("Unable to establish new office connection", cx);
        }
      }
    }

    public void stop() {
      running = false;
      // The interrupt cuts short a pending wait or sleep so the worker sees running as false
      // promptly.
      thread.interrupt();
    }

  }

  @Override
  public boolean isLocal() {
    return true;
  }

  private static File convertDocxToOdt(File odtSourceDoc) throws IOException {
    // A null output file makes convert write to a new temporary file, which convertFiles deletes
    // in its finally block.
    return convert(odtSourceDoc, false, null);
  }

  private File convertOdtToDocx(File tempOutput, File targetFile, boolean repairStyles)
      throws IOException {
    // The output goes to targetFile, or to a new temporary file when targetFile is null.
    File outputFile = convert(tempOutput, true, targetFile);
    if (repairStyles) {
      repairDocXStyles(outputFile);
    }
    return outputFile;
  }

  /**
   * Extracts word/styles.xml to a temporary file, repairs it, and writes it back into the DOCX
   * only when something changed. A DOCX with no styles.xml fails with an IOException.
   */
  private void repairDocXStyles(File fileToRepair) throws IOException {
    final String STYLES_XML = "word/styles.xml";

    File extractedElement = FileUtilities.createTempFile("dmc", "sty");
    FileInputStream fis = null;
    try {
      if (FileUtilities.extractFromZip(fileToRepair, STYLES_XML, extractedElement)) {
        fis = new FileInputStream(extractedElement);
        File fixedFile = repairDocXStyles(fis);

        if (fixedFile != null) {
          FileUtilities.addToZip(fileToRepair, STYLES_XML, fixedFile);
        }
      } else {
        throw new IOException("Unable to extract styles from docx");
      }
    } finally {
      FileUtilities.close(fis);
      FileUtilities.delete(extractedElement);
    }
  }

  /**
   * Example: <w:ilvl w:val="NaN"/> becomes <w:ilvl w:val="0"/>, and the same happens for
   * w:outlineLvl. Returns null when neither pattern occurs, which tells the caller to leave the
   * archive alone.
   */
  private File repairDocXStyles(InputStream stylesXmlInput) throws IOException {
    File result = null;
    Pattern wrongILvlValue = Pattern.compile("<w:ilvl w:val=\"NaN\"");
    byte[] fb = FileUtilities.readIntoMemory(stylesXmlInput, repairStylesMaxRead, 4096);
    if (fb == null) {
      throw new IOException("Unable to read styles from docx, too large?");
    }
    String styles = new String(fb, "UTF-8");

    Matcher matcherIlvl = wrongILvlValue.matcher(styles);

    String fixedILvlStyles = matcherIlvl.replaceAll("<w:ilvl w:val=\"0\"");

    Pattern wrongOutlineLvlValuePattern = Pattern.compile("<w:outlineLvl w:val=\"NaN\"");
    Matcher matcherOutlineLvl = wrongOutlineLvlValuePattern.matcher(fixedILvlStyles);
    String fixedOutlineLvlStyles = matcherOutlineLvl.replaceAll("<w:outlineLvl w:val=\"0\"");

    // Verify if current DocX file is affected
    if (!fixedOutlineLvlStyles.equals(styles)) {
      result = FileUtilities.createTempFile("dmc", "xrs");
      Reader reader = new StringReader(fixedOutlineLvlStyles);
      FileUtilities.storeToFile(reader, result, fixedOutlineLvlStyles.length());
      if (LOG.isDebugEnabled()) {
        LOG.debug("DocXFile styles.xml repaired");
      }
    }

    return result;
  }

  /**
   * styles.xml is extracted into memory, and the archive is rewritten only when the injection
   * returns new bytes.
   */
  private static void injectDefaultStylesIntoDocX(File docxFile) throws IOException {
    final String STYLES_XML = "word/styles.xml";

    ByteArrayOutputStream baos = null;
    try {
      baos = new ByteArrayOutputStream(8192);
      if (FileUtilities.extractFromZip(docxFile, STYLES_XML, baos)) {
        byte[] newStyles = injectDefaultStylesIntoDocX(baos.toByteArray());
        if (newStyles != null) {
          FileUtilities.addToZip(docxFile, STYLES_XML, new ByteArrayInputStream(newStyles));
        }
      } else {
        throw new IOException("Unable to extract styles from docx");
      }
    } finally {
      FileUtilities.close(baos);
    }
  }

  /**
   * Returns null, meaning no change, when no default XML loaded or when the document already has a
   * <w:docDefaults> element. Otherwise the default XML is inserted directly after the opening
   * w:styles tag.
   */
  private static byte[] injectDefaultStylesIntoDocX(byte[] input) throws IOException {
    if (DEFAULT_DOCX_STYLES_XML == null) {
      return null;
    }

    Pattern docDefaultsPattern = Pattern.compile("<w:docDefaults>");

    String inputStyles = new String(input, "UTF-8");
    Matcher matchIlvl = docDefaultsPattern.matcher(inputStyles);

    boolean docDefaultsInDoc = matchIlvl.find();
    if (docDefaultsInDoc) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("DocX default styles exist.  Not adding.");
      }
      return null;
    }

    // The default XML becomes part of a regex replacement string, so any '$' or '\' in it is read
    // by replaceFirst as a group reference or an escape.
    inputStyles = STYLES_TAG_PATTERN.matcher(inputStyles).replaceFirst("$1"
        + DEFAULT_DOCX_STYLES_XML);
    return inputStyles.getBytes("UTF-8");
  }

  /**
   * A resource at the classpath root overrides the packaged one under /lanrarix/defaults/. Returns
   * null when neither is found or reading fails, which turns style injection off. The bytes are
   * decoded with the platform default charset, unlike the UTF-8 used for styles.xml.
   */
  private static String loadDocXDefaultStylesXML(String defaultStylesResourceName) {
    String defaultStyles = null;
    InputStream is = LocalOpenOfficeConverter.class.getResourceAsStream("/"
        + defaultStylesResourceName);
    try {
      if (is == null) {
        final String packagePath = "/lanrarix/defaults/";
        is = LocalOpenOfficeConverter.class.getResourceAsStream(packagePath
            + defaultStylesResourceName);
      } else {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Loading custom docX default styles");
        }
      }
      if (is != null) {
        try {
          byte[] buffer = FileUtilities.readIntoMemory(is, -1, 8192);
          defaultStyles = new String(buffer); // default char set
        } catch (IOException e) {
          LOG.warn("Unable to load default DOCX corrective XML.  DocX corrections may be disabled.",
              e);
        }
      }
    } finally {
      FileUtilities.close(is);
    }
    return defaultStyles;
  }

  private static File convert(File isFile, boolean odtToDocx, File osFile) throws IOException {
    LOG.debug("Converting docX file using external converter");

    // The tool must be readable at the configured path; otherwise no process is started and an
    // IOException names the path.
    String docxBinProperty = DMProperties.getString(DOCX_EXTERNAL_PATH_PROPERTY);
    if (!new File(docxBinProperty).canRead()) {
      throw new IOException("cannot find configured DOCX converter [" + docxBinProperty + "]");
    }

    File outputFile;
    if (osFile == null) {
      outputFile = FileUtilities.createTempFile("dmx", "dmx");
    } else {
      outputFile = osFile;
    }

    boolean success = false;

    try {
      String conversionPath = odtToDocx ? "/ODT2DOCX" : "/DOCX2ODT";
      // The arguments pick the direction (ODT to DOCX or DOCX to ODT) and pass the input and
      // output paths; the other flags go to the tool as they are.
      String[] commands = new String[] { docxBinProperty, conversionPath, "/F", "/I",
          isFile.getPath(), "/O", outputFile.getPath() };
      Process p = Runtime.getRuntime().exec(commands);

      // Both output streams of the child are drained by the shared background reader, so a full
      // pipe cannot stall the child.
      ProcessStreamDrainer.attach(p.getErrorStream());
      ProcessStreamDrainer.attach(p.getInputStream());

      int certainLengthOfTimeOut = 0;
      long watchDog = EXTERNAL_CONVERTER_TIMEOUT;
      try {
        int exitCode;
        // With a watchdog below 1, the call blocks until the tool exits; otherwise
        // runCrashableProcess bounds the wait.
        if (watchDog < 1) {
          exitCode = p.waitFor();
        } else {
          exitCode = runCrashableProcess(p, watchDog);
        }

        if (exitCode != 0) {
          throw new IOException("External DocX converter exited with status:" + exitCode);
        }
      } catch (InterruptedException e) {
        throw new IOException("Processing docx failed to complete in time [" + watchDog + " ms]");
      } finally {
        // The process is destroyed even after a normal exit, and then awaited, so no child
        // outlives this call.
        p.destroy(); // make sure the process is terminated
        try {
          p.waitFor(); // wait for the process to end
        } catch (InterruptedException e) {
          LOG.warn("interrupted during shutdown", e);
        }
        ProcessStreamDrainer.detach(p.getErrorStream());
        ProcessStreamDrainer.detach(p.getInputStream());
      }

      success = true;
    } finally {
      // On any failure the output file is deleted, even when the caller supplied it as the target.
      if (!success) {
        FileUtilities.delete(outputFile);
      }
    }

    return outputFile;

  }

  /**
   * Runs a blocking wait on a separate thread and records the exit code; finished stays false if
   * that wait is interrupted.
   */
  private abstract static class ProcessExitWaiter implements Runnable {

    private int exitCode;

    private boolean finished;

    @Override
    public void run() {
      try {
        exitCode = waitForExit();
        finished = true;
      } catch (InterruptedException e) {
        // finished stays false
      }
    }

    public abstract int waitForExit() throws InterruptedException;

  }

  /**
   * Waits on the waiter thread's own monitor, which the JVM notifies when a thread terminates, so
   * the wait ends early when the process exits. Otherwise it ends after watchDog ms, and an
   * unfinished waiter then raises InterruptedException. The finally block interrupts the waiter so
   * it does not linger.
   */
  private static int runCrashableProcess(final Process p, long watchDog) throws InterruptedException {

    ProcessExitWaiter waiter = new ProcessExitWaiter() {
      @SuppressWarnings("synthetic-access")
      public int waitForExit() throws InterruptedException {
        return p.waitFor();
      }
    };
    Thread t = new Thread(waiter, "DOCX crashable manager thread");
    t.start();

    try {
      synchronized (t) {
        t.wait(watchDog);
      }
      if (!waiter.finished) {
        throw new InterruptedException("job didn't finish");
      }
      return waiter.exitCode;
    } finally {
      t.interrupt();
    }
  }

  /**
   * A single daemon thread, shared by every converter, polls the registered process streams every
   * 100 ms and logs their output at debug level.
   */
  private static class ProcessStreamDrainer {
    private static ProcessStreamDrainer instance = null;

    private final Thread thread;

    /**
     * Keys are compared by identity, so each stream object is tracked separately; the values carry
     * no data.
     */
    private Map<InputStream, Void> streams = Collections
        .synchronizedMap(new IdentityHashMap<InputStream, Void>());

    private boolean running = true;

    private ProcessStreamDrainer() {
      thread = new Thread(new Runnable() {

        public void run() {
          byte[] buffer;
          while (running) {
            buffer = new byte[4096];
            synchronized (streams) {
              Iterator<InputStream> iter = streams.keySet().iterator();
              while (iter.hasNext()) {
                InputStream is = iter.next();
                try {
                  int read = -1;
                  int avail;
                  // Reads only what available() reports, so one stream never blocks the shared
                  // thread; a stream is dropped on end of stream or on an IOException.
                  while ((avail = is.available()) > 0) {
                    read = is.read(buffer, 0, Math.min(avail, buffer.length));
                    if (read == -1) {
                      iter.remove();
                    } else {
                      if (LOG.isDebugEnabled()) {
                        LOG.debug("DOCX>" + new String(buffer, 0, read));
                      }
                    }
                  }
                } catch (IOException e) {
                  iter.remove();
                }
              }
            }

            try {
              Thread.sleep(100L);
            } catch (InterruptedException e) {
              // An interrupt stops the polling thread for good.
              running = false;
            }
          }

        }

      });

      thread.setDaemon(true);
      thread.setName("DMExternGob");
      thread.start();
    }

    private void addStream(InputStream is) {
      streams.put(is, null);
    }

    private void removeStream(InputStream is) {
      streams.remove(is);
    }

    /**
     * Creates the shared drainer lazily on first use; the static lock keeps two callers from
     * creating two instances.
     */
    static synchronized void attach(InputStream is) {
      if (instance == null) {
        instance = new ProcessStreamDrainer();
      }
      instance.addStream(is);
    }

    static synchronized void detach(InputStream is) {
      if (instance != null) {
        instance.removeStream(is);
      }
    }

  }

  @Override
  public String getDescription() {
    // A bootstrapped instance has no host and reports only "embedded".
    if (host != null) {
      return "embedded [" + host + ":" + port + "]";
    }
    return "embedded";
  }

  @Override
  public void kickTheTyres() throws ConversionException {
    // no liveness check is performed
  }

  @Override
  public EngineDetails getEngineDetails() {
    // Returns null once shutdown has cleared the connection.
    EngineDetails result = null;
    if (officeConnection != null) {
      EngineVersion engineVersion = officeConnection.getEngineVersionInfo();
      result = new EngineDetails(engineVersion, false);
    }
    return result;
  }
}
