/*
 * Launches an Open Office process that listens on a named pipe, connects to it over UNO and keeps
 * the component context, loader and desktop for the conversions done by the base class. The
 * constructor runs its steps in a fixed order: launch, connect with retries, read the version, log
 * details, write the producer string into the office configuration, and optionally prime by
 * converting a bundled document. Any failure in the constructor shuts the office down. Static
 * helpers create a uniquely named pipe directory under the temp area and seed it with registry
 * files before the office starts. Shutdown asks the desktop to terminate on a daemon thread, waits
 * up to 10 seconds, then destroys the process.
 */
package com.lanrarix.converter.openoffice;

import com.lanrarix.ApplicationProducerInfo;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionServiceFailureException;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.EngineVersion;
import com.lanrarix.util.EngineVersionExtractor;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.comp.helper.BootstrapException;
import com.sun.star.connection.NoConnectException;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.lang.DisposedException;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XChangesBatch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Random;

/**
 * This creates a connection to Open Office by starting an office listener and
 * then connecting to that.
 */
public class BootstrapOpenOfficeConnection extends AbstractOpenOfficeConnection {

  // property defaults
  private static final int RETRY_SLEEP_MILLIS = DMProperties
      .getInt("lanrarix.openoffice.bootstrap.sleep.millis");

  /**
   * Maximum number of resolve attempts in initialise; with the sleep above it bounds the connect
   * wait, e.g. 10 attempts at 500 ms give about 5 seconds.
   */
  private static final int RETRY_COUNT = DMProperties
      .getInt("lanrarix.openoffice.bootstrap.retries");

  private static final String DEFAULT_PIPE_PREFIX = "pipe_";
  /**
   * Length of every generated pipe directory name: the prefix plus digits that are zero-padded or
   * trimmed to fit.
   */
  private static final int MAX_PIPE_DIR_STRING_LENGTH = 24;
  /**
   * A configured prefix longer than this, or shorter than the minimum below, is replaced by the
   * default prefix.
   */
  private static final int MAX_PREFIX_LENGTH = 10;
  private static final int MIN_PREFIX_LENGTH = 3;

  private static final Logger LOG = LogManager
      .getLogger(BootstrapOpenOfficeConnection.class);

  /**
   * Property key for a producer XML fragment; when it is unset, createRegistryCommonFile builds a
   * GeneratorOverride item from the producer string.
   */
  private static final String PRODUCER_XML_KEY = "lanrarix.openoffice.bootstrap.registry.registrymods.file.producerXml";

  /**
   * Controls whether the constructor runs doInitialConvert after connecting.
   */
  private static final boolean CONVERT_ON_STARTUP = DMProperties
      .getBoolean("lanrarix.openoffice.server.convert.on.startup");

  /**
   * Class path resource converted during priming; if it cannot be found, priming is skipped with a
   * warning.
   */
  private static final String CONVERT_ON_STARTUP_DOCUMENT = DMProperties
      .getString("lanrarix.openoffice.server.convert.on.startup.document");

  /**
   * Class path resource copied unchanged into the pipe directory as Common.xcu.
   */
  private static final String COMMON_REGISTRY_FILE = DMProperties
      .getString("lanrarix.openoffice.bootstrap.registry.common.file");

  /**
   * Class path template whose placeholders are filled in to produce registrymodifications.xcu.
   */
  private static final String REGISTRYMODS_FILE = DMProperties
      .getString("lanrarix.openoffice.bootstrap.registry.registrymods.file");

  /**
   * Set only by initialise once the pipe connection resolves; it stays null until then, and every
   * later UNO call goes through it.
   */
  private XComponentContext componentContext;

  /**
   * Opens documents for conversion; taken from the same Desktop instance as the desktop field.
   */
  private XComponentLoader componentLoader;

  /**
   * Kept so shutdown can silence and destroy the launched office.
   */
  private OpenOfficeServerLauncher.NonBlockingProcess process;

  /**
   * Terminated by shutdown; stays null if connecting failed, in which case the terminator skips
   * the terminate call.
   */
  private XDesktop desktop;

  /** Version info related to the engine library. */
  private EngineVersion engineVersion;

