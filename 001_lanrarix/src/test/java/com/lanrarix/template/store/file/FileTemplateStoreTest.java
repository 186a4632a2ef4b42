/*
 * Exercises FileTemplateStore in a temporary root folder: storing through a helper, fetching the
 * working form, original and analysis, listing and deleting by context, and refusing missing,
 * existing, out-of-root and corrupt templates. The helper fixes the original time at 1000000 and
 * derives the analysis MD5 from the working text, so each test can tell which version was stored.
 */
package com.lanrarix.template.store.file;

import static com.lanrarix.template.store.TestTemplates.analysis;
import static com.lanrarix.template.store.TestTemplates.in;
import static com.lanrarix.template.store.TestTemplates.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTemplateStoreTest {

	@TempDir
	File root;

	private void store(FileTemplateStore store, TemplateIdentifier id, String working, boolean overwrite) throws Exception {
		store.storeTemplate(id, in("original of " + id.getName()), 1000000L, in(working), analysis("md5-" + working), null,
				overwrite, false, null, null, true, null);
	}

	@Test
	void storedTemplateIsFetchedListedAndDeleted() throws Exception {
		FileTemplateStore store = new FileTemplateStore(root);
		TemplateIdentifier id = new TemplateIdentifier("t.odt", new TemplateContext("a/b"));
		store(store, id, "working", false);
		// "/a/" is the same context as "a", so a recursive search in "a" later finds this template
		// and a/b/t.odt.
		store(store, new TemplateIdentifier("u.odt", new TemplateContext("/a/")), "u", false);
		// With no context, v.odt goes in the root, and a recursive search from "" counts it as the
		// third.
		store(store, new TemplateIdentifier("v.odt"), "v", false);

		Template t = store.getTemplate(id);
		try {
			assertEquals("working", read(t.getInputStream()));
			assertEquals("md5-working", t.getAnalysis().getOriginalMD5());
			assertEquals(1000000L, t.getDetails().getOriginalLastModified());
		} finally {
			// Cleanup runs in finally so the fetched template releases what it holds even when an
			// assertion fails.
			t.cleanup();
		}
		assertEquals("original of t.odt", read(store.getOriginalTemplate(id)));
		assertEquals("md5-working", store.getTemplateAnalysis(id).getOriginalMD5());
		// The stored time is taken when the template is stored, so it is later than the original's
		// 1000000.
		assertTrue(store.getTemplateStoredTime(id) > 1000000L);

		assertEquals(id, store.findByContext(new TemplateContext("a/b"), false)[0]);
		assertEquals(2, store.findByContext(new TemplateContext("a"), true).length);
		assertEquals(3, store.findByContext(new TemplateContext(""), true).length);

		store.deleteTemplate(id);
		assertEquals(-1L, store.getTemplateStoredTime(id));
		assertEquals(1, store.findByContext(new TemplateContext("a"), true).length);
		store.deleteTemplates(new TemplateContext("a"), true);
		assertNull(store.findByContext(new TemplateContext("a"), true));
		// deleteAll empties the store but keeps its root folder.
		store.deleteAll();
		assertNull(store.findByContext(new TemplateContext(""), true));
		assertTrue(root.isDirectory());
	}

	@Test
	void missingExistingAndOutsideTemplatesAreRefused() throws Exception {
		FileTemplateStore store = new FileTemplateStore(root);
		TemplateIdentifier id = new TemplateIdentifier("t.odt", new TemplateContext("a"));
		store(store, id, "first", false);

		TemplateIdentifier missing = new TemplateIdentifier("missing.odt", new TemplateContext("a"));
		assertThrows(TemplateNotFoundException.class, () -> store.getTemplate(missing));
		assertThrows(TemplateNotFoundException.class, () -> store.getOriginalTemplate(missing));
		assertThrows(TemplateNotFoundException.class, () -> store.getTemplateAnalysis(missing));
		// Storing again without overwrite is refused; with overwrite, the new working form
		// replaces the old one.
		assertThrows(TemplateAlreadyExistsException.class, () -> store(store, id, "second", false));
		store(store, id, "second", true);
		assertEquals("second", read(store.getTemplate(id).getInputStream()));

		// Paths that climb above the root through ".." in a name or a context are expected to be
		// refused with an IOException.
		assertThrows(IOException.class, () -> store.getTemplate(new TemplateIdentifier("../x.odt", new TemplateContext("a/.."))));
		assertThrows(IOException.class, () -> store.findByContext(new TemplateContext("a/../.."), true));
	}

	@Test
	void unreadableAnalysisIsReportedAsCorrupt() throws Exception {
		FileTemplateStore store = new FileTemplateStore(root);
		TemplateIdentifier id = new TemplateIdentifier("t.odt");
		store(store, id, "working", false);
		// The store keeps each template in a folder named after it, holding a file named analysis.
		// Plain text there can't be read back, and getTemplate reports that as a corrupt analysis.
		Files.writeString(new File(root, "t.odt/analysis").toPath(), "not serialized");

		TemplateStoreException e = assertThrows(TemplateStoreException.class, () -> store.getTemplate(id));
		assertTrue(e.isAnalysisCorruptError());
	}
}
