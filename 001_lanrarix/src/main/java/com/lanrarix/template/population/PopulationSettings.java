package com.lanrarix.template.population;

/**
 * Settings a render passes to population.
 */
public interface PopulationSettings
{
    /**
     * @return whether a hyperlink field may link to the location
     */
    boolean validateLink(String link);

    /**
     * @return the suggestions reported with a link that failed validateLink
     */
    String[] getInvalidLinkSuggestions();
}
