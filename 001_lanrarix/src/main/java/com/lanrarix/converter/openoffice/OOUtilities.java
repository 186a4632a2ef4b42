/*
 * Loads, saves, inspects and edits office documents through the UNO API, and turns UNO exceptions
 * into the program's ServiceUnavailable, BadDocument, BadDocumentLocation and BadFormat
 * exceptions. Loading builds a PropertyValue list from configuration and the caller's map, runs a
 * font extractor around the load, and can wait on LanrarixDocumentEventListener for layout and
 * refresh events. Saving picks a filter per format and can switch a global export setting for the
 * duration of the store. Insertion places another document at a bookmark's cursor, then tidies
 * breaks, spaces and markers, wrapping each edit in reset and await calls on one listener. Other
 * helpers count pages, extract plain or structured text, read configuration values and print
 * diagnostic dumps.
 */
package com.lanrarix.converter.openoffice;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.template.analysis.fontmapping.FontInfo;
import com.lanrarix.template.analysis.openoffice.fontmapping.FontInfoExtractor;
import com.lanrarix.template.analysis.openoffice.fontmapping.FontInfoExtractorException;
import com.lanrarix.template.analysis.openoffice.fontmapping.FontInfoExtractorFactory;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.EngineVersion;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.sun.star.beans.Property;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.NoSuchElementException;
import com.sun.star.container.XContentEnumerationAccess;
import com.sun.star.container.XEnumeration;
import com.sun.star.container.XEnumerationAccess;
import com.sun.star.container.XIndexAccess;
import com.sun.star.container.XNameAccess;
import com.sun.star.container.XNameContainer;
import com.sun.star.document.XDocumentInsertable;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XController;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.lang.XTypeProvider;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.sheet.XSpreadsheets;
import com.sun.star.sheet.XUsedAreaCursor;
import com.sun.star.style.XStyle;
import com.sun.star.style.XStyleFamiliesSupplier;
import com.sun.star.table.XCell;
import com.sun.star.table.XColumnRowRange;
import com.sun.star.text.XBookmarksSupplier;
import com.sun.star.text.XDocumentIndex;
import com.sun.star.text.XDocumentIndexesSupplier;
import com.sun.star.text.XParagraphCursor;
import com.sun.star.text.XText;
import com.sun.star.text.XTextContent;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextFieldsSupplier;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextRangeCompare;
import com.sun.star.text.XTextTable;
import com.sun.star.uno.Any;
import com.sun.star.uno.Type;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XChangesBatch;
import com.sun.star.util.XCloseable;
import com.sun.star.util.XRefreshable;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * All members are static and the only static state is configuration read at class load, so each
 * call works only on the UNO objects passed to it.
 */
public class OOUtilities {

  private static final Logger LOG = LogManager.getLogger(OOUtilities.class);

  // strip the trailing paragraph break from inserted content when a marker is supplied
  private static final boolean STRIP_TRAILING_PARA = DMProperties.getBoolean(
      "lanrarix.populator.html.injection.stripTrailingPara", true);

  /**
   * When true, loadDoc calls refresh on the freshly loaded document if it offers XRefreshable;
   * documents without that interface are left as loaded.
   */
  private static final boolean AUTO_REFRESH_ON_LOAD = DMProperties
      .getBoolean("lanrarix.converter.file.load.autorefresh", true);

  /**
   * When false, loadDoc creates no refresh listener and passes null to awaitRefresh and cleanup,
   * so the refresh is not waited on through events.
   */
  private static final boolean AWAIT_AUTO_REFRESH_EVENTS = DMProperties
      .getBoolean("lanrarix.converter.events.load.autorefresh.events.awaitEvents", true);

  /**
   * Poll interval in milliseconds for the refresh listener built in loadDoc; default 30.
   */
  private static final long AUTO_REFRESH_CHECK_DELAY_MS = DMProperties.getLong(
      "lanrarix.converter.events.load.autorefresh.events.checkDelayMs", 30);

  /**
   * Upper bound in milliseconds for waiting on refresh events in loadDoc; default 2000.
   */
  private static final long AUTO_REFRESH_MAX_WAIT_MS = DMProperties.getLong(
      "lanrarix.converter.events.load.autorefresh.events.maxWaitMs", 2000);

  /**
   * When true, loadDoc waits for layout events on the new document before refreshing it or
   * returning it.
   */
  private static final boolean AWAIT_LOAD_EVENTS = DMProperties.getBoolean(
      "lanrarix.converter.events.load.events.awaitEvents", true);

  /**
   * Poll interval in milliseconds for the load listener; default 30.
   */
  private static final long LOAD_CHECK_DELAY_MS = DMProperties.getLong(
      "lanrarix.converter.events.load.events.checkDelayMs", 30);

  /**
   * Upper bound in milliseconds for waiting on load events; default 2000.
   */
  private static final long LOAD_MAX_WAIT_MS = DMProperties.getLong(
      "lanrarix.converter.events.load.events.maxWaitMs", 2000);

  /**
   * Governs only the text field refresh at the start of updateTOC; document indexes are updated
   * whatever this is set to.
   */
  private static final boolean UPDATE_FIELDS = DMProperties.getBoolean(
      "lanrarix.converter.updateFields", true);

  /**
   * Text that insertDocument types at the start of the inserted range and then deletes when
   * runRepairSequence is set; the default is repair2 followed by a newline.
   */
  private static final String REPAIR_SEQUENCE_CHARS = DMProperties.getString(
      "lanrarix.converter.file.insert.repairSequence.chars", "repair2\n");

  /**
   * When false, insertDocument never checks for a numbered paragraph, so the repair pattern around
   * numbered insertion points is skipped.
   */
  private static final boolean REPAIR_NUMBERED = DMProperties.getBoolean(
      "lanrarix.converter.file.insert.repairNumbered.enabled", true);
  
  private static final String MIN_ENGINE_VERSION_KEY = "lanrarix.converter.file.insert.events.minEngineVersion";
  
  /**
   * Read without a default, so it may be null; awaitInsertEvents treats null or "-1." as no
   * minimum version.
   */
  private static final String MIN_ENGINE_VERSION = DMProperties.getString(MIN_ENGINE_VERSION_KEY);

  /**
   * Poll interval in milliseconds for the insertion listener; default 30.
   */
  private static final long INSERT_CHECK_DELAY_MS = DMProperties.getLong(
      "lanrarix.converter.file.insert.events.checkDelayMs", 30);

  /**
   * Upper bound in milliseconds for waiting on insertion events; default 2000.
   */
  private static final long INSERT_MAX_WAIT_MS = DMProperties.getLong(
      "lanrarix.converter.file.insert.events.maxWaitMs", 2000);

  /**
   * The value under this key is looked up on each text store, not cached, and becomes the
   * FilterOptions string when it is not empty.
   */
  private static final String TXT_ENCODED_SETTINGS_KEY = "lanrarix.converter.format.txt.encoded.settings";

  /**
   * Optional override for BOM stripping; when absent, storeDocComponent derives the choice from
   * the encoding settings.
   */
  private static final String TXT_STRIP_BOM_KEY = "lanrarix.converter.format.txt.encoded.stripBOM";

  /**
   * Same as the full overload with no extra load properties.
   */
  public static OODocumentHandle loadDoc(XComponentContext context, XComponentLoader loader, String fullname, boolean onlyFontsInTemplate, EngineVersion engineVersion)
      throws ServiceUnavailableException, BadDocumentException, BadDocumentLocationException {
    return loadDoc(context, loader, fullname, null, onlyFontsInTemplate, engineVersion);
  }
  
