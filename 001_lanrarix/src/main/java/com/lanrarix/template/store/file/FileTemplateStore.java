/*
 * Stores templates on disk, with one directory per template below a root folder.
 * SimpleTemplateFiles resolves an identifier to that directory and to its working, original,
 * analysis and thumbnail files. storeTemplate writes the incoming streams into those files and
 * serialises the analysis with Java object serialisation, while getTemplate, getTemplateDetails
 * and getTemplateAnalysis read them back. findByContext walks folders looking for the marker file
 * that SimpleTemplateFiles creates, and the delete methods run that search before removing
 * folders. Each method builds its own SimpleTemplateFiles and calls cleanup on it in a finally
 * block, so the root folder is the only state kept between calls.
 */
package com.lanrarix.template.store.file;

import com.lanrarix.template.SimpleTemplate;
import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.Equivalence;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.properties.PropertiesProvider;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

/**
 * Filesystem based implementation of Template Store.  This store is implemented
 * as pairs of files.  
 * <ul>
 * <li>The original file,</li>
 * <li>a copy modified, however is required for delivery,</li>
 * <li>optional analysis file</li>
 * <li>optional thumbnail file</li>
 * </ul>
 * 
 */
public class FileTemplateStore implements TemplateStore {
    /** Logger for this class */
    private static final Logger LOG = LogManager.getLogger(FileTemplateStore.class);
	
    /**
     * Same suffix that SimpleTemplateFiles appends to the template name for the stored original
     * copy.
     */
    static final String ORIG_TEMPLATE_SUFFIX = ".orig";
    
	/**
	 * Root of the store; SimpleTemplateFiles checks on construction that every template directory
	 * resolves to this folder or to a path below it.
	 */
	private File rootDir = null;
    


	/**
	 * Create a file based template store.
	 * 
	 * @param rootDir the directory to act as the root of 
	 * the store
	 */
	public FileTemplateStore(File rootDir) {
		this.rootDir = rootDir;
        // Creates the root and any missing parents; the boolean result is ignored, so a failure
        // here only shows up later when files are written.
        rootDir.mkdirs();
	}
	
    
    /** @see TemplateStore#getTemplate(TemplateIdentifier) */
    @Override
    public Template getTemplate(TemplateIdentifier templateId)
        throws IOException, TemplateStoreException {
        
        // Built directly rather than through getTemplateFiles, so an override of that hook does
        // not affect this method.
        SimpleTemplateFiles tf = new SimpleTemplateFiles(rootDir, templateId);
        try {
            // A template counts as present only if its working file exists; an original copy alone
            // is not enough.
            if (!tf.workingFileExists()) {
                throw new TemplateNotFoundException("working template not found: " + templateId);
            }
            SimpleTemplate t = new SimpleTemplate();
            // ok marks the success path: once it is set, the open stream belongs to the returned
            // template and must not be closed here.
            boolean ok = false;
            InputStream is = tf.getWorkingFileInputStream();
            try {
                t.setInputStream(is);
                t.setId(templateId);
                // Analysis is null when no analysis file was stored; details are still built from
                // that null.
                TemplateAnalysis analysis = getTemplateAnalysis(templateId, tf);
                t.setAnalysis(analysis);
                t.setDetails(tf.getTemplateDetails(analysis));
                ok = true;
            } finally {
                // On any failure before ok is set, the stream is closed and the half-built
                // template cleaned up so no file handle is left open.
                if (!ok) {
                    FileUtilities.close(is);
                    t.cleanup();
                }
            }
            return t;
        } finally {
            // cleanup only drops the cached File references, so the stream handed to the template
            // stays open.
            tf.cleanup();
        }
        
    }
    
    /**
     * Reads size and time information without opening the template content; throws
     * TemplateNotFoundException when the working file is missing.
     */
    public TemplateDetails getTemplateDetails(TemplateIdentifier templateId)
        throws IOException, TemplateStoreException {
    
        SimpleTemplateFiles tf = new SimpleTemplateFiles(rootDir, templateId);
        try {
            if (!tf.workingFileExists()) {
                throw new TemplateNotFoundException("working template not found: " + templateId);
            }

            TemplateAnalysis analysis = getTemplateAnalysis(templateId, tf);
            return tf.getTemplateDetails(analysis);
            
        } finally {
            tf.cleanup();
        }

        
    }
    
