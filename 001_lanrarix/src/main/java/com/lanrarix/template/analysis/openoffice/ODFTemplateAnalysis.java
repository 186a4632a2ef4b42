/*
 * Collects what analysing an ODF template finds so that later stages can read it: the section
 * tree, flags, fonts, list and style data, writable areas, and links to the analyses of the
 * styles, meta and manifest parts. Error queries and barcode linking also consult the styles
 * analysis, so body and headers/footers are treated as one template there. Error queries walk the
 * section trees depth first. linkBarcodesToImages searches both trees for the images that barcode
 * fields name, and changes the caller's list. Most members are plain getters and setters with no
 * checks.
 */
package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.analysis.ExternalResources;
import com.lanrarix.template.analysis.ImageAnalysis;
import com.lanrarix.template.analysis.MessageAndSuggestions;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.SimpleTemplateImage;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.TemplateErrorSection;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.TextWritableSafeAreas;
import com.lanrarix.template.analysis.fontmapping.FontInfo;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.template.analysis.list.ListTree;
import com.lanrarix.template.analysis.sensitivitylabel.SensitivityLabelInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The analysis of an ODF template: the content analysis, holding those of the styles, meta and
 * manifest parts and the pictures of the file.
 */
public class ODFTemplateAnalysis implements TemplateAnalysis {


    /**
     * Top-level sections of this part; null until setSections is called, which error collection
     * and barcode linking both tolerate.
     */
    private TemplateSection[] sections;
    private long length;
    /**
     * Typed as TemplateAnalysis, but it is set only through setStyleAnalysis, which takes an
     * ODFTemplateAnalysis.
     */
    private TemplateAnalysis styleAnalysis;
    private boolean pdf;
    private int pdfPageCount;
    private String originalMD5;
    private boolean coordinatorTemplate;
    private boolean templateErrors;
    private ExternalResources externalResources;
    private boolean externalResourcesPermissionFailures;
    private FontInfo fontInfo;
    private SensitivityLabelInfo sensitivityLabelInfo;
    private boolean processedWithExternalConverter;
    private boolean hasDynamicTableStyling;
    private boolean hasTableWithMergedNonBreakingRows;
    private boolean hasTOC;
    private boolean hasFieldStyleOverride;
    private char[] staticNewStyles;
    /**
     * Raw type, so callers cast the lists it holds.
     */
    private HashMap styleRegistry;
    private ListTree listTree;
    private ListStyles listStyles;
    /**
     * Created eagerly, so addWritableArea can add to it before any setter runs; no setter replaces
     * it.
     */
    private TextWritableSafeAreas writableSafeAreas = new TextWritableSafeAreas();

    public TemplateSection[] getSections() {
        return sections;
    }

    public void setSections(TemplateSection[] sections) {
        this.sections = sections;
    }

    /**
     * The length of the analysed file in characters.
     */
    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    /**
     * The analysis of the styles part (headers and footers), or null.
     */
    public TemplateAnalysis getStyleAnalysis() {
        return styleAnalysis;
    }

    public boolean isPdf() {
        return pdf;
    }

    public void setIsPdf(boolean pdf) {
        this.pdf = pdf;
    }

    public int getPdfPageCount() {
        return pdfPageCount;
    }

    public void setPdfPageCount(int pdfPageCount) {
        this.pdfPageCount = pdfPageCount;
    }

    public String getOriginalMD5() {
        return originalMD5;
    }

    public void setOriginalMD5(String originalMD5) {
        this.originalMD5 = originalMD5;
    }

    public boolean isCoordinatorTemplate() {
        return coordinatorTemplate;
    }

    public void setCoordinatorTemplate(boolean coordinatorTemplate) {
        this.coordinatorTemplate = coordinatorTemplate;
    }

    /**
     * True when the template or its styles part holds errors.
     */
    public boolean hasTemplateErrors() {
        // The styleAnalysis != this test stops an analysis that is set as its own styles analysis
        // from recursing forever; a null styles analysis counts as having no errors.
        return templateErrors || (styleAnalysis != null && styleAnalysis != this && styleAnalysis.hasTemplateErrors());
    }

