package com.lanrarix.template.analysis.fontmapping;

import java.io.Serializable;

/**
 * The fonts a document uses and those that had to be replaced because they are not installed.
 */
public class FontInfo implements Serializable {
}
