/*
 * Turns a flat array of image file paths into a folder tree of FileRepresentative nodes under one
 * root. convert trims trailing slashes from the root name and hands each entry to addItem, which
 * splits the entry's parent directory into segments. buildFolderContext then walks or creates one
 * folder per segment below the root and returns the deepest one, where addItem attaches the file
 * as a leaf. Every node, folders included, is flagged as an image.
 */
package com.lanrarix.webserver.server;

import com.lanrarix.util.StringUtilities;
import com.lanrarix.webserver.server.templates.store.FetchOnDemandFileDetails;
import com.lanrarix.webserver.shared.filebrowser.FileRepresentative;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageDetailsArrayToFileRepresentativeTree {

    /**
     *
     * @param imageDetails the array of details to convert into a tree
     * @param rootNodeName  the name of the root directory for the user
     * (e.g. for a non-admin it might be "images").
     *
     * @return a list that contains a single node which is the root node for this
     * user - all details contained in it.
     */
    public static List<FileRepresentative> convert(
            final FetchOnDemandFileDetails[] imageDetails, String rootNodeName) {

        // 1. create the root node
        if ( rootNodeName != null ) {
            // Trailing slashes are stripped so that "images/" and "images" give the same root
            // name.
            while ( rootNodeName.endsWith("/")) {
                rootNodeName = rootNodeName.substring(0, rootNodeName.length() -1);
            }
        }
        FileRepresentative root = new FileRepresentative(rootNodeName, null, null, true);
        root.setImage(true);

        for ( FetchOnDemandFileDetails d : imageDetails ) {
            addItem(root, d);
        }

        final List<FileRepresentative> list = new ArrayList<FileRepresentative>();
        list.add(root);
        return list;
    }

    private static void addItem(FileRepresentative addTo, FetchOnDemandFileDetails details ) {
        // break up the path name
        File rep = new File(details.path());

        String path = rep.getParent();
        if ( path != null ) {
            // Backslash separators, as File.getParent returns them on Windows, become forward
            // slashes, and leading slashes are dropped, so "/a/b" splits into [a, b] rather than
            // starting with an empty segment.
            path = path.replaceAll("\\\\","/");
            while ( path.startsWith("/")) {
                path = path.substring(1);
            }
        }
        if ( !StringUtilities.isEmpty(path)) {
            List<String> pathElements = new ArrayList<String>(Arrays.asList(path.split("/")));
            addTo = buildFolderContext(addTo,pathElements);
        }
        path = path == null ? "" : path;
        // Worked through: "a/b/abc0.doc" has parent "a/b" and gets the leaf path "a/b/abc0.doc".
        // "zonk0.doc" has no parent, so path is "" and the leaf path becomes "/zonk0.doc".
        path = path.endsWith("/") ? path + rep.getName() : path + "/" + rep.getName();
        final FileRepresentative node = new FileRepresentative(rep.getName(), path, path, false);
        node.setImage(true);
        addTo.addChild(node);
    }

    private static FileRepresentative buildFolderContext(
            FileRepresentative addTo,
            final List<String> pathElements) {

        if ( pathElements.isEmpty() ) {
            return addTo;
        }
        FileRepresentative matchingChildFolder = null;

        for ( String pathElement : pathElements ) {
            if ( pathElement.isEmpty() ) {
                continue;
            }

            // Reusing an existing child folder means that entries sharing a prefix, such as
            // a/b/abc0.doc and a/b/abc1.doc, land under the same a and b nodes. A new folder
            // records its parent's relative path, which is null directly under the root.
            matchingChildFolder = addTo.getChildFolderWithName(pathElement);
            if ( matchingChildFolder == null ) {
                matchingChildFolder = new FileRepresentative(pathElement, addTo.getRelPath(), addTo.getRelPath(), true);
                matchingChildFolder.setImage(true);
                addTo.addChild( matchingChildFolder );
            }
            addTo = matchingChildFolder;
        }
        // matching child folder is either the result or tail
        return matchingChildFolder;

    }

    /**
     * Builds five entries under a/b and five at the top level, converts them under "images" and
     * prints the resulting root node.
     */
    public static void main(String [] args ) throws Exception {
        List<FetchOnDemandFileDetails> details = new ArrayList<FetchOnDemandFileDetails>();

        for ( int i = 0 ; i < 5 ; i++ ) {
            final FetchOnDemandFileDetails fid = new FetchOnDemandFileDetails(
                    "a/b/abc" + i + ".doc",
                    System.currentTimeMillis(),
                    "md5");
            details.add(fid);
        }

        for ( int i = 0 ; i < 5 ; i++ ) {
            final FetchOnDemandFileDetails fid = new FetchOnDemandFileDetails(
                    "zonk" + i + ".doc",
                    System.currentTimeMillis(),
                    "md5");
            details.add(fid);
        }
        FetchOnDemandFileDetails[] tdArr = new FetchOnDemandFileDetails[details.size()];
        details.toArray(tdArr);
        List<FileRepresentative> frs = convert(tdArr, "images");
        for ( FileRepresentative fr : frs ){
            System.out.println(fr.toString());
        }
    }
}