    @Override
    public InputStream getOriginalTemplate(TemplateIdentifier templateId) 
        throws IOException, TemplateNotFoundException {
        
        SimpleTemplateFiles tf = new SimpleTemplateFiles(rootDir, templateId);
        InputStream is = null;
        try {
            // Prefers the .orig copy, which is written only when a PDF version was stored
            // alongside it; otherwise the working file is the original. The caller owns the
            // returned stream and must close it.
            if (tf.origFileExists()) {
                is = tf.getOrigFileInputStream();
            } else {
                if (tf.workingFileExists()) {
                    is = tf.getWorkingFileInputStream();
                } else {
                    throw new TemplateNotFoundException(templateId.toString());
                }
            }
            
            return is;
        } finally {
            tf.cleanup();
        }
    }
    
    /** @see TemplateStore#storeTemplate */
    @Override
    public TemplateDetails storeTemplate(
        TemplateIdentifier templateId,
        InputStream templateSource,
        Long orginalTemplateTime,
        InputStream pdfTemplateSource,
        TemplateAnalysis analysis,
        InputStream template,
        boolean hashEnabled,
        boolean hashRequired,
        String hashToken,
        String templateSpace,
        boolean engineThrowOnException,
        PropertiesProvider properties)
        throws IOException, TemplateAlreadyExistsException {
        // Validation happens before any file is touched, so a rejected call leaves the store
        // unchanged.
        if (templateSource == null) {
            throw new IllegalArgumentException("origTemplateSource cannot be null");
        }
        if (templateId == null || (templateId.getName() == null)) {
            throw new IllegalArgumentException("null templateId or templateId.getName()");
        }

        
        SimpleTemplateFiles tf = getTemplateFiles(rootDir, templateId);
        try {
            
            // An existing template is replaced only when hashEnabled is true; the whole old
            // directory, including analysis and thumbnail, is cleared before new files are
            // written.
            if (tf.exists()) {
                if (!hashEnabled) {
                    throw new TemplateAlreadyExistsException(
                        templateId.getName() + ". Specify overwrite to force.");
                }
                tf.clearFiles();
            }

            // With a PDF stream, the source goes to the .orig file and the PDF to the working
            // file; without one, the source itself becomes the working file and no .orig is
            // written.
            boolean hasPDF = (pdfTemplateSource != null);
                    
            // Create the template root, ready to store the data
            tf.createTemplateRoot();
            
            OutputStream templateDest = null;
            OutputStream pdfTemplateDest = null;
            TemplateDetails details;
            try {
                if (hasPDF) {
                    templateDest = tf.getOrigFileOutputStream();
                    pdfTemplateDest = tf.getWorkingFileOutputStream();                
                    long [] storedFile = storeFile(templateSource, templateDest);
                    long [] storeWorkingTemplate = storeWorkingTemplate(pdfTemplateSource, pdfTemplateDest);
                    // Each long pair is a byte count followed by the storage time in milliseconds.
                    // They fill the original pair and then the working pair, the same order that
                    // SimpleTemplateFiles.getTemplateDetails uses.
                    details = new TemplateDetails(
                        templateId 
                        , storedFile[0]
                        , storedFile[1]
                        , storeWorkingTemplate[0]
                        , storeWorkingTemplate[1]
                        , null
                        , null);
                } else {
                    pdfTemplateDest = tf.getWorkingFileOutputStream();
                    long [] storedFile = storeWorkingTemplate(templateSource, pdfTemplateDest);
                    // Without a PDF, the working file's count and time take the first pair and the
                    // second pair is zero.
                    details = new TemplateDetails(
                        templateId 
                        , storedFile[0]
                        , storedFile[1]
                        , 0L
                        , 0L
                        , null
                        , null);
                }
            } finally {
                // Both destinations are closed whether or not copying succeeded; files already
                // written are not removed here.
                FileUtilities.close(templateDest);
                FileUtilities.close(pdfTemplateDest);
            }

            // Copies the source timestamp onto the stored original, and onto the working file too
            // when the analysis marks a PDF; getTemplateDetails later reads these timestamps back.
            if (orginalTemplateTime != null) {
                tf.getOrigFile().setLastModified(orginalTemplateTime.longValue());
                if (analysis != null && analysis.isPdf())
                    tf.getWorkingFile().setLastModified(orginalTemplateTime.longValue());
            }
                
            // The stream passed as template is stored as the thumbnail image, after any thumbnail
            // file already in the directory is deleted.
            if (tf.thumbnailFileExists()) {
                tf.getThumbnailFile().delete();
            }
            if (template != null) {
                FileUtilities.storeToFile(template, tf.getThumbnailFile());
            }
            
            // Wipe any old template analysis
            if (tf.analysisExists()) {
                tf.getAnalysisFile().delete();
            }

            // The analysis is written with Java serialisation and read back by the private
            // getTemplateAnalysis with ObjectInputStream, so its class must stay serialisable and
            // compatible.
            if (analysis != null) {
                OutputStream as = tf.getAnalysisFileOutputStream();
                ObjectOutputStream oos = null;
                try {
                    oos = new ObjectOutputStream(as);
                    oos.writeObject(analysis);
                } finally {
                    // Closing oos first flushes its buffered data into as; closing as afterwards
                    // covers the case where the ObjectOutputStream constructor itself failed.
                    FileUtilities.close(oos);
                    FileUtilities.close(as);
                }
            }
            
            return details;
        } finally {
            tf.cleanup();
        }
    }
    

    
    /**
     * Copies the working content exactly as storeFile does and returns the same byte count and
     * time pair.
     */
    private long[] storeWorkingTemplate(InputStream is, OutputStream os)
        throws IOException {
        return storeFile(is, os);
    }
    

