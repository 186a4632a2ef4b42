/*
 * Records, for one render, the id of every list written and, for each nesting level, the last list
 * written there with its style name. Callers add ids with addId and replace a level's entry with
 * setMostRecentListAtLevel, then read these back to decide how a later list's numbering continues.
 */
package com.lanrarix.template.population;

import com.lanrarix.template.analysis.TemplateListSection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lists written so far in a render (including its sub-templates), so that
 * a later list can continue the numbering of an earlier one.
 */
public class RenderedListTracker
{
    /**
     * Returned as it is by getIds, so callers see later additions; a repeated id is stored again.
     */
    private final List<String> ids = new ArrayList<String>();
    private final Map<Integer, RenderedList> mostRecentByLevel = new HashMap<Integer, RenderedList>();

    public void addId(String id)
    {
        ids.add(id);
    }

    /**
     * @return the ids of the lists written, in the order written
     */
    public Collection<String> getIds()
    {
        return ids;
    }

    public RenderedList getMostRecentlyListAtLevel(int level)
    {
        return mostRecentByLevel.get(level);
    }

    public void setMostRecentListAtLevel(int level, TemplateListSection listSection, String renderedUsingStyle)
    {
        // Replaces any earlier entry for the level; getMostRecentlyListAtLevel returns null for a
        // level never set.
        mostRecentByLevel.put(level, new RenderedList(listSection, renderedUsingStyle));
    }

    /**
     * A list written, with the style name it was written with (null for its own).
     */
    public static class RenderedList
    {
        public final TemplateListSection listSection;
        public final String renderedUsingStyle;

        public RenderedList(TemplateListSection listSection, String renderedUsingStyle)
        {
            this.listSection = listSection;
            this.renderedUsingStyle = renderedUsingStyle;
        }
    }
}
