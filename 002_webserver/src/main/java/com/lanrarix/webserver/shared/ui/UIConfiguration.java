/*
 * Carries the console's label text and its background colour string as one GWT-serializable value,
 * filled through two plain setters.
 */
package com.lanrarix.webserver.shared.ui;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * The console's label and its background colour.
 */
public class UIConfiguration implements IsSerializable {

    private String label;
    private String labelBgCol;

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLabelBgCol(String labelBgCol) {
        this.labelBgCol = labelBgCol;
    }
}
