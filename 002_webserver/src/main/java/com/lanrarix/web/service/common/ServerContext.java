/*
 * Interface through which web services reach server-wide facilities without knowing how the server
 * provides them. It covers lookups of accounts, environments, keys, users, plans and vendor
 * products, as well as permission checks, event publishing, data masking and converter permits.
 * Every method is abstract, so each behaviour comes from the implementing server.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.service.account.Account;
import com.lanrarix.service.account.environment.AccessCheckedAccountEnvironment;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.environment.accesskey.AccountEnvironmentAccessKey;
import com.lanrarix.service.account.environment.concurrency.ConverterSemaphore;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.service.account.plan.AccountProductPlan;
import com.lanrarix.service.account.plan.ProductPlan;
import com.lanrarix.service.user.AuthenticatedUser;
import com.lanrarix.service.user.User;
import com.lanrarix.service.user.permission.PermissionCheckResult;
import com.lanrarix.service.user.permission.RequestPermissionsRequired;
import com.lanrarix.service.user.permission.RequestSource;
import com.lanrarix.service.user.permission.RequestTarget;
import com.lanrarix.service.vendor.VendorProduct;
import com.lanrarix.template.population.ImageSupplier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.util.DataMasking;

import jakarta.ws.rs.core.HttpHeaders;

import java.util.List;

/**
 * What the web services need from the server they run in: the template store and images, the
 * account environment behind an access key, converters, mail, permissions and notifications.
 */
public interface ServerContext {

    boolean isCloud();

    boolean isEmailEnabled();

    TemplateStore getTemplateStore();

    /**
     * Takes the environment of the render and whether an image that cannot be supplied should fail
     * it.
     */
    ImageSupplier getImageSupplier(boolean missingImagesFatal, AccountEnvironment accountEnv);

    String getHostnameFriendly();

    boolean lanrarixInfrastructureStoragePermitted(AccountEnvironment accountEnv);

    boolean isLanrarixAdmin(User user);

    ProductPlan getProductPlan(long planId);

    /**
     * Checks the access key; the result holds either the environment with access granted or a
     * message giving the reason for refusal.
     */
    AccessCheckedAccountEnvironment getAccountEnvironment(String accessKey);

    /**
     * Looks an environment up by id, with no access-key check.
     */
    AccountEnvironment getAccountEnvironment(Long id);

    List<AccountEnvironment> getAccountEnvironments(long accountId);

    Account getAccount(long accountId);

    AuthenticatedUser getUserById(long id);

    AccountEnvironmentAccessKey getAccountEnvironmentAccessKeyById(long id);

    AccountProductPlan getAccountProductPlanByAccountEnvironmentId(long accountEnvId);

    /**
     * The two overloads take either the account id or an already loaded Account.
     */
    boolean isAccountExpired(long accountId);

    boolean isAccountExpired(Account account);

    VendorProduct getVendorProduct(Long vendorProductId);

    /**
     * The publish methods report events; publishImagesChanged covers several image paths in one
     * call.
     */
    void publishImageChanged(String path);

    void publishImagesChanged(List<String> paths);

    void publishBadTemplateRender(long userId, String templatePath, String templateMd5, String serverName);

    void publishAWSEmailSent(String messageId, Long userId);

    void recordAccessKeyUse(AccountEnvironment accountEnvironment, String accessKey);

    /**
     * Each permission check takes who asks, which permissions are needed and what is targeted, and
     * answers with a PermissionCheckResult.
     */
    PermissionCheckResult hasAccountPermission(RequestSource source, RequestPermissionsRequired permissions,
                                               RequestTarget target);

    PermissionCheckResult hasEnvironmentPermission(RequestSource source, RequestPermissionsRequired permissions,
                                                   RequestTarget target);

    boolean isUserConsoleAccessKey(String consoleKey);

    /**
     * Checks a user-console key that is calling a public endpoint against the required
     * permissions.
     */
    PermissionCheckResult checkUserConsoleCallToPublicEndpoint(String consoleKey,
                                                               RequestPermissionsRequired permissions,
                                                               String errorMessagePrefix, Logger log);

    PermissionCheckResult hasSelfPermission(RequestSource source, RequestTarget target);

    String maskData(String data);

    /**
     * This overload chooses the masking type from DataMasking.MaskType.
     */
    String maskData(String data, DataMasking.MaskType maskType);

    /**
     * Returns a permit that the caller releases once the render is done. The InterruptedException
     * means the call may wait for a converter; NO_ACTION_SEMAPHORE is a permit that limits
     * nothing.
     */
    ConverterSemaphore acquireConverter(AccountEnvironment accountEnv,
                                        AccountEnvironmentError.ApplicationArea appArea)
            throws InterruptedException;

    /**
     * Receives the access key, the environment and the HTTP headers of an API render.
     */
    void captureFirstAPIRender(String accessKey, AccountEnvironment accountEnv, HttpHeaders headers);
}
