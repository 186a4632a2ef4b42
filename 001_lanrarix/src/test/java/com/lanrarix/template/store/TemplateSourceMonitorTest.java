/*
 * Drops templates into a folder, starts TemplateSourceMonitor on it and waits until the store
 * holds them all, then changes one file and waits until only that template is stored again. The
 * store is the shared state: the test polls it from its own thread while the monitor writes to it,
 * which is why awaitTrue treats a throwing check as not yet true. shutdown runs in finally so the
 * monitor never outlives the test.
 */
package com.lanrarix.template.store;

import static com.lanrarix.template.store.TestTemplates.odt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.template.store.file.FileTemplateStore;
import com.lanrarix.util.DMProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateSourceMonitorTest {

	@TempDir
	File dir;

	/** Waits up to 10 s for the condition; a call that fails (while the monitor stores) counts as false. */
	private static void awaitTrue(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// 100 tries spaced 100 ms apart give the 10 second limit.
		for (int i = 0; i < 100; i++) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (Exception e) {
				// being stored just now
			}
			Thread.sleep(100);
		}
		// This last check runs outside the try, so a check that still fails or throws fails the
		// test with its own cause.
		assertTrue(condition.call());
	}

	private static byte[] original(TemplateStore store, TemplateIdentifier id) throws Exception {
		try (InputStream in = store.getOriginalTemplate(id)) {
			return in.readAllBytes();
		}
	}

	@Test
	void dropFolderTemplatesAreStoredAndStoredAgainWhenChanged() throws Exception {
		DMProperties.initialise();
		File drop = new File(dir, "drop");
		new File(drop, "sub").mkdirs();
		File a = new File(drop, "a.odt");
		Files.write(a.toPath(), odt("A"));
		Files.write(new File(drop, "sub/b.odt").toPath(), odt("B"));
		// Only three templates count later: the text file must be skipped, while a.odt, sub/b.odt
		// and the entry inside t.zip are stored.
		Files.writeString(new File(drop, "readme.txt").toPath(), "not a template");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(drop, "t.zip")))) {
			zip.putNextEntry(new ZipEntry("c.odt"));
			zip.write(odt("C"));
		}
		FileTemplateStore store = new FileTemplateStore(new File(dir, "store"));
		// Contexts follow the folder layout under the "in" context given to start: sub/b.odt lands
		// in "in/sub", and the zip's entry lands in "in" beside a.odt.
		TemplateIdentifier idA = new TemplateIdentifier("a.odt", new TemplateContext("in"));
		TemplateIdentifier idB = new TemplateIdentifier("b.odt", new TemplateContext("in/sub"));
		TemplateIdentifier idC = new TemplateIdentifier("c.odt", new TemplateContext("in"));

		TemplateSourceMonitor.start(store, drop.getPath(), 1, new TemplateContext("in"), null);
		try {
			awaitTrue(() -> store.getTemplateStoredTime(idA) != -1 && store.getTemplateStoredTime(idB) != -1
					&& store.getTemplateStoredTime(idC) != -1);
			assertEquals(3, store.findByContext(new TemplateContext("in"), true).length);
			long storedB = store.getTemplateStoredTime(idB);
			long storedC = store.getTemplateStoredTime(idC);

			byte[] changed = odt("A changed");
			Files.write(a.toPath(), changed);
			// Moving the modification time 5 s forward keeps it apart from the time the first pass
			// saw, even where file times are coarse.
			a.setLastModified(a.lastModified() + 5000);
			awaitTrue(() -> java.util.Arrays.equals(changed, original(store, idA)));
			assertArrayEquals(changed, original(store, idA));
			// The unchanged templates keep their stored times, showing they were not stored again.
			assertEquals(storedB, store.getTemplateStoredTime(idB));
			assertEquals(storedC, store.getTemplateStoredTime(idC));
		} finally {
			TemplateSourceMonitor.shutdown();
		}
	}
}
