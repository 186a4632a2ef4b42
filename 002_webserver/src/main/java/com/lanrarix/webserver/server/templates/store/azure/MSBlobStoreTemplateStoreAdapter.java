/*
 * Maps template paths onto blobs in one Azure storage container under a templates root built from
 * the prefix, and answers metadata, download and listing requests. initialise picks a connection
 * manager: an access-key manager when credentials are given, and a default manager otherwise.
 * Every later call reaches the container through that manager, via getBlobClient or listFiles.
 * Each path is joined onto rootPath and checked with validateInsideTemplatesArea before any
 * request, and the image adapter from getImageAdaptor reuses this object for a sibling images
 * root.
 */
package com.lanrarix.webserver.server.templates.store.azure;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobItemProperties;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.webserver.server.templates.store.FetchOnDemandFileDetails;
import com.lanrarix.webserver.server.templates.store.FetchOnDemandImageStoreAdapter;
import com.lanrarix.webserver.server.templates.store.FetchOnDemandTemplateStoreAdapter;
import com.lanrarix.webserver.server.templates.store.TemplatePathUtils;
import com.lanrarix.webserver.server.templates.store.azure.connection.AzureConnectionManager;
import com.lanrarix.webserver.server.templates.store.azure.connection.AzureConnectionManagerAccessKey;
import com.lanrarix.webserver.server.templates.store.azure.connection.AzureConnectionManagerDefault;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MSBlobStoreTemplateStoreAdapter implements FetchOnDemandTemplateStoreAdapter
{
  private static final Logger log = LogManager.getLogger(MSBlobStoreTemplateStoreAdapter.class);
  private static final String ROOT_PATH_TEMPLATES_SUFFIX = TemplatePathUtils.cleansePath("templates/");
  /**
   * The raw prefix is kept so that getImageAdaptor can build the images root beside the templates
   * root.
   */
  private final String givenPrefix;
  private final String rootPath;
  private final String containerName;
  private final String accountName;
  /**
   * Null selects the default connection manager in initialise; any other value is handed to the
   * access-key manager.
   */
  private final String credentials;
  /**
   * Stays null until initialise runs; getBlobClient and listFiles dereference it, so initialise
   * must be called first.
   */
  private AzureConnectionManager azureConnectionManager;

  public MSBlobStoreTemplateStoreAdapter(String containerName, String prefix, String accountName,
      String accessCredentials)
  {
    this.givenPrefix = prefix;
    this.rootPath = TemplatePathUtils.combinePaths(prefix, ROOT_PATH_TEMPLATES_SUFFIX);
    this.containerName = containerName;
    this.accountName = accountName;
    this.credentials = accessCredentials;
  }

  /** {@inheritDoc} */
  public void initialise() throws TemplateStoreException
  {
    try
    {
      if (credentials == null)
      {
        azureConnectionManager = new AzureConnectionManagerDefault(accountName, containerName);
      }
      else
      {
        azureConnectionManager = new AzureConnectionManagerAccessKey(accountName, containerName,
            credentials);
      }
    }
    catch (IOException e)
    {
      // Failures while building the manager surface as a TemplateStoreException that keeps the
      // cause.
      String msg = "Could not connect to blob store: " + e.getMessage();
      log.error(msg, e);
      throw new TemplateStoreException(msg, e);
    }
  }

  /** {@inheritDoc} */
  public FetchOnDemandFileDetails getTemplateDetails(String path, boolean includeMd5)
      throws TemplateNotFoundException, TemplateStoreException
  {
    long lastModified = 0;
    FetchOnDemandFileDetails template = null;

    String fullPath = TemplatePathUtils.prefixPath(rootPath, path);
    try
    {
      // A path that resolves outside rootPath is reported as not found, the same as a missing
      // blob.
      validateInsideTemplatesArea(rootPath, fullPath);
    }
    catch (IOException e1)
    {
      log.error("Bad template path request:" + path);
      throw new TemplateNotFoundException(e1.getMessage());
    }

    // Connection problems from getBlobClient propagate as TemplateStoreException.
    BlobClient blob = getBlobClient(fullPath);
    if (blob.exists())
    {
      BlobProperties blobProperties = blob.getProperties();
      // Converts the service's OffsetDateTime into epoch milliseconds.
      lastModified = blobProperties.getLastModified().toInstant().toEpochMilli();
      template = new FetchOnDemandFileDetails(path, lastModified,
          AzureMd5Converter.toMd5(blobProperties.getContentMd5()));
      return template;
    }
    else
    {
      throw new TemplateNotFoundException("Template not found:" + path);
    }
  }

  /** {@inheritDoc} */
  public void downloadTemplate(String path, File toFile) throws IOException,
      TemplateNotFoundException
  {
    String fullPath = TemplatePathUtils.prefixPath(rootPath, path);
    try
    {
      validateInsideTemplatesArea(rootPath, fullPath);
    }
    catch (IOException e1)
    {
      log.error("Bad template path request:" + path);
      throw new TemplateNotFoundException(e1.getMessage());
    }

    try
    {
      BlobClient blob = getBlobClient(fullPath);
      if (!blob.exists())
      {
        throw new TemplateNotFoundException("Template not found:" + path);
      }
      // No parent directories are created here, unlike in the image download.
      FileOutputStream fout = new FileOutputStream(toFile);
      try
      {
        blob.downloadStream(fout);
      }
      finally
      {
        fout.close();
      }
    }
    catch (TemplateStoreException e)
    {
      // Connection failures are rethrown as IOException, the type this method declares alongside
      // TemplateNotFoundException.
      throw new IOException(e.getMessage(), e);
    }
  }

  /** {@inheritDoc} */
  public File getLocalTemplateFile(String path) throws TemplateNotFoundException
  {
    return null;
  }

  /** {@inheritDoc} */
  public FetchOnDemandFileDetails[] listTemplates() throws TemplateStoreException
  {
    return listFiles(rootPath);
  }

  /**
   * Lists every blob whose name starts with rootPath; the returned iterable is walked to the end
   * and fetches further pages as needed. Names come back relative to rootPath, together with the
   * last-modified time and the converted Content-MD5. The parameter shadows the field so that the
   * image adapter can list its own images root.
   */
  FetchOnDemandFileDetails[] listFiles(String rootPath) throws TemplateStoreException
  {
    try
    {
      BlobContainerClient container = azureConnectionManager.getBlobContainer();

      ListBlobsOptions blobListOpts = new ListBlobsOptions();
      blobListOpts.setPrefix(rootPath);
      // A null timeout leaves the request without a client-side time limit.
      Iterable<BlobItem> blobs = container.listBlobs(blobListOpts, null);
      List<FetchOnDemandFileDetails> details = new ArrayList<>();
      for (BlobItem blob : blobs)
      {
        // Entries flagged as prefixes are virtual folders rather than blobs, and are skipped.
        if (blob.isPrefix())
          continue;

        BlobItemProperties blobProperties = blob.getProperties();
        String key = blob.getName();
        // For example, rootPath p/templates/ turns p/templates/a.html into a.html; a null rootPath
        // keeps the full name.
        if (rootPath != null && key.startsWith(rootPath))
        {
          key = key.substring(rootPath.length());
        }
        details.add(new FetchOnDemandFileDetails(key,
            blobProperties.getLastModified().toInstant().toEpochMilli(), AzureMd5Converter
                .toMd5(blobProperties.getContentMd5())));
      }

      FetchOnDemandFileDetails[] result = new FetchOnDemandFileDetails[details.size()];
      details.toArray(result);
      return result;
    }
    catch (IOException e)
    {
      String msg = "Could not connect to blob store: " + e.getMessage();
      log.error(msg, e);
      // The cause is logged but not attached to the thrown exception.
      throw new TemplateStoreException(msg);
    }
  }

  /**
   * {@inheritDoc} Always true.
   */
  public boolean isRemoteStorage()
  {
    return true;
  }

  /** {@inheritDoc} */
  public FetchOnDemandImageStoreAdapter getImageAdaptor()
  {
    // Passes givenPrefix rather than rootPath, so images live beside templates rather than under
    // them.
    return new MSBlobStoreImageStoreAdapter(givenPrefix, this);
  }

  /** {@inheritDoc} */
  public String getRootPath()
  {
    return rootPath;
  }

  /**
   * Returns a client for the blob at the full path; building it does not contact the service, so
   * callers check existence separately.
   */
  BlobClient getBlobClient(String path) throws TemplateStoreException
  {
    try
    {
      BlobContainerClient container = azureConnectionManager.getBlobContainer();
      BlobClient blob = container.getBlobClient(path);
      return blob;
    }
    catch (IOException e)
    {
      log.error("Could not connect to blob store: " + e.getMessage(), e);
      throw new TemplateStoreException("Could not connect to blob store: " + e.getMessage(), e);
    }
  }

  /**
   * The same check as in the S3 adapter: the candidate is resolved with
   * FileUtilities.relativePathToAbsolute and rejected with IOException unless it still begins with
   * rootPath.
   */
  static void validateInsideTemplatesArea(String rootPath, String candidate) throws IOException
  {
    String templatePath = FileUtilities.relativePathToAbsolute(candidate);
    if (!templatePath.startsWith(rootPath))
    {
      throw new IOException("Bad template path (outside template source folder)");
    }
  }
}
