package com.lanrarix.template.analysis.list;

/**
 * The list styles of a template.
 */
public class ListStyles {
}
