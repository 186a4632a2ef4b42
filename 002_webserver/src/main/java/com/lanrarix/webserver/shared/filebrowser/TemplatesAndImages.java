/*
 * Carries two lists of tree roots, one for templates and one for images, plus a stored-PDF flag,
 * as one GWT-serializable value.
 */
package com.lanrarix.webserver.shared.filebrowser;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * The templates and the images, each as a tree of folders and files.
 */
public class TemplatesAndImages implements IsSerializable {

    private ArrayList<FileRepresentative> templates = new ArrayList<>();
    private ArrayList<FileRepresentative> images = new ArrayList<>();
    private boolean storedPdfEnabled;

    public void setTemplates(List<FileRepresentative> templates) {
        // Copies the given list into a new ArrayList, so later changes to the caller's list do not
        // reach this object, though the FileRepresentative nodes themselves are shared.
        this.templates = new ArrayList<>(templates);
    }

    public void setImages(List<FileRepresentative> images) {
        this.images = new ArrayList<>(images);
    }

    public void setStoredPdfEnabled(boolean storedPdfEnabled) {
        this.storedPdfEnabled = storedPdfEnabled;
    }
}
