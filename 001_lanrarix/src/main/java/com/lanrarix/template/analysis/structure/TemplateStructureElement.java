/*
 * Type-independent view of a structure node used by processors and analysis code. Each query is
 * answered by AbstractStructureElement's default or by one of its nested kinds. getSubStructures
 * is the one member that allows changing the tree through this view.
 */
package com.lanrarix.template.analysis.structure;

import java.util.List;

import net.sourceforge.jeval.ParameterContext;

/**
 * One element of a template's data structure: a field, image, repeating or conditional section,
 * or template reference.
 */
public interface TemplateStructureElement {

    String getName();

    boolean isRepeatingSection();

    boolean isConditionalSection();

    boolean isField();

    boolean isImage();

    boolean isTemplateReference();

    boolean isArtificial();

    /**
     * The elements inside this one (for sections); a live, changeable list.
     */
    List<TemplateStructureElement> getSubStructures();

    /**
     * For a dotted name, the chain of elements that leads to this one; otherwise null.
     */
    NestedStructureDetails getContainingNest();

    boolean isQRCode();

    boolean isBarcode();

    /**
     * In AbstractStructureElement this is true exactly when getExpression returns non-null.
     */
    boolean isExpression();

    TemplateExpression getExpression();

    /**
     * True for a reference to a named template (rather than one looked up from the data).
     */
    boolean isTemplateReferenceStatic();

    boolean isGroupItems();

    boolean isHyperlink();

    boolean isHtmlRef();

    /**
     * For a data lookup found in an expression, the function parameter it is passed to.
     */
    ParameterContext getDataParameterContext();

    /**
     * Reports the flag set through setVariableGetField, false until that setter is called.
     */
    boolean isVariableGetField();

    /**
     * False for every nested kind of AbstractStructureElement.
     */
    boolean isFunctionCall();
}
