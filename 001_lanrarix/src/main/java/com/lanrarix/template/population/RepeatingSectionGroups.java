/*
 * Holds the groups a grouped repeating section was split into and a cursor, groupIdx, that says
 * which group is being written. The writer sets the index and then reads the current group's range
 * iterator through getGroupRangeIterator.
 */
package com.lanrarix.template.population;

import com.lanrarix.template.analysis.RangeIterator;

/**
 * The groups a grouped repeating section splits its items into, and which
 * group is being written.
 */
public class RepeatingSectionGroups
{
    private final Group[] groups;
    /** -1 until a group is being written: the section's items are then not yet split. */
    private int groupIdx = -1;

    public RepeatingSectionGroups(Group[] groups)
    {
        this.groups = groups;
    }

    public Group[] getGroups()
    {
        return groups;
    }

    public int getGroupIdx()
    {
        return groupIdx;
    }

    public void setGroupIdx(int groupIdx)
    {
        this.groupIdx = groupIdx;
    }

    /**
     * @return the iterator over the items of the current group, or null when
     *         there is no such group
     */
    public RangeIterator getGroupRangeIterator()
    {
        // Gives null for a null array or an index outside 0..length-1; for example, with three
        // groups, index 3 or the initial -1 gives null.
        return groups == null || groupIdx < 0 || groupIdx >= groups.length ? null : groups[groupIdx].rangeIterator;
    }

    /**
     * The items (by index) sharing one group-by value.
     */
    public static class Group
    {
        private final String groupByValue;
        private final RangeIterator rangeIterator;

        public Group(String groupByValue, RangeIterator rangeIterator)
        {
            this.groupByValue = groupByValue;
            this.rangeIterator = rangeIterator;
        }

        public String getGroupByValue()
        {
            return groupByValue;
        }

        /**
         * Delegates to the group's RangeIterator, so the group's items can be walked again.
         */
        public void resetIterator()
        {
            rangeIterator.reset();
        }
    }
}
