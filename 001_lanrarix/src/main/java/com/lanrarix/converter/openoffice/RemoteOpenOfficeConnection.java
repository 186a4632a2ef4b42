/*
 * Connects over a socket to an office that is already running: it resolves the office's component
 * context through a local bootstrap context and creates a Desktop to load documents. The base
 * class uses the two getters to carry out the document operations. A connection failure calls the
 * base shutdown and throws ConversionException. Reading the version afterwards is best effort and
 * leaves it null on any failure.
 */
package com.lanrarix.converter.openoffice;

import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.EngineVersion;
import com.lanrarix.util.EngineVersionExtractor;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

/**
 * A connection to an office that already runs and accepts UNO connections on a socket, e.g.
 * started with --accept="socket,host=127.0.0.1,port=2002;urp;". The office is not ended when the
 * connection shuts down.
 */
class RemoteOpenOfficeConnection extends AbstractOpenOfficeConnection {

  private static final Logger LOG = LogManager.getLogger(RemoteOpenOfficeConnection.class);

  /**
   * The office's remote context, which the base class obtains through getComponentContext.
   */
  private final XComponentContext componentContext;

  private final XComponentLoader componentLoader;

  private EngineVersion engineVersion;

  RemoteOpenOfficeConnection(String host, int port) throws ConversionException {
    String unoconnection = "uno:socket,host=" + host + ",port=" + port
        + ";urp;StarOffice.ComponentContext";
    try {
      // A local context with no extra bootstrap settings, used here only to create the URL
      // resolver.
      XComponentContext local = Bootstrap.createInitialComponentContext(null);
      componentContext = (XComponentContext) UnoRuntime.queryInterface(XComponentContext.class,
          UnoUrlResolver.create(local).resolve(unoconnection));
      Object desktop = componentContext.getServiceManager().createInstanceWithContext(
          "com.sun.star.frame.Desktop", componentContext);
      componentLoader = (XComponentLoader) UnoRuntime.queryInterface(XComponentLoader.class,
          desktop);
      LOG.debug("Connected to " + unoconnection);
    } catch (Exception e) {
      super.shutdown();
      throw new ConversionException("Unable to connect to the office at " + host + ":" + port, e);
    }
    // the version is read as for a started office: the first of the configured keys that answers
    try {
      // The keys come from a semicolon-separated property; the first non-null setting is parsed
      // and the rest are ignored.
      String[] keys = DMProperties.getStringArray(
          "lanrarix.openoffice.bootstrap.connection.properties.log.versionPropertiesSearch", ";");
      for (String version : OOUtilities.getConfigurationSettings(componentContext, keys)) {
        if (version != null) {
          engineVersion = new EngineVersionExtractor().getEngineVersionInfo(version);
          break;
        }
      }
    } catch (Exception e) {
      // The version stays null, which getEngineVersionInfo then returns.
      LOG.warn("Unable to determine engine version info:" + e.getMessage());
    }
  }

  @Override
  protected XComponentContext getComponentContext() {
    return componentContext;
  }

  @Override
  protected XComponentLoader getComponentLoader() {
    return componentLoader;
  }

  public EngineVersion getEngineVersionInfo() {
    return engineVersion;
  }
}
