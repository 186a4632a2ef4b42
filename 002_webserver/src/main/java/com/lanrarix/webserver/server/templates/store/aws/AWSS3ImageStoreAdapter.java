/*
 * Serves image files from an S3 bucket under an images root built from the shared prefix. It
 * borrows bucket settings and paginated listing from the AWSS3TemplateStoreAdapter that created
 * it. Each metadata or download request first joins the caller's relative path onto rootPath and
 * checks it with validateInsideTemplatesArea. It then calls S3 through the process-wide client
 * from AWSConnection, which the template adapter's initialise configures. A missing object becomes
 * FileNotFoundException and any other failure becomes IOException, so callers see only java.io
 * exceptions.
 */
package com.lanrarix.webserver.server.templates.store.aws;

import com.lanrarix.aws.s3.AWSConnection;
import com.lanrarix.aws.s3.S3ReliabilityLayer;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.webserver.server.templates.store.FetchOnDemandFileDetails;
import com.lanrarix.webserver.server.templates.store.FetchOnDemandImageStoreAdapter;
import com.lanrarix.webserver.server.templates.store.TemplatePathUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;

/**
 * Implementation of FetchOnDemandImageStoreAdapter for using Amazon Web Services S3.
 */
public class AWSS3ImageStoreAdapter implements FetchOnDemandImageStoreAdapter
{
  private static final Logger log = LogManager.getLogger(AWSS3ImageStoreAdapter.class);
  private static final String ROOT_PATH_IMAGES_SUFFIX = TemplatePathUtils.cleansePath("images/");
  /**
   * Images root, computed once from the prefix plus the images suffix; every key this adapter
   * touches must resolve under it, and listings strip it from returned names.
   */
  private final String rootPath;
  /**
   * Owning template adapter, read for its bucket parameters and its paginated listFiles.
   */
  private final AWSS3TemplateStoreAdapter templateAdapter;

  public AWSS3ImageStoreAdapter(String prefix, AWSS3TemplateStoreAdapter templateAdapter)
  {
    this.rootPath = TemplatePathUtils.combinePaths(prefix, ROOT_PATH_IMAGES_SUFFIX);
    this.templateAdapter = templateAdapter;
  }

  /** {@inheritDoc} */
  public FetchOnDemandFileDetails getImageDetails(String path) throws FileNotFoundException,
      IOException
  {
    S3ReliabilityLayer s3 = AWSConnection.getS3Connection();
    String fullPath = TemplatePathUtils.prefixPath(rootPath, path);
    try
    {
      // Rejects a path whose resolved form no longer starts with rootPath before any S3 request is
      // made.
      AWSS3TemplateStoreAdapter.validateInsideTemplatesArea(rootPath, fullPath);
    }
    catch (IOException e1)
    {
      log.error("Bad image path request:" + path);
      throw new IOException(e1.getMessage());
    }
    try
    {
      // Metadata-only request: yields the modification time and ETag without downloading the body.
      HeadObjectResponse s3obj = s3.getObjectMetadata(templateAdapter.params.getBucket(), fullPath);
      // S3 returns the ETag wrapped in quotes, so a header value of "abc" is stored as abc; a
      // missing ETag stays null.
      String eTag = s3obj.eTag() == null ? null : s3obj.eTag().replace("\"", "");
      return new FetchOnDemandFileDetails(path, s3obj.lastModified().toEpochMilli(), eTag);
    }
    catch (S3ReliabilityLayer.S3NotFoundException e)
    {
      log.error("Could not find image:" + path);
      throw new FileNotFoundException(path);
    }
    catch (Exception e)
    {
      log.error("Can't read image " + e.getMessage(), e);
      throw new IOException("Can't read image " + e.getMessage(), e);
    }
  }

  /** {@inheritDoc} */
  public void downloadImage(String path, File toFile) throws FileNotFoundException, IOException
  {
    S3ReliabilityLayer s3 = AWSConnection.getS3Connection();
    String key = TemplatePathUtils.prefixPath(rootPath, path);
    try
    {
      AWSS3TemplateStoreAdapter.validateInsideTemplatesArea(rootPath, key);
    }
    catch (IOException e1)
    {
      log.error("Bad image path request:" + path);
      throw new IOException(e1.getMessage());
    }

    try
    {
      // The response stream is closed in the finally block below even when copying fails, which
      // releases the underlying HTTP connection.
      ResponseInputStream<GetObjectResponse> s3obj = s3.getObject(templateAdapter.params
          .getBucket(), key);
      try
      {
        // Creates any missing parent directories so the copy does not fail on a new target folder.
        toFile.getParentFile().mkdirs();
        FileUtilities.streamOut(s3obj, toFile);
      }
      finally
      {
        s3obj.close();
      }
    }
    catch (S3ReliabilityLayer.S3NotFoundException e)
    {
      // This catch must stay ahead of the generic one, so that a missing object surfaces as
      // FileNotFoundException rather than IOException.
      log.error("Could not find image:" + path + " (full path=" + key + ")", e);
      throw new FileNotFoundException("image not found " + path);
    }
    catch (Exception e)
    {
      log.error("Could not download image:" + path + " (full path=" + key + ")");
      throw new IOException("Cannot get image:" + e.getMessage(), e);
    }
  }

  /**
   * {@inheritDoc}
   *
   * Returns null because the image stay on remote storage
   */
  public File getLocalImageFile(String path)
  {
    return null;
  }

  /**
   * {@inheritDoc}
   *
   * Always returns true
   */
  public boolean isRemoteStorage()
  {
    return true;
  }

  /**
   * {@inheritDoc}
   *
   * S3 implementation of list images
   */
  public FetchOnDemandFileDetails[] listImages() throws IOException
  {
    try
    {
      // Lists under the images root in the same bucket as the templates; returned names are
      // relative to rootPath and carry no ETag.
      return templateAdapter.listFiles(templateAdapter.params.getBucket(), rootPath);
    }
    catch (TemplateStoreException e)
    {
      log.error("Unable to list images", e);
      // The cause message is appended after a colon only when one exists, for example "Unable to
      // list images:timeout".
      throw new IOException("Unable to list images" + (e.getMessage() == null ? "" : ":" + e.getMessage()));
    }
  }

  /**
   * Returning the raw prefix to S3 storage.
   */
  public String getRootPath()
  {
    return rootPath;
  }
}
