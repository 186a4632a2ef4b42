/*
 * Brings the web server's sub-systems up from stored preferences and takes them down again. init
 * loads the preferences, creating stub ones on first run, and merges start-parameter overrides
 * into them. It then rejects a blank admin password or UNC paths unless these are explicitly
 * allowed, and hands over to doStartup. doStartup publishes settings as system properties and
 * configures logging, service properties, mail, the lock registries and the image downloader. It
 * then waits for document converters and builds the template store, undoing what it started if it
 * does not finish. Checked failures come back as a message in StartupInfo rather than as
 * exceptions, and restart is shutdown followed by init.
 */
package com.lanrarix.webserver.server;

import com.lanrarix.SystemManager;
import com.lanrarix.document.DocumentProcessor;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.population.render.VersionDumper;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.web.service.common.UrlImageParallelDownloader;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.common.destination.MailSystem;
import com.lanrarix.web.service.common.destination.MailSystemGatewayProperties;
import com.lanrarix.web.service.common.destination.MailSystemGatewaySpec;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.rest.image.lock.ImageLockRegistry;
import com.lanrarix.web.service.rest.template.lock.TemplateLockRegistry;
import com.lanrarix.webserver.launch.TornadoParams;
import com.lanrarix.webserver.launch.TornadoParamsException;
import com.lanrarix.webserver.launch.WebServerPreferences;
import com.lanrarix.webserver.launch.WebServerPreferencesStore;
import com.lanrarix.webserver.launch.logging.BootstrapLoggingConfiguration;
import com.lanrarix.webserver.server.config.ConfigUtils;
import com.lanrarix.webserver.server.config.DefaultOfficeLocation;
import com.lanrarix.webserver.server.config.TornadoWebServerContext;
import com.lanrarix.webserver.server.log.DynamicLoggingConfig;
import com.lanrarix.webserver.server.templates.store.FetchOnDemandTemplateStoreAdapter;
import com.lanrarix.webserver.server.templates.store.FetchOnDemandTemplateStoreAdapterFactory;
import com.lanrarix.webserver.server.templates.store.TornadoTemplateStore;
import com.lanrarix.webserver.shared.StringUtilities;
import com.lanrarix.webserver.shared.config.ConfigBean;

import jakarta.mail.MessagingException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Starts up the sub-systems:
 * <ul>
 * <li>Loads the preferences from the backing store
 * <li>Configures the templates store
 * </ul>
 * 
 */
public class TornadoInit {

  /**
   * The parameter file for the web service, looked up relative to this class.
   */
  private static final String SERVICE_PROPS_FILE = "services.properties";

  /**
   * Fourteen days in milliseconds: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000, which still fits in
   * an int before widening to long. It is passed to DynamicLoggingConfig.configureLogging as the
   * retention period.
   */
  private static final long LOG_RETENTION_PERIOD_MILLIS = 14 * 24 * 60 * 60 * 1000;

  /**
   * Thrown by doStartup when the working area is empty. init treats it as an expected state and
   * logs it at info level rather than severe, but still returns its message in StartupInfo.
   */
  public static class NotConfiguredException extends Exception {
    public NotConfiguredException(String message) {
      super(message);
    }
  }

  /**
   * Result of init. The private constructor means only this class creates instances, and a caller
   * tells success from failure solely by whether errorMessage is null.
   */
  public static class StartupInfo {
    /**
     * non-null if there was a startup error.
     */
    public final String errorMessage;

    private StartupInfo(String errorMessage) {
      this.errorMessage = errorMessage;
    }
  }
  
  /**
   * Written into new preferences by createDefaultPreferences. Also used for both plain-text
   * delimiter system properties whenever either stored delimiter is empty.
   */
  public static final String PLAIN_TEXT_PREFIX_DEFAULT = "<<";

  public static final String PLAIN_TEXT_SUFFIX_DEFAULT = ">>";

  private static final Logger log = Logger.getLogger(TornadoInit.class.getName());

  /**
   * Always tears everything down with shutdown before calling init, so the returned StartupInfo
   * reports the same errors a first start would.
   */
  public static StartupInfo restart() {
    shutdown();
    return init();
  }

