/*
 * Base of every structure node. Each kind query of TemplateStructureElement defaults here to false
 * (getDataParameterContext to null), and each nested subclass overrides only those that fit its
 * kind. Callers therefore test kinds by calling isField, isRepeatingSection and so on. Name,
 * header/footer flag, artificial flag and original field text are fixed at construction. Children,
 * the containing nest, the variable flags and the expression are filled in later through the list
 * and the setters, so a node is mutable while analysis builds the tree.
 */
package com.lanrarix.template.analysis.structure;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.jeval.ParameterContext;

/**
 * The common part of the structure elements; the kinds are the nested classes.
 */
public abstract class AbstractStructureElement implements TemplateStructureElement {

    private final String name;
    private final boolean inHeaderOrFooter;
    private final boolean artificial;
    private final String originalFieldText;
    /**
     * Created empty and never replaced. getSubStructures hands out this very list, so children are
     * added by changing the returned list; no setter exists.
     */
    private final List<TemplateStructureElement> subStructures = new ArrayList<TemplateStructureElement>();
    /**
     * Stays null unless setContainingNest is called, which is the null case
     * TemplateStructureElement documents for names without dots.
     */
    private NestedStructureDetails containingNest;
    /**
     * Both variable flags start false and change only through their setters.
     */
    private boolean variableGetField;
    private boolean variableSetField;
    /**
     * Null means the element has no expression. isExpression is derived from it, so setting null
     * again turns isExpression back to false.
     */
    private TemplateExpression expression;

    /**
     * Protected: only the nested kinds below construct elements.
     */
    protected AbstractStructureElement(String name, boolean inHeaderOrFooter, boolean artificial, String originalFieldText) {
        this.name = name;
        this.inHeaderOrFooter = inHeaderOrFooter;
        this.artificial = artificial;
        this.originalFieldText = originalFieldText;
    }

    public String getName() {
        return name;
    }

    public boolean isInHeaderOrFooter() {
        return inHeaderOrFooter;
    }

    public boolean isArtificial() {
        return artificial;
    }

    public String getOriginalFieldText() {
        return originalFieldText;
    }

    public List<TemplateStructureElement> getSubStructures() {
        return subStructures;
    }

    public NestedStructureDetails getContainingNest() {
        return containingNest;
    }

    public void setContainingNest(NestedStructureDetails containingNest) {
        this.containingNest = containingNest;
    }

    public boolean isVariableGetField() {
        return variableGetField;
    }

    public void setVariableGetField(boolean variableGetField) {
        this.variableGetField = variableGetField;
    }

    public void setVariableSetField(boolean variableSetField) {
        this.variableSetField = variableSetField;
    }

    public TemplateExpression getExpression() {
        return expression;
    }

    public void setExpression(TemplateExpression expression) {
        this.expression = expression;
    }

    /**
     * Derived, not stored: it is true exactly while expression is non-null.
     */
    public boolean isExpression() {
        return expression != null;
    }

    /**
     * This and the kind queries below give the defaults. A FieldSectionElement, for example,
     * answers true to isField and keeps false for isImage.
     */
    public boolean isRepeatingSection() {
        return false;
    }

    public boolean isConditionalSection() {
        return false;
    }

    public boolean isField() {
        return false;
    }

    public boolean isImage() {
        return false;
    }

    public boolean isTemplateReference() {
        return false;
    }

    public boolean isQRCode() {
        return false;
    }

    public boolean isBarcode() {
        return false;
    }

    public boolean isTemplateReferenceStatic() {
        return false;
    }

    public boolean isGroupItems() {
        return false;
    }

    public boolean isHyperlink() {
        return false;
    }

    public boolean isHtmlRef() {
        return false;
    }

    /**
     * Null by default; only FieldSectionElement returns a stored value.
     */
    public ParameterContext getDataParameterContext() {
        return null;
    }

    /**
     * None of the nested classes overrides this, so it is false for all of them.
     */
    public boolean isFunctionCall() {
        return false;
    }

    @Override
    public String toString() {
        // Simple class name and name, for example "FieldSectionElement customer".
        return getClass().getSimpleName() + " " + name;
    }

    /**
     * A field (data lookup).
     */
    public static class FieldSectionElement extends AbstractStructureElement {
        /**
         * Both flags and the parameter context are fixed at construction and answer the matching
         * overridden queries.
         */
        private final boolean hyperlink;
        private final boolean htmlRef;
        private final ParameterContext dataParameterContext;

        /**
         * The argument order differs from the other kinds: originalFieldText comes fifth, after
         * hyperlink. A swapped string or boolean still compiles, so check call sites when editing.
         */
        public FieldSectionElement(String name, boolean inHeaderOrFooter, boolean artificial, boolean hyperlink, String originalFieldText, boolean htmlRef, ParameterContext dataParameterContext) {
            super(name, inHeaderOrFooter, artificial, originalFieldText);
            this.hyperlink = hyperlink;
            this.htmlRef = htmlRef;
            this.dataParameterContext = dataParameterContext;
        }