  /**
   * Default visibility constructor.
   */
  BootstrapOpenOfficeConnection(File officeHome, File pipeDir,
      boolean logDetails) throws ConversionException, BootstrapPrimerException {
    // Stays false until every step has succeeded, so the finally block shuts the office down on
    // any failure, including BootstrapPrimerException and unchecked exceptions that no catch here
    // handles.
    boolean isInitialised = false;
    try {
      LOG.debug("commencing bootstrap launch");
      // The pipe directory's name doubles as the pipe name, and its URL form is also passed to the
      // launcher; initialise must get the same name to reach this process.
      OpenOfficeServerLauncher.NonBlockingProcess process = OpenOfficeServerLauncher
          .createPipeInstance(
              officeHome,
              pipeDir.getName(),
              StringUtilities.filePathToURLString(pipeDir.getPath()));
      LOG.debug("commencing initialisation");
      initialise(pipeDir.getName(), process);

      // version info. Note: non-critical service for conversions so we catch
      // and mask exceptions.
      String officeVersion = null;
      // Precondition: component context is intialised.
      try {
        // May return null, and the extractor below is still called with that value.
        officeVersion = getOfficeVersionNumber();
      } catch (com.sun.star.uno.Exception e) {
        LOG.warn("Unable to determine engine version info.  IO error:"
            + e.getMessage());
      }
      // Get the applications version info.
      try {
        // Set before logConnectionDetails and updateApplicationProducerInfo because both read it;
        // if extraction fails it stays null and the logged line then has no vendor.
        this.engineVersion = new EngineVersionExtractor()
            .getEngineVersionInfo(officeVersion);
      } catch (IllegalStateException e) {
        LOG.warn("Unable to determine engine version info.  Lanrarix not initialized");
      } catch (IOException e) {
        LOG.warn("Unable to determine engine version info.  IO error:"
            + e.getMessage());
      }

      try {
        // Unlike the version lookups above, a failure here aborts construction.
        logConnectionDetails(logDetails);
      } catch (Exception e) {
        // chain
        throw new ConversionException(e);
      }
      // Receives null when version extraction failed.
      FormatStrings.setEngineVersion(engineVersion);

      try {
        // A configuration failure here only warns; construction continues without the producer
        // override.
        updateApplicationProducerInfo();
      } catch (com.sun.star.uno.Exception e) {
        LOG.warn("Could not update engine application property", e);
      }

      // load a document to warm up the connection.
      // and prime conversion with the most important libs.
      if (CONVERT_ON_STARTUP) {
        try {
          // A BootstrapPrimerException thrown by the priming conversion passes through unwrapped;
          // every other failure here is rethrown as ConversionException.
          doInitialConvert();
        } catch (BootstrapPrimerException e) {
          throw e;
        } catch (Exception e) {
          // chain
          throw new ConversionException(e);
        }
      }

      LOG.debug("initialisation done");

      isInitialised = true;
    } catch (IOException e) {
      LOG.debug("initialisation failed", e);
      throw new ConversionException(e);
    } catch (ConversionException e) {
      LOG.debug("initialisation failed", e);
      throw new ConversionException(e);
    } finally {
      if (!isInitialised) {
        shutdown();
      }
    }
  }