  /**
   * Checks run in a fixed order: preferences are created if absent, start-parameter overrides are
   * merged, and password and path rules are checked. Only after that does doStartup start any
   * sub-system, so a rejected configuration starts nothing.
   */
  public static StartupInfo init() {
    // Sets the root logger as this logger's parent, so its records also reach the root logger's
    // handlers.
    log.setParent(Logger.getLogger(""));

    // announce this early, as a waterline for the log
    log.info("Starting Tornado version:" + VersionWebServerDownload.getInstance().getFullVersionString());

    // Read any overrides set through start parameters
    TornadoParams tornadoParams = new TornadoParams(log);

    // Stays null unless one of the catch blocks below fills it in.
    String startupErrMsg = null;
    try {
      // On first run the stub preferences are saved before getPrefs is called, so the code below
      // always reads a stored configuration.
      if (!WebServerPreferencesStore.prefsExist()) {
        // no preferences yet, so build stub prefs
        createDefaultPreferences();
      }

      // get the preferences
      WebServerPreferences prefs = WebServerPreferencesStore.getPrefs();

      // even for new configurations, there will be parameters in the preferences
      ConfigBean configBean = ConfigurationServiceImpl.getConfigFromPreferences(prefs);
      // Overrides are applied again even when createDefaultPreferences already applied them. They
      // are saved back only when the call reports that something changed, so start parameters
      // persist into the preferences.
      if (tornadoParams.pushOveridesIntoConfigBean(configBean)) {
        // there are overrides -- so save
        ConfigurationServiceImpl.saveConfigIntoPreferences(configBean, prefs);
      }

      // check for no password
      if (StringUtilities.isEmpty(configBean.getAdminPassword().getValue())) {
        // password not set -- check for "allow blank"
        boolean adminPwAllowBlank = false;
        // Boolean.valueOf returns true only for "true" in any letter case. For example, "TRUE"
        // allows a blank password, while "yes" or an empty value leaves it forbidden.
        if (!com.lanrarix.util.StringUtilities.isEmpty(configBean.getAdminPasswordAllowBlank().getValue())) {
          adminPwAllowBlank = Boolean.valueOf(configBean.getAdminPasswordAllowBlank().getValue());
        }
        if (!adminPwAllowBlank) {
          // require the "allow blank" parameter to be true
          throw new StartupException("Password is not set.  Either set the password or \""
              + TornadoParams.PARAM_ADMIN_PW_ALLOW_BLANK.getName() + "=true\"");
        }
      }

      // check for UNC paths without permission
      String officePath = configBean.getOfficeLocation().getValue();
      // The same rule is applied separately to the office location, the templates source and the
      // working area. An empty path skips the check, and a UNC-looking path is rejected unless the
      // allow-UNC parameter parses as true. A change to the rule has to be made in all three
      // blocks.
      if (!StringUtilities.isEmpty(officePath) && ConfigUtils.looksLikeUNCPath(officePath)) {
        boolean allowUNCPaths = false;
        if (!com.lanrarix.util.StringUtilities.isEmpty(configBean.getAllowUNCPaths().getValue())) {
          allowUNCPaths = Boolean.valueOf(configBean.getAllowUNCPaths().getValue());
        }

        if (!allowUNCPaths) {
          throw new StartupException(
              "Office Location cannot be a UNC path unless parameter \"" + TornadoParams.PARAM_ALLOW_UNC_PATHS.getName()
                  + "\" is set to true");
        }
      }
      // Second of the three UNC checks, with its own message so the error names the setting at
      // fault.
      String templatePath = configBean.getTemplatesSource().getValue();
      if (!StringUtilities.isEmpty(templatePath) && ConfigUtils.looksLikeUNCPath(templatePath)) {
        boolean allowUNCPaths = false;
        if (!com.lanrarix.util.StringUtilities.isEmpty(configBean.getAllowUNCPaths().getValue())) {
          allowUNCPaths = Boolean.valueOf(configBean.getAllowUNCPaths().getValue());
        }

        if (!allowUNCPaths) {
          throw new StartupException(
              "Templates Source cannot be a UNC path unless parameter \"" + TornadoParams.PARAM_ALLOW_UNC_PATHS.getName()
                  + "\" is set to true");
        }
      }
      // Third UNC check. An empty working area passes here but is rejected later in doStartup with
      // NotConfiguredException.
      String workingArea = configBean.getWorkingArea().getValue();
      if (!StringUtilities.isEmpty(workingArea) && ConfigUtils.looksLikeUNCPath(workingArea)) {
        boolean allowUNCPaths = false;
        if (!com.lanrarix.util.StringUtilities.isEmpty(configBean.getAllowUNCPaths().getValue())) {
          allowUNCPaths = Boolean.valueOf(configBean.getAllowUNCPaths().getValue());
        }

        if (!allowUNCPaths) {
          throw new StartupException(
              "Working Area cannot be a UNC path unless parameter \"" + TornadoParams.PARAM_ALLOW_UNC_PATHS.getName()
                  + "\" is set to true");
        }
      }

      // change any live items
      doStartup(prefs);

      // listen for changes to the access key
      prefs.addChangeListener(new PreferenceChangeListener() {
        // Changes to any key other than "accessKey" are ignored by this listener. An access key
        // change is pushed straight to the live web server context.
        @Override
        public void preferenceChange(PreferenceChangeEvent evt) {
          if (prefs != null) {
            if ("accessKey".equals(evt.getKey())) {
              TornadoWebServerContext.getInstance().updateAccessKey(prefs.getAccessKey());
            }
          }
        } // preferenceChange
      });

    } catch (NotConfiguredException e) {
      // A missing configuration is expected before setup, so its message is logged at info level
      // only.
      String msg = e.getMessage();
      log.info(msg);
      startupErrMsg = msg;
    } catch (BackingStoreException e) {
      String msg = "Unable to determine preferences for server:" + e.getMessage();
      log.log(Level.SEVERE, msg);
      startupErrMsg = msg;
    } catch (StartupException e) {
      String msg = "Cannot start up:" + e.getMessage();
      log.log(Level.SEVERE, msg);
      startupErrMsg = msg;
    } catch (TornadoParamsException e) {
      String msg = "Cannot start up:" + e.getMessage();
      log.log(Level.SEVERE, msg);
      startupErrMsg = msg;
    }


    // Reached on success and after any of the four caught exception types. Other runtime
    // exceptions raised in this method before doStartup are not caught here.
    return new StartupInfo(startupErrMsg);
  }

