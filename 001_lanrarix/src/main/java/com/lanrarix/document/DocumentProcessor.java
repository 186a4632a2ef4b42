package com.lanrarix.document;

import com.lanrarix.SystemManager;
import com.lanrarix.document.converter.ConversionDataTask;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.ConversionSettings;
import com.lanrarix.document.converter.ConversionSettingsHelper;
import com.lanrarix.document.converter.ConversionWorker;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.sensitivitylabel.SensitivityLabelInfo;
import com.lanrarix.template.analysis.sensitivitylabel.SensitivityLabelItem;
import com.lanrarix.template.population.Cleanable;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.template.population.ImageSupplier;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.template.population.PopulatedFilesCollection.PopulatedFile;
import com.lanrarix.template.population.PopulationException;
import com.lanrarix.template.population.PopulationSettings;
import com.lanrarix.template.population.PopulationSettingsImpl;
import com.lanrarix.template.population.PopulationTask;
import com.lanrarix.template.population.PopulatorFactory;
import com.lanrarix.template.population.render.FieldRenderer;
import com.lanrarix.template.population.render.RendererRegistry;
import com.lanrarix.template.store.StoreHelper;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.ExceptionUtils;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.UniqueFileNameGenerator;
import com.lanrarix.util.UniqueFileNameGenerator.KnownFormatProvider;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.pipeline.DataWorker;
import com.lanrarix.util.pipeline.InvalidDataTaskException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The Document Processor is responsible for directing the merge of document
 * templates with data and making the output available in a stream.
 * <p/>
 * There are a range of static methods on this class that will render documents.
 */
public class DocumentProcessor {

    private static final Logger LOG = LogManager
            .getLogger(DocumentProcessor.class);

    /** number of retries to attempt for render errors */
    private static final int MAX_RETRIES = DMProperties.getInt("lanrarix.render.maxRetries");

    /** Property name for whether to preserve generated files */
    public static final String PROP_NAME_GENERATED_FILES_PRESERVE = "lanrarix.populator.file.preserveGenerated";

    /** buffer size for moving data between streams */
    private static final int BUFFER_SIZE = DMProperties.getInt("lanrarix.stream.buffer.size");

    /**
     * Place the document generation product of the given template and data (the
     * data provider) into the given stream.
     *
     * @param ti the identity of the template to use
     * @param dp the object that supplies the data to merge with the template
     * @param ci the instruction on how to interpret and convert the result of
     * template merging
     * @param to the output stream to place the result of this processing into.
     * This method does not <b>close()</b> the output stream after use, only
     * <b>flush()</b>.
     * @return the stats on the result
     * @throws IOException if an I/O error occurs
     * @throws ProcessingException for any managed exception encountered during
     * handling this request
     * @throws TemplateStoreException for any exception in using the
     * TemplateStore to identify the requested tempate
     */
    public static DocumentRenderResult renderDoc(TemplateIdentifier ti,
                                                 DataProvider dp, ConversionInstruction ci, OutputStream to)
            throws IOException, ProcessingException, TemplateStoreException {
        return renderDoc(ti, dp, ci, to, null);
    }

    /**
     * Place the document generation product of the given template and data (the
     * data provider) into the given stream.
     *
     * @param ti the identity of the template to use
     * @param dp the object that supplies the data to merge with the template
     * @param ci the instruction on how to interpret and convert the result of
     * template merging
     * @param to the output stream to place the result of this processing into.
     * This method does not <b>close()</b> the output stream after use, only
     * <b>flush()</b>.
     * @param external the resources permissions - defining policy for how
     * external resources are accessed
     * @return the stats on the result
     * @throws IOException if an I/O error occurs
     * @throws ProcessingException for any managed exception encountered during
     * handling this request
     * @throws TemplateStoreException for any exception in using the
     * TemplateStore to identify the requested tempate
     */
    public static DocumentRenderResult renderDoc(TemplateIdentifier ti,
                                                 DataProvider dp, ConversionInstruction ci, OutputStream to,
                                                 ExternalResourcePermissions external) throws IOException,
            ProcessingException, TemplateStoreException {
        TemplateStore store = TemplateStoreFactory.getStore();
        // Overloads without a request use the property defaults for population errors and markup,
        // with no image supplier and the system image scaling.
        return retryingRender(ti, dp, ci, to, defaultPopulationErrorsFatal(),
                store, null, ImageScalingDefault.SYSTEM_SETTINGS,
                defaultProcessTextMarkup(), external, null, null);
    }

