/*
 * Collects the files produced by population. Each PopulatedFile pairs a bookmark name with an
 * absolute file and carries per-file flags for templates, PDFs, page padding, injected paragraphs
 * and sensitivity labels. Callers add entries, read them back as an array, and finally call
 * cleanup, which deletes every file not marked neverDelete and discards the list, so the
 * collection must not be used after cleanup. PopulatedFile is Externalizable. setStreamingFiles
 * decides whether writeExternal sends the file's bytes, which readExternal copies into a local
 * temporary file, or only its path. Fields commented as external are the ones written; the rest
 * reset on the receiving side.
 */
package com.lanrarix.template.population;

import com.lanrarix.template.analysis.sensitivitylabel.SensitivityLabelInfo;
import com.lanrarix.template.analysis.sensitivitylabel.SensitivityLabelItem;
import com.lanrarix.template.analysis.sensitivitylabel.SensitivityLabelType;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>
 * Class PopulatedFilesCollection.
 */
public class PopulatedFilesCollection implements Serializable {

   /** The buffer size for the io stream. */
   private static final int BUFFER_SIZE = DMProperties.getInt("lanrarix.stream.buffer.size", 4096);
   
   /** The populated files. */
   protected ArrayList populatedFiles = new ArrayList();

   /**
    * Add a new file to this collection.
    * 
    * @param bookmarkName name of Bookmark associated with the file.
    * @param file file.
    * @param neverDelete the never del.
    * @param markerLineToRemove the marker line to remove.
    * @param populationInjectedLeadingParaForMasterStyles the population injected leading para for master styles.
    * @param populationInjectedTrailingParaForSingleLineSubTemplate the population injected trailing para for single line sub template.
    * 
    * @return the populated file.
    */
   public PopulatedFile add(String bookmarkName, File file, boolean neverDelete, String markerLineToRemove, AtomicBoolean populationInjectedLeadingParaForMasterStyles, AtomicBoolean populationInjectedTrailingParaForSingleLineSubTemplate) {
      // Delegates with isTemplate false and no sensitivity labels.
      return add(bookmarkName, file, neverDelete, false, markerLineToRemove, populationInjectedLeadingParaForMasterStyles, populationInjectedTrailingParaForSingleLineSubTemplate, null);
   }
   
   /**
    * Add a new file to this collection.
    * 
    * @param bookmarkName name of Bookmark associated with the file.
    * @param file file.
    * @param neverDelete true when the file should never be deleted.
    * @param isTemplate true for a template.
    * @param markerLineToRemove the marker line to remove.
    * @param populationInjectedLeadingParaForMasterStyles the population injected leading para for master styles.
    * @param populationInjectedTrailingParaForSingleLineSubTemplate the population injected trailing para for single line sub template.
    * @param sensitivityLabelInfo the sensitivity labels.
    * 
    * @return the populated file.
    */
   public PopulatedFile add(String bookmarkName, File file, boolean neverDelete, boolean isTemplate, String markerLineToRemove, AtomicBoolean populationInjectedLeadingParaForMasterStyles, AtomicBoolean populationInjectedTrailingParaForSingleLineSubTemplate, SensitivityLabelInfo sensitivityLabelInfo) {
      // ensure we always have an absolute file
      if (!file.isAbsolute()) file = new File(file.getAbsolutePath());

      // The two AtomicBoolean flags are stored by reference, so entries built with the same flag
      // objects share whether a paragraph has already been injected.
      PopulatedFile populatedFile = new PopulatedFile(bookmarkName, file,
            neverDelete, markerLineToRemove , populationInjectedLeadingParaForMasterStyles, populationInjectedTrailingParaForSingleLineSubTemplate, sensitivityLabelInfo);
      // isTemplate is not a constructor argument, so it is set right after construction.
      populatedFile.setIsTemplate(isTemplate);
      add(populatedFile);
      return populatedFile;
   }