  /**
   * Builds and saves stub preferences, with any start parameter overrides applied.
   * 
   * @throws StartupException if the overrideable parameters can't be understood
   */
  private static void createDefaultPreferences() throws StartupException {
    // Starts from a fresh ConfigBean rather than the stored one. The saved configuration therefore
    // holds only the fields set below plus any start-parameter overrides.
    WebServerPreferences prefs = WebServerPreferencesStore.getPrefs();
    ConfigBean configBean = new ConfigBean();

    // stub out non-starts and non-overrideables
    configBean
        .setLicenseKey("lanrarix.key=XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-X-XXXX\n" + "lanrarix.site=XXXXXXXXXXXXXX");

    // The default office location comes from DefaultOfficeLocation. It is later copied into the
    // "lanrarix.openoffice.location" system property by doStartup.
    configBean.setOfficeLocation(DefaultOfficeLocation.getDefaultOfficeLocation());

    configBean.setTemplateMarkupPrefix(PLAIN_TEXT_PREFIX_DEFAULT);
    configBean.setTemplateMarkupSuffix(PLAIN_TEXT_SUFFIX_DEFAULT);

    // Stored as the mail security protocols. doStartup passes this value to the mail gateway only
    // when the mail service is enabled.
    configBean.setMailSecurityProtocols("TLSv1.2");

    // A parameter parsing failure becomes a StartupException, which init catches and reports, and
    // the save below is then skipped.
    try {
      TornadoParams tornadoParams = new TornadoParams(log);
      tornadoParams.pushOveridesIntoConfigBean(configBean);
    } catch (TornadoParamsException e) {
      throw new StartupException(e.getMessage());
    }

    // Reached only after the overrides were applied without error.
    ConfigurationServiceImpl.saveConfigIntoPreferences(configBean, prefs);
  }


  /**
   * Stops the URL image downloader, removes previously rendered files and releases SystemManager,
   * in that order, then requests garbage collection fifteen times.
   */
  public static void shutdown() {
    log.info("Shutting down lanrarix");

    UrlImageParallelDownloader.shutdown();

    RenderInvoker.cleanupAllPreviouslyRenderededFiles();

    SystemManager.release();

    for (int i = 0; i < 15; i++) {
      System.gc();
    }
  }

