/*
 * Serializable over GWT RPC, so the console receives it as thrown.
 */
package com.lanrarix.webserver.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A console call failed on the server.
 */
public class ServerException extends Exception implements IsSerializable {

    /**
     * getMessage returns this field, so the no-argument constructor gives null.
     */
    private String message;

    public ServerException() {
    }

    public ServerException(String message) {
        super(message);
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
