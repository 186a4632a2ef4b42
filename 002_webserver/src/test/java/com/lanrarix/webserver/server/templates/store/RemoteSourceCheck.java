/*
 * Runs one check for a remote template source: spec picks the adapter, dir is the folder used, and
 * upload writes into the bucket behind it. It points the template store location at a new temp
 * directory under target before the two initialise calls. It uploads a template, an image and a
 * document outside templates/ under the docs/ prefix, then builds the adapter and wraps it in
 * TornadoTemplateStore and TornadoImageSupplier. It checks listing, fetching and refetching after
 * a changed upload, plus not-found cases, and returns the adapter to the caller.
 */
package com.lanrarix.webserver.server.templates.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.DMProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What the remote template sources share, checked through the Tornado template store and image
 * supplier as the server builds them over the adapter that the factory makes from the spec: a
 * template under prefix/templates/ and an image under prefix/images/ are listed, fetched, and
 * fetched again once changed in the bucket.
 */
final class RemoteSourceCheck
{
	/**
	 * Supplied by the caller, so check itself doesn't depend on the kind of bucket.
	 */
	interface Upload
	{
		void put(String key, byte[] content) throws Exception;
	}

	static FetchOnDemandTemplateStoreAdapter check(String spec, String dir, Upload upload) throws Exception
	{
		// Each call gets a new, empty local store directory under target.
		System.setProperty(TemplateStoreFactory.PROPERTY_STORE_LOCATION,
				Files.createTempDirectory(Files.createDirectories(Path.of("target")), "templateStore").toString());
		DMProperties.initialise();
		TemplateStoreFactory.initialise();
		upload.put("docs/templates/" + dir + "/Letter.odt", odt("v1"));
		upload.put("docs/images/" + dir + "/logo.png", "png1".getBytes());
		// Sits under the prefix but outside templates/; the "../secret.odt" lookup below must not
		// reach it.
		upload.put("docs/secret.odt", odt("outside"));

		FetchOnDemandTemplateStoreAdapter adapter = FetchOnDemandTemplateStoreAdapterFactory.getAdapter(spec);
		TornadoTemplateStore store = new TornadoTemplateStore(adapter, TemplateStoreFactory.getStore(false, "<<", ">>", true));
		assertTrue(store.isRemoteStorage());
		// The recursive listing from the root finds the one template, with its path relative to
		// templates/; the non-recursive root listing is empty because the template sits in dir.
		assertEquals(dir + "/Letter.odt", store.findByContext(null, true)[0].getFullPath());
		assertEquals(1, store.findByContext(new TemplateContext(dir), false).length);
		assertEquals(0, store.findByContext(null, false).length);
		TemplateIdentifier id = TemplateIdentifier.fromPath(dir + "/Letter.odt");
		long first = store.getTemplate(id).getDetails().getOriginalLastModified();
		// The store's last-modified value is the one the adapter reports.
		assertEquals(adapter.getTemplateDetails(id.getFullPath(), false).lastModified(), first);
		TornadoImageSupplier images = new TornadoImageSupplier(new File("target/imageStore"), adapter.getImageAdaptor(), false);
		// The image is named in the "[userImage:path]" form, and the cached copy goes under
		// target/imageStore.
		assertEquals("png1", image(images, "[userImage:" + dir + "/logo.png]"));

		// last-modified has whole seconds, and each is checked again only after a second
		Thread.sleep(1100);
		upload.put("docs/templates/" + dir + "/Letter.odt", odt("v2"));
		upload.put("docs/images/" + dir + "/logo.png", "png2".getBytes());
		// After the wait, the re-uploaded template reports a later last-modified time.
		assertTrue(store.getTemplate(id).getDetails().getOriginalLastModified() > first);
		// Leading slash and no closing bracket, yet it resolves to the same image, now holding
		// png2.
		assertEquals("png2", image(images, "[userImage:/" + dir + "/logo.png"));
		// An unknown image gives a null stream rather than an exception.
		assertNull(images.getImage("logo", "[userImage:none.png]").getImageStream());
		// Only the one image is listed, with its path relative to images/.
		assertArrayEquals(new String[] { dir + "/logo.png" },
				Arrays.stream(adapter.getImageAdaptor().listImages()).map(FetchOnDemandFileDetails::path).toArray());
		assertThrows(TemplateNotFoundException.class, () -> store.getTemplate(TemplateIdentifier.fromPath(dir + "/None.odt")));
		// A path climbing out of templates/ is answered as not found.
		assertThrows(TemplateNotFoundException.class, () -> store.getTemplate(TemplateIdentifier.fromPath("../secret.odt")));
		return adapter;
	}

	private static String image(TornadoImageSupplier images, String value) throws Exception
	{
		return new String(images.getImage("logo", value).getImageStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** A text document holding the given words. */
	static byte[] odt(String text) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bytes))
		{
			// The mimetype entry goes first, ahead of the manifest, styles and content.
			z.putNextEntry(entry("mimetype"));
			z.write("application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.US_ASCII));
			String office = "xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" office:version=\"1.2\"";
			put(z, "META-INF/manifest.xml", "<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\">"
					+ "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>"
					+ "</manifest:manifest>");
			put(z, "styles.xml", "<office:document-styles " + office + "/>");
			put(z, "content.xml", "<office:document-content " + office + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\">"
					+ "<office:body><office:text><text:p>" + text + "</text:p></office:text></office:body></office:document-content>");
		}
		return bytes.toByteArray();
	}

	/** Same bytes for the same text: a fixed entry time. */
	private static ZipEntry entry(String name)
	{
		ZipEntry e = new ZipEntry(name);
		// A fixed time makes equal text give identical bytes, so "v1" and "v2" differ only in
		// their content.
		e.setTime(0);
		return e;
	}

	private static void put(ZipOutputStream z, String name, String xml) throws Exception
	{
		// No closeEntry call: putNextEntry and close each end the entry before.
		z.putNextEntry(entry(name));
		z.write(xml.getBytes(StandardCharsets.UTF_8));
	}
}