  /**
   * Two flags record how far startup got, so the finally block releases only what was started.
   * Every failure path throws, either a StartupException or NotConfiguredException.
   */
  private static void doStartup(final WebServerPreferences prefs) throws StartupException, NotConfiguredException {
    boolean initializationComplete = false;
    boolean mailInitializationComplete = false;

    try {
      // get the license key
      BufferedReader reader = new BufferedReader(new StringReader(prefs.getLicenseKey()));
      // The first line read becomes the key and every later line is appended to the site with no
      // separator. For example, "lanrarix.key=K\nlanrarix.site=S" yields key "lanrarix.key=K" and
      // site "lanrarix.site=S". Because the test is on an empty key, leading blank lines are
      // skipped until a non-blank line fills it.
      String line, key = "", site = "";
      try {
        while ((line = reader.readLine()) != null) {
          if ("".equals(key)) {
            key = line;
          } else {
            site += line;
          }
        }
      } catch (IOException e) {
        String msg = "Unable to read license key:" + e.getMessage();
        // Logs the cause text twice: once inside msg and once again after it.
        log.log(Level.SEVERE, msg + ((e.getMessage() == null) ? "" : (" " + e.getMessage())));
        throw new StartupException(msg);
      }
      // The regex matches the three characters backslash, n, backslash, and turns each such
      // sequence inside the joined site text into a real newline.
      site = site.replaceAll("\\\\n\\\\", "\n");

      // strip out bits of license
      key = key.replaceFirst("lanrarix.key=", "");
      // Removes the setting names, so the earlier example leaves key "K" and site "S".
      site = site.replaceFirst("lanrarix.site=", "");

      // set license keys --------------------------------------------------------
      System.setProperty("lanrarix.key", key);
      // Both values leave this method only as system properties; nothing here passes them on
      // directly.
      System.setProperty("lanrarix.site", site);

      // Set and create areas --------------------------------------------------------

      System.setProperty("lanrarix.openoffice.location", prefs.getOfficeLocation().trim());

      // Checked before any directory is created, so an unconfigured server touches nothing on
      // disk.
      if (com.lanrarix.util.StringUtilities.isEmpty(prefs.getWorkingArea())) {
        throw new NotConfiguredException("Working area not yet configured");
      }
      File workingDir = new File(prefs.getWorkingArea());
      log.info("Working Area located at:" + workingDir.getAbsolutePath());
      // The result of mkdirs is ignored. The read and write checks below decide instead, so an
      // existing directory with the right permissions passes.
      workingDir.mkdirs();
      if (!workingDir.canRead()) {
        throw new StartupException("Unable to read the working directory");
      }
      if (!workingDir.canWrite()) {
        throw new StartupException("Unable to write to the working directory");
      }

      // The template store always lives in a "templateStore" directory under the working area's
      // absolute path.
      String templateStoreLocation = workingDir.getAbsolutePath() + "/templateStore";
      System.setProperty("lanrarix.template.store.location", templateStoreLocation);

      // Set templating settings --------------------------------------------------------

      if (com.lanrarix.util.StringUtilities.isEmpty(prefs.getTemplateMarkupPrefix())
          || com.lanrarix.util.StringUtilities.isEmpty(prefs.getTemplateMarkupSuffix())) {
        // Both delimiters must be set for either stored value to be used. For example, a prefix of
        // "{{" with an empty suffix gives "<<" and ">>".
        System.setProperty("lanrarix.analyzer.field.plainText.prefix", PLAIN_TEXT_PREFIX_DEFAULT);
        System.setProperty("lanrarix.analyzer.field.plainText.suffix", PLAIN_TEXT_SUFFIX_DEFAULT);
      } else {
        System.setProperty("lanrarix.analyzer.field.plainText.prefix", prefs.getTemplateMarkupPrefix().trim());
        System.setProperty("lanrarix.analyzer.field.plainText.suffix", prefs.getTemplateMarkupSuffix().trim());
      }

      /**
       * Map that holds all custom properties that will be put into the ServiceProperties class.
       */
      Map<String, String> customProperties = new HashMap<>();

      // the list of custom properties is held in the preferences, one key=value per line
      if (!com.lanrarix.util.StringUtilities.isEmpty(prefs.getCustomProperties())) {
        // Each line must hold exactly one key=value pair. Valid pairs become system properties and
        // are also collected in customProperties for the service properties merge.
        String rawCustomPrefs = prefs.getCustomProperties();
        String[] customPrefsLines = rawCustomPrefs.split("\n");
        // extract line-by line and push into system properties
        if (customPrefsLines != null) {
          for (int i = 0; i < customPrefsLines.length; i++) {
            if (!com.lanrarix.util.StringUtilities.isEmpty(customPrefsLines[i])) {
              // A split on every "=" means "a=b=c" gives three parts, and "a=" gives one part
              // because trailing empty strings are dropped. Both are logged as bad format and
              // skipped.
              String[] kv = customPrefsLines[i].split("=");
              if (kv != null && kv.length == 2 && !com.lanrarix.util.StringUtilities.isEmpty(kv[0])
                  && !com.lanrarix.util.StringUtilities.isEmpty(kv[1])) {
                String customKey = kv[0].trim();
                String customVal = kv[1].trim();
                // The comment check runs only after the line passed the format test, so "#a=b" is
                // logged as skipped, while "#a" is reported as bad format.
                if (customKey.trim().startsWith("#")) {
                  // cater for user leaving commented out keys in properties
                  log.info("skipping commented out key:" + customKey + "=" + customVal);
                } else {
                  log.info("Setting custom key=val : " + customKey + "=" + customVal);
                  System.setProperty(customKey, customVal);
                  customProperties.put(customKey, customVal);
                }
              } else {
                log.log(Level.WARNING, "Custom Property ignored (bad format): [" + customPrefsLines[i] + "]");
              }
            }
          }
        }
      }

      // configure the logging subsystem --------------------------------------------------------
      try {
        // a dir for the reports
        File logDir = new File(workingDir, "logs");

        // An override replaces the working-area log directory completely. If it cannot be written,
        // this is only logged, and logging is still configured with that directory.
        String overrideLogDir = TornadoParams.getEnv(TornadoParams.PARAM_LOG_OVERRIDE_DIR, null);
        if (overrideLogDir != null) {
          log.info("Overriding log dir to:" + overrideLogDir);
          logDir = new File(overrideLogDir);
          logDir.mkdirs();
          if (!logDir.canWrite()) {
            log.log(Level.SEVERE, "Unable to write to configured log dir:" + overrideLogDir);
          }
        }
        // An invalid logging configuration is printed and then rethrown as a StartupException,
        // which stops startup.
        DynamicLoggingConfig.configureLogging(logDir, LOG_RETENTION_PERIOD_MILLIS);
      } catch (BootstrapLoggingConfiguration.InvalidLoggingConfigurationException e) {
        e.printStackTrace();
        throw new StartupException(e.getMessage());
      }

      // Each mail flag is false when its preference is empty. Otherwise Boolean.valueOf applies,
      // so only "true" in any case enables it.
      boolean mailEnabled = false;
      if (!com.lanrarix.util.StringUtilities.isEmpty(prefs.getMailServiceEnabled())) {
        mailEnabled = Boolean.valueOf(prefs.getMailServiceEnabled());
      }

      boolean mailUseStartTLS = false;
      if (!com.lanrarix.util.StringUtilities.isEmpty(prefs.getMailUseStartTLS())) {
        mailUseStartTLS = Boolean.valueOf(prefs.getMailUseStartTLS());
      }

      boolean mailUseSSL = false;
      if (!com.lanrarix.util.StringUtilities.isEmpty(prefs.getMailUseSSL())) {
        mailUseSSL = Boolean.valueOf(prefs.getMailUseSSL());
      }

      // Stays null when the preference is empty, and that null is passed on to the mail gateway
      // properties.
      String mailSecurityProtocols = null;
      if (!com.lanrarix.util.StringUtilities.isEmpty(prefs.getMailSecurityProtocols())) {
        mailSecurityProtocols = prefs.getMailSecurityProtocols();
      }

      // get the properties bundle loaded
      DMProperties.release();
      // Releasing first means a restart reloads the properties bundle instead of keeping values
      // from the previous start.
      DMProperties.initialise();

      // set some overriding settings
      String converterCount = DMProperties.getString("lanrarix.tornado.converters.launch", "10");
      // DMProperties must already be initialised for this lookup. When the key is absent the
      // string "10" is used as the converter pool override.
      System.setProperty(ConverterPool.PROPERTY_POOL_CONFIG_OVERRIDE, converterCount);

      // The image store sits under the working area. The context is installed globally before
      // mail, templates and locks are set up, and receives the template store later.
      TornadoWebServerContext tornadoContext = new TornadoWebServerContext(mailEnabled,
          prefs.getAccessKey(), new File(workingDir, "imageStore"));
      WebServerContext.setContext(tornadoContext);

      // set templating version for this web server
      String tornadoVersion = VersionWebServerDownload.getInstance().getVersion();
      // Registers the version string prefixed with "Tornado" together with the bare version.
      VersionDumper.setWebServiceVersion("Tornado " + tornadoVersion, tornadoVersion, false);


      log.info("Tornado version:" + VersionWebServerDownload.getInstance().getFullVersionString());
      log.info("Java version:" + System.getProperty("java.version"));

      // output the enabled SSL protocols and cipher suites
      try {
        // Creates an unconnected socket from the default factory only to read its enabled
        // protocols and cipher suites for the log. An IOException here is logged as a warning and
        // does not stop startup.
        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        SSLSocket soc = (SSLSocket) factory.createSocket();
        String[] protocols = soc.getEnabledProtocols();
        StringBuilder sb = new StringBuilder();
        sb.append("Enabled protocols:");
        for (String protocol : protocols) {
          sb.append(" ").append(protocol);
        }
        log.info(sb.toString());
        
        String[] ciphers = soc.getEnabledCipherSuites();
        sb.setLength(0);
        sb.append("Enabled cipher suites:");
        for (String cipher : ciphers) {
          sb.append(" ").append(cipher);
        }
        log.info(sb.toString());        
      } catch (IOException e) {
        log.log(Level.WARNING, "Unable to display SSL protocol information" + ((e.getMessage() == null) ? "" : (" " + e.getMessage())));
      }

      // startup the system --------------------------------------------------------

      // remove the shutdown hook installed by SystemManager.initialise()
      try {
        // The util package's StartupException is rethrown as this class's StartupException, so
        // init reports it like the other startup failures.
        SystemManager.initialise();
        SystemManager.removeShutdownHook();
      } catch (com.lanrarix.util.StartupException e) {
        throw new StartupException(e.getMessage());
      }
      
      // Must run before enableLockRegistries, which reads its settings through ServiceProperties.
      ServiceProperties.initOffline(composeServiceProperties(customProperties));

      // build mail gateways --------------------------------------------------------
      if (mailEnabled) {
        log.info("Initialising mail system");
        try {
          // Numeric preferences are parsed with Integer.valueOf, so a non-numeric or missing value
          // throws a runtime exception. The catch below turns that into a StartupException.
          // Authentication is switched on whenever a mail user name is set.
          MailSystem.initialise(new MailSystemGatewaySpec[] { new MailSystemGatewaySpec(
              1, new MailSystemGatewayProperties(
              // alias
                  "localGateway", Integer.valueOf(prefs.getMailServerConnectRetryMaxTimes()),
                  Integer.valueOf(prefs.getMailServerConnectRetryMinWaitMillis()),
                  Integer.valueOf(prefs.getMailServerConnectRetryMaxWaitMillis()),
                  Boolean.valueOf(prefs.getMailServerConnectRetryRebuildTransport()),
                  Integer.valueOf(prefs.getMailServerSendRetryMaxTimes()),
                  Boolean.valueOf(prefs.getMailServerCustomHeadersAdd()),
                  prefs.getMailServerCustomHeadersName(), prefs.getMailConnectTimeout(),
                  prefs.getMailFromAddress(), prefs.getMailHostName(), prefs.getMailHostPort(),
                  prefs.getMailUserName(), prefs.getMailUserPw(), mailUseSSL,
                  // don't expose this, if you have a user name, assume that you want to
                  // authenticate
                  !com.lanrarix.util.StringUtilities.isEmpty(prefs.getMailUserName()), mailUseStartTLS,
                  mailSecurityProtocols,
                  // fixed value -- not expressible by users in the UI
                  10)
          ) });
          log.info("Mail system initialised");
          // Set only after initialise returns, so the finally block shuts mail down only if it
          // actually started.
          mailInitializationComplete = true;
        } catch (MessagingException e) {
          log.log(Level.SEVERE, "Unable to start mail system" + ((e.getMessage() == null) ? "" : " " + e.getMessage()));
          // MessagingException and runtime failures get the same handling: the cause is logged,
          // and the user sees a generic message.
          throw new StartupException("Server failed to start the configured Mail Gateway.  Please check the logged output.");
        } catch (RuntimeException e) {
          log.log(Level.SEVERE, "Unable to start mail system" + ((e.getMessage() == null) ? "" : " " + e.getMessage()));
          throw new StartupException("Server failed to start the configured Mail Gateway.  Please check the logged output.");
        }
      } else {
        log.info("Mail System disabled");
      }

      enableLockRegistries();

      // url image downloader --------------------------------------------------
      log.info("Initialising url image downloader");

      // Defaults apply when the keys are absent: 10 ideal and 100 maximum threads, a 120-second
      // keep-alive and a 30,000 ms wait per image.
      int threadPoolIdealSize = DMProperties.getInt(
          "urlImage.parallelFetch.threadPoolIdealSize",
          10);
      int threadPoolMaxSize = DMProperties.getInt("urlImage.parallelFetch.threadPoolMaxSize",
          100);
      int threadKeepAliveSeconds = DMProperties.getInt(
          "urlImage.parallelFetch.threadKeepAliveSeconds",
          120);
      long maxWaitPerImageMillis = DMProperties.getLong(
          "urlImage.parallelFetch.maxWaitPerImageMillis",
          30000L);
      UrlImageParallelDownloader.init(
          threadPoolIdealSize, threadPoolMaxSize, threadKeepAliveSeconds, maxWaitPerImageMillis,
          VersionWebServerDownload.getInstance().getVersion());

      // The success message is logged only when the downloader reports that it is initialised.
      // Otherwise startup continues silently.
      if (UrlImageParallelDownloader.isInitialised()) {
        log.info("Url image downloader initialised");
      }

      // wait for converters to become available --------------------------------------------------
      // will return immediately if at least one converter is online
      // will return in maximum 30 seconds
      long endTime = System.currentTimeMillis() + 30000;
      boolean run = true;
      while (run) {   
        if (System.currentTimeMillis() > endTime) {
          run = false; // timeout
          break;
        }
        try {
          // A pool exception is not fatal by itself here. It only ends the wait, and the check
          // after the loop makes the decision.
          if (DocumentProcessor.hasOnlineConverters()) {
            break; // converters are online
          }
        } catch (ConverterPoolException e) {
          // exception scenario, continue processing -- run final test
          run = false;
          break; // a final test, out of the loop
        }
        try {
          Thread.sleep(300);
        } catch (InterruptedException e) {
          // interrupted. fall out to final decision.
          run = false;
          log.log(Level.WARNING, "Startup wait interrupted");
          break; // a final test, out of the loop
        }
      }

      try {
        // Startup fails if no converter is online after the wait, or if this final check throws.
        if (!DocumentProcessor.hasOnlineConverters()) {
          throw new StartupException("Server failed to start.  Please check the logged output.");
        }
      } catch (ConverterPoolException e) {
        // so... logically here... there was an exception starting lanrarix
        throw new StartupException("Server failed to start.  Please check the logged output.");
      }

      // set up the template store --------------------------------------------------
      try {
        boolean devMode = true;
        
        // The adapter is chosen from the templates source setting. It is wrapped, together with
        // the store from TemplateStoreFactory, in a TornadoTemplateStore that is installed into
        // the context.
        FetchOnDemandTemplateStoreAdapter fetchOnDemandDelegate = FetchOnDemandTemplateStoreAdapterFactory.getAdapter(prefs.getTemplatesSource());
        TornadoTemplateStore tornadoTemplateStore = new TornadoTemplateStore(
            fetchOnDemandDelegate, TemplateStoreFactory.getStore(
                false, 
                prefs.getTemplateMarkupPrefix(),
                prefs.getTemplateMarkupSuffix(), 
                DMProperties.getBoolean("lanrarix.analyzer.field.allowPadded", true)));
        tornadoContext.setTemplateStore(tornadoTemplateStore);
        
        // the installation of sample templates only applies if the template store is in the local file system
        boolean templatesAreInLocalFileSystem = !tornadoTemplateStore.isRemoteStorage();
        // Samples are installed only for a local store, and only when the install-samples
        // parameter is not set to false; it defaults to true.
        if (templatesAreInLocalFileSystem && TornadoParams.getBoolean(TornadoParams.PARAM_INSTALL_SAMPLES, true, log)) {
          try {
            // The templates source is treated as a directory path and created if missing.
            File sampleTemplates = new File(prefs.getTemplatesSource());
            sampleTemplates.mkdirs();
            installSampleTemplates(sampleTemplates);
          } catch (Exception e) {
            // Any failure while installing samples is logged as a warning and never stops startup.
            log.log(Level.WARNING, "Error installing demo template" + ((e.getMessage() == null) ? "" : " " + e.getMessage()));
          }
        }
      } catch (TemplateStoreException e) {
        throw new StartupException("Cannot initialize the template location:" + e.getMessage());
      }

      log.info("Tornado initialisation complete. version:" + VersionWebServerDownload.getInstance().getFullVersionString());
      // Set as the very last step, so any exception thrown earlier leaves it false and triggers
      // the cleanup below.
      initializationComplete = true;
    } catch (RuntimeException e) {
      // Runtime exceptions are wrapped so that init catches and reports them instead of letting
      // them escape.
      throw new StartupException("Error initializing Tornado:" + e.getMessage());
    } finally {
      // Runs on every failure, including NotConfiguredException. The downloader and SystemManager
      // are always released, and mail only if it was started.
      if (!initializationComplete) {
        // clean up anything that did start up
        UrlImageParallelDownloader.shutdown();

        if (mailInitializationComplete) {
          MailSystem.shutdown();
        }
        SystemManager.release();
      }
    }
  }

