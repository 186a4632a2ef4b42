/*
 * Builds small ODT archives by hand, stores them through TemplateStoreFactory's store, and checks
 * the section tree that analysis finds. The store is rooted under a temporary directory before the
 * factory is initialised and released after all tests. outline() flattens the section tree into
 * indented text, which is compared with the expected text. The tests cover a converted DOCX copy,
 * row sections nested inside other row sections, faulty fields (refused or recorded, depending on
 * the store flag), and dummy JSON and XML data made from a stored template's structure.
 */
package com.lanrarix.template.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.ConversionSettingsHelper;
import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.openoffice.ODFContentAnalyzer;
import com.lanrarix.template.analysis.openoffice.ODFTemplateAnalysis;
import com.lanrarix.template.analysis.openoffice.ProcessingContentFile;
import com.lanrarix.template.analysis.structure.JSONDummyDataTemplateStructureProcessor;
import com.lanrarix.template.analysis.structure.TemplateStructureExtractor;
import com.lanrarix.template.analysis.structure.XMLDummyDataTemplateStructureProcessor;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.template.store.StoreHelper;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.DMProperties;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs: a template stored through the factory's store is analysed (and fetched back); a faulty
 * field is reported; sample data is made from the stored template's structure.
 */
class TemplateAnalysisTest {

	/**
	 * Shared by all tests in the class: it holds the template store and every archive that odt()
	 * writes.
	 */
	@TempDir
	static File dir;

	// a cross-reference (bookmark-ref) is read without plain-text fields configured
	private static final String BODY = "<text:p>Dear " + input("name") + " (see <text:bookmark-ref text:reference-format=\"text\" text:ref-name=\"r1\">r1</text:bookmark-ref>)</text:p>"
			+ "<text:p>" + input("rs_items") + "</text:p>"
			+ "<text:p>" + input("desc") + " costs " + input("{price * qty}") + "</text:p>"
			+ "<text:p>" + input("es_items") + "</text:p>"
			+ "<text:p>" + input("cs_paid") + "</text:p><text:p>Paid, thank you.</text:p><text:p>" + input("es_paid") + "</text:p>"
			+ "<table:table table:name=\"T1\"><table:table-column/><table:table-row><table:table-cell><text:p>"
			+ input("rr_lines") + input("code") + input("er_lines") + "</text:p></table:table-cell></table:table-row></table:table>"
			+ "<text:p><draw:frame draw:name=\"img_logo\" svg:width=\"2cm\" svg:height=\"1cm\">"
			+ "<draw:image xlink:href=\"Pictures/logo.png\" xlink:type=\"simple\" xlink:show=\"embed\" xlink:actuate=\"onLoad\"/></draw:frame></text:p>";

	/**
	 * One line per section, indented one space per level. Each line already starts with one space,
	 * so these sections sit one level below a top-level section; that is why the tests check it
	 * with contains. Tables, rows and cells have no name, so their lines end after the class name.
	 */
	private static final String EXPECTED = " SimpleTemplateField name\n SimpleTemplateRepeatableSection items\n  SimpleTemplateField desc\n"
			+ "  SimpleTemplateField {price * qty}\n SimpleTemplateConditionalSection paid\n SimpleTemplateTable \n"
			+ "  SimpleTemplateRepeatableSection lines\n   SimpleTemplateTableRow \n    SimpleTemplateTableCell \n"
			+ "     SimpleTemplateField code\n SimpleTemplateImage logo\n";

	/**
	 * The store location must be set as a system property before TemplateStoreFactory.initialise,
	 * so that the store is created inside the temporary directory.
	 */
	@BeforeAll
	static void store() throws Exception {
		System.setProperty(TemplateStoreFactory.PROPERTY_STORE_LOCATION, new File(dir, "store").getPath());
		DMProperties.initialise();
		TemplateStoreFactory.initialise();
	}

	/**
	 * Releases the factory first and then clears the property, so later test classes do not pick
	 * up this directory.
	 */
	@AfterAll
	static void release() {
		TemplateStoreFactory.release();
		System.clearProperty(TemplateStoreFactory.PROPERTY_STORE_LOCATION);
	}