        @Override
        public boolean isField() {
            return true;
        }

        @Override
        public boolean isHyperlink() {
            return hyperlink;
        }

        @Override
        public boolean isHtmlRef() {
            return htmlRef;
        }

        @Override
        public ParameterContext getDataParameterContext() {
            return dataParameterContext;
        }
    }

    /**
     * A repeating section (or a link of a dotted name's chain), with the expressions of its
     * directives.
     */
    public static class RepeatingSectionElement extends AbstractStructureElement {
        /**
         * Fixed at construction, independent of groupExpression, which is set later.
         */
        private final boolean groupItems;
        /**
         * Each directive expression below starts null and has an is method that is true only once
         * a non-null value is set.
         */
        private TemplateExpression groupExpression;
        private TemplateExpression filterExpression;
        private TemplateExpression artificialArrayExpression;
        /**
         * An empty array counts as none: after setSortExpressions(new TemplateExpression[0]),
         * isSortExpressions is false. The array is kept as passed, not copied.
         */
        private TemplateExpression[] sortExpressions;

        public RepeatingSectionElement(String name, boolean inHeaderOrFooter, boolean artificial, String originalFieldText, boolean groupItems) {
            super(name, inHeaderOrFooter, artificial, originalFieldText);
            this.groupItems = groupItems;
        }

        @Override
        public boolean isRepeatingSection() {
            return true;
        }

        @Override
        public boolean isGroupItems() {
            return groupItems;
        }

        public TemplateExpression getGroupExpression() {
            return groupExpression;
        }

        public void setGroupExpression(TemplateExpression groupExpression) {
            this.groupExpression = groupExpression;
        }

        public boolean isGroupExpression() {
            return groupExpression != null;
        }

        public TemplateExpression getFilterExpression() {
            return filterExpression;
        }

        public void setFilterExpression(TemplateExpression filterExpression) {
            this.filterExpression = filterExpression;
        }

        public boolean isFilterExpression() {
            return filterExpression != null;
        }

        public TemplateExpression getArtificialArrayExpression() {
            return artificialArrayExpression;
        }

        public void setArtificialArrayExpression(TemplateExpression artificialArrayExpression) {
            this.artificialArrayExpression = artificialArrayExpression;
        }

        public boolean isArtificialArrayExpression() {
            return artificialArrayExpression != null;
        }

        public TemplateExpression[] getSortExpressions() {
            return sortExpressions;
        }

        public void setSortExpressions(TemplateExpression[] sortExpressions) {
            this.sortExpressions = sortExpressions;
        }

        public boolean isSortExpressions() {
            // Needs both non-null and a length of at least 1.
            return sortExpressions != null && sortExpressions.length > 0;
        }
    }

    /**
     * A conditional section.
     */
    public static class ConditionalSectionElement extends AbstractStructureElement {
        /**
         * Adds nothing but the isConditionalSection override; its contents live in the inherited
         * subStructures list.
         */
        public ConditionalSectionElement(String name, boolean inHeaderOrFooter, boolean artificial, String originalFieldText) {
            super(name, inHeaderOrFooter, artificial, originalFieldText);
        }

        @Override
        public boolean isConditionalSection() {
            return true;
        }
    }

    /**
     * An image, barcode or QR code.
     */
    public static class ImageSectionElement extends AbstractStructureElement {
        /**
         * isImage is true for all three kinds. These two flags tell barcodes and QR codes apart
         * from plain images.
         */
        private final boolean barcode;
        private final boolean qrCode;

        /**
         * Argument order is barcode then qrCode, with originalFieldText last.
         */
        public ImageSectionElement(String name, boolean inHeaderOrFooter, boolean artificial, boolean barcode, boolean qrCode, String originalFieldText) {
            super(name, inHeaderOrFooter, artificial, originalFieldText);
            this.barcode = barcode;
            this.qrCode = qrCode;
        }

        @Override
        public boolean isImage() {
            return true;
        }

        @Override
        public boolean isBarcode() {
            return barcode;
        }

        @Override
        public boolean isQRCode() {
            return qrCode;
        }
    }

    /**
     * A reference to another template, by name or looked up from the data.
     */
    public static class TemplateReferenceSectionElement extends AbstractStructureElement {
        /**
         * True when the template name comes from the data; isTemplateReferenceStatic returns its
         * negation.
         */
        private final boolean lookup;

        public TemplateReferenceSectionElement(String name, boolean inHeaderOrFooter, boolean artificial, String templateName, boolean lookup, boolean optional, String originalFieldText) {
            super(name, inHeaderOrFooter, artificial, originalFieldText);
            this.lookup = lookup;
        }

        @Override
        public boolean isTemplateReference() {
            return true;
        }

        @Override
        public boolean isTemplateReferenceStatic() {
            // A lookup reference gives false and a reference by name gives true.
            return !lookup;
        }
    }
}