    private long [] storeFile(InputStream templateSource, OutputStream templateDest) throws IOException {
        // Copies the whole stream through a 4096-byte buffer and returns bytes copied and the
        // current time in ms; a 10,000-byte source gives {10000, now}.
        byte [] tmp = new byte [4096];
        long l = FileUtilities.streamOut(templateSource, templateDest, tmp);
        return new long [] {l, System.currentTimeMillis()};
    }
            
    


    /**
        Retrieve details of templates below the given folder,
        <code>recursive = true</code> to search subfolders
    */
    private List getTemplates(File f, boolean complaintFlag, boolean recursive) 
        throws IOException, TemplateStoreException {
        // Collects a TemplateDetails for every template found at or below f.
        List al = new ArrayList();
        if (f.isDirectory()) {
            // Could be a template directory, see if there is a 
            // marker file
            if (SimpleTemplateFiles.isTemplateDirectory(f)) {
                String tplName = f.getName();
                // The context is the parent folder's path relative to the root: with root /store
                // and template folder /store/a/b/t the context becomes a/b and the name t, and a
                // template directly under the root gets context '.'.
                String absPath = f.getParentFile().getCanonicalPath();
                String relPath = null;
                if (!absPath.equals(rootDir.getCanonicalPath())) {
                    relPath = absPath.substring(rootDir.getCanonicalPath().length()+1);
                } else {
                    relPath = ".";
                }
                
                TemplateIdentifier ti = new TemplateIdentifier(tplName, 
                    new TemplateContext(relPath));
                try {
                    // A folder with a marker but no working file is logged and skipped rather than
                    // failing the whole search.
                    al.add(getTemplateDetails(ti));
                } catch (TemplateNotFoundException tnfe) {
                    LOG.error("Could not find template.  But I thought it was a template. Ignoring for now, but this should be investigated.", tnfe);
                }
                
            } else {
                // The first call passes complaintFlag true and recursive calls pass false, so
                // without recursion the search covers only the context folder and its direct
                // subfolders, because a non-template child has both flags false and stops.
                if ((complaintFlag == true) || (recursive == true)) { 
    
                    int[] count = new int[1];
                    // DirectoryFilter keeps only subfolders; listFiles returns null when the
                    // folder cannot be listed, and that is handled like an empty folder.
                    File[] files = f.listFiles(new DirectoryFilter());
                    
                    if ((files == null) || (files != null && files.length < 1)) {
                        if ((complaintFlag == true) && (recursive == false)) {
                            LOG.warn("Could not find any templates in the given context.");
                        }
                    } else {
                        for (count[0] = 0; count[0] < files.length; count[0]++) {
                            al.addAll(getTemplates(
                                new File(StringUtilities.appendDirectoryAndFile(
                                    f.getCanonicalPath(), 
                                    files[count[0]].getName())),
                                false,
                                recursive));
                        }
                    }
                }                    
            }
        } else {
            // A missing context folder also ends up here and yields an empty list.
            LOG.warn("Argument " + f + " wasn't a directory.  Returning empty list.");
        }
        return al;
    }
    
    /**
        Retrieve details of templates given a context and recursive flag,
        <code>inSubFoldersToo = true</code> to search subfolders
    */
    @Override
    public TemplateDetails[] findByContext(TemplateContext context, boolean inSubFoldersToo)
        throws IOException, TemplateStoreException {

        // A null context returns null instead of throwing, as does a search that finds nothing.
        if (context == null) {
            LOG.warn("Template Context may not be null.  Returning null.");
            return null;
        }

        // Rejects context paths that refer to parent folders, namely '/..' and any path that
        // FileUtilities.includesRelativePathSnippet flags, before the path is joined onto the
        // root.
        if ("/..".contentEquals(context.getPath()) || FileUtilities.includesRelativePathSnippet(context.getPath())) {
            throw new IOException("Template Context cannot contain references to parent folders (..).");
        }

        List templateList = getTemplates(new File(StringUtilities.appendDirectoryAndFile(
            rootDir.getCanonicalPath(), context.getPath())), true, inSubFoldersToo);
        TemplateDetails ret[] = null;

        // An empty result becomes null, not a zero-length array, so callers must check for null.
        if (templateList != null && !templateList.isEmpty()) {
            ret = new TemplateDetails[templateList.size()];
            templateList.toArray(ret);
        }

        return ret;
    }

