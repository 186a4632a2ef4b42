package com.lanrarix.webserver.launch;

import com.lanrarix.webserver.launch.logging.BootstrapLoggingConfiguration;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.ProtectionDomain;
import java.security.SecureRandom;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.util.SessionIdGeneratorBase;
import org.apache.catalina.valves.ErrorReportValve;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.scan.StandardJarScanFilter;

/**
 * WebServerLauncher is a class that can be used to launch the local web server.
 */
public class WebServerLauncher {

  /** Default port to listen on */
  private static final int DEFAULT_PORT = 8080;
  /** Lock file name */
  private static final String LOCK_FILE_NAME = ".dmLockFile";

  /* variables to support locking */
  private static FileLock lock;
  /**
   * These hold the open file and its lock for as long as the server runs. Once the channel is
   * closed, the lock is released.
   */
  private static RandomAccessFile raf;
  private static FileChannel channel;

  /**
   * Entry point for launching the server. This performs the tasks needed for starting the server
   * from java code, eg. command line.
   */
  public static void main(String[] args) {

    // Arguments are processed before logging is configured.
    TornadoParams.actOnArgs(args);

    try {

      // ensure logger config configured.
      BootstrapLoggingConfiguration.initialise(null);

      // do the launch
      launch();
    } catch (Exception e) {
      error("Unable to configure logging", e);
    }
  }

  static private void error(String message, Throwable t) {
    System.err.println("" + message + (t == null ? "" : (":" + t.getMessage())));
    if (TornadoParams.getBoolean(TornadoParams.PARAM_LOG_EXCEPTIONS, null)) {
      t.printStackTrace();
    }
  }

