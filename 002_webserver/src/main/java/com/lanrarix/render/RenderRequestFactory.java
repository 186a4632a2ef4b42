/*
 * The only way outside this package to get a RenderRequest.
 */
package com.lanrarix.render;

/**
 * Hands out render requests.
 */
public class RenderRequestFactory {

    private RenderRequestFactory() {
    }

    public static RenderRequest getRequest() {
        return new RenderRequest();
    }
}
