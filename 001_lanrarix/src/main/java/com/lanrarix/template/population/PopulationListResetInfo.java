/*
 * Maps list ids to the replacement ids made when a list's numbering was reset, with a counter for
 * minting unique numbers.
 */
package com.lanrarix.template.population;

import java.util.HashMap;
import java.util.Map;

/**
 * The lists given a new id when their numbering was reset, so that lists
 * continuing them refer to the new id.
 */
public class PopulationListResetInfo
{
    private int uniqueCounter;
    private final Map<String, String> resetIds = new HashMap<String, String>();

    public int incrementUniqueCounter()
    {
        // Pre-increment, so the first call returns 1, then 2, and so on.
        return ++uniqueCounter;
    }

    public void addResetMapping(String originalId, String newId)
    {
        // A later mapping for the same original id replaces the earlier one.
        resetIds.put(originalId, newId);
    }

    public String getResetInfo(String originalId)
    {
        return resetIds.get(originalId);
    }

    public static boolean hasResetInfo(PopulationListResetInfo info, String originalId)
    {
        // Static so that it tolerates a null info or a null id, answering false.
        return info != null && originalId != null && info.resetIds.containsKey(originalId);
    }
}