   /**
    * Add a new file to this collection.
    * 
    * @param populatedFile the populated file.
    */
   public void add(PopulatedFile populatedFile) {
      // Duplicates are kept, and insertion order is preserved for getFiles and toString.
      populatedFiles.add(populatedFile);
   }

   /**
    * Clear all entries from this collection. Does not clean up any file.
    */
   public void clear() {
      // Only the list is emptied and the files stay on disk, so cleanup must be called first if
      // they should be deleted.
      populatedFiles.clear();
   }

   /**
    * Size.
    * 
    * @return the number of entries in this collection.
    */
   public int size() {
      return populatedFiles.size();
   }

   /**
    * Gets the files.
    * 
    * @return the array of populated files.
    */
   public PopulatedFile[] getFiles() {
      // A new array sized to the list is returned, so callers may reorder it without affecting the
      // collection.
      PopulatedFile[] array = new PopulatedFile[populatedFiles.size()];
      populatedFiles.toArray(array);
      return array;
   }

   /**
    * To string.
    * 
    * @return the string
    * @see java.lang.Object#toString()
    */
   public String toString() {
      StringBuffer buffer = new StringBuffer();

      buffer.append("populatedFiles:");
      if (populatedFiles.size() == 0)
         buffer.append("<none>");
      else {
         buffer.append("[");
         for (Iterator it = populatedFiles.iterator(); it.hasNext();) {
            PopulatedFile populatedFile = (PopulatedFile) it.next();
            buffer.append(populatedFile.toString());
            if (it.hasNext()) buffer.append(",");
         }
         buffer.append("]");
      }
      return buffer.toString();
   }

   /**
    * Cleanup.
    * <p>
    * Delete any of the files that may be deleted, then discards the list.
    */
   public void cleanup() {
      // The null check makes a second cleanup a no-op.
      if (populatedFiles != null) {
         for (Iterator i = populatedFiles.iterator(); i.hasNext();) {
            PopulatedFile placeholder = (PopulatedFile) i.next();
            placeholder.cleanup();
         }
         populatedFiles = null;
      }
   }

   /**
    * Cleans up the given collection, if any.
    * 
    * @param files the collection, may be null.
    */
   public static void cleanup(PopulatedFilesCollection files) {
      // Accepts null, so callers can clean up a collection that was never created.
      if (files != null) files.cleanup();
   }

   /**
    * Set streaming of <em>placeholder populated</em> file contents across
    * the remote interface.
    * 
    * @param stream when true, stream the contents; otherwise just ensure the
    *           filenames are passed (suitable for local processing)
    */
   public void setStreamingFiles(boolean stream) {
      // Only the flag on each entry changes; it takes effect when that entry is next written by
      // writeExternal.
      if (populatedFiles != null && !populatedFiles.isEmpty()) {
         for (Iterator it = populatedFiles.iterator(); it.hasNext();) {
            PopulatedFile file = (PopulatedFile) it.next();
            file.setStreamFileContents(stream);
         }
      }
   }

   /**
    * Class PopulatedFile.
    */
   public static class PopulatedFile implements Externalizable {

      /** The bookmark name. */
      protected String bookmarkName;

      /** The file. */
      protected File file;

      /** The never delete. */
      protected boolean neverDelete;

      /** The stream file contents. */
      protected boolean streamFileContents;
      
      /** The isTemplate. */
      protected boolean isTemplate; // external
      
      /** The value of isPdf along with number of pages. */
      protected boolean isPdf;
      /**
       * This count is not written by writeExternal, so it is 0 on a deserialized entry, while
       * isPdf is carried across.
       */
      protected int pdfPageCount;
      
      /** The original file name. */
      protected String origFileName; // external
      
      /** The marker line to remove. */
      protected String markerLineToRemove; // external
      
      /** Used to prevent repeat injection of leading paras for this file (for master styles). */
      protected AtomicBoolean populationInjectedLeadingParaForMasterStyles; // external
      
