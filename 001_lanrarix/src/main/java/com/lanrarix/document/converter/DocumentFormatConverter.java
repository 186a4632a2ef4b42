/*
 * The contract the pool drives. convert does the work. A ConversionException flagged as a service
 * failure makes the pool call repair, and then shutdown if repair returns false. shutdown is also
 * called on every converter when the pool is released.
 */
package com.lanrarix.document.converter;

import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.util.EngineDetails;

/**
 * A converter the pool hands conversions to: it turns populated files into the formats an
 * instruction asks for.
 */
public interface DocumentFormatConverter {

    /**
     * Converts the collection: the first file, with the later ones inserted at their bookmarks.
     */
    BasicDocument convert(PopulatedFilesCollection collection, ConversionInstruction instruction,
            ConversionSettings settings) throws ConversionException;

    boolean isLocal();

    String getDescription();

    void kickTheTyres() throws ConversionException;

    EngineDetails getEngineDetails();

    /**
     * Replaces the converter's connection to its engine.
     *
     * @return true when the converter works again
     */
    boolean repair();

    /**
     * Ends the converter and its engine.
     */
    void shutdown();
}
