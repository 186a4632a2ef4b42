/*
 * Serves image files from an Azure blob container under an images root built from the prefix.
 * Creating blob clients and listing are delegated to the MSBlobStoreTemplateStoreAdapter that
 * created it. Each metadata or download request joins the path onto rootPath, checks it with the
 * template adapter's validateInsideTemplatesArea, obtains a BlobClient and tests exists() before
 * reading. Connection problems reported as TemplateStoreException are rewrapped as IOException,
 * and a missing blob becomes FileNotFoundException.
 */
package com.lanrarix.webserver.server.templates.store.azure;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.models.BlobProperties;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.webserver.server.templates.store.FetchOnDemandFileDetails;
import com.lanrarix.webserver.server.templates.store.FetchOnDemandImageStoreAdapter;
import com.lanrarix.webserver.server.templates.store.TemplatePathUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MSBlobStoreImageStoreAdapter implements FetchOnDemandImageStoreAdapter
{
  private static final Logger log = LogManager.getLogger(MSBlobStoreImageStoreAdapter.class);
  private static final String ROOT_PATH_IMAGES_SUFFIX = TemplatePathUtils.cleansePath("images/");
  private final String rootPath;
  /**
   * Supplies blob clients and listings; it must have been initialised first, because it creates
   * its connection manager only in initialise.
   */
  private final MSBlobStoreTemplateStoreAdapter templateAdapter;

  public MSBlobStoreImageStoreAdapter(String prefix, MSBlobStoreTemplateStoreAdapter templateAdapter)
  {
    this.rootPath = TemplatePathUtils.combinePaths(prefix, ROOT_PATH_IMAGES_SUFFIX);
    this.templateAdapter = templateAdapter;
  }

  /** {@inheritDoc} */
  public FetchOnDemandFileDetails getImageDetails(String path) throws FileNotFoundException,
      IOException
  {
    long lastModified = 0;
    FetchOnDemandFileDetails image = null;

    String fullPath = TemplatePathUtils.prefixPath(rootPath, path);
    try
    {
      MSBlobStoreTemplateStoreAdapter.validateInsideTemplatesArea(rootPath, fullPath);
    }
    catch (IOException e1)
    {
      log.error("Bad image path request:" + path);
      throw new IOException(e1.getMessage());
    }

    BlobClient blob;
    try
    {
      // Wrapped so that callers of this interface deal only with java.io exceptions.
      blob = templateAdapter.getBlobClient(fullPath);
    }
    catch (TemplateStoreException e)
    {
      log.error("Could not connect to blob store: " + e.getMessage(), e);
      throw new IOException(e);
    }
    // The existence check and the property fetch are separate requests to the service.
    if (blob.exists())
    {
      BlobProperties blobProperties = blob.getProperties();
      lastModified = blobProperties.getLastModified().toInstant().toEpochMilli();
      // The checksum comes from the blob's Content-MD5 property, converted by AzureMd5Converter.
      image = new FetchOnDemandFileDetails(path, lastModified,
          AzureMd5Converter.toMd5(blobProperties.getContentMd5()));
      return image;
    }
    else
    {
      throw new FileNotFoundException("Image not found:" + path);
    }
  }

  /** {@inheritDoc} */
  public void downloadImage(String path, File toFile) throws FileNotFoundException, IOException
  {
    String fullPath = TemplatePathUtils.prefixPath(rootPath, path);
    try
    {
      MSBlobStoreTemplateStoreAdapter.validateInsideTemplatesArea(rootPath, fullPath);
    }
    catch (IOException e1)
    {
      log.error("Bad image path request:" + path);
      throw new IOException(e1.getMessage());
    }

    try
    {
      BlobClient blob = templateAdapter.getBlobClient(fullPath);
      if (!blob.exists())
      {
        // Thrown inside the try but not caught there, since only TemplateStoreException is handled
        // below, so callers receive FileNotFoundException directly.
        throw new FileNotFoundException("Image not found:" + path);
      }
      // Creates any missing parent folders before the output stream is opened.
      toFile.getParentFile().mkdirs();
      FileOutputStream fout = new FileOutputStream(toFile);
      try
      {
        blob.downloadStream(fout);
      }
      finally
      {
        // Closes the local file even when the download throws.
        fout.close();
      }
    }
    catch (TemplateStoreException e)
    {
      throw new IOException(e.getMessage(), e);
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
   * Azure blob store implementation of list images
   */
  public FetchOnDemandFileDetails[] listImages() throws IOException
  {
    try
    {
      // Lists under the images root through the template adapter, so names come back relative to
      // rootPath along with their converted MD5.
      return templateAdapter.listFiles(rootPath);
    }
    catch (TemplateStoreException e)
    {
      log.error("Unable to list images", e);
      throw new IOException("Unable to list images" + (e.getMessage() == null ? "" : ":" + e.getMessage()));
    }
  }

  /**
   * Returning the raw prefix to Azure storage.
   */
  public String getRootPath()
  {
    return rootPath;
  }
}
