/*
 * Maps template paths onto keys in an S3 bucket under a templates root derived from the configured
 * prefix, and answers metadata, download and listing requests. initialise configures the shared
 * AWSConnection from the stored parameters, and every later call takes its client from that shared
 * connection. Each path is joined onto rootPath and checked by validateInsideTemplatesArea before
 * any request is sent. The image adapter returned by getImageAdaptor reuses params, listFiles and
 * the same check for a sibling images root.
 */
package com.lanrarix.webserver.server.templates.store.aws;

import com.lanrarix.aws.s3.AWSConnection;
import com.lanrarix.aws.s3.S3ReliabilityLayer;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.webserver.server.templates.store.AWSS3Params;
import com.lanrarix.webserver.server.templates.store.FetchOnDemandFileDetails;
import com.lanrarix.webserver.server.templates.store.FetchOnDemandImageStoreAdapter;
import com.lanrarix.webserver.server.templates.store.FetchOnDemandTemplateStoreAdapter;
import com.lanrarix.webserver.server.templates.store.TemplatePathUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * Implementation of FetchOnDemandTemplateStoreAdapter for using Amazon Web Service S3 blob store.
 */
public class AWSS3TemplateStoreAdapter implements FetchOnDemandTemplateStoreAdapter
{

  private static final Logger log = LogManager.getLogger(AWSS3TemplateStoreAdapter.class);
  private static final String ROOT_PATH_TEMPLATES_SUFFIX = TemplatePathUtils.cleansePath("templates/");
  private final String rootPath;
  /**
   * Package-visible so the image adapter can read the bucket name; also supplies the prefix and
   * the connection settings.
   */
  final AWSS3Params params;

  public AWSS3TemplateStoreAdapter(AWSS3Params params)
  {
    this.params = params;
    this.rootPath = TemplatePathUtils.combinePaths(params.getPrefix(), ROOT_PATH_TEMPLATES_SUFFIX);
  }

  /** {@inheritDoc} */
  public void initialise() throws TemplateStoreException
  {
    try
    {
      // Builds the shared connection from the stored keys, endpoint, region and path-style
      // setting; any failure is logged and rethrown as a TemplateStoreException that carries only
      // the message.
      AWSConnection.init(params.getAccessKey(), params.getPrivateKey(), 1, 500, 3000,
          params.getUrl(), params.getRegion(), params.getPathStyleAccess(), -1);
    }
    catch (Exception e)
    {
      String msg = "Unable to connect to AWS" + e.getMessage();
      log.error(msg, e);
      throw new TemplateStoreException(msg);
    }
  }

  /** {@inheritDoc} */
  public FetchOnDemandFileDetails getTemplateDetails(String path, boolean includeMd5)
      throws TemplateNotFoundException, TemplateStoreException
  {
    S3ReliabilityLayer s3 = AWSConnection.getS3Connection();
    String fullPath = TemplatePathUtils.prefixPath(rootPath, path);
    try
    {
      // A path that resolves outside rootPath is reported as not found rather than as a store
      // error.
      validateInsideTemplatesArea(rootPath, fullPath);
    }
    catch (IOException e1)
    {
      log.error("Bad template path request:" + path);
      throw new TemplateNotFoundException(e1.getMessage());
    }
    try
    {
      HeadObjectResponse s3obj = s3.getObjectMetadata(params.getBucket(), fullPath);
      // The SDK gives the ETag in its header quotes; the checksum it holds is compared unquoted.
      return new FetchOnDemandFileDetails(path, s3obj.lastModified().toEpochMilli(),
          s3obj.eTag() == null ? null : s3obj.eTag().replace("\"", ""));
    }
    catch (S3ReliabilityLayer.S3NotFoundException e)
    {
      log.error("Could not find template:[full path=" + fullPath + "]");
      // The exception reports the caller's relative path, while the log line above records the
      // full key.
      throw new TemplateNotFoundException(path);
    }
    catch (Exception e)
    {
      // Any other SDK or I/O failure becomes a TemplateStoreException with the original exception
      // as its cause.
      throw new TemplateStoreException("Can't read template" + e.getMessage(), e);
    }
  }