  /**
   * Merges Lanrarix's default properties with any custom properties and command line settings.
   * 
   * @param customProperties a user-specified set of custom properties.
   * @return the a combination of the properties, possibly null.
   */
  private static String[][] composeServiceProperties(Map<String, String> customProperties) {
    /**
     * Build all properties (default and custom) into a map. The last one to add the setting wins.
     * Fortunately, we load the default first, and the custom after this...
     */
    Map<String, String> combined = new HashMap<>();

    // Later puts overwrite earlier ones, so the order is services.properties first, then custom
    // properties, then -D command-line settings. For example, a key set in all three takes the
    // command-line value.
    addServicePropertiesFileSettings(combined);
    // after defaults-file has been loaded, add the rest (custom properties and command-line settings)
    combined.putAll(customProperties);

    // add command line last, so java-parameters override custom properties
    addCommandLineParams(combined);

    // convert to array, which is the only way that ServiceProperties knows how to deal with it. 
    String[][] combinedArr = null;
    // Returns null when nothing was collected. Entry order in the array follows HashMap iteration,
    // so callers cannot rely on it.
    if (!combined.isEmpty()) {
      combinedArr = new String[combined.size()][2];
      int idx = 0;
      for (Map.Entry<String, String> e : combined.entrySet()) {
        combinedArr[idx++] = new String[] { e.getKey(), e.getValue() };
      }
    }
    
    return combinedArr;
  }