      /** Used to prevent repeat injection of trailing paras for this file (for single line sub templates). */
      protected AtomicBoolean populationInjectedTrailingParaForSingleLineSubTemplate; //external
      
      /** when this file is a template, the basedOnTemplateId for inheritance. */
      protected TemplateIdentifier basedOnTemplateId; //external
      
      /** Whether an empty document was created. */
      protected boolean emptyDocumentCreated; //external
      
      /** The sensitivity labels that need to be copied */
      protected SensitivityLabelInfo sensitivityLabelInfo; // external
      
      /** Whether this file is being coordinated. */
      protected transient boolean isBeingCoordinated;
      
      /** Whether padding to an even page is requested. */
      protected transient boolean padToEvenPageRequested;
      
      /** Whether padding to an odd page is requested. */
      protected transient boolean padToOddPageRequested;
      
      /** Whether a new file is requested. */
      protected transient boolean newFileRequested;
      
      /** The requested new file name. */
      protected transient String newFileName;

      /**
       * Instantiates a new populated file.
       */
      public PopulatedFile() {
      }

      /**
       * Instantiates a new populated file.
       * 
       * @param bookmarkName the bookmark name.
       * @param file the file.
       * @param neverDelete the never delete.
       * @param markerLineToRemove the marker line to remove.
       * @param populationInjectedLeadingParaForMasterStyles the population injected leading para for master styles.
       * @param populationInjectedTrailingParaForSingleLineSubTemplate the population injected trailing para for single line sub template.
       * @param sensitivityLabelInfo the sensitivity labels.
       */
      public PopulatedFile(String bookmarkName, File file, boolean neverDelete, String markerLineToRemove, AtomicBoolean populationInjectedLeadingParaForMasterStyles, AtomicBoolean populationInjectedTrailingParaForSingleLineSubTemplate, SensitivityLabelInfo sensitivityLabelInfo) {
         this.bookmarkName = bookmarkName;
         this.file = file;
         // The original name is kept so that readExternal can reuse its extension when naming the
         // temporary copy.
         this.origFileName = file.getName();
         this.neverDelete = neverDelete;
         this.markerLineToRemove = markerLineToRemove;
         this.populationInjectedLeadingParaForMasterStyles = populationInjectedLeadingParaForMasterStyles;
         this.populationInjectedTrailingParaForSingleLineSubTemplate = populationInjectedTrailingParaForSingleLineSubTemplate;
         this.sensitivityLabelInfo = sensitivityLabelInfo;
      }

      /**
       * Gets the bookmark name.
       * 
       * @return the bookmark name
       */
      public String getBookmarkName() {
         return bookmarkName;
      }

      /**
       * Gets the file.
       * 
       * @return the file
       */
      public File getFile() {
         return file;
      }

      /**
       * Returns the isTemplate property.
       * 
       * @return Returns true for a template; false otherwise.
       * 
       */
      public boolean isTemplate() {
         return isTemplate;
      }

      /**
       * Returns the isPdf property.
       * 
       * @return Returns true for a Pdf; false otherwise.
       * 
       */
      public boolean isPdf() {
         return isPdf;
      }

      /**
       * Returns the pdfPageCount property.
       * 
       * @return Returns the number of pages for the Pdf document.
       * 
       */
      public int getPdfPageCount() {
         return pdfPageCount;
      }
      
      /**
       * Gets the original file name.
       * 
       * @return the orig file name
       */
      public String getOrigFileName() {
         return origFileName;
      }

      /**
       * Sets the isTemplate property.
       * 
       * @param isTemplate Sets isTemplate to the specified value.
       * 
       */
      public void setIsTemplate(boolean isTemplate) {
         this.isTemplate = isTemplate;
      }
      
