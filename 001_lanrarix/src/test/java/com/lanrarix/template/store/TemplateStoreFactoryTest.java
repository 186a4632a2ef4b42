/*
 * Tests how TemplateStoreFactory builds its store from properties, and how CachingTemplateStore
 * behaves over a FileTemplateStore. initialise sets the system properties before initialising
 * DMProperties and then the factory, and release in @AfterEach undoes both so no test sees
 * another's store. A custom location names a class and a parameter that the factory hands to that
 * class's constructor.
 */
package com.lanrarix.template.store;

import static com.lanrarix.template.store.TestTemplates.in;
import static com.lanrarix.template.store.TestTemplates.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanrarix.template.TemplateNotFoundException;

import com.lanrarix.template.store.file.FileTemplateStore;
import com.lanrarix.util.DMProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateStoreFactoryTest {

	/**
	 * Static so that DirStore, which the factory builds by itself, can reach the temporary folder.
	 */
	@TempDir
	static File dir;

	/** A custom store: a directory store in the folder its parameter names. */
	public static class DirStore extends FileTemplateStore {
		/**
		 * Hold the latest instance and its parameter, so a test can reach the store the factory
		 * built and check what it was given.
		 */
		static DirStore last;
		static String lastParam;

		public DirStore(String param) {
			super(new File(dir, param));
			last = this;
			lastParam = param;
		}
	}

	private static void initialise(String location, boolean compress, boolean cache) throws Exception {
		System.setProperty(TemplateStoreFactory.PROPERTY_STORE_LOCATION, location);
		System.setProperty("lanrarix.store.workingstream.compress", String.valueOf(compress));
		System.setProperty("lanrarix.store.cache.enabled", String.valueOf(cache));
		DMProperties.initialise();
		TemplateStoreFactory.initialise();
	}

	@AfterEach
	void release() {
		TemplateStoreFactory.release();
		System.clearProperty(TemplateStoreFactory.PROPERTY_STORE_LOCATION);
		System.clearProperty("lanrarix.store.workingstream.compress");
		System.clearProperty("lanrarix.store.cache.enabled");
	}

	@Test
	void customStoreClassIsBuiltWithItsParameter() throws Exception {
		initialise("CUSTOM:" + DirStore.class.getName() + ":x", false, false);
		assertEquals("x", DirStore.lastParam);
		assertEquals(true, new File(dir, "x").isDirectory());
	}

	@Test
	void compressingAndCachingWrappersComeInByTheirProperties() throws Exception {
		// Lowercase here against CUSTOM above: the prefix is expected to match in either case.
		initialise("custom:" + DirStore.class.getName() + ":wrapped", true, true);
		TemplateIdentifier id = new TemplateIdentifier("t.odt", new TemplateContext("a"));
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write("working".getBytes());
		}
		// The working form goes gzipped straight into the inner DirStore, so reading plain
		// "working" back through the factory store shows that the compressing wrapper unpacks it.
		DirStore.last.storeTemplate(id, in("original"), null, new java.io.ByteArrayInputStream(gz.toByteArray()), null,
				null, false, false, null, null, true, null);

		TemplateStore store = TemplateStoreFactory.getStore();
		assertEquals("working", read(store.getTemplate(id).getInputStream()));
		// With the template gone from the inner store, only the caching wrapper can answer the
		// next fetch.
		DirStore.last.deleteTemplate(id);
		InputStream cached = store.getTemplate(id).getInputStream();
		assertEquals("working", read(cached));
	}

	@Test
	void cacheDropsTheLeastRecentlyUsedBeyondItsSize() throws Exception {
		FileTemplateStore file = new FileTemplateStore(new File(dir, "lru"));
		// Each working content is 6 bytes and the last argument is 10, so the two don't fit
		// together, and after a and then b are stored and read, only b is expected to stay cached.
		CachingTemplateStore cache = new CachingTemplateStore(file, -1, 10);
		TemplateIdentifier a = new TemplateIdentifier("a.odt");
		TemplateIdentifier b = new TemplateIdentifier("b.odt");
		for (TemplateIdentifier id : new TemplateIdentifier[] { a, b }) {
			cache.storeTemplate(id, in("original"), null, in("aaaaaa"), null, null, true, false, null, null, true, null);
			read(cache.getTemplate(id).getInputStream());
		}
		// Removing both from the file store leaves the cache as the only source, so b is found and
		// a is not.
		file.deleteTemplate(a);
		file.deleteTemplate(b);

		assertEquals("aaaaaa", read(cache.getTemplate(b).getInputStream()));
		assertThrows(TemplateNotFoundException.class, () -> cache.getTemplate(a));
	}

	@Test
	void aFetchWhileANewVersionIsStoredIsNotCachedAfterIt() throws Exception {
		FileTemplateStore file = new FileTemplateStore(new File(dir, "during"));
		// The one-element array lets the handler reach the cache, which can only be built after
		// the proxy it wraps.
		CachingTemplateStore[] cache = new CachingTemplateStore[1];
		// Every call is passed on to the file store, but a storeTemplate call first fetches the
		// same template through the cache, as a render running meanwhile would.
		TemplateStore storing = (TemplateStore) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { TemplateStore.class }, (proxy, method, args) -> {
					if (method.getName().equals("storeTemplate")) {
						// a render fetches the template while its new version is being written
						read(cache[0].getTemplate((TemplateIdentifier) args[0]).getInputStream());
					}
					return method.invoke(file, args);
				});
		cache[0] = new CachingTemplateStore(storing, -1, 100);
		TemplateIdentifier id = new TemplateIdentifier("c.odt");
		// "old" goes straight into the file store, so the fetch made during the cached store sees
		// the old version.
		file.storeTemplate(id, in("original"), null, in("old"), null, null, true, false, null, null, true, null);
		cache[0].storeTemplate(id, in("original"), null, in("new"), null, null, true, false, null, null, true, null);
		// That mid-store fetch must not stay cached past the store, or this read would give "old".
		assertEquals("new", read(cache[0].getTemplate(id).getInputStream()));
	}
}