    /**
     * Place the document generation product of a request.  The result of the
     * request is sent to the output stream or output file specified on the request.
     * <p/>
     * The request defines the source document template, the document name, the
     * output formats, data to populate templates, and how to process the document.
     *
     * @param request the request which defines what is to be done within the
     * processing.
     * @return the stats on the result
     * @throws NullPointerException if the given parameter is null
     * @throws IOException if an I/O error occurs
     * @throws ProcessingException for any managed exception encountered during
     * handling this request
     * @throws TemplateStoreException for any exception in using the
     * TemplateStore to identify the requested tempate
     * @throws ConversionException if neither a conversion instruction nor an
     * output file is specified, or the template could not be stored
     * @throws NoConvertersRunningException if no running converters could be found
     */
    public static DocumentRenderResult renderDoc(RenderRequest request)
            throws IOException, ProcessingException, TemplateStoreException,
            ConversionException, NoConvertersRunningException {
        if (request == null) {
            throw new NullPointerException("Given request is null");
        }
        OutputStream to = null;
        File fileTemplate = null;
        TemplateStore store = null;
        TemplateIdentifier ti = null;
        // An unnamed template stream forces removal at 185, because its identifier is a one-off
        // temporary one. A named stream is kept unless the request asks for removal.
        boolean removeTemplateOnExit = request.getRemoveTemplateAfterUse();

        try {
            store = request.getTemplateStore();

            // process the template
            File template = request.getTemplateFile();
            // Sources are taken in this order: template file, then template stream, then a
            // template identifier already in the store.
            if (template != null) {
                // deal with File based template
                ti = storeFileAsTemplate(template, store, request.getExternalResourcePermissions());
            } else if (request.getTemplateStream() != null) {
                // create a temporary file to hold the stream to File
                fileTemplate = FileUtilities.createTempFile("rend", "tmpl");
                // The stream is copied to a temp file because storing takes a File. The copy is
                // deleted in the finally block.
                FileUtilities.streamOut(request.getTemplateStream().getStream(),
                        fileTemplate);
                // deal with the named or un-named template stream
                if (StringUtilities.isEmpty(request.getTemplateStream().getName())) {
                    ti = TemplateIdentifier.createUniqueTempTemplateIdentifier();
                    removeTemplateOnExit = true;
                } else {
                    ti = TemplateIdentifier.fromPath(request.getTemplateStream().getName());
                }
                // The temp copy is always newer than any stored time, so it is stored again on
                // every request.
                storeFileAsTemplate(fileTemplate, store, ti, request.getExternalResourcePermissions());
            } else {
                ti = request.getTemplateIdentifier();
            }

            if (ti == null) {
                throw new ProcessingException("No TemplateIdentifier or Template File specified");
            }

            // process the conversions
            ConversionInstruction ci = request.getConversionInstruction();
            // Without an instruction, the format and output name come from the output file. An
            // unrecognised extension fails in getConversionFormat.
            if (ci == null) {
                if (request.getOutputFile() == null) {
                    throw new ConversionException("The RenderRequest must specify a Conversion Instruction or an Output File");
                }
                ConversionFormat cf = getConversionFormat(request.getOutputFile());
                ci = new ConversionInstruction();
                ci.setOutputFileName(request.getOutputFile().getName());
                ci.setConversionFormats(new ConversionFormat[]{cf});
            } else {
                if (null != request.getOutputFile()
                        && (ci.getConversionFormats() == null || ci.getOutputFileName() == null)) {
                    // there is a gap in the given instruction
                    ci = new ConversionInstruction(ci);
                    // Gaps are filled on a new instruction built from the given one. If the output
                    // file's extension is unknown, formats stay null and rendering later fails
                    // with the no-output-formats error.
                    if (ci.getConversionFormats() == null) {
                        ConversionFormat cf = ConversionFormat.getFormatForFileName(request.getOutputFile().getName());
                        if (null != cf) {
                            ci.setConversionFormats(new ConversionFormat[]{cf});
                        }
                    }
                    if (ci.getOutputFileName() == null) {
                        ci.setOutputFileName(request.getOutputFile().getName());
                    }
                }
            }

            // which document stream to use?
            OutputStream destination = request.getOutputStream();
            // A request output stream takes precedence over an output file, and only a stream
            // opened here is closed.
            if (destination == null) {
                if (request.getOutputFile() == null) {
                    throw new ProcessingException("No Stream To or Result File specified");
                }
                destination = getOutputStream(request.getOutputFile());
                // only a stream opened here is closed afterwards
                to = destination;
            }

            // do the merge
            return retryingRender(ti, request.getDataProvider(), ci, destination,
                    arePopulationErrorsFatal(request), store,
                    request.getImageSupplier(), request.getImageScalingDefault(),
                    isProcessingTextMarkup(request),
                    request.getExternalResourcePermissions(),
                    request.getConversionSettings(),
                    request.getPopulationSettings()
            );

        } finally {
            FileUtilities.close(to);
            FileUtilities.delete(fileTemplate);
            // The template is removed only once an identifier was resolved, and even when
            // rendering failed.
            if (store != null && ti != null && removeTemplateOnExit) {
                store.deleteTemplate(ti);
            }
        }
    }

    /**
     * Do the rendering, re-trying if necessary.
     *
     * @param populationErrorsFatal should document population errors be used
     * to fail document generation
     * @param store the store from which to get templates
     */
    private static DocumentRenderResult retryingRender(TemplateIdentifier ti,
                                                       DataProvider dp, ConversionInstruction ci, OutputStream to,
                                                       boolean populationErrorsFatal, TemplateStore store,
                                                       ImageSupplier imageSupplier,
                                                       ImageScalingDefault imageScalingDefault,
                                                       boolean processTextMarkup,
                                                       ExternalResourcePermissions external,
                                                       ConversionSettings cs,
                                                       PopulationSettings ps)
            throws IOException, ProcessingException, TemplateStoreException {
        Template template = null;
        try {

            boolean retry = true;
            int retryCount = 0;
            long t1 = System.currentTimeMillis();
            DocumentRenderResult result = null;

            while (retry) {
                retry = false;
                try {
                    // get the template from the store first
                    template = getTemplateWithReStore(store, ti, external);
                    // A template analysed as a static PDF skips population and conversion, and its
                    // stored bytes are sent out as they are.
                    if (template.getAnalysis() != null
                            && template.getAnalysis().isPdf()) {
                        result = returnStoredPdf(template, ci, to, store);
                    } else {
                        result = executeRender(template, dp, ci, to,
                                populationErrorsFatal, store, imageSupplier,
                                imageScalingDefault, processTextMarkup, cs,
                                (ps == null
                                        ? new PopulationSettingsImpl()
                                        : ps));
                    }
                    // Record the render time
                    if (LOG.isDebugEnabled()) {
                        long t2 = System.currentTimeMillis();
                        LOG.debug("Document rendered in millis:" + (t2 - t1));
                    }

                } catch (ProcessingException pe) {
                    // Only failures flagged retryable are retried, and at most MAX_RETRIES times,
                    // so there are up to MAX_RETRIES + 1 attempts; with MAX_RETRIES = 2 a document
                    // is tried three times. doConversion sets the flag when the conversion failure
                    // comes from a service failure; every other failure is rethrown at once.
                    if (pe.canRetry() && retryCount < MAX_RETRIES) {
                        retry = true;
                        retryCount++;
                        LOG.info("Retrying document: attempt number "
                                + retryCount);
                    } else
                        throw pe;
                } finally {
                    // The template is released after every attempt and the reference cleared, so
                    // the next attempt fetches it again and the outer finally cannot release it a
                    // second time.
                    if (template != null) {
                        template.cleanup();
                        template = null;
                    }
                }
            }

            return result;

        } catch (RuntimeException re) {
            // Runtime failures are wrapped as ProcessingException so callers see the declared
            // types. A wrapped runtime failure is not retried, because the catch above only sees
            // ProcessingException.
            throw new ProcessingException(re);
        } finally {
            if (template != null) {
                template.cleanup();
            }
            // The data provider is cleaned only once, after the last attempt, because each retry
            // reads the same provider. This happens only when the instruction asks for it and the
            // provider is Cleanable.
            if (ci.cleanupDataProvider()) {
                if (dp instanceof Cleanable) {
                    ((Cleanable) dp).cleanup();
                }
            }
        }
    }

