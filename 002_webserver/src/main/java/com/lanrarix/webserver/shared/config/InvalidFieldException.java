/*
 * One invalid setting: the ConfigString at fault and a short reason such as "Must be set".
 */
package com.lanrarix.webserver.shared.config;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A setting's value is not valid.
 */
public class InvalidFieldException extends Exception implements IsSerializable {

    private ConfigString field;
    private String message;

    public InvalidFieldException() {
    }

    public InvalidFieldException(ConfigString field, String message) {
        super(message);
        this.field = field;
        this.message = message;
    }

    @Override
    public String getMessage() {
        // Returns this class's own field, not the message held by the superclass, so an instance
        // built by the no-argument constructor reports null.
        return message;
    }
}
