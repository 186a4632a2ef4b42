/*
 * Recognises any stream whose first 64 KiB contain "<svg". It sizes the image from the root
 * element's width and height attributes, and uses the viewBox when either of those is missing or
 * not a pixel value. Other streams go to the delegate.
 */
package com.lanrarix.util.image;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SVG images (the width and height given, else the view box), and hands other images on.
 */
public class SvgAwareImageInfo extends FormatAwareImageInfo {

    private static final String NUMBER = "[\\s,]*(-?[0-9.]+)";
    private static final Pattern VIEW_BOX = Pattern.compile("viewBox\\s*=\\s*[\"']" + NUMBER + NUMBER + NUMBER + NUMBER);

    public SvgAwareImageInfo(ImageInfoProvider delegate) {
        super(delegate);
    }

    protected boolean isOwnFormat(byte[] head) {
        return ImageHeads.text(head).contains("<svg");
    }

    protected void readSize() {
        String svg = ImageHeads.text(head);
        svg = svg.substring(svg.indexOf("<svg"));
        // Only the text of the first <svg tag, up to its first '>', is searched, so attributes of
        // later elements are never picked up.
        svg = svg.substring(0, svg.indexOf(">") == -1 ? svg.length() : svg.indexOf(">"));
        width = length(svg, "width");
        height = length(svg, "height");
        Matcher m = VIEW_BOX.matcher(svg);
        // The viewBox's third and fourth numbers are its width and height: viewBox="0 0 300 150"
        // gives 300 by 150, whatever its origin.
        if ((width <= 0 || height <= 0) && m.find()) {
            width = (int) Math.round(Double.parseDouble(m.group(3)));
            height = (int) Math.round(Double.parseDouble(m.group(4)));
        }
    }

    /** A length attribute in pixels; units other than px and plain numbers are not read. */
    private static int length(String svg, String attribute) {
        // The leading white space keeps "width" from matching inside "stroke-width". "100px" and
        // "100" give 100, while "100%" or "10cm" give 0.
        Matcher m = Pattern.compile("\\s" + attribute + "\\s*=\\s*[\"']([0-9.]+)(px)?[\"']").matcher(svg);
        return m.find() ? (int) Math.round(Double.parseDouble(m.group(1))) : 0;
    }
}