    /**
     * Detects a PDF output format and streams the PDF file from the template store
     * directly out to the OutputStream.
     *
     * @param template the template to work with
     * @param ci the conversion instruction to use
     * @param to the OutputStream to which the resultant file should be streamed
     * @param store the TemplateStore
     * @return the stats on the result
     * @throws ProcessingException if a problem is identified in the usage of the method
     * or the original PDF could not be located
     * @throws TemplateStoreException if the stored template could not be accessed
     * @throws IOException if there is a problem on the communications link to the recipient.
     */
    private static DocumentRenderResult returnStoredPdf(Template template,
                                                        ConversionInstruction ci, OutputStream to, TemplateStore store)
            throws ProcessingException, TemplateStoreException, IOException {

        long length = 0;
        // first, ensure only PDF conversions (not zip document into PDF)
        ConversionFormat[] cfs = ci.getConversionFormats();
        // The output must be exactly one format, and that format must be PDF. An empty list and
        // any other combination are rejected before anything is written.
        if (cfs == null || cfs.length == 0)
            throw new ProcessingException(
                    "No output formats have been specified and no output file name with a recognised extension.  Check your conversion instruction or output file name.");
        if (cfs.length != 1 || !cfs[0].equals(ConversionFormat.FORMAT_PDF))
            throw new ProcessingException(
                    "Only PDF output is supported when using static PDF templates.");

        InputStream inputStream = null;
        // The compressed form wraps the caller's stream in a zip with one entry named after the
        // template. It is finished rather than closed, so the caller's stream stays open.
        if (ci.compressSingleDocument()) {
            to = new ZipOutputStream(to);
            String templateName = template.getId().getName();
            ((ZipOutputStream) to).putNextEntry(new ZipEntry(templateName));
        }
        try {
            // get the template input stream - no need to store
            inputStream = template.getInputStream();
            if (inputStream != null) {
                length = FileUtilities.streamOut(inputStream, to,
                        new byte[BUFFER_SIZE]);
                to.flush();
            } else {
                throw new ProcessingException("Original PDF file not found.");
            }

        } finally {
            FileUtilities.close(inputStream);
            if (ci.compressSingleDocument()) {
                ((ZipOutputStream) to).closeEntry();
                ((ZipOutputStream) to).finish();
            }
        }

        // The length is the count of uncompressed PDF bytes copied, even when they were zipped.
        // The page count comes from the stored analysis.
        return new DocumentRenderResult(length, template.getAnalysis()
                .getPdfPageCount(), false, template.getId(),
                ci.producesZippedDocument());
    }

    private static Template getTemplateWithReStore(TemplateStore store, TemplateIdentifier ti, ExternalResourcePermissions external)
            throws IOException, TemplateNotFoundException, TemplateStoreException {
        Template template;
        try {
            template = store.getTemplate(ti);
        } catch (TemplateStoreException tse) {
            // Only a corrupt-analysis failure leads to re-storing the template from its original,
            // followed by exactly one more fetch. A second failure propagates.
            if (tse.isAnalysisCorruptError()) {
                Throwable cause = ExceptionUtils.getRootCause(tse);
                LOG.warn("retrieving the template failed (cause=" +
                        cause.getClass() + ":" + ((cause.getMessage() == null) ? "<no message>" : cause.getMessage()) +
                        ". Attempting to re-register the template");
                reStoreTemplate(ti, store, external);
                template = store.getTemplate(ti);
            } else
                throw tse;
        }
        return template;
    }

