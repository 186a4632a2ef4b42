/*
 * Carries one conversion from the caller to the worker and back. The caller fills in the files,
 * the destination, the instruction and the settings; the worker records a result or a failure and
 * then marks the task complete. All outcome state is guarded by the task's own monitor, so a
 * caller on another thread can wait on the task and read a consistent outcome once it is complete.
 */
package com.lanrarix.document.converter;

import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.util.pipeline.DataTask;

import java.io.OutputStream;

/**
 * A conversion for a conversion worker (see {@link B}): the populated files
 * are converted as the instruction says, with the given settings, and the
 * result is written to the destination stream.
 */
public class ConversionDataTask implements DataTask {

    private final String name;
    private final PopulatedFilesCollection files;
    private final OutputStream destination;
    private ConversionInstruction conversionInstruction;
    private ConversionSettings conversionSettings;
    private BasicDocument result;
    /**
     * Set last by the worker, after the result or the failure. setComplete calls notifyAll, so
     * threads waiting on this task's monitor wake only once the outcome is fixed.
     */
    private boolean complete;
    private boolean failed;
    private String failureMessage;
    private Throwable failureThrowable;

    /**
     * @param name a name for the task in log messages (null: none)
     */
    public ConversionDataTask(String name, PopulatedFilesCollection files, OutputStream destination) {
        this.name = name;
        this.files = files;
        this.destination = destination;
    }

    public PopulatedFilesCollection getFiles() {
        return files;
    }

    public OutputStream getDestination() {
        return destination;
    }

    public ConversionInstruction getConversionInstruction() {
        return conversionInstruction;
    }

    public void setConversionInstruction(ConversionInstruction conversionInstruction) {
        this.conversionInstruction = conversionInstruction;
    }

    public ConversionSettings getConversionSettings() {
        return conversionSettings;
    }

    public void setConversionSettings(ConversionSettings conversionSettings) {
        this.conversionSettings = conversionSettings;
    }

    /**
     * @return the converted document (its file already written out and
     * cleaned up), or null until the task succeeded
     */
    public synchronized BasicDocument getResult() {
        return result;
    }

    /**
     * Package-private, so only code in this package, such as the worker, can record a result.
     */
    synchronized void setResult(BasicDocument result) {
        this.result = result;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized void setComplete() {
        complete = true;
        notifyAll();
    }

    public synchronized boolean hasFailed() {
        return failed;
    }

    /**
     * This method does not notify. A failure reaches waiters only through the later setComplete,
     * so the failure must be recorded before completion.
     */
    public synchronized void setFailed(String message, Throwable reason) {
        failed = true;
        failureMessage = message;
        failureThrowable = reason;
    }

    public synchronized String getFailureMessage() {
        return failureMessage;
    }

    public synchronized Throwable getFailureThrowable() {
        return failureThrowable;
    }

    @Override
    public String toString() {
        // With the name "inv" this gives "conversion inv of " followed by the files; a null name
        // drops both the name and its space.
        return "conversion " + (name == null ? "" : name + " ") + "of " + files;
    }
}