  private void initialise(String pipeName,
      OpenOfficeServerLauncher.NonBlockingProcess process)
      throws ConversionException, BootstrapPrimerException {
    // Stored before connecting so that shutdown, called from the constructor's finally block, can
    // still silence and destroy the process if connecting fails.
    this.process = process;
    try {
      // Get the uno component context from the PropertySet, ...
      XComponentContext context = Bootstrap.createInitialComponentContext(null);

      LOG.debug("Connecting to a running office ...");
      // The resolver runs in a local bootstrap context; only the remote context resolved below is
      // kept.
      XUnoUrlResolver resolver = UnoUrlResolver.create(context);

      // For a directory named pipe_0000000000123456789 this gives
      // uno:pipe,name=pipe_0000000000123456789;urp;StarOffice.ComponentContext.
      String unoconnection = "uno:pipe,name=" + pipeName
          + ";urp;StarOffice.ComponentContext";

      int retry = 0;
      // NoConnectException means the office has not opened the pipe yet, so the loop sleeps and
      // retries; any other exception leaves the loop and is wrapped as ConversionException by the
      // outer catches.
      while (retry < RETRY_COUNT) {
        try {
          Object initialObject = resolver.resolve(unoconnection);
          componentContext = (XComponentContext) UnoRuntime.queryInterface(
              XComponentContext.class, initialObject);
          if (componentContext == null) {
            throw new BootstrapException(
                "Unable to obtain a connection to Open Office");
          }
          LOG.debug("Connected");
          break;
        } catch (NoConnectException e) {
          Thread.sleep(RETRY_SLEEP_MILLIS);
          retry++;
        }
      }

      // Reached with a null context when every attempt hit NoConnectException, or straight away if
      // RETRY_COUNT is zero or less.
      if (componentContext == null) {
        throw new ConversionException(
            "Unable to connect to Open Office.  It has not started correctly.\nCheck:\n"
                + "  - your \"lanrarix.openoffice.location\" setting (currently \""
                + DMProperties.getString("lanrarix.openoffice.location")
                + "\")\n  - you have write-permission to your home dir and temp dir"
                + "\n  - whether you have .crash-report files in your home dir from Open Office"
                + "\n  - whether installing another Java version helps (this has been noted for Open Office on some"
                + "\n    headless installations)."
                + "\n  - http://www.converter-vendor.example FAQ");

      }

      // get the Desktop object for using in
      // other tasks.
      Object desktop = componentContext.getServiceManager()
          .createInstanceWithContext("com.sun.star.frame.Desktop",
              componentContext);
      // Both interfaces are queried from one Desktop instance: the loader serves conversions and
      // the desktop is what shutdown terminates.
      componentLoader = (XComponentLoader) UnoRuntime.queryInterface(
          XComponentLoader.class, desktop);
      this.desktop = (XDesktop) UnoRuntime.queryInterface(XDesktop.class,
          desktop);
    } catch (BootstrapPrimerException e) {
      // Caught before the generic catch so that it passes through unwrapped.
      throw e;
    } catch (com.sun.star.uno.Exception e) {
      throw new ConversionException(e);
    } catch (Exception e) {
      // This also catches InterruptedException from the retry sleep.
      throw new ConversionException(e);
    } catch (java.lang.UnsatisfiedLinkError e) {
      // 64 bit specific issue (Windows and Unix)
      if ("64".equals(System.getProperty("sun.arch.data.model"))) {
        // A native library that fails to link raises an Error, not an Exception, so it has its own
        // catch; the JVM's data model property chooses which message is given.
        LOG.warn("64 bit Java is only compatible with 64 bit LibreOffice/OpenOffice installations.  On Solaris and OSX you could try running Java with -d32.  On other platforms use a 32 bit Java installation.");
        throw new ConversionException(
            "Your Java is 64 bit but perhaps your LibreOffice/OpenOffice is not.",
            e);
      } else {
        LOG.warn("32 bit Java is only compatible with 32 bit LibreOffice/OpenOffice installations.");
        throw new ConversionException(
            "Your Java is 32 bit but perhaps your LibreOffice/OpenOffice is not.",
            e);
      }
    }
  }

  /**
   * @return The office version number i.e. '3.1.1'
   */
  private String getOfficeVersionNumber() throws com.sun.star.uno.Exception {
    String officeVersion = null;

    // Semicolon-separated configuration paths, tried in the order given.
    String[] keys = DMProperties
        .getStringArray(
            "lanrarix.openoffice.bootstrap.connection.properties.log.versionPropertiesSearch",
            ";");

    List properties = OOUtilities.getConfigurationSettings(componentContext,
        keys);

    String candidateVersion;
    // The result list is read index by index against keys, and the first non-null value wins; e.g.
    // keys A;B with values null and '3.1.1' return '3.1.1'. Returns null if every value is null.
    for (int i = 0; i < keys.length; i++) {
      candidateVersion = (String) properties.get(i);
      if (candidateVersion != null) {
        officeVersion = candidateVersion;
        break;
      }

    }
    return officeVersion;
  }

