package com.lanrarix.template.analysis.fontmapping;

import java.io.Serializable;

/**
 * The fonts a document uses.
 */
public class FontInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
