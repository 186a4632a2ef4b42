/*
 * Built from a list of per-document results of a coordinator render, in zip entry order.
 */
package com.lanrarix.document;

import java.util.List;

/**
 * The results of each document of a coordinator template's render, in zip
 * entry order.
 */
public class CoordinatedRenderResults {

    public CoordinatedRenderResults(List<CoordinatedRenderResult> results) {
    }
}
