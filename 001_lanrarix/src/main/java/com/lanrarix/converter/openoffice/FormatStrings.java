/*
 * Maps each ConversionFormat to an office export filter name by comparing it with the known format
 * constants in turn, and returns null for any other format. Text output picks either the encoded
 * or the plain text filter, depending on a property that defaults to encoded.
 */
package com.lanrarix.converter.openoffice;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.EngineVersion;

/**
 * The office's export filter name for each conversion format.
 */
public class FormatStrings {

  private static final String TXT_ENCODED_KEY = "lanrarix.converter.format.txt.encoded";

  /** The version of the engine last connected; null when unknown. */
  private static volatile EngineVersion engineVersion;

  private FormatStrings() {
  }

  /**
   * @return the filter name, or null when the format is not supported
   */
  public static String getFormatString(ConversionFormat format) {
    // Each comparison calls equals on the constant, so a null format falls through every branch
    // and gets null.
    if (ConversionFormat.FORMAT_PDF.equals(format)) {
      return "writer_pdf_Export";
    } else if (ConversionFormat.FORMAT_DOCX.equals(format)) {
      return "MS Word 2007 XML";
    } else if (ConversionFormat.FORMAT_WORD.equals(format)) {
      return "MS Word 97";
    } else if (ConversionFormat.FORMAT_ODT.equals(format)) {
      return "writer8";
    } else if (ConversionFormat.FORMAT_TEXT.equals(format)) {
      return outputEncodedText() ? "Text (encoded)" : "Text";
    } else if (ConversionFormat.FORMAT_HTML.equals(format)) {
      return "HTML (StarWriter)";
    }
    return null;
  }

  /**
   * @return true when text output is written with an encoding (the filter options of
   *         "lanrarix.converter.format.txt.encoded.settings")
   */
  public static boolean outputEncodedText() {
    // An unset property means true, so the encoded text filter is the default.
    return DMProperties.getBoolean(TXT_ENCODED_KEY, true);
  }

  /**
   * Volatile field, so other threads see the latest version set.
   */
  public static void setEngineVersion(EngineVersion version) {
    engineVersion = version;
  }
}
