/*
 * Serves templates from a remote or local source by keeping a converted copy in a delegate
 * template store and refreshing it on demand. getTemplate first calls ensureDownloaded. At most
 * once per check period per path, that compares the remote file's modification time, and
 * optionally its MD5, with the stored copy. When the copy is stale or absent, it is downloaded and
 * stored through StoreHelper under an escalated write lock. Two static maps keyed by full path
 * hold the last remote-check time and the last local update time; the latter lets a thread that
 * waited for the write lock skip a refresh another thread has just finished. Listing and streaming
 * go to the adapter rather than the delegate.
 */
package com.lanrarix.webserver.server.templates.store;

import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.StoreHelper;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.properties.PropertiesProvider;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.rest.template.lock.TemplateLock;
import com.lanrarix.web.service.rest.template.lock.TemplateLockException;
import com.lanrarix.web.service.rest.template.lock.TemplateLockRegistry;
import com.lanrarix.web.service.rest.template.lock.TemplateWriteLockEscalationHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A template store that supports fetch on demand. This template store keeps an cache of the actual
 * contents of a template on a per template basis.
 */
public class TornadoTemplateStore implements FetchOnDemandTemplateStore {

  private static final Logger log = LogManager.getLogger(TornadoTemplateStore.class);

  /** When each template file was last checked against the remote. */
  private static Map<String, Long> TEMPLATE_REMOTE_CHECK_TIMES = Collections
      .synchronizedMap(new HashMap<String, Long>());

  /** When each template file was last checked/updated local. */
  private static Map<String, Long> TEMPLATE_LOCAL_UPDATE_TIMES = Collections
      .synchronizedMap(new HashMap<String, Long>());

  /**
   * Property to enable comparing checksums to ensure template version is up to date.
   */
  private static final String PROPERTY_COMPARE_WITH_CHECKSUM =
      "template.store.fetchOnDemand.compareWithChecksum";

  /** If true, checksum of files determine template version. */
  private final boolean compareWithChecksum = ServiceProperties.getBoolean(
      PROPERTY_COMPARE_WITH_CHECKSUM, false);

  /**
   * Milliseconds; a value below 1 turns off throttling, so every ensureDownloaded call asks the
   * remote.
   */
  private final long templateRemoteCheckDuration = ServiceProperties.getLong(
      "template.store.remote.checkPeriod", 1000L);

  private final FetchOnDemandTemplateStoreAdapter adapter;
  /**
   * Holds the converted local copies; all reads and writes of template content go through it.
   */
  private final TemplateStore localHostTemplateStore;

  public TornadoTemplateStore(FetchOnDemandTemplateStoreAdapter adapter, TemplateStore delegateStore) {
    this.adapter = adapter;
    this.localHostTemplateStore = delegateStore;
  }

  /**
   * @see com.lanrarix.template.store.TemplateStore#getTemplate(
   *      com.lanrarix.template.store.TemplateIdentifier)
   */
  @Override
  public Template getTemplate(TemplateIdentifier templateId) throws IOException,
      TemplateNotFoundException, TemplateStoreException {
    // Rejected before any lock or remote call is made.
    if (templateId == null)
      throw new NullPointerException("templateId cannot be null");
    boolean readLockObtained = false;
    try {
      // ensureDownloaded takes and releases its own read lock; the read lock for the fetch below
      // is taken only after the refresh has finished.
      ensureDownloaded(templateId);
      TemplateLock.readLock(templateId);
      readLockObtained = true;
      return localHostTemplateStore.getTemplate(templateId);
    } catch (TemplateNotFoundException e) {
      try {
        // Reached when the remote is gone or the delegate has no copy. The delegate copy is
        // removed under a write lock, escalated from the read lock when one is held. Recording the
        // time makes any refresh that began waiting before this deletion treat the template as
        // already updated.
        TemplateWriteLockEscalationHelper lockEscalation = null;
        try {
          lockEscalation = TemplateWriteLockEscalationHelper.writeLock(templateId);
          localHostTemplateStore.deleteTemplate(templateId);
          TEMPLATE_LOCAL_UPDATE_TIMES.put(templateId.getFullPath(), System.currentTimeMillis());
        } finally {
          TemplateWriteLockEscalationHelper.revert(lockEscalation);
        }
      } catch (Exception e2) {
        // Failures while deleting are only logged; callers always receive the original not-found
        // exception.
        log.warn("Error deleting template", e2);
      }
      throw e;
    } catch (TemplateLockException e) {
      String msg = "Unable to get rad lock for template [" + templateId + "]";
      log.error(msg, e);
      throw new TemplateStoreException(msg, e);
    } finally {
      // An unlock failure throws from finally, which replaces any return value or exception from
      // the try block.
      if (readLockObtained) {
        try {
          TemplateLock.readUnLock(templateId);
        } catch (TemplateLockException e) {
          String msg = "Unable to manage lock for template [" + templateId + "]";
          log.error(msg, e);
          throw new TemplateStoreException(msg, e);
        }
      }
    }
  }

