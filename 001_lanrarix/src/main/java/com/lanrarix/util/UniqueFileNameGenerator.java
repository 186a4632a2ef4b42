/*
 * Gives out file names that differ from every name this instance has returned before. The first
 * request for a name returns it unchanged, and each repeat gets a numbered variant. The counters
 * map keeps a count per requested name and also holds every returned name, so a later variant
 * never equals one already given. generate is synchronized, so threads can share one instance.
 */
package com.lanrarix.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out file names that are unique among those it has handed out: the
 * first use of a name gives the name itself, each later use gets a counter
 * of its own, placed before a known extension ("doc.pdf", "doc_1.pdf", ...)
 * or at the end of the name otherwise.
 */
public class UniqueFileNameGenerator {

    /**
     * Tells which file extensions (without the dot) are known formats.
     */
    public interface KnownFormatProvider {
        boolean isKnownExtension(String ext);
    }

    private final KnownFormatProvider formatProvider;
    private final Map<String, Integer> counters = new HashMap<>();

    public UniqueFileNameGenerator(KnownFormatProvider formatProvider) {
        this.formatProvider = formatProvider;
    }

    public synchronized String generate(String name) {
        if (name == null) {
            name = "";
        }
        String base = name;
        String ext = "";
        int dot = name.lastIndexOf('.');
        // The counter goes before the extension only when a dot comes after the first character
        // and the provider knows the extension: "doc.pdf" gives "doc_1.pdf", while ".pdf" or an
        // unknown "a.xyz" give ".pdf_1" and "a.xyz_1".
        if (dot > 0 && formatProvider != null && formatProvider.isKnownExtension(name.substring(dot + 1))) {
            base = name.substring(0, dot);
            ext = name.substring(dot);
        }
        String result = name;
        // a generated name may equal a name given later, so step on to an unused one
        while (counters.containsKey(result)) {
            // The lookup always finds a count: on the first pass result is name, and each later
            // pass follows a put of name. Example: after "doc_1.pdf" and then "doc.pdf", a second
            // "doc.pdf" finds "doc_1.pdf" taken and returns "doc_2.pdf".
            int count = counters.get(name);
            counters.put(name, count + 1);
            result = base + "_" + count + ext;
        }
        counters.put(result, 1);
        return result;
    }
}
