/*
 * Checks the pipe names built by BootstrapOpenOfficeConnection.getUniquePipeDirString for each
 * configured prefix: every name must be 24 characters, the kept or fallback prefix followed only
 * by digits, and the property is cleared after each test.
 */
package com.lanrarix.converter.openoffice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.util.DMProperties;

import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The naming rules the conversions rest on: office pipe names.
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
        // Each pair is a configured prefix and the prefix expected in the name: prefixes of 6 and
        // 8 letters, dots, hyphens and underscores are kept, while 2 or 11 characters, a slash or
        // an empty value fall back to "pipe_", which is then followed by 19 digits.
        String[][] cases = { { "lanrarix", "lanrarix" }, { "a.b-c_", "a.b-c_" }, { "ab", "pipe_" },
                { "elevenchars", "pipe_" }, { "bad/one", "pipe_" }, { "", "pipe_" } };
        for (String[] c : cases) {
            System.setProperty(PREFIX, c[0]);
            String name = BootstrapOpenOfficeConnection.getUniquePipeDirString(new Random(7));
            assertEquals(24, name.length(), name);
            assertTrue(name.matches(java.util.regex.Pattern.quote(c[1]) + "\\d+"), name);
        }
    }
}
