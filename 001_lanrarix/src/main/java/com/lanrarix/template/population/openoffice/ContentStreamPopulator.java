/*
 * Abstract base that declares no methods; it only gives subclasses one shared logger named after
 * this class.
 */
package com.lanrarix.template.population.openoffice;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

/**
 * Writes the populated form of one content stream of a template.
 */
public abstract class ContentStreamPopulator {

	protected static final Logger log = LogManager.getLogger(ContentStreamPopulator.class);

}