    private static DocumentRenderResult executeRender(Template template,
                                                      DataProvider dp, ConversionInstruction ci, OutputStream to,
                                                      boolean populationErrorsFatal, TemplateStore store,
                                                      ImageSupplier imageSupplier,
                                                      ImageScalingDefault imageScalingDefault,
                                                      boolean processTextMarkup,
                                                      ConversionSettings cs,
                                                      PopulationSettings ps)
            throws IOException, TemplateNotFoundException, ProcessingException {
        // variables that need cleaning up
        DataWorker populator = null;
        PopulationTask task = null;

        DocumentRenderResult result = null;
        // retrieve conversion requirements ahead of doing anything
        ConversionFormat[] cfs = ci.getConversionFormats();
        if (cfs == null || cfs.length == 0)
            throw new ProcessingException(
                    "No output formats have been specified and no output file name with a recognised extension.  Check your conversion instruction or output file name.");

        try {
            populator = PopulatorFactory.getPopulator(template, dp);
            task = new PopulationTask(template.getInputStream(), null,
                    template, dp, ci.getRendererRegistry(),
                    populationErrorsFatal, store, imageSupplier,
                    imageScalingDefault, cfs, processTextMarkup, ps);

            try {
                populator.addTask(task);
            } catch (InvalidDataTaskException idte) {
                throw new ProcessingException(idte);
            }

            try {
                // The loop rechecks completion after each wakeup, so a wakeup before the worker
                // finishes does not end the wait. It depends on the worker notifying on this task
                // object once it completes.
                synchronized (task) {
                    while (!task.isComplete()) {
                        task.wait();
                    }
                }

            } catch (InterruptedException ie) {
                // propagate the interruption
                throw new ProcessingException(ie);
            }
            // A failed population is reported with the worker's message and cause. It is never
            // flagged retryable here.
            if (task.hasFailed()) {
                throw new ProcessingException(task.getFailureMessage(),
                        task.getFailureThrowable());
            }
            if (task.getPopulatedFilesCollection() != null)
                ConversionWorker.notePopulatedFiles(
                        task.getPopulatedFilesCollection().size());

            // A non-coordinator template converts all populated files as one document after the
            // labels are gathered on the first file.
            if (!template.getAnalysis().isCoordinatorTemplate()) {
                mergeSensitivityLabelInfo(task.getPopulatedFilesCollection());
                BasicDocument mainGarden = doConversion(task
                        .getPopulatedFilesCollection(), to, ci, cs);
                to.flush();
                return new DocumentRenderResult(mainGarden.getLength(),
                        mainGarden.getDocumentPageCount(), task
                                .isErrorsDetectedInDocument(), template.getId(),
                        ci.producesZippedDocument());
            } else {
                // we want to keep a good handle on the instance of the zip
                // output stream so that we can use it to package up
                // documents created

                int numFiles = task.getPopulatedFilesCollection().size();
                // A coordinator template that yields a single populated file had nothing to split.
                // It is converted like a plain document, with a non-zipped result and no per-file
                // results.
                if (numFiles == 1) {
                    // There was nothing being coordinated
                    BasicDocument doc = doConversion(task
                            .getPopulatedFilesCollection(), to, ci, cs);
                    to.flush();
                    return new DocumentRenderResult(doc.getLength(),
                            doc.getDocumentPageCount(), task
                                    .isErrorsDetectedInDocument(), template
                                    .getId(), false, new CoordinatedRenderResults(
                            null));
                } else if (task.isErrorsDetectedInDocument()) {
                    // something has gone wrong within the template.  Do not
                    // generate a zip stream; convert all the populated files
                    // into one document, merging their sensitivity label info.
                    PopulatedFilesCollection initialCollection = new PopulatedFilesCollection();
                    // When errors were detected, all populated files, the coordinator included, go
                    // into one document instead of a zip. The copy holds the same file objects, so
                    // merging labels into it changes the task's files too.
                    PopulatedFile[] files = task
                            .getPopulatedFilesCollection().getFiles();
                    for (PopulatedFile file : files) {
                        initialCollection.add(file);
                    }
                    mergeSensitivityLabelInfo(initialCollection);
                    BasicDocument doc = doConversion(initialCollection, to,
                            ci, cs);
                    to.flush();
                    return new DocumentRenderResult(doc.getLength(),
                            doc.getDocumentPageCount(), task
                                    .isErrorsDetectedInDocument(), template
                                    .getId(), false, new CoordinatedRenderResults(
                            null));
                }

                // convert each of the coordinated templates and place the
                // result into to the zip output stream
                OutputStream zipStream = new ZipOutputStream(to);

                // zipStream wraps the caller's stream and is only finished, never closed, so the
                // caller keeps ownership of the destination. Totals add up every group's length
                // and page count.
                List<CoordinatedRenderResult> collectedResults = new ArrayList<>();
                long totalLength = 0;
                int totalResultPages = 0;

                // convert each of the files and add to the zip ..
                // each created 'orphan' gets its own unique counter
                KnownFormatProvider formatProvider = new KnownFormatProvider() {
                    // Only an extension that maps to a ConversionFormat counts as known to the
                    // name generator.
                    public boolean isKnownExtension(String ext) {
                        return ConversionFormat.getFormat(ext) != null;
                    }
                };
                UniqueFileNameGenerator zipEntryNames = new UniqueFileNameGenerator(
                        formatProvider);
                // The page and file options reported for the first group come from file 0. After
                // that, 635 takes them from the last file of the previous group. With files [main,
                // A, a2, B] and A, B coordinated, group {A, a2} uses main's options and group {B}
                // uses a2's.
                FileOptions fileOptions = FileOptions
                        .of(task.getPopulatedFilesCollection().getFiles()[0]);

                // File 0 is the coordinating document and never gets an entry of its own, so
                // grouping starts at index 1.
                int index = 1;
                // Each pass builds one output from the file at index plus every following file not
                // flagged as coordinated. With flags [T, F, T, F, F] on files 1 to 5, the groups
                // are {1, 2} and {3, 4, 5}.
                while (index < numFiles) {
                    // the files for this iteration start at index

                    // last file added to this iteration
                    PopulatedFile basedOn;
                    PopulatedFilesCollection files = new PopulatedFilesCollection();

                    // add the first file
                    basedOn = task.getPopulatedFilesCollection()
                            .getFiles()[index];
                    // The first file of a group is always taken, whatever its flag, so every pass
                    // consumes at least one file and the loop ends.
                    files.add(basedOn);

                    // step to the next file after the one just added
                    index++;

                    // gather together the files up to the start of the
                    // next coordinated file
                    for (; index < numFiles; ++index) {
                        // A coordinated flag closes the current group without consuming the file.
                        // The outer loop then starts the next group with it.
                        if (task.getPopulatedFilesCollection().getFiles()[index]
                                .isBeingCoordinated()) {
                            // a new file is about to start
                            break;
                        }
                        // this file still belongs to the same output
                        basedOn = task
                                .getPopulatedFilesCollection()
                                .getFiles()[index];
                        files.add(basedOn);
                    }

                    // convert the files
                    mergeSensitivityLabelInfo(files);
                    // When the conversion itself produces a zip, it is written to a temp file
                    // first. Its entries are then copied one by one into the outer zip under
                    // unique names, so the outer zip holds no nested zips.
                    if (ci.producesZippedDocument()) {
                        // buffer the zipped conversion through a temp file
                        File tmpFile = null;
                        FileOutputStream fos = null;
                        ZipInputStream zis = null;
                        try {
                            tmpFile = FileUtilities.createTempFile("dmz",
                                    "zpp");
                            fos = new FileOutputStream(tmpFile);
                            BasicDocument doc = doConversion(files, fos, ci,
                                    cs);
                            zis = new ZipInputStream(new FileInputStream(
                                    tmpFile));
                            ZipEntry orphanEntry;
                            byte[] buffer = new byte[8192];
                            boolean firstZippedFile = true;
                            // The entry name from the inner zip goes through the shared generator,
                            // so equal names from different groups do not collide in the outer
                            // zip.
                            while ((orphanEntry = zis.getNextEntry()) != null) {
                                String arcName = zipEntryNames
                                        .generate(orphanEntry.getName());
                                ((ZipOutputStream) zipStream)
                                        .putNextEntry(new ZipEntry(arcName));

                                FileUtilities.streamOut(zis, zipStream, buffer);
                                zipStream.flush();
                                ((ZipOutputStream) zipStream).closeEntry();
                                // The last argument marks every entry after the first of the same
                                // conversion, so readers of the results can tell entries that
                                // repeat the first entry's totals.
                                CoordinatedRenderResult crr = new CoordinatedRenderResult(
                                        doc.getLength(),
                                        doc.getDocumentPageCount(),
                                        task.isErrorsDetectedInDocument(),
                                        basedOn.getBasedOnTemplateId(), false,
                                        fileOptions.padToEvenPage,
                                        fileOptions.padToOddPage,
                                        fileOptions.newFile,
                                        fileOptions.newFileName,
                                        !firstZippedFile);
                                collectedResults.add(crr);
                                // Each inner entry gets its own result, but every one carries the
                                // whole conversion's length and page count. Only the first entry
                                // adds to the totals. With two entries and a length of 5000, the
                                // total grows by 5000, not 10000.
                                if (firstZippedFile) {
                                    totalLength += crr.getLength();
                                    totalResultPages += crr
                                            .getDocumentPageCount();
                                    firstZippedFile = false;
                                }
                            }
                        } finally {
                            FileUtilities.close(fos);
                            FileUtilities.close(zis);
                            FileUtilities.delete(tmpFile);
                        }
                    } else {
                        // use expected name instead
                        String name = ci.getOutputFileNameWithFormats();
                        ((ZipOutputStream) zipStream).putNextEntry(new ZipEntry(
                                zipEntryNames.generate(name)));
                        // The conversion writes straight into the outer zip entry just opened. The
                        // entry name is the instruction's output name with formats, made unique by
                        // the generator across groups.
                        BasicDocument doc = doConversion(files, zipStream, ci,
                                cs);
                        zipStream.flush();
                        ((ZipOutputStream) zipStream).closeEntry();

                        // This branch is reached only when producesZippedDocument() is false, so
                        // that argument is always false here. The template id reported is that of
                        // the group's last file.
                        CoordinatedRenderResult crr = new CoordinatedRenderResult(
                                doc.getLength(), doc.getDocumentPageCount(),
                                task.isErrorsDetectedInDocument(),
                                basedOn.getBasedOnTemplateId(), ci
                                .producesZippedDocument(),
                                fileOptions.padToEvenPage,
                                fileOptions.padToOddPage,
                                fileOptions.newFile,
                                fileOptions.newFileName,
                                false);
                        collectedResults.add(crr);
                        totalLength += crr.getLength();
                        totalResultPages += crr.getDocumentPageCount();
                    }

                    // This runs after the group's results are recorded, so these options apply to
                    // the next group, not this one.
                    fileOptions = FileOptions.of(basedOn);
                }

                ((ZipOutputStream) zipStream).finish();
                // A coordinated render of more than one output always reports a zipped result,
                // with one CoordinatedRenderResult per entry.
                DocumentRenderResult drr = new DocumentRenderResult(
                        totalLength, totalResultPages, task
                        .isErrorsDetectedInDocument(), template.getId(),
                        true, new CoordinatedRenderResults(collectedResults));
                result = drr;

            }

            return result;
        } catch (PopulationException pe) {
            throw new ProcessingException(pe);
        } finally {
            if (task != null) {
                // cleanup the task correctly
                PopulatedFilesCollection populatedFiles = task
                        .getPopulatedFilesCollection();
                // Populated files are deleted even when rendering failed, unless the preserve
                // property is true, in which case their names are logged instead.
                if (null != populatedFiles) {
                    // delete the files associated with this output
                    // according to the property policy
                    if (DMProperties.getBoolean(PROP_NAME_GENERATED_FILES_PRESERVE, false)) {
                        LOG
                                .info("The following files have been preserved:"
                                        + populatedFiles.toString());
                    } else {
                        populatedFiles.cleanup();
                    }
                }
            }
            // This runs on every path, including when getPopulator threw and populator is still
            // null.
            PopulatorFactory.returnPopulator(populator);
        }
    }