  /**
   * Ensure that the local cached template is up to date.
   * 
   * @param templateId the identifier of the template to ensure up to date.
   * @throws IOException if an error occurs obtaining the template.
   * @throws TemplateNotFoundException
   * @throws TemplateStoreException
   */
  @Override
  public void ensureDownloaded(TemplateIdentifier templateId) throws TemplateNotFoundException,
      TemplateStoreException, IOException {
    boolean lockObtained = false;
    try {
      TemplateLock.readLock(templateId);
      lockObtained = true;
      Long lastCheck =
          templateRemoteCheckDuration < 1 ? null : TEMPLATE_REMOTE_CHECK_TIMES.get(templateId
              .getFullPath());
      // With a period of 1000 and a last check at 5000, calls before 6000 skip the remote; a call
      // at 6001 checks again.
      if (lastCheck == null || lastCheck < System.currentTimeMillis() - templateRemoteCheckDuration) {
        try {
          if (log.isDebugEnabled()) {
            log.debug("checking source template for changes:" + templateId.getFullPath());
          }
          FetchOnDemandFileDetails remoteTemplateDetails =
              adapter.getTemplateDetails(templateIdToPath(templateId), compareWithChecksum);
          if (!localTemplateUpToDate(templateId, localHostTemplateStore, remoteTemplateDetails)) {
            if (log.isDebugEnabled()) {
              log.debug("Source template changed:" + templateId.getFullPath());
            }
            try {
              // ConversionException and NoConvertersRunningException from the download are wrapped
              // as TemplateStoreException.
              downloadAndRegisterTemplate(templateId, remoteTemplateDetails);
            } catch (ConversionException e) {
              throw new TemplateStoreException("The template is not valid", e);
            } catch (NoConvertersRunningException e) {
              throw new TemplateStoreException("Lanrarix is not running - no converters found");
            }
          } else {
            if (log.isDebugEnabled()) {
              log.debug("no changes:" + templateId.getFullPath());
            }
          }
        } finally {
          // This is recorded in finally, so a failed check or download also starts a new period,
          // and the next attempt waits for it to pass.
          TEMPLATE_REMOTE_CHECK_TIMES.put(templateId.getFullPath(), System.currentTimeMillis());
        }
      }
    } catch (TemplateLockException e) {
      String msg = "Unable to manage lock for template [" + templateId + "]";
      log.error(msg, e);
      throw new TemplateStoreException(msg, e);
    } finally {
      if (lockObtained) {
        try {
          TemplateLock.readUnLock(templateId);
        } catch (TemplateLockException e) {
          String msg = "Unable to manage lock for template [" + templateId + "]";
          log.error(msg, e);
          throw new TemplateStoreException(msg, e);
        }
      }
    }
  }

  /**
   * @see com.lanrarix.template.store.TemplateStore#storeTemplate(
   *      com.lanrarix.template.store.TemplateIdentifier, java.io.InputStream, java.lang.Long,
   *      java.io.InputStream, com.lanrarix.template.analysis.TemplateAnalysis,
   *      java.io.InputStream, boolean, boolean, java.lang.String, java.lang.String, boolean,
   *      com.lanrarix.util.properties.PropertiesProvider)
   */
  @Override
  public TemplateDetails storeTemplate(TemplateIdentifier templateId, InputStream origTemplateSource,
      Long origTemplateLastModified, InputStream workingTemplateSource,
      TemplateAnalysis analysis, InputStream thumbnail, boolean overwrite,
      boolean templateErrorsFatal, String plainTextFieldPrefix, String plainTextFieldSuffix,
      boolean allowPaddedFields, PropertiesProvider propertyOverrides) throws IOException,
      TemplateAlreadyExistsException, TemplateStoreException {
    boolean lockObtained = false;
    try {
      // An exclusive lock is held for the whole store, so no reader sees a half-written copy.
      TemplateLock.writeLock(templateId);
      lockObtained = true;
      // Only the delegate is written: neither the remote nor the update-time map changes. A later
      // ensureDownloaded replaces this copy whenever the remote modification time differs from the
      // stored original one.
      return localHostTemplateStore.storeTemplate(templateId, origTemplateSource,
          origTemplateLastModified, workingTemplateSource, analysis, thumbnail, overwrite,
          templateErrorsFatal, plainTextFieldPrefix, plainTextFieldSuffix, allowPaddedFields,
          propertyOverrides);
    } catch (TemplateLockException e) {
      String msg = "Unable to manage lock for template [" + templateId + "]";
      log.error(msg, e);
      throw new TemplateStoreException(msg, e);
    } finally {
      if (lockObtained) {
        try {
          TemplateLock.writeUnLock(templateId);
        } catch (TemplateLockException e) {
          String msg = "Unable to manage lock for template [" + templateId + "]";
          log.error(msg, e);
          throw new TemplateStoreException(msg, e);
        }
      }
    }
  }

