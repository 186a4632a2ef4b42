/*
 * Environment error type, which defines only the RENDER application area.
 */
package com.lanrarix.service.account.error;

/**
 * An error recorded against an environment, by the area of the application it arose in.
 */
public class AccountEnvironmentError {

    public enum ApplicationArea {
        RENDER
    }
}