  /**
   * Builds the load properties, loads the document into a new frame, optionally waits for layout
   * and refreshes, and returns a handle holding the document, any font info and the context. The
   * font extractor runs only while loading and waiting.
   */
  public static OODocumentHandle loadDoc(XComponentContext context, XComponentLoader loader, String fullname, Map properties, boolean onlyFontsInTemplate, EngineVersion engineVersion)
      throws ServiceUnavailableException, BadDocumentException, BadDocumentLocationException {

    // These flags are read on each call, so a configuration change takes effect at the next load;
    // autoRepair, readOnly and disableMacros have no default passed here, while workVisibly
    // defaults to false and fontExtractionEnabled to true.
    boolean
            autoRepair = DMProperties.getBoolean("lanrarix.converter.file.load.autorepair"),
            readOnly = DMProperties.getBoolean("lanrarix.converter.file.load.readOnly"),
            disableMacros = DMProperties.getBoolean("lanrarix.converter.file.load.disableMacros"),
            // defaults to hidden
            workVisibly = DMProperties.getBoolean("lanrarix.converter.file.load.workVisibly", false),
            // default to collecting font info, if required
            fontExtractionEnabled = DMProperties.getBoolean("lanrarix.converter.file.load.fontExtractionEnabled", true);

    // UNO IOException maps to BadDocumentLocationException, IllegalArgumentException to
    // BadDocumentException, and UNO RuntimeException or a font extractor failure to
    // ServiceUnavailableException.
    try {
      ArrayList props = new ArrayList();

      // Hidden is the first property on every load and is the inverse of workVisibly, so with the
      // default false the document loads without a visible window.
      PropertyValue pv = new PropertyValue();
      pv.Name = "Hidden";
      pv.Value = Boolean.valueOf(!workVisibly);
      props.add(pv);

      // ReadOnly, RepairPackage and MacroExecutionMode are added only when their flag is set;
      // otherwise the engine's own defaults apply.
      if (readOnly) {
        pv = new PropertyValue();
        pv.Name = "ReadOnly";
        pv.Value = Boolean.TRUE;
        props.add(pv);
      }

      if (autoRepair) {
        pv = new PropertyValue();
        pv.Name = "RepairPackage";
        pv.Value = Boolean.TRUE;
        props.add(pv);
      }

      if (disableMacros) {
        pv = new PropertyValue();
        pv.Name = "MacroExecutionMode";
        pv.Value = new Short((short) 0); // MacroExecMode.NEVER_EXECUTE
        props.add(pv);
      }

      // add any supplied properties
      if (properties != null) {
        // Caller entries are appended after the defaults; a key equal to an earlier name adds a
        // second PropertyValue of that name instead of replacing the first.
        addProperties(props, properties);
      }

      // The dummy extractor is used unless extraction is enabled and only template fonts are
      // wanted, so both flags must be true for real font info.
      FontInfoExtractor fex = FontInfoExtractorFactory.getDummyImpl();
      if (fontExtractionEnabled && onlyFontsInTemplate) {
        fex = FontInfoExtractorFactory.getImpl(context, engineVersion);
      }

      XComponent doc = null;
      FontInfo fontInfo = null;

      // Started before loading so the extractor sees the load; the matching stop sits in the
      // finally at the end of the load block.
      fex.start(); // start the font extractor
      try {
        // Load the document
        PropertyValue[] props0 = new PropertyValue[props.size()];
        props.toArray(props0);

        // The "_blank" target with search flags 0 asks the loader for a new frame, so every call
        // opens a separate document component.
        doc = loader.loadComponentFromURL(fullname, "_blank", 0, props0);
        
        // The listener is built after the load returns and waits for layout; cleanup runs in the
        // finally whether or not awaitLayout throws.
        if ( AWAIT_LOAD_EVENTS ) {
          LanrarixDocumentEventListener ev = null;
          
          try {
            ev = new LanrarixDocumentEventListener("loadDoc1", LOAD_CHECK_DELAY_MS, LOAD_MAX_WAIT_MS, doc);
            LanrarixDocumentEventListener.awaitLayout(ev);
          } finally {
            LanrarixDocumentEventListener.cleanup(ev);
          }
        }
      
        if (AUTO_REFRESH_ON_LOAD) {
          XRefreshable refreshable = (XRefreshable) UnoRuntime.queryInterface(
              XRefreshable.class, doc);
          // Documents that cannot be refreshed skip both the refresh and any waiting.
          if (refreshable != null) {
            LanrarixDocumentEventListener eventListener = null;

            try {
              // The listener is created before refresh is called so events raised by the refresh
              // are seen; with awaiting off it stays null.
              if (AWAIT_AUTO_REFRESH_EVENTS) {
                eventListener = new LanrarixDocumentEventListener("refresh1", AUTO_REFRESH_CHECK_DELAY_MS,
                    AUTO_REFRESH_MAX_WAIT_MS, doc);
              }
  
              refreshable.refresh();
              LanrarixDocumentEventListener.awaitRefresh(eventListener);
            } finally {
              LanrarixDocumentEventListener.cleanup(eventListener);
          
            }
          }
        }
        
      } finally {
        // Stopping in finally means the extractor is shut down even when loading or waiting
        // throws; its result becomes the handle's font info.
        fontInfo = fex.stop(); // shutdown the font extractor
      }

      // The returned handle owns the loaded component; the caller closes it, for example through
      // closeDoc.
      return new OODocumentHandle(doc, fontInfo, context);

    } catch (com.sun.star.io.IOException ex) {
      throw new BadDocumentLocationException(
          "Unexpected error from Open Office", ex);
    } catch (com.sun.star.lang.IllegalArgumentException ex) {
      throw new BadDocumentException(
          "Unexpected error from Open Office", ex);
    } catch (com.sun.star.uno.RuntimeException ex) {
      throw new ServiceUnavailableException(
          "Unexpected error from Open Office", ex);
    } catch (FontInfoExtractorException ex) {
      throw new ServiceUnavailableException(
          "Unnable to execute font mapping", ex);
    }
  }

  /**
   * Same as the full overload with no caller properties.
   */
  public static void storeDocComponent(XComponent doc,
      XComponentContext context, String fullname, ConversionFormat outputFormat)
      throws ServiceUnavailableException, BadFormatException, com.sun.star.uno.Exception {
    storeDocComponent(doc, context, fullname, outputFormat, null);
  }
  
  /**
   * Stores the document to fullname with the filter for outputFormat, adds text encoding options
   * and caller properties as the format allows, and can switch the global highlighting export
   * setting for the duration of the store.
   */
  public static void storeDocComponent(XComponent doc,
      XComponentContext context, String fullname, ConversionFormat outputFormat, Map properties)
      throws ServiceUnavailableException, BadFormatException, com.sun.star.uno.Exception {
    // May be null for components that cannot be stored; that is checked only after the property
    // list is built, ending in ServiceUnavailableException.
    XStorable xStorable = (XStorable) UnoRuntime.queryInterface(XStorable.class,
        doc);

    ArrayList props = new ArrayList();
    PropertyValue pv = new PropertyValue();
    // Overwrite true lets the store replace a file already at fullname.
    pv.Name = "Overwrite";
    pv.Value = Boolean.TRUE;
    props.add(pv);

    pv = new PropertyValue();
    pv.Name = "FilterName";
    pv.Value = FormatStrings.getFormatString(outputFormat);
    props.add(pv);

    // Set only for text output with non-empty encoding settings; when true the written file is
    // post-processed after storing.
    boolean stripBOM = false;
    // Encoding options apply only to plain text output and only when FormatStrings says encoded
    // text is wanted.
    if (outputFormat.equals(ConversionFormat.FORMAT_TEXT)
        && FormatStrings.outputEncodedText()) {
      String encodingSettings = DMProperties.getString(TXT_ENCODED_SETTINGS_KEY);
      if (!StringUtilities.isEmpty(encodingSettings)) {
        pv = new PropertyValue();
        pv.Name = "FilterOptions";
        pv.Value = encodingSettings;

        // Unless the key is set, the BOM is stripped exactly when the settings string begins with
        // "UTF8"; for example settings "UTF8" give true and settings that begin with anything else
        // give false.
        stripBOM = DMProperties.getBoolean(TXT_STRIP_BOM_KEY, 
                                           encodingSettings.startsWith("UTF8"));
        props.add(pv);
      }
    }

    // Stays null unless the caller map holds a non-null value under the highlighting key; null
    // leaves the global export setting untouched.
    Boolean desiredTextHighlighting = null;
    
    if ( properties != null ) {
    
      if ( properties.containsKey(ConversionInstruction.OfficeEngineProperties.WORD_TEXT_HIGHLIGHTING) ) {
        // The value must be a Boolean or the cast throws a ClassCastException before anything is
        // stored.
        Boolean textHighlighting = (Boolean) properties.get(ConversionInstruction.OfficeEngineProperties.WORD_TEXT_HIGHLIGHTING);
        if ( textHighlighting != null ) {
          desiredTextHighlighting = textHighlighting;
        }
      }
      
      // For PDF the whole caller map, including any highlighting key, goes in as one nested
      // FilterData array; for Word the entries become top-level store properties; other formats
      // use the map only for the highlighting flag.
      if ( outputFormat.equals(ConversionFormat.FORMAT_PDF) ) {
        pv = new PropertyValue();
        pv.Name = "FilterData";
        pv.Value = getFilterDataProperties(outputFormat, properties);            
        props.add(pv);
      } else if ( outputFormat.equals(ConversionFormat.FORMAT_WORD) ) {
        addProperties(props, properties);
      }
    }
    
    PropertyValue[] props0 = new PropertyValue[props.size()];
    props.toArray(props0);

    if (xStorable != null) {
      // Called outside the try, so a configuration failure here propagates before any store is
      // attempted and nothing needs restoring.
      boolean altered = setMsExportTextHighlighting(desiredTextHighlighting, context);
      
      try {
        xStorable.storeToURL(fullname, props0);
        // The BOM is removed after the engine has written the file; the URL's file part is used as
        // the local path.
        if ( stripBOM ) {
          FileUtilities.stripByteOrderMark(new File(new URL(fullname).getFile()));
        }
      } catch ( com.sun.star.task.ErrorCodeIOException e ) {
        // 2074: format not supported
        if ( 2074 == e.ErrCode ) {
          throw new BadFormatException("Error saving: format not supported:" +
                                       outputFormat.getFormatName(),
                                       e);
          
        } else {
          throw new ServiceUnavailableException("Error saving " + 
                                                outputFormat.getFormatName() +
                                                " [" + e.ErrCode + "]", e);
        }

      } catch (com.sun.star.io.IOException ioe) {
        throw new ServiceUnavailableException("Error storing document", ioe);
      } catch (java.io.IOException ioe2) {
        throw new ServiceUnavailableException("Error storing document", ioe2);
      } finally {
        // The setting is put back only when it was changed. Since a change means the old value
        // differed from the target, the old value is the inverse of the target: requesting TRUE
        // over a stored false restores FALSE.
        if ( altered ) {
          Boolean originalState = (desiredTextHighlighting == null)
                                  ? null
                                  : (Boolean) Boolean.valueOf(Boolean.FALSE.equals(desiredTextHighlighting));
          
          try {
            setMsExportTextHighlighting((Boolean)originalState, context); 
          }
          catch (com.sun.star.uno.Exception e2) {
            // A failure to restore is only logged, so it does not replace the store's own result
            // or exception.
            LOG.warn("Unable to reverse text hightlight setting:" + e2.getMessage());
          }
        }
      }
    } else {
      // Components without XStorable end here, after the property list has been built.
      throw new ServiceUnavailableException("Error storing document: " + fullname);
    }
  }

