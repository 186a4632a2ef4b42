/*
 * Immutable pair of the two ends of a dotted name's chain. Both ends are RepeatingSectionElements
 * fixed at construction, and the getters return them as the general TemplateStructureElement type.
 * An element links to this through setContainingNest.
 */
package com.lanrarix.template.analysis.structure;

/**
 * The chain of elements named by a dotted lookup such as "order.items.price": the root of the
 * chain (order, containing items) and the leaf (price).
 */
public class NestedStructureDetails {

    private final AbstractStructureElement.RepeatingSectionElement root;
    private final AbstractStructureElement.RepeatingSectionElement leaf;

    public NestedStructureDetails(AbstractStructureElement.RepeatingSectionElement root, AbstractStructureElement.RepeatingSectionElement leaf) {
        this.root = root;
        this.leaf = leaf;
    }

    /**
     * The name of the leaf, the last part of the lookup.
     */
    public String getLookupName() {
        // A null leaf gives null rather than an exception; for "order.items.price" the result is
        // "price".
        return leaf == null ? null : leaf.getName();
    }

    public TemplateStructureElement getRoot() {
        return root;
    }

    public TemplateStructureElement getLeafElement() {
        return leaf;
    }
}
