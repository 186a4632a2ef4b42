/*
 * Resolves a template identifier to its own directory below the store root and hands out the files
 * inside it: the marker that flags the directory as a template, the working copy (name.wrk), the
 * original copy (name.orig), the serialised analysis and the PNG thumbnail. The constructor
 * refuses an identifier whose directory would fall outside the root, and File objects are then
 * built lazily and cached in fields. clearFiles and createTemplateRoot remove and create the
 * directory, and getTemplateDetails reads sizes and times from it. cleanup drops every cached
 * reference once the caller is done, and finalize logs a warning when that step was skipped.
 */
package com.lanrarix.template.store.file;

import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Simple representation of the files supporting a template in this
 * store.
 */
public class SimpleTemplateFiles {
    /** Logger for this class */
    private static final Logger LOG = LogManager.getLogger(SimpleTemplateFiles.class);
	
	
    /**
     * A directory counts as a template for isTemplateDirectory when this empty file is present and
     * readable.
     */
    public static final String TEMPLATE_DIR_MARKER_FILE = ".templateMarker";
    private static final String ANALYSIS_FILE_NAME = "analysis";
    private static final String THUMBNAIL_FILE_NAME = "thumbnail.png";

    /**
     * Used to create arbitrary 'dead' template spaces during delete. 
     */
    private static long fileCounter = 0; 
    


    /**
     * Set only after the constructor's containment check passes, and nulled by cleanup.
     */
    protected File templateRoot;
    private TemplateIdentifier templateId;
    