    public void setTemplateErrors(boolean templateErrors) {
        this.templateErrors = templateErrors;
    }

    /**
     * The errors found, in template order (body first, then styles); null when there are none.
     */
    public MessageAndSuggestions[] getTemplateErrorMessages() {
        // Example: a body tree holding error A with a nested error B, and a styles tree holding
        // error C, yield A, B, C.
        List<MessageAndSuggestions> list = new ArrayList<MessageAndSuggestions>();
        collectErrors(sections, list);
        // The same guard as in hasTemplateErrors stops an analysis that is its own styles analysis
        // from being listed twice.
        if (styleAnalysis != null && styleAnalysis != this) {
            collectErrors(styleAnalysis.getSections(), list);
        }
        return list.isEmpty() ? null : list.toArray(new MessageAndSuggestions[list.size()]);
    }

    /**
     * Pre-order walk: a section's own error is added before the errors of its subsections, and the
     * subsections of error sections are searched as well. A null array ends that branch.
     */
    private static void collectErrors(TemplateSection[] sections, List<MessageAndSuggestions> list) {
        if (sections == null) {
            return;
        }
        for (TemplateSection s : sections) {
            if (s instanceof TemplateErrorSection) {
                TemplateErrorSection e = (TemplateErrorSection) s;
                list.add(new MessageAndSuggestions(e.getMessage(), e.getSuggestions()));
            }
            collectErrors(s.getSubSections(), list);
        }
    }

    public ExternalResources getExternalResources() {
        return externalResources;
    }

    public void setExternalResources(ExternalResources externalResources) {
        this.externalResources = externalResources;
    }

    public boolean hasExternalResourcesPermisionFailures() {
        return externalResourcesPermissionFailures;
    }

    public void setHasExternalResourcesPermissionFailures(boolean failures) {
        this.externalResourcesPermissionFailures = failures;
    }

    public FontInfo getFontInfo() {
        return fontInfo;
    }

    public void setFontInfo(FontInfo fontInfo) {
        this.fontInfo = fontInfo;
    }

    public SensitivityLabelInfo getSensitivityLabelInfo() {
        return sensitivityLabelInfo;
    }

    public void setSensitivityLabelInfo(SensitivityLabelInfo sensitivityLabelInfo) {
        this.sensitivityLabelInfo = sensitivityLabelInfo;
    }

    public boolean getProcessedWithExternalConverter() {
        return processedWithExternalConverter;
    }

    public void setProcessedWithExternalConverter(boolean converter) {
        this.processedWithExternalConverter = converter;
    }

    public boolean hasDynamicTableStyling() {
        return hasDynamicTableStyling;
    }

    public void setHasDynamicTableStyling(boolean hasDynamicTableStyling) {
        this.hasDynamicTableStyling = hasDynamicTableStyling;
    }

    public void setHasTableWithMergedNonBreakingRows(boolean value) {
        this.hasTableWithMergedNonBreakingRows = value;
    }

    public void setHasTOC(boolean hasTOC) {
        this.hasTOC = hasTOC;
    }

    public boolean hasFieldStyleOverride() {
        return hasFieldStyleOverride;
    }

    public void setHasFieldStyleOverride(boolean hasFieldStyleOverride) {
        this.hasFieldStyleOverride = hasFieldStyleOverride;
    }

    /**
     * Styles the analysis made (copies of master-page paragraph styles) to be written out with the
     * document's styles; null when there are none.
     */
    public char[] getStaticNewStyles() {
        return staticNewStyles;
    }

    public void setStaticNewStyles(char[] staticNewStyles) {
        this.staticNewStyles = staticNewStyles;
    }

    /**
     * The styles of interest by name, each a list of its tags (XMLIndexedTag).
     */
    public HashMap getStyleRegistry() {
        return styleRegistry;
    }

    public void setStyleRegistry(HashMap styleRegistry) {
        this.styleRegistry = styleRegistry;
    }

    public ListTree getListTree() {
        return listTree;
    }

    public void setListTree(ListTree listTree) {
        this.listTree = listTree;
    }