  /**
   * Sets the CharBackgroundToHighlighting export setting to targetState and commits it, returning
   * true only when the stored value differed and was changed.
   */
  private static boolean setMsExportTextHighlighting(Boolean targetState, XComponentContext context)
      throws com.sun.star.uno.Exception {
    
    boolean alteredFlag = false;
    
    // A null target means no preference, so the configuration is never opened.
    if ( targetState == null ) {
      return alteredFlag;
    }
    
    // A new configuration provider is created on each call through the context's service manager.
    XMultiComponentFactory componentFactory = context.getServiceManager();

    // create root access
    XMultiServiceFactory configProvider = (XMultiServiceFactory) UnoRuntime.queryInterface(
    		XMultiServiceFactory.class, componentFactory.createInstanceWithContext("com.sun.star.configuration.ConfigurationProvider", context));

    // Update access is needed because this method may write the setting, not just read it.
    String aArgument = "com.sun.star.configuration.ConfigurationUpdateAccess";
    PropertyValue[] props = new PropertyValue[1];
    props[0] = new PropertyValue();
    props[0].Name = "nodepath";
    props[0].Value = "org.openoffice.Office.Common/Filter/Microsoft/Export";

    Object access = configProvider.createInstanceWithArguments(aArgument, props);

    XPropertySet msExportSettings = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, access);
    
    // If the node offers no property set, nothing changes and false is returned.
    if ( msExportSettings != null ) {
      Object value = msExportSettings.getPropertyValue("CharBackgroundToHighlighting");
      
      // Any value that is not Boolean TRUE, including null, counts as false; for example a null
      // value with target FALSE needs no change.
      if ( !targetState.equals(Boolean.TRUE.equals(value)) ) {
        // alter it, and save
        
        msExportSettings.setPropertyValue("CharBackgroundToHighlighting", targetState);
        // The flag is set before the commit, and a failing commit propagates as an exception
        // rather than returning false.
        alteredFlag = true;
        XChangesBatch changesBatch = ( XChangesBatch ) UnoRuntime.queryInterface (XChangesBatch.class, access );
        changesBatch.commitChanges();            
      } 
    } 
    
    return alteredFlag;
  }

  /*
   * Adds each entry of the map as a property value; values may be of any type.
   */
  private static void addProperties(List props, Map properties) {
    // A null map adds nothing; keys must be Strings, and entries are added in the map's iteration
    // order.
    if (properties != null) {
      Iterator iterator = properties.keySet().iterator();

      while (iterator.hasNext()) {
        PropertyValue propVal = new PropertyValue();

        String propName = (String) iterator.next();

        propVal.Name = propName;
        propVal.Value = properties.get(propName);

        props.add(propVal);
      }    
    }
  }

  /**
   * Turns the caller map into the PropertyValue array used as PDF FilterData; a null map yields
   * null.
   */
  private static PropertyValue[] getFilterDataProperties(
      ConversionFormat outputFormat, Map properties) {

    PropertyValue[] conversionInstructions = null;

    if (properties != null) {

      // The array is sized to the map, so each key fills one slot in iteration order and no slot
      // stays empty.
      conversionInstructions = new PropertyValue[properties.size()];
      int index = 0;
      Iterator iterator = properties.keySet().iterator();

      while (iterator.hasNext()) {
        conversionInstructions[index] = new PropertyValue();
        String propName = (String) iterator.next();
        conversionInstructions[index].Name = propName;
        conversionInstructions[index].Value = properties.get(propName);
        index++;
      }
    }
    return conversionInstructions;
  }

  // Refreshes the text fields (if enabled) and updates all document indexes
  public static void updateTOC(XComponent doc)
      throws ServiceUnavailableException {
    // updateTOC refreshes text fields first when enabled, then updates every document index in two
    // passes; UNO errors become ServiceUnavailableException.
    int cardinality;

    if (UPDATE_FIELDS) {
      XTextFieldsSupplier xTFieldsSupplier = (XTextFieldsSupplier) UnoRuntime
          .queryInterface(XTextFieldsSupplier.class, doc);

      // Documents without a text fields supplier skip the field refresh and go on to indexes.
      if (xTFieldsSupplier != null) {
        XEnumerationAccess fields = xTFieldsSupplier.getTextFields();

        if (fields != null) {
          XRefreshable refreshable = (XRefreshable) UnoRuntime.queryInterface(
              XRefreshable.class, fields);

          if (refreshable != null) {
            refreshable.refresh();
          }
        }
      }
    }

    XDocumentIndex xIndex = null;

    try {
      XDocumentIndexesSupplier xDocumentIndexesSupplier = (XDocumentIndexesSupplier)
          UnoRuntime.queryInterface(XDocumentIndexesSupplier.class, doc);

      // Documents without document indexes return quietly after the field step.
      if (xDocumentIndexesSupplier == null) {
        return;
      }

      XIndexAccess xDocumentIndexes = xDocumentIndexesSupplier.getDocumentIndexes();

      // update all indexes twice
      for (int count = 0; count < 2; count++) {
        // The count is read again on each pass, so the second pass covers whatever indexes exist
        // after the first.
        cardinality = xDocumentIndexes.getCount();

        if (cardinality > 0) {
          for (int index = 0; index < cardinality; index++) {
            Object indexObject = xDocumentIndexes.getByIndex(index);

            if (indexObject != null) {
              xIndex = (XDocumentIndex) UnoRuntime.queryInterface(
                  XDocumentIndex.class, indexObject);
              // Each index update is followed by a refresh of the whole document, so a document
              // with three indexes is refreshed six times across both passes.
              xIndex.update();
              XRefreshable xIndexUpdate = (XRefreshable) UnoRuntime.queryInterface(
                  XRefreshable.class, doc);
              xIndexUpdate.refresh();
            }
          }
        }
      }
    } catch (com.sun.star.lang.WrappedTargetException ex) {
      throw new ServiceUnavailableException("Error updating TOC", ex);
    } catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
      throw new ServiceUnavailableException("Error updating TOC", ex);
    } catch (com.sun.star.uno.RuntimeException ex) {
      throw new ServiceUnavailableException(
          "Unexpected error from Open Office", ex);
    }

  }

  /**
   * Closes the document through XCloseable with close(false), so on a veto ownership stays with
   * the caller and the veto is only logged; components that can't be closed are disposed instead.
   */
  public static void closeDoc(XComponent doc)
      throws ServiceUnavailableException {
    XModel xModel = (XModel) UnoRuntime.queryInterface(XModel.class, doc);

    try {
      // A component that is not a model is left alone and the method returns without error.
      if (xModel != null) {
        XCloseable xClosable = (XCloseable) UnoRuntime.queryInterface(
            XCloseable.class, xModel);

        if (xClosable != null) {
          try {
            xClosable.close(false);
          } catch (com.sun.star.util.CloseVetoException cvex) {
            LOG.warn("Document close was vetoed", cvex);
          }
        } else {
          XComponent xComponent = (XComponent) UnoRuntime.queryInterface(
              XComponent.class, xModel);
          xComponent.dispose();
        }
      }
    } catch (com.sun.star.uno.RuntimeException ex) {
      throw new ServiceUnavailableException(
          "Unexpected error from Open Office", ex);
    }
  }

  /**
   * Returns the whole main text of a text document as one string; headers, footers and other
   * separate texts are not part of this cursor's range.
   */
  public static String getPlainText(XComponent doc)
      throws ServiceUnavailableException {
    try {
      XTextDocument xTextDocument = (XTextDocument) UnoRuntime
          .queryInterface(XTextDocument.class, doc);
      XText xText = xTextDocument.getText();

      XTextCursor xTextCursor = xText.createTextCursor();

      // Collapsing at the start and then expanding to the end makes the cursor select the entire
      // body, whose string is returned.
      xTextCursor.gotoStart(false);
      xTextCursor.gotoEnd(true);

      String tt = xTextCursor.getString();
      return tt;
    } catch (com.sun.star.uno.RuntimeException ex) {
      throw new ServiceUnavailableException(
          "Unexpected error from Open Office", ex);
    }
  }

  // DEBUG METHOD - prints the types supported by an OO object
  static void dumpOOTypeInterfaces(Object doc) {
    // Prints each UNO type name the object reports to standard output; objects without
    // XTypeProvider print nothing.
    XTypeProvider interfaceSupport = (XTypeProvider) UnoRuntime.queryInterface(
        XTypeProvider.class, doc);

    if (interfaceSupport != null) {
      Type[] objectInterfaces = interfaceSupport.getTypes();

      for (int i = 0; i < objectInterfaces.length; i++) {
        System.out.println("SUPPORTS:" + objectInterfaces[i].getTypeName());
      }
    }
  }

  // dump all the property of a component that supports XProperty
  static void dumpOOProperties(Object doc) {
    // Prints property names only, not their values.
    XPropertySet props = (XPropertySet) UnoRuntime.queryInterface(
        XPropertySet.class, doc);

    if (props != null) {
      Property[] propList = props.getPropertySetInfo().getProperties();

      if (propList != null) {
        for (int i = 0; i < propList.length; i++) {
          System.out.println("Property:" + propList[i].Name);
        }
      }
    }
  }

  /**
   * Prints the implementation name followed by each supported service name, or "NO SERVICES" when
   * the object has no XServiceInfo.
   */
  public static void dumpSupportedServices(Object doc) {
    XServiceInfo services = (XServiceInfo) UnoRuntime.queryInterface(
        XServiceInfo.class, doc);

    if (services == null) {
      System.out.println("NO SERVICES");
    } else {
      String[] supported = services.getSupportedServiceNames();
      System.out.println (services.getImplementationName() + "supports:");
      for (int i=0; i<supported.length; i++ )  {
        System.out.println("  " + supported[i]);      
      }
    }
  }


  /**
   * Display all of the configuration settings, working down the hierarchy until 
   * we get errors to indicate that the leaf value has been reached.
   * Filters are matched case insensitively.
   * can be invoked recursively
   */
  public static void dumpConfigurationSettings(
      XComponentContext context, String nodePath, String[] nameFilters, String[] valueFilters) throws Exception {
    
    // A new provider is created at every recursion level.
    XMultiServiceFactory configProvider = (XMultiServiceFactory) UnoRuntime
        .queryInterface(
            XMultiServiceFactory.class,
            context
                .getServiceManager().createInstanceWithContext(
                    "com.sun.star.configuration.ConfigurationProvider",
                    context));

    if (configProvider != null) {
      String aArgument = "com.sun.star.configuration.ConfigurationAccess";
      PropertyValue[] props = new PropertyValue[1];
      props[0] = new PropertyValue();
      props[0].Name = "nodepath";
      // A null path opens the root; its children are then visited by name without a leading slash,
      // so a child "Setup" recurses with node path "Setup".
      props[0].Value = nodePath == null ? "/" : nodePath;
      
      try {
        Object rootNodeObj = configProvider.createInstanceWithArguments(aArgument, props);
        XNameAccess rootNode = (XNameAccess) UnoRuntime.queryInterface(XNameAccess.class, rootNodeObj);
        
        String[] childNodeNames = rootNode.getElementNames();
        
        for ( int i = 0; i < childNodeNames.length; i++ ) {
          Object obj = rootNode.getByName(childNodeNames[i]);
          boolean matches = true;
          
          // Name filters only decide which leaves are printed; non-leaf children are visited
          // whatever their names. A filter matches as a case-insensitive substring, so "font"
          // matches a child named "DefaultFont".
          if ( nameFilters != null ) {
            matches = false;
            
            String lcItem = childNodeNames[i].toLowerCase();
            
            for ( int ii = 0; ii < nameFilters.length; ii++ ) {
              if ( lcItem.indexOf(nameFilters[ii].toLowerCase()) != -1 ) {
                matches = true;
                break;
              }
            }
          }
                    
          // Scalar values are leaves and are printed when both their name and their text form pass
          // the filters.
          if ( obj instanceof String || obj instanceof Boolean || obj instanceof Number || obj instanceof Character || obj instanceof CharSequence) {
            if ( matches ) {
              String str = String.valueOf(obj);
              boolean valueMatches = true;
              
              // Value filters work like name filters, on the lowercased text of the value.
              if ( valueFilters != null ) {
                valueMatches = false;
                
                // now check the value against the value filter
                String lcItem = str.toLowerCase();
                
                for ( int ii = 0; ii < valueFilters.length; ii++ ) {
                  if ( lcItem.indexOf(valueFilters[ii].toLowerCase()) != -1 ) {
                    valueMatches = true;                    
                    break;
                  }
                }                
              }
              
              if ( valueMatches ) {
                System.out.println(nodePath + "/" + childNodeNames[i] + ": " + obj);
              }
            }
          } else if ( obj instanceof String[] ) {
            if ( matches ) {
              List stringArray = Arrays.asList((String[])obj);
              String str = stringArray.toString();  
              boolean valueMatches = true;
              
              if ( valueFilters != null ) {
                valueMatches = false;
                
                // now check the value against the value filter
                String lcItem = str.toLowerCase();
                
                for ( int ii = 0; ii < valueFilters.length; ii++ ) {
                  if ( lcItem.indexOf(valueFilters[ii].toLowerCase()) != -1 ) {
                    valueMatches = true;                    
                    break;
                  }
                }                
              }
              
              if ( valueMatches ) {              
                System.out.println(nodePath + "/" + childNodeNames[i] + ": " + str);
              }
            }
          } else if ( obj instanceof Any ) {
            // ignored
          } else {
            // not a leaf value, carry on down the tree
            dumpConfigurationSettings(context, (nodePath == null ? "" : nodePath + "/") + childNodeNames[i], nameFilters, valueFilters);
          }
        }
      } catch ( com.sun.star.uno.Exception e ) {
        // An error saying a leaf value sits at the path ends this branch quietly; any other
        // checked UNO error propagates to the caller.
        if ( e.getMessage() == null || e.getMessage().indexOf("there is a leaf value at nodepath") == -1 ) {
          throw e;
        }                
      }
      catch ( com.sun.star.uno.RuntimeException e ) {
        // some nodes seem to be outside the hierarchy
        if ( e.getMessage() == null || e.getMessage().indexOf("cannot find") == -1 ) {
          // Runtime errors whose message contains "cannot find" are skipped the same way; others
          // propagate.
          throw e;
        }                        
      } 
    }      
  }
  
