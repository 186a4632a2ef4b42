/*
 * Treats the DOCX as a zip, reading and writing whole entries as UTF-8 strings and editing them
 * with regular expressions and string splicing, not an XML parser. extractSensitivityLabels
 * collects each MSIP_Label_ property element verbatim, plus the whole label info part.
 * insertSensitivityLabels replays them into another DOCX: it replaces the label info part, appends
 * only properties whose names are absent, and registers any new part in [Content_Types].xml and
 * _rels/.rels. Every edit splices new text in just before the last closing root tag of its part.
 */
package com.lanrarix.converter.openoffice.sensitivitylabel;

import com.lanrarix.template.analysis.sensitivitylabel.SensitivityLabelInfo;
import com.lanrarix.template.analysis.sensitivitylabel.SensitivityLabelItem;
import com.lanrarix.template.analysis.sensitivitylabel.SensitivityLabelType;
import com.lanrarix.util.FileUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Carries the sensitivity labels of a DOCX template over to a DOCX the office wrote: the
 * MSIP_Label_ custom properties (docProps/custom.xml) and the label information part
 * (docMetadata/LabelInfo.xml), which the office does not keep.
 */
public class SensitivityLabelHelper {

  private static final String CUSTOM_XML = "docProps/custom.xml";

  private static final String LABEL_INFO_XML = "docMetadata/LabelInfo.xml";

  private static final String CUSTOM_TYPE = "application/vnd.openxmlformats-officedocument.custom-properties+xml";

  private static final String CUSTOM_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/custom-properties";

  private static final String LABEL_INFO_TYPE = "application/vnd.ms-office.classificationlabels+xml";

  private static final String LABEL_INFO_REL = "http://schemas.microsoft.com/office/2020/02/relationships/classificationlabels";

  /**
   * Matches one whole property element, non-greedy up to its own closing tag, and captures its
   * name; DOTALL lets the element span lines.
   */
  private static final Pattern LABEL_PROPERTY = Pattern.compile(
      "<property\\b[^>]*\\bname=\"(MSIP_Label_[^\"]*)\"[^>]*>.*?</property>", Pattern.DOTALL);

  /**
   * Captures the numeric pid attribute; used both to find the highest pid in the target and to
   * renumber copied properties.
   */
  private static final Pattern PID = Pattern.compile("\\bpid=\"(\\d+)\"");

  private SensitivityLabelHelper() {
  }

  /**
   * @return the labels of the DOCX, or null when it has none
   */
  public static SensitivityLabelInfo extractSensitivityLabels(File docx) throws IOException {
    List<SensitivityLabelItem> items = new ArrayList<SensitivityLabelItem>();
    String custom = read(docx, CUSTOM_XML);
    if (custom != null) {
      Matcher m = LABEL_PROPERTY.matcher(custom);
      while (m.find()) {
        // Keeps the property name as the key and the whole matched element as its XML, so the
        // element can be copied unchanged.
        items.add(new SensitivityLabelItem(SensitivityLabelType.CUSTOM_PROPERTY, m.group(1), m.group()));
      }
    }
    String labelInfo = read(docx, LABEL_INFO_XML);
    if (labelInfo != null) {
      items.add(new SensitivityLabelItem(SensitivityLabelType.LABEL_INFO, LABEL_INFO_XML, labelInfo));
    }
    // Returns null rather than empty info when neither part yields a label.
    return items.isEmpty() ? null : new SensitivityLabelInfo(items.toArray(new SensitivityLabelItem[0]));
  }

  /**
   * Writes the labels into the DOCX: label parts are replaced, custom properties the DOCX lacks
   * are added (numbered after its own).
   */
  public static void insertSensitivityLabels(File docx, SensitivityLabelInfo info) throws IOException {
    String custom = read(docx, CUSTOM_XML);
    StringBuilder added = new StringBuilder();
    // Starts at 1, so added properties get pid 2 or higher even when the target has no pid.
    int pid = 1;
    if (custom != null) {
      Matcher m = PID.matcher(custom);
      while (m.find()) {
        // For example, pids 2, 3 and 5 leave pid at 5, so the first added property gets 6.
        pid = Math.max(pid, Integer.parseInt(m.group(1)));
      }
    }
    for (SensitivityLabelItem item : info.getSensitivityLabels()) {
      if (item.getSensitivityLabelType() == SensitivityLabelType.LABEL_INFO) {
        // The label info part is overwritten whole, under the entry name it was extracted from.
        write(docx, item.getKey(), item.getSensitivityLabelXML());
        register(docx, item.getKey(), LABEL_INFO_TYPE, LABEL_INFO_REL);
      } else if (custom == null || !custom.contains("name=\"" + item.getKey() + "\"")) {
        // Only the first pid in the copied element is renumbered, and pid is incremented before
        // use so each added property gets a new number.
        added.append(PID.matcher(item.getSensitivityLabelXML()).replaceFirst("pid=\"" + (++pid) + "\""));
      }
    }
    if (added.length() > 0) {
      // A DOCX without custom properties gets an empty Properties root, and the new part is
      // registered in the package.
      if (custom == null) {
        custom = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
            + "<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/custom-properties\""
            + " xmlns:vt=\"http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes\"></Properties>";
        register(docx, CUSTOM_XML, CUSTOM_TYPE, CUSTOM_REL);
      }
      // Added properties go just before the closing root tag.
      int end = custom.lastIndexOf("</Properties>");
      write(docx, CUSTOM_XML, custom.substring(0, end) + added + custom.substring(end));
    }
  }

  /**
   * Declares a part in the package's content types and relationships, unless it is there.
   */
  private static void register(File docx, String part, String contentType, String relType)
      throws IOException {
    String types = read(docx, "[Content_Types].xml");
    // Skipped when [Content_Types].xml is missing; an existing override for the part is left as it
    // is.
    if (types != null && !types.contains("PartName=\"/" + part + "\"")) {
      int end = types.lastIndexOf("</Types>");
      write(docx, "[Content_Types].xml", types.substring(0, end) + "<Override PartName=\"/" + part
          + "\" ContentType=\"" + contentType + "\"/>" + types.substring(end));
    }
    String rels = read(docx, "_rels/.rels");
    if (rels != null && !rels.contains("Target=\"" + part + "\"")) {
      int end = rels.lastIndexOf("</Relationships>");
      // The relationship Id is rIdLabel followed by the absolute hash of the part name, so a given
      // part name always gets the same Id.
      write(docx, "_rels/.rels", rels.substring(0, end) + "<Relationship Id=\"rIdLabel"
          + Math.abs(part.hashCode()) + "\" Type=\"" + relType + "\" Target=\"" + part + "\"/>"
          + rels.substring(end));
    }
  }

  private static String read(File docx, String entry) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Gives null when extractFromZip returns false for the entry.
    return FileUtilities.extractFromZip(docx, entry, out) ? new String(out.toByteArray(),
        StandardCharsets.UTF_8) : null;
  }

  private static void write(File docx, String entry, String content) throws IOException {
    // Encodes as UTF-8, matching the decoding in read.
    FileUtilities.addToZip(docx, entry, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
  }
}