	/**
	 * Wraps a field as an ODF text-input element, with the field text as both its description and
	 * its content.
	 */
	private static String input(String field) {
		// "&" is escaped first; otherwise the "&lt;" made by the next replace would become
		// "&amp;lt;". For example "total > 100" becomes "total &gt; 100".
		String escaped = field.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<text:text-input text:description=\"" + escaped + "\">" + escaped + "</text:text-input>";
	}

	/**
	 * The namespace declarations that the content and styles roots need, so that the office, text,
	 * table, draw, xlink and svg prefixes used in the bodies resolve.
	 */
	private static final String NS = " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\""
				+ " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\""
				+ " xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\" xmlns:xlink=\"http://www.w3.org/1999/xlink\""
				+ " xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\" office:version=\"1.3\"";

	/**
	 * Wraps a body in a complete content.xml document, placing it inside office:text.
	 */
	private static String content(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content" + NS
				+ "><office:automatic-styles/><office:body><office:text>" + body + "</office:text></office:body></office:document-content>";
	}

	/**
	 * Assembles an ODT in memory: the mimetype entry, content.xml from the body, a 4x2 PNG at
	 * Pictures/logo.png (which BODY's image frame points to), styles.xml and a manifest. It then
	 * writes the bytes to a file of the given name in the temporary directory.
	 */
	private static File odt(String name, String body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// the office wants the mimetype first and uncompressed
			byte[] mime = "application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.US_ASCII);
			// A STORED zip entry needs its size and CRC set before putNextEntry; ZipOutputStream
			// refuses the entry without them.
			ZipEntry mimetype = new ZipEntry("mimetype");
			mimetype.setMethod(ZipEntry.STORED);
			mimetype.setSize(mime.length);
			CRC32 crc = new CRC32();
			crc.update(mime);
			mimetype.setCrc(crc.getValue());
			zip.putNextEntry(mimetype);
			zip.write(mime);
			zip.closeEntry();
			entry(zip, "content.xml", content(body));
			zip.putNextEntry(new ZipEntry("Pictures/logo.png"));
			ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", zip);
			zip.closeEntry();
			entry(zip, "styles.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-styles" + NS
					+ "><office:styles><style:style style:name=\"Standard\" style:family=\"paragraph\"/></office:styles></office:document-styles>");
			entry(zip, "META-INF/manifest.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\">"
					+ "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>"
					+ "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>"
					+ "<manifest:file-entry manifest:full-path=\"styles.xml\" manifest:media-type=\"text/xml\"/>"
					+ "<manifest:file-entry manifest:full-path=\"Pictures/logo.png\" manifest:media-type=\"image/png\"/></manifest:manifest>");
		}
		File file = new File(dir, name);
		Files.write(file.toPath(), bytes.toByteArray());
		return file;
	}

	private static void entry(ZipOutputStream zip, String name, String content) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	/** The section tree as text: one line per section, its kind and name. */
	private static String outline(TemplateSection[] sections, String indent) {
		StringBuilder sb = new StringBuilder();
		for (TemplateSection s : sections) {
			// Skip sections and table columns are left out of the outline, so the expected text
			// lists only content-bearing sections.
			if (s instanceof SimpleTemplateSkipSection || s instanceof TemplateTableColumn) {
				continue;
			}
			// Named sections give their section name, fields give their original field text and
			// images give their lookup name; everything else gets an empty name.
			String name = s instanceof TemplateNamedSection ? ((TemplateNamedSection) s).getSectionName()
					: s instanceof SimpleTemplateField ? s.getParsedFieldDetails().getOriginalFieldText()
					: s instanceof SimpleTemplateImage ? ((SimpleTemplateImage) s).getLookupName() : "";
			sb.append(indent).append(s.getClass().getSimpleName()).append(' ').append(name).append('\n');
			// Recursion adds one space of indent per level of subsections.
			sb.append(outline(s.getSubSections(), indent + " "));
		}
		return sb.toString();
	}

	@Test
	void storedTemplateIsAnalysedAndFetchedBack() throws Exception {
		TemplateIdentifier id = new TemplateIdentifier("letter.odt");
		TemplateStore store = TemplateStoreFactory.getStore();
		// Storing the template is what runs the analysis that the next call reads back.
		StoreHelper.storeTemplate(id, odt("letter.odt", BODY), store);

		// The store returns the analysis it kept for this identifier; the outline must contain
		// EXPECTED and report no template errors.
		TemplateAnalysis analysis = store.getTemplateAnalysis(id);
		String outline = outline(analysis.getSections(), "");
		assertTrue(outline.contains(EXPECTED), outline);
		assertEquals(false, analysis.hasTemplateErrors());
		// the analysis kept by the store is the one the content gives
		ODFTemplateAnalysis direct = new ODFContentAnalyzer(ProcessingContentFile.CONTENT, null).process(
				new ByteArrayInputStream(content(BODY).getBytes(StandardCharsets.UTF_8)), false, null, null, true, null);
		// content.xml analysed directly must give the same outline as the store, so the store's
		// tree for this template comes from its content alone.
		assertEquals(outline(direct.getSections(), ""), outline);

		// the same template as a DOCX (made by the office) is converted back to ODT and analysed alike
		ConverterPool.release();
		// The pool is released and then initialised again, so converters are started fresh for
		// this test.
		ConverterPool.initialise();
		// Polls every 100 ms for up to 60000 ms until at least one converter is online; if none
		// comes up, the loop simply ends and the conversion below is tried anyway.
		long end = System.currentTimeMillis() + 60000;
		while (ConverterPool.getOnlineConverterCount(null) < 1 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		try {
			PopulatedFilesCollection files = new PopulatedFilesCollection();
			// The ODT is added as the single input file; the two true flags and the nulls are
			// passed as the collection's add method expects.
			files.add(null, odt("letter2.odt", BODY), true, true, null, null, null, null);
			ConversionInstruction ci = new ConversionInstruction();
			// Asks only for a DOCX conversion, with convertOnly set, so the file is converted and
			// not populated.
			ci.setConversionFormats(new ConversionFormat[] { ConversionFormat.FORMAT_DOCX });
			ci.setConvertOnly(true);
			BasicDocument docx = ConverterPool.convert(files, ci, ConversionSettingsHelper.getDefaultConversionSettings());
			File docxFile = new File(dir, "letter.docx");
			// The converted file is copied out before docx.cleanup() is called, and the copy is
			// what gets stored.
			Files.copy(docx.getFile().toPath(), docxFile.toPath());
			docx.cleanup();
			TemplateIdentifier docxId = new TemplateIdentifier("letter.docx");
			StoreHelper.storeTemplate(docxId, docxFile, store);
			assertTrue(outline(store.getTemplateAnalysis(docxId).getSections(), "").contains(EXPECTED), outline);
		} finally {
			// The pool is released in finally, so converters do not outlive the test even when an
			// assertion fails.
			ConverterPool.release();
		}
	}

	/** A table of one column whose rows each hold the fields given. */
	private static String table(String name, String[]... rows) {
		// Every row has one cell with one paragraph holding the given fields in order, under a
		// single column declaration.
		StringBuilder sb = new StringBuilder("<table:table table:name=\"" + name + "\"><table:table-column/>");
		for (String[] row : rows) {
			sb.append("<table:table-row><table:table-cell><text:p>");
			for (String field : row) {
				sb.append(input(field));
			}
			sb.append("</text:p></table:table-cell></table:table-row>");
		}
		return sb.append("</table:table>").toString();
	}

	@Test
	void rowSectionsNestedInOneRowAreAccepted() throws Exception {
		// the inner section starts in the outer one's first row (T1), or ends in its last row (T2)
		String body = table("T1", new String[] { "rr_orders", "rr_lines", "code", "er_lines" }, new String[] { "total", "er_orders" })
				+ table("T2", new String[] { "rr_days", "date" }, new String[] { "rr_slots", "slot", "er_slots", "er_days" });
		// In T1, rr_orders and the whole lines section share the first row and er_orders ends in
		// the second. In T2, rr_days opens in the first row and both slots and days end in the
		// second.
		TemplateIdentifier id = new TemplateIdentifier("nested.odt");
		// A store obtained with true as the first argument refuses templates whose fields fail to
		// parse (see faultyFieldIsReportedOrRefused), so storing here also proves both tables
		// parse.
		StoreHelper.storeTemplate(id, odt("nested.odt", body), TemplateStoreFactory.getStore(true, null, null, true));
		String outline = outline(TemplateStoreFactory.getStore().getTemplateAnalysis(id).getSections(), "");
		// Orders holds the lines section (with the first row) and then a second row, each one
		// level deeper than its parent.
		assertTrue(outline.contains("  SimpleTemplateRepeatableSection orders\n   SimpleTemplateRepeatableSection lines\n    SimpleTemplateTableRow \n"
				+ "     SimpleTemplateTableCell \n      SimpleTemplateField code\n   SimpleTemplateTableRow \n"), outline);
		// Slots sits directly under the days section with its row.
		assertTrue(outline.contains("   SimpleTemplateRepeatableSection slots\n    SimpleTemplateTableRow \n"), outline);
	}

	@Test
	void faultyFieldIsReportedOrRefused() throws Exception {
		// The condition lacks its closing brace, so parsing this field fails.
		File bad = odt("bad.odt", "<text:p>" + input("cs_{total > 100") + "</text:p>");
		TemplateIdentifier id = new TemplateIdentifier("bad.odt");
		// With the refusing store the failure comes back as a TemplateStoreException whose cause
		// is the TemplateParseException.
		TemplateStoreException e = assertThrows(TemplateStoreException.class,
				() -> StoreHelper.storeTemplate(id, bad, TemplateStoreFactory.getStore(true, null, null, true)));
		assertTrue(e.getCause() instanceof TemplateParseException);
		assertTrue(e.getCause().getMessage().contains("is missing the '}' character"), e.getCause().getMessage());

		// The same file stored with false as the first argument is accepted; the parse error is
		// then recorded in the analysis instead.
		StoreHelper.storeTemplate(id, bad, TemplateStoreFactory.getStore(false, null, null, true));
		TemplateAnalysis analysis = TemplateStoreFactory.getStore().getTemplateAnalysis(id);
		assertTrue(analysis.hasTemplateErrors());
		// The recorded error keeps both the message and the suggestions of the parse exception.
		MessageAndSuggestions error = analysis.getTemplateErrorMessages()[0];
		assertTrue(error.getMessage().contains("is missing the '}' character"));
		assertEquals("Make sure your field has no spaces.", error.getSuggestions()[0]);
	}

	@Test
	void sampleDataHasEveryFieldAndThreeItemsPerRepeat() throws Exception {
		TemplateIdentifier id = new TemplateIdentifier("sample.odt");
		// The template is stored under its own identifier, so the extractor below reads this
		// analysis.
		StoreHelper.storeTemplate(id, odt("sample.odt", BODY), TemplateStoreFactory.getStore());

		JSONDummyDataTemplateStructureProcessor json = new JSONDummyDataTemplateStructureProcessor();
		// The extractor walks the stored template's structure and feeds it to the processor, whose
		// toString is the generated data.
		TemplateStructureExtractor.process(json, id);
		JSONObject data = new JSONObject(json.toString());
		// Every top-level field, section and image name from BODY must appear as a key; "paid"
		// comes from the conditional section and "logo" from the image frame.
		for (String key : new String[] { "name", "items", "paid", "lines", "logo" }) {
			assertTrue(data.has(key), key + " in " + data);
		}
		// Each repeat gets three dummy items, and each item carries the fields used inside the
		// section, including "price" and "qty", which appear only in the expression.
		assertEquals(3, data.getJSONArray("items").length());
		JSONObject item = data.getJSONArray("items").getJSONObject(2);
		assertTrue(item.has("desc") && item.has("price") && item.has("qty"), item.toString());
		assertEquals(3, data.getJSONArray("lines").length());
		// The image sample is given as a string with the "image:base64:" prefix.
		assertTrue(data.getString("logo").startsWith("image:base64:"));

		XMLDummyDataTemplateStructureProcessor xml = new XMLDummyDataTemplateStructureProcessor();
		TemplateStructureExtractor.process(xml, id);
		String text = xml.toString();
		// Splitting on "<items>" gives one more piece than there are occurrences, so three items
		// give four pieces, hence the minus one.
		assertEquals(3, text.split("<items>").length - 1, text);
		assertTrue(text.contains("<name>") && text.contains("<code>") && text.contains("<paid>"), text);
	}
}
