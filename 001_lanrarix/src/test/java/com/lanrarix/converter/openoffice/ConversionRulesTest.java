package com.lanrarix.converter.openoffice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.util.DMProperties;

import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The naming rules the conversions rest on: office pipe names, output formats and file names.
 */
class ConversionRulesTest {

    private static final String PREFIX = "lanrarix.openoffice.bootstrap.random.pipe.prefix";

    @AfterEach
    void clearPrefix() {
        System.clearProperty(PREFIX);
    }

    @Test
    void pipeNamesHaveA24CharacterFormAndFallBackToTheDefaultPrefix() {
        if (!DMProperties.isInitialised()) {
            DMProperties.initialise();
        }
        String[][] cases = { { "lanrarix", "lanrarix" }, { "a.b-c_", "a.b-c_" }, { "ab", "pipe_" },
                { "elevenchars", "pipe_" }, { "bad/one", "pipe_" }, { "", "pipe_" } };
        for (String[] c : cases) {
            System.setProperty(PREFIX, c[0]);
            String name = BootstrapOpenOfficeConnection.getUniquePipeDirString(new Random(7));
            assertEquals(24, name.length(), name);
            assertTrue(name.matches(java.util.regex.Pattern.quote(c[1]) + "\\d+"), name);
        }
    }

    @Test
    void formatsAreFoundByExtensionAndNameTheOutput() {
        assertEquals(ConversionFormat.FORMAT_WORD, ConversionFormat.getFormatForFileName("Report.DOC"));
        assertEquals(ConversionFormat.FORMAT_TEXT, ConversionFormat.getFormat("txt"));
        assertNull(ConversionFormat.getFormatForFileName("report"));
        assertTrue(ConversionFormat.hasCorrectExtension("a.Pdf", ConversionFormat.FORMAT_PDF));
        assertFalse(ConversionFormat.hasCorrectExtension("a.pdf.doc", ConversionFormat.FORMAT_PDF));

        ConversionInstruction ci = new ConversionInstruction();
        ci.setOutputFileName("report");
        ci.setConversionFormats(new ConversionFormat[] { ConversionFormat.FORMAT_PDF });
        assertFalse(ci.producesZippedDocument());
        assertEquals("report.pdf", ci.getOutputFileNameWithFormats());
        ci = new ConversionInstruction(ci);
        ci.setConversionFormats(new ConversionFormat[] { ConversionFormat.FORMAT_PDF, ConversionFormat.FORMAT_HTML });
        assertTrue(ci.producesZippedDocument());
    }
}