    /**
     * Based on a federation model, the labels will be merged to the MAIN (first)
     * file.  To this end, the Sensitivity Label Info will be mutated within the
     * PopulatedFilesCollection
     *
     * @param pfc The PopulatedFilesCollection for which the sensitivity label
     * info is needed.
     */
    private static void mergeSensitivityLabelInfo(PopulatedFilesCollection pfc) {
        List<SensitivityLabelItem> all = new ArrayList<>();
        // A single file is left as it is. With several files, every label from every file, the
        // first included, is gathered in file order and set on the first file. Duplicates are
        // kept: main [L1] plus second [L2, L1] gives main [L1, L2, L1].
        if (pfc.size() > 1) {
            PopulatedFile[] files = pfc.getFiles();
            for (PopulatedFile pf : files) {
                if (pf.getSensitivityLabelInfo() != null) {
                    all.addAll(Arrays.asList(pf.getSensitivityLabelInfo()
                            .getSensitivityLabels()));
                }
            }
            // If no file carries labels, the first file's info is left untouched rather than set
            // empty.
            if (all.size() > 0) {
                // first file is the MAIN file
                files[0].setSensitivityLabelInfo(new SensitivityLabelInfo(
                        all.toArray(new SensitivityLabelItem[0])));
            }
        }
    }

    /*
     * Convert the given collection to the given output stream, using the
     * given conversion instruction.
     */
    private static BasicDocument doConversion(PopulatedFilesCollection files,
                                              OutputStream destination, ConversionInstruction ci,
                                              ConversionSettings cs) throws ProcessingException, IOException {
        DataWorker converter = null;
        BasicDocument result = null;
        ConversionDataTask task = null;

        // Let's handle PDF routed straight out.
        if (files.getFiles()[0].isPdf()) {
            // Only the first file decides this, and only the first file is sent out. The
            // collection must not be empty.
            result = returnStoredPdf(files, destination, ci);
        } else {
            task = new ConversionDataTask(null, files, destination);
            task.setConversionInstruction(ci);
            // A missing settings object falls back to the system defaults for every conversion.
            if (cs == null) {
                cs = ConversionSettingsHelper
                        .getDefaultConversionSettings();
            }
            task.setConversionSettings(cs);

            try {
                converter = ConversionWorker.take();
                try {
                    converter.addTask(task);
                } catch (InvalidDataTaskException idte) {
                    throw new ProcessingException(idte);
                }

                try {
                    boolean done = (task == null);
                    while (!done) {
                        synchronized (task) {
                            if (!task.isComplete())
                                task.wait();
                            done = task.isComplete();
                        }
                    }
                } catch (InterruptedException ie) {
                    // propagate the interruption
                    throw new ProcessingException(ie);
                }

                if (task.hasFailed()) {
                    LOG.error("Converter:" + task.getFailureMessage(), task
                            .getFailureThrowable());
                }

                // check whether the conversion failed
                if (task.hasFailed()) {
                    Throwable reason = task.getFailureThrowable();
                    ProcessingException pe = new ProcessingException(task
                            .getFailureMessage(), reason);
                    // Only a ConversionException that is the direct cause of the failure, and
                    // marked as a service failure, makes the render retryable. Any other failure
                    // ends the render.
                    if (reason != null
                            && reason.getCause() instanceof ConversionException
                            && ((ConversionException) reason.getCause())
                            .isDueToServiceFailure()) {
                        pe.setCanRetry(true);
                    }
                    throw pe;
                }
                // The task's result supplies the length and page count used in the render results.
                result = task.getResult();
            } finally {
                ConversionWorker.giveBack(converter);
            }
        }

        return result;
    }