  /**
   * Run Tornado as a wrapper around JSE tomcat (catalina) methods.
   * 
   * @throws URISyntaxException
   * @throws IOException
   * @throws ServletException
   */
  public static void launch() throws ServletException, LifecycleException, URISyntaxException,
      IOException {

    Logger log = Logger.getLogger("com.lanrarix");

    // Apply the log level override if it is set.
    TornadoParams tornadoParams = new TornadoParams(null);
    // The override changes only the "com.lanrarix" logger.
    String logLevelOverride = tornadoParams.getEnv(TornadoParams.PARAM_LOG_LEVEL);
    if (logLevelOverride != null) {
      log.setLevel(BootstrapLoggingConfiguration.getJavaLoggingLevel(logLevelOverride));
    }

    log.log(Level.INFO, "Starting Tornado Server");

    Tomcat tomcat = new Tomcat();

    // determine if ssl is enabled
    String sslPortProp;
    int sslPort = 0;
    try {
      sslPortProp = tornadoParams.getEnv(TornadoParams.PARAM_PORT_SSL);
      if (sslPortProp != null) {
        // A non-numeric value ends the process with exit code 1 before anything is configured.
        sslPort = Integer.parseInt(sslPortProp);
      }
    } catch (NumberFormatException e) {
      log.log(Level.SEVERE, TornadoParams.PARAM_PORT_SSL.getName()
          + " setting must be a port number");
      System.exit(1);
    }

    // determine port to use if http enabled
    int port = DEFAULT_PORT;
    String portProp = tornadoParams.getEnv(TornadoParams.PARAM_PORT);
    if (portProp != null) {
      try {
        port = Integer.parseInt(portProp);
      } catch (NumberFormatException e) {
        log.log(Level.SEVERE, "port must be an integer");
        System.exit(1);
      }
    }

    String baseDir = "temp/tomcat";
    String templateStore = null;
    String workingDirPref = null;
    try {
      if (WebServerPreferencesStore.prefsExist()) {
        WebServerPreferences wsprefs = WebServerPreferencesStore.getPrefs();
        workingDirPref = wsprefs.getWorkingArea();

        // Blank or whitespace-only values count as no working area, so baseDir stays relative at
        // "temp/tomcat".
        if (!isEmpty(workingDirPref)) {
          // remove any tailing / or \
          while (workingDirPref.length() > 1
              && (workingDirPref.endsWith("/") || workingDirPref.endsWith("\\"))) {
            // Strips trailing separators but keeps a lone "/" as the root. For example, "/data//"
            // becomes "/data" and baseDir becomes "/data/temp/tomcat".
            workingDirPref = workingDirPref.substring(0, workingDirPref.length() - 1);
          }

          // working area holds the webserver contents
          baseDir = workingDirPref + "/" + baseDir;

          // and the templateStore is also in there
          templateStore = workingDirPref + "/templateStore";
        }
      }
    } catch (BackingStoreException e) {
      log.log(Level.SEVERE, "Unable to read preferences", e);
      System.exit(1);
    }

    // configure common properties on tomcat
    tomcat.setBaseDir(baseDir);

    tomcat.setPort(port);

    // determine network address to listen on
    String listenAddress = tornadoParams.getEnv(TornadoParams.PARAM_ADDRESS_LISTEN);

    // determine if http should be disabled
    String noHttpStr = tornadoParams.getEnv(TornadoParams.PARAM_HTTP_DISABLE);
    // Only "true", in any case, disables HTTP. A missing value gives false.
    boolean noHttp = Boolean.valueOf(noHttpStr);

    if (noHttp) {
      // Tomcat will always enable an http connector, however, we can remove it.
      tomcat.getService().removeConnector(tomcat.getConnector());
      log.log(Level.INFO, "HTTP connections disabled");

    } else {
      /*
       * Ensure that the port is available before creating connectors etc.
       */
      ensurePortAvailable(port, TornadoParams.PARAM_PORT.getName(), log);

      // configure http connector
      Connector connector = tomcat.getConnector();
      setListenAddress(connector, listenAddress);
      setSocketKeepAlive(connector, tornadoParams.getEnv(TornadoParams.PARAM_CONN_KEEPALIVE),
          " on connections", log);
      setObscureServerIdentifiers(connector);
    }

    // An SSL port of 0, or no SSL setting at all, means HTTPS is not started.
    boolean sslEnabled = (sslPort != 0);

    if (sslEnabled) {
      String keyStorePath = tornadoParams.getEnv(TornadoParams.PARAM_KEY_STORE);
      String keyStorePasswd = tornadoParams.getEnv(TornadoParams.PARAM_KEY_STORE_PW);
      String trustStorePath = tornadoParams.getEnv(TornadoParams.PARAM_TRUST_STORE);
      String trustStorePasswd = tornadoParams.getEnv(TornadoParams.PARAM_TRUST_STORE_PW);

      log.log(Level.INFO, "Adding https listener on port:" + sslPort);
      Connector sslConnector =
          addSSLConnector(sslPort, tomcat, keyStorePath, keyStorePasswd, trustStorePath,
              trustStorePasswd);

      /*
       * prior to listening, ensure port is available to allow early fail.
       */
      ensurePortAvailable(sslPort, TornadoParams.PARAM_PORT_SSL.getName(), log);

      // configure ssl connector
      setListenAddress(sslConnector, listenAddress);
      setSocketKeepAlive(sslConnector, tornadoParams.getEnv(TornadoParams.PARAM_CONN_KEEPALIVE),
          " on ssl connections", log);
    }

    // Save and check the lock file before starting the server
    if (!tornadoParams.getBoolean(TornadoParams.PARAM_LOCK_FILE_SKIP) && !isEmpty(workingDirPref)) {
      // Do not create the lockfile if it has been turned off or if there is no working area.
      createLockFile(baseDir, log);
    }

    // determine where to find sources
    ProtectionDomain domain = WebServerLauncher.class.getProtectionDomain();
    URL location = domain.getCodeSource().getLocation();

    // determine the servlet context to use - ensure it matches allowed format
    String httpContext = tornadoParams.getHttpContext();
    // Because the pattern is anchored at both ends, find() must match the whole value. "" and
    // "/lanrarix/v2" pass, while "/a.b" fails and stops the process.
    Pattern pattern = Pattern.compile("^/?[A-Za-z0-9_\\-/]*$");
    Matcher matcher = pattern.matcher(httpContext);
    if (!matcher.find()) {
      log.log(Level.SEVERE, "Invalid http context path [" + httpContext
          + "], only alpha-numerics, '-', '_' and '/' allowed.");
      System.exit(1);
    }
    log.log(Level.INFO, "Using http context path [" + httpContext + "]");

    // The webapp is served from the location of the code containing this class.
    Context context = tomcat.addWebapp(httpContext, location.toURI().getPath());

    // The purge runs before the directories are recreated below. Reversing the order would delete
    // the freshly made webapps directory.
    if (!tornadoParams.getBoolean(TornadoParams.PARAM_PURGE_SKIP_WEBAPP_CACHE)) {

      // purge the work directory of existing class files
      purge(baseDir + "/work");

      // purge webapp cache.
      purge(baseDir + "/webapps");

      // also purge the templatestore copy.
      if (templateStore != null) {
        purge(templateStore);
      }

    }

    // ensure webapps directory present
    new File(baseDir).mkdirs();
    // This recreates webapps after the purge above may have removed it.
    new File(baseDir, "webapps").mkdirs();

    // install a handler to present error messages from tornado
    if (tomcat.getHost() instanceof StandardHost) {
      StandardHost host = (StandardHost) tomcat.getHost();
      CustomErrorHandlingValve errorValve = new CustomErrorHandlingValve();
      // Tomcat is given the valve by class name and creates the instance itself. The valve class
      // therefore has to stay public and static, with a no-argument constructor.
      host.setErrorReportValveClass(errorValve.getClass().getName());
    } else {
      String className = tomcat.getHost() == null ? "<null>" : tomcat.getHost().getClass().getName();
      log.log(Level.WARNING, "Unable to install error handling [" + className + "]");
    }

    // --- Read-only web resources
    StandardRoot resources = new StandardRoot(context);
    // Read-only resources stop the webapp from writing into its own files.
    resources.setReadOnly(true);
    context.setResources(resources);

    // --- Initialise the secure random used for session ids up front
    try {
      String algorithm = SessionIdGeneratorBase.DEFAULT_SECURE_RANDOM_ALGORITHM;
      SecureRandom random =
          (algorithm.isEmpty() ? new SecureRandom() : SecureRandom.getInstance(algorithm));
      // Drawing one value forces seeding during startup rather than when the first session id is
      // made. Failures are ignored so startup carries on.
      random.nextInt();
    } catch (Exception e) {
      // don't care
    }

    // --- Disable searching of jar files for TLDs
    StandardJarScanFilter filter = (StandardJarScanFilter) context.getJarScanner().getJarScanFilter();
    // With default scanning off and an empty include list, no jars are scanned for TLDs.
    filter.setDefaultTldScan(false);
    filter.setTldScan("");

    // start tomcat
    tomcat.start();

    // Stop Tomcat when the JVM exits, so the webapp's shutdown releases the office converters.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        tomcat.stop();
        tomcat.destroy();
      } catch (LifecycleException e) {
        // exiting anyway
      }
    }));

    // report our findings!
    StringBuilder portsString = new StringBuilder();

    // With both listeners enabled this gives "8080 (http) and 8443 (https)".
    portsString.append(noHttp ? "" : (port + " (http)"));

    if (sslEnabled) {
      if (portsString.length() > 0) {
        portsString.append(" and ");
      }
      portsString.append(sslEnabled ? (sslPort + " (https)") : "");

      try {
        // An unconnected socket from the default factory shows the JVM's default SSL protocols and
        // ciphers.
        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        SSLSocket soc = (SSLSocket) factory.createSocket();
        String[] protocols = soc.getEnabledProtocols();
        StringBuilder sb = new StringBuilder();
        sb.append("Enabled protocols:");
        for (String s : protocols) {
          sb.append(" ").append(s);
        }
        log.log(Level.INFO, sb.toString());
        // The cipher list is long, so it is only built when FINE is enabled.
        if (log.isLoggable(Level.FINE)) {
          String[] ciphers = soc.getEnabledCipherSuites();
          sb.setLength(0);
          sb.append("Enabled cipher suites:");
          for (String s : ciphers) {
            sb.append(" ").append(s);
          }
          log.log(Level.FINE, sb.toString());
        }

      } catch (IOException e) {
        log.log(Level.WARNING, "Unable to display SSL protocol information", e);
      }
    }

    String listenAddrsString =
        listenAddress == null ? "on all network interfaces" : "on interface:" + listenAddress;

    String logMsg =
        "Tornado started.  Listening on " + portsString.toString() + " " + listenAddrsString;
    log.log(Level.INFO, (logMsg));

    // just to prevent the message from appearing twice to the console.
    boolean consoleFound = findConsoleLogger(log);
    // The started message goes to stderr only when no console handler would already show it.
    if (!consoleFound) {

      // ensure started log appears.
      System.err.println(logMsg);
    }

    // Blocks until the server is shut down, keeping the static lock held.
    tomcat.getServer().await();

  }

  private static boolean findConsoleLogger(Logger log) {
    boolean consoleHandlerFound = false;
    if (log != null && log.getHandlers() != null) {
      for (Handler h : log.getHandlers()) {
        // Matches any handler class whose name contains "ConsoleHandler", including subclasses and
        // look-alikes.
        if (h.getClass().getName().indexOf("ConsoleHandler") != -1) {
          consoleHandlerFound = true;
          break;
        }
      }

      if (!consoleHandlerFound && log.getUseParentHandlers()) {
        // Walks up the parent chain only while handlers are inherited. The root logger's null
        // parent ends the walk with false.
        consoleHandlerFound = findConsoleLogger(log.getParent());
      }

      return consoleHandlerFound;

    } else {
      return consoleHandlerFound;
    }

  }

  /**
   * Check that the port can be opened. (ie that its not in use).
   * 
   * @param checkPort The port to check.
   * @param controlParam The control parameter to alter the port.
   * @param log Logger to use to report.
   */
  private static void ensurePortAvailable(int checkPort, String controlParam, Logger log) {
    // try allocating a server socket on a port to see if its available.
    ServerSocket testSocket = null;
    try {
      // Binds and then closes straight away, leaving the port free for Tomcat to bind. A port
      // already in use ends the process with a hint naming the setting.
      testSocket = new ServerSocket(checkPort);
    } catch (IOException e) {
      String msg =
          "Unable to start on port " + checkPort + ".  " + e.getMessage()
              + "\nYou can specify a different port using -D" + controlParam
              + "=nnnn\neg java -D" + controlParam
              + "=8090 -jar lanrarixTornado.war";
      log.log(Level.SEVERE, msg);
      System.exit(1);
    } finally {
      if (testSocket != null) {
        try {
          testSocket.close();
        } catch (IOException e) {
          // ignored, its a best endeavours operation
        }
      }
    }

  }

  /**
   * Attempts to save the lock file and request an exclusive lock on it. Any problems attempting
   * this are treated as if an exclusive lock cannot be attained.
   * 
   * @param baseDir The base directory in the working area on which the lock is to be applied.
   * @param log The logger to use for diagnostics.
   */
  private static void createLockFile(String baseDir, Logger log) {
    // With a working area of "/data" the lock file is "/data/temp/tomcat/.dmLockFile". Any failure
    // to create or lock it ends the process with exit code 1.
    File lockfile = new File(baseDir + "/" + LOCK_FILE_NAME);
    final String errorMsg = "Tornado lock file can't be created or already in use ("
        + lockfile.getPath()
        + "). \nEnsure only one Tornado Server is active at a time.";
    try {
      new File(baseDir).mkdirs();
      if (!lockfile.exists()) {
        lockfile.createNewFile();
      }
      // "rw" mode is needed because an exclusive lock requires a channel that is open for writing.
      raf = new RandomAccessFile(lockfile, "rw");

      channel = raf.getChannel();
      // tryLock returns null while another process holds the lock. The lock is kept in static
      // fields so the channel stays open and the lock lasts for the life of this process.
      lock = channel.tryLock();
      if (lock == null) {
        log.log(Level.SEVERE, errorMsg);
        System.exit(1);
      } else {
        log.log(Level.INFO, "Lock file:" + lockfile.getAbsolutePath());
      }
    } catch (IOException e) {
      log.log(Level.SEVERE, errorMsg);
      System.exit(1);
    }
  }

  /** A class to show a more meaningful error to rendering requests to the user */
  public static class CustomErrorHandlingValve extends ErrorReportValve {
    @Override
    protected void report(Request request, Response response, Throwable throwable) {
      // Tomcat calls this for every response not yet committed: only an error with no body of its
      // own gets the page, and only once.
      if (response.getStatus() < 400 || response.getContentWritten() > 0 || !response.setErrorReported()) {
        return;
      }
      try {
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(response.getOutputStream()));
        out.write("<html><head><title>Unexpected Problem</title><body>");

        // A 404 with the message "Not Found" gives "404:Not Found". A 400 with no message gives
        // "400: Bad Request".
        String message = String.valueOf(response.getStatus());
        if (response.getMessage() != null) {
          message += ":" + response.getMessage();
        } else if (response.getStatus() == HttpServletResponse.SC_BAD_REQUEST) {
          message += ": Bad Request";
        }

        out.write("<h1>Ouch, " + message + "</h1>");
        out.write("<p>Please contact your System Administrator</p>");
        out.write("</body></html>");
        // Closing the writer flushes the buffered page to the response.
        out.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  // purge webapps/../../work in order to ensure the latest code is always used
  private static void purge(String path) {

    // The suffix checks only allow deletes inside the expected layout. "/data/temp/tomcat/work"
    // matches because baseDir always ends in "temp/tomcat". Any other path is ignored.
    if (path.endsWith("temp/tomcat/work")) {
      deleteRecursively(new File(path));
    } else if (path.endsWith("temp/tomcat/webapps")) {
      deleteRecursively(new File(path));
    } else if (path.endsWith("templateStore")) {
      // the template store.
      deleteRecursively(new File(path));
    }
    // else nothing is done.
  }

  /**
   * Add a SSL connector to the configuration of tomcat.
   * 
   * @param port Port to use.
   * @param tomcat Tomcat instance to configure with new connector
   * @throws IOException
   */
  private static Connector addSSLConnector(int port, Tomcat tomcat, String keyStorePath,
      String keyStorePasswd, String trustStorePath, String trustStorePasswd) throws IOException {

    Connector connector = new Connector();
    connector.setScheme("https");
    connector.setPort(port);
    connector.setProperty("maxPostSize", "-1");
    connector.setProperty("xpoweredBy", "true");
    connector.setSecure(true);
    // Marks the connector for TLS, using the host config built below.
    connector.setProperty("SSLEnabled", "true");

    SSLHostConfig sslHostConfig = new SSLHostConfig();

    if (trustStorePath != null) {
      sslHostConfig.setTruststoreFile(trustStorePath);
    }

    if (trustStorePasswd != null) {
      sslHostConfig.setTruststorePassword(trustStorePasswd);
    }

    // Without a keystore path no certificate is added. A keystore password alone is then ignored.
    if (keyStorePath != null) {
      SSLHostConfigCertificate cert =
          new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.UNDEFINED);
      cert.setCertificateKeystoreFile(keyStorePath);

      if (keyStorePasswd != null) {
        cert.setCertificateKeystorePassword(keyStorePasswd);
      }

      sslHostConfig.addCertificate(cert);
    }

    connector.addSslHostConfig(sslHostConfig);

    tomcat.getService().addConnector(connector);

    return connector;
  }

  /**
   * Set the address that sockets will listen on.
   * 
   * @param connector Tomcat connector to configure.
   * @param listenAddress Listen address, may be null to indicate default.
   */
  private static void setListenAddress(Connector connector, String listenAddress) {
    if (listenAddress != null) {
      // With no address set, Tomcat listens on all interfaces.
      connector.setProperty("address", listenAddress);
    }
  }

  /**
   * Set the Socket KeepAlive to a specific setting, controlled via the
   * {@link TornadoParams#PARAM_CONN_KEEPALIVE} setting.
   * 
   * @param connector Tomcat connector to configure.
   * @param keepAliveSetting Socket KeepAlive setting
   * @param typeMsg String to add to message to describe type of connection.
   * @param log Logger to log to.
   */
  private static void setSocketKeepAlive(Connector connector, String keepAliveSetting,
      String typeMsg, Logger log) {
    if (keepAliveSetting != null) {
      // Any value other than "true", in any case, turns keep-alive off. A null value leaves
      // Tomcat's default in place.
      boolean socketKeepAlive = Boolean.parseBoolean(keepAliveSetting);
      log.log(Level.INFO, "Setting Keep Alive to " + socketKeepAlive + typeMsg);
      connector.setProperty("socket.soKeepAlive", String.valueOf(socketKeepAlive));
    }
  }

  /** Configures the connector to not advertise identifying information. */
  private static void setObscureServerIdentifiers(Connector connector) {
    // Replaces the Server header value so it does not reveal Tomcat.
    connector.setProperty("server", "Tornado");
    connector.setXpoweredBy(false);
  }

  /**
   * Checks string for null or spaces.
   * 
   * @param s String to check.
   * 
   * @return True indicates it is empty, false otherwise.
   */
  private static boolean isEmpty(String s) {
    // Whitespace-only strings count as empty.
    return (s == null || s.trim().length() == 0);
  }

  /**
   * Delete a tree of files.
   * 
   * @param root A handle on the file or directory to delete.
   * @return true if the specified file or all files and dirs were deleted.
   */
  public static boolean deleteRecursively(File root) {
    if (root == null) {
      // A null root deletes nothing and reports failure.
      return false;
    }
    if (root.isDirectory()) {
      File[] kids = root.listFiles();
      boolean allDeleted = true;
      // Keeps going after a failed delete so every other entry is still tried. The result is true
      // only if everything, including root, was removed.
      for (int i = 0; i < kids.length; i++)
        allDeleted &= WebServerLauncher.deleteRecursively(kids[i]);
      allDeleted &= root.delete();
      return allDeleted;
    } else {
      return root.delete();
    }
  }

}
