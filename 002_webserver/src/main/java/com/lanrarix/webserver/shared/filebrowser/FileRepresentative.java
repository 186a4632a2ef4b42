/*
 * A node in a tree of folders and files. Each node holds a name, a relative path and a full path,
 * folder and image flags, and a list of children that starts empty and so is never null. Builders
 * grow the tree with addChild and find an existing subfolder with getChildFolderWithName; toString
 * walks the tree depth-first through append.
 */
package com.lanrarix.webserver.shared.filebrowser;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;

/**
 * A file or folder in a templates or images tree.
 */
public class FileRepresentative implements IsSerializable {

    private String name;
    private String relPath;
    private String path;
    private boolean folder;
    private boolean image;
    private ArrayList<FileRepresentative> children = new ArrayList<>();

    public FileRepresentative() {
    }

    public FileRepresentative(String name, String relPath, String path, boolean folder) {
        this.name = name;
        this.relPath = relPath;
        this.path = path;
        this.folder = folder;
    }

    public void setImage(boolean image) {
        this.image = image;
    }

    public void addChild(FileRepresentative child) {
        children.add(child);
    }

    /**
     * The child folder with the given name, or null.
     */
    public FileRepresentative getChildFolderWithName(String folderName) {
        for (FileRepresentative child : children) {
            // Only folders match, so a file with the same name is passed over. The comparison is
            // case-sensitive, and if names repeat the first matching folder wins.
            if (child.folder && child.name.equals(folderName)) {
                return child;
            }
        }
        return null;
    }

    public String getRelPath() {
        return relPath;
    }

    /**
     * The tree from here down, one node a line, indented by depth.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        append(sb, "");
        return sb.toString();
    }

    private void append(StringBuilder sb, String indent) {
        // Each level adds two spaces, and folders get a trailing slash: a folder "sub" at "/t/sub"
        // that holds "a.docx" prints "sub/ [/t/sub]" and then "  a.docx [/t/sub/a.docx]", one per
        // line.
        sb.append(indent).append(name).append(folder ? "/" : "").append(" [").append(path).append("]\n");
        for (FileRepresentative child : children) {
            child.append(sb, indent + "  ");
        }
    }
}