  public TemplateDetails[] findByContext(TemplateContext templateContext, boolean includeSubContexts)
      throws IOException, TemplateStoreException {
    List<TemplateDetails> details = new ArrayList<TemplateDetails>();
    // The list comes from the adapter, so templates that have never been downloaded are included.
    FetchOnDemandFileDetails[] remoteTemplates = adapter.listTemplates();
    // Both sides are normalised before comparing. With wanted "a/b" and sub-contexts included,
    // "a/b" and "a/b/c" match but "a/bc" does not, because of the appended "/".
    String wanted = TemplateContext.normalise(templateContext);
    for (FetchOnDemandFileDetails rt : remoteTemplates) {
      TemplateIdentifier id = TemplateIdentifier.fromPath(rt.path());
      String context = TemplateContext.normalise(id.getContext());
      // A null context is the root, so a null context with its sub-contexts lists every template.
      if (isTemplate(rt.path()) && (context.equals(wanted)
          || (includeSubContexts && (wanted.isEmpty() || context.startsWith(wanted + "/"))))) {
        // Only the identifier and the remote modification time are known here; the other numeric
        // fields are zero and the rest null.
        details.add(new TemplateDetails(id, 0l, rt.lastModified(), 0l, 0l, null, null));
      }
    }
    // Sorted case-insensitively by full path, so "a/y" comes before "B/x".
    Collections.sort(details, new Comparator<TemplateDetails>() {
      @Override
      public int compare(TemplateDetails o1, TemplateDetails o2) {
        String p1 = o1.getFullPath().toLowerCase();
        String p2 = o2.getFullPath().toLowerCase();
        return p1.compareTo(p2);
      }
    });
    TemplateDetails[] result = new TemplateDetails[details.size()];
    details.toArray(result);
    return result;
  }

  @Override
  public void sendTemplateTo(TemplateIdentifier templateId, OutputStream out) throws IOException,
      TemplateNotFoundException {
    // A non-null file means the adapter has the template on this host, so it is streamed directly
    // under a read lock; otherwise the template is downloaded to a temporary file.
    File localTemplateFile = adapter.getLocalTemplateFile(templateIdToPath(templateId));
    if (localTemplateFile != null) {
      boolean lockObtained = false;
      try {
        TemplateLock.readLock(templateId);
        lockObtained = true;
        FileUtilities.streamOut(localTemplateFile, out);
      } catch (TemplateLockException e) {
        String msg = "Unable to manage lock for template [" + templateId + "]";
        log.error(msg, e);
        // Lock failures are reported as TemplateNotFoundException, because this method may throw
        // only that and IOException.
        throw new TemplateNotFoundException(msg, e);
      } finally {
        if (lockObtained) {
          try {
            TemplateLock.readUnLock(templateId);
          } catch (TemplateLockException e) {
            String msg = "Unable to manage lock for template [" + templateId + "]";
            log.error(msg, e);
            throw new TemplateNotFoundException(msg, e);
          }
        }
      }
    } else {
      // The temporary file is deleted in finally whether or not the download and copy succeed,
      // after its input stream has been closed.
      File tmpFile = File.createTempFile("dm_", ".tmp2");
      InputStream in = null;
      try {
        adapter.downloadTemplate(templateIdToPath(templateId), tmpFile);
        in = new FileInputStream(tmpFile);
        FileUtilities.streamOut(in, out, new byte[8192]);
      } finally {
        FileUtilities.close(in);
        tmpFile.delete();
      }
    }
  }