    @Override
    public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier id) 
        throws IOException, TemplateNotFoundException, TemplateStoreException {

        // Goes through getTemplateFiles, so a subclass supplying its own SimpleTemplateFiles takes
        // effect here.
        SimpleTemplateFiles tf = getTemplateFiles(rootDir, id);
        try {
            return getTemplateAnalysis(id, tf);
        } finally {
            tf.cleanup();
        }
    }

    private TemplateAnalysis getTemplateAnalysis(TemplateIdentifier id, SimpleTemplateFiles tf) 
        throws IOException, TemplateNotFoundException, TemplateStoreException {
        // The working file must exist even to read the analysis; a missing analysis file is not an
        // error and yields null.
        if (!tf.workingFileExists()) {
            throw new TemplateNotFoundException("working template not found: " + id);
        }
        if (!tf.analysisExists()) {
            return null;
        }
        InputStream as = tf.getAnalysisFileInputStream();
        Object o = null;
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(as);
            o = ois.readObject();
        } catch (ClassNotFoundException cnfe) {
            throw new TemplateStoreException("Unable to load analysis", cnfe, true);
        } catch (InvalidClassException ice) {
            throw new TemplateStoreException("Unable to load analysis", ice, true);
        } catch (StreamCorruptedException sce) {
            throw new TemplateStoreException("Unable to load analysis", sce, true);
        } catch (OptionalDataException ode) {
            throw new TemplateStoreException("Unable to load analysis", ode, true);
        } catch (ClassCastException cce) {
            throw new TemplateStoreException("Unable to load analysis", cce, true);
        } finally {
            // Both streams are closed in order whether or not reading succeeded.
            FileUtilities.close(ois);
            FileUtilities.close(as);
        }
        return (TemplateAnalysis) o;
    }

    /**
     * Construct the store representation of a template. This to allow
     * subclasses to have different Templates instances
     * @param rootDir Root for the tamplate store
     * @param id the template identifier
     * @return the store representation
     * @throws IOException
     */
    protected SimpleTemplateFiles getTemplateFiles(File rootDir, TemplateIdentifier id)
        throws IOException {
        // storeTemplate, getTemplateAnalysis, deleteTemplate and getTemplateStoredTime use this
        // hook, while getTemplate, getTemplateDetails and getOriginalTemplate construct
        // SimpleTemplateFiles directly.
        return new SimpleTemplateFiles(rootDir, id);
    }
    
    
    
    /**
     * Used by getTemplates so that only subfolders are listed, since every template is a
     * directory.
     */
    private static class DirectoryFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            // Only directories are accepted
            return pathname != null && pathname.isDirectory();
        }
        
    }
    
    @Override
    public void deleteTemplate(TemplateIdentifier templateId) throws TemplateStoreException {

        
        if (templateId == null || (templateId.getName() == null)) {
            throw new IllegalArgumentException("null templateId or templateId.getName()");
        }

        SimpleTemplateFiles tf = null;
        try {
            // Construction throws IOException when the identifier resolves outside the root; only
            // that message is carried into the TemplateStoreException.
            tf = getTemplateFiles(rootDir, templateId);
        } catch (IOException ioe) { 
            throw new TemplateStoreException(ioe.getMessage());
        }
        try {
            
            // Deleting a template that does not exist does nothing.
            if (tf.exists()) {
                
                try {
                    tf.clearFiles();
                    // Once the template folder is gone, empty context folders above it are removed
                    // up to, but not including, the root.
                    if (templateId.getContext() != null) {
                        cascadeUpwardsDeleteEmptyDirectories(
                            rootDir.getCanonicalPath(),
                            rootDir.getCanonicalPath()+
                            File.separator +
                            templateId.getContext());
                    }
                } catch (IOException e) {
                    throw new TemplateStoreException("Unable to delete template " +
                        templateId.getName() + " in context " + templateId.getContext(), e);
                }
            }
        } finally {
            if (tf != null) {
                tf.cleanup();
            }
        }
    }

    /**
     * Method cascadeUpwardsDeleteEmptyDirectories helps when folder-like templates
     * are deleted.  If a structure is erased and there are no other files present,
     * then it is possible for it to become slightly messy in the template store,
     * as indeed will any empty folders.  This method will help to clean them up.
     * 
     * @param till A fully qualified absolute path to the folder to safely stop the
     * deletion of empty parent directories (usually template root)
     * @param fromHere A fully qualified absolute path to the directory proposed as 
     * a candidate for deletion, if it is empty
     * @throws IOException In case of an IO error while working with the filesystem.
     */
    private void cascadeUpwardsDeleteEmptyDirectories(String till, String fromHere)
        throws IOException {

        File fromHereDir = new File(fromHere);

        // Stops at the first folder that is missing or still has entries, so a context folder
        // survives while it holds other templates.
        if (fromHereDir.isDirectory()) {
            String[] fromHereFiles = fromHereDir.list();

            if (fromHereFiles == null || fromHereFiles.length == 0) {
                LOG.info("Directory " + fromHere + " is empty.  Deleting it.");
                fromHereDir.delete();
                // The parent is found by cutting at the last separator, so /store/a/b gives
                // /store/a. Recursion goes on until that string equals till: with till /store, b
                // and then a are removed when empty, and /store itself is left.
                String parentPath = fromHere.substring(0, fromHere.lastIndexOf(File.separator));

                if (! Equivalence.equivalentObjects(till, parentPath)) {
                    // We are still not at the top of the structure,
                    // so we can go again.
                    cascadeUpwardsDeleteEmptyDirectories(till,
                        parentPath);
                }
            }

        }
    }
    
    @Override
    public void deleteTemplates(TemplateContext context,  boolean inSubfoldersToo) throws TemplateStoreException {

        try {
            // Each template found is deleted on its own first, which also prunes empty context
            // folders; each TemplateDetails is passed directly as the identifier.
            TemplateDetails[] tds = findByContext(context, inSubfoldersToo);
            if (tds != null && tds.length > 0) {
                for(int i = 0; i < tds.length; i++) {
                    deleteTemplate(tds[i]);
                }
            }
            
            File fileToDelete =new File(StringUtilities.appendDirectoryAndFile(
                rootDir.getCanonicalPath(), context.getPath()));
            File[] subsOfFileToDelete = fileToDelete.listFiles();
            // A missing folder gives null from listFiles and counts as having no entries.
            boolean hasSubEntries = subsOfFileToDelete != null 
                && subsOfFileToDelete.length > 0;
            // The folder itself is removed when subfolders were included or nothing is left in it;
            // a non-recursive delete keeps a folder that still has other content.
            boolean recurseThroughFolderFirst = 
                inSubfoldersToo || !hasSubEntries;

            if (recurseThroughFolderFirst) {
                // The root is emptied entry by entry but kept, so deleteAll leaves an empty root
                // folder in place.
                if (fileToDelete.getCanonicalPath().equals(rootDir.getCanonicalPath())) {
                    if (subsOfFileToDelete != null) {
                        for(int i = 0; i < subsOfFileToDelete.length; i++) {
                            FileUtilities.deleteRecursively(subsOfFileToDelete[i]);
                        }
                    }
                } else {
                    // Renaming to name.old first takes the folder out of the context path at once;
                    // if the rename fails nothing is deleted and no error is raised.
                    File newlyNamedFileToDelete = new File(
                        fileToDelete.getParentFile(),
                        fileToDelete.getName() + ".old");
                    if (fileToDelete.renameTo(newlyNamedFileToDelete)) {
                        FileUtilities.deleteRecursively(newlyNamedFileToDelete);
                    }
                }
            }
        } catch (IOException ioe) {
            throw new TemplateStoreException("Unable to delete templates in context " 
                + context, ioe);
        }
    }

    @Override
    public void deleteAll() throws TemplateStoreException {
        // An empty context resolves to the root, and recursion covers every folder below it.
        deleteTemplates(new TemplateContext(""), true);
    }

    @Override
    public long getTemplateStoredTime(TemplateIdentifier templateId)
        throws TemplateStoreException {

        
        SimpleTemplateFiles tf = null;
        try {
            tf = getTemplateFiles(rootDir, templateId);
        } catch (IOException ioe) { 
            throw new TemplateStoreException(ioe.getMessage());
        }
        // -1 means the template has no working file. Otherwise the working file's modification
        // time is returned, which storeTemplate sets to the supplied original time for a PDF
        // analysis.
        long ret = -1L;
        try {
            
            if (tf.workingFileExists()) {
                ret = tf.getWorkingFile().lastModified();
            }
        } finally {
            if (tf != null) {
                tf.cleanup();
            }
        }
        return ret;
    }

}
