/*
 * Stores template population data in memory, in four keyed maps: strings, booleans, image files
 * and ordered lists of nested providers. Each map is created on first write, and every key passes
 * through getRealKey, which lower-cases it unless the case-sensitivity property is set. Writing
 * the string "true" or "false" also records a boolean, and setBoolean writes both maps, so the two
 * views agree. Images are held as file entries; images given as a stream are copied into temporary
 * files that cleanup deletes, and every stream getImage hands out is tracked until cleanup closes
 * it. After cleanup all maps are null, so reads answer null, false or zero until new writes
 * recreate them.
 */
package com.lanrarix.template.population;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * An implementation of {@link DataProvider} that keeps all data in memory.
 */
public class MemoryDataProvider implements MutableDataProvider, Cleanable,
      Serializable {
   /** The LOGGER. */
   private static final Logger LOGGER = LogManager
         .getLogger(MemoryDataProvider.class);

   /** Whether keys are case sensitive or not. */
   private static final boolean CASE_SENSITIVE = DMProperties
         .getBoolean("lanrarix.data.provider.case.sensitive");

   /** The string values. */
   private Map stringValues;

   /** The images. */
   private Map imageValues;

   /** The streams to close. */
   private transient ArrayList openStreams;

   /** The boolean values. */
   private Map booleanValues;

   /** The data provider values. */
   private Map dataProviderValues;

   /** 
    * @see com.lanrarix.template.population.DataProvider#getString(java.lang.String)
    *
    */
   public String getString(String key) {
      // A null key is answered before getRealKey, which lower-cases keys when they are
      // case-insensitive; the same guard opens every lookup below.
      if (key == null)
         return null;
      key = getRealKey(key);
      String value = null;
      // Null is returned both for an absent key and for a key stored with a null value;
      // hasStringKey tells the two apart.
      if (stringValues != null) value = (String) stringValues.get(key);
      return value;
   }

   /**
    * @see com.lanrarix.template.population.DataProvider#hasStringKey(java.lang.String)
    * 
    */
   public boolean hasStringKey(String key) {
      // Unlike getString, this reports a key stored with a null value as present.
      if (key == null) return false;
      key = getRealKey(key);
      if (stringValues == null) {
         return false;
      }
      return stringValues.containsKey(key);
   }

   /**
    * Adds String data to this provider, overriding any existing value.
    * 
    * @param key key under which the data is retreived.
    * @param value String data.
    */
   public void setString(String key, String value) {
      if (stringValues == null) stringValues = new LinkedHashMap();
      key = getRealKey(key);
      stringValues.put(key, value);
      // Either word in any case also records a boolean: setString("Flag", "TRUE") stores "flag" ->
      // "TRUE" among the strings and "flag" -> TRUE among the booleans when keys are
      // case-insensitive. Other values leave any earlier boolean under the key untouched.
      if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))
         setBooleanInternal(key, Boolean.valueOf(value).booleanValue());
   }

   /**
    * Gets all the keys of String data stored in this provider.
    * 
    * @return the set of keys under which String data can be accessed (may not
    *         have a non-null value)
    */
   public Set getStringKeys() {
      Set set = null;
      // The view is unmodifiable but live, so later writes show through it; before the first
      // string write the result is null, not an empty set.
      if (stringValues != null) set = Collections.unmodifiableSet(stringValues
            .keySet());
      return set;
   }

   /**
    * Gets the image data.
    * 
    * @param key the key
    * @return the image
    * @see com.lanrarix.template.population.DataProvider#getImage(java.lang.String)
    */
   public InputStream getImage(String key) {
      if (key == null) return null;
      key = getRealKey(key);
      InputStream stream = null;
      if (imageValues != null) {
         // A key set with a null file maps to a null entry, so hasImageKey reports it present yet
         // no stream is returned here.
         ImageEntry imageEntry = (ImageEntry) imageValues.get(key);
         if (imageEntry != null) {
            File file = imageEntry.getFile();
            if (file != null) {
               try {
                  // Each call opens a fresh stream on the same file and registers it, so repeated
                  // calls add open streams until cleanup closes them.
                  stream = createAndRegisterStream(file);
               } catch (FileNotFoundException e) {
                  String msg = "Could not obtain image for key:" + key
                        + " FileNotFoundException:" + file.getPath();
                  LOGGER.error(msg, e);
                  // A missing file is logged and then surfaces as an unchecked
                  // IllegalArgumentException naming the key and path.
                  throw new IllegalArgumentException(msg);
               }
            }
         }
      }
      return stream;
   }

   /**
    * @see com.lanrarix.template.population.DataProvider#hasImageKey(java.lang.String)
    * 
    */
   public boolean hasImageKey(String key) {
      if (key == null) return false;
      key = getRealKey(key);
      if (imageValues != null) {
         return imageValues.containsKey(key);
      }
      return false;
   }

   /**
    * Adds the image, overriding any existing value with possible immediate
    * cleanup.
    * 
    * @param key the key under which the image is retrieved.
    * @param file the file if this is null, the entry is removed (null)
    */
   public void setImage(String key, File file) {
      if (imageValues == null) imageValues = new LinkedHashMap();
      key = getRealKey(key);
      Object existing = imageValues.get(key);
      // if we already have one, delete
      if (existing instanceof ImageEntry) {
         // Replacing an entry first deletes its file if that file was a temporary copy; files
         // passed in by the caller are not deleted.
         ImageEntry existingEntry = (ImageEntry) imageValues.remove(key);
         cleanup(existingEntry);
      }
      // A null file still keeps the key, mapped to null, so it stays listed by getImageKeys.
      if (file == null)
         imageValues.put(key, null);
      else
         imageValues.put(key, new ImageEntry(file, false));
   }

   /**
    * Opens a FileInputStream, stores the stream for later closing.
    * 
    * @param file the file.
    * 
    * @return the stream.
    * 
    * @throws FileNotFoundException the file could not be found.
    */
   private InputStream createAndRegisterStream(File file)
         throws FileNotFoundException {
      // The stream is opened before it is registered, so a FileNotFoundException leaves
      // openStreams unchanged.
      InputStream stream = new FileInputStream(file);

      // openStreams is transient; after deserialization it is null and is recreated here on
      // demand.
      if (openStreams == null) openStreams = new ArrayList();
      openStreams.add(stream);
      return stream;
   }

   /**
    * Adds the image stream, overriding any existing value. The image is stored
    * in a temporary file.
    * 
    * @param key the key under which the image is retrieved.
    * @param stream the stream.
    */
   public void setImage(String key, InputStream stream) {
      File file = null;
      try {
         if (imageValues == null) imageValues = new LinkedHashMap();
         String realKey = getRealKey(key);
         Object existing = imageValues.get(realKey);
         // if we already have one, delete
         if (existing instanceof ImageEntry) {
            // The old entry is removed and cleaned before the new copy is made, so if copying
            // fails the key is left absent rather than still holding the old image.
            ImageEntry existingEntry = (ImageEntry) imageValues.remove(realKey);
            cleanup(existingEntry);
         }

         if (stream != null) {
            // The stream's bytes go into a new temporary file marked temporary, so cleanup or a
            // later replacement deletes it.
            file = FileUtilities.createTempFile("dmi", "img");
            FileUtilities.storeToFile(stream, file);
            imageValues.put(realKey, new ImageEntry(file, true));
         } else
            imageValues.put(realKey, null);
      } catch (IOException e) {
         // A partly written temporary file is deleted before the failure is rethrown as
         // IllegalArgumentException.
         if (file != null) FileUtilities.delete(file);
         String msg = "Unable to add image with key:" + key + " IOException:"
               + e.getMessage();
         LOGGER.error(msg, e);
         throw new IllegalArgumentException(msg);
      }
   }

   /**
    * Gets all the keys of image data stored in this provider.
    * 
    * @return the set of keys under which image data can be accessed (may not
    *         have a non-null value)
    */
   public Set getImageKeys() {
      Set set = null;
      if (imageValues != null) set = Collections.unmodifiableSet(imageValues
            .keySet());
      return set;
   }

   /**
    * Gets the boolean value of the key.
    * 
    * @param key the key. This can be Null
    * @return true the if the boolean value is true, false otherwise.
    */
   public boolean getBoolean(String key) {
      if (key == null) return false;
      Boolean boolValue = null;
      key = getRealKey(key);
      if (booleanValues != null) boolValue = (Boolean) booleanValues.get(key);
      // A missing key reads as false just like a stored false; hasBooleanKey distinguishes them.
      return Boolean.TRUE.equals(boolValue);
   }

   /**
    * @see com.lanrarix.template.population.DataProvider#hasBooleanKey(java.lang.String)
    * 
    */
   public boolean hasBooleanKey(String key) {
      if (key == null) return false;
      key = getRealKey(key);
      if (booleanValues != null) {
         return booleanValues.containsKey(key);
      }
      return false;

   }

   /**
    * Sets the key's value as true.
    * 
    * @param key key under which the data is retrieved
    */
   public void setTrue(String key) {
      // Delegates to setBoolean, so the string "true" is stored as well.
      setBoolean(key, true);
   }

   
   /**
    * Sets the key's value as false.
    * 
    * @param key key under which the data is retrieved
    */
   public void setFalse(String key) {
      setBoolean(key, false);
   }
   
   /**
    * Set the boolean to the given value.
    * 
    * @param key This can be Null
    * @param value the Boolean
    */
   public void setBoolean(String key, boolean value) {
      // the boolean value is also stored as a string
      key = getRealKey(key);
      // The boolean is stored first, then its string form; setString sees "true" or "false" and
      // stores the same boolean again, keeping both maps consistent.
      setBooleanInternal(key, value);
      setString(key, Boolean.toString(value));
   }

   /**
    * Writes only the boolean map, so setString can call it without recursing back into setBoolean.
    */
   private void setBooleanInternal(String key, boolean value) {
      if (booleanValues == null) booleanValues = new LinkedHashMap();
      booleanValues.put(key, value ? Boolean.TRUE : Boolean.FALSE);
   }

   /**
    * Gets all the keys of boolean data stored in this provider.
    * 
    * @return the set of keys under which boolean data can be accessed (may not
    *         have a non-null value)
    */
   public Set getBooleanKeys() {
      Set set = null;
      if (booleanValues != null) set = Collections
            .unmodifiableSet(booleanValues.keySet());
      return set;
   }

   /**
    * Gets the number of data provider entries stored under the given key.
    * 
    * @param key the key
    * @return the number of items stored
    * @see com.lanrarix.template.population.DataProvider#getDataProviderCount(java.lang.String)
    */
   public int getDataProviderCount(String key) {
      // Null or unknown keys give 0; otherwise this is the size of the list built by
      // addDataProvider.
      if (key == null) return 0;
      key = getRealKey(key);
      List items = null;
      if (dataProviderValues != null) {
         items = (List) dataProviderValues.get(key);
      }
      int count = 0;
      if (items != null) {
         count = items.size();
      }
      return count;

   }

   /**
    * @see com.lanrarix.template.population.DataProvider#hasDataProviderKey(java.lang.String)
    * 
    */
   public boolean hasDataProviderKey(String key) {
      if (key == null) return false;
      key = getRealKey(key);
      if (dataProviderValues != null) {
         return dataProviderValues.containsKey(key);
      }
      return false;

   }

   /**
    * Gets the data provider.
    * 
    * @param key the key
    * @param indexLevel IMPORTANT - indexes must start at level zero
    * @return the data provider, null if not available
    * @see com.lanrarix.template.population.DataProvider#getDataProvider(java.lang.String,
    *      int)
    */
   public DataProvider getDataProvider(String key, int indexLevel) {
      if (key == null) return null;
      key = getRealKey(key);
      List items = null;
      // A negative index skips the lookup, so the result is null.
      if (dataProviderValues != null && indexLevel > -1) {
         items = (List) dataProviderValues.get(key);
      }
      DataProvider dp = null;
      if (items != null) {
         // Indexes are zero-based: after two addDataProvider calls under "row", index 1 returns
         // the second provider and index 2 returns null with only a trace message.
         if (indexLevel < items.size()) dp = (DataProvider) items.get(indexLevel);
         else if (LOGGER.isTraceEnabled()) LOGGER.trace("Reference an index that doesn't exist for key: " + key + "[" + indexLevel + "]");
      } else if (LOGGER.isTraceEnabled()) LOGGER.trace("Referencing a key that doesn't exist: " + key);
      return dp;
   }

   /**
    * Adds the data provider to a List stored under the key (starts at index 0).
    * 
    * @param key the key
    * @param dataProvider the nested dataProvider
    */
   public void addDataProvider(String key, DataProvider dataProvider) {
      if (dataProviderValues == null) dataProviderValues = new LinkedHashMap();

      // A key's list is created together with its first provider, so a stored list holds at least
      // one entry until removeDataProvider empties it and drops the key.
      List items = (List) dataProviderValues.get(getRealKey(key));
      if (items == null) {
         items = new ArrayList();
         items.add(dataProvider);
         dataProviderValues.put(getRealKey(key), items);
      } else
         items.add(dataProvider);
   }

   /**
    * Gets the set of keys under which data providers can be accessed.
    * 
    * @return the set of keys under which data providers can be accessed (may
    *         not have a non-null value)
    */
   public Set getDataProviderKeys() {
      Set set = null;
      if (dataProviderValues != null) set = Collections
            .unmodifiableSet(dataProviderValues.keySet());
      return set;

   }

   /**
    * Remove a data provider at the specified index. If there are no more data
    * providers at this level, the key is removed
    * 
    * @param key the key
    * @param indexLevel IMPORTANT - indexes must start at level zero
    */
   void removeDataProvider(String key, int indexLevel) {
      // Nothing can be removed before the first addDataProvider call.
      if (dataProviderValues == null) {
         return;
      }

      List items = (List) dataProviderValues.get(getRealKey(key));
      if (items != null) {
         // indexLevel must lie within the current list; List.remove shifts later providers down by
         // one index.
         items.remove(indexLevel);
         // Dropping the emptied list makes hasDataProviderKey false once the last provider is
         // gone.
         if (items.isEmpty()) dataProviderValues.remove(getRealKey(key));
      }
   }

   /**
    * Get the real key (ie ensure it is case sensitive or not)
    * 
    * @param key incoming key
    * @return real key
    */
   protected static String getRealKey(String key) {
      // Every accessor passes keys through here, so with case-insensitive keys "Name" and "NAME"
      // address one entry, and stored keys appear in lower case.
      return (CASE_SENSITIVE ? key : key.toLowerCase());
   }

   /**
    * Determines whether the data provider is empty. To be empty, the data
    * provider must have no string, image, boolean or data providers associated.
    * 
    * @return true for none of those indications; false otherwise.
    */
   boolean isEmpty() {
      // Keys mapped to null do not count: a provider whose only entries are null strings, booleans
      // or images is still empty.
      if (stringValues != null)
         for (Iterator it = stringValues.keySet().iterator(); it.hasNext();) {
            Object value = stringValues.get(it.next());
            if (value != null) return false;
         }
      if (booleanValues != null)
         for (Iterator it = booleanValues.keySet().iterator(); it.hasNext();) {
            Object value = booleanValues.get(it.next());
            if (value != null) return false;
         }
      if (imageValues != null)
         for (Iterator it = imageValues.keySet().iterator(); it.hasNext();) {
            Object value = imageValues.get(it.next());
            if (value != null) return false;
         }
      if (dataProviderValues != null)
         for (Iterator it = dataProviderValues.keySet().iterator(); it.hasNext();) {
            List values = (List) dataProviderValues.get(it.next());
            // Stored lists are never null, because addDataProvider always stores a list and
            // removeDataProvider drops a list once it empties.
            if (!values.isEmpty()) return false;
         }
      return true;
   }

   /**
    * Provide an overview of the state of this data provider.
    * 
    * @return the overview.
    * 
    * @see java.lang.Object#toString()
    */
   public String toString() {
      // toString gives the full nested dump, which can be long for deep provider trees.
      return toDebugString();
   }

   /**
    * Provide an overview of the state of this data provider.
    * 
    * @return the overview.
    */
   public String toDebugString() {
      return toDebugString(0);
   }

   /**
    * Provide an overview of the state of this data provider.
    * 
    * @param level the data provider nesting level.
    * 
    * @return the overview.
    */
   protected String toDebugString(int level) {
      // Nested output is always requested through this overload.
      return toDebugString(level, true);
   }

   /**
    * Provide an overview of the state of this data provider.
    * 
    * @param level the data provider nesting level.
    * @param nested true when we should also log nested data providers
    *           (DataProviders).
    * 
    * @return the overview.
    */
   protected String toDebugString(int level, boolean nested) {
      // The indent is three spaces plus two per nesting level, so lines at level 2 start with
      // seven spaces.
      StringBuffer buffer = new StringBuffer();
      buffer.append("   ");
      for (int index = 0; index < level; index++) {
         buffer.append("  ");
      }
      String prefix = buffer.toString();

      buffer = new StringBuffer();

      // Only the outermost call prints the header; nested calls use the same format one level
      // deeper.
      if (level == 0) buffer.append("--- MemoryDataProvider ---\n");

      if (stringValues != null)
         for (Iterator it = stringValues.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            String value = (String) stringValues.get(key);

            buffer.append(prefix);
            buffer.append("(String) ");
            // An empty key is printed as two quote marks so it stays visible.
            buffer.append("".equals(key) ? "\"\"" : key);
            buffer.append(": ");
            if (value == null)
               buffer.append("null");
            else
               buffer.append(value);
            buffer.append('\n');
         }

      if (booleanValues != null)
         for (Iterator it = booleanValues.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            Boolean value = (Boolean) booleanValues.get(key);

            buffer.append(prefix);
            buffer.append("(Boolean) ");
            buffer.append("".equals(key) ? "\"\"" : key);
            buffer.append(": ");
            if (value == null)
               buffer.append("null");
            else
               buffer.append(value);
            buffer.append("\n");
         }

      if (imageValues != null)
         for (Iterator it = imageValues.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            ImageEntry imageEntry = (ImageEntry) imageValues.get(key);
            File file = null;
            if (imageEntry != null) {
               file = imageEntry.getFile();
            }
            buffer.append(prefix);
            buffer.append("(File) ");
            buffer.append("".equals(key) ? "\"\"" : key);
            buffer.append(": ");
            if (file == null)
               buffer.append("null");
            else
               buffer.append(file.getPath());
            buffer.append("\n");
         }

      if (dataProviderValues != null)
         for (Iterator it = dataProviderValues.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            List values = (List) dataProviderValues.get(key);
            if (values == null || values.isEmpty()) {
               buffer.append(prefix);
               buffer.append("(DataProvider) ");
               buffer.append("".equals(key) ? "\"\"" : key);
               buffer.append("[" + 0 + "]: \n");
               buffer.append("<none>");
            } else {
               for (int index = 0; index < values.size(); index++) {
                  buffer.append(prefix);
                  buffer.append("(DataProvider) ");
                  buffer.append("".equals(key) ? "\"\"" : key);
                  buffer.append('[').append(index).append(']');
                  buffer.append(": \n");
                  // Each nested provider is rendered recursively at level + 1, which requires it
                  // to be a MemoryDataProvider.
                  buffer.append(((MemoryDataProvider) values.get(index))
                        .toDebugString(level + 1, nested));
               }
            }
         }

      return buffer.toString();
   }

   /**
    * Finalize.
    * 
    * @throws Throwable
    */
   protected void finalize() throws Throwable {
      // Finalization passes false, so nested providers are detached but not cleaned up from here.
      cleanup(false);
      super.finalize();
   }

   /**
    * @see com.lanrarix.template.population.Cleanable#cleanup()
    */
   public void cleanup() {
      // Explicit cleanup passes true and so cascades to nested Cleanable providers.
      cleanup(true);
   }

   /**
    * Deletes the file of the given image entry when it is temporary.
    */
   private static void cleanup(ImageEntry entry) {
      // Only files copied in from a stream are deleted; files passed to setImage(String, File)
      // belong to the caller.
      if (entry != null && entry.temporary)
         FileUtilities.delete(entry.getFile());

   }

   /**
    * Implementation of cleanup. The method also cleans up any internal
    * DataProviders (and their children) when requested.
    */
   private void cleanup(boolean cleanupData) {
      if (openStreams != null) {
         int size = openStreams.size();
         for (int x = 0; x < size; x++) {
            // Streams are closed before the image files are deleted, since getImage may have
            // opened streams on those files.
            FileUtilities.close((InputStream) openStreams.get(x));
         }
         openStreams = null;
      }

      if (imageValues != null) {
         Iterator values = imageValues.values().iterator();
         while (values.hasNext()) {
            cleanup((ImageEntry) values.next());
         }
      }

      // All maps are dropped, so the provider reads as empty afterwards and setters recreate maps
      // on demand.
      imageValues = null;
      stringValues = null;
      booleanValues = null;
      if (dataProviderValues != null) {
         if (cleanupData) {
            Iterator values = dataProviderValues.values().iterator();
            while (values.hasNext()) {
               List list = (List) values.next();
               int size = list.size();
               for (int x = 0; x < size; x++) {
                  DataProvider dataProvider = (DataProvider) list.get(x);
                  // A failure in one nested cleanup is swallowed, so the remaining providers are
                  // still cleaned.
                  try {
                     if (dataProvider instanceof Cleanable) {
                        ((Cleanable) dataProvider).cleanup();
                     }
                  } catch (Exception swallowMe) {
                  }
               }
            }
         }
         dataProviderValues = null;
      }
   }

   /**
    * Class ImageEntry.
    */
   private static class ImageEntry implements Serializable {

      /** The file. */
      private final File file;
      
      /** Whether this is temporary i.e. should be deleted. */
      private final boolean temporary;

      /**
       * Instantiates a new image entry.
       * 
       * @param file the file
       * @param temporary whether the file should be deleted on cleanup
       */
      public ImageEntry(File file, boolean temporary) {
         super();
         this.file = file;
         // This flag decides whether cleanup(ImageEntry) deletes the file.
         this.temporary = temporary;
      }

      /**
       * Gets the file.
       * 
       * @return the file
       */
      public File getFile() {
         return file;
      }
   }

   /**
    * Gives a pretty json.
    * 
    * @see com.lanrarix.template.population.DataProvider#toStringPretty()
    * 
    */
   public String toStringPretty() {
      try {
         // The provider is turned into JSON by JSONDataProvider, parsed back with org.json and
         // printed again with two-space indentation; on JSONException the error is logged and null
         // is returned.
         String jsonString = JSONDataProvider.toJSONString(this);
         JSONObject jsonObject = new JSONObject(jsonString);
         return jsonObject.toString(2);
      } catch (JSONException e) {
         LOGGER.error("Cannot fetch json data", e);
         return null;
      }
   }
}