      /**
       * Sets the isPdf property.
       * 
       * @param isPdf Sets isPdf to the specified value.
       * 
       */
      public void setIsPdf(boolean isPdf) {
         this.isPdf = isPdf;
      }

      /**
       * Sets the number of pages for the PDF document.
       * 
       * @param pdfPageCount.
       * 
       */
      public void setPdfPageCount(int pdfPageCount) {
         this.pdfPageCount = pdfPageCount;
      }
      
      /**
       * @return Returns the basedOnTemplateId property.
       * 
      */
      public TemplateIdentifier getBasedOnTemplateId() {
         return basedOnTemplateId;
      }

      /**
       * @param basedOnTemplateId Sets the basedOnTemplateId to the specified value.
       * 
      */
      public void setBasedOnTemplateId(TemplateIdentifier basedOnTemplateId) {
         this.basedOnTemplateId = basedOnTemplateId;
      }
      
      /**
       * To string.
       * 
       * @return the string
       */
      public String toString() {
         // A null file prints as <null>; otherwise the path is printed as held, which is absolute
         // for entries built through add.
         return bookmarkName + ":" + (file == null ? "<null>" : file.getPath());
      }

      /**
       * Clean up.
       */
      private void cleanup() {
         // neverDelete is not externalized, so on a deserialized entry it is false and cleanup
         // deletes the local file, whether a streamed copy or the transferred path.
         if (!neverDelete) FileUtilities.delete(file);
      }

      /**
       * Set whether to stream contents of file to remote Service (otherwise
       * just the filename is passed).
       * 
       * @param stream true when streaming
       */
      private void setStreamFileContents(boolean stream) {
         // Only writeExternal reads this flag, and the flag itself is not restored, so a
         // deserialized entry starts with false.
         streamFileContents = stream;
      }
      
      /**
       * Gets the marker line to remove.
       *
       * @return the marker line to remove
       */
      public String getMarkerLineToRemove() {
         return markerLineToRemove;
      }

      /**
       * The populationInjectedLeadingParaForMasterStyles to indicate that a leading
       * para has already been injected.
       * 
       * @return populationInjectedLeadingParaForMasterStyles
       */
      public AtomicBoolean getPopulationInjectedLeadingParaForMasterStyles() {
         return populationInjectedLeadingParaForMasterStyles;
      }

      /**
       * The populationInjectedTrailingParaForSingleLineSubTemplate to indicate that a trailing
       * para has already been injected.
       * 
       * @return populationInjectedTrailingParaForSingleLineSubTemplate
       */
      public AtomicBoolean getPopulationInjectedTrailingParaForSingleLineSubTemplate() {
         return populationInjectedTrailingParaForSingleLineSubTemplate;
      }

      /**
       * @return Returns the padToEvenPageRequested property.
       * 
      */
      public boolean isPadToEvenPageRequested() {
         return padToEvenPageRequested;
      }

      /**
       * @param padToEvenPageRequested Sets the padToEvenPageRequested to the specified value.
       * 
      */
      public void setPadToEvenPageRequested(boolean padToEvenPageRequested) {
         this.padToEvenPageRequested = padToEvenPageRequested;
      }

      /**
       * @return Returns the padToOddPageRequested property.
       * 
      */
      public boolean isPadToOddPageRequested() {
         return padToOddPageRequested;
      }

      /**
       * @param padToOddPageRequested Sets the padToOddPageRequested to the specified value.
       * 
      */
      public void setPadToOddPageRequested(boolean padToOddPageRequested) {
         this.padToOddPageRequested = padToOddPageRequested;
      }

      /**
       * @return Returns the newFileRequested property.
       * 
      */
      public boolean isNewFileRequested() {
         return newFileRequested;
      }

      /**
       * @param newFileRequested Sets the newFileRequested to the specified value.
       * 
      */
      public void setNewFileRequested(boolean newFileRequested) {
         this.newFileRequested = newFileRequested;
      }

