/*
 * Defines the operations a conversion performs against one office process. Each operation is keyed
 * by the OODocumentHandle that loadDocument returns: it can count pages, update the table of
 * contents, insert other documents at bookmarks, save and close.
 */
package com.lanrarix.converter.openoffice;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionServiceFailureException;
import com.lanrarix.util.EngineVersion;

import java.util.Map;

/**
 * A connection to one office process: the document operations a conversion needs.
 */
public interface OpenOfficeConnection {

  /**
   * Loads a document (hidden).
   * 
   * @param url the document's file URL
   * @param onlyFontsInTemplate collect the fonts the document uses
   * @return the loaded document
   */
  OODocumentHandle loadDocument(String url, boolean onlyFontsInTemplate)
      throws ConversionServiceFailureException;

  /**
   * Document operations report office failures as ConversionServiceFailureException.
   */
  int getPageCount(OODocumentHandle handle) throws ConversionServiceFailureException;

  /**
   * Saves the document to the URL in the format, with the format's extra properties (or null).
   */
  void saveDocument(OODocumentHandle handle, String url, ConversionFormat format, Map properties)
      throws ConversionServiceFailureException;

  void closeDocument(OODocumentHandle handle) throws ConversionServiceFailureException;

  /**
   * Updates the table of contents of a loaded document.
   */
  void updateTOC(OODocumentHandle handle) throws ConversionServiceFailureException;

  /**
   * Inserts the document at docUrl at the named bookmark of the loaded document, then tidies the
   * breaks, spaces and marker around it as the flags ask (see
   * {@link OOUtilities#insertDocumentAtBookmark}).
   */
  void insertDocumentAtBookmark(OODocumentHandle handle, String bookmarkName, String docUrl,
      boolean removeLeadingSpace, boolean removeBookmark, String marker, boolean runRepairSequence,
      boolean removeSingleParagraphBreak, boolean removeTrailingBreak, boolean removeFollowingBreak)
      throws ConversionServiceFailureException;

  /**
   * Declares no checked exception, so each implementation deals with its own failures while
   * shutting down.
   */
  void shutdown();

  /**
   * @return the engine's version, or null when it could not be read
   */
  EngineVersion getEngineVersionInfo();
}
