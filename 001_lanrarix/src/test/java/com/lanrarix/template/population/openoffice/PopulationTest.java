/*
 * Builds small OpenDocument text templates on disk, runs them through the engine's ODF analyser
 * and populator, and checks the text that comes out. template() writes content, styles and
 * manifest XML, plus a zip holding only the mimetype, into the shared directory. It analyses them
 * with "<<" and ">>" as delimiters and wraps the analysis and the file set in a SimpleTemplate.
 * run() passes that template and a data provider to the populator chosen by PopulatorFactory and
 * asserts that the task finished; body() and entry() then unzip the result and cut out the
 * office:text part. Tests build bodies with p() and f() and compare words() of the output, so
 * markup differences don't count but word order does.
 */
package com.lanrarix.template.population.openoffice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.template.SimpleTemplate;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.template.population.PopulationTask;
import com.lanrarix.template.population.PopulatorFactory;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.template.store.openoffice.ODFAnalyzingStore;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.MultiInputStreamBuilder;
import com.lanrarix.util.properties.SimplePropertiesProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Populates templates analysed by the engine's own analyser. Field text comes out blank (the
 * class-signature check of the populator is not passed), so what is checked is the template text
 * around the fields: which sections are written, how often and in what order.
 */
class PopulationTest {

    /**
     * Namespace declarations placed on both generated root elements, so that every prefix the
     * bodies use (office, text, table, style, fo, draw, xlink) resolves; the svg prefix is
     * declared locally on the one frame that needs it.
     */
    private static final String NS = "xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
            + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
            + " xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\""
            + " xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\""
            + " xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\""
            + " xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\""
            + " xmlns:xlink=\"http://www.w3.org/1999/xlink\" office:version=\"1.2\"";

    /**
     * Static, so JUnit injects one directory for the whole class; every template, zip and image
     * file of every test is created in it.
     */
    @TempDir
    static File dir;

    @BeforeAll
    static void properties() {
        // Runs once, before any template is analysed or populated.
        DMProperties.initialise();
    }

    /**
     * For example, p("Head") gives <text:p text:style-name="Standard">Head</text:p>, which words()
     * later reduces back to "Head".
     */
    static String p(String text) {
        return "<text:p text:style-name=\"Standard\">" + text + "</text:p>";
    }

    /** A plain-text field as the server's default delimiters mark it. */
    static String f(String field) {
        // Written as entities because the string goes straight into XML text; once parsed, they
        // read as the "<<" and ">>" delimiters that template() gives the analyser.
        return "&lt;&lt;" + field + "&gt;&gt;";
    }

    static File write(String name, String text) throws Exception {
        // createTempFile gives each call a unique name, so template() can run several times in one
        // test, as the sub-template test does, without one call's files overwriting another's.
        File file = File.createTempFile(name, ".xml", dir);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** The template (analysed by the engine) of the body given. */
    static SimpleTemplate template(String body) throws Exception {
        // The body goes inside office:text, which body() later cuts out again from the populated
        // content.xml.
        File content = write("content", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content " + NS
                + "><office:automatic-styles/><office:body><office:text>" + body
                + "</office:text></office:body></office:document-content>");
        File styles = write("styles", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-styles " + NS
                + "><office:styles/></office:document-styles>");
        File manifest = write("manifest", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><manifest:manifest"
                + " xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\"><manifest:file-entry"
                + " manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>"
                + "</manifest:manifest>");
        // This zip holds only the mimetype entry and is passed to ExplodedFileSet next to the
        // three XML files.
        File rest = File.createTempFile("rest", ".zip", dir);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(rest))) {
            zip.putNextEntry(new ZipEntry("mimetype"));
            zip.write("application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.US_ASCII));
        }
        ODFAnalyzingStore.ExplodedFileSet set = new ODFAnalyzingStore.ExplodedFileSet(dir,
                new File[] { content, styles, manifest }, rest, null, null);
        // The delimiters here must match the entities that f() writes, or no field would be found.
        TemplateAnalysis analysis = new ODFAnalyzingStore(null).analyze(set, false, "<<", ">>", null, false,
                new SimplePropertiesProvider());
        SimpleTemplate template = new SimpleTemplate();
        template.setId(new TemplateIdentifier("t.odt"));
        template.setAnalysis(analysis);
        // run() hands this stream to the PopulationTask, so the populated document is assembled
        // from this same file set.
        template.setInputStream(new MultiInputStreamBuilder(set.getFiles()));
        return template;
    }

    /** The populated body (office:text) of a template whose body is given, or the task's failure. */
    static String populate(String body, DataProvider data) throws Exception {
        // Takes the first populated file. Because errorsFatal is false, a failed task stops the
        // test inside run() rather than returning.
        return body(run(template(body), data, null, false), 0);
    }

