/*
 * Adapts the converter pool to the pipeline's DataWorker interface. addTask converts on the
 * calling thread through ConverterPool.convert and streams the result to the task's destination.
 * It always marks the task complete, recording any failure on the task first. Workers hold no
 * state, so take makes a new one each time and giveBack has no pool to return it to.
 */
package com.lanrarix.document.converter;

import com.lanrarix.document.ProcessingException;
import com.lanrarix.document.converter.pool.ConverterPool;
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

/**
 * The conversion worker: converts each {@link ConversionDataTask} added to it
 * on a free converter of the converter pool and writes the result to the
 * task's destination. {@link #take()} takes a worker,
 * {@link #giveBack(DataWorker)} gives it back.
 */
public class ConversionWorker implements DataWorker {

    private static final Logger LOG = LogManager.getLogger(ConversionWorker.class);

    private ConversionWorker() {
    }

    /**
     * Take a conversion worker.
     */
    public static DataWorker take() throws IOException, ProcessingException {
        return new ConversionWorker();
    }

    /**
     * Give back a worker taken with {@link #take()}; null is ignored. The
     * converter a conversion used went back to the pool when it ended.
     */
    public static void giveBack(DataWorker worker) {
    }

    /**
     * Told the number of populated files of each render; nothing reads a count, so none is kept.
     */
    public static void notePopulatedFiles(int populatedFiles) {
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
            // the cause stays the conversion's exception, telling whether a retry may help
            task.setFailed(e.getMessage(), e);
        } catch (RuntimeException e) {
            LOG.error("Conversion failed unexpectedly", e);
            task.setFailed("Conversion failed: " + e.getMessage(), e);
        } finally {
            // In a finally block, so the task is completed even after an Error. In the failing
            // paths it runs after setFailed, so waiters see the failure.
            task.setComplete();
        }
    }

    private void processTask(ConversionDataTask task) throws TaskException {
        BasicDocument doc;
        try {
            doc = ConverterPool.convert(task.getFiles(), task.getConversionInstruction(),
                    task.getConversionSettings());
        } catch (ConversionException | NoConvertersRunningException e) {
            throw new TaskException("Conversion failed: " + e.getMessage(), e);
        }
        InputStream in = null;
        try {
            in = doc.getInputStream();
            // The buffer size comes from lanrarix.stream.buffer.size, with 4096 as the fallback; a
            // new buffer is made for each task.
            FileUtilities.streamOut(in, task.getDestination(),
                    new byte[DMProperties.getInt("lanrarix.stream.buffer.size", 4096)]);
            // The destination is flushed but not closed; it stays with whoever created the task.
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
