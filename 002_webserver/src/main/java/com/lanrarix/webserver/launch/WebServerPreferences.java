/*
 * Wraps one java.util.prefs node and exposes each server setting as a typed setter paired with a
 * getter that returns text. The keys come from a private enum. Setters write straight into the
 * node, replacing null with an empty string. Getters read back with a per-setting default, so
 * boolean and numeric settings come back unparsed and the caller must parse them. Secret values
 * pass through SimpleCrypt in both directions, custom properties pass through Base64Helper, and
 * free-form extra settings live in a child node. Nothing written here is forced to the backing
 * store until flush is called.
 */
package com.lanrarix.webserver.launch;

import com.lanrarix.util.Base64Helper;
import com.lanrarix.webserver.shared.StringUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

public class WebServerPreferences {
  private final Preferences prefs;
  
  /**
   * Each constant holds the key its setting is stored under in the node. Changing a propName
   * leaves any value already saved under the old key unreachable through this class.
   */
  private enum PrefList { 
    ADMIN_PW("adminPw")
    , ADMIN_PW_ALLOW_BLANK("adminPwAllowBlank")
    , ACCESS_KEY("accessKey")
    , LICENSE_KEY("licenseKey")
    , CACHE_LOCATION("cacheLocation")
    , WORKING_AREA("workingArea")
    , TEMPLATE_SOURCE_LOCATION("templateSourceLocation")
    , TEMPLATE_PREFIX("templatePrefix")
    , TEMPLATE_SUFFIX("templateSuffix")
    , CUSTOM_PROPERTIES("customProperties")
    , OFFICE_LOCATION("officeLocation")
    , EXTRA_SETTINGS("extraSettings")
    , MAIL_SERVICE_ENABLED("mailServiceEnabled")
    , MAIL_FROM_ADDRESS("mailFromAddress")
    , MAIL_HOST_NAME("mailHostName")
    , MAIL_HOST_PORT("mailHostPort")
    , MAIL_USER_NAME("mailUserName")
    , MAIL_USER_PW("mailUserPw")
    , MAIL_CONNECT_TIMEOUT("mailConnectTimeout")
    , MAIL_USE_START_TLS("mailUseStartTLS")
    , MAIL_USE_SSL("mailUseSSL")
    , MAIL_SECURITY_PROTOCOLS("mailSecurityProtocols")
    , MAIL_CONNECT_RETRY_MAX_TIMES("mailConnectRetryMaxTimes")
    , MAIL_CONNECT_RETRY_MIN_WAIT_MILLIS("mailConnectRetryMinWaitMillis")
    , MAIL_CONNECT_RETRY_MAX_WAIT_MILLIS("mailConnectRetryMaxWaitMillis")
    , MAIL_CONNECT_RETRY_REBUILD_TRANSPORT("mailConnectRetryRebuildTransport")
    , MAIL_SEND_RETRY_MAX_TIMES("mailSendRetryMaxTimes")
    , MAIL_CUSTOM_HEADERS_ADD("mailCustomHeadersAdd")
    , MAIL_CUSTOM_HEADERS_NAME("mailCustomHeadersName")
    , CLIENT_CONFIG_USE_DOC_FORMAT("clientConfigUseDocFormat")
    , ALLOW_UNC_PATHS("allowUNCPaths")
    ;

    private final String propName;
    
    PrefList(String propName) {
      this.propName = propName;
    }

    public String getPropName() {
      return propName;
    }
  }

  /**
   * Package-private, so instances are only built inside this package around a node that is already
   * open. This class never reopens or removes that node.
   */
  WebServerPreferences(Preferences preferences) {
    this.prefs = preferences;
  }
  
  /**
   * The listener is registered on the main node only. Puts made through setExtraSetting go to a
   * child node and do not notify it.
   */
  public void addChangeListener(PreferenceChangeListener l) {
    prefs.addPreferenceChangeListener(l);
  }
  
