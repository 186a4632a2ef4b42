package com.lanrarix.template.store;

import com.lanrarix.document.ExternalResourcePermissions;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.TemplateValidationResult;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.util.B;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.ZipValiationUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Helper class for intelligently dropping templates into a store. It can handle directory scanning for changes and
 * also loading from JAR/ZIP files.
 *
 */
public class DropStoreHelper {

    private static final Logger LOG = LogManager.getLogger(DropStoreHelper.class);

    /** Use this flag to force a compare with the template timestamp on the filesystem */
    private static final boolean COMPARE_WITH_TIMESTAMPS = DMProperties.getBoolean(
            "lanrarix.store.dropstore.compareWithTimestamps", true);

    /** Use this flag to continue when there is an error. */
    private static final boolean CONTINUE_ON_ERROR = DMProperties.getBoolean("lanrarix.store.dropstore.error.continue",
            true);

    /** Default list of template file extensions */
    private static final String DEFAULT_TEMPLATE_EXTENSIONS = "dot,doc,odt,odf,docx,rtf";

    private static final String PROP_TEMPLATE_EXTENSIONS = "lanrarix.store.dropstore.template.extensions";

    /** Flag to enable/disable zip slip check on zip archives. */
    static final String PROP_ZIP_SLIP_CHECK_ENABLED = "lanrarix.zipSlipValidation.enabled";

    /** An absolute path is allowed in a zip archive. */
    static final String PROP_ZIP_SLIP_CHECK_ABS_PATH_ALLOWED = "lanrarix.zipSlipValidation.absolutePathAllowed";
    
    /**
     * Filled once when the class loads and shared by every instance, so later changes to the
     * extension property are not seen. Entries are lowercased so lookups can be case-insensitive.
     */
    private static final Set templateExtensions = new HashSet();

    /**
     * Read on each construction, so a change to these properties affects helpers created
     * afterwards. Archive entry names are checked only while validation is enabled, which is the
     * default.
     */
    private final boolean zipSlipValidationEnabled = DMProperties.getBoolean(PROP_ZIP_SLIP_CHECK_ENABLED, true);
    private final boolean absolutePathAllowed = DMProperties.getBoolean(PROP_ZIP_SLIP_CHECK_ABS_PATH_ALLOWED, false);

    private final TemplateStore store;
    private final ExternalResourcePermissions permissions;

    static {
        String templateExtensionsString = DMProperties.getString(PROP_TEMPLATE_EXTENSIONS, DEFAULT_TEMPLATE_EXTENSIONS);
        if (StringUtilities.isEmpty(templateExtensionsString)) {
            LOG.error("No Template Extensions configured for the Drop Store Helper.  It will not load templates");
        } else {
            // Tokens are only lowercased, not trimmed, so each one must match the extension
            // exactly as written between the commas.
            String[] tokens = templateExtensionsString.split(",");
            for (int i = 0; tokens != null && i < tokens.length; i++) {
                templateExtensions.add(tokens[i].toLowerCase());
            }
            // Pdf is added only when the extension list is non-empty; with an empty list no
            // template names are accepted at all.
            if (DMProperties.getBoolean("lanrarix.store.pdf.enabled")) {
                templateExtensions.add("pdf");
            }
        }
    }

    /**
     * Full constructor, pass a {@link TemplateStore} that this drop store will use and an
     * {@link ExternalResourcePermissions} about file access rights.
     *
     * @param store
     * @param permissions
     */
    public DropStoreHelper(TemplateStore store, ExternalResourcePermissions permissions) {
        this.store = store;
        this.permissions = permissions;
    }

    /**
     * Default Constructor. No permissions will be granted.
     *
     * @param store
     */
    public DropStoreHelper(TemplateStore store) {
        // With null permissions no external resource access is granted.
        this(store, null);
    }

