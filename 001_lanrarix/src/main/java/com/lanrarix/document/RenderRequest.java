/*
 * A mutable set of render options read by the document processor. Each getter returns its field as
 * it was set, with two exceptions: the template store falls back to the factory's store, and image
 * scaling starts at the system-settings choice. The template may be named by a file, a stream or a
 * store identifier, and the output may go to a stream or a file. This class enforces no choice
 * between them, so which one wins is decided by the reader of the request.
 */
package com.lanrarix.document;

import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.ConversionSettings;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.ImageSupplier;
import com.lanrarix.template.population.PopulationSettings;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.template.store.TemplateStoreFactory;

import java.io.File;
import java.io.OutputStream;

/**
 * What {@link DocumentProcessor#renderDoc(RenderRequest)} is to do: the
 * template (a file, a stream or an identifier in the store), the data, the
 * output formats (an instruction, or the output file's extension) and where
 * the result goes (a stream, or the output file).
 * <p/>
 * Unset population settings (null) take the system defaults.
 */
public class RenderRequest {

    private TemplateStore templateStore;
    private File templateFile;
    private TemplateStream templateStream;
    private TemplateIdentifier templateIdentifier;
    /**
     * Whether the template is taken out of the store once this render has used it; false unless it
     * is set.
     */
    private boolean removeTemplateAfterUse;
    private DataProvider dataProvider;
    private ConversionInstruction conversionInstruction;
    private ConversionSettings conversionSettings;
    private File outputFile;
    private OutputStream outputStream;
    private ImageSupplier imageSupplier;
    /**
     * Starts at SYSTEM_SETTINGS, so a request that never sets scaling defers to the system
     * settings instead of holding null.
     */
    private ImageScalingDefault imageScalingDefault = ImageScalingDefault.SYSTEM_SETTINGS;
    private ExternalResourcePermissions externalResourcePermissions;
    private PopulationSettings populationSettings;
    /**
     * Boolean wrappers keep null apart from false, so an unset flag can leave the system default
     * in force while an explicit false overrides it.
     */
    private Boolean populationErrorsFatal;
    private Boolean processStylesInText;

    /** @return the store set, else the system's default store */
    public TemplateStore getTemplateStore() {
        // Nothing is cached. With no store set, every call goes to the factory again, and setting
        // null later brings back the factory's store.
        return templateStore != null ? templateStore : TemplateStoreFactory.getStore();
    }

    public void setTemplateStore(TemplateStore templateStore) {
        this.templateStore = templateStore;
    }

    public File getTemplateFile() {
        return templateFile;
    }

    public TemplateStream getTemplateStream() {
        return templateStream;
    }

    public TemplateIdentifier getTemplateIdentifier() {
        return templateIdentifier;
    }

    public void setTemplateIdentifier(TemplateIdentifier templateIdentifier) {
        this.templateIdentifier = templateIdentifier;
    }

    public boolean getRemoveTemplateAfterUse() {
        return removeTemplateAfterUse;
    }

    public DataProvider getDataProvider() {
        return dataProvider;
    }

    public void setDataProvider(DataProvider dataProvider) {
        this.dataProvider = dataProvider;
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

    public File getOutputFile() {
        return outputFile;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public ImageSupplier getImageSupplier() {
        return imageSupplier;
    }

    public void setImageSupplier(ImageSupplier imageSupplier) {
        this.imageSupplier = imageSupplier;
    }

    public ImageScalingDefault getImageScalingDefault() {
        return imageScalingDefault;
    }

    public ExternalResourcePermissions getExternalResourcePermissions() {
        return externalResourcePermissions;
    }

    public PopulationSettings getPopulationSettings() {
        return populationSettings;
    }

    public Boolean getPopulationErrorsFatal() {
        return populationErrorsFatal;
    }

    public void setPopulationErrorsFatal(Boolean populationErrorsFatal) {
        this.populationErrorsFatal = populationErrorsFatal;
    }

    public Boolean getProcessStylesInText() {
        return processStylesInText;
    }
}
