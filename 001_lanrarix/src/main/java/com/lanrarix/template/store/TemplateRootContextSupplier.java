/*
 * Lets a store report the single context that all its templates sit under.
 */
package com.lanrarix.template.store;

/**
 * A store whose templates all sit under one root context; absolute template paths are taken
 * relative to it.
 */
public interface TemplateRootContextSupplier {

	String getRootContext();
}