    /**
     * Detects a PDF output format and streams the PDF file from the Populated CollectionFile directly
     * out to the OutputStream.
     *
     * @param files the PopulatedFilesCollection to work with (after population).
     * @param to the OutputStream to which the resultant file should be streamed
     * @param ci the conversion instruction to use.
     * @return the stats on the result
     * @throws ProcessingException if a problem is identified in the usage of the method
     * @throws IOException if there is a problem on the communications link to the recipient.
     */
    private static BasicDocument returnStoredPdf(PopulatedFilesCollection files,
                                                 OutputStream to, ConversionInstruction ci)
            throws ProcessingException, IOException {
        // first, ensure only PDF conversions (not zip document into PDF)
        ConversionFormat[] cfs = ci.getConversionFormats();
        if (cfs == null || cfs.length == 0)
            throw new ProcessingException(
                    "No output formats have been specified and no output file name with a recognised extension");
        if (cfs.length != 1 || !cfs[0].equals(ConversionFormat.FORMAT_PDF))
            throw new ProcessingException(
                    "Only PDF output is supported when using static PDF templates.");
        // Only the first populated file is streamed. The other files in the collection are
        // ignored.
        File populatedTemplate = files.getFiles()[0].getFile();
        int pages = files.getFiles()[0].getPdfPageCount();
        BasicDocument bd = new BasicDocument(populatedTemplate, true, pages, null, null);
        try {
            // the PDF is passed through without an external converter
            bd.setProcessedByExternalConverter(false);
            // Here the zip entry is named after the instruction's output file name, not the
            // template. The zip is finished rather than closed, so the destination stream stays open.
            if (ci.compressSingleDocument()) {
                to = new ZipOutputStream(to);
                String templateName = ci.getOutputFileName();
                ((ZipOutputStream) to).putNextEntry(new ZipEntry(templateName));
            }

            byte[] buffer = new byte[BUFFER_SIZE];
            FileUtilities.streamOut(bd.getInputStream(), to, buffer);
            if (ci.compressSingleDocument()) {
                ((ZipOutputStream) to).closeEntry();
                ((ZipOutputStream) to).finish();
            }
        } finally {
            bd.cleanup();
        }
        return bd;
    }

    /**
     * Place the document generation product of the given template and data (the
     * data provider) into the file nominated.
     *
     * @param template the template to use
     * @param result the file to place the result in
     * @param dp the object that supplies the data to merge with the template
     * @return the stats on the result
     * @throws IOException if an I/O error occurs
     * @throws ProcessingException for any managed exception encountered during
     * handling this request
     * @throws TemplateStoreException for any exception in using the
     * TemplateStore to identify the requested tempate
     * @throws ConversionException if the conversion process triggered failure
     * @throws NoConvertersRunningException if no running converters could be found.
     */
    public static DocumentRenderResult renderDoc(File template, File result,
                                                 DataProvider dp) throws IOException, ProcessingException,
            TemplateStoreException, ConversionException,
            NoConvertersRunningException {
        return renderDoc(template, result, dp, null);
    }

    /**
     * Place the document generation product of the given template and data (the
     * data provider) into the file nominated.
     *
     * @param template the template to use
     * @param result the file to place the result in
     * @param dp the object that supplies the data to merge with the template
     * @param external the resources permissions - defining policy for how
     * external resources are accessed
     * @return the stats on the result
     * @throws IOException if an I/O error occurs
     * @throws ProcessingException for any managed exception encountered during
     * handling this request
     * @throws TemplateStoreException for any exception in using the
     * TemplateStore to identify the requested tempate
     * @throws ConversionException if the conversion process triggered failure
     * @throws NoConvertersRunningException if no running converters could be found.
     */
    public static DocumentRenderResult renderDoc(File template, File result,
                                                 DataProvider dp, ExternalResourcePermissions external)
            throws IOException, ProcessingException, TemplateStoreException,
            ConversionException, NoConvertersRunningException {
        return renderDoc(template, result, dp, true, external);
    }

    /**
     * Place the document generation product of the given template and data (the
     * data provider) into the file nominated.
     *
     * @param template the template to use
     * @param result the file to place the result in
     * @param dp the object that supplies the data to merge with the template
     * @param cleanupDataProvider whether to clean up the data provider after use
     * @return the stats on the result
     * @throws IOException if an I/O error occurs
     * @throws ProcessingException for any managed exception encountered during
     * handling this request
     * @throws TemplateStoreException for any exception in using the
     * TemplateStore to identify the requested tempate
     * @throws ConversionException if the conversion process triggered failure
     * @throws NoConvertersRunningException if no running converters could be found.
     */
    public static DocumentRenderResult renderDoc(File template, File result,
                                                 DataProvider dp, boolean cleanupDataProvider) throws IOException,
            ProcessingException, TemplateStoreException, ConversionException,
            NoConvertersRunningException {
        return renderDoc(template, result, dp, cleanupDataProvider, null);
    }

    /**
     * Place the document generation product of the given template and data (the
     * data provider) into the file nominated.  The result file is deleted if
     * rendering fails.
     *
     * @param template the template to use
     * @param result the file to place the result in
     * @param dp the object that supplies the data to merge with the template
     * @param cleanupDataProvider whether to clean up the data provider after use
     * @param external the resources permissions - defining policy for how
     * external resources are accessed
     * @return the stats on the result
     * @throws IOException if an I/O error occurs
     * @throws ProcessingException for any managed exception encountered during
     * handling this request
     * @throws TemplateStoreException for any exception in using the
     * TemplateStore to identify the requested tempate
     * @throws ConversionException if the conversion process triggered failure
     * @throws NoConvertersRunningException if no running converters could be found.
     */
    public static DocumentRenderResult renderDoc(File template, File result,
                                                 DataProvider dp, boolean cleanupDataProvider, ExternalResourcePermissions external)
            throws IOException, ProcessingException, TemplateStoreException,
            ConversionException, NoConvertersRunningException {
        // The output file is opened before the format is checked. A bad extension or any other
        // failure leaves it created and then deleted at 921.
        OutputStream to = getOutputStream(result);
        boolean success = false;
        try {
            DocumentRenderResult drr = renderDoc(template, to,
                    getConversionFormat(result), dp, cleanupDataProvider, external);
            success = true;
            return drr;

        } finally {
            FileUtilities.close(to);
            if (!success) {
                // clean up the bad file if it exists
                FileUtilities.delete(result);
            }
        }
    }

    static ConversionFormat getConversionFormat(File file) throws IOException,
            ProcessingException {
        if (file == null) {
            throw new IOException("Output file <null> is illegal");
        }
        ConversionFormat format = ConversionFormat
                .getFormatForFileName(file.getName());
        if (format == null) {
            throw new ProcessingException(
                    "Unable to determine output format for file named:"
                            + file.getName());
        }
        return format;
    }

