/*
 * Turns template values that name a user image into input streams, reading the image from a local
 * folder or from a local cache that is kept in line with remote storage. getImage recognises
 * values wrapped in the user-image prefix and suffix, strips the wrapper and passes the path to
 * getImageStream. getImageStream normalises slashes, rejects parent-folder segments and opens the
 * file while holding a read lock. For remote storage, ensureCached checks each path against the
 * remote at most once per check period, using a map that all instances share. It downloads or
 * deletes the cached copy under an escalated write lock.
 */
package com.lanrarix.webserver.server.templates.store;

import com.lanrarix.template.population.ImageSupplier;
import com.lanrarix.template.population.ImageSupplierInfo;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.rest.image.lock.ImageLock;
import com.lanrarix.web.service.rest.image.lock.ImageLockRegistry;
import com.lanrarix.web.service.rest.image.lock.ImageWriteLockEscalationHelper;
import com.lanrarix.web.service.util.lock.ResourceLockException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TornadoImageSupplier implements ImageSupplier {

  /** When each image file was last checked against the remote. */
  private static Map<String, Long> IMAGE_REMOTE_CHECK_TIMES = Collections
      .synchronizedMap(new HashMap<String, Long>());

  /** The maximum duration the image can be used without checking remote. */
  private final long IMAGE_REMOTE_CHECK_MAX_DURATION = ServiceProperties.getLong(
      "image.store.remote.checkPeriod", 1000L);

  private static final Logger log = LogManager.getLogger(TornadoImageSupplier.class);

  /**
   * Together with the suffix, the value "[userImage:logos/a.png]" yields the path "logos/a.png".
   */
  private static final String PREFIX_USER_IMAGE = "[userImage:";

  private static final String SUFFIX_USER_IMAGE = "]";

  /**
   * The local cache of image files.
   */
  private final File imageCacheDir;

  private final FetchOnDemandImageStoreAdapter adapter;
  /**
   * When true, getImage throws on a missing image instead of returning info with a null stream.
   */
  private final boolean missingImagesFatal;

  public TornadoImageSupplier(File imageCacheDir, FetchOnDemandImageStoreAdapter adapter,
      boolean missingImagesFatal) throws ImageSupplierException {
    this.imageCacheDir = imageCacheDir;
    this.adapter = adapter;
    this.missingImagesFatal = missingImagesFatal;
    // The result of mkdirs is ignored; a folder that could not be created or written is caught by
    // the canWrite check.
    imageCacheDir.mkdirs();
    if (!imageCacheDir.canWrite()) {
      throw new ImageSupplierException("Unable to write to image cache:" + imageCacheDir.getPath());
    }
  }

  /**
   * 
   * @see com.lanrarix.template.population.ImageSupplier#getImage(java.lang.String, java.lang.String)
   */
  public ImageSupplierInfo getImage(String key, String value) throws ImageSupplierException {
    ImageSupplierInfo result;
    // A null value, or one without the prefix, returns info flagged false with no stream, so the
    // caller treats the value as something other than an image.
    if (value != null && value.startsWith(PREFIX_USER_IMAGE)) {
      String imgPath = value.substring(PREFIX_USER_IMAGE.length());
      // The closing suffix is optional, so "[userImage:a.png" also yields "a.png".
      if (imgPath.endsWith(SUFFIX_USER_IMAGE)) {
        imgPath = imgPath.substring(0, imgPath.length() - SUFFIX_USER_IMAGE.length());
      }
      InputStream in = null;
      in = getImageStream(imgPath);
      // The stream is null only when the file was not found, because getImageStream swallows
      // FileNotFoundException.
      if (in == null && missingImagesFatal) {
        throw new ImageSupplierException("Image not found:" + imgPath);
      }
      result = new ImageSupplierInfo(true, in);
    } else {
      result = new ImageSupplierInfo(false, null);
    }
    return result;
  }

  public InputStream getImageStream(String imgPath) throws ImageSupplierException {
    // cleanse slash
    imgPath = imgPath.replaceAll("\\\\", "/");
    while (imgPath.startsWith("/")) {
      imgPath = imgPath.substring(1);
    }
    // Validation runs after normalising, so a ".." written with backslashes is also rejected.
    validatePath(imgPath);
    InputStream in = null;
    // The flag makes sure the finally block unlocks only a lock this call actually took; if
    // readLock throws, nothing is released.
    boolean readLockObtained = false;
    try {
      ImageLock.readLock(imgPath);
      readLockObtained = true;
      if (adapter.isRemoteStorage()) {
        // ensureCached demands that this read lock is already held, which is why the lock is taken
        // first.
        ensureCached(imgPath);
        in = new FileInputStream(getCacheFile(imgPath));
      } else {
        in = new FileInputStream(adapter.getLocalImageFile(imgPath));
      }
    } catch (FileNotFoundException e) {
      // traverse finally
    } catch (IOException e) {
      // Lock and IO failures are logged with the path and rethrown as ImageSupplierException.
      log.error("Unable to obtain image [" + imgPath + "]", e);
      throw new ImageSupplierException("Unable to obtain image:" + e.getMessage());
    } catch (ResourceLockException e) {
      log.error("Unable to lock image [" + imgPath + "]", e);
      throw new ImageSupplierException("Unable to lock image:" + e.getMessage());
    } finally {
      // The lock is released before the stream is returned; the caller owns the open stream and
      // must close it.
      if (readLockObtained) {
        try {
          ImageLock.readUnLock(imgPath);
        } catch (ResourceLockException e) {
          String msg = "Unable to manage lock for image [" + imgPath + "]";
          log.error(msg, e);
          throw new ImageSupplierException(msg, e);
        }
      }
    }
    return in;
  }

  /**
   * Reject paths that refer to a parent folder.
   */
  private static void validatePath(String path) throws ImageSupplierException {
    // Only whole segments equal to ".." are rejected: "a/../b" fails, while "a..b/c" passes.
    String[] parts = path.split("/");
    for (String p : parts) {
      if ("..".equals(p)) {
        throw new ImageSupplierException("Path cannot contain references to parent folder (..)");
      }
    }
  }

  /**
   * Ensure that the local cache of the file indicated by path is at least as fresh as the remote
   * file.
   * 
   * @param path the path in the template store.
   * @throws FileNotFoundException
   * @throws IOException
   */
  private void ensureCached(String path) throws FileNotFoundException, IOException {
    if (!adapter.isRemoteStorage()) {
      return;
    }
    // Precondition: the caller holds a read lock on this path. The check is skipped when the lock
    // system is disabled.
    if (ImageLockRegistry.isSystemEnabled() && ImageLock.getReadHoldCount(path) == 0) {
      throw new IOException("Read lock not held for image " + path);
    }
    Long lastCheck =
        IMAGE_REMOTE_CHECK_MAX_DURATION < 1 ? null : IMAGE_REMOTE_CHECK_TIMES.get(path);
    // With a period of 1000 and a last check at 5000, a call at 5800 tests 5000 < 4800, which is
    // false, so it skips. A call at 6200 tests 5000 < 5200, which is true, so it checks.
    if (lastCheck == null || lastCheck < System.currentTimeMillis() - IMAGE_REMOTE_CHECK_MAX_DURATION) {
      try {
        if (log.isDebugEnabled()) {
          log.debug("checking remote image for changes:" + path);
        }
        FetchOnDemandFileDetails remoteImageDetails = adapter.getImageDetails(path);
        if (!localImageUpToDate(path, remoteImageDetails)) {
          downloadImage(path);
        } else {
          if (log.isDebugEnabled()) {
            log.debug("no changes:" + path);
          }
        }
      } catch (FileNotFoundException e) {
        // A FileNotFoundException is taken to mean the remote image is gone: the cached copy is
        // removed and the exception is rethrown, so getImageStream returns null.
        try {
          deleteCachedImage(path);
        } catch (ResourceLockException e1) {
          String msg = "Unable to manage lock for image [" + path + "]";
          log.error(msg, e1);
          throw new IOException(msg, e1);
        }
        throw e;
      } catch (ResourceLockException e) {
        String msg = "Unable to manage lock for image [" + path + "]";
        log.error(msg, e);
        throw new IOException(msg, e);
      } finally {
        // This is recorded in finally, so failed checks also count, and the next attempt waits for
        // the full period.
        IMAGE_REMOTE_CHECK_TIMES.put(path, System.currentTimeMillis());
      }
    }
  }

  private void downloadImage(String path) throws FileNotFoundException, IOException,
      ResourceLockException {
    if (log.isDebugEnabled()) {
      log.debug("Remote image changed.  Downloading:" + path);
    }
    ImageWriteLockEscalationHelper lockEscalation = null;
    try {
      // The write lock keeps readers from opening the cache file while it is rewritten. revert
      // runs in finally even if writeLock threw, and then receives null.
      lockEscalation = ImageWriteLockEscalationHelper.writeLock(path);
      adapter.downloadImage(path, getCacheFile(path));
    } finally {
      ImageWriteLockEscalationHelper.revert(lockEscalation);
    }
  }

  private void deleteCachedImage(String path) throws ResourceLockException {
    if (log.isDebugEnabled()) {
      log.debug("Remote image deleted.  Removing from local cache:" + path);
    }
    ImageWriteLockEscalationHelper lockEscalation = null;
    try {
      lockEscalation = ImageWriteLockEscalationHelper.writeLock(path);
      // The result of delete is ignored.
      getCacheFile(path).delete();
    } finally {
      ImageWriteLockEscalationHelper.revert(lockEscalation);
    }
  }

  private boolean localImageUpToDate(String path, FetchOnDemandFileDetails remoteFileDetails) {
    File cacheFile = getCacheFile(path);
    // Remote 1000 with cache 1200 counts as current; remote 1300 triggers a download.
    return cacheFile.exists() && remoteFileDetails.lastModified() <= cacheFile.lastModified();
  }

  private File getCacheFile(String path) {
    return new File(imageCacheDir, path);
  }
}