  /**
   * Only JVM input arguments starting with "-D" are used. "-Dfoo=bar" adds foo→bar, while "-Dfoo"
   * and "-Dfoo=" both add foo→"". The value is not trimmed.
   */
  private static void addCommandLineParams(Map<String, String> addTo) {
    try {
      RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
      List<String> arguments = runtimeMxBean.getInputArguments();

      for (String argName : arguments) {
        argName = argName.trim();

        if (argName.startsWith("-D")) {
          argName = argName.substring(2).trim();

          String val = "";
          int equalsIdx = argName.indexOf("=");

          if (equalsIdx != -1) {
            if (argName.length() > equalsIdx + 1) {
              val = argName.substring(equalsIdx + 1);
            }
            // Cutting at the first "=" keeps any further "=" in the value, so "-Da=b=c" adds
            // a→"b=c".
            argName = argName.substring(0, equalsIdx);
          }
          addTo.put(argName, val);
        }
      }
    } catch (SecurityException e) {
      // If the runtime arguments cannot be read, only a log entry results and the map keeps the
      // earlier entries.
      log.log(Level.SEVERE, "Unable to check command line parameters" + ((e.getMessage() == null) ? "" : " " + e.getMessage()));
    }
  }

  /**
   * Add the settings from services.properties into the given map.
   */
  private static void addServicePropertiesFileSettings(Map<String, String> addTo) {
    // attempt to read services.properties located beside this class in the class path
    URL propsUrl = null;
    try {
      // The name is resolved relative to this class's package, so the file is looked up as
      // com/lanrarix/webserver/server/services.properties. A missing file leaves the map
      // unchanged.
      propsUrl = TornadoInit.class.getResource(SERVICE_PROPS_FILE);
      // Logs whether the URL's path also exists as a plain file. This is informational only, since
      // loading goes through openStream.
      if (propsUrl != null) {
        log.info("services.properties:" + propsUrl.getFile() + " exists?"
            + new File(propsUrl.getFile()).exists());
        InputStream in = propsUrl.openStream();
        try {
          Properties props = new Properties();
          props.load(in);
          log.info("Tornado services properties loaded (" + props.size() + ")");

          // Make sure that we don't leave any white space around the property names or values.
          for (Map.Entry<Object, Object> entry : props.entrySet()) {
            // Properties.load produces String keys and values, so these casts hold for entries
            // loaded here.
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();

            key = cleanProp(key);
            value = cleanProp(value);

            addTo.put(key, value);
          }
        } finally {
          // Closes the stream whether or not loading succeeded.
          FileUtilities.close(in);
        }
      }
    } catch (Exception e) {
      // Any failure is only logged. Entries already added before the failure stay in the map.
      log.log(Level.SEVERE, "Unable to load Tornado services.properties from " + propsUrl
          + " " + ((e.getMessage() == null) ? "" : e.getMessage()));
    }
  }