  /**
   * @see FetchOnDemandTemplateStore#isRemoteStorage()
   */
  @Override
  public boolean isRemoteStorage() {
    return adapter.isRemoteStorage();
  }

  /**
   * @see FetchOnDemandTemplateStore#getLocalTemplateFile(java.lang.String)
   */
  @Override
  public File getLocalTemplateFile(final String path) throws TemplateNotFoundException {
    // The lock is keyed by the identifier parsed from the path; the unlock parses the same path
    // again.
    final TemplateIdentifier templateId = TemplateIdentifier.fromPath(path);
    boolean lockObtained = false;
    try {
      TemplateLock.readLock(templateId);
      lockObtained = true;
      // Only a File reference is returned; the lock is released before the caller opens it.
      return adapter.getLocalTemplateFile(path);
    } catch (TemplateLockException e) {
      String msg = "Unable to manage lock for template [" + templateId + "]";
      log.error(msg, e);
      throw new TemplateNotFoundException(msg, e);
    } finally {
      if (lockObtained) {
        try {
          TemplateLock.readUnLock(TemplateIdentifier.fromPath(path));
        } catch (TemplateLockException e) {
          String msg = "Unable to manage lock for template [" + templateId + "]";
          log.error(msg, e);
          throw new TemplateNotFoundException(msg, e);
        }
      }
    }
  }

  public FetchOnDemandTemplateStoreAdapter getAdapter() {
    return adapter;
  }

  public InputStream getOriginalTemplate(TemplateIdentifier templateId) throws IOException,
      TemplateNotFoundException {
    throw new IllegalStateException("Not Implemented");
  }

