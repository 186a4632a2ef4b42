/*
 * Runs DocumentProcessor end to end against a template store in a temporary directory and a
 * converter pool sized through a system property. start() sets both properties before
 * initialising, records the converter count seen before SystemManager starts and stores the
 * invoice template. The ordered tests then share that store, the running engine and the static
 * fields, so order 2 must restart the system with one converter before the rendering tests.
 * Helpers write minimal ODT and DOCX zips, supply three JSON items, list zip entry names and
 * extract PDF text with the external pdftotext program.
 */
package com.lanrarix.document;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.SystemManager;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.template.store.StoreHelper;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.DMProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rendering through DocumentProcessor with the engine started by SystemManager: first with no
 * converter online, then with one LibreOffice converter for the rest of the tests (in order).
 * Field text comes out blank (the populator's class-signature check is not passed), so the
 * template's own words are what is checked.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DocumentProcessorTest {

    @TempDir
    static File dir;

    /**
     * Captured before SystemManager.initialise and checked in the order 2 test, after the pool has
     * been restarted.
     */
    static int countBeforeStart;
    static boolean onlineBeforeStart;

    static final TemplateIdentifier INVOICE = new TemplateIdentifier("invoice.odt");

    @BeforeAll
    static void start() throws Exception {
        System.setProperty(TemplateStoreFactory.PROPERTY_STORE_LOCATION, new File(dir, "store").getPath());
        System.setProperty(ConverterPool.PROPERTY_POOL_CONFIG_OVERRIDE, "0");
        DMProperties.initialise();
        countBeforeStart = DocumentProcessor.getOnlineConverterCount();
        onlineBeforeStart = DocumentProcessor.hasOnlineConverters();
        SystemManager.initialise();
        // The rs_items and es_items fields surround the "Row " paragraph; with three items the
        // order 3 test expects that paragraph three times.
        StoreHelper.storeTemplate(INVOICE, odt("invoice.odt", p("Invoice") + p(input("rs_items"))
                + p("Row " + input("name")) + p(input("es_items"))), TemplateStoreFactory.getStore());
    }

    @AfterAll
    static void release() throws Exception {
        SystemManager.release();
        assertFalse(SystemManager.isInitialized());
        // After release the count is -1 again, the same value seen before the system started.
        assertEquals(-1, DocumentProcessor.getOnlineConverterCount());
        System.clearProperty(TemplateStoreFactory.PROPERTY_STORE_LOCATION);
        System.clearProperty(ConverterPool.PROPERTY_POOL_CONFIG_OVERRIDE);
    }

    @Test
    @Order(1)
    void withNoConverterOnlineARenderFailsWithNoConvertersRunning() throws Exception {
        // With a pool size of 0 the started system reports 0 online converters, unlike the -1 seen
        // before start.
        assertEquals(0, DocumentProcessor.getOnlineConverterCount());
        ProcessingException pe = assertThrows(ProcessingException.class,
                () -> render(INVOICE, ConversionFormat.FORMAT_PDF));
        // The render wraps the failure, so the whole cause chain is searched rather than only the
        // top exception's type.
        assertTrue(causes(pe, NoConvertersRunningException.class), pe.toString());
        // a DOCX template needs a converter to be stored
        assertThrows(NoConvertersRunningException.class, () -> DocumentProcessor.renderDoc(docx("letter.docx"),
                new File(dir, "letter.pdf"), items()));
        // A failed render must not leave a result file behind.
        assertFalse(new File(dir, "letter.pdf").exists());
    }

    @Test
    @Order(2)
    void onlineConvertersAreCountedOnceTheSystemStarts() throws Exception {
        assertEquals(-1, countBeforeStart);
        assertFalse(onlineBeforeStart);
        SystemManager.release();
        // The override is set between release and initialise so the restarted pool starts one
        // converter; the loop waits up to 60 seconds, checking every 200 ms, for it to come
        // online.
        System.setProperty(ConverterPool.PROPERTY_POOL_CONFIG_OVERRIDE, "1");
        SystemManager.initialise();
        long end = System.currentTimeMillis() + 60000;
        while (!DocumentProcessor.hasOnlineConverters() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals(1, DocumentProcessor.getOnlineConverterCount());
        assertTrue(DocumentProcessor.hasOnlineConverters());
    }

    @Test
    @Order(3)
    void storedTemplateIsRenderedToEachFormat() throws Exception {
        byte[] pdf = render(INVOICE, ConversionFormat.FORMAT_PDF);
        String text = pdfText(pdf);
        assertTrue(text.contains("Invoice"), text);
        // Splitting on "Row" and subtracting one counts the occurrences as long as the text does
        // not end with "Row", because split drops trailing empty parts.
        assertEquals(3, text.split("Row").length - 1, text);
        assertTrue(entries(render(INVOICE, ConversionFormat.FORMAT_DOCX)).contains("word/document.xml"));
        byte[] doc = render(INVOICE, ConversionFormat.FORMAT_WORD);
        // The Word output is checked only by its first four bytes.
        assertArrayEquals(new byte[] {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0}, java.util.Arrays.copyOf(doc, 4));
        // An ODT package starts with its uncompressed mimetype entry, so the media type is
        // readable in the raw bytes.
        assertTrue(new String(render(INVOICE, ConversionFormat.FORMAT_ODT), UTF_8)
                .contains("application/vnd.oasis.opendocument.text"));
        String txt = new String(render(INVOICE, ConversionFormat.FORMAT_TEXT), UTF_8);
        // Rows must read "Row" but never "Row a", confirming that the name field comes out blank.
        assertTrue(txt.contains("Invoice") && txt.split("Row").length - 1 == 3 && !txt.contains("Row a"), txt);
        assertTrue(new String(render(INVOICE, ConversionFormat.FORMAT_HTML), UTF_8).toLowerCase().contains("<html"));
    }

    @Test
    @Order(4)
    void severalFormatsComeAsOneZip() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Two formats in one instruction produce a zip whose entries are the output name with each
        // format's extension; the set ignores entry order.
        DocumentRenderResult result = DocumentProcessor.renderDoc(INVOICE, items(),
                instruction("out", ConversionFormat.FORMAT_PDF, ConversionFormat.FORMAT_ODT), out);
        assertTrue(result.isZipped());
        assertEquals(Set.of("out.pdf", "out.odt"), new HashSet<>(entries(out.toByteArray())));
    }

    @Test
    @Order(5)
    void templateFileIsRenderedToResultFile() throws Exception {
        File template = odt("memo.odt", p("Memo text"));
        File result = new File(dir, "out/memo.txt");
        // No format is passed here; the test expects text in a .txt result placed in a directory
        // that does not exist beforehand.
        DocumentProcessor.renderDoc(template, result, items());
        assertTrue(new String(Files.readAllBytes(result.toPath()), UTF_8).contains("Memo text"));
    }

    @Test
    @Order(6)
    void staticPdfIsStreamedAsItIsAndCoordinatorGroupsComeAsZip() throws Exception {
        byte[] pdf = render(INVOICE, ConversionFormat.FORMAT_PDF);
        File pdfFile = new File(dir, "static.pdf");
        Files.write(pdfFile.toPath(), pdf);
        TemplateIdentifier staticPdf = new TemplateIdentifier("static.pdf");
        StoreHelper.storeTemplate(staticPdf, pdfFile, TemplateStoreFactory.getStore());
        // A stored PDF template comes back byte for byte, and asking it for any other format fails
        // with a message containing "Only PDF".
        assertArrayEquals(pdf, render(staticPdf, ConversionFormat.FORMAT_PDF));
        ProcessingException pe = assertThrows(ProcessingException.class,
                () -> render(staticPdf, ConversionFormat.FORMAT_ODT));
        assertTrue(pe.getMessage().contains("Only PDF"), pe.getMessage());

        for (String part : new String[] {"partA.odt", "partB.odt"}) {
            StoreHelper.storeTemplate(new TemplateIdentifier(part), odt(part, p("Text of " + part)),
                    TemplateStoreFactory.getStore());
        }
        TemplateIdentifier coordinator = new TemplateIdentifier("coordinator.odt");
        // The "coordinator:" field and two "ref:" fields naming stored parts make the render a
        // group, returned as a zip whose entries, in this order, are the output name and the same
        // name with "_1".
        StoreHelper.storeTemplate(coordinator, odt("coordinator.odt", p(input("coordinator:"))
                + p(input("ref:partA.odt")) + p(input("ref:partB.odt"))), TemplateStoreFactory.getStore());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DocumentRenderResult result = DocumentProcessor.renderDoc(coordinator, items(),
                instruction("group", ConversionFormat.FORMAT_TEXT), out);
        assertTrue(result.isZipped());
        assertEquals(List.of("group.txt", "group_1.txt"), entries(out.toByteArray()));
    }

    @Test
    @Order(7)
    void templateNotStoredIsNotFound() {
        // An unknown template surfaces as TemplateNotFoundException itself, not wrapped in
        // ProcessingException.
        assertThrows(TemplateNotFoundException.class, () -> render(new TemplateIdentifier("missing.odt"),
                ConversionFormat.FORMAT_PDF));
    }

    @Test
    @Order(8)
    void aConversionThatFailsForTheServiceIsRetried() throws Exception {
        List<String> retries = new ArrayList<>();
        // Collects only log records whose message starts with "Retrying document", so the test can
        // count the retries DocumentProcessor logs.
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                if (r.getMessage().startsWith("Retrying document")) {
                    retries.add(r.getMessage());
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger log = Logger.getLogger(DocumentProcessor.class.getName());
        log.addHandler(handler);
        try {
            // the office dies: the first attempt fails, the pool replaces the office, the retry works
            ProcessHandle.current().descendants().filter(p -> p.info().command().orElse("").endsWith("soffice.bin"))
                    .forEach(ProcessHandle::destroyForcibly);
            // Comparing the whole list requires exactly one retry, at attempt number 1; no retry
            // or a second one fails the test.
            assertTrue(pdfText(render(INVOICE, ConversionFormat.FORMAT_PDF)).contains("Invoice"));
            assertEquals(List.of("Retrying document: attempt number 1"), retries);
        } finally {
            // The handler is removed even on failure so it stops collecting from the shared
            // logger.
            log.removeHandler(handler);
        }
    }

    // ---------------------------------------------------------------------------------------

    static DataProvider items() throws Exception {
        // Three items named a, b and c: the row count of 3 checked by the rendering tests comes
        // from here.
        return new DataProviderBuilder().addJSONString(
                "{\"items\":[{\"name\":\"a\"},{\"name\":\"b\"},{\"name\":\"c\"}]}").getDataProvider();
    }

    static ConversionInstruction instruction(String name, ConversionFormat... formats) {
        ConversionInstruction ci = new ConversionInstruction();
        ci.setConversionFormats(formats);
        ci.setOutputFileName(name);
        return ci;
    }

    static byte[] render(TemplateIdentifier ti, ConversionFormat format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DocumentRenderResult result = DocumentProcessor.renderDoc(ti, items(), instruction("r", format), out);
        // Every render also checks that the result's reported length equals the bytes actually
        // written.
        assertEquals(out.size(), result.getLength());
        return out.toByteArray();
    }

    static boolean causes(Throwable t, Class<?> type) {
        // Starts with t itself, so a matching top exception also counts.
        for (; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return true;
            }
        }
        return false;
    }

    static String pdfText(byte[] pdf) throws Exception {
        File file = File.createTempFile("doc", ".pdf", dir);
        Files.write(file.toPath(), pdf);
        Process p = new ProcessBuilder("pdftotext", file.getPath(), "-").start();
        // Standard output is read fully before waitFor so a large output cannot block the child on
        // a full pipe; the exit code is not checked.
        String text = new String(p.getInputStream().readAllBytes(), UTF_8);
        p.waitFor();
        return text;
    }

    static List<String> entries(byte[] zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }

    static String p(String text) {
        return "<text:p>" + text + "</text:p>";
    }

    static String input(String field) {
        // The field name serves as both the description attribute and the displayed text.
        return "<text:text-input text:description=\"" + field + "\">" + field + "</text:text-input>";
    }

    /**
     * Namespace declarations and the office version added to the root element of content.xml and
     * styles.xml.
     */
    static final String NS = " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
            + " xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\""
            + " xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\""
            + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.3\"";

    static File odt(String name, String body) throws IOException {
        // The mimetype entry comes first, followed by content, styles and a manifest listing both
        // XML files; every entry uses the stream's default compression.
        return zip(name, "mimetype", "application/vnd.oasis.opendocument.text",
                "content.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content" + NS
                        + "><office:automatic-styles/><office:body><office:text>" + body
                        + "</office:text></office:body></office:document-content>",
                "styles.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-styles" + NS
                        + "><office:styles/></office:document-styles>",
                "META-INF/manifest.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><manifest:manifest"
                        + " xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\">"
                        + "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type="
                        + "\"application/vnd.oasis.opendocument.text\"/>" + fileEntry("content.xml")
                        + fileEntry("styles.xml") + "</manifest:manifest>");
    }

    static String fileEntry(String path) {
        return "<manifest:file-entry manifest:full-path=\"" + path + "\" manifest:media-type=\"text/xml\"/>";
    }

    static File docx(String name) throws IOException {
        // Holds only word/document.xml; it is used only in the order 1 test, where rendering it
        // must fail for lack of a converter.
        return zip(name, "word/document.xml", "<w:document xmlns:w=\"http://schemas.openxmlformats.org/"
                + "wordprocessingml/2006/main\"><w:body><w:p><w:r><w:t>Letter</w:t></w:r></w:p></w:body></w:document>");
    }

    static File zip(String name, String... entries) throws IOException {
        File file = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
            // Arguments alternate entry name and content, so an odd count fails on entries[i + 1];
            // the file goes into the temporary directory under the given name, replacing any
            // earlier file.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(UTF_8));
                zip.closeEntry();
            }
        }
        return file;
    }
}
