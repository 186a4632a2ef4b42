package com.lanrarix.webserver.server;

import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.webserver.shared.filebrowser.FileRepresentative;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a folder tree of templates. Each template's context path gives its folders and its name
 * gives the leaf.
 */
public class TemplateDetailsArrayToFileRepresentativeTree {

    /**
     *
     * @param templateDetails -- the array of details to convert into a tree
     * @param rootNodeName -- the name of the root directory for the user
     * (e.g. for a non-admin it might be "office" or may be "public").
     *
     * @return a list that contains a single node which is the root node for this
     * user - all details contained in it.
     */
    public static List<FileRepresentative> convert(
            final TemplateDetails[] templateDetails, String rootNodeName) {

        // 1. create the root node
        if ( rootNodeName != null ) {
            // Trailing slashes are stripped so "images/" (as in the demo) and "images" name the
            // same root. A null root name is passed through.
            while ( rootNodeName.endsWith("/")) {
                rootNodeName = rootNodeName.substring(0, rootNodeName.length() -1);
            }
        }
        FileRepresentative root = new FileRepresentative(rootNodeName, null, null, true);

        // The array must not be null. An empty array gives a root with no children.
        for ( TemplateDetails td : templateDetails ) {
            addItem(root, td);
        }

        final List<FileRepresentative> list = new ArrayList<FileRepresentative>();
        list.add(root);
        return list;
    }

    private static void addItem(FileRepresentative addTo, TemplateDetails td ) {
        // break up the path name of the template's context
        String path = td.getContext() == null ? null : td.getContext().getPath();
        if ( path != null ) {
            // Leading slashes are removed so the rel path starts at the first folder name.
            while ( path.startsWith("/")) {
                path = path.substring(1);
            }
        }
        if ( path != null && !path.isEmpty()) {
            List<String> pathElements = new ArrayList<String>(Arrays.asList(path.split("/")));
            addTo = buildFolderContext(addTo,pathElements);
        }
        path = path == null ? "" : path;
        // For example, context "a/b" and name "abc0.doc" give "a/b/abc0.doc". A path already
        // ending in "/" does not get a doubled slash.
        path = path.endsWith("/") ? path + td.getName() : path + "/" + td.getName();
        addTo.addChild(new FileRepresentative(td.getName(), path, path,false));
    }

    /**
     * Finds or creates one folder per non-empty element, so templates in the same context share
     * folder nodes. Returns the deepest folder.
     */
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

            matchingChildFolder = addTo.getChildFolderWithName(pathElement);
            if ( matchingChildFolder == null ) {
                // A new folder takes its parent's rel path, not its own. Top-level folders get the
                // root's null rel path.
                matchingChildFolder = new FileRepresentative(pathElement, addTo.getRelPath(), addTo.getRelPath(), true);
                addTo.addChild( matchingChildFolder );
            }
            addTo = matchingChildFolder;
        }
        // matching child folder is either the result or tail
        return matchingChildFolder;

    }

    /**
     * Demo that puts five templates under a/b and five at the root.
     */
    public static void main(String [] args ) throws Exception {
        List<TemplateDetails> td = new ArrayList<TemplateDetails>();

        for ( int i = 0 ; i < 5 ; i++ ) {
            final TemplateIdentifier tid = TemplateIdentifier.fromPath("a/b/abc" + i + ".doc");
            final TemplateDetails td2 = new TemplateDetails(tid, i, System.currentTimeMillis(), i, System.currentTimeMillis(), null,null);
            td.add(td2);
        }

        for ( int i = 0 ; i < 5 ; i++ ) {
            final TemplateIdentifier tid = TemplateIdentifier.fromPath("zonk" + i + ".doc");
            final TemplateDetails td2 = new TemplateDetails(tid, i, System.currentTimeMillis(), i, System.currentTimeMillis(), null,null);
            td.add(td2);
        }
        TemplateDetails[] tdArr = new TemplateDetails[td.size()];
        td.toArray(tdArr);
        List<FileRepresentative> frs = convert(tdArr, "images/");
        for ( FileRepresentative fr : frs ){
            System.out.println(fr.toString());
        }
    }
}
