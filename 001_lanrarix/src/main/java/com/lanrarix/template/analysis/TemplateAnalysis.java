package com.lanrarix.template.analysis;

import java.io.Serializable;

/**
 * Placeholder for the analysis area (step 4): only what the template store calls. A store keeps
 * the analysis with Java serialization and hands it back.
 */
public interface TemplateAnalysis extends Serializable {

	boolean isPdf();

	String getOriginalMD5();
}