      /**
       * @return Returns the newFileName property.
       * 
      */
      public String getNewFileName() {
         return newFileName;
      }

      /**
       * @param newFileName Sets the newFileName to the specified value.
       * 
      */
      public void setNewFileName(String newFileName) {
         this.newFileName = newFileName;
      }

      /**
       * @return Returns the isBeingCoordinated property.
       * 
      */
      public boolean isBeingCoordinated() {
         return isBeingCoordinated;
      }

      /**
       * @param isBeingCoordinated Sets the isBeingCoordinated to the specified value.
       * 
      */
      public void setBeingCoordinated(boolean isBeingCoordinated) {
         this.isBeingCoordinated = isBeingCoordinated;
      }

      /**
       * @return Returns the emptyDocumentCreated property.
       * 
      */
      public boolean isEmptyDocumentCreated() {
         return emptyDocumentCreated;
      }

      /**
       * @param emptyDocumentCreated Sets the emptyDocumentCreated to the specified value.
       * 
      */
      public void setEmptyDocumentCreated(boolean emptyDocumentCreated) {
         this.emptyDocumentCreated = emptyDocumentCreated;
      }

      /**
       * Returns the sensitivityLabelInfo property.
       * 
       * @return Returns the sensitivityLabelInfo.
       * 
       */
      public SensitivityLabelInfo getSensitivityLabelInfo() {
         return sensitivityLabelInfo;
      }

      /**
       * Sets the sensitivityLabelInfo property.
       * 
       * @param sensitivityLabelInfo Sets sensitivityLabelInfo to the specified value.
       * 
       */
      public void setSensitivityLabelInfo(SensitivityLabelInfo sensitivityLabelInfo) {
         this.sensitivityLabelInfo = sensitivityLabelInfo;
      }

      // *************************************************************************
      // Externalizable support
      // *************************************************************************
      
      /* (non-Javadoc)
       * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
       */
      public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
         // externalize
         bookmarkName = (String) in.readObject();
         // Fields are read in exactly the order writeExternal writes them; a change on one side
         // needs the same change on the other.
         isTemplate = in.readBoolean();
         isPdf = in.readBoolean();
         origFileName = (String) in.readObject();
         markerLineToRemove = (String) in.readObject();
         // Each AtomicBoolean is read as an object, so entries that shared one flag share one
         // again only when written to the same object stream.
         populationInjectedLeadingParaForMasterStyles = (AtomicBoolean) in.readObject();
         populationInjectedTrailingParaForSingleLineSubTemplate = (AtomicBoolean) in.readObject();
         String basedOnTemplateStr = (String) in.readObject();
         // The template identifier travels as its full path string and is rebuilt with
         // TemplateIdentifier.fromPath; null stands for no identifier.
         basedOnTemplateId = basedOnTemplateStr == null ? null : TemplateIdentifier.fromPath(basedOnTemplateStr);
         emptyDocumentCreated = in.readBoolean();
         