  /**
   * Logs the engine name, version and vendor and the OpenGL settings, if
   * requested.
   * 
   * @param connectionDetails Whether to log the connection details.
   */
  private void logConnectionDetails(boolean connectionDetails)
      throws com.sun.star.uno.Exception {
    if (connectionDetails) {
      OOUtilities.getConfigurationSettings(componentContext, new String[0]);

      // this is info generally required
      String officeVersion = getOfficeVersionNumber();
      String name = null;
      // The vendor comes from the extracted engine version, so this must run after engineVersion
      // is set.
      String vendor = engineVersion == null ? null : engineVersion.getVendor();
      {
        String[] nameKeys = DMProperties
            .getStringArray(
                "lanrarix.openoffice.bootstrap.connection.properties.log.namePropertiesSearch",
                ";");
        List nameProps = OOUtilities.getConfigurationSettings(componentContext,
            nameKeys);
        String candidate;
        // Same first-non-null search as getOfficeVersionNumber, applied to the configured name
        // paths.
        for (int i = 0; i < nameKeys.length; i++) {
          candidate = (String) nameProps.get(i);
          if (candidate != null) {
            name = candidate;
            break;
          }
        }
      }

      // Builds e.g. 'Connected to engine:Name version 3.1.1 (Vendor)'; each empty part is skipped
      // and the prefix is added only when some part is present, so with nothing known an empty
      // line is logged.
      StringBuffer sb = new StringBuffer();
      if (!StringUtilities.isEmpty(name)) {
        sb.append(name);
      }
      if (!StringUtilities.isEmpty(officeVersion)) {
        sb.append(" version " + officeVersion);
      }
      if (!StringUtilities.isEmpty(vendor)) {
        sb.append(" (" + vendor + ")");
      }

      if (sb.length() > 0) {
        sb.insert(0, "Connected to engine:");
      }

      LOG.info(sb.toString());

      // Errors in this block are logged and swallowed, so the OpenGL check never fails
      // construction.
      if (LOG.isInfoEnabled()) {
        // extra info - OpenGL
        try {
          final String USE_OPEN_GL = "org.openoffice.Office.Common/VCL/UseOpenGL";
          final String FORCE_OPEN_GL = "org.openoffice.Office.Common/VCL/ForceOpenGL";
          String[] keys = new String[] { USE_OPEN_GL, FORCE_OPEN_GL, };

          List properties = OOUtilities.getConfigurationSettings(
              componentContext, keys);

          String useOpenGLResult = null;
          String forceOpenGLResult = null;
          // A size mismatch leaves both results null, which then log as 'null'; String.valueOf
          // also turns a null setting into 'null'.
          if (properties.size() != keys.length) {
            LOG.warn("Could not determine open GL settings.  Got list size "
                + properties.size() + " expected " + keys.length);
          } else {
            useOpenGLResult = String.valueOf(properties.get(0));
            forceOpenGLResult = String.valueOf(properties.get(1));
          }
          LOG.info("OpenGL active:" + useOpenGLResult);
          LOG.info("OpenGL forced:" + forceOpenGLResult);
        } catch (Exception e) {
          LOG.warn("Error testing OPENGL configuration", e);
        }
      }
    }
  }

  /**
   * Returns the connection component.
   * 
   * @return The object.
   */
  @Override
  protected XComponentContext getComponentContext() {
    return componentContext;
  }

  @Override
  protected XComponentLoader getComponentLoader() {
    return componentLoader;
  }

  public void shutdown() {
    // Base class cleanup runs first, before the office process is stopped.
    super.shutdown();
    // Null when construction failed before initialise stored the process.
    if (process != null) {
      // Shut the process up, as it is shutting down
      process.goSilent();
    }

    // shut the office down nice and gracefully
    // which means stopping the office process
    OfficeGracefulTerminator terminator = new OfficeGracefulTerminator(desktop);
    // wait for the office to shut down gracefully, but only 10 seconds.
    terminator.await(10 * 1000);
    // Either way the process is destroyed below, so a terminate that hangs past 10 seconds does
    // not leave the office running.
    if (!terminator.completed()) {
      LOG.debug("office shutdown not gracefully completed");
    } else {
      LOG.debug("office shutdown gracefully completed");
    }

    if (process != null) {
      process.destroy();
    }
  }

  /**
   * Test and create the pipe directory for this connection.
   * 
   * @return The unique pipe directory.
   */
  static synchronized File createUniquePipeDir() throws IOException {
    // Number of random names tried before giving up.
    final int ATTEMPTS = 100;

    File temp = new File(System.getProperty("java.io.tmpdir"));
    if (!temp.exists()) {
      // The result of mkdirs is not checked here; the canWrite test below fails if the directory
      // is still missing.
      temp.mkdirs();
    }

    // this is a common place to stuff up.
    if (!temp.canWrite()) {
      throw new IOException("Unable to write into temp area:" + temp.getPath());
    }

    // Every pipe directory shares this parent, which the mkdirs call below creates on demand.
    File parent = new File(temp, "lanrarix");
    if (parent.exists() && !parent.canWrite()) {
      throw new IOException("Unable to write into temp area:"
          + parent.getPath());
    }

    File pipeDir;
    Random random = new Random();
    // A name that already exists is skipped and a new one drawn. The method is synchronized so two
    // threads cannot both claim the same name between the exists check and mkdirs.
    for (int i = 0; i < ATTEMPTS; i++) {

      String folderName = getUniquePipeDirString(random);

      pipeDir = new File(parent, folderName);
      if (!pipeDir.exists()) {
        if (!pipeDir.mkdirs()) {
          throw new IOException("Unable to create tmp dir:" + pipeDir.getPath());
        }
        // A registry failure only warns; the directory is still returned.
        if (!createRegistryCommonFile(pipeDir)) {
          LOG.warn("Unable to create registry common file.");
        }
        return pipeDir;
      }
    }
    // we failed
    throw new IOException("Unable to create unique pipe dir in \""
        + parent.getPath() + "\" after " + ATTEMPTS + " attempts");
  }

