/*
 * Supplies the server context for a standalone deployment that serves one synthetic account
 * environment instead of looking accounts up. The environment is rebuilt from an optional access
 * key and a semicolon-separated whitelist system property, both at construction and on each
 * updateAccessKey call. Every environment and access-key lookup answers from that one shared
 * field. The template store is injected afterwards through setTemplateStore and must be set before
 * getImageSupplier is called, since that method reads the store's image adaptor. Most account,
 * plan, permission and event methods return fixed values or null, or do nothing.
 */
package com.lanrarix.webserver.server.config;

import com.lanrarix.service.account.Account;
import com.lanrarix.service.account.environment.AccessCheckedAccountEnvironment;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.environment.AccountEnvironmentPerformanceProfile;
import com.lanrarix.service.account.environment.accesskey.AccountEnvironmentAccessKey;
import com.lanrarix.service.account.environment.concurrency.ConverterSemaphore;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.service.account.plan.AccountProductPlan;
import com.lanrarix.service.account.plan.ProductPlan;
import com.lanrarix.service.account.setting.AccountSettings;
import com.lanrarix.service.data.AuditInfo;
import com.lanrarix.service.user.AuthenticatedUser;
import com.lanrarix.service.user.User;
import com.lanrarix.service.user.permission.PermissionCheckResult;
import com.lanrarix.service.user.permission.RequestPermissionsRequired;
import com.lanrarix.service.user.permission.RequestSource;
import com.lanrarix.service.user.permission.RequestTarget;
import com.lanrarix.service.vendor.VendorProduct;
import com.lanrarix.template.population.ImageSupplier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.ServerContext;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.rest.RestUtils;
import com.lanrarix.web.service.util.DataMasking;
import com.lanrarix.webserver.server.templates.store.TornadoImageSupplier;
import com.lanrarix.webserver.server.templates.store.TornadoTemplateStore;

