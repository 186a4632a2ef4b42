/*
 * Default link policy: validateLink refuses links whose scheme can run script or carry inline
 * content, and getInvalidLinkSuggestions explains the refusal.
 */
package com.lanrarix.template.population;

import java.util.Locale;

/**
 * The default population settings: hyperlinks may not run script.
 */
public class PopulationSettingsImpl implements PopulationSettings
{
    private static final String[] SCRIPT_SCHEMES = { "javascript:", "vbscript:", "data:" };

    public boolean validateLink(String link)
    {
        // Whitespace and control characters are removed and case is folded before the prefix test,
        // so " Java\tScript:x" becomes "javascript:x" and is refused; null is treated as empty and
        // allowed.
        String lower = link == null ? "" : link.replaceAll("[\\s\\p{Cntrl}]", "").toLowerCase(Locale.ROOT);
        for (String scheme : SCRIPT_SCHEMES)
        {
            if (lower.startsWith(scheme))
            {
                return false;
            }
        }
        return true;
    }

    public String[] getInvalidLinkSuggestions()
    {
        return new String[] { "Links may not run script; use a web or mail address" };
    }
}
