/*
 * Collects named startup settings and bare command-line switches in two static registries, and
 * resolves each setting at run time from a JVM system property or, failing that, from several
 * prefixed environment-variable spellings. Static field initialisers call registerParam and
 * registerArg in declaration order, so the LinkedHashMap registries list entries in that order
 * when displayHelp prints them. actOnArgs matches switches such as -help against the Arg registry
 * and runs their actions, some of which end the JVM. An instance holds a Logger for lookups, and
 * pushOveridesIntoConfigBean copies the license, directory, admin, template and mail overrides
 * that are present and differ into a ConfigBean, reporting whether it changed anything.
 */
package com.lanrarix.webserver.launch;

import com.lanrarix.webserver.server.VersionWebServerDownload;
import com.lanrarix.webserver.shared.StringUtilities;
import com.lanrarix.webserver.shared.config.ConfigBean;
import com.lanrarix.webserver.shared.config.ConfigString;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

/**
 * Class to enable an override scheme for several
 * parameters.
 * An override is retrieved from the system properties or the environment.
 * If no override is provided, then no override will be given and the persisted
 * config will continue to have effect. The parameters are looked up in:
 * a) system properties (from command line)
 * b) prefixed environment values (lanrarix_ plus the parameter as is, in upper
 *    case, with a Lanrarix_ prefix, and the same again with periods converted
 *    to underscores). The following all lead to the same parameter being used:
 *          lanrarix_log.level LANRARIX_LOG_LEVEL lanrarix_log_level
 *            Lanrarix_log_level
 * 
 * It also provides for command line arguments which don't take a value but
 *    enable a function, eg -help kicks off a help display.
 * 
 * Parameters are registered so that the help display lists them.
 * 
 * Usage is as follows.
 * 
 *   1. parameters needed are registered in this class
 *   2. clients of Tornado run it with the params defined in the <options>
 *          of the help message
 *   3. The code using the param uses code like the following
 *         String portStr = new TornadoParams(log).getEnv(TornadoParams.PARAM_PORT)
 *
 */
public class TornadoParams {

    /**
     * Accepted Tornado Theme Colours
     **/
    public static final String DEFAULT_CLIENT_THEME_ALLOWED_VALUES =
        "#DCEEFE" +";"+
        "#C2C4F3" +";"+
        "#F5B6BB" +";"+
        "#EFC9ED" +";"+
        "#D7F6D8" +";"+
        "#FADDCD" +";"+
        "#74C8CC" +";"+
        "#C0A78F" +";"+
        "#C6ABC9" +";"+
        "#F29B8E" ;
 
    /**
     * Must be declared above the Arg constants: static initialisers run in textual order, and
     * registerArg would meet a null map if this field came later. Keys are switch names without
     * hyphens, and insertion order is the order displayHelp lists them.
     */
    private static final Map<String,Arg> ARG_REGISTRY = new LinkedHashMap<String,Arg>();
    
    /**
     * Runs from actOnArgs. It prints help to standard error and ends the JVM with status 1, so no
     * argument after it is processed and startup never continues.
     */
    public static final Arg ARG_HELP = registerArg("help", "Display help",
            new Runnable() {
                @Override
                public void run() {
                    displayHelp();
                    System.exit(1);
                }
                
            });
    /**
     * Like help, but prints only the version string to standard output before exiting with status
     * 1.
     */
    public static final Arg ARG_VERSION = registerArg("version", "Display version",
            new Runnable() {
                @Override
                public void run() {
                    displayVersion();
                    System.exit(1);
                }
                
            });
    
