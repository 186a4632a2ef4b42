package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.analysis.ImageAnalysis;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.SimpleTemplateImage;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.TemplateSection;

import java.util.Iterator;
import java.util.List;

/**
 * The analysis of an ODF template: the content analysis, holding those of the styles, meta and
 * manifest parts and the pictures of the file.
 */
public class ODFTemplateAnalysis extends TemplateAnalysis {

    private String plainTextFieldPrefix;
    private String plainTextFieldSuffix;
    private ODFManifestAnalysis manifestAnalysis;
    private ODFTemplateAnalysis metaAnalysis;
    private ImageAnalysis templateImages;
    private boolean processedAllowingPaddedFields;

    public ODFTemplateAnalysis() {
    }

    public String getPlainTextFieldPrefix() {
        return plainTextFieldPrefix;
    }

    public void setPlainTextFieldPrefix(String plainTextFieldPrefix) {
        this.plainTextFieldPrefix = plainTextFieldPrefix;
    }

    public String getPlainTextFieldSuffix() {
        return plainTextFieldSuffix;
    }

    public void setPlainTextFieldSuffix(String plainTextFieldSuffix) {
        this.plainTextFieldSuffix = plainTextFieldSuffix;
    }

    public void setStyleAnalysis(ODFTemplateAnalysis styleAnalysis) {
        setStyleAnalysisInternal(styleAnalysis);
    }

    public ODFManifestAnalysis getManifestAnalysis() {
        return manifestAnalysis;
    }

    public void setManifestAnalysis(ODFManifestAnalysis manifestAnalysis) {
        this.manifestAnalysis = manifestAnalysis;
    }

    public ODFTemplateAnalysis getMetaAnalysis() {
        return metaAnalysis;
    }

    public void setMetaAnalysis(ODFTemplateAnalysis metaAnalysis) {
        this.metaAnalysis = metaAnalysis;
    }

    public ImageAnalysis getTemplateImages() {
        return templateImages;
    }

    public void setTemplateImages(ImageAnalysis templateImages) {
        this.templateImages = templateImages;
    }

    public boolean isProcessedAllowingPaddedFields() {
        return processedAllowingPaddedFields;
    }

    public void setProcessedAllowingPaddedFields(boolean processedAllowingPaddedFields) {
        this.processedAllowingPaddedFields = processedAllowingPaddedFields;
    }

    /**
     * Records a place where text may safely be written (end exclusive).
     */
    public void addWritableArea(long startIdx, long endIdx, boolean inSpan, boolean inFrame, boolean inShape, boolean paragraphBoundary) {
        getWritableSafeAreas().add(startIdx, endIdx, inSpan, inFrame, inShape, paragraphBoundary);
    }

    /**
     * Gives each barcode field's settings to the image it names, and takes the linked fields off
     * the list, so that what is left names images that do not exist.
     */
    public void linkBarcodesToImages(List<ParsedField> barcodeFields) {
        Iterator<ParsedField> it = barcodeFields.iterator();
        while (it.hasNext()) {
            ParsedField field = it.next();
            String name = field.getLastTerm() == null ? null : field.getLastTerm().getLookupName();
            boolean linked = false;
            if (name != null) {
                linked = link(getSections(), name, field);
                if (getStyleAnalysis() != null) {
                    linked |= link(getStyleAnalysis().getSections(), name, field);
                }
            }
            if (linked) {
                it.remove();
            }
        }
    }

    private static boolean link(TemplateSection[] sections, String name, ParsedField field) {
        boolean linked = false;
        if (sections != null) {
            for (TemplateSection s : sections) {
                if (s instanceof SimpleTemplateImage && name.equals(((SimpleTemplateImage) s).getLookupName())) {
                    ((SimpleTemplateImage) s).setBarcodeInfo(field.getBarcodeInfo());
                    linked = true;
                }
                linked |= link(s.getSubSections(), name, field);
            }
        }
        return linked;
    }
}