    /*
     * Return an output stream for the given file.
     * Creates directories for the file if necessary
     */
    private static OutputStream getOutputStream(File file) throws IOException {
        if (file == null) {
            throw new IOException("Output file <null> is illegal");
        }
        // A bare file name has no parent and is written to the working directory. The result of
        // mkdirs is not checked, and the FileOutputStream reports any failure.
        if (file.getParentFile() != null) {
            // ensure the directories exists for the output file
            file.getParentFile().mkdirs();
        }
        return new FileOutputStream(file);
    }

    /**
     * Place the document generation product of document template and data (the
     * data provider) into the given stream.
     *
     * @param template the template to use
     * @param to the output stream to place the result of this processing into.
     * This method does not <b>close()</b> the output stream after use.
     * @param cf the conversion format to use.
     * @param dp the object that supplies the data to merge with the template
     * @param external the resources permissions - defining policy for how
     * external resources are accessed
     * @return the stats on the result
     * @throws IOException if an I/O error occurs
     * @throws ProcessingException for any managed exception encountered during
     * handling this request
     * @throws TemplateStoreException for any exception in using the
     * TemplateStore to identify the requested tempate
     * @throws ConversionException if the conversion process triggered failure
     * @throws NoConvertersRunningException if no running converters could be found.
     */
    public static DocumentRenderResult renderDoc(File template,
                                                 OutputStream to, ConversionFormat cf, DataProvider dp,
                                                 ExternalResourcePermissions external) throws IOException,
            ProcessingException, TemplateStoreException, ConversionException,
            NoConvertersRunningException {
        return renderDoc(template, to, cf, dp, true, external);
    }

    /**
     * Place the document generation product of document template and data (the
     * data provider) into the given stream.
     *
     * @param template the template to use
     * @param to the output stream to place the result of this processing into.
     * This method does not <b>close()</b> the output stream after use.
     * @param dp the object that supplies the data to merge with the template
     * @param cf the conversion format to use.
     * @param cleanupDataProvider whether to clean up the data provider after use
     * @param external the resources permissions - defining policy for how
     * external resources are accessed
     * @return the stats on the result
     * @throws IOException if an I/O error occurs.
     * @throws ProcessingException for any managed exception encountered during
     * handling this request
     * @throws TemplateStoreException for any exception in using the
     * TemplateStore to identify the requested tempate
     * @throws ConversionException if the conversion process triggered failure
     * @throws NoConvertersRunningException if no running converters could be found.
     */
    public static DocumentRenderResult renderDoc(File template,
                                                 OutputStream to, ConversionFormat cf, DataProvider dp,
                                                 boolean cleanupDataProvider, ExternalResourcePermissions external)
            throws IOException, ProcessingException, TemplateStoreException,
            ConversionException, NoConvertersRunningException {
        TemplateStore store = TemplateStoreFactory
                .getStore();
        try {
            // The format and stream are checked before the template is stored, so bad arguments
            // never touch the store.
            if (cf == null)
                throw new ProcessingException("Invalid null conversion format");
            if (to == null)
                throw new ProcessingException("Invalid null output stream");
            TemplateIdentifier ti = storeFileAsTemplate(template, store, external);
            ConversionInstruction ci = new ConversionInstruction();
            ci.setConversionFormats(new ConversionFormat[]{cf});
            ci.setCleanupDataProvider(cleanupDataProvider);

            DocumentRenderResult result = retryingRender(ti, dp, ci, to,
                    defaultPopulationErrorsFatal(), store, null,
                    ImageScalingDefault.SYSTEM_SETTINGS,
                    defaultProcessTextMarkup(), external, null, null);
            return result;

        } catch (RuntimeException re) {
            throw new ProcessingException(re);
        }
    }

    private static TemplateIdentifier storeFileAsTemplate(File template,
                                                          TemplateStore store, ExternalResourcePermissions external)
            throws IOException, TemplateStoreException, ConversionException,
            NoConvertersRunningException {
        // The identifier is the bare file name. Files with the same name in different directories
        // share one stored template.
        TemplateIdentifier ti = new TemplateIdentifier(template.getName());
        return storeFileAsTemplate(template, store, ti, external);
    }

    private static TemplateIdentifier storeFileAsTemplate(File template,
                                                          TemplateStore store, TemplateIdentifier ti,
                                                          ExternalResourcePermissions external)
            throws IOException, TemplateStoreException, ConversionException,
            NoConvertersRunningException {
        if (template == null) {
            throw new IOException("Template <null> is illegal");
        }
        // The template must be a readable regular file. A directory or an unreadable file is
        // reported as not found.
        if (!template.canRead() || !template.isFile()) {
            throw new IOException("Template not found:" + template.getPath());
        }

        // ensure that the template has been stored
        long lastStoredTime = store.getTemplateStoredTime(ti);
        // -1 means the template was never stored. Otherwise it is re-stored only when the file was
        // modified after the stored time.
        if (lastStoredTime == -1 || lastStoredTime < template.lastModified()) {
            // template is newer .. store now
            StoreHelper.storeTemplate(ti, template, store, external);
        }
        return ti;
    }

    /**
     * Checks whether any conversion agents are running.  Equivalent to
     * {@link #hasOnlineConverters(String)} with a null group.
     *
     * @return true if at least one conversion agent is running
     */
    public static boolean hasOnlineConverters() throws ConverterPoolException {
        return hasOnlineConverters(null);
    }

    /**
     * Checks whether any conversion agents are running.
     *
     * @param groupId the converter group to check, may be null
     * @return true if at least one conversion agent is running
     */
    public static boolean hasOnlineConverters(String groupId)
            throws ConverterPoolException {
        return getOnlineConverterCount(groupId) > 0;
    }

    /**
     * Returns the number of running conversion agents.  Equivalent to
     * {@link #getOnlineConverterCount(String)} with a null group.
     *
     * @return the number of available converters, or -1 if the system
     * has not been initialised
     */
    public static int getOnlineConverterCount() throws ConverterPoolException {
        return getOnlineConverterCount(null);
    }

    /**
     * Returns the number of running conversion agents.
     *
     * @param groupId the converter group to check, may be null
     * @return the number of available converters, or -1 if the system
     * has not been initialised
     */
    public static int getOnlineConverterCount(String groupId)
            throws ConverterPoolException {
        // Before initialisation the count is -1, so hasOnlineConverters then returns false.
        if (!SystemManager.isInitialized()) {
            // Lanrarix has not been initialized so can only return -1
            // as it cannot tell whether converters are running
            return -1;
        }
        return ConverterPool.getOnlineConverterCount(groupId);
    }

