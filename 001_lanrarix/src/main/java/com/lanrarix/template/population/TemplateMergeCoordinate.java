/*
 * Places each template of a render in a tree. The root sits at level 0, and stepInto creates a
 * child one level down whose x is the next free number on that level across the whole render,
 * because every coordinate shares one counter map. Each child copies its parent's lineage, appends
 * itself and records itself in the parent's children. A child is never a coordinator itself, so
 * coordinator status is read from the parent or from any ancestor.
 */
package com.lanrarix.template.population;

import com.lanrarix.template.store.TemplateIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Where a template sits in the tree of templates merged into one render: the
 * root is at 0,0; a sub-template is one level (y) deeper than the template
 * referencing it and takes the next number (x) on its level. It also carries
 * the templates above it (to find circular references) and whether a
 * coordinator template is above it.
 */
public class TemplateMergeCoordinate
{
    private final int x;
    private final int y;
    private final boolean coordinatorTemplate;
    private final TemplateMergeCoordinate parent;
    private final List<TemplateIdentifier> lineage;
    /**
     * One map is shared by the whole tree, so x counts across parents: the root steps into A at
     * (0,1) and B at (1,1); A's child is then (0,2), and B's child is (1,2).
     */
    private final Map<Integer, Integer> nextXByLevel;
    /**
     * Null until the first stepInto.
     */
    private List<TemplateMergeCoordinate> children;
    /**
     * Starts true for every coordinate, children included; only the setter changes it.
     */
    private boolean injectPrecedingBlankParaAllowed = true;

    /**
     * The coordinate of the template a render starts with.
     */
    public TemplateMergeCoordinate(TemplateIdentifier root, boolean coordinatorTemplate)
    {
        // A null root gives an empty lineage rather than one holding null.
        this(0, 0, coordinatorTemplate, null, root == null ? new ArrayList<TemplateIdentifier>()
                : new ArrayList<TemplateIdentifier>(Collections.singletonList(root)), new HashMap<Integer, Integer>());
    }

    private TemplateMergeCoordinate(int x, int y, boolean coordinatorTemplate, TemplateMergeCoordinate parent,
            List<TemplateIdentifier> lineage, Map<Integer, Integer> nextXByLevel)
    {
        this.x = x;
        this.y = y;
        this.coordinatorTemplate = coordinatorTemplate;
        this.parent = parent;
        this.lineage = lineage;
        this.nextXByLevel = nextXByLevel;
    }

    public int getXCoord()
    {
        return x;
    }

    public int getYCoord()
    {
        return y;
    }

    public boolean isCoordinatorTemplate()
    {
        return coordinatorTemplate;
    }

    /**
     * @return the coordinates stepped into from here, or null when none
     */
    public List<TemplateMergeCoordinate> getChildren()
    {
        return children;
    }

    /**
     * @return the templates from the root down to this one
     */
    public List<TemplateIdentifier> getLineage()
    {
        return lineage;
    }

    /**
     * @return whether this template's output is a document of its own, made for a
     *         coordinator template directly above it
     */
    public boolean isBeingCoordinated()
    {
        // Only the direct parent counts here, while hasCoordinatorAncestor walks every ancestor;
        // the root has no parent, so both give false for it.
        return parent != null && parent.isCoordinatorTemplate();
    }

    public boolean hasCoordinatorAncestor()
    {
        for (TemplateMergeCoordinate c = parent; c != null; c = c.parent)
        {
            if (c.isCoordinatorTemplate())
            {
                return true;
            }
        }
        return false;
    }

    public boolean isInjectPrecedingBlankParaAllowed()
    {
        return injectPrecedingBlankParaAllowed;
    }

    public void setInjectPrecedingBlankParaAllowed(boolean injectPrecedingBlankParaAllowed)
    {
        this.injectPrecedingBlankParaAllowed = injectPrecedingBlankParaAllowed;
    }

    /**
     * @return the coordinate of the sub-template referenced from here
     */
    public TemplateMergeCoordinate stepInto(TemplateIdentifier subTemplate)
    {
        int level = y + 1;
        Integer next = nextXByLevel.get(level);
        int childX = next == null ? 0 : next.intValue();
        nextXByLevel.put(level, childX + 1);
        // Copied so that siblings' lineages stay apart and the parent's lineage is never changed.
        List<TemplateIdentifier> childLineage = new ArrayList<TemplateIdentifier>(lineage);
        childLineage.add(subTemplate);
        TemplateMergeCoordinate child = new TemplateMergeCoordinate(childX, level, false, this, childLineage,
                nextXByLevel);
        if (children == null)
        {
            children = new ArrayList<TemplateMergeCoordinate>();
        }
        children.add(child);
        return child;
    }
}
