/*
 * Mutable implementation of Template whose parts are filled in through setters after construction,
 * so each getter returns null until its setter runs. cleanup closes the stream and drops it, after
 * which getInputStream returns null.
 */
package com.lanrarix.template;

import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.TemplateIdentifier;

import java.io.IOException;
import java.io.InputStream;

/**
 * A template whose parts are set by the store that fetched it.
 */
public class SimpleTemplate implements Template {

	private TemplateIdentifier id;
	private InputStream inputStream;
	private TemplateAnalysis analysis;
	private TemplateDetails details;

	public TemplateIdentifier getId() {
		return id;
	}

	public void setId(TemplateIdentifier id) {
		this.id = id;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public TemplateAnalysis getAnalysis() {
		return analysis;
	}

	public void setAnalysis(TemplateAnalysis analysis) {
		this.analysis = analysis;
	}

	public TemplateDetails getDetails() {
		return details;
	}

	public void setDetails(TemplateDetails details) {
		this.details = details;
	}

	/**
	 * Closes the working stream; a stream already closed, or none, is no error.
	 */
	public void cleanup() {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				// already closed or unusable: nothing more to release
			}
			// Clearing the reference makes a second cleanup call do nothing and lets
			// getInputStream report null afterwards.
			inputStream = null;
		}
	}
}