    /**
     * Set the default renderer for fields of the given name.
     */
    public static void setDefaultRenderer(String fieldName,
                                          FieldRenderer introspector) {
        RendererRegistry.setDefaultRendererByName(fieldName, introspector);
    }

    /**
     * Set the default renderer for fields of the given class.
     */
    public static void setDefaultRenderer(Class<?> fieldType,
                                          FieldRenderer renderer) {
        RendererRegistry.setDefaultRendererByClass(fieldType, renderer);
    }

    /**
     * Re-register the given template.
     */
    private static void reStoreTemplate(TemplateIdentifier existingId,
                                        TemplateStore store, ExternalResourcePermissions external)
            throws IOException, TemplateNotFoundException,
            TemplateStoreException {

        LOG.debug("Analysis is out of date.  Re-storing the template first.");
        InputStream originalInput = null;
        // The temp file is created before the try, so it exists for the finally block to delete
        // whatever happens.
        File store2templateTmp = FileUtilities.createTempFile("restore", ".orig");
        try {
            // output the current original template to a temp file
            originalInput = store.getOriginalTemplate(existingId);
            FileUtilities.storeToFile(originalInput, store2templateTmp);
            FileUtilities.close(originalInput); // close before re-storing
            StoreHelper.storeTemplate(existingId, store2templateTmp, store, external);
        } catch (ConversionException e) {
            // Converter failures while re-storing are reported as store failures, keeping the
            // declared exceptions of the template fetch.
            throw new TemplateStoreException(
                    "An error occurred re-storing the template", e);
        } catch (NoConvertersRunningException ce) {
            throw new TemplateStoreException(
                    "An error occurred re-storing the template", ce);
        } finally {
            FileUtilities.delete(store2templateTmp);
            FileUtilities.close(originalInput);
        }
    }

    /**
     * Resolve the population errors fatal setting including any defaults
     */
    private static boolean arePopulationErrorsFatal(RenderRequest request) {
        Boolean popErrorsFatal = request.getPopulationErrorsFatal();
        if (popErrorsFatal == null) {
            return defaultPopulationErrorsFatal();
        }
        // An explicit request value overrides the property default. Only Boolean.TRUE counts as
        // true.
        return Boolean.TRUE.equals(popErrorsFatal);
    }

    /**
     * Obtain the system default for the population errors fatal setting.
     */
    private static boolean defaultPopulationErrorsFatal() {
        // The property is read on every call, so a change takes effect on the next render.
        return DMProperties.getBoolean("lanrarix.populator.error.fatal",
                false);
    }

    /**
     * Resolve the text markup processing setting including any defaults
     */
    private static boolean isProcessingTextMarkup(RenderRequest request) {
        Boolean embeddedMarkup = request.getProcessStylesInText();
        if (embeddedMarkup == null) {
            return defaultProcessTextMarkup();
        }
        return Boolean.TRUE.equals(embeddedMarkup);
    }

    /**
     * Obtain the system default for the processing text markup setting.
     */
    private static boolean defaultProcessTextMarkup() {
        return DMProperties.getBoolean("lanrarix.populator.field.markup.process",
                false);
    }

    /**
     * A wrapper for convenience of dealing with the options as grouped with a file
     */
    private static class FileOptions {
        /**
         * These fields are a snapshot of one populated file's options, taken so they can be
         * reported against a later group.
         */
        private boolean padToEvenPage;
        private boolean padToOddPage;
        private boolean newFile;
        private String newFileName;

        private FileOptions(boolean padToEvenPage, boolean padToOddPage,
                            boolean newFile, String newFileName) {
            super();
            this.padToEvenPage = padToEvenPage;
            this.padToOddPage = padToOddPage;
            this.newFile = newFile;
            this.newFileName = newFileName;
        }

        /**
         * Factory method to create an instance from a PopulatedFile object.
         */
        public static FileOptions of(PopulatedFile file) {
            return new FileOptions(file.isPadToEvenPageRequested(), file
                    .isPadToOddPageRequested(), file.isNewFileRequested(), file
                    .getNewFileName());
        }
    }

    /**
     * Textual example method.
     */
    static void example1() throws IOException, ProcessingException,
            TemplateStoreException, ConversionException,
            NoConvertersRunningException {
        // The system is initialised before rendering and always released afterwards, even if
        // rendering fails.
        SystemManager.initialise();
        try {
            File template = new File("myTemplate.docx");
            File result = new File("myResult.pdf");

            DataProviderBuilder b = new DataProviderBuilder();
            b.add("name", "James");
            b.add("state", "CA");
            renderDoc(template, result, b.getDataProvider(),
                    ExternalResourcePermissions.NONE);

        } finally {
            SystemManager.release();
        }
    }

    /**
     * Textual example method.
     */
    static void example2() throws IOException, ConversionException,
            TemplateStoreException, NoConvertersRunningException,
            ProcessingException {
        SystemManager.initialise();
        try {
            TemplateStore store = TemplateStoreFactory.getStore();

            // A. Store the template ----------------------------
            File docToPopulate = new File("c:/docs/testDoc.docx");
            TemplateDetails templateInfo = StoreHelper.storeTemplate(
                    "FirstTest", docToPopulate, store);

            // B. Put the data to the fields in the template ----
            // the field names used in the template could have
            // been read from the document here
            DataProviderBuilder dpb = new DataProviderBuilder();
            dpb.add("Name", "Person Alpha");
            dpb.add("Addr", "10 The Pond, Froggsville");
            dpb.add("DOB", "16 Mar 2002");
            dpb.add("dateReported", "10/3/07");
            dpb.add("recordNumber", "1638.4");

            // C. Create the results---------------------------
            // Choose the output formats
            ConversionInstruction conversion = new ConversionInstruction();
            conversion.setConversionFormats(new ConversionFormat[]{
                    ConversionFormat.FORMAT_PDF, ConversionFormat.FORMAT_WORD,});
            conversion.setOutputFileName("testResult");

            FileOutputStream toDestination = null;
            try {
                // establish the destination for the result
                String outputPath = "c:/docs/firstTest.zip";
                try {
                    toDestination = new FileOutputStream(outputPath);

                    // do the merge with the data and save to the output file
                    renderDoc(templateInfo, dpb.getDataProvider(), conversion,
                            toDestination);
                } finally {
                    // do not forget to close the destination after use
                    FileUtilities.close(toDestination);

                }
            } finally {
                FileUtilities.close(toDestination);
            }

        } finally {
            SystemManager.release();
        }
    }
}
