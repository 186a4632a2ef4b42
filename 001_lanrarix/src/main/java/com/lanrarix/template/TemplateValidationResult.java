package com.lanrarix.template;

/**
 * The outcome of validating a template (StoreHelper.validateTemplate). No caller reads any member
 * of it.
 */
public class TemplateValidationResult {
}
