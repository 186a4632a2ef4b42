/*
 * Callbacks for a walk over the structure. Leaf elements arrive at field, image or
 * templateReference, and conditional sections are bracketed by begin and end calls. For a
 * repeating section the processor itself controls the loop through the booleans returned by
 * repeatBegin and repeatEnd, with i identifying the pass. A processor can thus visit a section's
 * contents several times, for example to produce several dummy rows.
 */
package com.lanrarix.template.analysis.structure;

/**
 * Receives a walk over a template's structure (see TemplateStructureExtractor.process).
 */
public interface TemplateStructureProcessor {

    void start();

    void finish();

    void field(TemplateStructureElement element);

    void image(TemplateStructureElement element);

    void templateReference(TemplateStructureElement element);

    /**
     * Called before each pass over a repeating section's contents.
     *
     * @return false to skip the pass (and end the repeat)
     */
    boolean repeatBegin(TemplateStructureElement element, int i);

    /**
     * Called after each pass.
     *
     * @return true for another pass
     */
    boolean repeatEnd(TemplateStructureElement element, int i);

    void conditionalBegin(TemplateStructureElement element);

    void conditionalEnd(TemplateStructureElement element);
}
