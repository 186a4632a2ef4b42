package com.lanrarix.document.converter;

import com.lanrarix.document.ProcessingException;
import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.template.BasicDocument;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.pipeline.DataTask;
import com.lanrarix.util.pipeline.DataWorker;
import com.lanrarix.util.pipeline.InvalidDataTaskException;
import com.lanrarix.util.pipeline.TaskException;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The conversion worker: runs each {@link ConversionDataTask} added to it on
 * a converter taken from the converter pool, writing the result to the task's
 * destination. {@link #B()} takes a worker (and its converter), {@link #A(DataWorker)}
 * gives it back.
 */
public class B implements DataWorker {

    private static final Logger LOG = LogManager.getLogger(B.class);

    /** number of populated files rendered since start */
    private static final AtomicLong populatedFileCount = new AtomicLong();

    private final DocumentFormatConverter converter;
    private volatile boolean serviceFailed;

    private B(DocumentFormatConverter converter) {
        this.converter = converter;
    }

    /**
     * Take a conversion worker, waiting for a converter of the pool to be free.
     *
     * @throws ProcessingException if no converter is running or the pool fails
     */
    public static DataWorker B() throws IOException, ProcessingException {
        try {
            return new B(ConverterPool.getConverter());
        } catch (NoConvertersRunningException | ConverterPoolException e) {
            throw new ProcessingException(e.getMessage(), e);
        }
    }

    /**
     * Give back a worker taken with {@link #B()}; null is ignored.
     */
    public static void A(DataWorker worker) {
        if (worker instanceof B) {
            B b = (B) worker;
            ConverterPool.returnConverter(b.converter, b.serviceFailed);
        }
    }

    /**
     * Count the populated files of a render.
     *
     * @return the count since start
     */
    public static long B(int populatedFiles) {
        return populatedFileCount.addAndGet(populatedFiles);
    }

    /**
     * Convert the task's files, on the calling thread; the task is complete
     * on return.
     */
    @Override
    public void addTask(DataTask task) throws InvalidDataTaskException {
        if (!(task instanceof ConversionDataTask)) {
            throw new InvalidDataTaskException("Not a conversion task: " + task);
        }
        try {
            processTask((ConversionDataTask) task);
        } catch (TaskException e) {
            // the conversion exception stays the cause, telling whether a retry may help
            task.setFailed(e.getMessage(), e);
        } catch (RuntimeException e) {
            LOG.error("Conversion failed unexpectedly", e);
            task.setFailed("Conversion failed: " + e.getMessage(), e);
        } finally {
            task.setComplete();
        }
    }

    private void processTask(ConversionDataTask task) throws TaskException {
        BasicDocument doc;
        try {
            doc = converter.convert(task.getFiles(), task.getConversionInstruction(),
                    task.getConversionSettings());
        } catch (ConversionException e) {
            serviceFailed = e.isDueToServiceFailure();
            throw new TaskException("Conversion failed: " + e.getMessage(), e);
        }
        InputStream in = null;
        try {
            in = doc.getInputStream();
            FileUtilities.streamOut(in, task.getDestination(),
                    new byte[DMProperties.getInt("lanrarix.stream.buffer.size", 4096)]);
            task.getDestination().flush();
        } catch (IOException e) {
            throw new TaskException("Unable to write the converted document: " + e.getMessage(), e);
        } finally {
            FileUtilities.close(in);
            doc.cleanup();
        }
        task.setResult(doc);
    }
}
