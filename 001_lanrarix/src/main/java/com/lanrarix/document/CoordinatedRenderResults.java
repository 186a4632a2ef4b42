package com.lanrarix.document;

import java.util.Collections;
import java.util.List;

/**
 * The results of each document of a coordinator template's render, in zip
 * entry order.
 */
public class CoordinatedRenderResults {

    private final List<CoordinatedRenderResult> results;

    public CoordinatedRenderResults(List<CoordinatedRenderResult> results) {
        this.results = results == null ? Collections.<CoordinatedRenderResult>emptyList() : results;
    }
}
