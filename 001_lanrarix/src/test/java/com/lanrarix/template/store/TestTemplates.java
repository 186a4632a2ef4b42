/*
 * Builds inputs shared by the store tests: a proxy TemplateAnalysis that carries only an MD5,
 * UTF-8 byte streams and a way to read them back, and a minimal ODT package built in memory. odt
 * calls entry once per package part, and each entry is opened, written and closed before the next
 * one starts.
 */
package com.lanrarix.template.store;

import com.lanrarix.template.analysis.TemplateAnalysis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test data for the template store tests. */
public class TestTemplates {

	/** An analysis that only knows its original's MD5 (and is no PDF). */
	public static TemplateAnalysis analysis(String md5) {
		// The intersection cast makes the handler Serializable, so the proxy itself is
		// serializable.
		InvocationHandler h = (InvocationHandler & Serializable) (proxy, m, args) -> {
			if (m.getName().equals("getOriginalMD5")) {
				return md5;
			}
			Class<?> r = m.getReturnType();
			// Any other method gets false, 0 or 0L for boolean, int and long returns and null
			// otherwise, so the analysis reports no PDF and zero counts.
			return r == boolean.class ? Boolean.FALSE : r == int.class ? 0 : r == long.class ? 0L : null;
		};
		return (TemplateAnalysis) Proxy.newProxyInstance(TemplateAnalysis.class.getClassLoader(),
				new Class<?>[] { TemplateAnalysis.class }, h);
	}

	public static InputStream in(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String read(InputStream in) throws IOException {
		// The try closes the caller's stream once it has been read to the end.
		try (InputStream i = in) {
			return new String(i.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A minimal ODT document holding one paragraph. */
	public static byte[] odt(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// The mimetype entry is written first. The text is placed into content.xml unescaped,
			// so it must not hold XML markup characters.
			entry(zip, "mimetype", "application/vnd.oasis.opendocument.text");
			entry(zip, "META-INF/manifest.xml", "<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\">"
					+ "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>"
					+ "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/></manifest:manifest>");
			entry(zip, "content.xml", "<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
					+ " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\">"
					+ "<office:body><office:text><text:p>" + text + "</text:p></office:text></office:body></office:document-content>");
		}
		return bytes.toByteArray();
	}

	private static void entry(ZipOutputStream zip, String name, String content) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}
}
