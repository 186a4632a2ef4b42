package com.lanrarix.template.store;

import static com.lanrarix.template.store.TestTemplates.in;
import static com.lanrarix.template.store.TestTemplates.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.store.file.FileTemplateStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateStoreWrappersTest {

	@TempDir
	File root;

	private static void store(TemplateStore store, TemplateIdentifier id, String working) throws Exception {
		store.storeTemplate(id, in("original"), null, in(working), null, null, true, false, null, null, true, null);
	}

	@Test
	void compressedAndCachedTemplatesComeBackIntact() throws Exception {
		FileTemplateStore file = new FileTemplateStore(root);
		TemplateStore[] chains = {
				new CompressingTemplateStore(new CachingTemplateStore(file, -1, 5000000)),
				new CachingTemplateStore(new CompressingTemplateStore(file), -1, 5000000) };
		TemplateIdentifier id = new TemplateIdentifier("t.odt", new TemplateContext("a"));
		for (TemplateStore s : chains) {
			store(s, id, "working");
			assertEquals("working", read(s.getTemplate(id).getInputStream()));
			assertEquals("working", read(s.getTemplate(id).getInputStream()));
			try (InputStream raw = new FileInputStream(new File(root, "a/t.odt/t.odt.wrk"))) {
				assertEquals(0x1f, raw.read());
			}
			assertEquals("original", read(s.getOriginalTemplate(id)));

			store(s, id, "changed");
			assertEquals("changed", read(s.getTemplate(id).getInputStream()));
			s.deleteTemplate(id);
			assertThrows(TemplateNotFoundException.class, () -> s.getTemplate(id));
		}
	}

	@Test
	void cacheDropsTheLeastRecentlyUsedBeyondItsSize() throws Exception {
		FileTemplateStore file = new FileTemplateStore(root);
		CachingTemplateStore cache = new CachingTemplateStore(file, -1, 10);
		TemplateIdentifier a = new TemplateIdentifier("a.odt");
		TemplateIdentifier b = new TemplateIdentifier("b.odt");
		store(cache, a, "aaaaaa");
		store(cache, b, "bbbbbb");
		read(cache.getTemplate(a).getInputStream());
		read(cache.getTemplate(b).getInputStream());
		file.deleteTemplate(a);
		file.deleteTemplate(b);

		assertEquals("bbbbbb", read(cache.getTemplate(b).getInputStream()));
		assertThrows(TemplateNotFoundException.class, () -> cache.getTemplate(a));
	}
}