    /**
     * Asks on the console before clearing. Only a yes answer clears and exits. Any other answer,
     * including the empty default, prints a message and returns, so argument processing and
     * startup carry on.
     */
    public static final Arg ARG_CLEAR_CONFIG = registerArg(
            "clearConfig",
            "Wipe the saved Tornado config then exit.  Confirms first.",
            new Runnable() {
                @Override
                public void run() {
                    
                    // get rid of any excess input
                    try {
                        // Drains bytes already waiting on standard input, up to 128 per read, so
                        // typed-ahead or piped text is not taken as the answer. available()
                        // reports only what can be read without blocking, so the loop stops once
                        // the pending input is used up.
                        byte[] buffer = new byte[128];
                        while (System.in.available()>0) System.in.read(buffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    
                    System.out.print("Clear saved configuration y|n [n]?");
                    // The Scanner is left open on purpose, because closing it would also close
                    // System.in for the rest of the process.
                    Scanner scanner = new Scanner(System.in);
                    String s = scanner.nextLine();
                    // equalsIgnoreCase accepts "Y", "yes" or "YES", but any other word such as
                    // "yep" counts as no.
                    if ("y".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s)) {
                        try {
                            // A BackingStoreException is only reported on standard output; control
                            // still reaches the exit with status 0 below.
                            WebServerPreferencesStore.clear();
                        } catch (BackingStoreException e) {
                            System.out.println("Unable to clear configuration:"+e.getMessage());
                        }
                        System.out.println("cleared");
                        // Status 0 is reached only on the yes path, unlike help and version, which
                        // exit with 1.
                        System.exit(0);
                    } else {
                        System.out.println("Not clearing configuration");
                    }
                }
                
            });
    
    /**
     * Like ARG_REGISTRY, this must be declared before the first Param constant so registerParam
     * finds a live map. Keys are the exact setting names, and registration order is the order of
     * the help listing.
     */
    private static final Map<String,Param> PARAM_REGISTRY = new LinkedHashMap<String,Param>();
    
    /**
     * The third argument of every registration is only an example for help output, shown here as
     * "eg. -Dport=8080". getEnv never falls back to it and returns null when nothing is set, so
     * the caller must supply its own default.
     */
    public static final Param PARAM_PORT = registerParam(
            "port",
            "The port on which to run (default 8080)",
            "8080"
    );
    
    public static final Param PARAM_PORT_SSL = registerParam(
            "ssl.port",
            "The port on which to listen for SSL requests  (default disabled)",
            "443"
    );
    
    public static final Param PARAM_HTTP_DISABLE = registerParam(
            "http.disable",
            "When configuring SSL, the non-ssl http port can be disabled (default false)",
            "true"
    );
    
    /**
     * A null example is joined into the help text by string concatenation, so the help line reads
     * "eg. -Daddress.listen=null".
     */
    public static final Param PARAM_ADDRESS_LISTEN = registerParam(
            "address.listen",
            "Specify the network address on which to listen (default 0.0.0.0 all interfaces)",
            null
    );
    
    public static final Param PARAM_CONN_KEEPALIVE = registerParam(
            "keepAlive",
            "Set keep alive on connections (avoid timeouts for very long renders in environments with agressive firewalls) (default false)",
            "true"
    );
    
    public static final Param PARAM_HTTP_SESSION_TIMEOUT = registerParam(
            "httpSessionTimeout",
            "Timeout in seconds for inactive HTTP Sessions in the Tornado Web Console",
            "1800"
    );
    
    public static final Param PARAM_HTTP_CONTEXT = registerParam(
            "httpContext",
            "Set the context part of URLs (eg http://my-host/context/...) (default is no context)",
            "lanrarix-tornado"
    );
    
    /**
     * This name is also the JDK's own logging configuration property, so a -D value is read by the
     * JDK LogManager as well as by getEnv. An environment variable, by contrast, reaches only
     * getEnv.
     */
    public static final Param PARAM_JAVA_LOGGING_CONFIG_FILE = registerParam(
            "java.util.logging.config.file",
            "Use the specified Java logging configuration file",
            "javaLogging.properties"
    );
    
    public static final Param PARAM_LOG4J_CONFIG_FILE = registerParam(
            "log4j.config.file",
            "<no longer suppported>",
            ""
    );
    
    public static final Param PARAM_LOG_LEVEL = registerParam(
            "log.level",
            "override the logging level",
            "DEBUG"
    );
    
    /**
     * The fourth argument true marks the setting private. displayHelp leaves it out, but getEnv
     * and getBoolean still resolve it like any other setting.
     */
    public static final Param PARAM_LOG_EXCEPTIONS = registerParam(
            "log.exceptions",
            "Specify whether exception traces should be displayed/logged (default false)",
            "true",
            true
    );
    
    public static final Param PARAM_LOG_OVERRIDE_DIR = registerParam(
            "log.dir.override",
            "Override the location where logs are to be written (usually under <working area>/logs/)",
            "/logging/tornado"
    );
    
    public static final Param PARAM_LOG_DATA = registerParam(
            "log.data",
            "Render request data is logged at INFO level if true (default false)",
            "false"
    );
    
    /**
     * The javax.net.ssl names are the standard JSSE system properties, so a -D value also reaches
     * the JSSE default context directly, apart from any use made through getEnv.
     */
    public static final Param PARAM_KEY_STORE = registerParam(
            "javax.net.ssl.keyStore",
            "The path to the key store",
            "/home/project/.keystore"
    );
    
    public static final Param PARAM_KEY_STORE_PW = registerParam(
            "javax.net.ssl.keyStorePassword",
            "The key store password",
            "abc123"
    );
    
    public static final Param PARAM_TRUST_STORE = registerParam(
            "javax.net.ssl.trustStore",
            "The path to the key store",
            "/usr/java/jre/lib/security/cacerts"
    );
    
    public static final Param PARAM_TRUST_STORE_PW = registerParam(
            "javax.net.ssl.trustStorePassword",
            "The trust store password",
            "abc123"
    );
    
    public static final Param PARAM_INSTALL_SAMPLES = registerParam(
            "installSamples",
            "Install sample templates at startup (default true)",
            "false"
    );
    
    public static final Param PARAM_PURGE_SKIP_WEBAPP_CACHE = registerParam(
            "purge.skip",
            "Skip the cache purge at startup (default false)",
            "true",
            true
    );
    
    public static final Param PARAM_LOCK_FILE_SKIP = registerParam(
            "lockfile.skip",
            "Skip the creation and checking of a lockfile at startup. Used to help ensure only one Tornado server is running at a time (default false)",
            "true",
            true
    );
    
    /**
     * Takes precedence over key and site. pushOveridesIntoConfigBean turns each literal
     * backslash-n into a newline before storing it.
     */
    public static final Param PARAM_LICENSE = registerParam(
            "license",
            "The full license (key and site).  Use \"\\n\" to separate lines",
            "XXXX-XXXX-\\nFree Trial Tornado"
    );
    
    /**
     * Read only when license is absent. It is combined with site, or with site1 to site3, into a
     * license of the form key, newline, site.
     */
    public static final Param PARAM_KEY = registerParam(
            "key",
            "The key only (requires site or site1, site2, site3",
            "XXXX-XXXX-XXXX-XXXX"
    );
    
    /**
     * When present, it wins over site1, site2 and site3, which are then not read at all.
     */
    public static final Param PARAM_SITE = registerParam(
            "site",
            "The site setting.  Use \"\\n\" to separate lines if multiple (or use site1,site2)",
            "Free Trial Tornado"
    );

    public static final Param PARAM_SITE1 = registerParam(
            "site1",
            "The first line of the site separately (use with key)",
            "Free Trial Tornado"
    );
    
    public static final Param PARAM_SITE2 = registerParam(
            "site2",
            "The second line of the site",
            "Second site line (typically not required)"
    );
    
    public static final Param PARAM_SITE3 = registerParam(
            "site3",
            "The third line of the site",
            "Second site line (typically not required)"
    );
    
    public static final Param PARAM_OFFICE_DIR = registerParam(
            "officeDir",
            "The office directory location",
            "/opt/libreoffice6.2"
    );

    public static final Param PARAM_TEMPLATES_DIR = registerParam(
            "templatesDir",
            "The location to find templates",
            "/home/tornado/templates"
    );
    
    public static final Param PARAM_WORKING_DIR = registerParam(
            "workingDir",
            "The location for logs/caches",
            "/home/tornado/working"
    );

    public static final Param PARAM_ADMIN_PW = registerParam(
            "adminPw",
            "The password to access the console",
            "zecret1"
    );

    public static final Param PARAM_ADMIN_PW_ALLOW_BLANK = registerParam(
            "adminPwAllowBlank",
            "Allow the password to be blank",
            "true"
    );

    public static final Param PARAM_ALLOW_UNC_PATHS = registerParam(
            "allowUNCPaths",
            "Allow UNC paths in configuration",
            "true"
    );

    public static final Param PARAM_ACCESS_KEY = registerParam(
            "accessKey",
            "The access key for clients to use when contacting the API",
            "randTokenX25432"
    );

    /**
     * The example carries quote characters because getEnv removes one surrounding pair of double
     * or single quotes, so a quoted "<<" reaches the bean as <<.
     */
    public static final Param PARAM_TEMPLATE_PREFIX = registerParam(
            "templatePrefix",
            "The template field prefix",
            "\"<<\""
    );

    public static final Param PARAM_TEMPLATE_SUFFIX = registerParam(
            "templateSuffix",
            "The template field suffix",
            "\">>\""
    );

    /**
     * Literal backslash-n sequences become newlines before the value is compared and stored, so
     * several key=value lines fit in one variable.
     */
    public static final Param PARAM_CUSTOM_SETTINGS = registerParam(
            "customSettings",
            "Any custom settings.  Use \"\\n\" to separate lines",
            "com.lanrarix.xxx=123\\ncom.lanrarix.yyy=456"
    );

    public static final Param PARAM_MAIL_ENABLED = registerParam(
            "mailEnabled",
            "Enable or Disable email system",
            "true"
    );

    public static final Param PARAM_MAIL_HOST = registerParam(
            "mailHost",
            "The mail host name",
            "mail.host.name"
    );

    public static final Param PARAM_MAIL_PORT = registerParam(
            "mailPort",
            "The mail port",
            "5050"
    );

    public static final Param PARAM_MAIL_USER = registerParam(
            "mailUser",
            "The mail user name",
            "user1"
    );

    public static final Param PARAM_MAIL_PW = registerParam(
            "mailPw",
            "The password for the mail account if required",
            "user1pw"
    );

    public static final Param PARAM_MAIL_FROM = registerParam(
            "mailFrom",
            "The email address to use as the sender of emails",
            "noreply@mail.host.name"
    );

    public static final Param PARAM_MAIL_TIMEOUT = registerParam(
            "mailTimeout",
            "Timeout in milliseconds when trying to connect",
            "20000"
    );

    public static final Param PARAM_MAIL_USE_TLS = registerParam(
            "mailUseTls",
            "Use TLS security for email",
            "true"
    );

    public static final Param PARAM_MAIL_USE_SSL = registerParam(
            "mailUseSsl",
            "Use SSL security for email",
            "false"
    );

    /**
     * pushOveridesIntoConfigBean reads this constant by this exact name and passes its text
     * unparsed to setMailSecurityProtocols.
     */
    public static final Param MAIL_SECURITY_PROTOCOLS = registerParam(
            "mailSecurityProtocols",
            "Specify the security protocols to use (comma separated) "+
                    "(default TLSv1.2.  Blank value means use JVM default)",
            "TLSv1.2"
    );

    public static final Param PARAM_CONNECT_RETRY_MAX_TIMES = registerParam(
            "mailConnectRetryMaxTimes",
            "Set the maximum number of attempts to connect to the mail server",
            "2"
    );

    public static final Param PARAM_CONNECT_RETRY_MIN_WAIT_MILLIS = registerParam(
            "mailConnectRetryMinWaitMillis",
            "Set the minimum wait time to get a connection to the mail server",
            "5000"
    );

    public static final Param PARAM_CONNECT_RETRY_MAX_WAIT_MILLIS = registerParam(
            "mailConnectRetryMaxWaitMillis",
            "Set the maximum wait time to get a connection to the mail server",
            "20000"
    );

    public static final Param PARAM_CONNECT_RETRY_REBUILD_TRANSPORT = registerParam(
            "mailConnectRetryRebuildTransport",
            "Rebuild the Message Transport object on failure to connect",
            "true"
    );

    public static final Param PARAM_SEND_RETRY_MAX_TIMES = registerParam(
            "mailSendRetryMaxTimes",
            "Set the maximum number of attempts to send email",
            "2"
    );

    public static final Param PARAM_CUSTOM_HEADERS_ADD = registerParam(
            "mailCustomHeadersAdd",
            "Add a custom mail header",
            "true"
    );

    public static final Param PARAM_CUSTOM_HEADERS_NAME = registerParam(
            "mailCustomHeadersName",
            "Set the custom header name",
            "X-DWS-Tag-1"
    );

    public static final Param PARAM_UI_LABEL = registerParam(
            "uiLabel",
            "Set a label to display top left of the Tornado UI",
            "Development"
    );

    /**
     * getAllowedThemeColoursHelp runs during static initialisation. That works because
     * DEFAULT_CLIENT_THEME_ALLOWED_VALUES is a compile-time constant and is already set. The
     * example then reads "#DCEEFE (colours available are #DCEEFE #C2C4F3 ...)". Nothing here
     * checks a supplied value against the list.
     */
    public static final Param PARAM_UI_LABEL_BG_COL = registerParam(
            "uiLabelBgCol",
            "Set the background colour label area in the Tornado UI",
            "#DCEEFE"+getAllowedThemeColoursHelp()
    );



    //----------------------------------------------------------

    private final Logger log;
    
    /**
     * The logger may be null: every message is sent through LogAdapter, which then writes to the
     * console instead.
     */
    public TornadoParams(Logger log) {
        this.log = log;
    }
    
    /**
     * @return true if any changes made to the configBean
     * @throws TornadoParamsException if a numeric setting is not a number
     */
    public boolean pushOveridesIntoConfigBean(
            ConfigBean configBean
    ) throws TornadoParamsException {
        // Every block below has the same shape. A null lookup leaves the bean alone. Otherwise
        // settingChanged decides whether the setter runs and whether the flag is raised, so a
        // second start with the same environment returns false and logs "already applied".
        boolean changesMade = false;

        // This local deliberately shadows the field, so the instance methods info(String) and the
        // rest can be called without passing the logger each time.
        LogAdapter log = new LogAdapter(this.log);

        // The license override wins outright; key and site values are consulted only in the else
        // branch when no license is set.
        String license = getEnv(TornadoParams.PARAM_LICENSE);
        if (license != null) {
            // The Java literal "\\\\n" is the regex \\n, which matches a backslash followed by n,
            // and "\n" is a real newline. Typed as K-1 backslash-n Site A, the value becomes two
            // lines: K-1 and Site A.
            license = license.replaceAll("\\\\n","\n");
            if (settingChanged(license, configBean.getLicenseKey())) {
                changesMade = true;
                // Secret values (license, admin password, access key, mail password) are logged
                // only as ***, while other overrides are logged verbatim.
                log.info("applying license override: ***");
                configBean.setLicenseKey(license);
            } else {
                log.info("license override: already applied: ***");
            }
        } else {
            String key = getEnv(TornadoParams.PARAM_KEY);
            if (key != null) {
                key = key.replaceAll("\\\\n","\n");
                String site = getEnv(TornadoParams.PARAM_SITE);
                // Without site, the parts are joined from whichever of site1 to site3 are set. For
                // site1=A, no site2 and site3=C, site becomes "A\nC".
                if (site == null) {
                    String site1 = getEnv(TornadoParams.PARAM_SITE1);
                    String site2 = getEnv(TornadoParams.PARAM_SITE2);
                    String site3 = getEnv(TornadoParams.PARAM_SITE3);
                    site = "";
                    site+= (site1 == null) ? "" : site1;
                    site+= (site2 == null) ? "" : "\n"+site2;
                    site+= (site3 == null) ? "" : "\n"+site3;
                } else {
                    site = site.replaceAll("\\\\n","\n");
                }
                // Both parts are trimmed, which also removes the leading newline when site1 is
                // missing. For key K and only site2=B, site is "\nB", and the license becomes
                // "K\nB".
                license = (key.trim())+"\n"+(site.trim());
                if (settingChanged(license, configBean.getLicenseKey())) {
                    changesMade = true;
                    log.info("applying license override: ***");
                    configBean.setLicenseKey(license);
                } else {
                    log.info("license override: already applied: ***");
                }
            }
        }

        String officeLocation = getEnv(TornadoParams.PARAM_OFFICE_DIR);
        if (officeLocation != null) {
            if (settingChanged(officeLocation, configBean.getOfficeLocation())) {
                changesMade = true;
                log.info("applying officeDir override:"+ officeLocation);
                configBean.setOfficeLocation(officeLocation);
            } else {
                log.info("officeDir override: already applied:"+ officeLocation);
            }
        }

        String templatesLocation = getEnv(TornadoParams.PARAM_TEMPLATES_DIR);
        if (templatesLocation != null) {
            // Only the log text is shortened; the full templates value is what gets compared and
            // stored.
            String loggableTemplatesLocation = getLoggableTemplatesLocation(templatesLocation);
            if (settingChanged(templatesLocation, configBean.getTemplatesSource())) {
                changesMade = true;
                log.info("applying templatesDir override:"+ loggableTemplatesLocation);
                configBean.setTemplatesSource(templatesLocation);
            } else {
                log.info("templatesDir override: already applied:"+ loggableTemplatesLocation);
            }
        }

        String workingArea = getEnv(TornadoParams.PARAM_WORKING_DIR);
        if (workingArea != null) {
            if (settingChanged(workingArea, configBean.getWorkingArea())) {
                changesMade = true;
                log.info("applying workingDir override:"+ workingArea);
                configBean.setWorkingArea(workingArea);
            } else {
                log.info("workingDir override: already applied:"+ workingArea);
            }
        }

        String customSettings = getEnv(TornadoParams.PARAM_CUSTOM_SETTINGS);
        if (customSettings != null) {
            customSettings = customSettings.replaceAll("\\\\n","\n");
            if (settingChanged(customSettings, configBean.getCustomProperties())) {
                changesMade = true;
                log.info("applying custom settings override:"+ customSettings);
                configBean.setCustomProperties(customSettings);
            } else {
                log.info("custom settings override: already applied:"+ customSettings);
            }
        }

        String adminPw = getEnv(TornadoParams.PARAM_ADMIN_PW);
        if (adminPw != null) {
            if (settingChanged(adminPw, configBean.getAdminPassword())) {
                changesMade = true;
                log.info("applying admin pw override: ***");
                configBean.setAdminPassword(adminPw);
            } else {
                log.info("admin pw override: already applied: ***");
            }
        }

        String adminPwAllowBlank = getEnv(TornadoParams.PARAM_ADMIN_PW_ALLOW_BLANK);
        if (adminPwAllowBlank != null) {
            if (settingChanged(adminPwAllowBlank, configBean.getAdminPasswordAllowBlank())) {
                changesMade = true;
                log.info("applying admin pw allow blank override:"+ adminPwAllowBlank);
                // Boolean.valueOf yields true only for "true" in any case. So "yes" or "1" is
                // stored as false, even though settingChanged saw it as a change.
                configBean.setAdminPasswordAllowBlank(Boolean.valueOf(adminPwAllowBlank));
            } else {
                log.info("admin pw allow blank override: already applied:"+ adminPwAllowBlank);
            }
        }

        String allowUNCPaths = getEnv(TornadoParams.PARAM_ALLOW_UNC_PATHS);
        if (allowUNCPaths != null) {
            if (settingChanged(allowUNCPaths, configBean.getAllowUNCPaths())) {
                changesMade = true;
                log.info("applying allow unc paths override:"+ allowUNCPaths);
                configBean.setAllowUNCPaths(Boolean.valueOf(allowUNCPaths));
            } else {
                log.info("allow unc paths override: already applied:"+ allowUNCPaths);
            }
        }

        String accessKey = getEnv(TornadoParams.PARAM_ACCESS_KEY);
        if (accessKey != null) {
            if (settingChanged(accessKey, configBean.getAccessKey())) {
                changesMade = true;
                log.info("applying acessKey override: ***");
                configBean.setAccessKey(accessKey);
            } else {
                log.info("acessKey override: already applied: ***");
            }
        }

        String templateMarkupPrefix = getEnv(TornadoParams.PARAM_TEMPLATE_PREFIX);
        if (templateMarkupPrefix != null) {
            if (settingChanged(templateMarkupPrefix, configBean.getTemplateMarkupPrefix())) {
                changesMade = true;
                log.info("applying template prefix override:"+ templateMarkupPrefix);
                configBean.setTemplateMarkupPrefix(templateMarkupPrefix);
            } else {
                log.info("template prefix override: already applied:"+ templateMarkupPrefix);
            }
        }

        String templateMarkupSuffix = getEnv(TornadoParams.PARAM_TEMPLATE_SUFFIX);
        if (templateMarkupSuffix != null) {
            if (settingChanged(templateMarkupSuffix, configBean.getTemplateMarkupSuffix())) {
                changesMade = true;
                log.info("applying template suffix override:"+ templateMarkupSuffix);
                configBean.setTemplateMarkupSuffix(templateMarkupSuffix);
            } else {
                log.info("template suffix override: already applied:"+ templateMarkupSuffix);
            }
        }

        String mailServerHostName = getEnv(TornadoParams.PARAM_MAIL_HOST);
        if (mailServerHostName != null) {
            if (settingChanged(mailServerHostName, configBean.getMailServerHostName())) {
                changesMade = true;
                log.info("applying mail host override:"+ mailServerHostName);
                configBean.setMailServerHostName(mailServerHostName);
            } else {
                log.info("mail host override: already applied:"+ mailServerHostName);
            }
        }

        // The port is stored as text, unlike the timeout and retry settings below, which are
        // parsed into numbers first.
        String mailServerHostPort = getEnv(TornadoParams.PARAM_MAIL_PORT);
        if (mailServerHostPort != null) {
            if (settingChanged(mailServerHostPort, configBean.getMailServerHostPort())) {
                changesMade = true;
                log.info("applying mail port override:"+ mailServerHostPort);
                configBean.setMailServerHostPort(mailServerHostPort);
            } else {
                log.info("mail port override: already applied:"+ mailServerHostPort);
            }
        }

        String mailServerUserName = getEnv(TornadoParams.PARAM_MAIL_USER);
        if (mailServerUserName != null) {
            if (settingChanged(mailServerUserName, configBean.getMailServerUserName())) {
                changesMade = true;
                log.info("applying mail user override:"+ mailServerUserName);
                configBean.setMailServerUserName(mailServerUserName);
            } else {
                log.info("mail user override: already applied:"+ mailServerUserName);
            }
        }

        String mailServerUserPW = getEnv(TornadoParams.PARAM_MAIL_PW);
        if (mailServerUserPW != null) {
            if (settingChanged(mailServerUserPW, configBean.getMailServerUserPW())) {
                changesMade = true;
                log.info("applying mail server pw override: ***");
                configBean.setMailServerUserPW(mailServerUserPW);
            } else {
                log.info("mail server pw override: already applied: ***");
            }
        }

        String mailServerEmailFromAddr = getEnv(TornadoParams.PARAM_MAIL_FROM);
        if (mailServerEmailFromAddr != null) {
            if (settingChanged(mailServerEmailFromAddr, configBean.getMailServerEmailFromAddr())) {
                changesMade = true;
                log.info("applying mail from email override:"+ mailServerEmailFromAddr);
                configBean.setMailServerEmailFromAddr(mailServerEmailFromAddr);
            } else {
                log.info("mail from email override: already applied:"+ mailServerEmailFromAddr);
            }
        }

        String mailServiceEnabled = getEnv(TornadoParams.PARAM_MAIL_ENABLED);
        if (mailServiceEnabled != null) {
            if (settingChanged(mailServiceEnabled, configBean.getMailServiceEnabled())) {
                changesMade = true;
                log.info("applying mail enabled override:"+ mailServiceEnabled);
                configBean.setMailServiceEnabled(Boolean.valueOf(mailServiceEnabled));
            } else {
                log.info("mail enabled override: already applied:"+ mailServiceEnabled);
            }
        }

        String mailServerConnectionTimeout = getEnv(TornadoParams.PARAM_MAIL_TIMEOUT);
        if (mailServerConnectionTimeout != null) {
            // Parsing happens after the flag is set and the message is logged. If it fails, the
            // TornadoParamsException ends the method, and overrides already applied to the bean by
            // earlier blocks stay applied.
            if (settingChanged(mailServerConnectionTimeout, configBean.getMailServerConnectionTimeout())) {
                changesMade = true;
                log.info("applying mail timeout override:"+ mailServerConnectionTimeout);
                long timeout = 0;
                try {
                    // Long.valueOf rejects units and spaces: "20000" gives 20000, while "20s" or "
                    // 20000" becomes the TornadoParamsException below.
                    timeout = Long.valueOf(mailServerConnectionTimeout);
                } catch (NumberFormatException e) {
                    throw new TornadoParamsException("mailTimeout needs to be a number in milliseconds");
                }
                configBean.setMailServerConnectionTimeout(timeout);
            } else {
                log.info("mail timeout override: already applied:"+ mailServerConnectionTimeout);
            }
        }

        String mailServerUseStartTLS = getEnv(TornadoParams.PARAM_MAIL_USE_TLS);
        if (mailServerUseStartTLS != null) {
            if (settingChanged(mailServerUseStartTLS, configBean.getMailServerUseStartTLS())) {
                changesMade = true;
                log.info("applying start TLS override:"+ mailServerUseStartTLS);
                boolean start = false;
                try {
                    // could validate strictly as "true" or "false"
                    start = Boolean.valueOf(mailServerUseStartTLS);
                } catch (NumberFormatException e) {
                    throw new TornadoParamsException("mailUseTls needs to be true or false");
                }
                configBean.setMailServerUseStartTLS(start);
            } else {
                log.info("start TLS override: already applied:"+ mailServerUseStartTLS);
            }
        }

        String mailServerUseSSL = getEnv(TornadoParams.PARAM_MAIL_USE_SSL);
        if (mailServerUseSSL != null) {
            if (settingChanged(mailServerUseSSL, configBean.getMailServerUseSSL())) {
                changesMade = true;
                log.info("applying use SSL override:"+ mailServerUseSSL);
                boolean useSSL = false;
                try {
                    // could validate strictly as "true" or "false"
                    useSSL = Boolean.valueOf(mailServerUseSSL);
                } catch (NumberFormatException e) {
                    throw new TornadoParamsException("mailUseSsl needs to be true or false");
                }
                configBean.setMailServerUseSSL(useSSL);
            } else {
                log.info("use SSL override: already applied:"+ mailServerUseSSL);
            }
        }

        String mailServerSecurityProtocols = getEnv(TornadoParams.MAIL_SECURITY_PROTOCOLS);
        if (mailServerSecurityProtocols != null) {
            if (settingChanged(mailServerSecurityProtocols, configBean.getMailServerSecurityProtocols())) {
                changesMade = true;
                log.info("applying mail security protocols:"+ mailServerSecurityProtocols);
                configBean.setMailSecurityProtocols(mailServerSecurityProtocols);
            } else {
                log.info("mail security protocols: already applied:"+ mailServerSecurityProtocols);
            }
        }

        String mailServerConnectRetryMaxTimes = getEnv(TornadoParams.PARAM_CONNECT_RETRY_MAX_TIMES);
        if (mailServerConnectRetryMaxTimes != null) {
            if (settingChanged(mailServerConnectRetryMaxTimes, configBean.getMailServerConnectRetryMaxTimes())) {
                changesMade = true;
                log.info("applying mail connect retry max times override:"+ mailServerConnectRetryMaxTimes);
                int retry = 0;
                try {
                    // Integer.valueOf accepts a sign, so "-1" passes. A value beyond int range
                    // such as "3000000000" throws NumberFormatException and becomes a
                    // TornadoParamsException.
                    retry = Integer.valueOf(mailServerConnectRetryMaxTimes);
                } catch (NumberFormatException e) {
                    throw new TornadoParamsException("mailConnectRetryMaxTimes needs to be a number");
                }
                configBean.setMailServerConnectRetryMaxTimes(retry);
            } else {
                log.info("mail connect retry max times override: already applied:"+ mailServerConnectRetryMaxTimes);
            }
        }

        String mailServerConnectRetryMinWaitMillis = getEnv(TornadoParams.PARAM_CONNECT_RETRY_MIN_WAIT_MILLIS);
        if (mailServerConnectRetryMinWaitMillis != null) {
            if (settingChanged(mailServerConnectRetryMinWaitMillis, configBean.getMailServerConnectRetryMinWaitMillis())) {
                changesMade = true;
                log.info("applying mail connect retry min wait override:"+ mailServerConnectRetryMinWaitMillis);
                int millis = 0;
                try {
                    millis = Integer.valueOf(mailServerConnectRetryMinWaitMillis);
                } catch (NumberFormatException e) {
                    throw new TornadoParamsException("mailConnectRetryMinWaitMillis needs to be a number in milliseconds");
                }
                configBean.setMailServerConnectRetryMinWaitMillis(millis);
            } else {
                log.info("mail connect retry min wait override: already applied:"+ mailServerConnectRetryMinWaitMillis);
            }
        }

        String mailServerConnectRetryMaxWaitMillis = getEnv(TornadoParams.PARAM_CONNECT_RETRY_MAX_WAIT_MILLIS);
        if (mailServerConnectRetryMaxWaitMillis != null) {
            if (settingChanged(mailServerConnectRetryMaxWaitMillis, configBean.getMailServerConnectRetryMaxWaitMillis())) {
                changesMade = true;
                log.info("applying mail connect retry max wait override:"+ mailServerConnectRetryMaxWaitMillis);
                int millis = 0;
                try {
                    millis = Integer.valueOf(mailServerConnectRetryMaxWaitMillis);
                } catch (NumberFormatException e) {
                    throw new TornadoParamsException("mailConnectRetryMaxWaitMillis needs to be a number in milliseconds");
                }
                configBean.setMailServerConnectRetryMaxWaitMillis(millis);
            } else {
                log.info("mail connect retry max wait override: already applied:"+ mailServerConnectRetryMaxWaitMillis);
            }
        }

        String mailServerConnectRetryRebuildTransport = getEnv(TornadoParams.PARAM_CONNECT_RETRY_REBUILD_TRANSPORT);
        if (mailServerConnectRetryRebuildTransport != null) {
            if (settingChanged(mailServerConnectRetryRebuildTransport, configBean.getMailServerConnectRetryRebuildTransport())) {
                changesMade = true;
                log.info("applying mail connect retry rebuild transport override:"+ mailServerConnectRetryRebuildTransport);
                boolean rebuildTransport = false;
                try {
                    rebuildTransport = Boolean.valueOf(mailServerConnectRetryRebuildTransport);
                } catch (NumberFormatException e) {
                    throw new TornadoParamsException("mailConnectRetryRebuildTransport needs to be true or false");
                }
                configBean.setMailServerConnectRetryRebuildTransport(rebuildTransport);
            } else {
                log.info("mail connect retry rebuild transport override: already applied:"+ mailServerConnectRetryRebuildTransport);
            }
        }

        String mailServerSendRetryMaxTimes = getEnv(TornadoParams.PARAM_SEND_RETRY_MAX_TIMES);
        if (mailServerSendRetryMaxTimes != null) {
            if (settingChanged(mailServerSendRetryMaxTimes, configBean.getMailServerSendRetryMaxTimes())) {
                changesMade = true;
                log.info("applying mail send retry max times override:"+ mailServerSendRetryMaxTimes);
                int retry = 0;
                try {
                    retry = Integer.valueOf(mailServerSendRetryMaxTimes);
                } catch (NumberFormatException e) {
                    throw new TornadoParamsException("mailServerSendRetryMaxTimes needs to be a number");
                }
                configBean.setMailServerSendRetryMaxTimes(retry);
            } else {
                log.info("mail send retry max times override: already applied:"+ mailServerSendRetryMaxTimes);
            }
        }

        String mailServerCustomHeadersAdd = getEnv(TornadoParams.PARAM_CUSTOM_HEADERS_ADD);
        if (mailServerCustomHeadersAdd != null) {
            if (settingChanged(mailServerCustomHeadersAdd, configBean.getMailServerCustomHeadersAdd())) {
                changesMade = true;
                log.info("applying add custom headers override:"+ mailServerCustomHeadersAdd);
                boolean addCustomHeaders = false;
                try {
                    addCustomHeaders = Boolean.valueOf(mailServerCustomHeadersAdd);
                } catch (NumberFormatException e) {
                    throw new TornadoParamsException("mailCustomHeadersAdd needs to be true or false");
                }
                configBean.setMailServerCustomHeadersAdd(addCustomHeaders);
            } else {
                log.info("add custom headers override: already applied:"+ mailServerCustomHeadersAdd);
            }
        }

        String mailServerCustomHeadersName = getEnv(TornadoParams.PARAM_CUSTOM_HEADERS_NAME);
        if (mailServerCustomHeadersName != null) {
            if (settingChanged(mailServerCustomHeadersName, configBean.getMailServerCustomHeadersName())) {
                changesMade = true;
                log.info("applying mail custom headers override:"+ mailServerCustomHeadersName);
                configBean.setMailServerCustomHeadersName(mailServerCustomHeadersName);
            } else {
                log.info("mail custom headers override: already applied:"+ mailServerCustomHeadersName);
            }
        }
        
        // True when at least one setter was called in this pass; false when every override was
        // absent or already matched.
        return changesMade;
    }
    
    public static void displayHelp() {
        // Prints the version line first, then the usage line, then the public options in
        // registration order, then the switches.
        StringBuilder sb = new StringBuilder();
        sb.append("version:").append(
                VersionWebServerDownload.getInstance().getFullVersionString()
        );
        sb.append("\n\n").append("usage: java <options> -jar lanrarixTornado.war <args>\n");
        sb.append("<options>:\n");
        for (Param p : PARAM_REGISTRY.values()) {
            // Private params are skipped. The format puts two spaces and the name padded to 34
            // columns, so the help text starts at column 37. A second line then has 36 spaces
            // followed by "eg. -D" plus the name, "=" and the example value.
            if (! p.isPrivate() ) sb.append(
                    String.format("  %-34s%s\n%36s%s\n", p.name, p.helpString, "", "eg. -D"+p.name+"="+p.prototypeUsage)
            );
        }
        sb.append("<args>:\n");
        for (Arg a : ARG_REGISTRY.values()) {
            // A switch has no example, so its second line is just 36 spaces, which leaves a
            // blank-looking line after each entry.
            sb.append(
                    String.format(
                            "  %-34s%s\n%36s\n",
                            a.name,
                            a.helpString,
                            ""
                    )
            );
        }
        // Help goes to standard error, while displayVersion writes to standard output.
        System.err.println(sb.toString());
    }

    public static void displayVersion() {
        // Uses the same version string that heads the help output.
        System.out.println(VersionWebServerDownload.getInstance().getFullVersionString());
    }
    
    
    //========================================================================
    
    private static boolean settingChanged(String newValue, ConfigString prevValue) {
        // The raw override text is passed with prevValue.getValue() to StringUtilities.equivalent,
        // before any parsing. So for numeric and boolean settings the text form is what gets
        // compared.
        return ! StringUtilities.equivalent(newValue, prevValue.getValue());
    }

    
    /**
     * The instance forms pass the logger given to the constructor; the static forms let callers
     * without an instance pass their own.
     */
    public String getEnv(Param param) {
        return getEnv(param.name, log);
    }
    
    public static String getEnv(Param param, Logger log) {
        return getEnv(param.name, log);
    }
    
    /**
     * Treats an absent or empty value as false.
     */
    public boolean getBoolean(Param param) {
        return getBoolean(param, log);
    }

    /** get the http context with a single leading slash, or empty if none is provided */
    public String getHttpContext() {
        // Turns the setting into either an empty string or one leading slash followed by the path
        // with no trailing slash. An absent setting also yields the empty string.
        String urlContext = getEnv(PARAM_HTTP_CONTEXT);
        if (urlContext != null) {

        	urlContext = urlContext.trim();
            // The trim and both loops normalise the ends only. " //ctx/sub// " becomes
            // "//ctx/sub//", then "//ctx/sub", then "ctx/sub", and finally "/ctx/sub"; the inner
            // slash is kept.
            while (urlContext.endsWith("/")) {
                urlContext = urlContext.substring(0, urlContext.length()-1);
            }
            while (urlContext.startsWith("/")) {
                urlContext = urlContext.substring(1);
            }
            
            // An all-slash value such as "///" is stripped to empty and stays empty, so the result
            // is "" rather than "/".
            if (! urlContext.isEmpty()) {
                urlContext = "/"+urlContext;
            }
        }
        // Null is mapped to "" so callers can prepend the context to paths without a null check.
        if (urlContext == null || urlContext.equals("/")) {
            urlContext = "";
        }
        return urlContext;
    }
    
    public static boolean getBoolean(Param param, Logger log) {
        return getBoolean(param, false, log);
    }
    
    public static boolean getBoolean(Param param, boolean defaultValue, Logger log) {
        // The default is returned when the value is null or StringUtilities.isEmpty reports it
        // empty. Otherwise Boolean.valueOf decides, so "TRUE" gives true and "1" or "yes" gives
        // false.
        String val = getEnv(param.name, log);
        if (StringUtilities.isEmpty(val)) {
            return defaultValue;
        }
        return Boolean.valueOf(val);
    }
    
    private static String getEnv(String param, Logger log) {
        // A system property always beats the environment, so -Dport=9090 is used even if a
        // prefixed port variable is also set.
        String val = System.getProperty(param);
        String key = param;
        if (val == null) {
            // The regex "\\." matches a literal dot only, so "ssl.port" becomes "ssl_port" while
            // camel-case names pass through unchanged.
            String paramUnderscores = param.replaceAll("\\.", "_");
            // Six environment names are tried in this order, and the first non-null one wins. For
            // "log.level" they are lanrarix_log.level, LANRARIX_LOG.LEVEL, Lanrarix_log.level,
            // lanrarix_log_level, LANRARIX_LOG_LEVEL and Lanrarix_log_level. The whole name is
            // upper-cased, so "mailHost" is looked up as LANRARIX_MAILHOST.
            String[] keys = {"lanrarix_" + param, ("lanrarix_" + param).toUpperCase(), "Lanrarix_" + param
                    , "lanrarix_" + paramUnderscores, ("lanrarix_" + paramUnderscores).toUpperCase(), "Lanrarix_" + paramUnderscores};
            for (String k : keys) {
                try {
                    // A SecurityException is caught per spelling and the loop moves on. So where
                    // environment access is refused, one error is logged for each of the six
                    // attempts and the result stays null.
                    val = System.getenv(k);
                    if (val != null) {
                        // key remembers which spelling matched so the debug message can name it.
                        key = k;
                        break;
                    }
                } catch (SecurityException e) { // sometimes this is disallowed
                    String msg = "SecurityException trying to read environment for:" + param + " " + e.getClass().getName() + ":" + e.getMessage();
                    LogAdapter.error(msg, log);
                }
            }
        }

        // Exactly one outer pair is removed, and only when the first and last characters are the
        // same quote type. "'abc'" gives abc, "\"abc\"" gives abc, and "\"abc'" is left unchanged.
        if (val != null) {
            if (val.startsWith("\"") && val.endsWith("\"")) {
                val = val.substring(1, val.length()-1);
            } else if (val.startsWith("'") && val.endsWith("'")) {
                val = val.substring(1, val.length()-1);
            }
            // Only the name that matched is logged, never the value, so secret overrides do not
            // reach the log here.
            LogAdapter.debug("Found override for:"+ key, log);
        }
        // Null means neither a system property nor any of the six environment spellings was found.
        return val;
    }

    /** logs to the given logger, or to the console when there is none */
    static class LogAdapter{
        /**
         * May be null; every method then falls back to the console.
         */
        final Logger log;
        public LogAdapter(Logger log) {
            this.log = log;
        }
        public void debug(String msg) {
            debug(msg, log);
        }
        /**
         * Static forms let static lookups such as getEnv log without an instance. Debug maps to
         * FINE, which the JDK's default logging configuration does not show at its INFO threshold.
         */
        public static void debug(String msg, Logger log) {
            if (log != null) {
                log.log(Level.FINE, msg);
            } else {
                // Without a logger, debug and info go to standard output, while warn and error go
                // to standard error.
                System.out.println(msg);
            }
        }
        public void info(String msg) {
            info(msg, log);
        }
        public static void info(String msg, Logger log) {
            if (log != null) {
                log.info(msg);
            } else {
                System.out.println(msg);
            }
        }
        public void warn(String msg) {
            warn(msg, log);
        }
        /**
         * Maps to Level.WARNING; no WARN level exists in java.util.logging.
         */
        public static void warn(String msg, Logger log) {
            if (log != null) {
                log.log(Level.WARNING, msg);
            } else {
                System.err.println(msg);
            }
        }
        public void error(String msg) {
            error(msg, log);
        }
        /**
         * Maps to Level.SEVERE, the highest standard java.util.logging level.
         */
        public static void error(String msg, Logger log) {
            if (log != null) {
                log.log(Level.SEVERE, msg);
            } else {
                System.err.println(msg);
            }
        }
    }
    
    private static Param registerParam(
            String paramName,
            String helpText,
            String prototypeUsage
    ) {
        // The three-argument form always registers a public setting that appears in help.
        return registerParam(paramName, helpText, prototypeUsage, false);
    }
    
    private static Param registerParam(
            String paramName,
            String helpText,
            String prototypeUsage,
            boolean privateSetting
    ) {

        // Registration runs inside static initialisers, so a duplicate name makes this class fail
        // to initialise at first use rather than overwrite the earlier entry.
        if (PARAM_REGISTRY.containsKey(paramName)) {
            throw new IllegalStateException(paramName+" is already registered");
        }
        
        // The same object is stored in the registry and returned to the constant, so help output
        // and lookups describe one instance.
        Param param = new Param(paramName, helpText, prototypeUsage, privateSetting);
        PARAM_REGISTRY.put(paramName, param);
        
        return param;
    }
    
    public static class Param {
        /**
         * Used unchanged as the system property name and as the base of the six
         * environment-variable spellings.
         */
        private final String name;
        private final String helpString;
        /**
         * Read only by displayHelp; it never acts as a fallback value.
         */
        private final String prototypeUsage;
        /**
         * True hides the setting from displayHelp without changing how it is resolved.
         */
        private final boolean privateParam;
        
        public Param(
                String name,
                String helpString,
                String prototypeUsage,
                boolean privateParam
        ) {
            this.name = name;
            this.helpString = helpString;
            this.prototypeUsage = prototypeUsage;
            this.privateParam = privateParam;
        }

        public String getName() {
            return name;
        }

        public String getHelpString() {
            return helpString;
        }

        public String getPrototypeUsage() {
            return prototypeUsage;
        }
        
        public boolean isPrivate() {
            return privateParam;
        }
    }
    
    
    /* ==== command line switches ==== */
    

    private static Arg registerArg(
            String argName, 
            String helpText,
            Runnable action
    ) {
        // Same duplicate rule as registerParam; a clash stops class initialisation.
        if (ARG_REGISTRY.containsKey(argName)) {
            throw new IllegalStateException(argName+" is already registered");
        }
        
        Arg arg = new Arg(argName, helpText, action);
        ARG_REGISTRY.put(argName, arg);
        
        return arg;
    }
    
    public static class Arg {
        private final String name;
        private final String helpString;
        /**
         * Runs on the thread that calls actOnArgs; the registered actions may call System.exit.
         */
        private final Runnable action;
        
        public Arg(
                String name,
                String helpString,
                Runnable action

        ) {
            this.name = name;
            this.helpString = helpString;
            this.action = action;
        }

        public String getName() {
            return name;
        }

        public String getHelpString() {
            return helpString;
        }

        public void executeAction() {
            // A null action makes the switch a no-op that still appears in help.
            if (action != null) {
                action.run();
            }
        }
    }
    
    public static void actOnArgs(String[] args) {
        // Each argument is handled on its own and in order. Unknown ones are ignored, and a switch
        // that exits prevents the later ones from running.
        if (args != null) {
            for (String argstr : args) {
                // Characters are removed from the front for as long as a hyphen remains anywhere
                // in the string. "--help" becomes "-help" and then "help", while "-a-b" ends as
                // "b".
                while (argstr.length()>0 && argstr.indexOf("-") != -1) {
                    argstr = argstr.substring(1);
                }
                // HashMap lookup is exact and case-sensitive, so "-Help" or "-HELP" matches
                // nothing.
                Arg arg = ARG_REGISTRY.get(argstr);
                if (arg != null) {
                    arg.executeAction();
                }
            }
        }
    }

    /**
     * Builds the suffix added to the uiLabelBgCol example in help. It runs during static
     * initialisation, so it may use only constant values.
     */
    private static String getAllowedThemeColoursHelp() {

        StringBuilder sb = new StringBuilder(" (colours available are ");
        // Splits the ";"-separated constant and rejoins it with spaces, so "#DCEEFE;#C2C4F3" is
        // shown as "#DCEEFE #C2C4F3".
        sb.append(String.join(" ", DEFAULT_CLIENT_THEME_ALLOWED_VALUES.split(";")));
        sb.append(")");

        return sb.toString();
    }

    private static String getLoggableTemplatesLocation(String spec) {
        // The lazy groups keep everything up to and including the second semicolon and mask the
        // rest. "a;b;c;d" becomes "a;b;***...". A value with fewer than two semicolons does not
        // match and is logged whole.
        return spec.replaceFirst("^(.*?;.*?;).*$","$1***...");
    }

    public static void main(String[] args) {
        // Prints help and returns normally, unlike the -help switch, which exits with status 1.
        displayHelp();
    }
}