/**
 * 
 * @param context
 * @param nodePaths an array of node paths
 * @return a list of strings containing the corresponding values for the given node paths
 *         (null entries for settings that could not be read)
 * @throws com.sun.star.uno.Exception if the engine does not support the configuration query
 */
  public static List<String> getConfigurationSettings(
      XComponentContext context, String[] nodePaths) throws com.sun.star.uno.Exception {
    
    // One entry is added per requested path, in order, so result index i always belongs to
    // nodePaths[i].
    List result = new ArrayList(); 
    
    // A null or empty array returns an empty list without contacting the engine.
    if ( nodePaths == null || nodePaths.length == 0 ) {
      return result;
    }
    
    XMultiServiceFactory configProvider = (XMultiServiceFactory) UnoRuntime
        .queryInterface(
            XMultiServiceFactory.class,
            context.getServiceManager().createInstanceWithContext(
                "com.sun.star.configuration.ConfigurationProvider",
                context));

    // Without a provider the whole query fails, instead of returning nulls.
    if ( configProvider == null ) {
      throw new com.sun.star.uno.Exception("Engine does not support the configuration query");
    }
    
    String aArgument = "com.sun.star.configuration.ConfigurationAccess";
    // The single property array is reused; only its Value changes for each path.
    PropertyValue[] props = new PropertyValue[1];
    props[0] = new PropertyValue();
    props[0].Name = "nodepath";
    
    for ( int i = 0; i < nodePaths.length; i++ ) {
      // The path is split at its last slash: "a/b/c" opens node "a/b" and reads leaf "c"; a path
      // with no slash opens the whole path and looks up the empty name.
      int pos = nodePaths[i].lastIndexOf("/");
      String leafName;
      String nodePath;
      
      if ( pos == -1 ) {
        nodePath = nodePaths[i];
        leafName  = "";
      } else {
        nodePath = nodePaths[i].substring(0, pos);
        leafName = nodePaths[i].substring(pos + 1);
      }
      
      props[0].Value = nodePath;

      // Each path has its own try, so an unreadable setting records null and later paths are still
      // read.
      try {
        Object rootNodeObj = configProvider.createInstanceWithArguments(aArgument, props);
        XNameAccess rootNode = (XNameAccess) UnoRuntime.queryInterface(XNameAccess.class, rootNodeObj);
        
        Object obj = rootNode.getByName(leafName);
        
        if ( obj == null ) {
          result.add(null);
        } else if ( obj instanceof String || obj instanceof Boolean || obj instanceof Number || obj instanceof Character || obj instanceof CharSequence) {
          result.add(String.valueOf(obj));
        } else if ( obj instanceof String[] ) {
          // String arrays are returned in list form, such as [x, y].
          List stringArray = Arrays.asList((String[])obj);
          result.add(stringArray.toString());              
        } else if ( obj instanceof Any ) {
          result.add(null);
        } else {
          // unknown
          LOG.warn("Unknown result type for config param [" + nodePath + "] :" + obj.getClass().getName());
          result.add(null);
        } 
      } catch ( Exception e ) {
        // The warning is written only when debug logging is on, so unreadable settings otherwise
        // leave just a null entry.
        if ( LOG.isDebugEnabled() ) {
          LOG.warn("can't read office engine configuration setting:" + nodePath + "/" + leafName);
        }
        result.add(null);
      }
    }

    return result;  
  }
  
  /// return the number of pages in the document
  public static int getPageCount(XComponent doc)
      throws ServiceUnavailableException {
    // Chooses the counting method by document kind: text documents ask the controller,
    // spreadsheets count sheets with content, drawings and presentations count draw pages, and
    // anything else gives 0.
    int pageCount = 0;

    XTextDocument textDoc = (XTextDocument) UnoRuntime.queryInterface(XTextDocument.class, doc);

    if (textDoc != null) {
      pageCount = getPageCountDocument(textDoc);
    } else {
      XSpreadsheetDocument spreadsheetDoc = (XSpreadsheetDocument) UnoRuntime
          .queryInterface(XSpreadsheetDocument.class, doc);

      if (spreadsheetDoc != null) {
        pageCount = getPageCountSpreadsheet(spreadsheetDoc);
      } else {
        // drawing or presentation documents
        XDrawPagesSupplier drawDoc = (XDrawPagesSupplier) UnoRuntime
            .queryInterface(XDrawPagesSupplier.class, doc);

        if (drawDoc != null) {
          // A document that supplies draw pages but returns none is counted as one page.
          pageCount = (drawDoc.getDrawPages() == null ? 1 : drawDoc
              .getDrawPages().getCount());
        }
      }
    }

    // Negative counts from the engine are clamped to 0.
    if (pageCount < 0) {
      pageCount = 0;
    }

    return pageCount;
  }

  /**
   * Reads the PageCount property from the document's current controller; the value goes through
   * String.valueOf and parseInt, so any numeric type works, and a non-numeric value logs an error
   * and gives 0.
   */
  public static int getPageCountDocument(XTextDocument doc)
      throws ServiceUnavailableException {
    try {
      XController xc = doc.getCurrentController();
      XPropertySet xcp = (XPropertySet) UnoRuntime.queryInterface(
          XPropertySet.class, xc);
      long startTime = System.currentTimeMillis();
      String pages = String.valueOf(xcp.getPropertyValue("PageCount"));

      // Timing of the property read is logged only at debug level.
      if (LOG.isDebugEnabled()) {
        LOG
            .debug("Get page count took:" + (System.currentTimeMillis() - startTime));
      }
      return Integer.parseInt(pages);
    } catch (NumberFormatException ex) {
      LOG.error("Unable to get page count", ex);
      return 0;
    } catch (com.sun.star.uno.RuntimeException ex) {
      throw new ServiceUnavailableException(
          "Unexpected error from Open Office", ex);
    } catch (com.sun.star.beans.UnknownPropertyException ex) {
      throw new ServiceUnavailableException(
          "Unexpected error from Open Office", ex);
    } catch (com.sun.star.lang.WrappedTargetException ex) {
      throw new ServiceUnavailableException(
          "Unexpected error from Open Office", ex);
    }
  }

  /**
   * Counts sheets that hold content, at least one, rather than printed pages. As a side effect it
   * may write a single space into cell A1 of the first sheet when no sheet has content.
   */
  public static int getPageCountSpreadsheet(XSpreadsheetDocument spreadsheetDoc)
      throws ServiceUnavailableException {
    int pageCount = 0;

    try {
      if (spreadsheetDoc != null) {
        XSpreadsheet pageToUpdate = null;
        XSpreadsheets allSheets = spreadsheetDoc.getSheets();

        String[] sheetNames = (allSheets == null ? null : allSheets.getElementNames());

        if (sheetNames != null) {
          for (int i = 0; i < sheetNames.length; i++) {
            XSpreadsheet sheet = (XSpreadsheet) UnoRuntime.queryInterface(
                XSpreadsheet.class, allSheets.getByName(sheetNames[i]));

            if (sheet != null) {
              // The first sheet is remembered as the target for the blank-document repair below,
              // but only if it resolves to a sheet.
              if (i == 0) {
                pageToUpdate = sheet;
              }

              // The used-area cursor is expanded to the end of the used area, so its column and
              // row counts show how far the sheet's content reaches.
              XUsedAreaCursor usedArea = (XUsedAreaCursor) UnoRuntime.queryInterface(
                  XUsedAreaCursor.class, sheet.createCursor());
              usedArea.gotoEndOfUsedArea(true);

              XColumnRowRange colRowRange = (XColumnRowRange) UnoRuntime.queryInterface(
                  XColumnRowRange.class, usedArea);
              int columns = colRowRange.getColumns().getCount();
              int rows = colRowRange.getRows().getCount();

              // A range wider or taller than one cell counts the sheet as one page; a 1 by 1 range
              // may be empty or hold only A1, so A1 decides.
              if (columns > 1 || rows > 1) {
                pageCount++;
              } else {
                XCell cell = null;

                try {
                  cell = sheet.getCellByPosition(0, 0);

                  // A1 counts only when its formula is not empty.
                  if ((cell != null)
                      && !StringUtilities.isEmpty(cell.getFormula())) {
                    pageCount++;
                  }
                } catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
                  // ignored by design code - either there is no page or page is empty
                }
              }
            }
          }
        }

        // With nothing counted, A1 of the first sheet gets a space when the repair property, read
        // on each call with default true, allows it.
        if (pageCount == 0) {
          if ((pageToUpdate != null)
              && DMProperties
                  .getBoolean("lanrarix.converter.sheets.repair.injectBlankCellInBlankDocument",
                              true)) {
            try {
              XCell cell0_0 = pageToUpdate.getCellByPosition(0, 0);

              if (cell0_0 != null) {
                cell0_0.setFormula(" ");
              }
            } catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
              // ignore by design
            }
          }
        }
      }
    } catch (com.sun.star.container.NoSuchElementException ex) {
      throw new ServiceUnavailableException(
          "Unexpected error from Open Office", ex);
    } catch (com.sun.star.lang.WrappedTargetException ex) {
      throw new ServiceUnavailableException(
          "Unexpected error from Open Office", ex);
    }

    // An empty spreadsheet still reports 1; for example three sheets of which two hold content
    // report 2.
    return (pageCount == 0) ? 1 : pageCount;
  }

  /**
   * Gets a text representation of the OO document, including the contents of
   * any embedded tables inline with the body text.
   *
   * @param doc
   * @param linePrefix String to prefix all non-empty table cells
   * @param includeHeaderFooter whether to include the header and footer text of page styles in use
   * @return  text representation of the document
   */
  public static String getStructuredText(XComponent doc, String linePrefix, boolean includeHeaderFooter)
      throws ServiceUnavailableException {
    // Builds the text into one buffer: optional header and footer lines per page style in use,
    // then the body from getStructuredTextBody. All UNO errors become ServiceUnavailableException.
    try {
      StringBuffer buffer = new StringBuffer();

      if ( includeHeaderFooter ) {
        // get the text for the header & footer if selected
        XStyleFamiliesSupplier supplier = (XStyleFamiliesSupplier) UnoRuntime.queryInterface(XStyleFamiliesSupplier.class, doc);
        XNameAccess container = supplier.getStyleFamilies();
        // Only the "PageStyles" family is read; each style in use adds a header line and a footer
        // line in element name order.
        XNameContainer styleSet = (XNameContainer) UnoRuntime.queryInterface(XNameContainer.class, container.getByName("PageStyles"));
        
        if ( styleSet != null ) {
          String[] styles = styleSet.getElementNames();
          
          for ( int i = 0; i < styles.length; i++ ) {
            XStyle style = (XStyle) UnoRuntime.queryInterface(XStyle.class, styleSet.getByName(styles[i]));
            XPropertySet properties = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, style);
            
            if ( style.isInUse() ) {
              XText headerText = (XText) UnoRuntime.queryInterface(XText.class, properties.getPropertyValue("HeaderText"));
              // A style whose header text cannot be read as XText is written as "header=null";
              // footers are handled the same way.
              String headerTextStr = (headerText == null ? "null" : headerText.getString());
              buffer.append("header=" + headerTextStr).append('\n');
              headerText = (XText) UnoRuntime.queryInterface(XText.class, properties.getPropertyValue("FooterText"));
              headerTextStr = (headerText == null ? "null" : headerText.getString());
              buffer.append("footer=" + headerTextStr).append('\n');
            }
          }
        }
      }
      
      // The body text object is handed to getStructuredTextBody, which appends to the same buffer
      // after any header and footer lines.
      XTextDocument xTextDocument = (XTextDocument) UnoRuntime.queryInterface(XTextDocument.class, doc);
      XText xText = xTextDocument.getText();

      getStructuredTextBody(xText, linePrefix, buffer);

      return buffer.toString();
    } catch (com.sun.star.uno.RuntimeException ex) {
      throw new ServiceUnavailableException(
          "Unexpected error from Open Office", ex);
    } catch(com.sun.star.container.NoSuchElementException ex) {
      throw new ServiceUnavailableException(
          "Unexpected error from Open Office", ex);     
    } catch (com.sun.star.lang.WrappedTargetException ex) {
      throw new ServiceUnavailableException(
          "Unexpected error from Open Office", ex);
    } catch ( com.sun.star.beans.UnknownPropertyException ex ) {
      throw new ServiceUnavailableException(
          "Unexpected error from Open Office", ex);          
    }
  }
  
  /**
   * Traverses the text or cell content, writing the textual representation to the buffer.
   * Tables are written row by row with cells separated by the prefix; content attached
   * to paragraphs is traversed recursively.
   *  
   * @param textSetObject       The OO text set to process 
   * @param contentLinePrefix   String to prefix all non-empty table cells
   * @param buffer              Place to append the text
   * @throws com.sun.star.container.NoSuchElementException
   * @throws com.sun.star.lang.WrappedTargetException
   */
  public static void getStructuredTextBody(Object textSetObject,
                                           String contentLinePrefix,
                                           StringBuffer buffer)
      throws com.sun.star.container.NoSuchElementException,
              com.sun.star.lang.WrappedTargetException {
    
    // Called with document texts and, recursively, with content anchored to paragraphs.
    XEnumerationAccess rangeEnumAccess = null;
    
    rangeEnumAccess = (XEnumerationAccess) UnoRuntime.queryInterface(XEnumerationAccess.class, textSetObject);

    // Objects that cannot be enumerated add nothing, which also ends the recursion for simple
    // anchored content.
    if ( rangeEnumAccess == null ) {
      // go back
      return;
    } 
   
    XEnumeration rangeEnumeration = rangeEnumAccess.createEnumeration();
    while (rangeEnumeration.hasMoreElements()) {
      // Each element is handled as a table or a paragraph; elements supporting neither service add
      // nothing.
      Object object = rangeEnumeration.nextElement();
      XTextContent textContent = (XTextContent) UnoRuntime.queryInterface(XTextContent.class, object);
      XServiceInfo serviceInfo = (XServiceInfo) UnoRuntime.queryInterface(XServiceInfo.class, textContent);
      
      if (serviceInfo.supportsService("com.sun.star.text.TextTable")) {
        // Table special case
        XTextTable table = (XTextTable) UnoRuntime.queryInterface(XTextTable.class, textContent);
        // Cells are visited in getCellNames order and a new row is detected when the digits after
        // the column letters change. With prefix ">" and cells A1, B1, A2, B2 holding x, y, z, w
        // the output is ">x>y|\n>z>w|\n".
        String[] cellNames = table.getCellNames();

        String lastRow = null;
        
        for (int cellIndex = 0; cellIndex < cellNames.length; cellIndex++) {
          String cellName = cellNames[cellIndex];
          XCell cell = table.getCellByName(cellName);
          
          // if not same row, insert a newline
          String currentRow = splitCellName(cellName).row;
          // The first row writes no separator; each later row closes the previous row with "|\n",
          // and the final one is written after the loop.
          if ( !currentRow.equals(lastRow) ) {
            if ( lastRow != null ) {
              buffer.append("|\n");
            }
            lastRow = splitCellName(cellName).row;
          }
          
          // multi paragraph cells get a soft return between paragraphs
          XText cellText = (XText) UnoRuntime.queryInterface(XText.class, cell);
          
          // Get the set of portions of this line
          XEnumerationAccess cellEnumAccess = (XEnumerationAccess) UnoRuntime.queryInterface(
               XEnumerationAccess.class, cellText);
          XEnumeration cellEnumeration = cellEnumAccess.createEnumeration();
        
          // walk the line and append while suppressing styles
          boolean startedCell = false;
          // Starts true so "[CR]" goes only between a cell's paragraphs; a cell holding "a" and
          // "b" as two paragraphs gives "a[CR]b".
          boolean startedParagraph = true;
          
          while (cellEnumeration.hasMoreElements()) {
            Object cellRange = cellEnumeration.nextElement();
            XTextRange cellTextRange = (XTextRange) UnoRuntime.queryInterface(XTextRange.class, cellRange);

            // The prefix is written once per cell, as soon as the cell yields its first paragraph,
            // even when that paragraph is empty.
            if (!startedCell) {
              startedCell = true;
            
              buffer.append(contentLinePrefix);
            }

            if ( !startedParagraph ) {
              // soft return
              buffer.append("[CR]");
            }
             
            if ( cellTextRange != null ) {
              buffer.append(cellTextRange.getString());
            }            
            
            startedParagraph = false;
          }
        }

        buffer.append("|\n");        
      } else if (serviceInfo.supportsService("com.sun.star.text.Paragraph")) {
        // Get the set of portions of this line
        XEnumerationAccess portionEnumAccess = 
             (XEnumerationAccess) UnoRuntime.queryInterface(XEnumerationAccess.class, textContent);
        
        // A paragraph's portions are concatenated without their formatting, so each paragraph
        // becomes one line.
        XEnumeration portionEnumeration = portionEnumAccess.createEnumeration();
       
        // walk the line and append while suppressing styles - and just get strings  
        while (portionEnumeration.hasMoreElements()) {
          Object portion = portionEnumeration.nextElement();
          XTextRange portionRange = (XTextRange) UnoRuntime.queryInterface(XTextRange.class, portion);
          
          buffer.append(portionRange.getString());
        }

        // finished the line
        buffer.append('\n');
        
        // traverse text content attached to the paragraph
        XContentEnumerationAccess textPEnumerationAccess = (XContentEnumerationAccess)
            UnoRuntime.queryInterface(XContentEnumerationAccess.class, textContent);
        
        // Content anchored to the paragraph is listed under the TextContent service and fed back
        // into this method, so its text follows the paragraph's line.
        if ( textPEnumerationAccess != null ) {
          String[] cenames = textPEnumerationAccess.getAvailableServiceNames();
          
          for ( int index = 0; index < cenames.length; index++ ) {
            if ( "com.sun.star.text.TextContent".equals(cenames[index]) ) {
              XEnumeration contentEnumeration = textPEnumerationAccess.createContentEnumeration("com.sun.star.text.TextContent");
              
              while (contentEnumeration.hasMoreElements()) {
                // recurse
                getStructuredTextBody(contentEnumeration.nextElement(), contentLinePrefix, buffer);
              }
            }
          }
        }        
      }
    }
  }
  
  /**
   * 
   * @param doc
   * @param bookmarkName
   * @param removeContents whether to remove the bookmark from the text
   * @return a cursor over the bookmark's anchor
   * @throws ServiceUnavailableException
   * @throws BadDocumentException if the bookmark is not found
   */
  public static XTextCursor navigateToBookmark(XComponent doc,
      String bookmarkName, boolean removeContents) throws ServiceUnavailableException,
      BadDocumentException {

    // Returns a cursor over the bookmark's anchor in the text that holds it; when requested, the
    // bookmark is removed after the cursor exists. A missing bookmark gives BadDocumentException.
    try {
      XBookmarksSupplier xBookmarksSupplier = (XBookmarksSupplier) UnoRuntime.queryInterface( 
          XBookmarksSupplier.class, doc);

      XNameAccess xNameAccess = xBookmarksSupplier.getBookmarks();

      //Bookmarks are nodes of document
      Object bookmark = xNameAccess.getByName(bookmarkName);
      
      //Cast to Text Content, sure all bookmarks are textcontent
      XTextContent xTextContent = (XTextContent) UnoRuntime.queryInterface(
          XTextContent.class, bookmark);

      //Get the position of the bookmark
      XTextRange xAnchor = xTextContent.getAnchor();
      
      //Then create textCursor by Range
      XText xSelectionText = xAnchor.getText();
      // The cursor is made before any removal, so it keeps the position even after the bookmark
      // object is gone.
      XTextCursor xSelectionCursor = xSelectionText.createTextCursorByRange(xAnchor);
      
      // remove if required
      if (removeContents) {
        xSelectionText.removeTextContent(xTextContent);
      }
     
      return xSelectionCursor;
    } catch ( com.sun.star.container.NoSuchElementException ex ) {
      throw new BadDocumentException(
          "Unable to navigate to bookmark \"" + bookmarkName + "\".", ex);
    } catch (com.sun.star.lang.WrappedTargetException ex) {
      throw new ServiceUnavailableException(
          "Unexpected error from Open Office", ex);
    } 
  }
  
  /**
   * Returns true when the cursor's range encloses the anchor of a bookmark whose name starts with
   * "dmSubT"; callers use it before deleting a break, to keep such bookmarks.
   */
  private static boolean containsDmBookmark(XComponent doc, XTextCursor cursor) throws ServiceUnavailableException {
    String bookmarkName = "??";
    
    try {
      XBookmarksSupplier xBookmarksSupplier = (XBookmarksSupplier) UnoRuntime.queryInterface(
          XBookmarksSupplier.class, doc);

      XNameAccess xNameAccess = xBookmarksSupplier.getBookmarks();
      String[] names = xNameAccess.getElementNames();
      
      for ( int i = 0; i < names.length; i++ ) {
        // Bookmarks with other names are skipped.
        if ( names[i].startsWith("dmSubT") ) {
          //Bookmarks are nodes of document
          Object bookmark = xNameAccess.getByName(names[i]);
          
          //Cast to Text Content, sure all bookmarks are textcontent
          XTextContent xTextContent = (XTextContent) UnoRuntime.queryInterface(
              XTextContent.class, bookmark);
    
          //Get the position of the bookmark
          XTextRange xAnchor = xTextContent.getAnchor();

          XTextRangeCompare comparitor = (XTextRangeCompare) UnoRuntime.queryInterface(XTextRangeCompare.class, xAnchor.getText());

          if ( comparitor != null ) {
            try {
              // A start comparison of 0 or more means the cursor starts at or before the anchor;
              // an end comparison of 0 or less means it ends at or after the anchor's end, so the
              // anchor lies inside the cursor.
              short comparefirst = comparitor.compareRegionStarts(cursor, xAnchor);
              short comparesecond = comparitor.compareRegionEnds(cursor, xAnchor);
              
              if ( comparefirst >= 0 && comparesecond <= 0 ) {
                return true;
              }
            } catch ( com.sun.star.lang.IllegalArgumentException e ) {
              // ignore
            }
          }
        }
      }
    }
    catch ( com.sun.star.container.NoSuchElementException ex ) {
      // A name listed but not found is reported as a service failure, not a bad document.
      throw new ServiceUnavailableException(
          "Unable to navigate to bookmark \"XXX\".", ex);
    } catch ( com.sun.star.lang.WrappedTargetException ex ) {
      throw new ServiceUnavailableException(
          "Unexpected error from Open Office", ex);
    } 
    
    return false;    
  }
  
  /**
   * Tells whether an element, or something nested in it, supports a service outside the plain text
   * set: style services, TextContent, Paragraph, TextCursor, TextSortable and TextPortion.
   * insertDocument uses it so breaks carrying fields or other objects are left alone.
   */
  private static boolean hasOtherContent(Object element) {
    boolean content = false;
    
    XServiceInfo serviceInfo = (XServiceInfo) UnoRuntime.queryInterface(XServiceInfo.class, element);
    if ( serviceInfo != null ) {
      String[] supportedServiceNames = serviceInfo.getSupportedServiceNames();
      for ( int i = 0; i < supportedServiceNames.length; i++ ) {
        if ( !supportedServiceNames[i].startsWith("com.sun.star.style") && 
        	 !supportedServiceNames[i].equals("com.sun.star.text.TextContent") && 
        	 !supportedServiceNames[i].equals("com.sun.star.text.Paragraph") && 
        	 !supportedServiceNames[i].equals("com.sun.star.text.TextCursor") && 
			 !supportedServiceNames[i].equals("com.sun.star.text.TextSortable") &&
			 !supportedServiceNames[i].equals("com.sun.star.text.TextPortion") ) {
          // A single service outside the plain set is enough to report content.
          content = true;
          break;
        }
      }
    }
    
    // Next, content attached to the element is searched recursively for each available service
    // name.
    if ( !content ) {
      XContentEnumerationAccess xi = (XContentEnumerationAccess) UnoRuntime.queryInterface(XContentEnumerationAccess.class, element);
      if ( xi != null ) {
        String[] services = xi.getAvailableServiceNames();
        
        for ( int i = 0; i < services.length; i++ ) {
          XEnumeration xe = xi.createContentEnumeration(services[i]);
          while ( xe.hasMoreElements() ) {
            // Errors from fetching one element are ignored and the enumeration goes on to the
            // next.
            try {
              content = hasOtherContent(xe.nextElement());
            
              if ( content ) {
                break;
              }
            } catch ( NoSuchElementException e ) {
            } catch ( WrappedTargetException e ) {
            }
          }
        }
      }
    }
    
    // Finally, the element's own enumeration, such as a paragraph's portions, is searched
    // recursively.
    if ( !content ) {
      XEnumerationAccess xi = (XEnumerationAccess) UnoRuntime.queryInterface(XEnumerationAccess.class, element);
    
      if ( xi != null ) {
        XEnumeration xe = xi.createEnumeration();
        
        while ( xe.hasMoreElements() ) {
          try {
            content = hasOtherContent(xe.nextElement());
          
            if ( content ) {
              break;
            }
          } catch ( NoSuchElementException e ) {
          } catch ( WrappedTargetException e ) {
          }
        } 
      }
    }
    
    return content;
  }
  
  // Inserts the document at the given URL at the cursor position, then tidies
  // surrounding paragraph breaks, spaces and markers as requested
  public static void insertDocument(XComponent doc, XTextCursor cursor,
      String insertFullName, boolean removeLeadingSpace, String marker,
      boolean runRepairSequence, boolean removeSingleParagraphBreak,
      boolean removeTrailingBreak, boolean removeFollowingBreak,
      EngineVersion ver) throws ServiceUnavailableException {

    // Null when insertion events are not awaited; every reset, await and cleanup call below then
    // receives null.
    LanrarixDocumentEventListener eventListener = null;
    
    try {
      if ( awaitInsertEvents(ver) ) {
        eventListener = new LanrarixDocumentEventListener("insertDoc1", INSERT_CHECK_DELAY_MS, INSERT_MAX_WAIT_MS, doc);
      }
      
      // The numbered-paragraph repair runs only when enabled and the cursor's paragraph has a
      // numbering style.
      boolean isNumbered = REPAIR_NUMBERED && isAtNumberedParagraph(cursor);
      XTextCursor bookmarkAnchor = null;
      
      if ( isNumbered ) {
        // At a numbered paragraph, put the pattern "repair\r\rrepair" at the insertion point
        // and remove the numbering from the second paragraph; the pattern is removed
        // again after the insertion.
        bookmarkAnchor = cursor.getText().createTextCursorByRange(cursor.getStart());
        bookmarkAnchor.isCollapsed();
        // Writes the repair pattern at the insertion point through a separate cursor, so the
        // caller's cursor is not moved by this edit.
        bookmarkAnchor.setString("repair\r\rrepair");
        try {
          // The cursor is collapsed to the end of the pattern, and the paragraph there loses its
          // numbering style below.
          XTextCursor bulletedPara = cursor.getText().createTextCursorByRange(bookmarkAnchor.getEnd());
          bulletedPara.collapseToEnd();
          
          XPropertySet xcursorProps = (XPropertySet)
            UnoRuntime.queryInterface(XPropertySet.class, bulletedPara);

          // remove the numbering properties of the second paragraph
          xcursorProps.setPropertyValue("NumberingStyleName", "");
        } catch (Exception e) {
          // Failing to clear the numbering is only logged; the insertion still goes ahead.
          LOG.warn("Unable to check remove numbering property from paragraph", e);
        }
        
        LanrarixDocumentEventListener.reset(eventListener);
        // Collapsed to the pattern's start, this cursor later selects the pattern again so it can
        // be deleted.
        bookmarkAnchor.collapseToStart();
        LanrarixDocumentEventListener.awaitLayout(eventListener);
      }
      
      // Insertion happens at the caller's cursor, which later steps use to find the inserted
      // range.
      XDocumentInsertable xDocInsertable = (XDocumentInsertable) UnoRuntime
          .queryInterface(XDocumentInsertable.class, cursor);

      //Insert named doc at the cursor position
      PropertyValue[] props = new PropertyValue[0];
      
      // run an autorefresh on the host document after inserting the sub-document
      boolean runAutoRefresh = DMProperties.getBoolean("lanrarix.converter.file.insert.runAutoRefresh", true);
      // The inner finally cleans up the listener on every exit from the editing steps, including
      // the RuntimeException thrown by the repair check.
      try {  
        LanrarixDocumentEventListener.reset(eventListener);
        // The reset before and the await after each edit let the listener wait for the layout
        // caused by that edit alone.
        xDocInsertable.insertDocumentFromURL(insertFullName, props);
        LanrarixDocumentEventListener.awaitLayout(eventListener);

      // Selects the last character of the cursor's range; if it is a break that holds no dmSubT
      // bookmark and no other content it is deleted, otherwise the character just after the range
      // is checked the same way.
      if ( removeTrailingBreak ) {
        XTextCursor cc = cursor.getText().createTextCursor();
        cc.gotoRange(cursor.getStart(), false);
        cc.gotoRange(cursor.getEnd(), true);
        cc.collapseToEnd();
        cc.goLeft((short) 1, true);
        
        String s = cc.getString();
        
        // detect and eliminate a crlf if found
        if (("\r\n").equals(s) || ("\n").equals(s)) {
          if ( !containsDmBookmark(doc, cc) && !hasOtherContent(cc)) { 
            LanrarixDocumentEventListener.reset(eventListener);
            cc.setString("");
            LanrarixDocumentEventListener.awaitLayout(eventListener);
          } else {
            // otherwise try the break following the inserted content
            cc.collapseToEnd();
            cc.goRight((short) 1, true);
            s = cc.getString();
            
            if (("\r\n").equals(s) || ("\n").equals(s)) {
              if ( !containsDmBookmark(doc, cc) && !hasOtherContent(cc)) { 
                LanrarixDocumentEventListener.reset(eventListener);
                cc.setString("");
                LanrarixDocumentEventListener.awaitLayout(eventListener);
              }              
            }
          }
        }
      }
      
      // Selects 12 characters and then grows one at a time, up to 100 more, until the selection
      // equals the pattern with \r, \n or \r\n breaks. For example "repair\n\nrepair" is 14
      // characters and matches after two steps.
      if ( bookmarkAnchor != null ) {
        // the bookmarkAnchor is just prior to the inserted text
        bookmarkAnchor.goRight((short) ("repair".length() * 2), true);
        
        boolean swallowed = false;
        
        for ( int i = 0; i < 100; i++ ) {
          bookmarkAnchor.goRight((short) 1, true); 
          if ( "repair\r\rrepair".equals(bookmarkAnchor.getString()) ||
               "repair\n\nrepair".equals(bookmarkAnchor.getString())||
               "repair\r\n\r\nrepair".equals(bookmarkAnchor.getString())) {
            swallowed = true;
            break;
          }
        }

        // If the pattern is never matched the insertion ends in a RuntimeException, which the UNO
        // catches below do not handle.
        if ( !swallowed ){
          String error = "Unable to recover from repairing numbered paragraph";
          LOG.error(error);
          throw new RuntimeException(error);
        }
      
        // Deleting the matched pattern removes the temporary paragraphs around the insertion.
        bookmarkAnchor.setString("");
      }
      
      // The setting is read on each call with default true; the refresh is awaited through refresh
      // events, not layout events.
      if ( runAutoRefresh ) {
        XRefreshable refreshable = (XRefreshable) UnoRuntime.queryInterface(
          XRefreshable.class, doc);
        
        if ( refreshable != null ) {
          LanrarixDocumentEventListener.reset(eventListener);
          refreshable.refresh();
          LanrarixDocumentEventListener.awaitRefresh(eventListener);
        }
      } 
      
      // A throwaway cursor at the start of the range first writes the repair text and then clears
      // what it wrote, waiting for layout after each step.
      if ( runRepairSequence ) {
        LOG.trace("running repair2 sequence on inserted content");
        // collapse to the start, type the string
        // and then back it out
        XTextCursor repair = cursor.getText().createTextCursor();
        repair.gotoRange(cursor.getStart(), false);
        repair.gotoRange(cursor.getEnd(), true);
        repair.collapseToStart();
        
        LanrarixDocumentEventListener.reset(eventListener);
        repair.setString(REPAIR_SEQUENCE_CHARS);
        LanrarixDocumentEventListener.awaitLayout(eventListener);
        
        LanrarixDocumentEventListener.reset(eventListener);
        repair.setString("");
        LanrarixDocumentEventListener.awaitLayout(eventListener);
      }
      
      // With a marker and stripping enabled, a break that ends the inserted range is deleted
      // without the bookmark and content checks that removeTrailingBreak uses.
      if ( marker != null ) {
        if ( STRIP_TRAILING_PARA ) {
          // remove the trailing return only if block actually ends in a paragraph
          XTextCursor cc = cursor.getText().createTextCursor();
          cc.gotoRange(cursor.getStart(), false);
          cc.gotoRange(cursor.getEnd(), true);
          cc.collapseToEnd();
          cc.goLeft((short) 1, true);
          
          String s = cc.getString();
          
          // detect and eliminate a crlf if found
          if (("\r\n").equals(s) || ("\n").equals(s)) {
            LanrarixDocumentEventListener.reset(eventListener);
            cc.setString("");
            LanrarixDocumentEventListener.awaitLayout(eventListener);
          }
        }
      }
      
      // The caller's cursor is collapsed to the range start here and stays there for the later
      // steps. A space just before it is deleted; anything else is left, and the cursor is moved
      // back without selection.
      if ( removeLeadingSpace ) {
        //Select the space which is before the text
        cursor.collapseToStart();           
        cursor.goLeft((short) 1, true);
        
        // If it is space then we have to delete this
        String space = cursor.getString();
        
        if ((" ").equals(space)) {
          LanrarixDocumentEventListener.reset(eventListener);
          // insertString with absorb set replaces the selected space with nothing.
          cursor.getText().insertString(cursor, "", true);
          LanrarixDocumentEventListener.awaitLayout(eventListener);
        } else {
          // increment the cursor and put it back
          cursor.goRight((short) 1, false);
        }
      }
      
      // Deletes a break right after the cursor; when removeFollowingBreak is set this happens only
      // if the cursor is at a paragraph start, and a second break may then go too.
      if ( removeSingleParagraphBreak ) {
        boolean inSingleParaNoFollowingText = false;
        
        // when removeFollowingBreak is specified, the break is only removed if
        // the cursor is at the start of the paragraph
        XParagraphCursor paragraphCursor = (XParagraphCursor) UnoRuntime.queryInterface(XParagraphCursor.class, cursor);
        
        if ( paragraphCursor != null ) {
          // Cursors that can't tell paragraph positions count as being at a paragraph start, so
          // the flag stays false for them.
          if ( !paragraphCursor.isStartOfParagraph() ) {
            inSingleParaNoFollowingText = true;
          } 
        } 
        
        //Select the character after the cursor
        cursor.goRight((short) 1, true);
        
        // If it is a paragraph break then we have to delete this
        String space = cursor.getString();
        
        // The break is deleted unless removeFollowingBreak is set and the cursor is mid-paragraph;
        // for example with removeFollowingBreak false a following "\n" is always deleted.
        if ( (!removeFollowingBreak || !inSingleParaNoFollowingText) && ("\r\n".equals(space) || "\n".equals(space)) ) {
          LanrarixDocumentEventListener.reset(eventListener);
          cursor.getText().insertString(cursor, "", true);
          
          // if removing the following break then we need to do another walk
          if ( removeFollowingBreak && cursor.goRight((short) 1, true) ) {
            // The second break is deleted only if it holds no dmSubT bookmark and no other
            // content; both deletions share one reset and await pair.
            String s = cursor.getString();
            if ( s.equals("\r\n") || s.equals("\n") ) {
              if ( !containsDmBookmark(doc, cursor) && !hasOtherContent(cursor)) {
                cursor.getText().insertString(cursor, "", true);
              }            
            }
          }
          
          LanrarixDocumentEventListener.awaitLayout(eventListener);
        } 
      }
    
      // The marker and a break after it are deleted together when present; with marker "##" the
      // cursor first selects 3 characters, deleting "##\n", and otherwise shrinks to 2 and deletes
      // a bare "##".
      if ( marker != null ) {
        //Now check a trailing space or CRLF
        //Select the space which is after the text
         
        if ( cursor.goRight((short) (marker.length() + 1), true) ) {
          String s = cursor.getString();
          
          if ((marker + "\r\n").equals(s) || (marker + "\n").equals(s)) {
            LanrarixDocumentEventListener.reset(eventListener);
            cursor.setString("");
            LanrarixDocumentEventListener.awaitLayout(eventListener);
          } else {
            // restore the cursor if not found
            cursor.goLeft((short) 1, true);
            
            if ( marker.equals(cursor.getString()) ) {
              LanrarixDocumentEventListener.reset(eventListener);
              cursor.setString("");
              LanrarixDocumentEventListener.awaitLayout(eventListener);
            } else {
              // When neither form matches, the cursor moves back left by the marker's length
              // without selecting, returning to its position before the check.
              cursor.goLeft((short) (marker.length()), false);            
            }
          }
        } else {
          // couldn't walk - get rid of the marker
          if ( cursor.goRight((short) (marker.length()), true) ) {
            if ( marker.equals(cursor.getString()) ) {
              LanrarixDocumentEventListener.reset(eventListener);
              cursor.setString("");
              LanrarixDocumentEventListener.awaitLayout(eventListener);
            } else {
              cursor.goLeft((short) (marker.length()), false);            
            }
          } else {
            if ( marker.equals(cursor.getString()) ) {
              LanrarixDocumentEventListener.reset(eventListener);
              cursor.setString("");
              LanrarixDocumentEventListener.awaitLayout(eventListener);
            }
          }
        }
      }
      } finally {
        // Cleanup runs on every exit from the editing steps, so the listener is released even on
        // failure.
        LanrarixDocumentEventListener.cleanup(eventListener);
      }
    } catch (com.sun.star.io.IOException e) {
      throw new ServiceUnavailableException(
          "Unexpected error from Open Office", e);
    } catch (com.sun.star.lang.IllegalArgumentException e) {
      throw new ServiceUnavailableException(
          "Unexpected error from Open Office", e);
    }
  }
  
  /**
   * True when the cursor's NumberingStyleName is a non-empty string; any failure, including a
   * non-String value, is logged and gives false.
   */
  private static boolean isAtNumberedParagraph(XTextCursor cursor)  {
    boolean result = false;
    
    try {
      XPropertySet xcursorProps = (XPropertySet)
          UnoRuntime.queryInterface(XPropertySet.class, cursor);
      
      if ( xcursorProps != null ) {
        Object value = xcursorProps.getPropertyValue("NumberingStyleName");
        
        result = (value != null && !StringUtilities.isEmpty((String) value));
      }
    } catch ( Exception e ) {
      LOG.warn("Unable to check cursor paragraph properties", e);
    }
    
    return result;          
  }
  
  /**
   * Decide if we should await document events while inserting.
   * 
   * @param ver
   * @return false if the events are disabled; otherwise true unless a minimum engine
   *         version is configured and the engine is older than it
   */
  private static boolean awaitInsertEvents(EngineVersion ver) {
    // The master switch is read on each call with default true.
    if ( !DMProperties.getBoolean("lanrarix.converter.file.insert.events.awaitEvents", true) ) {
      return false;
    }
      
    // No configured minimum, or the value "-1.", means events are always awaited.
    if ( MIN_ENGINE_VERSION == null || "-1.".equals(MIN_ENGINE_VERSION.trim())) {
      return true;
    }
    
    try {        
      // The minimum is parsed as a float, so a value such as "3.2" is compared with the engine
      // version; an unparsable value is logged and events are awaited.
      return ver.isVersionAtLeast(null, Float.valueOf(MIN_ENGINE_VERSION).floatValue());
    } catch ( NumberFormatException e ) {
      LOG.error("Bad value for property \"" + MIN_ENGINE_VERSION_KEY + "\" value=" + MIN_ENGINE_VERSION);
      return true;  
    }
  }
  
  /**
   * Finds the cursor at the bookmark, optionally removing the bookmark, then inserts there; a
   * missing bookmark raises BadDocumentException before the document is changed.
   */
  public static void insertDocumentAtBookmark(XComponent doc, String bookmarkName,
      String insertFullName, boolean removeLeadingSpace,
      boolean removeBookmark, String marker,
      boolean runRepairSequence,
      boolean removeSingleParagraphBreak,
	  boolean removeTrailingBreak,
	  boolean removeFollowingBreak,
	  EngineVersion ver)
      throws ServiceUnavailableException, BadDocumentException {

    XTextCursor cursor = navigateToBookmark(doc, bookmarkName, removeBookmark);
    insertDocument(doc, cursor, insertFullName, removeLeadingSpace, 
    	marker, runRepairSequence, removeSingleParagraphBreak, removeTrailingBreak, removeFollowingBreak, ver);
  }
  
  /**
   * Holds the row part of a table cell name; getStructuredTextBody compares these to detect the
   * start of a new row.
   */
  private static class CellName {
    String row;
    public CellName(String col, String rowStr) {
      this.row = rowStr;
    }
  }

  /**
   * Splits at the first digit, so "B12" gives row "12"; a name with no digit gives row "?", and
   * all such names count as the same row.
   */
  private static CellName splitCellName(String cellName) {
    for ( int i = 0; i < cellName.length(); i++ ) {
      if ( Character.isDigit(cellName.charAt(i)) ) {
        return new CellName(cellName.substring(0, i), cellName.substring(i));
      }
    }
    return new CellName("?", "?");
  }
    
  
}
