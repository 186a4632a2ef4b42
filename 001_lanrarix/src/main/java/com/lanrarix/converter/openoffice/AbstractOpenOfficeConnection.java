/*
 * Runs OpenOffice document operations (load, page count, save, close, table-of-contents update,
 * insert at bookmark) on one background worker thread so that each call can be timed out. Each
 * public final method first checks the disabled flag, then hands the request to the nested
 * monitor. The monitor puts the operation and its parameters into shared fields, wakes its worker
 * thread and waits up to a configurable limit. The worker calls the matching private Internal
 * method, which calls OOUtilities, wraps its exceptions in ConversionServiceFailureException and
 * records a result or exception for the caller. A timeout marks the connection disabled, after
 * which calls return null, zero or nothing without reaching OpenOffice.
 */
package com.lanrarix.converter.openoffice;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionServiceFailureException;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.EngineVersion;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.uno.XComponentContext;

import java.util.Map;

/**
 * Subclasses only supply the UNO component context and loader; the document operations are final,
 * so a subclass cannot route a call around the hang monitor.
 */
public abstract class AbstractOpenOfficeConnection implements
        OpenOfficeConnection {

    /**
     * Used for trace-level timings in each Internal method and debug-level timings in the monitor.
     */
    private static final Logger LOG = LogManager
            .getLogger(AbstractOpenOfficeConnection.class);

    /**
     * Built in the field initializer, so each connection starts its own worker thread as soon as
     * it is constructed; the worker touches this connection only once an operation has been
     * enqueued.
     */
    private final HangMonitor hangMonitor = new HangMonitor(this);

    /**
     * Flag indicating if this connection is disabled because a task timed
     * out. Disabled connections have no impact, the document operations
     * simply return.
     */
    private boolean disabled = false;

    /**
     * Return the OpenOffice component context for this connection.
     * 
     * @return the context.
     */
    protected abstract XComponentContext getComponentContext();

    /**
     * Return the OpenOffice component loader for this connection.
     * 
     * @return the loader.
     */
    protected abstract XComponentLoader getComponentLoader();

    /**
     * Returns null when the connection is disabled, so callers must cope with a null handle;
     * otherwise it blocks until the worker finishes or the timeout expires.
     */
    @Override
    public final OODocumentHandle loadDocument(String inputFileUrl,
            boolean readOnly) throws ConversionServiceFailureException {

        if (disabled) {
            return null;
        }

        return hangMonitor.loadDocument(inputFileUrl, readOnly);
    }

    /**
     * Runs on the worker thread. Service-unavailable failures are wrapped with the two-argument
     * constructor, while bad documents and bad locations pass an extra false flag, so the caller's
     * exception shows which kind of failure happened.
     */
    private final OODocumentHandle loadDocumentInternal(String inputFileUrl,
            boolean readOnly) throws ConversionServiceFailureException {

        // The start time is taken only when tracing is on; otherwise it stays 0 and the finally
        // block logs nothing.
        long time = 0;
        if (LOG.isTraceEnabled()) {
            time = System.currentTimeMillis();
        }

        try {
            return OOUtilities.loadDoc(getComponentContext(),
                    getComponentLoader(), inputFileUrl, readOnly,
                    getEngineVersionInfo());
            
        } catch (ServiceUnavailableException sux) {
            throw new ConversionServiceFailureException("Unable to load document:"
                    + inputFileUrl, sux);

        } catch (BadDocumentException badEx) {
            throw new ConversionServiceFailureException("Unable to load document:"
                    + inputFileUrl, badEx, false);
            
        } catch (BadDocumentLocationException badEx) {
            throw new ConversionServiceFailureException("Unable to load document:"
                    + inputFileUrl, badEx, false);
            
        } finally {
            // Runs on success and on failure alike, so a failed load is still timed.
            if (LOG.isTraceEnabled()) {
                LOG.trace("loadDocument took "
                        + (System.currentTimeMillis() - time));
            }
        }
    }

    /**
     * A disabled connection reports 0 pages rather than throwing.
     */
    @Override
    public final int getPageCount(final OODocumentHandle handle)
            throws ConversionServiceFailureException {

        if (disabled) {
            return 0;
        }

        return hangMonitor.getPageCount(handle);
    }

    /**
     * Returns a boxed Integer because results pass through the monitor's Object field; the
     * monitor's getPageCount unboxes it again.
     */
    private final Integer getPageCountInternal(final OODocumentHandle inceDoc)
            throws ConversionServiceFailureException {

        long time = 0;
        if (LOG.isTraceEnabled()) {
            time = System.currentTimeMillis();
        }

        try {
            return new Integer(OOUtilities.getPageCount(inceDoc.getDocument()));
        } catch (ServiceUnavailableException sux) {
            throw new ConversionServiceFailureException(
                    "Unable to get page count", sux);
        } finally {
            if (LOG.isTraceEnabled()) {
                LOG.trace("getPageCount took "
                        + (System.currentTimeMillis() - time));
            }
        }
    }

    /**
     * The format is validated here, on the caller's thread, so an unsupported format fails at once
     * without using the worker, waiting on the timeout or disabling the connection.
     */
    @Override
    public final void saveDocument(OODocumentHandle inceDoc,
            String outputFileUrl, ConversionFormat format, Map extraConversionParams)
            throws ConversionServiceFailureException {

        if (disabled) {
            return;
        }

        // A null format string means the format has no mapping, for example an extension that
        // FormatStrings does not know.
        if (FormatStrings.getFormatString(format) == null) {
            // little bit of quick validation on the requested conversions,
            // we save the attempt call on the other side if we know it's
            // going to be unsupported.
            throw new ConversionServiceFailureException(
                    "format not supported:[" + format.getFormatName() + "] ["
                            + format.getExtension() + "]", false);
        }        

        hangMonitor.saveDocument(inceDoc, outputFileUrl, format,
                extraConversionParams);
    }

    /**
     * Runs on the worker thread and repeats the format check, so a request that reaches the worker
     * by another path is also rejected before OpenOffice is called.
     */
    private final void saveDocumentInternal(OODocumentHandle inceDoc,
            String outputFileUrl, ConversionFormat format, Map extraConversionParams)
            throws ConversionServiceFailureException {

        long time = 0;
        if (LOG.isTraceEnabled()) {
            time = System.currentTimeMillis();
        }
        try {
            if (FormatStrings.getFormatString(format) == null) {
                // little bit of quick validation on the requested conversions,
                // we save the attempt call on the other side if we know it's
                // going to be unsupported.
                throw new ConversionServiceFailureException(
                        "format not supported:[" + format.getFormatName() + "] ["
                                + format.getExtension() + "]", false);
            }

            // Stores with the handle's own component context, not this connection's
            // getComponentContext().
            OOUtilities.storeDocComponent(inceDoc.getDocument(),
                    inceDoc.getComponentContext(), outputFileUrl, format,
                    extraConversionParams);

        } catch (ServiceUnavailableException ex) {
            throw new ConversionServiceFailureException(
                    "Unable to save document:" + outputFileUrl, ex);
        } catch (BadFormatException e) {
            // Both a BadFormatException and any UNO exception are reported as an unconfigured
            // format, with the false flag.
            throw new ConversionServiceFailureException(
                    "Unable to save document, format not configured:"
                            + format.getFormatName(), e, false);
        } catch (com.sun.star.uno.Exception e) {
            throw new ConversionServiceFailureException(
                    "Unable to save document, format not configured:"
                            + format.getFormatName(), e, false);
        } finally {
            if (LOG.isTraceEnabled()) {
                LOG.trace("saveDocument (" + format.getExtension() + ") took "
                        + (System.currentTimeMillis() - time));
            }
        }
    }

    /**
     * Even closing goes through the worker, so a hung close is timed out like any other call.
     */
    @Override
    public final void closeDocument(final OODocumentHandle handle)
            throws ConversionServiceFailureException {

        if (disabled) {
            return;
        }

        hangMonitor.closeDocument(handle);
    }

    private final void closeDocumentInternal(final OODocumentHandle inceDoc)
            throws ConversionServiceFailureException {

        long time = 0;
        if (LOG.isTraceEnabled()) {
            time = System.currentTimeMillis();
        }
        try {
            // A null handle is accepted: the worker runs, makes no OpenOffice call and reports
            // success.
            if (inceDoc != null) {
                OOUtilities.closeDoc(inceDoc.getDocument());
            }
        } catch (ServiceUnavailableException sux) {
            throw new ConversionServiceFailureException(
                    "Unable to close document.", sux);
        } finally {
            if (LOG.isTraceEnabled()) {
                LOG.trace("closeDocument took "
                        + (System.currentTimeMillis() - time));
            }
        }
    }

    @Override
    public final void updateTOC(OODocumentHandle doc)
            throws ConversionServiceFailureException {

        if (disabled) {
            return;
        }

        hangMonitor.updateTOC(doc);
    }

    /**
     * Unlike close, this method needs a non-null handle, because getDocument() is called on it
     * directly.
     */
    private final void updateTOCInternal(OODocumentHandle doc)
            throws ConversionServiceFailureException {

        long time = 0;
        if (LOG.isTraceEnabled()) {
            time = System.currentTimeMillis();
        }
        try {
            OOUtilities.updateTOC(doc.getDocument());
        } catch (ServiceUnavailableException e) {
            throw new ConversionServiceFailureException(
                    e);
        } finally {
            if (LOG.isTraceEnabled()) {
                LOG.trace("updateTOC took "
                        + (System.currentTimeMillis() - time));
            }
        }
    }

    @Override
    public final void insertDocumentAtBookmark(OODocumentHandle doc,
            String docUrl, String bookmarkName, boolean asParagraph,
            boolean needsHeadingPatch, String customStyle, boolean isHTML,
            boolean isDocFragment, boolean xhtmlStylesheet, boolean undoRedline)
            throws ConversionServiceFailureException{

        if (disabled) {
            return;
        }
        hangMonitor.insertDocumentAtBookmark(doc, docUrl, bookmarkName,
                asParagraph, needsHeadingPatch, customStyle, isHTML,
                isDocFragment, xhtmlStylesheet, undoRedline);
    }
    
    /**
     * Runs on the worker thread; the unboxed flags arrive in the same order as the public method's
     * parameters.
     */
    private final void insertDocInternal(OODocumentHandle doc, String docUrl,
            String bookmarkName, boolean asParagraph,
            boolean needsHeadingPatch, String customStyle, boolean isHTML,
            boolean isDocFragment, boolean xhtmlStylesheet, boolean undoRedline)
    throws ConversionServiceFailureException {

        long time = 0;
        if (LOG.isTraceEnabled()) {
            time = System.currentTimeMillis();
        }
        try {
            OOUtilities.insertDocumentAtBookmark(doc.getDocument(), docUrl,
                        bookmarkName, asParagraph, needsHeadingPatch,
                        customStyle, isHTML, isDocFragment, xhtmlStylesheet,
                        undoRedline, getEngineVersionInfo());
        } catch (ServiceUnavailableException e) {
            throw new ConversionServiceFailureException(
                    e);
        } catch (BadDocumentException badEx) {
            // Only the message of a BadDocumentException is kept; its cause is not passed on.
            throw new ConversionServiceFailureException(badEx.getMessage(), false);
        } finally {
            if (LOG.isTraceEnabled()) {
                LOG.trace("insertDoc took "
                        + (System.currentTimeMillis() - time));
            }
        }
    }

    /**
     * Stops the worker without setting the disabled flag, so a call made after shutdown waits the
     * full timeout and then disables the connection.
     */
    @Override
    public void shutdown() {
        if (hangMonitor != null) {
            hangMonitor.shutdown();
        }
    }
    
    /**
     * Also implements OpenOfficeConnection so it can mirror each public call. The fields
     * operation, params, results, exceptionThrown and taskComplete form a single-slot mailbox
     * guarded by this object's monitor and shared by the caller thread and the worker.
     */
    private static class HangMonitor implements Runnable, OpenOfficeConnection {

        /**
         * Read once when the class loads and shared by every monitor. The default is 2 * 60 * 1000
         * = 120000 ms, which is two minutes, and the lanrarix.converter.timeout.after property can
         * override it.
         */
        private static final long OFFICE_OPERATION_TASK_TIMEOUT = DMProperties.getLong(
                "lanrarix.converter.timeout.after", 2 * 60 * 1000);

        /**
         * Cleared by shutdown(); the worker loop checks it each time it goes round.
         */
        private boolean running = true;
        private Thread runningThread;
        /**
         * Held for the whole of a call, so other callers queue here while the active caller's wait
         * releases only the monitor's own lock.
         */
        private final Object callLock = new Object();

        private AbstractOpenOfficeConnection delegate;

        /**
         * Flag indicating the task has completed or not, used to determine if
         * the task timed out because it never completed.
         */
        private boolean taskComplete;
        /**
         * Non-null while the slot is taken; only the worker clears it, after the task ends.
         */
        private Operation operation;
        private Object[] params;
        private Object results;
        /**
         * Set by the worker when the task fails; enqueueLocked checks it before taskComplete and
         * rethrows it.
         */
        private ConversionServiceFailureException exceptionThrown;

        /**
         * The daemon flag lets the JVM exit even while the worker is blocked in wait() or stuck
         * inside an OpenOffice call.
         */
        public HangMonitor(AbstractOpenOfficeConnection delegate) {
            this.delegate = delegate;

            runningThread = new Thread(this);
            runningThread.setName("DMReliabilityService");
            runningThread.setDaemon(true);
            runningThread.start();
        }

        /**
         * The interrupt breaks the worker out of wait(); its loop then sees running is false and
         * ends.
         */
        @Override
        public void shutdown() {
            running = false;
            if (runningThread != null) {
                runningThread.interrupt();
                runningThread = null;
            }
        }

        /**
         * The OpenOffice call is made outside the lock, so a caller's timed wait can return while
         * the worker is still hung. After a timeout the worker may keep running until the call
         * returns.
         */
        @Override
        public void run() {

            while (running) {
                try {

                    // Loops on the condition so that a wake-up which does not come with a new
                    // operation puts the worker back to wait.
                    synchronized (this) {
                        while (operation == null) {
                            wait();
                        }
                        // just in case the old value was kept around...
                        results = null;
                        exceptionThrown = null;
                        // set this to false for the entry to the run thread.
                        // So when the controller thread is woken when we notify
                        // it, the flag may be likely to be correct...
                        taskComplete = false;
                    }

                    // Operations are matched by identity against the fixed Operation constants; an
                    // unknown operation does nothing and counts as complete.
                    try {

                        // Look for valid command.
                        if (operation == Operation.LOAD) {
                            // The readOnly flag arrives boxed; Boolean.TRUE.equals treats null as
                            // false.
                            results = delegate.loadDocumentInternal(
                                    (String) params[0],
                                    Boolean.TRUE.equals(params[1]));

                        } else if (operation == Operation.SAVE) {
                            delegate.saveDocumentInternal(
                                    (OODocumentHandle) params[0],
                                    (String) params[1],
                                    (ConversionFormat) params[2],
                                    (Map) params[3]);

                        } else if (operation == Operation.CLOSE) {
                            delegate.closeDocumentInternal((OODocumentHandle) params[0]);

                        } else if (operation == Operation.UPDATE_TOC) {
                            delegate.updateTOCInternal((OODocumentHandle) params[0]);

                        } else if (operation == Operation.INSERT_DOC) {
                            delegate.insertDocInternal((OODocumentHandle) params[0],
                                    (String) params[1], (String) params[2],
                                    Boolean.TRUE.equals(params[3]),
                                    Boolean.TRUE.equals(params[4]),
                                    (String) params[5],
                                    Boolean.TRUE.equals(params[6]),
                                    Boolean.TRUE.equals(params[7]),
                                    Boolean.TRUE.equals(params[8]),
                                    Boolean.TRUE.equals(params[9]));

                        } else if (operation == Operation.GET_PAGE_COUNT) {
                            results = delegate
                                    .getPageCountInternal((OODocumentHandle) params[0]);
                        }

                        // signal that we're finished successfully
                        taskComplete = true;

                    } catch (ConversionServiceFailureException csfe) {
                        // it fails, keep the raised exception so we can re-throw
                        exceptionThrown = csfe;

                    } catch (RuntimeException rte) {
                        // something else happened, try and keep the raised
                        // exception so we can re-throw and wrap in a more
                        // generic way, that makes some sense to the caller
                        exceptionThrown = new ConversionServiceFailureException(
                                "Unexpected RuntimeException", rte);
                    }

                    // Frees the slot even when the caller has already timed out, which lets a
                    // later enqueueLocked that is waiting on an occupied slot go ahead.
                    synchronized (this) {
                        // clean up the last operation.
                        operation = null;
                        params = null;
                        // notify the waiting thread.
                        this.notify();
                    }

                } catch (InterruptedException e) {
                }
            }
            LOG.debug("Shutting down");
        }

        @Override
        public OODocumentHandle loadDocument(String inputFileUrl,
                boolean readOnly) throws ConversionServiceFailureException {
            // The boolean is boxed so it fits the Object[] the worker reads back.
            return (OODocumentHandle) enqueue(Operation.LOAD, new Object[] {
                    inputFileUrl, readOnly ? Boolean.TRUE : Boolean.FALSE });
        }

        @Override
        public void closeDocument(OODocumentHandle handle)
                throws ConversionServiceFailureException {
            enqueue(Operation.CLOSE, new Object[] { handle });
        }

        @Override
        public void saveDocument(OODocumentHandle handle, String outputFileUrl,
                ConversionFormat format, Map extraConversionParams)
                throws ConversionServiceFailureException {
            enqueue(Operation.SAVE, new Object[] { handle, outputFileUrl,
                    format, extraConversionParams });
        }

        @Override
        public void updateTOC(OODocumentHandle doc)
                throws ConversionServiceFailureException {
            enqueue(Operation.UPDATE_TOC, new Object[] { doc });
        }

        @Override
        public int getPageCount(OODocumentHandle handle)
                throws ConversionServiceFailureException {
            // Unboxing happens only on success, because every failure or timeout throws inside
            // enqueue before a result is returned.
            return ((Integer) enqueue(Operation.GET_PAGE_COUNT,
                    new Object[] { handle })).intValue();
        }

        @Override
        public void insertDocumentAtBookmark(OODocumentHandle doc,
                String docUrl, String bookmarkName, boolean asParagraph,
                boolean needsHeadingPatch, String customStyle, boolean isHTML,
                boolean isDocFragment, boolean xhtmlStylesheet,
                boolean undoRedline) throws ConversionServiceFailureException {
            enqueue(Operation.INSERT_DOC, new Object[] {
                    doc,
                    docUrl,
                    bookmarkName,
                    asParagraph ? Boolean.TRUE : Boolean.FALSE,
                    needsHeadingPatch ? Boolean.TRUE : Boolean.FALSE,
                    customStyle,
                    isHTML ? Boolean.TRUE : Boolean.FALSE,
                    isDocFragment ? Boolean.TRUE : Boolean.FALSE,
                    xhtmlStylesheet ? Boolean.TRUE : Boolean.FALSE,
                    undoRedline ? Boolean.TRUE : Boolean.FALSE });
        }

        /**
         * Answered straight from the delegate, not through the worker thread.
         */
        @Override
        public EngineVersion getEngineVersionInfo() {
            return delegate.getEngineVersionInfo();
        }

        /**
         * Type-safe enumeration of the operations the monitor thread can run.
         */
        private static class Operation {

            /**
             * Compared by reference in run(); the names are used only in log and exception
             * messages.
             */
            public static final Operation LOAD = new Operation("load");
            public static final Operation SAVE = new Operation("save");
            public static final Operation CLOSE = new Operation("close");
            public static final Operation UPDATE_TOC = new Operation(
                    "update TOCs");
            public static final Operation INSERT_DOC = new Operation(
                    "insert DOC");
            public static final Operation GET_PAGE_COUNT = new Operation(
                    "get page count");

            private String name;

            private Operation(String name) {
                this.name = name;
            }

            @Override
            public String toString() {
                return name;
            }
        }

        /**
         * Hands an operation to the monitor thread and waits for it to finish,
         * so that requests to OpenOffice are synchronized and timed-out if the
         * underlying operation takes too long.
         * 
         * When the operation does not complete within the time-out limit, the
         * owning connection is disabled and an exception is thrown.
         *
         * @param operation the Operation to enqueue for execution
         * @param params the parameters of the operation
         * @return the result of the operation, or null if it has none
         */
        private Object enqueue(Operation operation, Object[] params)
                throws ConversionServiceFailureException {
            // One caller at a time; the wait below releases only this monitor's lock.
            synchronized (callLock) {
                // The monitor's synchronized method runs inside callLock, so locks are always
                // taken in the order callLock, then this monitor.
                return enqueueLocked(operation, params);
            }
        }

        /**
         * Synchronized on this, so wait() gives the monitor to the worker while callLock keeps
         * other callers out.
         */
        private synchronized Object enqueueLocked(Operation operation,
                Object[] params) throws ConversionServiceFailureException {

            // A task left running by an interrupted caller must finish before the slot is reused.
            if (this.operation != null) {
                // The slot can still be taken when an earlier caller was interrupted while its
                // task kept running; this waits up to one timeout for the worker to clear it.
                try {
                    this.wait(OFFICE_OPERATION_TASK_TIMEOUT);
                } catch (InterruptedException ie) {
                    throw new ConversionServiceFailureException(
                            operation + " aborted - interrupted", ie);
                }
                if (this.operation != null) {
                    // A task still running after this extra wait is treated as a hang, like a
                    // timeout on the caller's own task.
                    delegate.disabled = true;
                    throw new ConversionServiceFailureException("request to open office to \""
                            + operation + "\" " + "took too long and has been aborted" + ".");
                }
            }

            // All three fields are set while the lock is held, so the worker sees them together
            // once it takes the lock after this thread's wait.
            taskComplete = false;
            this.operation = operation;
            this.params = params;

            boolean debugEnabled = LOG.isDebugEnabled();
            long start = debugEnabled ? System.currentTimeMillis() : 0;

            // notify the thread in the run() method, that should be waiting
            this.notify();

            // The worker's notify() wakes this wait; otherwise it returns after the timeout. For
            // example, a 150-second load makes this return at 120 seconds with taskComplete still
            // false.
            try {
                // wait for the run() method to finish it's task
                this.wait(OFFICE_OPERATION_TASK_TIMEOUT);
            } catch (InterruptedException ie) {
                throw new ConversionServiceFailureException(
                        operation + " aborted - interrupted", ie);
            }

            // Stays 0 when debug is off, which matches start, so nothing is logged.
            long end = debugEnabled ? System.currentTimeMillis() : 0;

            if (debugEnabled) {
                LOG.debug(operation + " took:" + (end - start));
            }

            // if the operation raised an exception, re-throw it
            if (exceptionThrown != null) {
                // Checked before taskComplete because a failed task leaves taskComplete false; in
                // the other order an ordinary failure would look like a timeout and disable the
                // connection.
                throw exceptionThrown;
            }

            // the task did not finish within the time-out
            if (!taskComplete) {
                // get rid of this service
                delegate.disabled = true;
                // From now on the connection's public methods return at once because of the
                // disabled flag.
                throw new ConversionServiceFailureException("request to open office to \""
                        + operation + "\" " + "took too long and has been aborted" + ".");
            }
            // Null for save, close, TOC update and insert, which set no result.
            return results;
        }
    }

}