         int numOfLabels = in.readInt();
         // The count -1 marks absent labels; a value below -1 cannot come from writeExternal and
         // is rejected before any loop.
         if (numOfLabels < -1) {
             throw new IOException("Invalid sensitivity label count: " + numOfLabels);
         }
         if (numOfLabels != -1) {
             ArrayList labelList = new ArrayList();
             for(int ix= 0 ; ix < numOfLabels;ix++) {
                 // Each label is three UTF strings: the enum constant name, the key and the XML;
                 // an unknown name makes valueOf throw IllegalArgumentException.
                 SensitivityLabelType labelType = SensitivityLabelType.valueOf(in.readUTF());
                 String labelKey = in.readUTF();
                 String xml = in.readUTF();
                 labelList.add(new SensitivityLabelItem(labelType, labelKey, xml));
             }
             SensitivityLabelItem[] labels = (SensitivityLabelItem[]) labelList.toArray(new SensitivityLabelItem[labelList.size()]);
             
             // A count of 0 still produces a SensitivityLabelInfo with an empty array, unlike -1,
             // which yields null.
             this.sensitivityLabelInfo = new SensitivityLabelInfo(labels);
         }else{
             sensitivityLabelInfo = null;
         }
         // This flag is the sender's streamFileContents and selects between a byte copy and a bare
         // path.
         if (in.readBoolean()) {
            // get the extension
            String extension = DMProperties.getBoolean("lanrarix.converter.remote.file.transfer.preserveExtensions", true) ? FileUtilities.getFilenameExtension(origFileName) : "";
            
            // With extension preservation on, which is the default, and an extension of docx from
            // getFilenameExtension, the suffix becomes ext.docx; with no extension or preservation
            // off it is just ext.
            file = FileUtilities.createTempFile("dm_", "ext" + ("".equals(extension) ? "" : "." + extension));
            byte[] b = new byte[BUFFER_SIZE];
            FileOutputStream fos = new FileOutputStream(file);
            try {
               int read;
               // All remaining bytes are copied until read returns -1, which is why writeExternal
               // sends the file contents last.
               while ((read = in.read(b)) != -1) {
                  fos.write(b, 0, read);
               }
               fos.flush();
            } finally {
               // The output stream is closed in finally, so a failed copy leaves a partial
               // temporary file but no open handle.
               FileUtilities.close(fos);
            }
         }
         else {
            // Without streaming only the sender's path arrives, so the file must be reachable at
            // that same path on this side.
            String filename = (String) in.readObject();
            file = new File(filename);
         }
      }

      /* (non-Javadoc)
       * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
       */
      public void writeExternal(ObjectOutput out) throws IOException {
         // externalize
         out.writeObject(bookmarkName);
         // The write order mirrors readExternal field for field.
         out.writeBoolean(isTemplate);
         out.writeBoolean(isPdf);
         out.writeObject(origFileName);
         out.writeObject(markerLineToRemove);
         out.writeObject(populationInjectedLeadingParaForMasterStyles);
         out.writeObject(populationInjectedTrailingParaForSingleLineSubTemplate);
         out.writeObject(basedOnTemplateId == null ? null : basedOnTemplateId.getFullPath());
         out.writeBoolean(emptyDocumentCreated);
         
         // A null info or a null label array is encoded as -1 so the reader can restore null; an
         // empty array is encoded as 0.
         int numOfLabels = sensitivityLabelInfo == null || sensitivityLabelInfo.getSensitivityLabels() == null ? 
                 -1 : sensitivityLabelInfo.getSensitivityLabels().length;
         out.writeInt(numOfLabels);
         
         if (numOfLabels != -1) {
             for (SensitivityLabelItem sli : sensitivityLabelInfo.getSensitivityLabels() ) {
                 out.writeUTF(sli.getSensitivityLabelType().name());
                 out.writeUTF(sli.getKey());
                 // writeUTF limits each string to 65535 encoded bytes, so larger label XML fails
                 // with UTFDataFormatException.
                 out.writeUTF(sli.getSensitivityLabelXML());
             }
         }
         
         // The flag is written before the payload so readExternal knows which form follows.
         out.writeBoolean(streamFileContents);
         // Streamed bytes are written raw with no length prefix, so they must remain the last data
         // of this object.
         if (streamFileContents) {
            // produce output stream
            byte[] b = new byte[BUFFER_SIZE];
            // A FileNotFoundException here aborts writing the whole entry; once opened, the input
            // stream is closed in finally either way.
            FileInputStream fis = new FileInputStream(file);
            try {
               int read;
               while ((read = fis.read(b)) != -1) {
                  out.write(b, 0, read);
               }
               out.flush();
            } finally {
               FileUtilities.close(fis);
            }
         }
         else {
            // Only the path string is sent; the receiver creates a File for it without copying
            // anything.
            out.writeObject(file.getPath());
         }
      }
   }
}
