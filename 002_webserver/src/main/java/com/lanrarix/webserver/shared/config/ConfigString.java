/*
 * A mutable holder for the text of one setting, where null means unset; ConfigBean keeps one
 * instance per setting, and InvalidFieldException keeps a reference to it to point at the failing
 * field.
 */
package com.lanrarix.webserver.shared.config;

import java.io.Serializable;

/**
 * One setting of the server configuration, held as text; it also stands for the field when a
 * value is reported as invalid.
 */
public class ConfigString implements Serializable {

    private String value;

    public ConfigString() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
