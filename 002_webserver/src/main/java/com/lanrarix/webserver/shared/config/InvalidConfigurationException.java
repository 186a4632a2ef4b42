/*
 * Gathers the field faults found in one validation run into a single checked exception, whose
 * message joins theirs.
 */
package com.lanrarix.webserver.shared.config;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings that can't be saved, with the fields at fault.
 */
public class InvalidConfigurationException extends Exception implements IsSerializable {

    private ArrayList<InvalidFieldException> invalidFields;

    public InvalidConfigurationException() {
    }

    public InvalidConfigurationException(List<InvalidFieldException> invalidFields) {
        // Copies the list, so later changes to the caller's list, such as the one built in
        // ConfigBean.validate, do not alter this exception.
        this.invalidFields = new ArrayList<>(invalidFields);
    }

    @Override
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        if (invalidFields != null) {
            for (InvalidFieldException f : invalidFields) {
                // Joins the messages with "; " and no leading separator: two faults "Must be set"
                // and "Must be a number" give "Must be set; Must be a number". Built with the
                // no-argument constructor, the list is null and the message is "".
                sb.append(sb.length() == 0 ? "" : "; ").append(f.getMessage());
            }
        }
        return sb.toString();
    }
}
