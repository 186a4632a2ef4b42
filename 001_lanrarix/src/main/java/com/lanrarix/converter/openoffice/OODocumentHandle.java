/*
 * Holder that ties a loaded office document to the font information gathered while loading it and
 * to the component context of its connection; all three are final and set once by the constructor.
 */
package com.lanrarix.converter.openoffice;

import com.lanrarix.template.analysis.fontmapping.FontInfo;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.XComponentContext;

/**
 * A document loaded in an office process, with the fonts collected while loading it and the
 * component context of its connection.
 */
public class OODocumentHandle {

  private final XComponent document;

  private final FontInfo fontInfo;

  private final XComponentContext componentContext;

  public OODocumentHandle(XComponent document, FontInfo fontInfo, XComponentContext componentContext) {
    this.document = document;
    this.fontInfo = fontInfo;
    this.componentContext = componentContext;
  }

  public XComponent getDocument() {
    return document;
  }

  public FontInfo getFontInfo() {
    return fontInfo;
  }

  public XComponentContext getComponentContext() {
    return componentContext;
  }
}