  /**
   * Pushes pending changes in this node and its descendants, including the extra-settings child,
   * to the backing store. Calling the setters alone does not guarantee the values are persisted.
   */
  public void flush() throws BackingStoreException {
    prefs.flush();
  }

  public String getLicenseKey() {
    // if the license key is not prefixed with 'lanrarix.key',
    // it is probably encrypted and will need to be decrypted
    // for use
    String storedLicenseKey = prefs.get(PrefList.LICENSE_KEY.getPropName(), "");
    String clearLicenseKey;
    // Only a value whose trimmed form starts with "lanrarix.key" skips decryption. It is then
    // returned untrimmed, exactly as stored.
    if (storedLicenseKey != null && storedLicenseKey.trim().startsWith("lanrarix.key")) {
      clearLicenseKey = storedLicenseKey;
    }
    else {
      // Every other stored value is handed to decrypt, including the empty default returned when
      // no license key has been saved.
      clearLicenseKey = SimpleCrypt.decrypt(storedLicenseKey);
    }
    return clearLicenseKey;
  }
  
  public void setLicenseKey(String licenseKey) {
    // The setter always encrypts, so a plain "lanrarix.key" value only arrives when the store is
    // written by other means.
    prefs.put(PrefList.LICENSE_KEY.getPropName(), SimpleCrypt.encrypt(noNulls(licenseKey)));     
  }
  
  public String getTemplatesSource() {
    return prefs.get(PrefList.TEMPLATE_SOURCE_LOCATION.getPropName(), "");    
  }
  
  public void setTemplatesSource(String path) {
    prefs.put(PrefList.TEMPLATE_SOURCE_LOCATION.getPropName(), noNulls(path));     
  }

  public String getWorkingArea() {
    return prefs.get(PrefList.WORKING_AREA.getPropName(), "");    
  }
  
  public void setWorkingArea(String path) {
    prefs.put(PrefList.WORKING_AREA.getPropName(), noNulls(path));     
  }
  
  /**
   * Reads the stored text with an empty default and decrypts it. The access key and the mail
   * password follow the same pattern, so values for these keys must be written through their
   * setters to be stored in the form decrypt expects.
   */
  public String getAdminPassword() {
    return SimpleCrypt.decrypt(prefs.get(PrefList.ADMIN_PW.getPropName(), ""));    
  }
  
  public void setAdminPassword(String pw) {
    prefs.put(PrefList.ADMIN_PW.getPropName(), SimpleCrypt.encrypt(noNulls(pw)));
  }
  
  /**
   * Returns "true" or "false" as written by Boolean.toString in the setter, and "false" when
   * nothing is stored. Any other text placed in the store by other means is returned as is.
   */
  public String getAdminPasswordAllowBlank() {
    return prefs.get(PrefList.ADMIN_PW_ALLOW_BLANK.getPropName(), "false");    
  }

  public void setAdminPasswordAllowBlank(boolean allowBlank) {
    prefs.put(PrefList.ADMIN_PW_ALLOW_BLANK.getPropName(), Boolean.valueOf(allowBlank).toString());    
  }

  public String getAccessKey() {
    return SimpleCrypt.decrypt(prefs.get(PrefList.ACCESS_KEY.getPropName(), ""));
  }
  
  public void setAccessKey(String accessKey) {
    prefs.put(PrefList.ACCESS_KEY.getPropName(), SimpleCrypt.encrypt(noNulls(accessKey)));     
  }
  
  public String getTemplateMarkupPrefix() {
    return prefs.get(PrefList.TEMPLATE_PREFIX.getPropName(), "");     
  }
  
  public void setTemplateMarkupPrefix(String prefix) {
    prefs.put(PrefList.TEMPLATE_PREFIX.getPropName(), noNulls(prefix));     
  }
  