    static PopulationTask run(SimpleTemplate template, DataProvider data, TemplateStore store, boolean errorsFatal)
            throws Exception {
        // errorsFatal decides whether a field error fails the task; store is what "ref:" fields
        // are resolved through.
        PopulationTask task = new PopulationTask(template.getInputStream(), null, template, data, null, errorsFatal,
                store, null, null, null, false, null);
        // isComplete is asserted right after this call, so the test relies on the task having
        // finished by the time addTask returns.
        PopulatorFactory.getPopulator(template, data).addTask(task);
        assertTrue(task.isComplete());
        // With errorsFatal false, a failure ends the test here with the task's message; with true,
        // the caller checks the failure itself.
        assertTrue(errorsFatal || !task.hasFailed(), task.getFailureMessage());
        return task;
    }

    static String body(PopulationTask task, int file) throws Exception {
        String xml = entry(task.getPopulatedFilesCollection().getFiles()[file].getFile(), "content.xml");
        // 13 is the length of "<office:text>", so the substring starts just after the opening tag
        // and stops before the closing one.
        return xml.substring(xml.indexOf("<office:text>") + 13, xml.indexOf("</office:text>"));
    }

    static String entry(File odt, String name) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(odt))) {
            // Scans entries in order until the named one is found; null means no entry has that
            // name, which the image test uses to check that a picture was stored.
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if (e.getName().equals(name)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Copies only the current entry, because ZipInputStream reports end of stream
                    // at the end of each entry.
                    zip.transferTo(out);
                    return out.toString("UTF-8");
                }
            }
        }
        return null;
    }

    static DataProvider json(String json) throws Exception {
        return new DataProviderBuilder().addJSONString(json).getDataProvider();
    }

    /** The template's own words left in the output, in order. */
    static String words(String xml) {
        // Every tag becomes a space and whitespace runs collapse. For example,
        // "<text:p>Item</text:p><text:p>big</text:p>" becomes "Item big". Entities such as &lt;
        // are left as they are.
        return xml.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    @Test
    void populatesRepeatsConditionsAndBreaks() throws Exception {
        // Trace: sorting descending by n gives 3, 2, 1, and "big" follows only items with n above
        // 1. After the loop, paid is false, so the else branch writes DUE once. The page break
        // leaves no word, and field values are blank, giving "Head Item big Item big Item DUE
        // End".
        String out = populate(p("Head") + p(f("rs_items:sort(DESC,n)")) + p("Item" + f("n")) + p(f("cs_{n > 1}"))
                + p("big") + p(f("es_")) + p(f("es_")) + p(f("cs_{paid}")) + p("PAID") + p(f("else"))
                + p("DUE") + p(f("es_")) + p(f("pageBreak")) + p("End"),
                json("{\"items\":[{\"n\":\"1\"},{\"n\":\"3\"},{\"n\":\"2\"}],\"paid\":false}"));
        assertEquals("Head Item big Item big Item DUE End", words(out));
        assertTrue(out.contains("DMPageBreakAfter"), out);
        // No field delimiter survives population.
        assertFalse(out.contains("&lt;&lt;"), out);
        // The two JSON dates are fourteen days apart, so dateDiff in weeks gives 2, the condition
        // holds, and the paragraph inside it is kept.
        assertEquals("2 weeks", words(populate(p(f("cs_{dateDiff(from, to, 'weeks', 'yyyy-MM-dd') == 2}")) + p("2 weeks")
                + p(f("es_")), json("{\"from\":\"2026-01-01\",\"to\":\"2026-01-15\"}"))));
    }

    /**
     * Data object whose only property is name, so "missing" and "$nothing" can't be resolved
     * against it.
     */
    public static class Bean {
        public String getName() {
            return "Ann";
        }
    }

    @Test
    void reportsFieldErrors() throws Exception {
        DataProvider strict = new DataProviderBuilder().addJavaObject(new Bean(), false).getDataProvider();
        String out = populate(p("A" + f("missing") + "B"), strict);
        // With errors not fatal, the unresolved field is written back, delimiters included, inside
        // a TemplateErrorDM span, and a footnote carries the message.
        assertTrue(out.contains("<text:span text:style-name=\"TemplateErrorDM\">&lt;&lt;missing&gt;&gt;"), out);
        assertTrue(out.contains("text:note-class=\"footnote\"") && out.contains("Cannot find"), out);
        // Template text before the failed field stays in place, so the words still start with "A".
        assertEquals("A", words(out).substring(0, 1));
        out = populate(p(f("$nothing")), strict);
        assertTrue(out.contains("Variable not found"), out);
        // The same field with errorsFatal true makes the task fail, with a message that names the
        // field.
        PopulationTask fatal = run(template(p(f("missing"))), strict, null, true);
        assertTrue(fatal.hasFailed() && fatal.getFailureMessage().contains("missing"), fatal.getFailureMessage());
    }

    @Test
    void filtersGroupsRangesAndRows() throws Exception {
        // Three items with n of 1, 3 and 2 and c of x, y and x, shared by all four checks below.
        DataProvider data = json("{\"items\":[{\"n\":\"1\",\"c\":\"x\"},{\"n\":\"3\",\"c\":\"y\"},"
                + "{\"n\":\"2\",\"c\":\"x\"}]}");
        // filter(n > 1) keeps the items with n of 3 and 2, so "I" is written twice.
        assertEquals("I I", words(populate(p(f("rs_items:filter(n > 1)")) + p("I") + p(f("es_")), data)));
        // The range [0-1] selects the items at indexes 0 and 1, again two.
        assertEquals("I I", words(populate(p(f("rs_items[0-1]")) + p("I") + p(f("es_")), data)));
        // group(c) gives group x with two items and group y with one; each G is followed by one
        // "i" per entry of $groupItems, giving "G i i G i".
        assertEquals("G i i G i", words(populate(p(f("rs_items:group(c)")) + p("G") + p(f("rs_$groupItems"))
                + p("i") + p(f("es_")) + p(f("es_")), data)));
        // rr_ and er_ in two cells of the same row repeat the whole row once per item, so three
        // items give three table-row elements.
        String rows = populate("<table:table table:name=\"T\"><table:table-column/><table:table-column/>"
                + "<table:table-row><table:table-cell>" + p(f("rr_items") + "R") + "</table:table-cell>"
                + "<table:table-cell>" + p(f("er_items")) + "</table:table-cell></table:table-row></table:table>", data);
        // split yields one more piece than there are occurrences of the row tag, hence the minus
        // one.
        assertEquals(3, rows.split("<table:table-row").length - 1, rows);
    }

    @Test
    void populatesVariablesImagesAndSubTemplates() throws Exception {
        final SimpleTemplate sub = template(p("SUB"));
        // The proxy answers every TemplateStore method with sub, so "ref:sub.odt" resolves to that
        // template whichever lookup is made.
        TemplateStore store = (TemplateStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { TemplateStore.class }, (proxy, method, args) -> sub);
        File png = new File(dir, "logo.png");
        // A 4 by 2 RGB PNG written into the shared directory and registered as the image "logo".
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        DataProvider data = new DataProviderBuilder().add("v", "Y").addImage("logo", png).getDataProvider();
        // $x=v sets x to Y, so the condition keeps "X". The frame named img_logo is given the logo
        // image. "A" stays, and ref:sub.odt produces a second populated file.
        PopulationTask task = run(template(p(f("$x=v")) + p(f("cs_{$x = 'Y'}") + "X" + f("es_"))
                + "<text:p><draw:frame draw:name=\"img_logo\" svg:width=\"2cm\" svg:height=\"1cm\""
                + " xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\"><draw:image"
                + " xlink:href=\"Pictures/old.png\"/></draw:frame></text:p>" + p("A" + f("ref:sub.odt"))), data, store, false);
        String out = body(task, 0);
        assertEquals("X A", words(out));
        // Pulls the href out of the frame's image element; it must end in "logo" and name an entry
        // that exists in the populated zip.
        String picture = out.replaceAll("(?s).*xlink:href=\"(Pictures/[^\"]+)\".*", "$1");
        assertTrue(picture.endsWith("logo") && entry(task.getPopulatedFilesCollection().getFiles()[0].getFile(),
                picture) != null, out);
        // Two files: the main document and the output of the sub-template.
        assertEquals(2, task.getPopulatedFilesCollection().size());
        String bookmark = task.getPopulatedFilesCollection().getFiles()[1].getBookmarkName();
        // The bookmark named by the second file must start in the main body, marking where the
        // sub-template's content belongs.
        assertTrue(out.contains("<text:bookmark-start text:name=\"" + bookmark + "\"/>"), out);
        assertEquals("SUB", words(body(task, 1)));
        data = new DataProviderBuilder().addJSONString("{\"items\":[{\"n\":1},{\"n\":2}]}").addImage("logo", png)
                .getDataProvider();
        // Loops inside the img_logo bookmark and inside the frame's image element are populated
        // too. With two items, each loop writes its letter twice: "aabb" sits in one paragraph,
        // while c, d and e each have their own paragraph.
        out = body(run(template("<text:p><text:bookmark-start text:name=\"img_logo\"/>" + f("rs_items") + "a" + f("es_")
                + f("rs_items") + "b" + f("es_") + "<draw:frame draw:name=\"x\"><draw:image xlink:href=\"Pictures/old.png\">"
                + p(f("rs_items") + "c" + f("es_")) + p(f("rs_items") + "d" + f("es_")) + p(f("rs_items") + "e" + f("es_"))
                + "</draw:image></draw:frame><text:bookmark-end text:name=\"img_logo\"/></text:p>"), data, store, false), 0);
        assertEquals("aabb cc dd ee", words(out));
    }
}