    /**
     * Process a given file (either a flat file directory or a jar/zip file).
     *
     * @param fileOrDirectory
     *            a file.
     */
    public void process(File fileOrDirectory) throws IOException, ConversionException, ConverterPoolException,
            TemplateStoreException, NoConvertersRunningException {
        // Processes from the root context and recurses into subfolders and archives.
        process(fileOrDirectory, true);
    }

    /**
     * Recursively process a file (either a flat file directory or a jar/zip file).
     *
     * @param fileOrDirectory
     *            a file.
     * @param context
     *            context to use (null means root context)
     */
    public void process(File fileOrDirectory, TemplateContext context) throws TemplateStoreException, IOException,
            NoConvertersRunningException {
        // Uses the error policy from "lanrarix.store.dropstore.error.continue", which defaults to
        // continuing.
        processDirectory(fileOrDirectory, context, true, CONTINUE_ON_ERROR);
    }

    /**
     * Recursively process a file (either a flat file directory or a jar/zip file).
     *
     * @param fileOrDirectory
     *            a file.
     * @param context
     *            context to use (null means root context)
     * @param recurse
     *            whether to recurse into any child directories or jar/zip files (true) or not (false)
     */
    public void process(File fileOrDirectory, TemplateContext context, boolean recurse) throws TemplateStoreException,
            IOException, NoConvertersRunningException {
        processDirectory(fileOrDirectory, context, recurse, CONTINUE_ON_ERROR);
    }

    /**
     * Recursively process a file (either a flat file directory or a jar/zip file).
     *
     * @param fileOrDirectory
     *            a file.
     * @param recurse
     *            whether to recurse into any child directories or jar/zip files (true) or not (false)
     */
    public void process(File fileOrDirectory, boolean recurse) throws TemplateStoreException, IOException,
            NoConvertersRunningException {
        processDirectory(fileOrDirectory, null, recurse, CONTINUE_ON_ERROR);
    }

