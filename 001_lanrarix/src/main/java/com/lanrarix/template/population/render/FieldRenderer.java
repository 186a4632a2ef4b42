/*
 * Single contract for field renderers: given a field's details and its current rendering, return
 * the rendering to write.
 */
package com.lanrarix.template.population.render;

/**
 * Renders a field's value: may change its text, make it bold, italic or
 * underlined, or colour its table cell.
 */
public interface FieldRenderer
{
    RenderedField render(FieldDetails details, RenderedField field) throws FieldRendererException;
}
