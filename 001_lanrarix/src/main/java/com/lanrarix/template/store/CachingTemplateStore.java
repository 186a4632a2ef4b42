/*
 * Sits in front of another TemplateStore and serves fetched templates from memory. On a miss it
 * reads the delegate's working form into a byte array and caches it through put, which evicts
 * least recently used entries until the byte total fits. Every caller gets a fresh stream over the
 * shared array. All cache state is guarded by the cache map's monitor, and a generation counter
 * lets removals cancel inserts from fetches already in flight.
 */
package com.lanrarix.template.store;

import com.lanrarix.template.SimpleTemplate;
import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.properties.PropertiesProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Keeps the working form, analysis and details of fetched templates in memory, so that a template
 * is read from the store it wraps only once. The cache holds at most maxCacheSize bytes of
 * working forms, dropping the least recently used first; a template bigger than maxTemplateSize
 * (-1: no limit) isn't cached. Storing or deleting through this store drops what it affects.
 */
public class CachingTemplateStore implements TemplateStore {

	private static final Logger LOG = LogManager.getLogger(CachingTemplateStore.class);

	private final TemplateStore delegate;
	private final int maxTemplateSize;
	private final int maxCacheSize;

	// access ordered, so the first entry is the least recently used
	private final LinkedHashMap<TemplateIdentifier, Entry> cache = new LinkedHashMap<TemplateIdentifier, Entry>(16, 0.75f, true);
	/**
	 * Sum of the working array lengths currently cached; put, remove and clear keep it in step
	 * with the map.
	 */
	private long cachedBytes = 0;
	// bumped on every removal, so that a fetch begun before it isn't cached afterwards
	private long generation = 0;

	/**
	 * Shared by every template handed out for one identifier; nothing here writes the array after
	 * caching, and each caller reads it through its own ByteArrayInputStream.
	 */
	private static class Entry {
		final byte[] working;
		final TemplateAnalysis analysis;
		final TemplateDetails details;

		Entry(byte[] working, TemplateAnalysis analysis, TemplateDetails details) {
			this.working = working;
			this.analysis = analysis;
			this.details = details;
		}
	}

	public CachingTemplateStore(TemplateStore delegate, int maxTemplateSize, int maxCacheSize) {
		this.delegate = delegate;
		this.maxTemplateSize = maxTemplateSize;
		this.maxCacheSize = maxCacheSize;
	}

	public Template getTemplate(TemplateIdentifier templateId)
			throws IOException, TemplateNotFoundException, TemplateStoreException {
		Entry entry;
		long gen;
		// Even a lookup takes the lock, because get on an access-ordered LinkedHashMap moves the
		// entry to the end and so changes the map.
		synchronized (cache) {
			entry = cache.get(templateId);
			// Read together with the miss. Example: gen is 3, a storeTemplate bumps the counter to
			// 4, and put then sees 4 != 3 and caches nothing.
			gen = generation;
		}
		if (entry == null) {
			// The delegate is called outside the lock, so two threads that miss on the same
			// identifier may both fetch; the later put replaces the earlier entry and corrects
			// cachedBytes.
			Template t = delegate.getTemplate(templateId);
			byte[] working;
			try {
				// Example: maxTemplateSize -1 with maxCacheSize 10000000 gives a limit of
				// 10000000; maxTemplateSize 2000000 gives 2000000.
				int limit = (maxTemplateSize < 0) ? maxCacheSize : Math.min(maxTemplateSize, maxCacheSize);
				working = FileUtilities.readIntoMemory(t.getInputStream(), limit, 8192);
			} finally {
				t.cleanup();
			}
			if (working == null) {
				// too big to cache: hand back the template as fetched again
				return delegate.getTemplate(templateId);
			}
			entry = new Entry(working, t.getAnalysis(), t.getDetails());
			put(templateId, entry, gen);
		}
		SimpleTemplate t = new SimpleTemplate();
		t.setId(templateId);
		t.setInputStream(new ByteArrayInputStream(entry.working));
		t.setAnalysis(entry.analysis);
		t.setDetails(entry.details);
		return t;
	}

	private void put(TemplateIdentifier templateId, Entry entry, long gen) {
		synchronized (cache) {
			if (gen != generation) {
				return;
			}
			Entry old = cache.put(templateId, entry);
			if (old != null) {
				cachedBytes -= old.working.length;
			}
			cachedBytes += entry.working.length;
			// Iteration runs least recently used first, and the entry just put is last. Example:
			// with 9 MB cached and a 10 MB maximum, a 3 MB entry brings the total to 12 MB, and
			// the oldest entries are dropped until the total is 10 MB or less.
			for (Iterator<Entry> i = cache.values().iterator(); cachedBytes > maxCacheSize && i.hasNext();) {
				cachedBytes -= i.next().working.length;
				i.remove();
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug("template cache: " + cache.size() + " templates, " + cachedBytes + " bytes");
			}
		}
	}

	private void remove(TemplateIdentifier templateId) {
		synchronized (cache) {
			generation++;
			Entry old = cache.remove(templateId);
			if (old != null) {
				cachedBytes -= old.working.length;
			}
		}
	}

	private void clear() {
		synchronized (cache) {
			generation++;
			cache.clear();
			cachedBytes = 0;
		}
	}

	public TemplateDetails storeTemplate(TemplateIdentifier templateId, InputStream origTemplateSource,
			Long origTemplateLastModified, InputStream workingTemplateSource, TemplateAnalysis analysis,
			InputStream thumbnail, boolean overwrite, boolean templateErrorsFatal, String plainTextFieldPrefix,
			String plainTextFieldSuffix, boolean allowPaddedFields, PropertiesProvider propertyOverrides)
			throws IOException, TemplateAlreadyExistsException, TemplateStoreException {
		// Dropped before the store so readers stop getting the old entry, and again in finally so
		// that a fetch begun during the store, even a failed one, cannot leave old bytes cached.
		remove(templateId);
		try {
			return delegate.storeTemplate(templateId, origTemplateSource, origTemplateLastModified, workingTemplateSource,
					analysis, thumbnail, overwrite, templateErrorsFatal, plainTextFieldPrefix, plainTextFieldSuffix,
					allowPaddedFields, propertyOverrides);
		} finally {
			remove(templateId);
		}
	}

	public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier templateId)
			throws IOException, TemplateNotFoundException, TemplateStoreException {
		Entry entry;
		synchronized (cache) {
			entry = cache.get(templateId);
		}
		return (entry != null) ? entry.analysis : delegate.getTemplateAnalysis(templateId);
	}

	public TemplateDetails[] findByContext(TemplateContext context, boolean includeSubContexts)
			throws IOException, TemplateStoreException {
		return delegate.findByContext(context, includeSubContexts);
	}

	public InputStream getOriginalTemplate(TemplateIdentifier templateId) throws IOException, TemplateNotFoundException {
		return delegate.getOriginalTemplate(templateId);
	}

	public long getTemplateStoredTime(TemplateIdentifier templateId) throws TemplateStoreException {
		return delegate.getTemplateStoredTime(templateId);
	}

	public void deleteTemplate(TemplateIdentifier templateId) throws TemplateStoreException {
		remove(templateId);
		delegate.deleteTemplate(templateId);
	}

	public void deleteTemplates(TemplateContext context, boolean includeSubContexts) throws TemplateStoreException {
		// The whole cache is cleared, because cached entries are not grouped by context.
		clear();
		delegate.deleteTemplates(context, includeSubContexts);
	}

	public void deleteAll() throws TemplateStoreException {
		clear();
		delegate.deleteAll();
	}
}
