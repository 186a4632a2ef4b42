package com.lanrarix.template.store;

/**
 * Placeholder (step 7) until the template store lands: the type only.
 */
public interface TemplateStore {
}