  public String getTemplateMarkupSuffix() {
    return prefs.get(PrefList.TEMPLATE_SUFFIX.getPropName(), "");     
  }
  
  public void setTemplateMarkupSuffix(String suffix) {
    prefs.put(PrefList.TEMPLATE_SUFFIX.getPropName(), noNulls(suffix));     
  }
  
  /**
   * An empty or missing value is returned without decoding. Anything else is decoded by
   * Base64Helper and turned back into a String.
   */
  public String getCustomProperties() {
    String props = prefs.get(PrefList.CUSTOM_PROPERTIES.getPropName(), "");
    if (!StringUtilities.isEmpty(props)) {
      // Without a charset, new String uses the platform default, which is the same default
      // getBytes uses in the setter. A round trip therefore holds only while that default stays
      // the same.
      props = new String(Base64Helper.toBytes(props));
    }
    return props;
  }
  
  public void setCustomProperties(String props) {
    // Input that StringUtilities.isEmpty accepts is stored without encoding, and noNulls turns a
    // null into an empty string. Either way, the getter later returns it without decoding.
    if (!StringUtilities.isEmpty(props)) {
      props = Base64Helper.toBase64(props.getBytes());
    }
    prefs.put(PrefList.CUSTOM_PROPERTIES.getPropName(), noNulls(props));     
  }

  public String getOfficeLocation() {
    return prefs.get(PrefList.OFFICE_LOCATION.getPropName(), "");     
  }
  
  public void setOfficeLocation(String path) {
    prefs.put(PrefList.OFFICE_LOCATION.getPropName(), noNulls(path));
  }
  
  public String getMailServiceEnabled() {
    return prefs.get(PrefList.MAIL_SERVICE_ENABLED.getPropName(), "false");     
  }
  
  public void setMailServiceEnabled(boolean enabled) {
    prefs.put(PrefList.MAIL_SERVICE_ENABLED.getPropName(), Boolean.valueOf(enabled).toString());
  }
  
  public String getMailUseStartTLS() {
    return prefs.get(PrefList.MAIL_USE_START_TLS.getPropName(), "true");     
  }
  
  public void setMailUseStartTLS(boolean startTLS) {
    prefs.put(PrefList.MAIL_USE_START_TLS.getPropName(), Boolean.valueOf(startTLS).toString());
  }
  
  public String getMailUseSSL() {
    return prefs.get(PrefList.MAIL_USE_SSL.getPropName(), "false");     
  }
  
  public void setMailUseSSL(boolean ssl) {
    prefs.put(PrefList.MAIL_USE_SSL.getPropName(), Boolean.valueOf(ssl).toString());
  }
  
  public String getMailSecurityProtocols() {
    // if the mail host has been defined and we don't have a protocol defined as a preference 
    // then set the default as "" = all versions, else TLS v1.2
    boolean hasMailHostDefined = !StringUtilities.isEmpty(getMailHostName());
    String defaultProtos = hasMailHostDefined ? "" : "TLSv1.2"; 
    // A stored value, even an empty one, always takes priority over both computed defaults. For
    // example, with no protocol stored, a host name of "smtp" gives "" and an empty host name
    // gives "TLSv1.2".
    return prefs.get(PrefList.MAIL_SECURITY_PROTOCOLS.getPropName(), defaultProtos);     
  }
  
  public void setMailSecurityProtocols(String protocols) {
    prefs.put(PrefList.MAIL_SECURITY_PROTOCOLS.getPropName(), noNulls(protocols));
  }
  
  public String getMailFromAddress() {
    return prefs.get(PrefList.MAIL_FROM_ADDRESS.getPropName(), "");     
  }
  
  public void setMailFromAddress(String addr) {
    prefs.put(PrefList.MAIL_FROM_ADDRESS.getPropName(), noNulls(addr));
  }
  
  public String getMailHostName() {
    return prefs.get(PrefList.MAIL_HOST_NAME.getPropName(), "");     
  }