    /**
     * The list styles of interest to the populator (those of lists that are reset), by name.
     */
    public ListStyles getListStyles() {
        return listStyles;
    }

    public void setListStyles(ListStyles listStyles) {
        this.listStyles = listStyles;
    }

    public TextWritableSafeAreas getWritableSafeAreas() {
        return writableSafeAreas;
    }


    private String plainTextFieldPrefix;
    private String plainTextFieldSuffix;
    /**
     * Set separately from the content analysis; null until setManifestAnalysis is called.
     */
    private ODFManifestAnalysis manifestAnalysis;
    private ODFTemplateAnalysis metaAnalysis;
    private ImageAnalysis templateImages;
    private boolean processedAllowingPaddedFields;

    public ODFTemplateAnalysis() {
    }

    public void setPlainTextFieldPrefix(String plainTextFieldPrefix) {
        this.plainTextFieldPrefix = plainTextFieldPrefix;
    }

    public void setPlainTextFieldSuffix(String plainTextFieldSuffix) {
        this.plainTextFieldSuffix = plainTextFieldSuffix;
    }

    /**
     * Accepts this object itself; hasTemplateErrors and getTemplateErrorMessages then skip it.
     */
    public void setStyleAnalysis(ODFTemplateAnalysis styleAnalysis) {
        this.styleAnalysis = styleAnalysis;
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

    public void setTemplateImages(ImageAnalysis templateImages) {
        this.templateImages = templateImages;
    }

    public void setProcessedAllowingPaddedFields(boolean processedAllowingPaddedFields) {
        this.processedAllowingPaddedFields = processedAllowingPaddedFields;
    }

    /**
     * Records a place where text may safely be written (end exclusive).
     */
    public void addWritableArea(long startIdx, long endIdx, boolean inSpan, boolean inFrame, boolean inShape, boolean paragraphBoundary) {
        // Delegates to the TextWritableSafeAreas created with this object, which always exists.
        getWritableSafeAreas().add(startIdx, endIdx, inSpan, inFrame, inShape, paragraphBoundary);
    }

    /**
     * Gives each barcode field's settings to the image it names, and takes the linked fields off
     * the list, so that what is left names images that do not exist.
     */
    public void linkBarcodesToImages(List<ParsedField> barcodeFields) {
        // Removal goes through the iterator so that linked fields can be dropped during the walk
        // without a ConcurrentModificationException.
        Iterator<ParsedField> it = barcodeFields.iterator();
        while (it.hasNext()) {
            ParsedField field = it.next();
            // A field with no last term or no lookup name cannot match an image, so it stays on
            // the list.
            String name = field.getLastTerm() == null ? null : field.getLastTerm().getLookupName();
            boolean linked = false;
            if (name != null) {
                linked = link(getSections(), name, field);
                if (getStyleAnalysis() != null) {
                    // |= is used rather than || so that the styles tree is searched even after a
                    // body match, and images in both get the settings. Example: field "code1",
                    // with a matching image in the body and another in a header, links both and is
                    // removed; "code2", with no image, stays.
                    linked |= link(getStyleAnalysis().getSections(), name, field);
                }
            }
            if (linked) {
                it.remove();
            }
        }
    }

    /**
     * Recursive search of a section tree for images whose lookup name equals name; each match gets
     * the field's barcode settings. Returns true if a match was found anywhere below.
     */
    private static boolean link(TemplateSection[] sections, String name, ParsedField field) {
        boolean linked = false;
        if (sections != null) {
            for (TemplateSection s : sections) {
                // Only SimpleTemplateImage sections are matched, and the comparison is exact
                // through String.equals.
                if (s instanceof SimpleTemplateImage && name.equals(((SimpleTemplateImage) s).getLookupName())) {
                    ((SimpleTemplateImage) s).setBarcodeInfo(field.getBarcodeInfo());
                    linked = true;
                }
                // Nested sections are searched even after a match, so images inside other sections
                // are linked too.
                linked |= link(s.getSubSections(), name, field);
            }
        }
        return linked;
    }
}
