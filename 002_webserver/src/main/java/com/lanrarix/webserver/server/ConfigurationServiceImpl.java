/*
 * Serves the configuration screen's RPC calls: it loads and saves server settings, reports server
 * status, lists templates and images, builds sample data for a template and forwards test renders.
 * Settings move between the client-side ConfigBean and the persisted WebServerPreferences through
 * saveConfigIntoPreferences and getConfigFromPreferences, and both apply the same defaults for
 * missing values. A save is validated first by serverSideValidate, which reports at most one
 * error, and can then trigger a restart whose status comes from getServerStatus. Status, render
 * URLs and session access read the request bound to the current RPC call, so those helpers only
 * work while a request is being handled.
 */
package com.lanrarix.webserver.server;

import com.lanrarix.SystemManager;
import com.lanrarix.document.DocumentProcessor;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.MessageAndSuggestions;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.structure.JSONDummyDataTemplateStructureProcessor;
import com.lanrarix.template.analysis.structure.TemplateStructureExtractor;
import com.lanrarix.template.analysis.structure.XMLDummyDataTemplateStructureProcessor;
import com.lanrarix.template.store.StoreHelper;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.common.destination.MailSystem;
import com.lanrarix.webserver.launch.TornadoParams;
import com.lanrarix.webserver.launch.WebServerPreferences;
import com.lanrarix.webserver.launch.WebServerPreferencesStore;
import com.lanrarix.webserver.server.config.ConfigUtils;
import com.lanrarix.webserver.server.templates.store.FetchOnDemandFileDetails;
import com.lanrarix.webserver.server.templates.store.FetchOnDemandImageStoreAdapter;
import com.lanrarix.webserver.server.templates.store.FetchOnDemandTemplateStore;
import com.lanrarix.webserver.server.templates.store.FetchOnDemandTemplateStoreAdapter;
import com.lanrarix.webserver.server.templates.store.FetchOnDemandTemplateStoreAdapterFactory;
import com.lanrarix.webserver.server.templates.store.TornadoTemplateStore;
import com.lanrarix.webserver.shared.ConfigurationService;
import com.lanrarix.webserver.shared.MultiPayloadBean;
import com.lanrarix.webserver.shared.RenderResultBean;
import com.lanrarix.webserver.shared.ServerException;
import com.lanrarix.webserver.shared.ServerStatusBean;
import com.lanrarix.webserver.shared.TemplateSampleDataPayload;
import com.lanrarix.webserver.shared.config.ConfigBean;
import com.lanrarix.webserver.shared.config.InvalidConfigurationException;
import com.lanrarix.webserver.shared.config.InvalidFieldException;
import com.lanrarix.webserver.shared.filebrowser.FileRepresentative;
import com.lanrarix.webserver.shared.filebrowser.TemplatesAndImages;
import com.lanrarix.webserver.shared.ui.UIConfiguration;
import com.google.gwt.user.server.rpc.jakarta.XsrfProtectedServiceServlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * GWT RPC servlet whose public methods are reached through XsrfProtectedServiceServlet, so each
 * call from the client must carry a valid XSRF token before any of this code runs.
 */