  public void setMailHostName(String name) {
    prefs.put(PrefList.MAIL_HOST_NAME.getPropName(), noNulls(name));
  }

  public String getMailHostPort() {
    return prefs.get(PrefList.MAIL_HOST_PORT.getPropName(), "");     
  }

  public void setMailHostPort(String port) {
    prefs.put(PrefList.MAIL_HOST_PORT.getPropName(), noNulls(port));
  }

  public String getMailUserName() {
    return prefs.get(PrefList.MAIL_USER_NAME.getPropName(), "");     
  }

  public void setMailUserName(String userName) {
    prefs.put(PrefList.MAIL_USER_NAME.getPropName(), noNulls(userName));
  }

  public String getMailUserPw() {
    return SimpleCrypt.decrypt(prefs.get(PrefList.MAIL_USER_PW.getPropName(), ""));     
  }

  public void setMailUserPw(String pw) {
    prefs.put(PrefList.MAIL_USER_PW.getPropName(), SimpleCrypt.encrypt(noNulls(pw)));     
  }

  /**
   * The default is 60000, returned as text. The setter stores the decimal form from Long.toString,
   * so a value written through it always parses back as a long.
   */
  public String getMailConnectTimeout() {
    return prefs.get(PrefList.MAIL_CONNECT_TIMEOUT.getPropName(), "60000");     
  }

  public void setMailConnectTimeout(long connectTimeout) {
    prefs.put(PrefList.MAIL_CONNECT_TIMEOUT.getPropName(), Long.toString(connectTimeout));     
  }
  
  /**
   * The retry settings here and below are stored as decimal text and returned unparsed. When
   * nothing is stored, the defaults are 2 connect retries, waits of 5000 and 20000 as the min and
   * max, and 2 send retries.
   */
  public String getMailServerConnectRetryMaxTimes() {
    return prefs.get(PrefList.MAIL_CONNECT_RETRY_MAX_TIMES.getPropName(), "2");
  }

  public void setMailServerConnectRetryMaxTimes(int mailServerConnectRetryMaxTimes) {
    prefs.put(PrefList.MAIL_CONNECT_RETRY_MAX_TIMES.getPropName(), Integer.toString(mailServerConnectRetryMaxTimes));
  }
  
  public String getMailServerConnectRetryMinWaitMillis() {
    return prefs.get(PrefList.MAIL_CONNECT_RETRY_MIN_WAIT_MILLIS.getPropName(), "5000");
  }

  public void setMailServerConnectRetryMinWaitMillis(int mailServerConnectRetryMinWaitMillis) {
    prefs.put(PrefList.MAIL_CONNECT_RETRY_MIN_WAIT_MILLIS.getPropName(), Integer.toString(mailServerConnectRetryMinWaitMillis));
  }
  
  public String getMailServerConnectRetryMaxWaitMillis() {
    return prefs.get(PrefList.MAIL_CONNECT_RETRY_MAX_WAIT_MILLIS.getPropName(), "20000");
  }

  public void setMailServerConnectRetryMaxWaitMillis(int mailServerConnectRetryMaxWaitMillis) {
    prefs.put(PrefList.MAIL_CONNECT_RETRY_MAX_WAIT_MILLIS.getPropName(), Integer.toString(mailServerConnectRetryMaxWaitMillis));
  }
  
  public String getMailServerConnectRetryRebuildTransport() {
    return prefs.get(PrefList.MAIL_CONNECT_RETRY_REBUILD_TRANSPORT.getPropName(), "true");
  }

  public void setMailServerConnectRetryRebuildTransport(boolean mailServerConnectRetryRebuildTransport) {
    prefs.put(PrefList.MAIL_CONNECT_RETRY_REBUILD_TRANSPORT.getPropName(), Boolean.valueOf(mailServerConnectRetryRebuildTransport).toString());
  }
  