import jakarta.ws.rs.core.HttpHeaders;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class TornadoWebServerContext implements ServerContext {

    private static final Logger log = LogManager.getLogger(TornadoWebServerContext.class);

    /**
     * Read by getViableEnvironment each time the environment is built, so a change to the property
     * takes effect only at the next rebuild.
     */
    private static final String PROPERTY_EXTERNAL_RESOURCES_WHITELIST =
            "lanrarix.external.resources.whitelist";

    private final boolean emailEnabled;
    /**
     * Passed to every TornadoImageSupplier that getImageSupplier creates.
     */
    private final File imageCacheDir;

    /**
     * Replaced as a whole by updateAccessKey rather than modified in place.
     */
    private AccountEnvironment env;
    /**
     * Null until setTemplateStore runs; getTemplateStore returns it as is.
     */
    private TornadoTemplateStore templateStore;

    public TornadoWebServerContext(boolean emailEnabled,
                                   String accessKey, File imageCacheDir) {
        this.emailEnabled = emailEnabled;
        // Builds the environment immediately, so the whitelist property must already be set when
        // the context is constructed.
        this.env = getViableEnvironment(accessKey);
        this.imageCacheDir = imageCacheDir;
    }

    /**
     * Casts the global WebServerContext instance, which throws ClassCastException if that instance
     * is some other ServerContext type.
     */
    public static TornadoWebServerContext getInstance() {
        return (TornadoWebServerContext) WebServerContext.getInstance();
    }

    /**
     * Creates a fresh environment on each call. A null or empty key leaves the access-key list
     * null, which getAccountEnvironment(String) treats as no key required; otherwise the list
     * holds one AccountEnvironmentAccessKey wrapping the given key.
     */
    private static AccountEnvironment getViableEnvironment(String accessKey) {
        List<AccountEnvironmentAccessKey> accessKeyList = null;
        if (!StringUtilities.isEmpty(accessKey)) {
            AccountEnvironmentAccessKey accessKeyObj =
                    new AccountEnvironmentAccessKey(0L, 0L, accessKey, "tornadokey",
                            System.currentTimeMillis(), false, null, new AuditInfo(null, null));
            accessKeyList = new ArrayList<>();
            accessKeyList.add(accessKeyObj);
        }

        // The whitelist comes from the system property through processUrlResources, so an unset or
        // empty property gives null rather than an empty array.
        return new AccountEnvironment(
                0L,
                0L,
                "0",
                "Tornado Environment",
                null,
                new Date(),
                false,
                null,
                null,
                processUrlResources(System.getProperty(PROPERTY_EXTERNAL_RESOURCES_WHITELIST)),
                false,
                true,
                null,
                null,
                -1L,
                false,
                (short) 0,
                null,
                AccountEnvironmentPerformanceProfile.PRODUCTION,
                accessKeyList,
                null,
                0L,
                new AuditInfo(null, null)
        );
    }

    /**
     * Rebuilds the whole environment, which also re-reads the whitelist property.
     */
    public void updateAccessKey(String accessKey) {
        this.env = getViableEnvironment(accessKey);
    }

    @Override
    public boolean isCloud() {
        return false;
    }

    @Override
    public boolean isEmailEnabled() {
        return this.emailEnabled;
    }

    @Override
    public TemplateStore getTemplateStore() {
        return this.templateStore;
    }

    @Override
    public ImageSupplier getImageSupplier(boolean missingImagesFatal, AccountEnvironment accountEnv) {
        // A new supplier is made per call and accountEnv is ignored; templateStore must already be
        // set, or the getAdapter call fails with a NullPointerException.
        try {
            ImageSupplier tornadoImageSupplier = new TornadoImageSupplier(this.imageCacheDir,
                    this.templateStore.getAdapter().getImageAdaptor(), missingImagesFatal);
            return tornadoImageSupplier;
        } catch (ImageSupplier.ImageSupplierException e) {
            log.error("Unable to initialize the image supplier", e);
            throw new RuntimeException("Unable to initialize the image supplier:" + e.getMessage());
        }
    }

    @Override
    public String getHostnameFriendly() {
        return "Tornado";
    }

    public void setTemplateStore(TornadoTemplateStore store) {
        this.templateStore = store;
    }

    /**
     * Fixed answers for this context: no infrastructure storage, no admins and no product plans.
     */
    @Override
    public boolean lanrarixInfrastructureStoragePermitted(AccountEnvironment accountEnv) {
        return false;
    }

    @Override
    public boolean isLanrarixAdmin(User user) {
        return false;
    }

    @Override
    public ProductPlan getProductPlan(long planId) {
        return null;
    }

    /**
     * With no key list configured, every key, including null, is accepted. Otherwise the
     * environment must find the key; a miss calls RestUtils.timePenalty and returns a rejection
     * carrying "Invalid accessKey".
     */
    @Override
    public AccessCheckedAccountEnvironment getAccountEnvironment(String accessKey) {
        AccessCheckedAccountEnvironment result = null;
        AccountEnvironment foundEnv = null;
        if (this.env.getAccessKeys() == null) {
            foundEnv = this.env;
        } else if (this.env.getAccessKey(accessKey) != null) {
            foundEnv = this.env;
        }
        if (foundEnv == null) {
            RestUtils.timePenalty();
            result = new AccessCheckedAccountEnvironment(false, "Invalid accessKey", true);
        } else {
            result = new AccessCheckedAccountEnvironment(foundEnv);
        }
        return result;
    }

    @Override
    public AccountEnvironment getAccountEnvironment(Long id) {
        // The id is ignored; every lookup returns the single environment.
        return this.env;
    }

    @Override
    public List<AccountEnvironment> getAccountEnvironments(long accountId) {
        // A fixed-size one-element list for any accountId; adding to it throws
        // UnsupportedOperationException.
        return Arrays.asList(this.env);
    }

    @Override
    public Account getAccount(long accountId) {
        // Builds a new Account per call carrying the given id; the plain-text prefix and suffix
        // come from system properties read at call time and are null when unset.
        return new Account(accountId, "account1", 0L, new Date(), false,
                null, System.getProperty("lanrarix.analyzer.field.plainText.prefix"),
                System.getProperty("lanrarix.analyzer.field.plainText.suffix"),
                "no@email.addr", "1", null, (short) 0, false, null,
                new AccountSettings(), new AuditInfo());
    }

    @Override
    public AuthenticatedUser getUserById(long id) {
        // Every id gets a newly built AuthenticatedUser with the same arguments.
        return new AuthenticatedUser(true, null, false);
    }

    @Override
    public AccountEnvironmentAccessKey getAccountEnvironmentAccessKeyById(long id) {
        // Returns null when no key is configured; otherwise the lookup is delegated to the
        // environment.
        if (this.env.getAccessKeys() == null) {
            return null;
        }
        return this.env.getAccessKeyById(id);
    }

    @Override
    public AccountProductPlan getAccountProductPlanByAccountEnvironmentId(long accountEnvId) {
        return null;
    }

    @Override
    public boolean isAccountExpired(long accountId) {
        return false;
    }

    @Override
    public boolean isAccountExpired(Account account) {
        return false;
    }

    @Override
    public VendorProduct getVendorProduct(Long vendorProductId) {
        return null;
    }

    /**
     * Event publishing and key-use recording have empty bodies here, so nothing is sent or stored.
     */
    @Override
    public void publishImageChanged(String path) {
    }

    @Override
    public void publishImagesChanged(List<String> paths) {
    }

    @Override
    public void publishBadTemplateRender(long userId, String templatePath, String templateMd5, String serverName) {
    }

    @Override
    public void publishAWSEmailSent(String messageId, Long userId) {
    }

    @Override
    public void recordAccessKeyUse(AccountEnvironment accountEnvironment, String accessKey) {
    }

    @Override
    public PermissionCheckResult hasAccountPermission(RequestSource source, RequestPermissionsRequired permissions,
                                                      RequestTarget target) {
        // The permission checks return null instead of a PermissionCheckResult.
        return null;
    }

    @Override
    public PermissionCheckResult hasEnvironmentPermission(RequestSource source,
                                                          RequestPermissionsRequired permissions, RequestTarget target) {
        return null;
    }

    @Override
    public boolean isUserConsoleAccessKey(String consoleKey) {
        return false;
    }

    @Override
    public PermissionCheckResult checkUserConsoleCallToPublicEndpoint(String consoleKey,
                                                                      RequestPermissionsRequired permissions, String errorMessagePrefix, Logger log) {
        return null;
    }

    @Override
    public PermissionCheckResult hasSelfPermission(RequestSource source, RequestTarget target) {
        return null;
    }

    /**
     * Splits on semicolons: "a.com;b.com" gives two entries, "a.com;;b.com" keeps an empty middle
     * entry, and String.split drops trailing empty entries; null or empty input gives null.
     */
    private static String[] processUrlResources(String resources) {
        if (StringUtilities.isEmpty(resources)) {
            return null;
        }
        return resources.split(";");
    }

    @Override
    public String maskData(String data) {
        return DataMasking.maskData(data);
    }

    @Override
    public String maskData(String data, DataMasking.MaskType maskType) {
        return DataMasking.maskData(data, maskType);
    }

    @Override
    public ConverterSemaphore acquireConverter(AccountEnvironment accountEnv,
                                               AccountEnvironmentError.ApplicationArea appArea)
            throws InterruptedException {
        // Returns the shared no-action semaphore without waiting, so this body never throws the
        // declared InterruptedException.
        return ConverterSemaphore.NO_ACTION_SEMAPHORE;
    }

    /**
     * Does nothing; first API renders are not captured in this context.
     */
    @Override
    public void captureFirstAPIRender(String accessKey, AccountEnvironment accountEnv, HttpHeaders headers) {
    }
}