  /**
   * Trims surrounding whitespace, and a null item is returned unchanged.
   */
  private static String cleanProp(String item) {
    if (item != null) {
      item = item.trim();
    }
    return item;
  }

  private static void installSampleTemplates(File copyToDir) throws IOException,
      ConversionException, TemplateStoreException, NoConvertersRunningException {
    // The identifier supplies only the file name under which the sample is written.
    TemplateIdentifier templateId = new TemplateIdentifier("WelcomeTemplate.docx");

    // class loader resource names have no leading slash
    InputStream origTemplateStream = TornadoInit.class.getClassLoader().getResourceAsStream(
        "com/lanrarix/webserver/server/WelcomeTemplate.docx");

    // Writes the classpath resource to copyToDir/WelcomeTemplate.docx.
    FileUtilities.storeToFile(origTemplateStream, new File(copyToDir.getPath(), templateId.getName()));
  }

  /**
   * Configures the template and image lock registries the same way from ServiceProperties. When
   * the keys are absent, the defaults are 600,000 ms (10 minutes) for the cleanup interval and
   * age, and 240,000 ms (4 minutes) for the lock wait.
   */
  private static void enableLockRegistries() {
    // Template ---------------------------------------------------------------
    boolean enabled = ServiceProperties.getBoolean("template.lockRegistry.enabled", true);
    long cleanupIntervalMillis = ServiceProperties.getLong("template.lockRegistry.cleanupIntervalMillis",
        600000L);
    long cleanupOlderThanMillis = ServiceProperties.getLong("template.lockRegistry.cleanupOlderThanMillis",
        600000L);
    long defaultMaxWaitForLock = ServiceProperties.getLong("template.lockRegistry.defaultMaxWaitForLock",
        240000L);

    log.info("Template Lock Registry enabled:" + enabled);
    if (enabled) {
      log.info("Template Lock Registry cleanupIntervalMillis:" + cleanupIntervalMillis);
      log.info("Template Lock Registry cleanupOlderThanMillis:" + cleanupOlderThanMillis);
      log.info("Template Lock Registry defaultMaxWaitForLock:" + defaultMaxWaitForLock);
    } 

    // unconditionally set the properties. if it's off, it's a belt and braces move
    TemplateLockRegistry.setSystemEnabled(enabled);
    // The timing values are applied even when the registry is disabled; only the logging depends
    // on the flag.
    TemplateLockRegistry.setCleanupIntervalMillis(cleanupIntervalMillis);
    TemplateLockRegistry.setCleanupOlderThanMillis(cleanupOlderThanMillis);
    TemplateLockRegistry.setDefaultMaxWaitForLockMillis(defaultMaxWaitForLock);
    
    // Image ---------------------------------------------------------------
    enabled = ServiceProperties.getBoolean("image.lockRegistry.enabled", true);
    cleanupIntervalMillis = ServiceProperties.getLong("image.lockRegistry.cleanupIntervalMillis",
        600000L);
    cleanupOlderThanMillis = ServiceProperties.getLong("image.lockRegistry.cleanupOlderThanMillis",
        600000L);
    defaultMaxWaitForLock = ServiceProperties.getLong("image.lockRegistry.defaultMaxWaitForLock",
        240000L);

    log.info("Image Lock Registry enabled:" + enabled);
    if (enabled) {
      log.info("Image Lock Registry cleanupIntervalMillis:" + cleanupIntervalMillis);
      log.info("Image Lock Registry cleanupOlderThanMillis:" + cleanupOlderThanMillis);
      log.info("Image Lock Registry defaultMaxWaitForLock:" + defaultMaxWaitForLock);
    } 

    // unconditionally set the properties. if it's off, it's a belt and braces move
    ImageLockRegistry.setSystemEnabled(enabled);
    // Same settings as the template registry, but read from the "image.lockRegistry" keys.
    ImageLockRegistry.setCleanupIntervalMillis(cleanupIntervalMillis);
    ImageLockRegistry.setCleanupOlderThanMillis(cleanupOlderThanMillis);
    ImageLockRegistry.setDefaultMaxWaitForLockMillis(defaultMaxWaitForLock);
    
  }
}