  public String getMailServerSendRetryMaxTimes() {
    return prefs.get(PrefList.MAIL_SEND_RETRY_MAX_TIMES.getPropName(), "2");
  }

  public void setMailServerSendRetryMaxTimes(int mailServerSendRetryMaxTimes) {
    prefs.put(PrefList.MAIL_SEND_RETRY_MAX_TIMES.getPropName(), Integer.toString(mailServerSendRetryMaxTimes));
  }

  public String getMailServerCustomHeadersAdd() {
    return prefs.get(PrefList.MAIL_CUSTOM_HEADERS_ADD.getPropName(), "true");
  }

  public void setMailServerCustomHeadersAdd(boolean mailServerCustomHeadersAdd) {
    prefs.put(PrefList.MAIL_CUSTOM_HEADERS_ADD.getPropName(), Boolean.valueOf(mailServerCustomHeadersAdd).toString());
  }

  /**
   * The default applies only when the key is absent. A stored empty string is returned as empty
   * and does not fall back to the default.
   */
  public String getMailServerCustomHeadersName() {
    return prefs.get(PrefList.MAIL_CUSTOM_HEADERS_NAME.getPropName(), "X-DWS-Tag-1");
  }

  public void setMailServerCustomHeadersName(String mailServerCustomHeadersName) {
    prefs.put(PrefList.MAIL_CUSTOM_HEADERS_NAME.getPropName(), noNulls(mailServerCustomHeadersName));
  }

  public String getClientConfigUseDocFormat() {
    return prefs.get(PrefList.CLIENT_CONFIG_USE_DOC_FORMAT.getPropName(), "false");
  }

  public void setClientConfigUseDocFormat(boolean clientConfigUseDocFormat) {
    prefs.put(PrefList.CLIENT_CONFIG_USE_DOC_FORMAT.getPropName(), Boolean.valueOf(clientConfigUseDocFormat).toString());
  }

  public String getAllowUNCPaths() {
    return prefs.get(PrefList.ALLOW_UNC_PATHS.getPropName(), "false");
  }

  public void setAllowUNCPaths(boolean allowUNCPaths) {
    prefs.put(PrefList.ALLOW_UNC_PATHS.getPropName(), Boolean.valueOf(allowUNCPaths).toString());
  }

  /**
   * Returns null, not an empty list, when the child node has no keys, so callers must check for
   * null. Each entry is a two-element {key, value} array, in the order that keys() reports them.
   * Calling node() creates the child node if it does not exist yet.
   */
  public List<String[]> getExtraSettings() throws BackingStoreException {
    List<String[]> results = null;
    Preferences extraSettings = prefs.node(PrefList.EXTRA_SETTINGS.getPropName());
    String[] keys = extraSettings.keys();
    if (keys != null && keys.length > 0) {
      results = new ArrayList<String[]>();
      for (String key: keys) {
        results.add(new String[] {key, extraSettings.get(key, null)});        
      }
    }    
    return results;
  }
  
  /**
   * The key is stored as given, so a repeated key overwrites the earlier value. No method in this
   * class removes a single extra setting.
   */
  public void setExtraSetting(String key, String value) {
    prefs.node(PrefList.EXTRA_SETTINGS.getPropName()).put(key, noNulls(value));    
  }
  
  // a null value will cause a failure with certain prefs implementations, so
  // it is best to avoid it.
  private static String noNulls(String value) {
    return value == null
      ? ""
      : value;
  }

  @Override
  public String toString() {
    // Dumps the node and all of its descendants as the XML that exportSubtree writes. Encrypted
    // and Base64 values appear as stored, not decoded.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      prefs.exportSubtree(baos);
      return baos.toString();
    }
    catch (IOException e) {
      // On failure the exception message is returned in place of the dump, so toString never
      // throws from either checked exception.
      return e.getMessage();
    }
    catch (BackingStoreException e) {
      return e.getMessage();
    }    
  }
}
