/*
 * Exercises ConverterPool directly with real office processes, the ordered tests sharing one pool
 * and one temporary directory. The pool starts with two converters and serves conversions and
 * bookmark joins. It also carries sensitivity labels into DOCX output. It is then restarted with
 * zero converters, tried with a bad location and restarted with one, and that last converter is
 * killed and then suspended to check replacement. Conversions go through helpers that build a
 * minimal ODT, read the result and always clean it up; office processes are found among this JVM's
 * descendants by command name.
 */
package com.lanrarix.document.converter.pool;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.ConversionSettings;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.util.FileUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The converter pool with real LibreOffice processes: start, conversions, joins at bookmarks, a
 * dead and a hung office, shutdown. The tests run in order on one pool.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConverterPoolTest {

    @TempDir
    static File dir;

    @BeforeAll
    static void startPool() throws Exception {
        // Releasing first means initialise starts fresh with the size set on the next line instead
        // of finding a running pool.
        ConverterPool.release(); // a pool another test left running
        System.setProperty(ConverterPool.PROPERTY_POOL_CONFIG_OVERRIDE, "2");
        ConverterPool.initialise();
        awaitOnline(2);
    }

    @AfterAll
    static void stopPool() {
        ConverterPool.release();
        System.clearProperty(ConverterPool.PROPERTY_POOL_CONFIG_OVERRIDE);
        // Cleared again in case the order 6 test failed before clearing it itself.
        System.clearProperty("lanrarix.openoffice.location");
    }

    @Test
    @Order(1)
    void poolStartsTheConfiguredOfficesAndReportsThemOnline() throws Exception {
        assertEquals(2, ConverterPool.getOnlineConverterCount(null));
        assertEquals(2, offices().size());
        assertTrue(ConverterPool.getConverterVersion().startsWith("7."), ConverterPool.getConverterVersion());
        // Counts are queried with null; a pool named "other" is rejected with
        // ConverterPoolException.
        assertThrows(ConverterPoolException.class, () -> ConverterPool.getOnlineConverterCount("other"));
    }

    @Test
    @Order(4)
    void laterFilesAreInsertedAtTheirBookmarks() throws Exception {
        PopulatedFilesCollection files = files(odt("main.odt", "<text:p>Before</text:p><text:p><text:bookmark text:name=\"sub1\"/></text:p><text:p>After</text:p>"));
        // The part is added under the bookmark name "sub1" and its text must appear between
        // "Before" and "After"; (?s) lets .* cross line breaks.
        files.add("sub1", odt("sub.odt", "<text:p>Inserted part</text:p>"), true, null, null, null);
        String text = new String(result(ConverterPool.convert(files, instruction(ConversionFormat.FORMAT_TEXT), new ConversionSettings())), UTF_8);
        assertTrue(text.matches("(?s)Before\n.*Inserted part\n.*After\n"), text);

        // a bookmark the document lacks fails the document, not the office: nothing is repaired
        PopulatedFilesCollection bad = files(odt("main2.odt", "<text:p>Before</text:p>"));
        bad.add("missing", odt("sub2.odt", "<text:p>Part</text:p>"), true, null, null, null);
        ConversionException e = assertThrows(ConversionException.class, () -> convert(bad, ConversionFormat.FORMAT_PDF));
        assertFalse(e.isDueToServiceFailure(), e.getMessage());
        assertEquals(2, ConverterPool.getOnlineConverterCount(null));
    }

    @Test
    @Order(5)
    void sensitivityLabelsOfADocxTemplateReachTheDocxOutput() throws Exception {
        File docx = write("labelled.docx", convert(ConversionFormat.FORMAT_DOCX));
        // The DOCX made from the report gets a custom properties part with a label property and a
        // docMetadata/LabelInfo.xml part, both added to the existing file.
        FileUtilities.addToZip(docx, "docProps/custom.xml", new ByteArrayInputStream(("<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/custom-properties\""
                + " xmlns:vt=\"http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes\"><property fmtid=\"{D5CDD505-2E9C-101B-9397-08002B2CF9AE}\" pid=\"2\""
                + " name=\"MSIP_Label_42_Enabled\"><vt:lpwstr>true</vt:lpwstr></property></Properties>").getBytes(UTF_8)));
        FileUtilities.addToZip(docx, "docMetadata/LabelInfo.xml", new ByteArrayInputStream("<clbl:labelList xmlns:clbl=\"x\"/>".getBytes(UTF_8)));
        PopulatedFilesCollection template = new PopulatedFilesCollection();
        // The labelled DOCX is the template for an ODT conversion using the same settings as the
        // later DOCX conversion; the two labels read from it are still available after cleanup.
        template.add(null, docx, true, true, null, null, null, null);
        ConversionSettings extract = new ConversionSettings(false, true, false);
        BasicDocument odt = ConverterPool.convert(template, instruction(ConversionFormat.FORMAT_ODT), extract);
        odt.cleanup();
        assertEquals(2, odt.getSensitivityLabelInfo().getSensitivityLabels().length);

        PopulatedFilesCollection populated = files(odt("populated.odt", REPORT));
        // The labels are attached to the populated ODT, and the DOCX produced from it must contain
        // both parts, list LabelInfo.xml in the content types and reference custom.xml from the
        // package relationships.
        populated.getFiles()[0].setSensitivityLabelInfo(odt.getSensitivityLabelInfo());
        byte[] out = result(ConverterPool.convert(populated, instruction(ConversionFormat.FORMAT_DOCX), extract));
        assertTrue(entry(out, "docProps/custom.xml").contains("name=\"MSIP_Label_42_Enabled\""));
        assertTrue(entry(out, "docMetadata/LabelInfo.xml").contains("labelList"));
        assertTrue(entry(out, "[Content_Types].xml").contains("PartName=\"/docMetadata/LabelInfo.xml\""));
        assertTrue(entry(out, "_rels/.rels").contains("Target=\"docProps/custom.xml\""));
    }

    @Test
    @Order(6)
    void shuttingDownEndsTheOfficesAndAPoolWithoutOfficesRefuses() throws Exception {
        ConverterPool.release();
        // After release no office process is alive, and asking for a count throws.
        assertTrue(offices().isEmpty());
        assertThrows(ConverterPoolException.class, () -> ConverterPool.getOnlineConverterCount(null));

        System.setProperty(ConverterPool.PROPERTY_POOL_CONFIG_OVERRIDE, "0");
        ConverterPool.initialise();
        // A pool of size 0 initialises without error but refuses conversions with
        // NoConvertersRunningException.
        assertThrows(NoConvertersRunningException.class, () -> convert(ConversionFormat.FORMAT_PDF));
        ConverterPool.release();

        System.setProperty("lanrarix.openoffice.location", dir.getPath());
        // Pointing the office location at the temporary directory, which holds no office, makes
        // initialise fail; the property is cleared at once so the next start uses the normal
        // location.
        assertThrows(ConverterPoolException.class, ConverterPool::initialise);
        System.clearProperty("lanrarix.openoffice.location");

        System.setProperty(ConverterPool.PROPERTY_POOL_CONFIG_OVERRIDE, "1");
        ConverterPool.initialise();
        // The single converter started here is the one the order 7 and 8 tests kill and suspend.
        awaitOnline(1);
    }

    @Test
    @Order(7)
    void aDeadOfficeIsReplacedAndLaterConversionsWork() throws Exception {
        offices().forEach(ProcessHandle::destroyForcibly);
        // The first conversion after the kill fails as a service failure; the next one succeeds,
        // and exactly one office is running again.
        ConversionException e = assertThrows(ConversionException.class, () -> convert(ConversionFormat.FORMAT_PDF));
        assertTrue(e.isDueToServiceFailure(), e.getMessage());
        assertTrue(pdfText(convert(ConversionFormat.FORMAT_PDF)).contains("Quarterly report"));
        assertEquals(1, offices().size());
    }

    @Test
    @Order(8)
    void aHungOfficeTimesOutAndIsReplaced() throws Exception {
        // surefire sets lanrarix.converter.timeout.after for the engine's tests
        for (ProcessHandle office : offices()) {
            // kill -STOP suspends the process without ending it, so the office stops answering
            // while still alive; this needs a Unix kill command.
            new ProcessBuilder("kill", "-STOP", String.valueOf(office.pid())).start().waitFor();
        }
        ConversionException e = assertThrows(ConversionException.class, () -> convert(ConversionFormat.FORMAT_PDF));
        // The suspended office fails the conversion with a "took too long" service failure, after
        // which a new conversion succeeds with one converter online.
        assertTrue(e.isDueToServiceFailure() && e.getMessage().contains("took too long"), e.getMessage());
        assertTrue(pdfText(convert(ConversionFormat.FORMAT_PDF)).contains("Quarterly report"));
        assertEquals(1, ConverterPool.getOnlineConverterCount(null));
    }

    // ---------------------------------------------------------------------------------------

    private static final String REPORT = "<text:p>Quarterly report</text:p><text:p>Second line</text:p>";

    private static void awaitOnline(int count) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // Polls every 100 ms for up to 60 seconds, then asserts the exact count, so too many
        // converters fail the check as well as too few.
        while (ConverterPool.getOnlineConverterCount(null) < count && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(count, ConverterPool.getOnlineConverterCount(null));
    }

    /** The office programs this JVM started (soffice.bin, children of the soffice launcher). */
    private static List<ProcessHandle> offices() {
        // Only live processes whose command ends in soffice.bin are counted.
        return ProcessHandle.current().descendants().filter(p -> p.isAlive()
                && p.info().command().orElse("").endsWith("soffice.bin")).collect(Collectors.toList());
    }

    private static ConversionInstruction instruction(ConversionFormat... formats) {
        ConversionInstruction ci = new ConversionInstruction();
        ci.setConversionFormats(formats);
        ci.setOutputFileName("result");
        return ci;
    }

    private static byte[] convert(ConversionFormat format) throws Exception {
        // Converts a freshly written report.odt holding REPORT to the given format with default
        // settings.
        return convert(files(odt("report.odt", REPORT)), format);
    }

    private static byte[] convert(PopulatedFilesCollection files, ConversionFormat format) throws Exception {
        return result(ConverterPool.convert(files, instruction(format), new ConversionSettings()));
    }

    private static byte[] result(BasicDocument doc) throws IOException {
        // The document is cleaned up in finally, so it is released even when reading fails.
        try (InputStream in = doc.getInputStream()) {
            return in.readAllBytes();
        } finally {
            doc.cleanup();
        }
    }

    private static PopulatedFilesCollection files(File first) {
        PopulatedFilesCollection files = new PopulatedFilesCollection();
        // The main file is added with a null first argument; inserted parts pass their bookmark
        // name there instead.
        files.add(null, first, true, null, null, null);
        return files;
    }

    private static File write(String name, byte[] content) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), content);
        return f;
    }

    private static String entry(byte[] zip, String name) throws IOException {
        // Each call overwrites entry.zip, and a name missing from the archive makes getInputStream
        // throw NullPointerException rather than return null.
        try (ZipFile z = new ZipFile(write("entry.zip", zip))) {
            return new String(z.getInputStream(z.getEntry(name)).readAllBytes(), UTF_8);
        }
    }

    private static String pdfText(byte[] pdf) throws Exception {
        // Checks the "%PDF" header first, and later that pdftotext exits with 0.
        assertEquals("%PDF", new String(pdf, 0, 4, UTF_8));
        Process p = new ProcessBuilder("pdftotext", write("out.pdf", pdf).getPath(), "-").start();
        String text = new String(p.getInputStream().readAllBytes(), UTF_8);
        assertEquals(0, p.waitFor());
        return text;
    }

    /** A minimal ODT: the stored mimetype, a manifest and the content with the given body. */
    static File odt(String name, String body) throws IOException {
        File f = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            byte[] mimetype = "application/vnd.oasis.opendocument.text".getBytes(UTF_8);
            ZipEntry e = new ZipEntry("mimetype");
            // ZipOutputStream needs the size and CRC set before a STORED entry is put; the
            // mimetype goes first and uncompressed, as ODF packages expect.
            e.setMethod(ZipEntry.STORED);
            e.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            e.setCrc(crc.getValue());
            zip.putNextEntry(e);
            zip.write(mimetype);
            zip.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
            zip.write(("<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">"
                    + "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>"
                    + "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/></manifest:manifest>").getBytes(UTF_8));
            zip.putNextEntry(new ZipEntry("content.xml"));
            zip.write(("<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
                    + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\">"
                    + "<office:body><office:text>" + body + "</office:text></office:body></office:document-content>").getBytes(UTF_8));
        }
        return f;
    }
}
