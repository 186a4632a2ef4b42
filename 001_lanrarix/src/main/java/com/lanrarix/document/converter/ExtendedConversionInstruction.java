/*
 * Extends ConversionInstruction with one boolean, read through
 * getForceInternalConverterForDocXTemplates, which starts false.
 */
package com.lanrarix.document.converter;

/**
 * A conversion instruction that can force the internal (office) converter for DOCX templates when
 * the external DOCX converter is configured.
 */
public class ExtendedConversionInstruction extends ConversionInstruction {

    private boolean forceInternalConverterForDocXTemplates;

    public boolean getForceInternalConverterForDocXTemplates() {
        return forceInternalConverterForDocXTemplates;
    }
}