  /** {@inheritDoc} */
  public void downloadTemplate(String path, File toFile) throws IOException,
      TemplateNotFoundException
  {
    S3ReliabilityLayer s3 = AWSConnection.getS3Connection();
    String key = TemplatePathUtils.prefixPath(rootPath, path);
    try
    {
      validateInsideTemplatesArea(rootPath, key);
    }
    catch (IOException e1)
    {
      log.error("Bad template path request:" + path);
      throw new TemplateNotFoundException(e1.getMessage());
    }
    try
    {
      ResponseInputStream<GetObjectResponse> s3obj = s3.getObject(params.getBucket(), key);
      try
      {
        // Copies the object body into toFile; unlike the image download, this method does not
        // create parent directories itself.
        FileUtilities.streamOut(s3obj, toFile);
      }
      finally
      {
        // Closing in finally releases the HTTP stream even when the copy throws.
        s3obj.close();
      }
    }
    catch (S3ReliabilityLayer.S3NotFoundException e)
    {
      log.error("Could not find template:" + path + " (full path=" + key + ")");
      throw new TemplateNotFoundException("Template not found " + path);
    }
    catch (Exception e)
    {
      log.error("Could not download template:" + path + " (full path=" + key + ")", e);
      throw new IOException("Cannot get template:" + e.getMessage(), e);
    }
  }

  /** {@inheritDoc} */
  public File getLocalTemplateFile(String path) throws TemplateNotFoundException
  {
    // Templates stay remote, so there is no local file to hand back.
    return null;
  }

  /** {@inheritDoc} */
  public FetchOnDemandFileDetails[] listTemplates() throws TemplateStoreException
  {
    return listFiles(params.getBucket(), rootPath);
  }

  /**
   * Collects every non-directory key under prefix, one page at a time. The first request has a
   * null continuation token, and each response's nextContinuationToken feeds the next request
   * until S3 returns none, so listings longer than one page come back complete. Names are returned
   * relative to prefix, with the modification time and no checksum.
   */
  FetchOnDemandFileDetails[] listFiles(String templateBucket, String prefix) throws TemplateStoreException
  {
    List<FetchOnDemandFileDetails> details = new ArrayList<FetchOnDemandFileDetails>();


    S3ReliabilityLayer s3 = AWSConnection.getS3Connection();
    String token = null;
    try
    {
      do
      {
        ListObjectsV2Request lor = ListObjectsV2Request.builder()
                                                    .bucket(templateBucket)
                                                    .prefix(prefix)
                                                    .continuationToken(token)
                                                    .build();
        ListObjectsV2Response listing = s3.listObjects(lor);
        List<S3Object> s3osList = listing.contents();
        for (S3Object s3os : s3osList)
        {
          // Keys ending in / are folder placeholders and are skipped.
          boolean isdir = s3os.key().endsWith("/");
          if (!isdir)
          {
            String key = s3os.key();
            if (prefix != null && key.startsWith(prefix))
            {
              key = key.substring(prefix.length());
            }

            // The listing response carries no ETag here, so the checksum field is left null.
            details.add(new FetchOnDemandFileDetails(key, s3os.lastModified().toEpochMilli(), null));
          }
        }
        token = listing.nextContinuationToken();
      }
      while (token != null);
    }
    catch (Exception e)
    {
      log.error("Unable to list templates", e);
      // A failure on any page discards the partial list; the cause is logged but not attached to
      // the thrown exception.
      throw new TemplateStoreException("Unable to list templates:" + e.getMessage());
    }

    FetchOnDemandFileDetails[] result = new FetchOnDemandFileDetails[details.size()];
    details.toArray(result);
    return result;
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
    // Passes the raw prefix rather than rootPath, so the images root sits beside the templates
    // root instead of inside it.
    return new AWSS3ImageStoreAdapter(params.getPrefix(), this);
  }

  /** {@inheritDoc} */
  public String getRootPath()
  {
    return rootPath;
  }

  /**
   * Resolves the candidate with FileUtilities.relativePathToAbsolute and throws IOException unless
   * the result still begins with rootPath; both S3 adapters call this before contacting S3.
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