public class ConfigurationServiceImpl extends XsrfProtectedServiceServlet implements
        ConfigurationService { 
    private static final Logger log = Logger.getLogger(ConfigurationServiceImpl.class
            .getName());
    /**
     * Property holding a complete base URL for renders; when present, render uses it in place of
     * the client-supplied base URL and ignores the hostname override.
     */
    private static final String PROP_TORNADO_SERVER_RENDER_URL = "lanrarix.tornado.render.useUrl";
    /**
     * Property holding a hostname only; render uses it when no full URL override is set, and keeps
     * the scheme, port and context path of the current request.
     */
    private static final String PROP_TORNADO_SERVER_RENDER_HOST = "lanrarix.tornado.render.useHostName";
    /**
     * Property read by loadConfiguration once the system is initialised; its value replaces
     * whatever the stored preferences say about the client doc-format setting.
     */
    private static final String PROP_TORNADO_CLIENT_USE_DOC_FORMAT = "lanrarix.tornado.client.useDocFormat";
    private static final String PROP_TORNADO_CLIENT_LABEL_MAX_LENGTH = "lanrarix.tornado.client.label.maxLength";
    /**
     * Label length used when PROP_TORNADO_CLIENT_LABEL_MAX_LENGTH is absent; a 25-character label
     * is cut to its first 20 characters.
     */
    private static final int TORNADO_CLIENT_LABEL_MAX_LENGTH_DEFAULT = 20;
    /**
     * When this property is true, which is the default, the label background colour must exactly
     * match one of a fixed list of colours; when false, any well-formed hex colour is accepted.
     */
    private static final String PROP_TORNADO_CLIENT_THEME_LIMIT_TO_ALLOWED_VALUES = "lanrarix.tornado.client.theme.limit.to.allowedValues";
    
    /**
     * Only logs the render overrides in force; nothing is cached, so render rereads the properties
     * on every call.
     */
    public ConfigurationServiceImpl() {
        
        // DMProperties is only consulted once the system has booted, and an IllegalStateException
        // from a property lookup is swallowed so that creating the servlet never fails.
        if(SystemManager.isInitialized()) {
            try {
                if(DMProperties.getString(PROP_TORNADO_SERVER_RENDER_URL) != null) {
                    log.info("render url override:" + DMProperties.getString(PROP_TORNADO_SERVER_RENDER_URL));
                }
                if(DMProperties.getString(PROP_TORNADO_SERVER_RENDER_HOST)!= null) {
                    log.info("render host override:" + DMProperties.getString(PROP_TORNADO_SERVER_RENDER_HOST));
                }
            }catch(IllegalStateException e) {
                //event ignored;
            }
        }
    }

    /**
     * Copies every field of the bean into prefs, turning the string values into typed settings. A
     * null boolean string becomes false and a null number takes the same default that
     * getConfigFromPreferences uses, so a missing value reads back unchanged. Boolean.valueOf
     * yields true only for "true" in any case, so "yes" is stored as false. A non-numeric number
     * string makes Long.valueOf or Integer.valueOf throw NumberFormatException, so the bean is
     * expected to be validated first, as saveConfiguration does.
     */
    public static void saveConfigIntoPreferences(final ConfigBean bean, WebServerPreferences prefs) {
        prefs.setAdminPassword(bean.getAdminPassword().getValue());
        
        String apabStr = bean.getAdminPasswordAllowBlank().getValue();
        if(apabStr == null) {
            apabStr = "false";
        }
        prefs.setAdminPasswordAllowBlank(Boolean.valueOf(apabStr));
        prefs.setAccessKey(bean.getAccessKey().getValue());
        prefs.setLicenseKey(bean.getLicenseKey().getValue());
        prefs.setOfficeLocation(bean.getOfficeLocation().getValue());
        prefs.setTemplatesSource(bean.getTemplatesSource().getValue());
        prefs.setWorkingArea(bean.getWorkingArea().getValue());
        prefs.setTemplateMarkupPrefix(bean.getTemplateMarkupPrefix().getValue());
        prefs.setTemplateMarkupSuffix(bean.getTemplateMarkupSuffix().getValue());
        prefs.setCustomProperties(bean.getCustomProperties().getValue());
        String mseStr = bean.getMailServiceEnabled().getValue();
        if(mseStr == null) { mseStr = "false"; }
        prefs.setMailServiceEnabled(Boolean.valueOf(mseStr));
        prefs.setMailHostName(bean.getMailServerHostName().getValue());
        prefs.setMailHostPort(bean.getMailServerHostPort().getValue());
        prefs.setMailUserName(bean.getMailServerUserName().getValue());
        prefs.setMailUserPw(bean.getMailServerUserPW().getValue());
        String msctStr = bean.getMailServerConnectionTimeout().getValue();
        // Default connect timeout of 60000 milliseconds, the same value getConfigFromPreferences
        // applies when the stored value is empty.
        if(msctStr == null) { msctStr = "60000"; }
        prefs.setMailConnectTimeout(Long.valueOf(msctStr));
        prefs.setMailFromAddress(bean.getMailServerEmailFromAddr().getValue());
        // STARTTLS
        String msuSTLSStr = bean.getMailServerUseStartTLS().getValue();
        if (msuSTLSStr == null) {
            msuSTLSStr = "false";
        }
        prefs.setMailUseStartTLS(Boolean.valueOf(msuSTLSStr));
        // SSL
        String msuSSLStr = bean.getMailServerUseSSL().getValue();
        if (msuSSLStr == null) {
            msuSSLStr = "false";
        }
        prefs.setMailUseSSL(Boolean.valueOf(msuSSLStr));
        // Mail Security Protocols
        String msSecurityProtocols = bean.getMailServerSecurityProtocols().getValue();
        // Blank protocol lists are stored as null so that an empty field and an absent field are
        // persisted the same way.
        if (StringUtilities.isEmpty(msSecurityProtocols)) {
            msSecurityProtocols = null;
        }
        prefs.setMailSecurityProtocols(msSecurityProtocols);
        // Retry max times
        String connectRetryMaxTimes = bean.getMailServerConnectRetryMaxTimes().getValue();
        // The retry defaults here (2 connect attempts, 5000 and 20000 millisecond waits, transport
        // rebuild on, 2 send attempts) must stay in step with the defaults in
        // getConfigFromPreferences.
        if (connectRetryMaxTimes == null) {
            connectRetryMaxTimes = "2";
        }
        prefs.setMailServerConnectRetryMaxTimes(Integer.valueOf(connectRetryMaxTimes));

        String connectRetryMinWait = bean.getMailServerConnectRetryMinWaitMillis().getValue();
        if (connectRetryMinWait == null) {
            connectRetryMinWait = "5000";
        }
        prefs.setMailServerConnectRetryMinWaitMillis(Integer.valueOf(connectRetryMinWait));

        String connectRetryMaxWait = bean.getMailServerConnectRetryMaxWaitMillis().getValue();
        if (connectRetryMaxWait == null) {
            connectRetryMaxWait = "20000";
        }
        prefs.setMailServerConnectRetryMaxWaitMillis(Integer.valueOf(connectRetryMaxWait));

        String rebuildTransport = bean.getMailServerConnectRetryRebuildTransport().getValue();
        if (rebuildTransport == null) {
            rebuildTransport = "true";
        }
        prefs.setMailServerConnectRetryRebuildTransport(Boolean.valueOf(rebuildTransport));

        String sendRetryMaxTimes = bean.getMailServerSendRetryMaxTimes().getValue();
        if (sendRetryMaxTimes == null) {
            sendRetryMaxTimes = "2";
        }
        prefs.setMailServerSendRetryMaxTimes(Integer.valueOf(sendRetryMaxTimes));

        // Adding custom headers defaults to true, unlike the other mail flags, which default to
        // false.
        String addCustomHeaders = bean.getMailServerCustomHeadersAdd().getValue();
        if (addCustomHeaders == null) {
            addCustomHeaders = "true";
        }
        prefs.setMailServerCustomHeadersAdd(Boolean.valueOf(addCustomHeaders));
        prefs.setMailServerCustomHeadersName(bean.getMailServerCustomHeadersName().getValue());

        String ccUseDocFormatString = bean.getClientConfigUseDocFormat().getValue();
        if (ccUseDocFormatString == null) {
            ccUseDocFormatString = "false";
        }
        prefs.setClientConfigUseDocFormat(Boolean.valueOf(ccUseDocFormatString));
        String auncpStr = bean.getAllowUNCPaths().getValue();
        if (auncpStr == null) {
            auncpStr = "false";
        }
        prefs.setAllowUNCPaths(Boolean.valueOf(auncpStr));
    }
    /**
     * Null safe setting comparison
     */
    private static boolean settingChanged(String oldValue, String newValue) {
        if(oldValue == null && newValue == null) {
            return false;
        }
        if(!StringUtilities.hasValue(oldValue) && !StringUtilities.hasValue(newValue)) {
            return false;
        }
        if((oldValue == null && newValue != null)
                || (oldValue != null && newValue == null)) {
            return true;
        }
        return !oldValue.equals(newValue);
    }

    /**
     * Builds a new ConfigBean from the stored preferences, parsing each string preference and
     * using a fixed default wherever a preference is empty. The defaults match
     * saveConfigIntoPreferences, so saving and then loading an untouched form gives the same
     * values back.
     */
    public static ConfigBean getConfigFromPreferences(final WebServerPreferences prefs) {
        final ConfigBean configBean = new ConfigBean();
        
        configBean.setAdminPassword(prefs.getAdminPassword());
        boolean adminPwAllowBlank = false;
        // Each boolean starts as false and is parsed only when the stored string is non-empty, so
        // a missing preference never reaches Boolean.valueOf.
        if(!StringUtilities.isEmpty(prefs.getAdminPasswordAllowBlank())) {
            adminPwAllowBlank = Boolean.valueOf(prefs.getAdminPasswordAllowBlank());
        }
        configBean.setAdminPasswordAllowBlank(adminPwAllowBlank);
        configBean.setAccessKey(prefs.getAccessKey());
        configBean.setLicenseKey(prefs.getLicenseKey());
        configBean.setOfficeLocation(prefs.getOfficeLocation());
        configBean.setTemplatesSource(prefs.getTemplatesSource());
        configBean.setWorkingArea(prefs.getWorkingArea());
        configBean.setTemplateMarkupPrefix(prefs.getTemplateMarkupPrefix());
        configBean.setTemplateMarkupSuffix(prefs.getTemplateMarkupSuffix());
        configBean.setCustomProperties(prefs.getCustomProperties());
        boolean mailEnabled = false;
        if(!StringUtilities.isEmpty(prefs.getMailServiceEnabled())) {
            mailEnabled = Boolean.valueOf(prefs.getMailServiceEnabled());
        }
        configBean.setMailServiceEnabled(mailEnabled);
        boolean mailUseStartTLS = false;
        if (!StringUtilities.isEmpty(prefs.getMailUseStartTLS())) {
            mailUseStartTLS = Boolean.valueOf(prefs.getMailUseStartTLS());
        }
        configBean.setMailServerUseStartTLS(mailUseStartTLS);
        boolean mailUseSSL = false;
        if (!StringUtilities.isEmpty(prefs.getMailUseSSL())) {
            mailUseSSL = Boolean.valueOf(prefs.getMailUseSSL());
        }
        configBean.setMailServerUseSSL(mailUseSSL);
        configBean.setMailSecurityProtocols(prefs.getMailSecurityProtocols());
        configBean.setMailServerHostName(prefs.getMailHostName());
        configBean.setMailServerHostPort(prefs.getMailHostPort());
        configBean.setMailServerUserName(prefs.getMailUserName());
        configBean.setMailServerUserPW(prefs.getMailUserPw());
        configBean.setMailServerEmailFromAddr(prefs.getMailFromAddress());
        long mailConTimeout = 60000L; // default
        // A non-empty but non-numeric timeout makes Long.valueOf throw NumberFormatException here,
        // as do the integer retry settings further down.
        if(!StringUtilities.isEmpty(prefs.getMailConnectTimeout())) {
            mailConTimeout = Long.valueOf(prefs.getMailConnectTimeout()).longValue();
        }
        configBean.setMailServerConnectionTimeout(Long.valueOf(mailConTimeout));

        // Only the prefix is tested; when it is empty both markers are reset together, which
        // overwrites any suffix that was stored on its own.
        if(StringUtilities.isEmpty(configBean.getTemplateMarkupPrefix().getValue())) {
            configBean.setTemplateMarkupPrefix("<<");
            configBean.setTemplateMarkupSuffix(">>");
        }
        // Defaults of 2 connect attempts, 5000 ms minimum wait, 20000 ms maximum wait, transport
        // rebuild on, 2 send attempts and custom headers on, each replaced only by a non-empty
        // stored value.
        int connectRetryMaxTimes = 2;
        if (!StringUtilities.isEmpty(prefs.getMailServerConnectRetryMaxTimes())) {
            connectRetryMaxTimes = Integer.valueOf(prefs.getMailServerConnectRetryMaxTimes()).intValue();
        }
        configBean.setMailServerConnectRetryMaxTimes(Integer.valueOf(connectRetryMaxTimes));
        int connectRetryMinWait = 5000;
        if (!StringUtilities.isEmpty(prefs.getMailServerConnectRetryMinWaitMillis())) {
            connectRetryMinWait = Integer.valueOf(prefs.getMailServerConnectRetryMinWaitMillis()).intValue();
        }
        configBean.setMailServerConnectRetryMinWaitMillis(Integer.valueOf(connectRetryMinWait));
        int connectRetryMaxWait = 20000;
        if (!StringUtilities.isEmpty(prefs.getMailServerConnectRetryMaxWaitMillis())) {
            connectRetryMaxWait = Integer.valueOf(prefs.getMailServerConnectRetryMaxWaitMillis()).intValue();
        }
        configBean.setMailServerConnectRetryMaxWaitMillis(Integer.valueOf(connectRetryMaxWait));
        boolean rebuildTransport = true;
        if (!StringUtilities.isEmpty(prefs.getMailServerConnectRetryRebuildTransport())) {
            rebuildTransport = Boolean.valueOf(prefs.getMailServerConnectRetryRebuildTransport()).booleanValue();
        }
        configBean.setMailServerConnectRetryRebuildTransport(Boolean.valueOf(rebuildTransport));
        int sendRetryMaxTimes = 2;
        if (!StringUtilities.isEmpty(prefs.getMailServerSendRetryMaxTimes())) {
            sendRetryMaxTimes = Integer.valueOf(prefs.getMailServerSendRetryMaxTimes()).intValue();
        }
        configBean.setMailServerSendRetryMaxTimes(Integer.valueOf(sendRetryMaxTimes));
        boolean addCustomHeaders = true;
        if (!StringUtilities.isEmpty(prefs.getMailServerCustomHeadersAdd())) {
            addCustomHeaders = Boolean.valueOf(prefs.getMailServerCustomHeadersAdd()).booleanValue();
        }
        configBean.setMailServerCustomHeadersAdd(Boolean.valueOf(addCustomHeaders));
        configBean.setMailServerCustomHeadersName(prefs.getMailServerCustomHeadersName());

        boolean clientConfigUseDocFormat = false;
        if (!StringUtilities.isEmpty(prefs.getClientConfigUseDocFormat())) {
            clientConfigUseDocFormat = Boolean.valueOf(prefs.getClientConfigUseDocFormat()).booleanValue();
        }
        configBean.setClientConfigUseDocFormat(Boolean.valueOf(clientConfigUseDocFormat));
        boolean allowUNCPaths = false;
        if (!StringUtilities.isEmpty(prefs.getAllowUNCPaths())) {
            allowUNCPaths = Boolean.valueOf(prefs.getAllowUNCPaths()).booleanValue();
        }
        configBean.setAllowUNCPaths(Boolean.valueOf(allowUNCPaths));
        return configBean;
    }

    /**
     * Validation runs before anything is written, so an InvalidConfigurationException leaves the
     * stored preferences untouched. With doRestart the result is whatever restartServer builds,
     * carrying the new status, templates and UI configuration; without it the result holds only
     * the save message.
     */
    public MultiPayloadBean saveConfiguration(boolean doRestart,
            final ConfigBean bean) throws IllegalArgumentException,
            InvalidConfigurationException {
        
        serverSideValidate(bean);
        saveConfigIntoPreferences(bean, WebServerPreferencesStore.getPrefs());
        MultiPayloadBean result = new MultiPayloadBean();
        if (doRestart) {
            // The result bean built above is replaced by the one from restartServer, and the save
            // message is then set on that replacement.
            result = restartServer();
            result.setSaveResponseMsg("Save Complete, server restarted.");
        }else{
            result.setSaveResponseMsg("Save Complete.");
        }
        return result;
    }

    /**
     * Gathers everything the configuration screen shows on load: stored settings, live status, the
     * template and image tree, version strings, UI theming and the API docs link. Templates are
     * fetched only while the server is running, and a failure to fetch them leaves the lists empty
     * instead of failing the load.
     */
    public MultiPayloadBean loadConfiguration() {
        final WebServerPreferences prefs = WebServerPreferencesStore.getPrefs();
        final ConfigBean configBean = getConfigFromPreferences(prefs);
        final ServerStatusBean status = getServerStatus();
        
        if(status.isRunning()) {
            // if the mail subsystem is enabled in the settings but 
            // the mail system is not operational, then say its not running
            boolean smtpEnabled = Boolean.valueOf(prefs.getMailServiceEnabled()).booleanValue();
            if(smtpEnabled && !status.isMailSystemOperational()) {
                // The status is marked as not running even though converters are online, so the
                // template fetch below is skipped too.
                status.setRunning(false);
                status.setErrorMessage("Mail system could not be initialized");
            }
        }
        TemplatesAndImages templatesAndImages = new TemplatesAndImages();
        if(status.isRunning()) {
            try {
                // A ServerException is swallowed so the screen still loads with empty template and
                // image lists.
                templatesAndImages = getTemplatesAndImages();
            } catch (ServerException e) {
                // allow templates to come back as empty
            }
        }
        
        // The live property overrides the stored preference, but only after the system is
        // initialised; an IllegalStateException from DMProperties keeps the stored value.
        if(SystemManager.isInitialized()) {
            try {
                configBean.setClientConfigUseDocFormat(
                        DMProperties.getBoolean(PROP_TORNADO_CLIENT_USE_DOC_FORMAT));
            }catch(IllegalStateException e) {
                //event ignored;
            }
        }
        
        final MultiPayloadBean combined = new MultiPayloadBean();
        combined.setConfigBean(configBean);
        combined.setStatusBean(status);
        combined.setTemplatesAndImages(templatesAndImages);
        // The version is read once and used both for the version strings and to pick the API docs
        // link below.
        final String version = VersionWebServerDownload.getInstance().getVersion();
        combined.setVersionStrings(version, 
                VersionWebServerDownload.getInstance().getBuild(),
                VersionWebServerDownload.getEngineVersion(),
                ConverterPool.getConverterVersion(),
                System.getProperty("java.version"));
        
        combined.setUIConfiguration(getUIConfiguration());
        
        // versioned api docs, falling back to a fixed version when the version
        // is unknown or a master build
        combined.setApiDocsUrl( (version != null) && 
                !version.toLowerCase().contains("master") 
                   ? "https://apidocs.lanrarix.com/tornado/"+version+"/"
                   : "https://apidocs.lanrarix.com/tornado/2.12.0/");
        return combined;
    }
    /**
     * Builds the label and label colour shown in the client from TornadoParams settings, and
     * returns an empty UIConfiguration when DMProperties is not initialised. A value that fails a
     * check is left unset and a warning is logged, so the client keeps its default.
     */
    private UIConfiguration getUIConfiguration() {
    	final UIConfiguration uiConfiguration = new UIConfiguration();
    	
    	if(DMProperties.isInitialised()) {
    
	    	// A null label leaves the UIConfiguration without one; a present label is trimmed
	    	// before its length is measured, so surrounding spaces do not count toward the limit.
	    	String label = TornadoParams.getEnv(TornadoParams.PARAM_UI_LABEL, null);
	    	if(label != null) {
	    		label = label.trim();
	    		int maxLength = DMProperties.getInt(PROP_TORNADO_CLIENT_LABEL_MAX_LENGTH, TORNADO_CLIENT_LABEL_MAX_LENGTH_DEFAULT);
	    		if(label.length() > maxLength) {
	    			label = label.substring(0, maxLength);
	    			log.log(Level.WARNING, "Label is longer than maximum length:"+maxLength+", truncating input to:" + label);
	    		}
	    		uiConfiguration.setLabel(label);
	    	}
	    	
	    	// this is a bit more involved since we want to ensure that any invalid choices are dealt with appropriately
	    	String labelBGColour = TornadoParams.getEnv(TornadoParams.PARAM_UI_LABEL_BG_COL, null);
	    	if(labelBGColour != null) {
	    		labelBGColour = labelBGColour.trim();
	
	    		// Defaults to true, so only an explicit false in the properties relaxes the check
	    		// to a hex-format test.
	    		boolean limitThemeOptions = DMProperties.getBoolean(PROP_TORNADO_CLIENT_THEME_LIMIT_TO_ALLOWED_VALUES, true);
	    		
	    		if(limitThemeOptions) {
		    		// Matching is exact and case sensitive: an entry given in lowercase hex is
		    		// rejected even when it names the same colour as one in this list.
		    		final String[] allowedValues = new String[]{"#DCEEFE", "#C2C4F3", "#F5B6BB", "#EFC9ED", "#D7F6D8", "#FADDCD", "#74C8CC", "#C0A78F", "#C6ABC9", "#F29B8E"};
		    		boolean valid = false;
		    		for(String value: allowedValues) {
		    			// case sensitive test
		    			if(labelBGColour.equals(value)) {
		    				valid = true;
		    				break;
		    			}
		    		}
		    		if(valid) {
		    			uiConfiguration.setLabelBgCol(labelBGColour);
		    		}else {
		    			// The colour is not set, so the client falls back to its default; the log
		    			// lists every accepted value.
		    			log.log(Level.WARNING, "Invalid theme option:\""+labelBGColour+"\", reverting to default. Should be one of the following options:" + String.join(", ", allowedValues));
		    		}
	    		}else {
	    			// if we are not limiting to allowed options, then we still want to
	    			// perform a basic sanity check that the colour is a valid hex colour
	    			
	    			if(StringUtilities.validateHexColourFormat(labelBGColour)) {
	    				uiConfiguration.setLabelBgCol(labelBGColour);
	    			}else {
		    			log.log(Level.WARNING, "Invalid theme option:\""+labelBGColour+"\", reverting to default. Should be a valid hex colour, eg \"#FF0000\"");
	    			}
	    		}
	    	}
    	}
    	
    	return uiConfiguration;
    }

    /**
     * Reports running only when the system has booted, a template store exists and at least one
     * converter is online. Mail status is only checked once started, and the remote-store flag is
     * only true while running.
     */
    private ServerStatusBean getServerStatus() {
        final ServerStatusBean status = new ServerStatusBean();
        final boolean started = SystemManager.isInitialized() && WebServerContext.getTemplateStore() != null;
        boolean online = false;
        if(started) {
            try {
                // A ConverterPoolException is printed and leaves online false, so the server
                // reports as not running instead of failing the call.
                online = DocumentProcessor.hasOnlineConverters();
            } catch (ConverterPoolException e) {
                // convert to false (no converter)
                e.printStackTrace();
            }
            status.setMailSystemOperational(MailSystem.isInitialised());
        }
        status.setRunning(online);
        // Built from the current request with no hostname override, so the reported URL follows
        // the host the browser used.
        status.setRenderUrl(getRenderUrl(null));
        status.setUsingRemoteTemplateStore(online && remoteTemplateStoreConfigured());
        status.setDesktopSupported(Desktop.isDesktopSupported());
        return status;
    }
    
    private String getRenderUrl(String overrideHostname) {
        final HttpServletRequest req = getThreadLocalRequest();
        String baseUrl = getBaseUrl(req, overrideHostname);
        String url = baseUrl;
        if(!url.endsWith("/")) {
            url += "/";
        }
        url+="api/render";
        return url;
    }
    
    /**
     * Convenience overload for render's hostname override; it reads the request bound to the
     * current RPC call.
     */
    private String getBaseUrl(String overrideHostname) {
        final HttpServletRequest req = getThreadLocalRequest();
        return getBaseUrl(req, overrideHostname);
    }

    private static String getBaseUrl(HttpServletRequest req, String overrideHostname) {
        String scheme = req.getScheme();
        String serverName = (overrideHostname == null 
                            ? req.getServerName()
                            : overrideHostname); 
        int serverPort = req.getServerPort();
        String context = req.getServletContext().getContextPath();
        String url =  scheme+"://" + serverName+":" + serverPort + context;
        return url;
    }

    /**
     * restart the server with the saved settings
     */
    private MultiPayloadBean restartServer() {
        // TornadoInit.restart reloads the saved settings; the status is read afterwards so it
        // reflects the restarted server.
        final TornadoInit.StartupInfo startupInfo = TornadoInit.restart();
        MultiPayloadBean result = new MultiPayloadBean();
        final ServerStatusBean status = getServerStatus();
        // A startup error message is attached to the status without changing its running flag,
        // which getServerStatus derived from the converters.
        if(startupInfo.errorMessage != null) {
            status.setErrorMessage(startupInfo.errorMessage); 
        }
        result.setStatusBean(status);
        if(status.isRunning()) { // if no errors so far, then go for the templates
            try {
                // Both setters share one try block, so a template-listing failure also leaves the
                // UI configuration unset in the result.
                result.setTemplatesAndImages(getTemplatesAndImages());
                result.setUIConfiguration(getUIConfiguration());
            } catch (ServerException e) {
                // allow templates to come back as empty
            }
        }
        return result;
    }

    /**
     * Collects every validation problem but throws with only the first, so the user fixes one
     * field per save attempt.
     */
    private void serverSideValidate(ConfigBean bean)
            throws InvalidConfigurationException {
        List<InvalidFieldException> invalidFields = collectServerSideValidationErrors(bean);
        if(!invalidFields.isEmpty()) {
            /*
             * only report the first problem found
             */
            while(invalidFields.size() > 1) {
                // Drops entries from the end until one remains; the first error keeps its place
                // because checks are added in field order (admin password, office, templates,
                // working area).
                invalidFields.remove(invalidFields.size()-1);
            }
            throw new InvalidConfigurationException(invalidFields);
        }
    }

    /**
     * @param bean
     * @return never null
     * @throws InvalidConfigurationException
     */
    private List<InvalidFieldException> collectServerSideValidationErrors(final ConfigBean bean)
            throws InvalidConfigurationException {
        /*
         * Server side version (more stringent), can end up invalidating
         * things the client side might think are valid
         */
        bean.validate();
        List<InvalidFieldException> invalidFields = new ArrayList<InvalidFieldException>();

        // 1st the admin password can't be blank unless explicitly allowed
        if(com.lanrarix.webserver.shared.StringUtilities.isEmpty(bean.getAdminPassword().getValue())) {
            boolean adminPwAllowBlank = false;
            if(!StringUtilities.isEmpty(bean.getAdminPasswordAllowBlank().getValue())) {
                adminPwAllowBlank = Boolean.valueOf(bean.getAdminPasswordAllowBlank().getValue());
            }
            if(!adminPwAllowBlank) {
                invalidFields.add(new InvalidFieldException(bean.getAdminPassword(),
                        "Must be set or parameter " + TornadoParams.PARAM_ADMIN_PW_ALLOW_BLANK.getName() + " must be set to true"));
            }
        }
        // 2nd office location
        String officePath =  bean.getOfficeLocation().getValue();
        boolean officePathErrorFound = false;
        boolean allowUNCPaths = false;
        if(!StringUtilities.isEmpty(bean.getAllowUNCPaths().getValue())) {
            allowUNCPaths = Boolean.valueOf(bean.getAllowUNCPaths().getValue());
        }
        // A UNC-looking path is rejected unless UNC paths are allowed, and the flag then skips the
        // disk checks so nothing is read at that location.
        if( !com.lanrarix.webserver.shared.StringUtilities.isEmpty(officePath) && ConfigUtils.looksLikeUNCPath(officePath) && !allowUNCPaths) {
            invalidFields.add(new InvalidFieldException(bean.getOfficeLocation(), "Cannot be a UNC path unless parameter " + TornadoParams.PARAM_ALLOW_UNC_PATHS.getName() + " is set"));
            officePathErrorFound = true;
        } 
        if(!officePathErrorFound) {
        	// The office path must be a readable directory before its subfolders are searched; the
        	// subfolder check is skipped when it is not.
        	File officePathFile = new File(officePath);
            if(!officePathFile.canRead() || !officePathFile.isDirectory()) {
                invalidFields.add(new InvalidFieldException(
                        bean.getOfficeLocation(), "Cannot read specified path or it is not a directory"));
            }else
            if(SystemManager.isInitialized()) {                // only validate subfolder location if the system has booted
	            // The search path property is split on ";", and the office location is valid when
	            // any one of the listed subfolders exists and is readable.
	            String[] expectedFolders = DMProperties.getStringArray("lanrarix.openoffice.location.binary.searchpath",";");
	            boolean subFolderFound = false;
	            for (String expected: expectedFolders) {
	                                
	                File subFolder = new File(officePathFile, expected);
	                if( subFolder.canRead() && subFolder.isDirectory()) {
	                   subFolderFound = true;
	                   break;
	                }
	            }
	            if(!subFolderFound) {                          // file/folder was not located
	                invalidFields.add(new InvalidFieldException(
	                        bean.getOfficeLocation(), "Cannot find any of the following folders in this location:" + DMProperties.getString("lanrarix.openoffice.location.binary.searchpath")));
	            }
            }
        }
        // 3rd template location must be read/creatable
        String templateSourcePath = bean.getTemplatesSource().getValue();
        File templatesDir = null;
        boolean templateSourceErrorFound = false;

        if( !com.lanrarix.webserver.shared.StringUtilities.isEmpty(templateSourcePath) && ConfigUtils.looksLikeUNCPath(templateSourcePath) && !allowUNCPaths) {
            invalidFields.add(new InvalidFieldException(bean.getTemplatesSource(), "Cannot be a UNC path unless parameter " + TornadoParams.PARAM_ALLOW_UNC_PATHS.getName() + " is set"));
            templateSourceErrorFound = true;
        } 
        if(!templateSourceErrorFound) {
        	// The template store adapter gets the first say and returns a diagnostic message or
        	// null; the local checks below still run even when it reports a problem.
        	String validationFailMsg = FetchOnDemandTemplateStoreAdapterFactory.validate(templateSourcePath);
        	if(validationFailMsg != null) {
        		// give the adapter a chance to provide a diagnostic and failure reason
	            invalidFields.add(new InvalidFieldException(bean.getTemplatesSource(), validationFailMsg));
        	}
        	
        	// Paths starting with s3:, azureblob: or google:, in any case, are remote, so no local
        	// directory is created and templatesDir stays null, which later skips the containment
        	// checks.
        	if(!(templateSourcePath.toLowerCase().startsWith("s3:")
        				|| templateSourcePath.toLowerCase().startsWith("azureblob:")
        				|| templateSourcePath.toLowerCase().startsWith("google:"))) {
	            templatesDir = new File(templateSourcePath);
	            if(!templatesDir.canRead()) {
	                // An unreadable templates directory is created first, then checked again, so a
	                // path that does not exist yet passes once mkdirs succeeds.
	                templatesDir.mkdirs();
	            }
	            if(!templatesDir.canRead() || !templatesDir.isDirectory()) {
	                invalidFields.add(new InvalidFieldException(bean.getTemplatesSource(), "Cannot read or create specified directory"));
	            }        	
        	}
        }
        boolean workAreaErrorFound = false;
        // 4th working area, must check before we try to validate its location... (so we don't write a folder at a doubtful location)
        if(!com.lanrarix.webserver.shared.StringUtilities.isEmpty(bean.getWorkingArea().getValue()) && ConfigUtils.looksLikeUNCPath(bean.getWorkingArea().getValue()) && !allowUNCPaths) {
            invalidFields.add(new InvalidFieldException(bean.getWorkingArea(), "Cannot be a UNC path unless parameter " + TornadoParams.PARAM_ALLOW_UNC_PATHS.getName() + " is set"));    
            workAreaErrorFound = true;
        } 
        if(!workAreaErrorFound) {
            File workingDir = new File(bean.getWorkingArea().getValue());
            log.info("Working Area located at:" + workingDir.getAbsolutePath());
            // The working area is created before the write check; a failed mkdirs shows up as
            // canWrite returning false.
            workingDir.mkdirs(); 
            if(!workingDir.canWrite()) {
                invalidFields.add(new InvalidFieldException(bean.getWorkingArea(), "Cannot write to specfied path"));
            }
            // Both directions are checked and dirIsContained treats equal paths as contained, so
            // identical directories record two errors, of which serverSideValidate reports the
            // working-area one.
            if(templatesDir != null) {
                try {
                    if(dirIsContained(workingDir, templatesDir)) {
                    	// security check
                        invalidFields.add(new InvalidFieldException(bean.getWorkingArea(), "The working area must not the same or be under the templates source area"));
                    }
                    if(dirIsContained(templatesDir, workingDir)) {
                    	// security check
                        invalidFields.add(new InvalidFieldException(bean.getTemplatesSource(), "The templates source area must not be the same or under the working area"));
                    }
                } catch (IOException e) {
                    // cannot check due to a failure resolving the canonical paths
                    log.log(Level.WARNING,"Cannot check path for woriking area or templates source folder",e);
                }
            }
        }

        return invalidFields;
    }


    /**
     * @param dir
     * @param possibleContainer
     * @return true if dir == possibleContainer or dir is under it
     * @throws IOException 
     */
    private static boolean dirIsContained(File dir, File possibleContainer) throws IOException {
        String containerPath = possibleContainer.getCanonicalPath();
        boolean contained = false;
        File walker = dir;
        while(walker!= null) {
            String walkerPath = walker.getCanonicalPath();
            if(walkerPath.equals(containerPath)) {
                contained = true;
                break;
            }
            walker = walker.getParentFile();
        }
        return contained;
    }
    
    private String escapeHtml(String html) {
        if(html == null) { return null; }
        return html.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }

    /**
     * Lists every template in the store together with the images held by its adapter, each
     * converted to a tree of FileRepresentative relative to its adapter's root path. The store
     * must be a TornadoTemplateStore, since it is cast without a check.
     */
    public TemplatesAndImages getTemplatesAndImages() throws ServerException {
        
        List<FileRepresentative> templates = new ArrayList<FileRepresentative>();
        List<FileRepresentative> images = new ArrayList<FileRepresentative>();
        
        final TornadoTemplateStore store =(TornadoTemplateStore) WebServerContext.getTemplateStore();
        try {
            // A null context with true is passed to findByContext to fetch the full template list
            // for the tree.
            TemplateDetails[] templateDetails = store.findByContext(null, true);
            FetchOnDemandTemplateStoreAdapter templateeAdaptor = store.getAdapter();
            templates.addAll(TemplateDetailsArrayToFileRepresentativeTree.convert(templateDetails, templateeAdaptor.getRootPath())) ;
        }catch(Exception e) {
            log.log(Level.SEVERE, "Unable to read templates", e);
            throw new ServerException("Unable to read templates:" + e.getMessage());
        }
        
        try {
            FetchOnDemandImageStoreAdapter imageAdaptor = store.getAdapter().getImageAdaptor();
            FetchOnDemandFileDetails[] imageDetails = imageAdaptor.listImages();
            // An image list that is null or empty leaves the images list empty instead of calling
            // the converter.
            if(imageDetails != null && imageDetails.length > 0) {
                images.addAll(ImageDetailsArrayToFileRepresentativeTree.convert(imageDetails, imageAdaptor.getRootPath()));
            }
        }catch(Exception e) {
            log.log(Level.SEVERE, "Unable to read templates", e);
            throw new ServerException("Unable to read templates:" + e.getMessage());
        }
        
        final TemplatesAndImages tAndA = new TemplatesAndImages();
        tAndA.setTemplates(templates);
        tAndA.setImages(images);
        // The stored-PDF flag is read from DMProperties on every call, so the client sees its
        // current value.
        tAndA.setStoredPdfEnabled(DMProperties.getBoolean("lanrarix.store.pdf.enabled"));
        return tAndA;
    }

    /**
     * Opens a template file with the desktop's default application on the server machine. It does
     * nothing for remote stores, and when desktop support is missing it only logs a warning.
     */
    public void viewTemplate(String templatePath) throws ServerException { 
        // open the template so the maintainer can see what it looks like
        
        if(!remoteTemplateStoreConfigured()) {
            if(!Desktop.isDesktopSupported()) {
                log.log(Level.WARNING, "Unable to launch template viewer, desktop not supported");
            }else {
                try {
                    // The store is cast to FetchOnDemandTemplateStore to map the relative template
                    // path to a local file.
                    final File toOpen = ((FetchOnDemandTemplateStore) WebServerContext.getTemplateStore()).getLocalTemplateFile(templatePath);
                    // An unreadable file becomes a ServerException before Desktop.open is
                    // attempted.
                    if(!toOpen.canRead()) {
                        log.log(Level.SEVERE, "Unable to launch template viewer, cannot read:["+toOpen.getPath()+"]");
                        throw new ServerException("Unable to read template for viewing");
                    }
                    try {
                        Desktop.getDesktop().open(toOpen);
                    } catch (IOException e) {
                        log.log(Level.SEVERE,"Unable to open template for viewing",e);
                        throw new ServerException("unable to open template for viewing:"+e.getMessage());
                    }
                } catch (TemplateNotFoundException e) {
                    log.log(Level.SEVERE,"Unable to open template for viewing ["+templatePath+"]", e);
                    throw new ServerException("unable to open template for viewing:"+e.getMessage());
                }
            }
        }
    }

    
    /**
     * Produces sample JSON or XML input for a template, plus its first analysis error. Every
     * failure comes back as an invalid payload with a user-facing message instead of an exception.
     * The payload arguments are the valid flag, the message, the sample data, whether an error
     * exists and the error text.
     */
    public TemplateSampleDataPayload createSampleData(String templatePath, String templateFullPath, boolean jsonFormat, String accessKey) {
        
        if(StringUtilities.isEmpty(templatePath)) {
            return new TemplateSampleDataPayload(false, "Please choose a template first.", "", false, "");
        }
        
        // The access key is checked only after the empty-path check, so a missing template path is
        // reported even when the key is wrong.
        if(!validateAccessKey(accessKey)) {
            log.log(Level.SEVERE, "Access key invalid");
            return new TemplateSampleDataPayload(false, "Access denied", "", false, "");
        }
        
        TemplateStore store = WebServerContext.getTemplateStore();
        TemplateIdentifier tid = TemplateIdentifier.fromPath(templatePath); 
        
        try {
            // Fetch-on-demand stores are first made to download the template; any other store is
            // refreshed from the local file at templateFullPath below.
            if(store instanceof FetchOnDemandTemplateStore) {
                try {
                    ((FetchOnDemandTemplateStore) store).ensureDownloaded(tid);
                } catch (IOException e) {
                    log.log(Level.SEVERE, "Unable to load the template", e);
                    return new TemplateSampleDataPayload(false, "A Template Store problem occurred. Please check the logs.", "", false, "");
                }
            }else {
                // The client-supplied full path must lie within the configured templates source;
                // otherwise the request is refused before the file is read.
                if(!isInTemplatesSource(new File(templateFullPath))) {
                    log.log(Level.SEVERE, "Template is not within the templates source area:[" + templateFullPath + "]");
                    return new TemplateSampleDataPayload(false, "Unable to read the template.", "", false, "");
                }
                long templateLastCached = store.getTemplateStoredTime(tid);
                // A stored time of -1 marks a template that is not in the cache yet, so it is
                // loaded unconditionally.
                if(templateLastCached == -1) {
                    // new template
                    log.info("Loading NEW template into cache");
                    TemplateSampleDataPayload result = loadTemplate(tid, new File(templateFullPath));
                    if(result != null && !result.valid) { return result; }
                }else {
                    // potentially update
                    File f = new File(templateFullPath);
                    // A cached template is reloaded only when the file is readable and modified
                    // after it was cached; for example, a file modified at 2000 against a cached
                    // time of 1500 is reloaded.
                    if(f.canRead() && f.lastModified() > templateLastCached) {
                        log.info("Loading UPDATED template into cache");
                        TemplateSampleDataPayload result = loadTemplate(tid, new File(templateFullPath));
                        if(result != null && !result.valid) { return result; }
                    }
                }
            }
            
            final StringBuilder sb = new StringBuilder();
            if(jsonFormat) {
                createSampleJSONDataForTemplate(tid, sb);
            }else { //XML
                createSampleXMLDataForTemplate(tid, sb);
            }
            // The template analysis is read after the structure is extracted, and its first error,
            // if any, is sent back alongside the sample data.
            final String error = getTemplateErrors(tid);
            return new TemplateSampleDataPayload(true, null, sb.toString(), error != null, error);
        } catch (TemplateNotFoundException e) {
            // Raised when the template structure is not in the store yet, hence the advice to
            // render the template once first.
            return new TemplateSampleDataPayload(false, "Please use the Test to render the template first, then try again", "", false, "");
        } catch (TemplateStoreException e) {
            log.log(Level.SEVERE, "Unable to read template structure", e);
            return new TemplateSampleDataPayload(false, "A Template Store problem occurred. Please check the logs.", "", false, "");
        }
    }

    /**
     * Checks that a file sits in or under the templates source from the current preferences. A
     * null source is replaced so the File constructor still gets a string, and a path that cannot
     * be resolved is refused by returning false.
     */
    private static boolean isInTemplatesSource(File file) {
        String source = WebServerPreferencesStore.getPrefs().getTemplatesSource();
        try {
            return dirIsContained(file, new File(source == null ? "" : source));
        } catch (IOException e) {
            log.log(Level.WARNING, "Cannot resolve template path", e);
            return false;
        }
    }

    /**
     * Stores the template file in the template store; returns null on success and an invalid
     * payload on I/O, conversion or no-converter failures, so callers return early only when the
     * payload is not valid.
     */
    private TemplateSampleDataPayload loadTemplate(
            TemplateIdentifier tid,
            File template) throws TemplateStoreException {
        try {
            StoreHelper.storeTemplate(tid, template,TemplateStoreFactory.getStore());
        }catch(IOException e) {
            log.log(Level.SEVERE, "Unable to load the template", e);
            return new TemplateSampleDataPayload(false, "A Template Store problem occurred. Please check the logs.", "", false, "");
        } catch (ConversionException e) {
            log.log(Level.SEVERE, "Unable to load the template", e);
            return new TemplateSampleDataPayload(false, "A Template Store problem occurred. Please check the logs.", "", false, "");
        } catch (NoConvertersRunningException e) {
            log.log(Level.SEVERE, "Unable to load the template", e);
            return new TemplateSampleDataPayload(false, "A Template Store problem occurred. Please check the logs.", "", false, "");
        }
        return null;
    }

    /**
     * Walks the stored template structure with a JSON dummy-data processor and appends the
     * generated text to sb.
     */
    private static void createSampleJSONDataForTemplate(
            TemplateIdentifier templateId,
            StringBuilder sb) throws TemplateNotFoundException, TemplateStoreException {
        JSONDummyDataTemplateStructureProcessor json = new JSONDummyDataTemplateStructureProcessor();
        TemplateStructureExtractor.process(json,templateId);
        sb.append(json.toString());
    }

    /**
     * Same walk as the JSON variant, but the processor emits dummy XML, appended to sb.
     */
    private static void createSampleXMLDataForTemplate(
            TemplateIdentifier templateId,
            StringBuilder sb) throws TemplateNotFoundException, TemplateStoreException {
        XMLDummyDataTemplateStructureProcessor json = new XMLDummyDataTemplateStructureProcessor();
        TemplateStructureExtractor.process(json,templateId);
        sb.append(json.toString());
    }
    
    /**
     * Returns the message of the first template error from the stored analysis, or null when there
     * is no analysis or no error messages. An IOException from the store is wrapped as a
     * TemplateStoreException.
     */
    private static String getTemplateErrors(TemplateIdentifier templateId) throws TemplateNotFoundException, TemplateStoreException {
        String result = null;
        TemplateStore store = TemplateStoreFactory.getStore();
        TemplateAnalysis analysis;
        try {
            analysis = store.getTemplateAnalysis(templateId);
        } catch (IOException e) {
            throw new TemplateStoreException(e);
        }
        if(analysis != null 
                && analysis.hasTemplateErrors() 
                && analysis.getTemplateErrorMessages() != null
                && analysis.getTemplateErrorMessages().length > 0) {

            // only the first error message is reported
            MessageAndSuggestions firstMsgAndSugg = analysis.getTemplateErrorMessages()[0];
            String errorMessage = firstMsgAndSugg.getMessage();
            
            result =  errorMessage;
        }
        return result;
    }

    /**
     * Forwards a test render to RenderInvoker with the current HTTP session, turning URL and I/O
     * failures into a RenderResultBean that carries an error message instead of throwing.
     */
    public RenderResultBean render(String baseUrl, 
                                   final String templatePath,
                                   List<String> formats,
                                   String data, 
                                   String emailAddr, 
                                   String accessKey,
                                   boolean devMode) {
        log.log(Level.FINE,"render request via:"+baseUrl);
        
        // The full URL override wins over the hostname override; without either, the
        // client-supplied baseUrl is used unchanged.
        if(!StringUtilities.isEmpty(DMProperties.getString(PROP_TORNADO_SERVER_RENDER_URL))) {
            baseUrl = DMProperties.getString(PROP_TORNADO_SERVER_RENDER_URL).trim();
            log.log(Level.FINE,"Render Url override in place:" + baseUrl);
        }else 
        if(!StringUtilities.isEmpty(DMProperties.getString(PROP_TORNADO_SERVER_RENDER_HOST))) {
            // Rebuilds the base URL from the current request, so scheme, port and context path are
            // kept and only the host changes.
            baseUrl = getBaseUrl(DMProperties.getString(PROP_TORNADO_SERVER_RENDER_HOST).trim());
            log.log(Level.FINE,"Render hostname override in place:" + baseUrl);
        }
        log.log(Level.FINE,"Render via url:" + baseUrl);
        
        RenderResultBean result;
        try {
        	final HttpServletRequest req = getThreadLocalRequest();
        	// getSession creates a session when none exists, so RenderInvoker always receives one.
        	final HttpSession session = req.getSession();
            result = RenderInvoker.render(baseUrl, templatePath, formats, data, emailAddr, accessKey, devMode, session);
        } catch (MalformedURLException e) {
            log.log(Level.SEVERE, "Unable to render:",e);
            result = new RenderResultBean().setErrorMessage("Unable to render:"+e.getMessage());
        } catch (IOException e) {
            log.log(Level.SEVERE, "Unable to render:",e);
            result = new RenderResultBean().setErrorMessage("Unable to render:"+e.getMessage());
        }
        
        if(log.isLoggable(Level.FINE)) {
            log.log(Level.FINE,"RENDER:"+templatePath);
        }
        // The data payload is logged only when INFO logging is on and TornadoParams.PARAM_LOG_DATA
        // is true.
        if(log.isLoggable(Level.INFO) && TornadoParams.getBoolean(TornadoParams.PARAM_LOG_DATA, log)){
            log.info("data:" + data);
        }
        
        return result;
    }

    /**
     * Any key is accepted when no access key is configured; otherwise the key must equal the
     * configured one exactly, so a null key fails.
     */
    private final boolean validateAccessKey(final String key) {
        boolean valid = true;
        WebServerPreferences prefs = WebServerPreferencesStore.getPrefs();
        String configuredKey = prefs.getAccessKey();
        
        if(!StringUtilities.isEmpty(configuredKey)) {
            valid = configuredKey.equals(key);
        }
        return valid;
    }

    /**
     * Reports false when no store exists yet; otherwise the store is cast to
     * FetchOnDemandTemplateStore and asked whether it keeps templates remotely.
     */
    private final boolean remoteTemplateStoreConfigured() {
        boolean isRemote = false;
        TemplateStore store = WebServerContext.getTemplateStore();
        if(store != null) {
            isRemote = ((FetchOnDemandTemplateStore)store).isRemoteStorage();
        }
        return isRemote;
    }
}
