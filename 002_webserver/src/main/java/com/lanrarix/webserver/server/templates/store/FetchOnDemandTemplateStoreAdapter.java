package com.lanrarix.webserver.server.templates.store;

import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;

import java.io.File;
import java.io.IOException;

/**
 * Adapts a template store that can download files on demand,
 * that has a root path such that the structure underneath is the same
 * regardless of the underlying storage.
 */
public interface FetchOnDemandTemplateStoreAdapter
{
    /**
     * The factory calls this once before handing out the adapter.
     */
    public void initialise()	throws TemplateStoreException;

    /**
     * requiredToBeAFile is passed to the implementation; paths are relative to getRootPath().
     */
    public FetchOnDemandFileDetails getTemplateDetails(String path,
            boolean requiredToBeAFile) throws TemplateNotFoundException,
            TemplateStoreException;

    /**
     * Writes the template content into tmpOut.
     */
    public void downloadTemplate(String path, File tmpOut) throws TemplateNotFoundException, IOException;
    
    public FetchOnDemandFileDetails[] listTemplates() throws TemplateStoreException;
   
    public File getLocalTemplateFile(String path) throws TemplateNotFoundException;

    public boolean isRemoteStorage();
    
    /**
     * Gives the adapter for images kept under the same storage.
     */
    public FetchOnDemandImageStoreAdapter getImageAdaptor();
    
    public String getRootPath();
}
