/*
 * Carries everything one template population needs from the caller to a DataWorker, and holds the
 * outcome. The short constructor starts a render with a fresh files collection and list tracker.
 * The long one takes all of these from the caller, so a sub-template task can reuse another task's
 * files collection. Inputs are final and only read through getters. Completion is a synchronized
 * flag that setComplete sets and announces with notifyAll, while failure and document-error
 * details are plain fields set through their setters.
 */
package com.lanrarix.template.population;

import com.lanrarix.document.ImageScalingDefault;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.template.Template;
import com.lanrarix.template.population.openoffice.PopulationContext;
import com.lanrarix.template.population.render.RendererRegistry;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.pipeline.DataTask;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * One template to populate with data: what the populator needs, and what it
 * reports back. The task is its own monitor: the populator notifies it when
 * the task is complete.
 */
public class PopulationTask implements DataTask
{
    private final InputStream templateInput;
    private final OutputStream output;
    private final Template template;
    private final DataProvider dataProvider;
    private final RendererRegistry rendererRegistry;
    private final PopulatedFilesCollection populatedFilesCollection;
    private final String bookmark;
    private final TemplateMergeCoordinate mergeCoordinate;
    private final PopulationContext populationContext;
    private final boolean populationErrorsFatal;
    private final TemplateStore templateStore;
    private final ImageSupplier imageSupplier;
    private final ImageScalingDefault imageScalingDefault;
    private final ConversionFormat[] conversionFormats;
    private final boolean processTextMarkup;
    private final RenderedListTracker listTracker;
    private final PopulationListResetInfo listResetInfo;
    private final PopulationSettings populationSettings;
    private final String fieldTextColourStyleName;

    /**
     * Guarded by the task's monitor: read and written only in synchronized methods.
     */
    private boolean complete;
    /**
     * Set by setFailed; failureMessage and failureThrowable stay null until then.
     */
    private boolean failed;
    private String failureMessage;
    private Throwable failureThrowable;
    private boolean errorsDetectedInDocument;

    /**
     * A task for the template a render starts with.
     *
     * @param templateInput the template's working stream
     * @param output unused, the populated file goes into the files collection
     */
    public PopulationTask(InputStream templateInput, OutputStream output, Template template, DataProvider dataProvider,
            RendererRegistry rendererRegistry, boolean populationErrorsFatal, TemplateStore templateStore,
            ImageSupplier imageSupplier, ImageScalingDefault imageScalingDefault, ConversionFormat[] conversionFormats,
            boolean processTextMarkup, PopulationSettings populationSettings)
    {
        // Starts with an empty files collection and list tracker and no bookmark, context, reset
        // info or colour style. The merge coordinate takes the template's id and its analysis's
        // coordinator flag, so template and its analysis must not be null.
        this(templateInput, output, template, dataProvider, rendererRegistry, new PopulatedFilesCollection(), null,
                new TemplateMergeCoordinate(template.getId(), template.getAnalysis().isCoordinatorTemplate()), null,
                populationErrorsFatal, templateStore, imageSupplier, imageScalingDefault, conversionFormats,
                processTextMarkup, new RenderedListTracker(), null, populationSettings, null);
    }

    /**
     * A task for a sub-template, whose file goes into the same files collection
     * and is inserted at the bookmark.
     */
    public PopulationTask(InputStream templateInput, OutputStream output, Template template, DataProvider dataProvider,
            RendererRegistry rendererRegistry, PopulatedFilesCollection populatedFilesCollection, String bookmark,
            TemplateMergeCoordinate mergeCoordinate, PopulationContext populationContext,
            boolean populationErrorsFatal, TemplateStore templateStore, ImageSupplier imageSupplier,
            ImageScalingDefault imageScalingDefault, ConversionFormat[] conversionFormats, boolean processTextMarkup,
            RenderedListTracker listTracker, PopulationListResetInfo listResetInfo,
            PopulationSettings populationSettings, String fieldTextColourStyleName)
    {
        // Every argument is stored as given, nulls included; nothing is copied, so arrays and
        // collections stay shared with the caller.
        this.templateInput = templateInput;
        this.output = output;
        this.template = template;
        this.dataProvider = dataProvider;
        this.rendererRegistry = rendererRegistry;
        this.populatedFilesCollection = populatedFilesCollection;
        this.bookmark = bookmark;
        this.mergeCoordinate = mergeCoordinate;
        this.populationContext = populationContext;
        this.populationErrorsFatal = populationErrorsFatal;
        this.templateStore = templateStore;
        this.imageSupplier = imageSupplier;
        this.imageScalingDefault = imageScalingDefault;
        this.conversionFormats = conversionFormats;
        this.processTextMarkup = processTextMarkup;
        this.listTracker = listTracker;
        this.listResetInfo = listResetInfo;
        this.populationSettings = populationSettings;
        this.fieldTextColourStyleName = fieldTextColourStyleName;
    }

    public InputStream getTemplateInput()
    {
        // The stream itself is returned, so whatever reads it consumes it for every other reader.
        return templateInput;
    }

    public Template getTemplate()
    {
        return template;
    }

    public DataProvider getDataProvider()
    {
        return dataProvider;
    }

    public RendererRegistry getRendererRegistry()
    {
        return rendererRegistry;
    }

    public PopulatedFilesCollection getPopulatedFilesCollection()
    {
        return populatedFilesCollection;
    }

    public String getBookmark()
    {
        return bookmark;
    }

    public TemplateMergeCoordinate getMergeCoordinate()
    {
        return mergeCoordinate;
    }

    public PopulationContext getPopulationContext()
    {
        return populationContext;
    }

    public boolean isPopulationErrorsFatal()
    {
        return populationErrorsFatal;
    }

    public TemplateStore getTemplateStore()
    {
        return templateStore;
    }

    public ImageSupplier getImageSupplier()
    {
        return imageSupplier;
    }

    public ImageScalingDefault getImageScalingDefault()
    {
        return imageScalingDefault;
    }

    public ConversionFormat[] getConversionFormats()
    {
        return conversionFormats;
    }

    public boolean isProcessTextMarkup()
    {
        return processTextMarkup;
    }

    public RenderedListTracker getListTracker()
    {
        return listTracker;
    }

    public PopulationListResetInfo getListResetInfo()
    {
        return listResetInfo;
    }

    public PopulationSettings getPopulationSettings()
    {
        return populationSettings;
    }

    public String getFieldTextColourStyleName()
    {
        return fieldTextColourStyleName;
    }

    /**
     * Synchronized so that a thread polling the flag sees the write made in setComplete.
     */
    public synchronized boolean isComplete()
    {
        return complete;
    }

    /**
     * Marks the task complete and wakes whoever waits on it.
     */
    public synchronized void setComplete()
    {
        complete = true;
        // notifyAll wakes every thread waiting on the task; a waiter should loop on isComplete,
        // since wait can return spuriously.
        notifyAll();
    }

    public boolean hasFailed()
    {
        return failed;
    }

    public void setFailed(String message, Throwable throwable)
    {
        // A later call overwrites the message and throwable; failed never goes back to false.
        failed = true;
        failureMessage = message;
        failureThrowable = throwable;
    }

    public String getFailureMessage()
    {
        return failureMessage;
    }

    public Throwable getFailureThrowable()
    {
        return failureThrowable;
    }

    public boolean isErrorsDetectedInDocument()
    {
        return errorsDetectedInDocument;
    }

    public void setErrorsDetectedInDocument(boolean errorsDetectedInDocument)
    {
        // Unlike failure, this flag can be cleared again by passing false.
        this.errorsDetectedInDocument = errorsDetectedInDocument;
    }
}