  /**
   * Returns a recommended unique name for a pipe dir.
   * 
   * @param random Random number generator for the name.
   * @return The string.
   */
  static String getUniquePipeDirString(Random random) {
    String prefix = getValidPipePrefix();
    int maxSuffixLength = MAX_PIPE_DIR_STRING_LENGTH - prefix.length();

    // Masking the sign bit gives a non-negative value of at most 19 digits.
    String folderName = Long.toString(random.nextLong() & Long.MAX_VALUE);
    // With prefix 'pipe_' the suffix limit is 19, so '123456789' has difference -10 and is padded
    // to 'pipe_0000000000123456789'. With a 10-character prefix the limit is 14, and a 19-digit
    // number has difference 5, so only its last 14 digits are kept. Either way the name is 24
    // characters long.
    int difference = folderName.length() - maxSuffixLength;
    if (difference > 0) {
      folderName = folderName.substring(difference);
    } else if (difference < 0) {
      // pad it.
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < 0 - difference; i++) {
        sb.append("0");
      }
      sb.append(folderName);
      folderName = sb.toString();
    }
    folderName = prefix + folderName;
    return folderName;
  }

  /**
   * Returns a valid pipe prefix. Restrictions are placed around the size and
   * string content of the prefix. Please note that a warning message will be
   * logged and a default prefix will be used if these restrictions fail.
   * 
   * <ul>
   * <li>Cannot be larger than 10 characters</li>
   * <li>Cannot be smaller than 3 characters</li>
   * <li>Must be alpha-numeric or contains '-' (hyphen), '.' (period), '_'
   * (underscore)]</li>
   * </ul>
   * 
   * @return A string
   */
  static String getValidPipePrefix() {
    String prefix = DMProperties
        .getString("lanrarix.openoffice.bootstrap.random.pipe.prefix");

    // The checks run in order, and the first one that fails substitutes the default prefix.
    if (prefix == null || prefix.equals("")) {
      LOG.warn("Cannot use null or empty string as a prefix for the pipe directory.  Found: "
          + prefix + ".  Using default value: " + DEFAULT_PIPE_PREFIX);
      prefix = DEFAULT_PIPE_PREFIX;
    } else if (prefix.length() > MAX_PREFIX_LENGTH) {
      LOG.warn("Prefix for the pipe directory cannot be more than "
          + MAX_PREFIX_LENGTH + " characters.  Found: " + prefix
          + ".  Using default value: " + DEFAULT_PIPE_PREFIX);
      prefix = DEFAULT_PIPE_PREFIX;
    } else if (prefix.length() < MIN_PREFIX_LENGTH) {
      LOG.warn("Prefix for the pipe directory cannot be less than "
          + MIN_PREFIX_LENGTH + " characters.  Found: " + prefix
          + ".  Using default value: " + DEFAULT_PIPE_PREFIX);
      prefix = DEFAULT_PIPE_PREFIX;
    } else if (!prefix.matches("[0-9a-zA-Z\\-\\.\\_]*")) {
      LOG.warn("String must be alpha numeric and/or containing '-' (hyphen), '.' (period), '_' (underscore).  Found: "
          + prefix + ".  Using default value: " + DEFAULT_PIPE_PREFIX);
      prefix = DEFAULT_PIPE_PREFIX;
    }

    return prefix;
  }

  /**
   * Create the registry files in the pipe dir if we wish to.
   * 
   * @param basePipeDir The new pipe dir for the connection.
   * @return Whether the registry directory was created.
   * @throws IOException If unable to create the file.
   */
  private static boolean createRegistryCommonFile(File basePipeDir)
      throws IOException {
    boolean createRegistryFile;

    // first create the user/registry/data/org/openoffice/Office path
    StringBuffer path = new StringBuffer();
    // The canonical path resolves relative parts before the
    // user/registry/data/org/openoffice/Office subpath is appended.
    path.append(basePipeDir.getCanonicalPath());
    path.append(File.separator);
    path.append("user");
    path.append(File.separator);
    path.append("registry");
    path.append(File.separator);
    path.append("data");
    path.append(File.separator);
    path.append("org");
    path.append(File.separator);
    path.append("openoffice");
    path.append(File.separator);
    path.append("Office");

    String tempPath = path.toString();

    File dirs = new File(tempPath);
    // mkdirs returns false if the directories already exist or cannot be made; in both cases
    // nothing is installed and false is returned.
    createRegistryFile = dirs.mkdirs();

    if (createRegistryFile) {
      String registryEntryName;
      String targetName;
      // Defaults to true when the property is absent.
      if (DMProperties.getBoolean(
          "lanrarix.openoffice.bootstrap.registry.common.file.preInstall", true)) {
        // simply copy from the dmres resource file.
        registryEntryName = "Common.xcu";
        targetName = tempPath + File.separator + registryEntryName;
        LOG.debug("Installing " + targetName);
        File commonRegistryFile = new File(targetName);
        InputStream source = BootstrapOpenOfficeConnection.class.getClassLoader()
            .getResourceAsStream(COMMON_REGISTRY_FILE);
        try {
          // The resource stream is closed in the finally block even if storing fails.
          FileUtilities.storeToFile(source, commonRegistryFile);
        }

        finally {
          FileUtilities.close(source);
        }
      }

      // Also defaults to true; when enabled, the template is written with its placeholders filled
      // in.
      if (DMProperties
          .getBoolean(
              "lanrarix.openoffice.bootstrap.registry.registrymods.file.preInstall",
              true)) {
        // get OpenGL defaults.
        String openGLEnabledKey = "lanrarix.openoffice.bootstrap.registry.registrymods.file.openGLEnabled";
        String oopenGLForcedKey = "lanrarix.openoffice.bootstrap.registry.registrymods.file.openGLForced";
        String charBackgroudToHighlightingKey = "lanrarix.openoffice.bootstrap.registry.registrymods.file.charBackgroundToHighlighting";

        // Defaults when the properties are absent: OpenGL enabled false, OpenGL forced false, char
        // background to highlighting true.
        Boolean openGLEnabled = DMProperties.getBoolean(openGLEnabledKey, false);
        Boolean oopenGLForced = DMProperties.getBoolean(oopenGLForcedKey, false);
        Boolean charBackgroudToHighlighting = DMProperties.getBoolean(
            charBackgroudToHighlightingKey, true);
        // Escaped because the string is placed inside an XML value element.
        String simpleGeneratorString = ApplicationProducerInfo
            .getProducerString(null);
        simpleGeneratorString = StringUtilities
            .escapeParsedXmlChars(simpleGeneratorString);
        // The built item is used only when the producer XML property is unset.
        String producerXml = DMProperties.getString(PRODUCER_XML_KEY, new String(
            "<item oor:path=\"/org.openoffice.Office.Common/Save/Document\">"
                + "  <prop oor:name=\"GeneratorOverride\" oor:op=\"fuse\">" + "" + "<value>"
                + simpleGeneratorString + "</value>" + "</prop>" + "</item>"));

        registryEntryName = "registrymodifications.xcu";
        targetName = tempPath + File.separator + registryEntryName;
        LOG.debug("Installing " + targetName);
        File registryModsFile = new File(targetName);

        // lets use some functionality.
        BufferedReader in;
        in = new BufferedReader(new InputStreamReader(BootstrapOpenOfficeConnection.class
            .getClassLoader().getResourceAsStream(REGISTRYMODS_FILE), "UTF-8"));
        BufferedWriter out = null;
        try {

          String line = null;
          String tempString;

          // Written to the new registry path; created inside the try so the finally block closes
          // both streams.
          out = new BufferedWriter(new FileWriter(registryModsFile));

          // Each template line has its <<key>> placeholders replaced; e.g. a line
          // '<value><<...openGLEnabled>></value>' becomes '<value>false</value>' under the
          // defaults.
          while ((line = in.readLine()) != null) {

            // perform the regex, on one line
            tempString = line;
            tempString = tempString
                .replaceAll(
                    "<<lanrarix.openoffice.bootstrap.registry.registrymods.file.openGLEnabled>>",
                    openGLEnabled.toString());
            tempString = tempString
                .replaceAll(
                    "<<lanrarix.openoffice.bootstrap.registry.registrymods.file.openGLForced>>",
                    oopenGLForced.toString());
            tempString = tempString
                .replaceAll(
                    "<<lanrarix.openoffice.bootstrap.registry.registrymods.file.charBackgroundToHighlighting>>",
                    charBackgroudToHighlighting.toString());
            tempString = tempString
                .replaceAll(
                    "<<lanrarix.openoffice.bootstrap.registry.registrymods.file.producerXml>>",
                    producerXml);
            out.write(tempString);
          }

        } finally {
          // Both streams are closed even when reading or writing fails.
          FileUtilities.close(out);
          FileUtilities.close(in);
        }
      }
    } else {
      LOG.warn("Could not create directory: " + path.toString());
    }

    return createRegistryFile;
  }

  private void doInitialConvert() throws ConversionException, IOException,
      URISyntaxException, BootstrapPrimerException {
    // Start time for the debug timing logged after priming.
    long startTime = System.currentTimeMillis();
    File output = null;
    File output2 = null;
    File output3 = null;
    File temp = null;
    InputStream stream = null;
    try {

      // The temp files are created before the resource is looked up, so the finally block deletes
      // them on every path, including the one where the resource is missing.
      output = FileUtilities.createTempFile("dm_init", "odf");
      output2 = FileUtilities.createTempFile("dm_init", "doc");
      output3 = FileUtilities.createTempFile("dm_init", "pdf");
      temp = FileUtilities.createTempFile("dummy", ".doc");
      stream = this.getClass().getClassLoader()
          .getResourceAsStream(CONVERT_ON_STARTUP_DOCUMENT);
      if (stream == null) {
        LOG.warn("===========================================================================");
        LOG.warn("Could not find "
            + CONVERT_ON_STARTUP_DOCUMENT
            + ".  Your first conversion will be slower than usual.");
        LOG.warn("===========================================================================");
      } else {
        FileUtilities.storeToFile(stream, temp);

        // convert lots of formats
        OODocumentHandle handle = null;
        try {

          handle = loadDocument(StringUtilities.filePathToURLString(temp
              .getPath()), false);

          // 2.1. perform the TOC if required.
          // ======================================
          super.updateTOC(handle);

          // 2.2. Save the document.
          // ======================================

          super.saveDocument(handle, StringUtilities.fileToURLString(output),
              ConversionFormat.FORMAT_ODT, null);
          // The one open handle is reused for all three saves, and the document is closed only
          // after the last one.
          super.saveDocument(handle, StringUtilities.fileToURLString(output2),
              ConversionFormat.FORMAT_WORD, null);
          super.saveDocument(handle, StringUtilities.fileToURLString(output3),
              ConversionFormat.FORMAT_PDF, null);

          // 2.3. Finally close the document.
          // ======================================

          super.closeDocument(handle);

        } catch (ConversionServiceFailureException e) {
          // Walks the cause chain looking for DisposedException; the self-cause check ends the
          // loop for a throwable whose getCause returns itself.
          boolean disposedException = false;
          Throwable currentThrowable = e;
          while (currentThrowable != null) {
            if (currentThrowable instanceof DisposedException) {
              disposedException = true;
              break;
            }
            if (currentThrowable == currentThrowable.getCause()) {
              // an illegal configuration
              break;
            }
            currentThrowable = currentThrowable.getCause();
          }
          if (disposedException) {
            // Converted so the constructor passes it up unwrapped, which lets callers tell an
            // office disposed during priming apart from other conversion failures.
            throw new BootstrapPrimerException(e);
          }
          // Any other service failure is rethrown unchanged and wrapped by the constructor.
          throw e;
        } 
        // debug the initial conversion time.
        if (LOG.isDebugEnabled()) {
          // Elapsed time covers the temp file setup, loading, the three saves and closing.
          LOG.debug("Converter primed in millis:"
              + (System.currentTimeMillis() - startTime));

        }
      }
    } finally {

      // Runs whether or not the conversion succeeded, so no temp file or stream is left behind.
      FileUtilities.close(stream);

      FileUtilities.delete(output);
      FileUtilities.delete(output2);
      FileUtilities.delete(output3);
      FileUtilities.delete(temp);
    }
  }

  /**
   * Termination helper code.
   */
  private static class OfficeGracefulTerminator implements Runnable {
    /**
     * Cleared once run finishes.
     */
    private XDesktop xDesktop;

    private Thread thread;

    /**
     * Written by the worker thread in its finally block and read by completed and await.
     */
    private boolean completed;

    /**
     * Attempts to shut the connection down gracefully.
     * 
     * @param xDesktop The desktop.
     */
    public OfficeGracefulTerminator(XDesktop xDesktop) {
      this.xDesktop = xDesktop;

      // manage by daemon
      thread = new Thread(this, "OfficeGracefulTerminator");
      // As a daemon, the thread cannot keep the JVM alive if terminate hangs. It starts at once,
      // so termination may already be complete by the time await is called.
      thread.setDaemon(true);
      thread.start();
    }

    /**
     * @return whether termination has been completed.
     */
    public boolean completed() {
      // False when the timeout in await expired before run finished.
      return completed;
    }

    /**
     * Quietly wait until the gracefully termination has completed or until the
     * time has expired, which ever is shorter.
     * 
     * @param timeoutMillis
     */
    public void await(long timeoutMillis) {
      try {
        // completed is checked while holding the lock, and run needs the same lock to notify, so
        // the notification cannot slip in between the check and the wait.
        synchronized (this) {
          if (!completed) {
            this.wait(timeoutMillis);
          }
        }
      } catch (InterruptedException e) {
        // An interrupt ends the wait early; shutdown then carries on and destroys the process.
        LOG.info("wait interrupted");
        // that's ok.
      }
    }

    /**
     * Termination thread code. All operations here fail quietly.
     */
    public void run() {
      try {
        // A null desktop, as after a failed connect, goes straight to completion.
        if (xDesktop != null) {
          xDesktop.terminate();
          // Waits a further 2 seconds after terminate returns before reporting completion.
          Thread.sleep(2000);
        }
      } catch (Exception e) {
        // just log at debug.
        LOG.debug("An error occurred during xDesktop.terminate().", e);
      } finally {
        // Done in finally so that await is released even when terminate throws.
        xDesktop = null;
        completed = true;
        synchronized (this) {
          this.notify();
        }
      }
    }
  }

  /**
   * Applies the updated application producer to the underlying application, if
   * required.
   */
  private void updateApplicationProducerInfo()
      throws com.sun.star.uno.Exception {
    // update application producer if required.
    if (ApplicationProducerInfo.isSetProducerEnabled()) {

      // receive the configuration broker
      XMultiComponentFactory xMCF = componentContext.getServiceManager();
      // The configuration provider is created on the remote context, so the changes below go to
      // the office instance, not to this JVM.
      XMultiServiceFactory xCfgMulti = (XMultiServiceFactory) UnoRuntime
          .queryInterface(XMultiServiceFactory.class, xMCF
              .createInstanceWithContext(
                  "com.sun.star.configuration.ConfigurationProvider",
                  componentContext));

      // create configuration update access
      String sService = "com.sun.star.configuration.ConfigurationUpdateAccess";

      // Selects the Save/Document node, which holds GeneratorOverride, the same property the
      // registry template sets through its producer XML.
      PropertyValue configurationIdentifier = new PropertyValue();
      configurationIdentifier.Name = "nodepath";
      configurationIdentifier.Value = "org.openoffice.Office.Common/Save/Document";

      Object[] args = new Object[1];
      args[0] = configurationIdentifier;

      // Opens an updatable view of that node.
      Object update = xCfgMulti.createInstanceWithArguments(sService, args);

      XPropertySet property = (XPropertySet) UnoRuntime.queryInterface(
          XPropertySet.class, update);
      // If the update access lacks XPropertySet, nothing is written.
      if (property != null) {
        // Passes the extracted engine version, so this call must come after engineVersion is set
        // in the constructor.
        property.setPropertyValue("GeneratorOverride",
            ApplicationProducerInfo.getProducerString(this.engineVersion));
        // commit the changes
        XChangesBatch xChangesBatch = (XChangesBatch) UnoRuntime
            .queryInterface(XChangesBatch.class, update);
        // Without this commit the new value would not be written to the configuration.
        xChangesBatch.commitChanges();
      }
    }
  }

  /**
   * Null when version extraction failed during construction.
   */
  public EngineVersion getEngineVersionInfo() {
    return this.engineVersion;
  }

  /**
   * Thrown when the office was disposed while priming the connection with the
   * initial conversion.
   */
  static class BootstrapPrimerException extends Exception {
    /**
     * Wraps the original failure so its cause chain, including the DisposedException, is kept.
     */
    public BootstrapPrimerException(Throwable cause) {
      super(cause);
    }
  }
}
