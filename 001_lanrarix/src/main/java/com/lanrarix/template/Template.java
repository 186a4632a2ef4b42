/*
 * Read-only contract for a fetched template. Once cleanup has run, the stream must not be read, so
 * callers should finish with getInputStream before calling cleanup.
 */
package com.lanrarix.template;

import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.TemplateIdentifier;

import java.io.InputStream;

/**
 * A template fetched from a store: its working stream, its analysis and the details the store
 * keeps about it. The caller must call {@link #cleanup()} when done, which closes the stream.
 */
public interface Template {

	TemplateIdentifier getId();

	InputStream getInputStream();

	TemplateAnalysis getAnalysis();

	TemplateDetails getDetails();

	void cleanup();
}