    /**
     * These cached File objects are built on first use and reused until cleanup clears them.
     */
    private File markerFile;
    private File origFileCache;
    private File workingFileCache;
    private File analysisFileCache;
    private File thumbnailFileCache;
    
             
    public SimpleTemplateFiles(File rootDir, TemplateIdentifier id) throws IOException {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Root Dir: " + rootDir);
            LOG.trace("Template Name: " + id.getName());
            LOG.trace("Template Context: " + id.getContext());
        }
        this.templateId = id;
		// Perform any validation logic here.
		if (templateId != null && (templateId.getName() != null)) {
			// Backslashes become '/' and both paths go through
			// FileUtilities.relativePathToAbsolute before they are compared as strings.
			templateRoot = templateIdToFile(rootDir, templateId);
            String trustedRootPath = 
                FileUtilities.relativePathToAbsolute(rootDir.getAbsolutePath().replaceAll("\\\\", "/"));
            String targetFilePath = 
                FileUtilities.relativePathToAbsolute(templateRoot.getAbsolutePath().replaceAll("\\\\", "/"));

            String trustedRootPrefix = trustedRootPath.endsWith("/")
                ? trustedRootPath
                : trustedRootPath + "/";
            // The target must equal the root or start with the root plus '/'. The added slash
            // matters: with root /store, the target /store2/t starts with /store but not with
            // /store/, so it is rejected.
            if (!targetFilePath.equals(trustedRootPath)
                && !targetFilePath.startsWith(trustedRootPrefix)) {
                throw new IOException("Bad template path (outside template store folder)");
            }
			
		} else {
			// An identifier without a name is rejected before any path is built.
			throw new IllegalArgumentException("bad templateId or templateId.name");
		}
    	
	}

    /** Template marker file, a file in the TemplateStore which indicates
     * that this directory represents a template
     */
    private File templateMarkerFile() {
        if (markerFile == null) {
            markerFile = new File(templateRoot, TEMPLATE_DIR_MARKER_FILE);  
        }
        return markerFile;
    }
    
    private File workingTemplateFile() {
        if (workingFileCache == null) {
            // Working and original files are named after the template, so template t has t.wrk and
            // t.orig in its folder.
            workingFileCache = new File(templateRoot, templateId.getName()+".wrk");
        }
        return workingFileCache;
    }

    private File origTemplateFile() {
        if (origFileCache == null) {
            origFileCache = new File(templateRoot, templateId.getName()+".orig");
        }
        return origFileCache;
    }

    private File analysisFile() {
        if (analysisFileCache == null) {
            analysisFileCache = new File(templateRoot, ANALYSIS_FILE_NAME);
        }
        return analysisFileCache;    	
    }
    private File thumbnailFile() {
        if (thumbnailFileCache == null) {
            thumbnailFileCache = new File(templateRoot, THUMBNAIL_FILE_NAME);
        }
        return thumbnailFileCache;	
    }

    /**
     * Returns a file object, ready for working ops, based on a template
     * id and the according to the the template setup in rootDir.
     * 
     * @param rootDir Root of the Simple Filesystem template store
     * @param id The id of the template, that you wish to work with
     */
    protected static File templateIdToFile(File rootDir, TemplateIdentifier id) {
        File ret = null;
        // Without a context, the template folder sits directly under the root.
        if (id.getContext() == null) {
            ret = new File(rootDir, id.getName()); 
        } else {
            String ctxt = id.getContext().getPath();
            // A slash is added only where one is missing, so the context is wrapped exactly once:
            // context a/b with name t gives /a/b/t, and context /a/b/ gives the same; File(parent,
            // child) then places this path under rootDir.
            boolean leadingSlash = ctxt.startsWith("/");
            boolean trailingSlash = ctxt.endsWith("/");
            StringBuffer filePath = new StringBuffer(ctxt.length() +
                id.getName().length() + 5);
            if (!leadingSlash) {
                filePath.append("/");
            }
            filePath.append(ctxt);
            if (!trailingSlash) {
                filePath.append("/");
            }
            filePath.append(id.getName());
            
            ret = new File(rootDir, filePath.toString());
        }
        return ret;
    }
    
    public boolean exists() {
    	return templateRoot.exists();
    }
    
    public File getAnalysisFile() {
    	return analysisFile();
    }
    
    public boolean analysisExists() {
    	return analysisFile().exists();
    }
    
    public boolean workingFileExists() {
        return workingTemplateFile().exists();	
    }
    
    public File getWorkingFile() {
        return workingTemplateFile();
    }
    
    public File getThumbnailFile() {
        return thumbnailFile();	
    }
    
    public boolean thumbnailFileExists() {
        return thumbnailFile().exists();	
    }
    
    public InputStream getWorkingFileInputStream() throws IOException {
        return new FileInputStream(workingTemplateFile());
    }
    
    public boolean origFileExists() {
        return origTemplateFile().exists();
    }
    
    public File getOrigFile() {
        return origTemplateFile();
    }

    public InputStream getOrigFileInputStream() throws IOException {
        return new FileInputStream(origTemplateFile());
    }
    
    public OutputStream getWorkingFileOutputStream() throws IOException {
        return new FileOutputStream(workingTemplateFile());
    }
    
    public OutputStream getOrigFileOutputStream() throws IOException {
        return new FileOutputStream(origTemplateFile());
    }
    
    public OutputStream getAnalysisFileOutputStream() throws IOException {
        return new FileOutputStream(analysisFile());
    }
    
    public InputStream getAnalysisFileInputStream() throws IOException {
        return new FileInputStream(analysisFile());
    }

    /**
     * Instead of deleting in place, the folder is first renamed to a unique sibling so the
     * template path disappears in one step, and that sibling is then deleted.
     */
    public void clearFiles() throws IOException {
        int c = 0;
        File dest;
        do {
            StringBuffer name = new StringBuffer();
            // The name joins folder name, current millis, a running counter and a random number;
            // up to eleven names are tried while each one is already taken.
            name.append(templateRoot.getName())
                .append(String.valueOf(System.currentTimeMillis()))
                .append(".")
                .append(String.valueOf(fileCounter++))
                .append(".")
                .append(String.valueOf((long) (Math.random() * 1240235345345345l)));
            String dirname = name.toString();
            dest = new File(templateRoot.getParent(), dirname);
        } while (c++ < 10 && dest.exists());

        if (dest.exists()) {
            throw new IOException("can't create a safe delete point");
        }

        // A failed rename leaves the template untouched and raises IOException; a failed recursive
        // delete afterwards is only logged, since the template path is already gone.
        if (!templateRoot.renameTo(dest)) {
            String msg = "Unable to clear away old template [ " +
                templateRoot.toString() + "]. In use?";
            LOG.error(msg);
            throw new IOException(msg);
        }
        if (!FileUtilities.deleteRecursively(dest)) {
            LOG.warn("Could not delete entire template:" + dest.getPath());
        }
    }

    
    /**
     * Creates the template root directory and its marker file, unless
     * the marker file already exists.
     * 
     * @throws IOException The error generated if something goes wrong.
     */
    public void createTemplateRoot() throws IOException {
        // An existing marker means the folder is already set up, so the call does nothing for a
        // reused directory.
        if (!(templateMarkerFile().exists())) {
                
            templateRoot.mkdirs();
                
            // The mkdirs result is not used and this existence check decides instead; the empty
            // marker file is then created so isTemplateDirectory recognises the folder.
            if (templateRoot.exists()) {
                // Now we have folders in place, put a marker file there to
                // say that there is a template here.
                new FileOutputStream(templateMarkerFile()).close();
            } else {
                throw new IOException("Unable to create template in " +
                    templateRoot.getPath());
            }
        }
    }
    

    public TemplateDetails getTemplateDetails(TemplateAnalysis analysis) {
        TemplateDetails ret;

        File origFile = origTemplateFile();
        File workingFile = workingTemplateFile();

        long workingSize;
        long workingModified;
        long modified;
        long size;
        // For a PDF analysis, size and time come from the working file, otherwise from the
        // original. File.length and lastModified return 0 for a missing original, as when a
        // template was stored without a PDF version.
        boolean pdftemplate = analysis != null && analysis.isPdf();
        File thumbnailFile = null;
        
        workingSize = (workingFile != null) 
            ? workingFile.length() 
            : -1L;
        workingModified = (workingFile != null)
            ? workingFile.lastModified()
            : -1L;
        size = pdftemplate ?
            workingSize : 
            (origFile != null) 
                ? origFile.length() 
                : -1L;
        modified = pdftemplate ?
            workingModified : 
            (origFile != null) 
                ? origFile.lastModified() 
                : -1L;

        // The thumbnail File is passed even when no thumbnail was stored.
        thumbnailFile = thumbnailFile();            
        
        ret = new TemplateDetails(templateId, 
            size, modified, workingSize, workingModified, analysis, thumbnailFile);
        return ret;
    }

    /**
     * Only drops references, so streams opened earlier stay valid; accessors that need templateId
     * fail after this.
     */
    public void cleanup() {
        templateRoot = null;
        templateId = null;
        origFileCache = null;
        workingFileCache = null;
        analysisFileCache = null;
        thumbnailFileCache = null;
        markerFile = null;
    }

    @Override
    protected void finalize() throws Throwable {
        // A remaining reference means the owner never called cleanup; this is logged as a warning
        // before the fields are cleared.
        if ( templateRoot != null ||
            templateId != null ||
            origFileCache != null ||
            workingFileCache != null ||
            analysisFileCache != null ||
            thumbnailFileCache != null
        ) {
            LOG.warn("Cleanup in finalizer");
            cleanup();
        }
        super.finalize();
    }

    public static boolean isTemplateDirectory(File f) throws IOException {
        // A directory counts as a template only when its marker file is readable.
        return f.isDirectory() && new File(f, TEMPLATE_DIR_MARKER_FILE).canRead();
    }
}
