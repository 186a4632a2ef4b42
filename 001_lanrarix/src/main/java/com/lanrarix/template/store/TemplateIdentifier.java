package com.lanrarix.template.store;

/**
 * Placeholder (step 7) until the template store lands: names a template by its path.
 */
public class TemplateIdentifier {

    private final String fullPath;

    public TemplateIdentifier(String name) {
        this.fullPath = name;
    }

    public String getFullPath() {
        return fullPath;
    }

    @Override
    public String toString() {
        return fullPath;
    }
}