  /**
   * @see com.lanrarix.template.store.TemplateStore#getTemplateAnalysis(
   *      com.lanrarix.template.store.TemplateIdentifier)
   */
  @Override
  public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier templateId) throws IOException,
      TemplateNotFoundException, TemplateStoreException {
    throw new IllegalStateException("Not Implmented");
  }

  /**
   * @see com.lanrarix.template.store.TemplateStore#getTemplateStoredTime(
   *      com.lanrarix.template.store.TemplateIdentifier)
   */
  @Override
  public long getTemplateStoredTime(TemplateIdentifier templateId) throws TemplateStoreException {
    throw new IllegalStateException("Not Implmented");
  }

  public void deleteAll() throws TemplateStoreException {
    throw new IllegalStateException("Not Implemented");
  }

  /**
   * @see com.lanrarix.template.store.TemplateStore#deleteTemplate(
   *      com.lanrarix.template.store.TemplateIdentifier)
   */
  @Override
  public void deleteTemplate(TemplateIdentifier templateId) throws TemplateStoreException {
    throw new IllegalStateException("Not Implemented");
  }

  public void deleteTemplates(TemplateContext context, boolean includeSubContexts)
      throws TemplateStoreException {
    throw new IllegalStateException("Not Implemented");
  }

  /**
   * Is the local cached version of the remote template up to date.
   * 
   * @param delegate the template store delegate managing this local copy.
   * @param remoteTemplate the template on the remote store.
   * @return false if local copy doesn't exist, or is older than remote.
   * @throws TemplateStoreException
   * @throws IOException
   */
  private boolean localTemplateUpToDate(TemplateIdentifier tid, TemplateStore delegate,
      FetchOnDemandFileDetails remoteTemplate) throws IOException, TemplateStoreException {
    // Precondition: the caller holds a read lock on this template. The check is skipped when the
    // lock system is disabled.
    if (TemplateLockRegistry.isSystemEnabled() && TemplateLock.getReadHoldCount(tid) == 0) {
      throw new TemplateStoreException("Read lock not held for template " + tid);
    }
    Template t = null;
    boolean localVersionUpToDate;
    try {
      try {
        // If the delegate has no copy, the TemplateNotFoundException below marks the template as
        // stale.
        t = delegate.getTemplate(tid);
        // Exact equality, so any difference triggers a download, even a remote that is older:
        // stored 1000 with remote 900 is stale.
        localVersionUpToDate = remoteTemplate.lastModified() == t.getDetails().getOriginalLastModified();
        if (localVersionUpToDate && compareWithChecksum) {
          TemplateAnalysis analysis = delegate.getTemplateAnalysis(tid);
          // With checksums enabled, a stored copy that has no analysis is treated as stale.
          if (analysis == null) {
            localVersionUpToDate = false;
          } else {
            String md5Hash = remoteTemplate.md5();
            String storeHash = analysis.getOriginalMD5();
            // The warning does not stop the comparison; the result of StringUtilities.equivalent
            // still decides.
            if (!StringUtilities.hasValue(md5Hash)) {
              log.warn(String.format(
                  "Remote template [%s] has no checksum value and compare via checksum is enabled.",
                  tid.getFullPath()));
            }
            localVersionUpToDate = StringUtilities.equivalent(md5Hash, storeHash);
          }
        }
      } catch (TemplateNotFoundException e) {
        localVersionUpToDate = false;
      }
    } finally {
      if (t != null) {
        // Only the details were needed, so the fetched template is cleaned up in finally,
        // including when an exception is thrown.
        t.cleanup();
      }
    }
    return localVersionUpToDate;
  }

  /**
   * Downloads the remote template and locally stores it.
   * 
   * @param templateId The identifier of the template to download.
   * @param remoteTemplateDetails the described identifier of the remote template.
   * @throws TemplateNotFoundException -- if the template does not exist.
   * @throws IOException -- if an io exception occurs.
   * @throws ConversionException -- if an error occurs converting the template.
   * @throws TemplateStoreException -- if an general store exception occurs.
   * @throws NoConvertersRunningException -- if the converters are not running.
   * @throws TemplateLockException
   */
  private void downloadAndRegisterTemplate(TemplateIdentifier templateId,
      FetchOnDemandFileDetails remoteTemplateDetails) throws TemplateNotFoundException, IOException,
      ConversionException, TemplateStoreException, NoConvertersRunningException,
      TemplateLockException {
    TemplateWriteLockEscalationHelper lockEscalation = null;
    try {
      // Taken before waiting for the write lock, so that updates finished by other threads during
      // the wait can be detected.
      long preLockTime = System.currentTimeMillis();
      lockEscalation = TemplateWriteLockEscalationHelper.writeLock(templateId);
      // check if another thread has updated the local template while this
      // one was waiting on the lock.
      Long templateLastChange = TEMPLATE_LOCAL_UPDATE_TIMES.get(templateId.getFullPath());
      // With preLockTime 5000, a recorded update at 5200 means another thread refreshed the
      // template during the wait, so this one skips. A record at 4000, or none, leads to a
      // download.
      if (templateLastChange == null || templateLastChange < preLockTime) {
        // update local template
        if (log.isDebugEnabled()) {
          log.debug("Updating local template:" + templateId.getFullPath());
        }
        File localTemplateFile = adapter.getLocalTemplateFile(templateIdToPath(templateId));
        if (localTemplateFile != null) {
          // A file the adapter holds locally is stored directly, without a temporary copy.
          StoreHelper.storeTemplate(templateId, localTemplateFile, localHostTemplateStore);
        } else {
          File tmpFile = File.createTempFile("dm_", ".tmpl");
          try {
            adapter.downloadTemplate(templateIdToPath(templateId), tmpFile);
            if (tmpFile != null && tmpFile.exists() && remoteTemplateDetails != null) {
              // give the downloaded copy the remote modification time
              tmpFile.setLastModified(remoteTemplateDetails.lastModified());
            }
            StoreHelper.storeTemplate(templateId, tmpFile, localHostTemplateStore);
          } finally {
            // The temporary file is deleted in finally after StoreHelper has stored it, including
            // when the download or store fails.
            tmpFile.delete();
          }
        }
        // Recorded only after a successful store; a failure leaves the previous time in place.
        TEMPLATE_LOCAL_UPDATE_TIMES.put(templateId.getFullPath(), System.currentTimeMillis());
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Local template already updated:" + templateId.getFullPath());
        }
      }
    } finally {
      // The escalation is reverted only when one was obtained.
      if (lockEscalation != null) {
        lockEscalation.revert();
      }
    }
  }

  private static String templateIdToPath(TemplateIdentifier templateId) {
    String path = templateId.getFullPath();
    // Turns "/ctx/a.docx" into "ctx/a.docx", the form used for every adapter call.
    while (path.startsWith("/")) {
      path = path.substring(1);
    }
    return path;
  }

  /**
   * Determine if the file is a template. <p/> This method does not call
   * {@link StringUtilities#hasValue(CharSequence)} with the name parameter. It assumes the name is
   * not null or trivial.
   * 
   * @param name the file to be tested.
   * @return true always
   */
  private static boolean isTemplate(String name) {
    return true;
  }

}