    /**
     * Recursively process a directory.
     *
     * @param dir
     *            a flat file directory
     * @param context
     *            context to use (null means root context)
     * @param recurse
     *            whether to recurse into any child directories or jar/zip files (true) or not (false)
     * @param continueOnError
     *            set to true if you want this to keep going upon error, false to stop
     */
    public void processDirectory(File dir, TemplateContext context, final boolean recurse, boolean continueOnError)
            throws TemplateStoreException, IOException, NoConvertersRunningException {
        // Declared outside the loop so the catch blocks can name the file that failed.
        File child = null; // storing the currently processed file to handle
                            // errors
        if (dir == null || !dir.exists()) {
            // A null directory is reported as "<null>" because it has no path to show.
            throw new TemplateStoreException("Template source directory does not exist: "
                    + (dir == null ? "<null>" : dir.getCanonicalPath()));
        }
        if (!dir.isDirectory()) {
            throw new TemplateStoreException("Given source is not a directory:" + dir.getCanonicalPath());
        }
        if (!dir.canRead()) {
            throw new TemplateStoreException("Cannot read given source directory:" + dir.getCanonicalPath());
        }
        // Read once so the per-child loop does not re-query the log level.
        final boolean isTraceEnabled = LOG.isTraceEnabled();
        if (isTraceEnabled) {
            LOG.trace("Drop directory: " + dir.getCanonicalPath());
        }

        // BEGIN RECURSIVE STEP FOR EACH FILE
        // All allowable files in this directory
        File[] children = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Directories and jar/zip archives pass the filter only when recursing. Any other
                // entry passes only if its name has a template extension.
                return (pathname.isDirectory() || isJarOrZipFile(pathname)) ? recurse // directories
                        // processed
                        // only if we
                        // are
                        // recursing
                        : isTemplateFileName(pathname.getName()); // files
                // processed
                // if
                // name is
                // acceptable
            }
        });
        // listFiles returns null when the directory cannot be listed, for example on an I/O or
        // access error; that is treated as having nothing to process.
        if (children == null) { // might happen if there are access rights
                                // problems or some other flky stuff
            return;
        }
        if (isTraceEnabled) {
            LOG.trace("Number of files: " + children.length);
        }
        for (int i = 0; i < children.length; i++) {
            try {
                child = children[i];
                if (child.isDirectory()) { // A subfolder, consider it a new
                                            // tree
                    if (recurse) {
                        TemplateContext newContext = null;
                        if (context == null) {
                            newContext = new TemplateContext(child.getName());
                        } else {
                            // Nested contexts join the parent context's string form and the folder
                            // name with the platform separator, e.g. "a" and "b" give "a/b" on
                            // Unix.
                            newContext = new TemplateContext(context + File.separator + child.getName());
                        }
                        processDirectory(child, newContext, recurse, continueOnError);
                    }

                } else if (isJarOrZipFile(child)) { // A zip or jar file,
                                                    // process its contents if
                                                    // need be
                    if (recurse) {
                        // Archive contents go under the current directory's context; no extra
                        // context level is made for the archive itself.
                        processJarOrZipFile(child, context, continueOnError);
                    }
                } else if (isTemplate(child)) { // Deal with tenplate file if
                                                // necessary.

                    if (isNewOrModified(child, child.getName(), context)) {
                        LOG.info("Processing: " + child);
                        store(child.getName(), child, context);
                        LOG.info("Registered: " + child);
                    } else if (isTraceEnabled) {
                        LOG.trace("Ignoring: " + child + " -->  Not new or modified.");
                    }
                } else if (isTraceEnabled) {
                    LOG.trace("Ignoring: " + child + " -->  Not a template.");
                }
            } catch (IOException e) {
                handleException(child, context, e);
                if (!continueOnError) {
                    throw e;
                }
            } catch (ConversionException e) {
                // Conversion and pool errors are wrapped because this method does not declare
                // those exceptions.
                handleException(child, context, e);
                if (!continueOnError) {
                    throw new TemplateStoreException("Unable to process template", e);
                }
            } catch (ConverterPoolException e) {
                handleException(child, context, e);
                if (!continueOnError) {
                    throw new TemplateStoreException("Unable to process template", e);
                }
            } catch (TemplateStoreException e) {
                handleException(child, context, e);
                if (!continueOnError) {
                    throw e;
                }
            }
        }
    }

    /**
     * Process the given Jar or zip file.
     *
     * @param jarzipfile
     *            File represting a jar or zip file.
     */
    public void processJarOrZipFile(File jarzipfile) throws NoConvertersRunningException, IOException,
            ConversionException, ConverterPoolException, TemplateStoreException {
        processJarOrZipFile(jarzipfile, null, CONTINUE_ON_ERROR);
    }

    /**
     * Process the given Jar or zip file.
     *
     * @param jarzipfile
     *            File represting a jar or zip file.
     * @param continueOnError
     *            true if continue if an error happens
     * @param context
     *            context to set this file under
     */
    public void processJarOrZipFile(File jarzipfile, TemplateContext context, boolean continueOnError)
            throws NoConvertersRunningException, IOException, ConversionException, ConverterPoolException,
            TemplateStoreException {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(jarzipfile, ZipFile.OPEN_READ);
            Enumeration e = zipFile.entries();
            // An archive with no entries is skipped without creating a temporary directory.
            if (e != null && e.hasMoreElements()) {
                File tmpDir = null;
                try {
                    tmpDir = FileUtilities.createTempDir("zip_", jarzipfile.getName());
                    while (e.hasMoreElements()) {
                        try {
                            ZipEntry zef = (ZipEntry) e.nextElement();

                            // The entry name is checked before it is used to build any path under
                            // the temporary directory. A non-null message means the entry is
                            // rejected, and the IOException goes to the per-entry handler below.
                            if (zipSlipValidationEnabled) {
                                final String resultMessage = ZipValiationUtilities.validateSafePath(zef,
                                        absolutePathAllowed);
                                if (resultMessage != null) {
                                    throw new IOException("archive " + resultMessage);
                                }
                            }

                            if (isTemplateFileName(zef.getName())) {
                                // This can process zip files that have fake
                                // directories in them
                                File inDirForZipEntry = null;
                                TemplateContext ziptc = null;
                                String zipentryFilename;
                                // Both '/' and '\' count as separators, e.g. "a/b\c.docx" gives
                                // index 3, path "a/b" and file name "c.docx".
                                int index = getLastPathSeparatorIndex(zef.getName());

                                if (index >= 0) {
                                    String pathname = zef.getName().substring(0, index);
                                    zipentryFilename = zef.getName().substring(index + 1);
                                    // The entry's folders are recreated under the temporary
                                    // directory so the extracted file sits in a matching place.
                                    inDirForZipEntry = new File(tmpDir.getPath() + File.separator + pathname);
                                    inDirForZipEntry.mkdirs();
                                    // The entry's folder path becomes its context, e.g.
                                    // "reports/x.docx" under a null context is stored in context
                                    // "reports".
                                    ziptc = new TemplateContext(context == null ? pathname
                                            : context + File.separator + pathname);
                                } else {
                                    ziptc = context;
                                    zipentryFilename = zef.getName();
                                    inDirForZipEntry = tmpDir;
                                }

                                // The entry name is only a prefix for the temporary file; the
                                // template is stored under zipentryFilename, not the temporary
                                // file's name.
                                File inTmpFile = FileUtilities.createTempFile(zipentryFilename, "", inDirForZipEntry);
                                InputStream in = zipFile.getInputStream(zef);
                                FileUtilities.storeToFile(in, inTmpFile);
                                // ZipEntry.getTime returns -1 when the entry has no time, in
                                // which case the extracted file keeps its write time.
                                if (zef.getTime() > -1) {
                                    inTmpFile.setLastModified(zef.getTime());
                                }
                                // The extracted entry, not the archive, is compared with what is
                                // stored.
                                if (isNewOrModified(inTmpFile, zipentryFilename, ziptc)) {
                                    store(zipentryFilename, inTmpFile, ziptc);
                                }
                                // The temporary file goes as soon as it is dealt with; the whole
                                // temporary directory is still removed in the finally below.
                                inTmpFile.delete();
                            }
                        } catch (ConversionException ce) {
                            handleException(jarzipfile, context, ce);
                            if (!continueOnError) {
                                throw ce;
                            }
                        } catch (ConverterPoolException cpe) {
                            handleException(jarzipfile, context, cpe);
                            if (!continueOnError) {
                                throw cpe;
                            }
                        } catch (TemplateStoreException tse) {
                            handleException(jarzipfile, context, tse);
                            if (!continueOnError) {
                                throw tse;
                            }
                        } catch (IOException tse) {
                            handleException(jarzipfile, context, tse);
                            if (!continueOnError) {
                                throw tse;
                            }
                        }
                    }

                } finally {
                    // Runs whether or not an entry failed, so extracted files never outlive the
                    // call.
                    FileUtilities.deleteRecursively(tmpDir);
                }
            }
        } catch (IOException ioe) {
            handleException(jarzipfile, context, ioe);
            if (!continueOnError) {
                throw ioe;
            }
        } finally {
            if (zipFile != null) {
                try {
                    // A close failure is only logged so it cannot replace an exception already in
                    // flight.
                    zipFile.close();
                } catch (IOException ioe) {
                    LOG.warn("Error closing file", ioe);
                }
            }
        }
    }

    /**
     * Returns the later of the last '/' and last '\', or -1 when the name has neither.
     */
    private static int getLastPathSeparatorIndex(final String name) {
        final int slash = name.lastIndexOf('/');
        final int backslash = name.lastIndexOf('\\');

        if (slash == -1) {
            return backslash;
        }

        if (backslash == -1) {
            return slash;
        }

        return Math.max(slash, backslash);
    }

    /**
     * This process resource method can handle loading templates from either a flat directory or a zip/jar archive.
     *
     * @param resourceLocation
     *            url to a jar archive or exploded directory structure
     */
    public void processResource(URL resourceLocation) throws IOException, TemplateStoreException,
            NoConvertersRunningException, ConversionException {

        processResource(resourceLocation, null, CONTINUE_ON_ERROR);
    }

    /**
     * This process resource method can handle loading templates from either a flat directory or a zip/jar archive.
     *
     * @param resourceLocation
     *            url to a jar archive or exploded directory structure
     * @param context
     *            {@link TemplateContext} to use when loading the template
     * @param continueOnError
     *            true if continue if an error happens
     */
    public void processResource(URL resourceLocation, TemplateContext context, boolean continueOnError)
            throws IOException, TemplateStoreException, NoConvertersRunningException, ConversionException {
        if (resourceLocation == null) {
            throw new IOException("Cannot open url: null");
        }
        URLConnection urlConnection = resourceLocation.openConnection();
        // A file: URL is handled as a directory or an archive on disk. Directories are always
        // recursed, and any other file is ignored.
        if ("file".equals(resourceLocation.getProtocol())) {
            File jarfile;
            try {
                jarfile = new File(resourceLocation.toURI().getPath());
            } catch (URISyntaxException use) {
                jarfile = new File(resourceLocation.getFile());
            }
            if (jarfile.isDirectory()) {
                processDirectory(jarfile, context, true, continueOnError);
            } else if (isJarOrZipFile(jarfile)) {
                try {
                    processJarOrZipFile(jarfile, context, continueOnError);
                } catch (ConversionException e) {
                    // Wrapped because processResource does not declare ConverterPoolException, and
                    // conversion errors are reported the same way.
                    throw new TemplateStoreException("Error processing jar file:" + jarfile.getName(), e);
                } catch (ConverterPoolException e) {
                    throw new TemplateStoreException("Error processing jar file:" + jarfile.getName(), e);
                }
            }
        } else if (urlConnection instanceof JarURLConnection) {
            JarURLConnection jarConnection = (JarURLConnection) urlConnection;

            // Get the file enumeration
            Enumeration jarFileEnum = jarConnection.getJarFile().entries();
            // The path inside the jar that the URL points at; only entries whose names start with
            // it are loaded.
            String entryName = jarConnection.getEntryName() == null ? "" : jarConnection.getEntryName();

            // Handle the enumeration
            while (jarFileEnum.hasMoreElements()) {
                JarEntry je = (JarEntry) jarFileEnum.nextElement();

                if (zipSlipValidationEnabled) {
                    final String resultMessage = ZipValiationUtilities.validateSafePath(je, absolutePathAllowed);
                    if (resultMessage != null) {
                        throw new IOException("archive " + resultMessage);
                    }
                }

                if (je.getName().startsWith(entryName) && isTemplateFileName(je.getName())) {
                    // Context comes from the entry's folder relative to the URL's path, e.g. base
                    // "templates" and entry "templates/sub/a.docx" give context "sub".
                    TemplateContext jarContext = getRelativeContext(entryName, je.getName(), context);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Processing:" + je.getName() + " size:" + je.getSize());
                    }
                    String templateName;
                    int index = getLastPathSeparatorIndex(je.getName());
                    if (index == -1) {
                        templateName = je.getName();
                    } else {
                        templateName = je.getName().substring(index + 1);
                    }
                    TemplateIdentifier templateIdentifier = new TemplateIdentifier(templateName, jarContext);
                    InputStream inputStream = jarConnection.getJarFile().getInputStream(je);
                    try {
                        // Entries from a jar URL are stored each time with the entry's time; no
                        // new-or-modified check is made on this path.
                        StoreHelper.storeTemplate(templateIdentifier, inputStream, Long.valueOf(je.getTime()), true,
                                false, store, permissions);
                    } catch (TemplateAlreadyExistsException tae) {
                        handleException(templateName, jarContext, tae);
                        if (!continueOnError) {
                            throw tae;
                        }
                    } catch (IOException ioe) {
                        handleException(templateName, jarContext, ioe);
                        if (!continueOnError) {
                            throw ioe;
                        }
                    } catch (TemplateStoreException tse) {
                        handleException(templateName, jarContext, tse);
                        if (!continueOnError) {
                            throw tse;
                        }
                    } catch (ConversionException ce) {
                        handleException(templateName, jarContext, ce);
                        if (!continueOnError) {
                            throw ce;
                        }
                    }
                }
            }
        }
    }

    /**
     * A static template validation method.
     *
     * @param inputStream
     * @param permissions
     * @return
     * @throws TemplateStoreException
     */
    public static TemplateValidationResult validateTemplate(InputStream inputStream, ExternalResourcePermissions permissions)
            throws TemplateStoreException {
        return StoreHelper.validateTemplate(inputStream, permissions);
    }

    /**
     * Gets the relative context given the source path and the resource path
     *
     * @param basePath
     * @param resourcePath
     * @param baseContext
     * @return
     */
    private static TemplateContext getRelativeContext(String basePath, String resourcePath, TemplateContext baseContext) {
        // Remove path from the filename and append path to the context
        TemplateContext jarContext = baseContext;
        // Only entries strictly longer than and under the base path change the context; otherwise
        // the base context is returned unchanged.
        if (resourcePath.startsWith(basePath) && resourcePath.length() != basePath.length()) {
            StringBuffer jarPath = new StringBuffer();
            if (jarContext != null) {
                jarPath.append(jarContext.getPath());
            }
            int index = getLastPathSeparatorIndex(resourcePath);
            if (index != -1) {
                resourcePath = resourcePath.substring(0, index);
            }
            // e.g. base "templates" and folder "templates/sub" leave "/sub", whose leading slash
            // is removed below.
            if (resourcePath.length() >= basePath.length()) {
                resourcePath = resourcePath.substring(basePath.length());
            }
            jarPath.append(resourcePath);
            // An empty path means the entry sits directly in the base folder with no base context,
            // so the root context (null) is used.
            if (jarPath.length() == 0) {
                jarContext = null;
            } else {
                // remove leading separator
                while (jarPath.length() > 0 && jarPath.charAt(0) == '/') {
                    jarPath.deleteCharAt(0);
                }
                jarContext = new TemplateContext(jarPath.toString());
            }
        }
        return jarContext;
    }

    /**
     * Handle exception.
     *
     * @param name
     *            Name of the template currently being processed. This is used to determine the Template Identifier
     * @param tc
     *            Context used in case the template is to be stored.
     * @param e
     */
    private void handleException(String name, TemplateContext tc, Exception e) {
        TemplateIdentifier ti = null;
        if(name!=null) {
            ti = new TemplateIdentifier(name, tc);
        }
        handleException(ti, e);
    }

    /**
     * Handle exception.
     *
     * @param file
     *            File currently being processed. This is used to determine the Template Identifier
     * @param context
     *            Context used in case the file is to be stored.
     * @param e
     */
    private void handleException(File file, TemplateContext context, Exception e) {
        TemplateIdentifier ti = null;
        if(file!=null) {
            ti = new TemplateIdentifier(file.getName(), context);
        }
        handleException(ti, e);
    }

    /**
     * Handle exception.
     *
     * @param ti
     *            Identifier of the template currently being processed, may be null
     * @param e
     */
    private void handleException(TemplateIdentifier ti, Exception e) {
        // The identifier may be null; in that case the error is only logged.
        LOG.error("An error encountered during processing", e);

        if(ti!=null) {
            // Make sure the item is not stored if there is an error
            try {
                // Removes whatever was stored under the failing identifier so a half-processed
                // template is not left in the store. A failure here is only logged, so the
                // caller's own error handling still runs.
                store.deleteTemplate(ti);
            } catch (TemplateStoreException tse) {
                LOG.error("Error deleting template", tse);
            }
        }
    }

    /**
     * return true if the given file is a template.
     *
     * @param f
     * @return true or false
     */
    private boolean isTemplate(File f) {
        if (f == null) {
            LOG.warn("Attempting to process a null file.");
            return false;
        }
        return (f.isFile() && isTemplateFileName(f.getName()));
    }

    /**
     * return true if the given file is a jar or zip file'
     *
     * @param f
     * @return true or false
     */
    private static boolean isJarOrZipFile(File f) {
        if (f == null) {
            LOG.warn("Attempting to process a null file.");
            return false;
        }
        String filename = f.getName().toLowerCase();
        return (f.isFile() && (filename.endsWith(".jar") || filename.endsWith(".zip")));
    }

    /**
     * Checks the filename against the template extension.
     *
     * @param filename
     * @return true or false
     */
    private boolean isTemplateFileName(final String filename) {
        if (filename == null) {
            return false;
        }
        if (filename.startsWith("~")) { // ignore temporary files created by
                                        // Word
            return false;
        }

        // Lowercased to match the lowercased extension set, e.g. "Report.DOCX" matches "docx".
        String extension = FileUtilities.getFilenameExtension(filename).toLowerCase();
        return (templateExtensions.contains(extension));
    }

    /**
     * Determines if a given file we have encountered is new or has been modified since we last loaded it.
     *
     * @param name
     * @throws IOException
     */
    private boolean isNewOrModified(File file, String name, TemplateContext context) throws IOException,
            TemplateStoreException {

        boolean newOrModified = false;

        TemplateIdentifier ti = new TemplateIdentifier(name, context);

        long storedTime = store.getTemplateStoredTime(ti);
        // A stored time of -1 means the store has nothing under this identifier, so the template
        // is always loaded.
        if (storedTime == -1L) {
            newOrModified = true;
        } else {
            if (COMPARE_WITH_TIMESTAMPS) {
                Template t = store.getTemplate(ti);
                try {
                    // Any difference counts as modified, so an older file dropped over a newer
                    // stored one is also reloaded.
                    newOrModified = (file.lastModified() != t.getDetails().getOriginalLastModified());
                } finally {
                    // Released in finally so the fetched template is cleaned up even if reading
                    // its details throws.
                    t.cleanup();
                }
            } else {
                TemplateAnalysis ta = store.getTemplateAnalysis(ti);
                // With no stored analysis there is no hash to compare against, so the template is
                // treated as changed.
                if (ta == null) {
                    newOrModified = true;
                } else {
                    newOrModified = !(getMD5Hash(file).equals(ta.getOriginalMD5()));
                }
            }
        }
        return newOrModified;
    }

    /**
     * Gets the MD5 hash for a file.
     *
     * @param file
     * @return the md5 hash for the file.
     * @throws IOException
     */
    private String getMD5Hash(File file) throws IOException {
        MessageDigest digester = null;

        digester = B.B();

        InputStream in = new FileInputStream(file);
        try {
            return B.digest(digester, in);
        } finally {
            FileUtilities.close(in);
        }
    }

    /**
     * Store the given File.
     *
     * @param name
     *            Name of the entry
     * @param tmpOutFile
     *            Temporary file created for the entry
     * @throws IOException
     * @throws NoConvertersRunningException
     * @throws TemplateStoreException
     * @throws ConverterPoolException
     * @throws ConversionException
     */
    private void store(String name, File tmpOutFile, TemplateContext tc) throws IOException, ConversionException,
            ConverterPoolException, TemplateStoreException, NoConvertersRunningException {
        TemplateIdentifier ti = new TemplateIdentifier(name, tc);
        StoreHelper.storeTemplate(ti, tmpOutFile, true, false, store, permissions);
    }

}
