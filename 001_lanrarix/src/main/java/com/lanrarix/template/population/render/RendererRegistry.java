package com.lanrarix.template.population.render;

/**
 * Renders non-primitive data items.
 */
public class RendererRegistry {
}
