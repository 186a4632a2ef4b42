package com.lanrarix.template.population;

import org.w3c.dom.Node;

/**
 * Inclusion rules for XML data: which elements and attributes become data.
 */
public interface XMLNodeFilter
{
    /**
     * @return false to leave the node (and what it holds) out of the data
     */
    boolean include(Node node);
}
