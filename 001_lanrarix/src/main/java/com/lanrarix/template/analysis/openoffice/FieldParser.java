/*
 * Turns the text of one template field into a ParsedField, choosing its type from a prefix and
 * parsing its name terms, expressions, ranges, qualifiers and directives. parse decodes the text
 * and walks a chain of startsWith and equals tests. The matching branch strips its prefix and
 * hands the rest to parseNameOrExpr, parseName or parseLookupField, then runs that type's
 * validation. parseName splits a dotted name into terms, and parseNameTerm reads each term's name,
 * literal value, method calls and range, plus the :step, :array, :sort, :filter and :group
 * directives on the last term. Expressions are checked by a parsing evaluator, their operands are
 * parsed back as names, and validateCompleteField runs on every field that parses. The only shared
 * state is static: constants read from DMProperties and the RangeSide name registry.
 */
package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.barcode.BarcodeException;
import com.lanrarix.template.analysis.barcode.BarcodeInfoFactory;
import com.lanrarix.template.analysis.barcode.BarcodeType;
import com.lanrarix.template.analysis.openoffice.expression.LanrarixExpression;
import com.lanrarix.template.analysis.parsing.FieldParserCommon;
import com.lanrarix.template.analysis.sorting.SortDescription;
import com.lanrarix.template.analysis.sorting.SortDescriptionAlphaNum;
import com.lanrarix.template.analysis.sorting.SortDescriptionBase;
import com.lanrarix.template.analysis.sorting.SortDescriptionDate;
import com.lanrarix.template.analysis.sorting.SortDescriptionNumber;
import com.lanrarix.template.analysis.sorting.SortDescriptionString;
import com.lanrarix.template.population.openoffice.ContentStreamPopulatorObfImpl;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.xml.XMLUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import net.sourceforge.jeval.EvaluationException;
import net.sourceforge.jeval.Evaluator;

/**
 * Parses Lanrarix fields from strings extracted from a template.
 *
 * <p>Each field string is tested against the known field prefixes such as
 * {@link #DM_REPEATING_SECTION_START_PREFIX} and {@link #DM_HYPERLINK_FIELD_PREFIX}
 * and the order of these tests matters.</p>
 */
public class FieldParser
{
   /** repeating section start field string */
   public static final String DM_REPEATING_SECTION_START_PREFIX = DMProperties.getString("lanrarix.analyzer.section.repeating.start.prefix");

   /** conditional section field string */
   public static final String DM_CONDITIONAL_SECTION_START_PREFIX = DMProperties.getString("lanrarix.analyzer.section.conditional.start.prefix");

   /** conditional else cs section field string */
   public static final String DM_CONDITIONAL_SECTION_ELSECS_START_PREFIX = DMProperties.getString("lanrarix.analyzer.section.conditional.elsecs.start.prefix");

   /** conditional else section field string */
   public static final String DM_CONDITIONAL_SECTION_ELSE_START_PREFIX = DMProperties.getString("lanrarix.analyzer.section.conditional.else.start.prefix");

   /** section end field string */
   public static final String DM_SECTION_END_PREFIX = DMProperties.getString("lanrarix.analyzer.section.end.prefix");

   /** repeating table row start field string */
   public static final String DM_REPEATING_ROW_START_PREFIX = DMProperties.getString("lanrarix.analyzer.row.repeating.start.prefix");

   /** conditional row field string */
   public static final String DM_CONDITIONAL_ROW_START_PREFIX = DMProperties.getString("lanrarix.analyzer.row.conditional.start.prefix");

   /** repeating or conditional row end field string */
   public static final String DM_REPEATING_OR_CONDITIONAL_ROW_END_PREFIX = DMProperties.getString("lanrarix.analyzer.row.repeatingOrConditional.end.prefix");

   /** conditional column field string */
   public static final String DM_CONDITIONAL_COLUMN_PREFIX = DMProperties.getString("lanrarix.analyzer.column.conditional.prefix");

   /** hyperlink field name prefix */
   public static final String DM_HYPERLINK_FIELD_PREFIX = DMProperties.getString("lanrarix.analyzer.field.hyperlink.prefix");

   /** hyperlink field name legacy prefix */
   public static final String DM_HYPERLINK_FIELD_PREFIX_LEGACY = DMProperties.getString("lanrarix.analyzer.field.hyperlink.prefix.legacy");

   /** template reference field name prefix */
   public static final String DM_TEMPLATE_REF_PREFIX = DMProperties.getString("lanrarix.analyzer.field.templateRef.prefix");

   /** template lookup field name prefix */
   public static final String DM_TEMPLATE_REFLOOKUP_PREFIX = DMProperties.getString("lanrarix.analyzer.field.templateRefLookup.prefix");

   /** optional template lookup field name prefix */
   public static final String DM_TEMPLATE_REFLOOKUP_OPTIONAL_PREFIX = DMProperties.getString("lanrarix.analyzer.field.templateRefOptionalLookup.prefix");

   /** page break field */
   public static final String DM_PAGE_BREAK = "pageBreak";
   /**
    * Like pageBreak, this word and the two column-break words are matched whole with equals in
    * parse, not as prefixes, so any extra text after them stops them matching.
    */
   public static final String DM_PAGE_BREAK_NOT_LAST = "pageBreakNotLast";
   public static final String DM_COLUMN_BREAK = "columnBreak";
   public static final String DM_COLUMN_BREAK_NOT_LAST = "columnBreakNotLast";

   /** no table row alternating colours */
   public static final String NO_TABLE_ROW_ALTERNATE = "noTableRowAlternate";

   /** HTML injection lookup field name prefix */
   public static final String DM_TEMPLATE_HTML_INJECT_LOOKUP_PREFIX = DMProperties.getString("lanrarix.analyzer.field.templateHtmlInjectLookup.prefix");

   /** field that is used as a barcode. */
   public static final String DM_BARCODE_FIELD = DMProperties.getString("lanrarix.analyzer.field.barcode.prefix");

   /** field that is used to provide instructions to the coordinator */
   public static final String DM_COORDINATOR_FIELD = "coordinator:";
   /** coordinator parameter to control padding to even page */
   public static final String DM_COORDINATOR_PARAM_PAD_TO_EVEN_PAGE = "padToEvenPage";
   /** coordinator parameter to control padding to odd page */
   public static final String DM_COORDINATOR_PARAM_PAD_TO_ODD_PAGE = "padToOddPage";
   /**
    * parseCoordinatorField accepts this word alone or followed by ':' and any value, e.g.
    * newFile:part2, while the two padding words must match exactly.
    */
   public static final String DM_COORDINATOR_PARAM_NEW_FILE = "newFile";

   /** field that is used as a QR code. */
   public static final String DM_QRCODE_FIELD = DMProperties.getString("lanrarix.analyzer.field.qrcode.prefix");

   /**
    * Text after this prefix is parsed by parseLookupField as a DUMP_FIELD with STRIP_NEVER, so it
    * may carry qualifiers like a data lookup, and is then checked for multi-valued ranges.
    */
   public static final String DM_DUMP_FIELD = DMProperties.getString("lanrarix.analyzer.field.dump.prefix");

   /**
    * Text after this prefix is kept unparsed as the field's parameters; validateCompleteField
    * lists dump-versions fields among the types that need neither terms nor an expression.
    */
   public static final String DM_DUMP_VERSIONS_FIELD = DMProperties.getString("lanrarix.analyzer.field.dumpVersions.prefix");

   /** field style setting override prefix for text colour  */
   public static final String DM_FIELD_STYLE_SETTING_TEXT_COLOUR_PREFIX = DMProperties.getString("lanrarix.analyzer.field.styleSettingOverrides.textColour.prefix");

   /** local copies of the repeating properties */
   private static final int MIN_STEP_SIZE = DMProperties.getInt("lanrarix.analyzer.repeating.stepSize.min", 1);
   /**
    * Inclusive bounds for the number after :step; parseNameTerm rejects a size outside them, e.g.
    * :step0 when the minimum is 1, and quotes the range as MIN-MAX in its hint. Each getInt call's
    * second argument is its fallback value.
    */
   private static final int MAX_STEP_SIZE = DMProperties.getInt("lanrarix.analyzer.repeating.stepSize.max", 200000);
   /**
    * Upper bound for a numeric :array size; a number outside 0 to this value is rejected, while a
    * size that is not a number is only checked as an expression.
    */
   private static final int MAX_ARRAY_LENGTH = DMProperties.getInt("lanrarix.populator.functions.arrays.maxLen", 10000);
   /**
    * Written :stepN or :stepNdown; e.g. :step3down gives step size 3 with stepDown set, and the
    * directive must come after every other directive on the term.
    */
   private static final String STEP_DIRECTIVE = ":step";
   private static final String DOWN_SUFFIX = "down";
   /**
    * Written :arrayN or :array followed by an expression; it cannot be combined with sort, filter
    * or group, and the size text is stored on the term as given.
    */
   private static final String ARRAY_DIRECTIVE = ":array";
   private static final String SORT_DIRECTIVE = ":sort";
   private static final String SORT_STR_DIRECTIVE = ":sortStr";
   private static final String SORT_NUM_DIRECTIVE = ":sortNum";
   private static final String SORT_DATE_DIRECTIVE = ":sortDate";
   /**
    * In parseNameTerm each entry is tried as a regex that needs optional spaces and then '('
    * straight after the directive, so :sort does not match :sortStr(x) and the order of this array
    * cannot pick the wrong type.
    */
   private static final String[] SORT_DIRECTIVES = {SORT_DIRECTIVE, SORT_STR_DIRECTIVE, SORT_NUM_DIRECTIVE, SORT_DATE_DIRECTIVE};
   /**
    * Sort keywords are recognised only at the start of the remaining sort parameters, and only in
    * all upper or all lower case, e.g. DESC or desc but not Desc.
    */
   private static final String ASC_KEYWORD = "ASC";
   private static final String DESC_KEYWORD = "DESC";
   /**
    * These set nullsFirst; when neither is given, nullsFirst follows the sort direction, so
    * ascending sorts put nulls first and descending sorts put them last.
    */
   private static final String NULLS_FIRST_KEYWORD = "NULLS_FIRST";
   private static final String NULLS_LAST_KEYWORD = "NULLS_LAST";
   /**
    * Parsed for every sort type but passed on only by :sort and :sortStr, which default to
    * case-insensitive when neither keyword appears.
    */
   private static final String CASE_SENSITIVE_KEYWORD = "CASE_SENSITIVE";
   private static final String CASE_INSENSITIVE_KEYWORD = "CASE_INSENSITIVE";
   /**
    * Written :filter(expression); the text inside the brackets is validated as an expression and
    * stored on the term, and the directive must come before any :group.
    */
   private static final String FILTER_DIRECTIVE = ":filter";
   /**
    * Written :group(expression); any sort or filter on the same term must start before it, and
    * only :step may follow it.
    */
   private static final String GROUP_DIRECTIVE = ":group";

   /**
    * The only keys accepted in a lookup field's {key=value,...} qualifier block; any other key is
    * rejected with an unknown qualifier error.
    */
   private static final String SECTION_QUALIFIER = "section";
   private static final String RENDERER_QUALIFIER = "renderer";
   private static final String ID_QUALIFIER = "id";
   /**
    * Word form of the '$' variable marker, so var_x and $x both give the variable name x.
    */
   private static final String VARIABLE_PREFIX = "var_";
   /**
    * Starts with VARIABLE_PREFIX, so parseNameTerm tests it before the plain prefix;
    * var_forgiving_x, like $?x, gives name x with the forgiving flag set.
    */
   private static final String FORGIVING_VARIABLE_PREFIX = "var_forgiving_";

   //	field that indicates list numbering should continue from previous item
   private static final String LIST_CONTINUE_FIELD = DMProperties.getString("lanrarix.analyzer.field.listContinue");
   //	field that indicates list numbering should reset to that point
   private static final String LIST_RESET_FIELD = DMProperties.getString("lanrarix.analyzer.field.listReset");

   /**
    * The dodgy word auto-correct utility replaces single and double quotes with an open quote character and a
    * close quote character for aesthetics. The real single/double quote ' " must still work for templates.
    */
   public static final char CHAR_DODGY_WORD_SINGLE_OPEN_QUOTE = 8216;
   /**
    * isSingleQuote treats this and the open quote as quotes, and in parseNameTerm this closing
    * quote also ends a quoted literal term.
    */
   public static final char CHAR_DODGY_WORD_SINGLE_CLOSE_QUOTE = 8217;
   public static final char CHAR_DODGY_WORD_DOUBLE_OPEN_QUOTE = 8220;
   public static final char CHAR_DODGY_WORD_DOUBLE_CLOSE_QUOTE = 8221;

   /**
    * The dodgy word auto-correct utility replaces the extended hyphen or similar with a long hyphen. The real hyphen
    * must still work for templates.
    */
   public static final char CHAR_DODGY_WORD_LONG_HYPHEN = 8211;
   /**
    * The replace after the name scan in parseNameTerm turns this code point and the one above into
    * '-', but only when hyphens are allowed in bracketed names.
    */
   public static final char CHAR_OTHER_DODGY_WORD_LONG_HYPHEN = 8212;

   /**
    * Separator between a barcode or QR code image name and its settings, taken from
    * BarcodeInfoFactory so this parser and the factory use the same value.
    */
   private static final String SETTING_SEPARATOR = BarcodeInfoFactory.BARCODE_SETTING_SEPARATOR;

   /**
    * A variable term with this name gets setGroupItems(true), and validateCompleteField rejects a
    * repeating start on it that carries a sort, filter or group directive.
    */
   public static final String VARIABLE_GROUP_ITEMS = "groupItems";

   /**
    * Parse the input String into a ParsedField element.
    *
    * @param orig the original field string
    *
    * @return a ParsedField
    *
    * @throws TemplateParseException if there was a problem parsing the field
    */
   public static ParsedField parse(String orig) throws TemplateParseException
   {
      // Delegates with the flag off, so lookup, data and variable fields must each name a single
      // value and any multi-valued range is rejected.
      return parse(orig, false);
   }

   /**
    * When the flag is true, validateLookupField skips its range check and validateCompleteField
    * accepts one multi-valued range even on field types that do not allow multiple ranges; two
    * such ranges are still rejected.
    */
   public static ParsedField parse(String orig, boolean allowMultiOptRangeAndRepeatingTableInTemplateRef)
      throws TemplateParseException
   {
      ParsedField field;
      // XML entities are decoded first and typographic single quotes become ASCII, so every later
      // prefix test and quote check sees plain text; typographic double quotes are left unchanged
      // here.
      String origField = XMLUtilities.decode(orig)
                                     .replace(CHAR_DODGY_WORD_SINGLE_OPEN_QUOTE,'\'')
                                     .replace(CHAR_DODGY_WORD_SINGLE_CLOSE_QUOTE,'\'');

      // An empty field is of no interest, and a leading '{' makes the whole field an expression
      // before any prefix is tested.
      if (StringUtilities.isEmpty(origField))
         field = new ParsedField(ParsedField.FieldType.OF_NO_INTEREST, origField);
      else if ((origField.charAt(0) == '{'))
         field = parseExpressionField(origField);
      else if (origField.startsWith(DM_REPEATING_SECTION_START_PREFIX))
      {
         // Repeating starts parse the text directly as a name, with no {expression} form, and
         // allow suffix directives; e.g. items:sort(price):step2 puts the sort and the step on the
         // last term.
         String nameOrExpr = origField.substring(DM_REPEATING_SECTION_START_PREFIX.length());
         field = new ParsedField(ParsedField.FieldType.REPEATING_SECTION_START, origField,
                                 nameOrExpr);
         field.setTerms(parseName(nameOrExpr, false, true));
      }
      else if (origField.startsWith(DM_CONDITIONAL_SECTION_START_PREFIX))
      {
         // Conditional starts accept a dotted name or a {expression} but no directives. Each
         // branch uses startsWith, so a prefix tested earlier claims any field that also begins
         // with it, and the order of these tests decides the type.
         String nameOrExpr = origField.substring(DM_CONDITIONAL_SECTION_START_PREFIX.length());
         field =
            new ParsedField(ParsedField.FieldType.CONDITIONAL_SECTION_START, origField,
                            nameOrExpr);
         parseNameOrExpr(nameOrExpr, field, false, false);
      }
      else if (origField.startsWith(DM_CONDITIONAL_SECTION_ELSECS_START_PREFIX))
      {
         // Same handling as the conditional start, for the else-cs form; the test order above
         // decides which of the conditional prefixes wins when one begins with another.
         String nameOrExpr = origField.substring(DM_CONDITIONAL_SECTION_ELSECS_START_PREFIX.length());
         field =
            new ParsedField(ParsedField.FieldType.CONDITIONAL_SECTION_ELSECS_START, origField,
                            nameOrExpr);
         parseNameOrExpr(nameOrExpr, field, false, false);
      }
      else if (origField.startsWith(DM_CONDITIONAL_SECTION_ELSE_START_PREFIX))
      {
         // An else start with an empty name sets neither terms nor expression, and
         // validateCompleteField accepts that for this type.
         String nameOrExpr = origField.substring(DM_CONDITIONAL_SECTION_ELSE_START_PREFIX.length());
         field =
            new ParsedField(ParsedField.FieldType.CONDITIONAL_SECTION_ELSE_START, origField,
                            nameOrExpr);
         parseNameOrExpr(nameOrExpr, field, false, false);
      }
      else if (origField.startsWith(DM_SECTION_END_PREFIX))
      {
         // Section ends allow directives and may be empty; an empty name sets nothing, which
         // validateCompleteField accepts for section ends.
         String nameOrExpr = origField.substring(DM_SECTION_END_PREFIX.length());
         field = new ParsedField(ParsedField.FieldType.SECTION_END, origField, nameOrExpr);
         parseNameOrExpr(nameOrExpr, field, false, true);
      }
      else if (origField.startsWith(DM_REPEATING_ROW_START_PREFIX))
      {
         String nameOrExpr = origField.substring(DM_REPEATING_ROW_START_PREFIX.length());
         field = new ParsedField(ParsedField.FieldType.REPEATING_TABLE_ROW_START, origField,
                                 nameOrExpr);
         // Same as a repeating section start: a plain name whose last term may carry step, array,
         // sort, filter or group directives.
         field.setTerms(parseName(nameOrExpr, false, true));
      }
      else if (origField.startsWith(DM_CONDITIONAL_ROW_START_PREFIX))
      {
         String nameOrExpr = origField.substring(DM_CONDITIONAL_ROW_START_PREFIX.length());
         field =
            new ParsedField(ParsedField.FieldType.CONDITIONAL_TABLE_ROW_START, origField,
                            nameOrExpr);
         // Like a conditional section start, this takes a name or {expression} without directives.
         parseNameOrExpr(nameOrExpr, field, false, false);
      }
      else if (origField.startsWith(DM_REPEATING_OR_CONDITIONAL_ROW_END_PREFIX))
      {
         // Row ends, like section ends, may be empty and allow directives.
         String nameOrExpr = origField.substring(DM_REPEATING_OR_CONDITIONAL_ROW_END_PREFIX.length());
         field =
            new ParsedField(ParsedField.FieldType.REPEATING_OR_CONDITIONAL_TABLE_ROW_END,
                            origField, nameOrExpr);
         parseNameOrExpr(nameOrExpr, field, false, true);
      }
      else if (origField.startsWith(DM_CONDITIONAL_COLUMN_PREFIX))
      {
         // A conditional column takes a name or {expression} without directives, and an empty one
         // fails the completeness check.
         String nameOrExpr = origField.substring(DM_CONDITIONAL_COLUMN_PREFIX.length());
         field = new ParsedField(ParsedField.FieldType.CONDITIONAL_COLUMN, origField, nameOrExpr);
         parseNameOrExpr(nameOrExpr, field, false, false);
      }
      else if (isSetVariableField(origField))
      {
         // This test must stay before the get-variable branch, since both start with '$'; e.g.
         // $x=a is a set-variable field and $x a variable read.
         field = parseSetVariableField(origField);
         validateSetVariableField(field, origField);
      }
      else if (origField.startsWith("$") || origField.startsWith(VARIABLE_PREFIX))
      {
         // A variable read is parsed like a data lookup, so it may carry {qualifiers}, and its
         // variable name comes from the first term.
         field = parseLookupField(origField, ParsedField.FieldType.GET_VARIABLE, ParsedField.StripParagraphMode.STRIP_NEVER);
         validateLookupField(field, origField, allowMultiOptRangeAndRepeatingTableInTemplateRef);
      }
      else if (origField.startsWith(DM_HYPERLINK_FIELD_PREFIX) || origField.startsWith(DM_HYPERLINK_FIELD_PREFIX_LEGACY))
      {
         // Strips whichever hyperlink prefix matched, testing the current one before the legacy
         // one.
         String hyperlinkText = origField.substring(origField.startsWith(DM_HYPERLINK_FIELD_PREFIX) ? DM_HYPERLINK_FIELD_PREFIX.length() : DM_HYPERLINK_FIELD_PREFIX_LEGACY.length());
         field = new ParsedField(ParsedField.FieldType.HYPERLINK, origField, hyperlinkText);
         parseNameOrExpr(hyperlinkText, field, false, false);
         validateLookupField(field, hyperlinkText, allowMultiOptRangeAndRepeatingTableInTemplateRef);
      }
      else if (origField.startsWith(DM_TEMPLATE_REF_PREFIX))
      {
         // A template reference keeps its name unparsed, so it has no terms and
         // validateLookupField returns at once; validateCompleteField then checks only the path
         // text.
         String name = origField.substring(DM_TEMPLATE_REF_PREFIX.length());
         field = new ParsedField(ParsedField.FieldType.TEMPLATE_REF, origField, name);
         validateLookupField(field, name, allowMultiOptRangeAndRepeatingTableInTemplateRef);
      }
      else if (origField.startsWith(DM_TEMPLATE_REFLOOKUP_PREFIX))
      {
         // The lookup path may be a name or a {expression}; with the flag off, a name path must
         // not use a multi-valued range.
         String path = origField.substring(DM_TEMPLATE_REFLOOKUP_PREFIX.length());
         field = new ParsedField(ParsedField.FieldType.TEMPLATE_LOOKUP_REF, origField, path);
         parseNameOrExpr(path, field, false, false);
         validateLookupField(field, path, allowMultiOptRangeAndRepeatingTableInTemplateRef);
      }
      else if (origField.startsWith(DM_TEMPLATE_REFLOOKUP_OPTIONAL_PREFIX))
      {
         // Same parsing as the plain lookup reference, with the optional type recorded on the
         // field.
         String path = origField.substring(DM_TEMPLATE_REFLOOKUP_OPTIONAL_PREFIX.length());
         field = new ParsedField(ParsedField.FieldType.TEMPLATE_LOOKUP_REF_OPTIONAL, origField, path);
         parseNameOrExpr(path, field, false, false);
         validateLookupField(field, path, allowMultiOptRangeAndRepeatingTableInTemplateRef);
      }
      else if (origField.equals(DM_PAGE_BREAK))
         field = new ParsedField(ParsedField.FieldType.BREAK_PAGE, origField );
      else if (origField.equals(DM_PAGE_BREAK_NOT_LAST))
         field = new ParsedField(ParsedField.FieldType.BREAK_PAGE_NOT_LAST, origField );
      else if (origField.equals(DM_COLUMN_BREAK))
         field = new ParsedField(ParsedField.FieldType.BREAK_COLUMN, origField );
      else if (origField.equals(DM_COLUMN_BREAK_NOT_LAST))
         field = new ParsedField(ParsedField.FieldType.BREAK_COLUMN_NOT_LAST, origField );
      else if (origField.equals(NO_TABLE_ROW_ALTERNATE))
         field = new ParsedField(ParsedField.FieldType.NO_TABLE_ROW_ALTERNATE, origField );
      else if (origField.startsWith(DM_TEMPLATE_HTML_INJECT_LOOKUP_PREFIX))
      {
         // The HTML injection path is parsed and checked exactly like a template lookup path.
         String path = origField.substring(DM_TEMPLATE_HTML_INJECT_LOOKUP_PREFIX.length());
         field = new ParsedField(ParsedField.FieldType.HTML_INJECT_LOOKUP_REF, origField, path);
         parseNameOrExpr(path, field, false, false);
         validateLookupField(field, path, allowMultiOptRangeAndRepeatingTableInTemplateRef);
      }
      else if (origField.startsWith(DM_BARCODE_FIELD))
      {
         // The text after the prefix is split at the first ':' into the image name, parsed as a
         // name or expression, and the settings, stored as the field's text; e.g. img1:code39
         // gives name img1 and settings code39.
         String nameOrExpr = origField.substring(DM_BARCODE_FIELD.length());
         String justField = nameOrExpr;
         if (justField.indexOf(SETTING_SEPARATOR)!= -1)
            justField = justField.substring(0, justField.indexOf(':'));
         String barcodeSettings = nameOrExpr.substring(justField.length());
         if (barcodeSettings.startsWith(SETTING_SEPARATOR))
            barcodeSettings = barcodeSettings.substring(SETTING_SEPARATOR.length());
         field = new ParsedField(ParsedField.FieldType.BARCODE_FIELD, origField, barcodeSettings);
         parseNameOrExpr(justField,field,false,false);
         parseBarcodeField(field);
      }
      else if (origField.startsWith(DM_QRCODE_FIELD))
      {
         // Split as for barcodes, but parseQRcodeField also requires a non-empty image name; the
         // field type is still BARCODE_FIELD, with QR_CODE passed to BarcodeInfoFactory.
         String nameOrExpr = origField.substring(DM_QRCODE_FIELD.length());
         String justField = nameOrExpr;
         if (justField.indexOf(SETTING_SEPARATOR)!= -1)
            justField = justField.substring(0, justField.indexOf(':'));
         String qrCodeSettings = nameOrExpr.substring(justField.length());
         if (qrCodeSettings.startsWith(SETTING_SEPARATOR))
            qrCodeSettings = qrCodeSettings.substring(SETTING_SEPARATOR.length());
         field = new ParsedField(ParsedField.FieldType.BARCODE_FIELD, origField, qrCodeSettings);
         parseNameOrExpr(justField,field,false,false);
         parseQRcodeField(field, justField);
      }
      else if (origField.startsWith(DM_DUMP_FIELD))
      {
         // Only the text after the prefix is parsed, so the dump name follows the same rules as a
         // data lookup name.
         String dumpName = origField.substring(DM_DUMP_FIELD.length());
         field = parseLookupField(dumpName, ParsedField.FieldType.DUMP_FIELD, ParsedField.StripParagraphMode.STRIP_NEVER);
         validateLookupField(field, dumpName, allowMultiOptRangeAndRepeatingTableInTemplateRef);
      }
      else if (origField.startsWith(DM_DUMP_VERSIONS_FIELD))
      {
         // The parameters are kept as raw text and are not validated here.
         String contentsParams = origField.substring(DM_DUMP_VERSIONS_FIELD.length());
         field = new ParsedField(ParsedField.FieldType.DUMP_VERSIONS_FIELD, origField, contentsParams);
      }
      else if (origField.startsWith(ODFHandlerObfImpl.GET_DATA_PREFIX))
      {
         // The get-data prefix is removed and the rest is parsed as a lookup using paragraph mode
         // STRIP_IF_BLANK, unlike the unstripped form at the end of the chain.
         origField = origField.substring(ODFHandlerObfImpl.GET_DATA_PREFIX.length());
         field = parseLookupField(origField, ParsedField.FieldType.GET_DATA, ParsedField.StripParagraphMode.STRIP_IF_BLANK);
         validateLookupField(field, origField, allowMultiOptRangeAndRepeatingTableInTemplateRef);
      }
      else if (origField.equals(LIST_CONTINUE_FIELD))
      {
         // List markers match the configured words exactly and carry no name, which
         // validateCompleteField accepts.
         field = new ParsedField(ParsedField.FieldType.LIST_CONTINUE, origField );
      }
      else if (origField.equals(LIST_RESET_FIELD))
      {
         field = new ParsedField(ParsedField.FieldType.LIST_RESET, origField );
      }
      else if (origField.startsWith(DM_FIELD_STYLE_SETTING_TEXT_COLOUR_PREFIX))
      {
         // Parsed in literal mode, so the value may also start with a digit or quote, or be a hex
         // colour, and not only a letter or '$'.
         String nameOrExpr = origField.substring(DM_FIELD_STYLE_SETTING_TEXT_COLOUR_PREFIX.length());
         field = new ParsedField(ParsedField.FieldType.FIELD_TEXT_COLOUR_OVERRIDE, origField, nameOrExpr);
         parseNameOrExpr(nameOrExpr,field,true,false);
      }
      else if (origField.startsWith(DM_COORDINATOR_FIELD))
      {
         // The text after coordinator: is validated by parseCoordinatorField and kept as the
         // field's settings.
         String coordinatorSettings = origField.substring(DM_COORDINATOR_FIELD.length());
         field = new ParsedField(ParsedField.FieldType.COORDINATOR_FIELD, origField, coordinatorSettings);
         parseCoordinatorField(field);
      }
      // ensure this goes last, order is important for previous checks
      else if (origField.startsWith(ODFHandlerObfImpl.GET_DATA_UNSTRIPPED_PREFIX))
      {
         // Unlike the get-data branch, the whole text with its prefix is passed as the lookup
         // name, and paragraphs are never stripped.
         field = parseLookupField(origField, ParsedField.FieldType.GET_DATA, ParsedField.StripParagraphMode.STRIP_NEVER);
         validateLookupField(field, origField, allowMultiOptRangeAndRepeatingTableInTemplateRef);
      }
      else 
         field = new ParsedField(ParsedField.FieldType.OF_NO_INTEREST, origField);

      // Runs after every branch; fields of no interest return from it at once.
      validateCompleteField(field, origField, allowMultiOptRangeAndRepeatingTableInTemplateRef);

      return field;
   }

   /**
    * Determine if the field is a set-variable field. A set-variable field begins with
    * a $ character and contains the = character before any { character.
    *
    * @param field The field (sans field prefix character).
    *
    * @return true only if the field string is a set-variable field.
    */
   public static boolean isSetVariableField(String field)
   {
      int i = field.indexOf('=');
      int j = field.indexOf('{');
      // Example: $a=b{c} has '=' at 2 and '{' at 4, so it assigns; ${x=1} has '{' at 1 before '='
      // at 3, so it is not a set-variable field.
      boolean containsAssignment = i != -1 && (j == -1 || j > i);
      return (field.startsWith("$") && containsAssignment);
   }

   /**
    * Test whether the given field is a barcode field.
    *
    * @param fieldName the field.
    * @return whether the field is a barcode field.
    */
   public static boolean isBarcodeField(String fieldName)
   {
      return fieldName.startsWith(DM_BARCODE_FIELD);
   }

   /**
    * Test whether the given field is a QRcode field.
    *
    * @param fieldName the field.
    * @return whether the field is a QRcode field.
    */
   public static boolean isQRCodeField(String fieldName)
   {
      return fieldName.startsWith(DM_QRCODE_FIELD);
   }

   /**
    * Builds a lookup-style field: optional [..] unwrapping, then the text before the first '{'
    * becomes the name terms and the rest the qualifiers, e.g. total{section=footer} gives terms
    * [total] and a section qualifier. Directives are not allowed in the name.
    */
   private static ParsedField parseLookupField(String unstrippedFieldText, ParsedField.FieldType forType, ParsedField.StripParagraphMode stripParagraphMode) throws TemplateParseException
   {
      // the field name may be followed by qualifiers in {}
      ParsedField.FieldQualifiers qualifiers = null;
      String unbracketedText = unstrippedFieldText;
      // Bracketing is a switch in FieldParserCommon; when on, a leading '[' marks a bracketed name
      // that is unwrapped before '{' is looked for.
      if (FieldParserCommon.isFieldNameBracketingEnabled() && unstrippedFieldText.startsWith("["))
         unbracketedText = FieldParserCommon.unbracket(unstrippedFieldText);
      int bracketPos = unbracketedText.indexOf('{');
      String fieldNameOnly = unbracketedText;
      if (bracketPos != -1)
      {
         fieldNameOnly = unbracketedText.substring(0, bracketPos);
         // The qualifier text runs from '{' to the end, and the full unbracketed text is passed
         // only for error messages.
         qualifiers = parseFieldQualifiers(unbracketedText.substring(bracketPos), unbracketedText);
      }
      // Tested on the name without qualifiers, so $x{id=a} is still a variable.
      boolean isVariable = fieldNameOnly.startsWith("$") || fieldNameOnly.startsWith(VARIABLE_PREFIX);

      ParsedField field = new ParsedField(forType, unstrippedFieldText);
      field.setQualifiers(qualifiers);
      field.setTerms(parseName(fieldNameOnly, false, false));
      field.setStripParagraphMode(stripParagraphMode);
      if (isVariable)
         field.setVariableName(field.getTerms()[0].getLookupName());
      return field;
   }

   /**
    * Parse the given name or {} wrapped expression into the given ParsedField element.
    *
    */
   private static ParsedField parseNameOrExpr(String nameOrExpr, ParsedField field, boolean parseAsLiteral, boolean allowDirectives)
      throws TemplateParseException
   {
      // Blank input leaves the field without terms or expression; callers rely on
      // validateCompleteField to reject that where the type needs content.
      String trimmedField = nameOrExpr.trim();
      if (!"".equals(trimmedField))
      {
         if (trimmedField.charAt(0) == '{')
         {
            // Only the outer braces are removed, e.g. {a+b} gives the expression a+b; a missing
            // final '}' is an error rather than being read as a name.
            if (trimmedField.charAt(trimmedField.length() - 1) == '}')
            {
               ParsedField.Expression expr = parseExpression(trimmedField.substring(1,
                                                    trimmedField.length() - 1), trimmedField);
               field.setExpression(expr);
            }
            else
               throw new TemplateParseException("Field \"" + trimmedField + "\" is missing the "
                                                + "'}' character to complete the expression.",
                                                new String[]{"Make sure your field has no spaces."});
         }
         else
         {
            // Plain names go through parseName, with the literal and directive switches chosen by
            // the caller.
            ParsedField.NameTerm[] terms = parseName(trimmedField, parseAsLiteral, allowDirectives);
            field.setTerms(terms);
         }
      }

      return field;
   }

   /**
    * Parse the given set variable field string into a ParsedField element.
    */
   private static ParsedField parseSetVariableField(String origField) throws TemplateParseException
   {
      // The trimmed text becomes the field's original text; the caller's isSetVariableField test
      // guarantees an '=' is present.
      String field = origField.trim();

      // locate the = sign, always present in a set-variable field
      int equalsLocation = field.indexOf('=');

      ParsedField setField = new ParsedField(ParsedField.FieldType.SET_VARIABLE, field);
      // The name is the text between '$' and '=', trimmed, e.g. $ total = price gives total;
      // validateSetVariableField checks its characters afterwards.
      setField.setVariableName(field.substring(1, equalsLocation).trim());

      // An '=' as the last character leaves nothing to assign, so $x= is rejected.
      if (equalsLocation == (field.length() - 1))
         throw new TemplateParseException("Field \"" + field
                                          + "\" must have a name or expression immediately following the = symbol.",
                                          new String[]{"Make sure your field has no spaces."});
      // The right side is parsed in literal mode, so constants such as 5, 'text', true or null can
      // be assigned, as well as a name or a {..} expression.
      parseNameOrExpr(field.substring(equalsLocation + 1).trim(), setField, true, false);

      return setField;
   }

   /**
    * Parse the given expression field into a ParsedField element.
    *
    */
   private static ParsedField parseExpressionField(String orig) throws TemplateParseException
   {
      // The caller has seen '{' as the first character; here the trimmed text must end with '}',
      // and the inner text must not be blank, because parseExpression rejects it, so {} fails.
      String exp = orig.trim();

      if (exp.charAt(exp.length() - 1) == '}')
      {
         ParsedField.Expression expr = parseExpression(exp.substring(1, exp.length() - 1), exp);

         ParsedField exprField = new ParsedField(ParsedField.FieldType.EXPRESSION_FIELD, exp);
         exprField.setExpression(expr);
         return exprField;
      }

      // otherwise
      throw new TemplateParseException("Field \"" + exp + "\" is missing the closing } "
                                       + "character.");
   }

   /**
    * Parse the given string into an array of <tt>NameTerm</tt> objects.  The name
    * is split into its constituent parts and a <tt>NameTerm</tt> is created
    * for each part.
    *
    * @param name the name to parse

    * @return an array of <tt>NameTerm</tt> objects
    *
    * @throws TemplateParseException if there is an error parsing the name
    */
   private static ParsedField.NameTerm[] parseName(String name, boolean isLiteral, boolean allowSuffixParams)
      throws TemplateParseException
   {
      // Null or blank names are rejected, so every caller with a name that may be empty must test
      // for that first or accept the error.
      if ((name == null) || "".equals(name.trim()))
         throw new TemplateParseException("Invalid empty field", new String[]{"Make sure your "
                                                                              + "field has no spaces."});

      String trimmedName = name.trim();

      // The brackets are removed before the period checks, so a bracketed name is judged on its
      // contents.
      if (FieldParserCommon.isFieldNameBracketingEnabled() && trimmedName.startsWith("["))
         trimmedName = FieldParserCommon.unbracket(trimmedName);

      // A leading or trailing period would make an empty term, so .a and a. are rejected here,
      // before splitting.
      if (trimmedName.charAt(0) == '.' || trimmedName.charAt(trimmedName.length() - 1) == '.')
         throw new TemplateParseException("Field \"" + trimmedName +
                                          "\" cannot start or end with a . (period)",
             new String[]{"Make sure your field has no spaces."});

      // The split honours quoted literals and decimal numbers; with suffixes allowed, everything
      // after the first ':' stays on the last term.
      List<String> nameTerms = splitNameTerm(trimmedName, allowSuffixParams);
      List<ParsedField.NameTerm> terms = new ArrayList<ParsedField.NameTerm>();

      Iterator<String> it = nameTerms.iterator();
      while (it.hasNext())
      {
         String nameTerm = (String) it.next();
         //only allow suffixes on the last term
         boolean allowSuffixesHere = allowSuffixParams && !it.hasNext();
         // Each term is parsed on its own, with the full name only for messages; e.g. a.b:step2
         // gives terms a and b:step2, and only b may carry the step.
         terms.add(parseNameTerm(nameTerm, trimmedName, isLiteral, allowSuffixesHere));
      }

      ParsedField.NameTerm[] termsArray = new ParsedField.NameTerm[terms.size()];
      terms.toArray(termsArray);

      return termsArray;
   }

   /**
    * Splits a name into its name terms, using the . character as a separator.
    * <p>
    * If the name starts and ends with a single quote it is a literal and is kept as one term,
    * so any dots inside it are not separators. A term that is a whole number followed by a .
    * is joined with the next term to keep decimal numbers together.
    *
    * @param name the name to split, cannot be <tt>null</tt>
    *
    * @return a list of name terms, never <tt>null</tt>
    */
   private static List<String> splitNameTerm(String name, boolean allowSuffixParams)
   {
      ArrayList<String> list = new ArrayList<String>();
      // A whole name in single quotes, e.g. 'v1.2', stays one term, so its periods are not
      // separators.
      if ((name.length() >= 2) && isSingleQuote(name.charAt(0))
          && isSingleQuote(name.charAt(name.length() - 1)))
      {
         list.add(name);
      }
      else
      {
         StringUtilities.StringToken[] tokens;
         // With suffixes allowed, only the part before the first ':' is split on periods and the
         // suffix text is joined back onto the last token, e.g. a.b:sort(x.y) keeps x.y inside the
         // sort instead of making it a term.
         if (allowSuffixParams && name.indexOf(':') != -1)
         {
            String[] strings = name.split(":", 2);
            tokens = StringUtilities.tokenizeQuoteAware(strings[0], ".");
            //the suffixes are appended back onto the last term
            tokens[tokens.length - 1] =
               new StringUtilities.StringToken(tokens[tokens.length - 1].text + ":" + strings[1],
                               tokens[tokens.length - 1].isToken);
         }
         else
            tokens = StringUtilities.tokenizeQuoteAware(name, ".");

         // A token that parses as a long makes the next token join it with a period, so 3.14 stays
         // one term; lastNumeric is recomputed on each raw token, so 1.2.3 also ends up as a
         // single term.
         boolean lastNumeric = false;
         for (int i = 0; i < tokens.length; i++)
         {
            String token = tokens[i].text;
            if (lastNumeric)
            {
               //a previous number was followed by a . so continue the number
               list.set(list.size() - 1, list.get(list.size() - 1) + "." + token);
            }
            else
               list.add(token);
            lastNumeric = isLong(token);
         }
      }

      return list;
   }

   /**
    * Accepts anything Long can parse, including a sign or leading zeros such as -7 or 007, but not
    * 1.5.
    */
   private static boolean isLong(String s)
   {
      try
      {
         new Long(s);
         return true;
      }
      catch (NumberFormatException nfe)
      {
         return false;
      }
   }

   /**
    * Returns the start of the first directive at or after startPos, or the name length when there
    * is none; that is where a directive that began before startPos ends. Callers pass a
    * directive's start plus one so it does not find itself, e.g. in x:sort(a):step2 the sort at 1
    * ends at 9, where :step begins.
    */
   private static int getDirectiveEndPosition(String name, int startPos)
   {
      int earliestSuffixPos = -1;
      for (String suffix : new String[]{STEP_DIRECTIVE, ARRAY_DIRECTIVE, SORT_DIRECTIVE,
                                        SORT_STR_DIRECTIVE, SORT_NUM_DIRECTIVE,
                                        SORT_DATE_DIRECTIVE, FILTER_DIRECTIVE, GROUP_DIRECTIVE})
      {
         int pos = name.indexOf(suffix, startPos);
         if (pos != -1 && (earliestSuffixPos == -1 || pos < earliestSuffixPos))
            earliestSuffixPos = pos;
      }
      if (earliestSuffixPos == -1)
         return name.length();
      return earliestSuffixPos;
   }

   /**
    * Parse the given string into a name term for a field.
    *
    * @param nameTerm the name part
    * @param fullName the whole name, for exception handling only
    *
    * @return the name term instance
    *
    * @throws TemplateParseException if there is a problem parsing the name
    */
   private static ParsedField.NameTerm parseNameTerm(String nameTerm, String fullName,
                                                     boolean isLiteral, boolean isLast)
      throws TemplateParseException
   {
      // Directive positions are found first because they limit how far the name, method and range
      // scan may go; the directives are turned into term settings only at the end, and only on the
      // last term.
      int len = nameTerm.length();
      if (len < 1)
         throw new TemplateParseException("Field contains an empty term (two '.' characters).",
                                          new String[]{"Make sure your field has no spaces."});
      // A lone '$' has no variable name after it.
      if (len == 1 && nameTerm.charAt(0) == '$')
         throw new TemplateParseException("Field term cannot contain only \"$\"",
                                          new String[]{"Make sure your field has no spaces."});

      //:step directive
      int[] stepPosArray = StringUtilities.getMultipleIndexOfs(nameTerm, STEP_DIRECTIVE);
      // Only one step directive is allowed per term; the array, filter and group directives have
      // the same rule below.
      if (stepPosArray.length > 1)
         throw new TemplateParseException("Field term \"" + nameTerm
            + "\" multiple step directives found.", new String[]{"Remove additional step "
               + "directive(s)"});
      // An absent directive keeps position -1; its end is still computed, from position 0, and it
      // feeds into suffixDirectiveEnd, which can never exceed the name length.
      int stepPos = stepPosArray.length == 1 ? stepPosArray[0] : -1;
      int stepDirectiveEnd =  getDirectiveEndPosition(nameTerm, stepPos + 1);
      String stepDirective = stepPos == -1 ? null : nameTerm.substring(stepPos, stepDirectiveEnd).trim();

      //:array directive
      int[] arrayPosArray = StringUtilities.getMultipleIndexOfs(nameTerm, ARRAY_DIRECTIVE);
      if (arrayPosArray.length > 1)
         throw new TemplateParseException("Field term \"" + nameTerm
            + "\" multiple array directives found.", new String[]{"Remove additional array "
               + "directive(s)"});
      int arrayPos = arrayPosArray.length == 1 ? arrayPosArray[0] : -1;
      int arrayDirectiveEnd =  getDirectiveEndPosition(nameTerm, arrayPos + 1);
      String arrayDirective = arrayPos == -1 ? null : nameTerm.substring(arrayPos, arrayDirectiveEnd).trim();

      //:sort[Str,Num,Date] directive
      int[] sortPosArray = StringUtilities.getMultipleIndexOfs(nameTerm, SORT_DIRECTIVES);
      // Sort directives may repeat, one per sort key, each with its own start and end, e.g.
      // :sortNum(qty):sort(name) gives two sort descriptions.
      int[] sortDirectiveEndArray = new int[sortPosArray.length];
      String[] sortDirectives = sortPosArray.length>0 ? new String[sortPosArray.length] : new String[0];
      for (int i = 0; i<sortPosArray.length; i++)
      {
         int sortPos = sortPosArray[i];
         int sortDirectiveEnd =  getDirectiveEndPosition(nameTerm, sortPos + 1);
         sortDirectiveEndArray[i] = sortDirectiveEnd;
         String sortDirective = sortPos == -1 ? null : nameTerm.substring(sortPos, sortDirectiveEnd).trim();
         sortDirectives[i] = sortDirective;
      }

      //:filter directive
      int[] filterPosArray = StringUtilities.getMultipleIndexOfs(nameTerm, FILTER_DIRECTIVE);
      // Only one filter is allowed; several conditions must be combined inside a single filter
      // expression.
      if (filterPosArray.length > 1)
         throw new TemplateParseException("Field term \"" + nameTerm
               + "\" multiple filter directives found.", new String[]{"Remove additional filter "
               + "directive(s)"});
      int filterPos = filterPosArray.length == 1 ? filterPosArray[0] : -1;
      int filterDirectiveEnd =  getDirectiveEndPosition(nameTerm, filterPos + 1);
      String filterDirective = filterPos == -1 ? null : nameTerm.substring(filterPos, filterDirectiveEnd).trim();

      //:group directive
      int[] groupPosArray = StringUtilities.getMultipleIndexOfs(nameTerm, GROUP_DIRECTIVE);
      // Only one group directive is allowed per term.
      if (groupPosArray.length > 1)
         throw new TemplateParseException("Field term \"" + nameTerm
               + "\" multiple group by directives found.", new String[]{"Remove additional group "
               + "by directive(s)"});
      int groupPos = groupPosArray.length == 1 ? groupPosArray[0] : -1;
      int groupDirectiveEnd =  getDirectiveEndPosition(nameTerm, groupPos + 1);
      String groupDirective = groupPos == -1 ? null : nameTerm.substring(groupPos, groupDirectiveEnd).trim();

      //validate order of directives sort, filter are before group
      for (int groupCount = 0; groupCount<groupPosArray.length; groupCount++)
      {
         // Any sort or filter that starts after a group is rejected, so :group(a):sort(b) fails
         // while :sort(b):group(a) passes.
         int groupIndex = groupPosArray[groupCount];
         for (int sortCount = 0; sortCount<sortPosArray.length; sortCount++)
         {
            int sortIndex = sortPosArray[sortCount];
            if (sortIndex > groupIndex)
            {
               throw new TemplateParseException("Field term \"" + nameTerm
                  + "\" sort and filter directives must be before the group directive.", new String[]{"Sort and Filter before the group directive"});
            }
         }
         for (int filterCount = 0; filterCount<filterPosArray.length; filterCount++)
         {
            int filterIndex = filterPosArray[filterCount];
            if (filterIndex > groupIndex)
            {
               throw new TemplateParseException("Field term \"" + nameTerm
                  + "\" sort and filter directives must be before the group directive.", new String[]{"Sort and Filter before the group directive"});
            }
         }
      }

      // Step must be the last directive: any sort, filter, group or array that starts after it is
      // rejected, e.g. :step2:filter(x) fails.
      if (stepPos != -1)
      {
         boolean invalidPosition = false;
         for (int sortCount = 0; sortCount<sortPosArray.length; sortCount++)
         {
            int sortIndex = sortPosArray[sortCount];
            if (sortIndex > stepPos)
            {
               invalidPosition = true;
               break;
            }
         }
         if (!invalidPosition)
         {
            for (int filterCount = 0; filterCount<filterPosArray.length; filterCount++)
            {
               int filterIndex = filterPosArray[filterCount];
               if (filterIndex > stepPos)
               {
                  invalidPosition = true;
                  break;
               }
            }
         }
         if (!invalidPosition)
         {
            for (int groupCount = 0; groupCount<groupPosArray.length; groupCount++)
            {
               int groupIndex = groupPosArray[groupCount];
               if (groupIndex > stepPos)
               {
                  invalidPosition = true;
                  break;
               }
            }
         }
         if (!invalidPosition && arrayPos>stepPos)
         {
            invalidPosition = true;
         }
         if (invalidPosition)
            throw new TemplateParseException("Field term \"" + nameTerm
               + "\" step directives must be the last directive.", new String[]{"Move the step directive to the end of the field"});
      }

      // limit becomes the earliest directive start and suffixDirectiveEnd the furthest directive
      // end; e.g. for items:sort(a):step2 limit is 5 and suffixDirectiveEnd is 19.
      int limit = Integer.MAX_VALUE;
      int suffixDirectiveEnd = -1;
      int[] limits = {stepPos, arrayPos, filterPos, groupPos};
      int[] ends = {stepDirectiveEnd, arrayDirectiveEnd, filterDirectiveEnd, groupDirectiveEnd};
      for (int i = 0; i < limits.length; i++)
      {
         if ((limits[i] > -1) && (limits[i] < limit))
            limit = limits[i];
         if (ends[i] > suffixDirectiveEnd)
            suffixDirectiveEnd = ends[i];
      }
      for (int i = 0; i < sortPosArray.length; i++)
      {
         if ((sortPosArray[i] > -1) && (sortPosArray[i] < limit))
            limit = sortPosArray[i];
         if (sortDirectiveEndArray[i] > suffixDirectiveEnd)
            suffixDirectiveEnd = sortDirectiveEndArray[i];
      }
      // -1 means no directive, which lets the method and range loop run to the end of the term.
      if (limit == Integer.MAX_VALUE)
         limit = -1;

      // can now parse out the parts
      boolean isVariable = nameTerm.charAt(0) == '$' || nameTerm.startsWith(VARIABLE_PREFIX);

      boolean isSingleQuote = isSingleQuote(nameTerm.charAt(0));
      // getNumericValue must parse the whole term, so 12abc is not a number; in name mode it then
      // fails the letter-or-$ test.
      Number numericValue = getNumericValue(nameTerm);
      boolean isNumber = numericValue != null;
      boolean isLetter = Character.isLetter(nameTerm.charAt(0));
      boolean isHexColour = StringUtilities.validateHexColourFormat(nameTerm);

      // Literal mode, used for expression operands, set-variable values and colour overrides, also
      // accepts numbers, quoted text and hex colours. Name mode needs a letter or variable start
      // unless the term has an :array directive.
      if (isLiteral)
      {
         // test for good name term start
         if (isVariable || isLetter || isNumber || isSingleQuote || isHexColour)
         {
            // these are all good
         }
         else
         {
            throw new TemplateParseException("Field term \"" + nameTerm +
                                             "\" must start with a letter or digit, $ or ' (quote)",
                                             new String[]{"Make sure your field has no spaces."});
         }
      }
      else
      {
         // tests for good name term start
         if (!isVariable && !isLetter && arrayPos == -1)
             throw new TemplateParseException("Field term \"" + nameTerm
                        + "\" must start with an Alphabetic letter or $",
                        new String[]{"Make sure your field has no spaces."});
      }

      // The array directive cannot be combined with sort, filter or group but can with step, e.g.
      // :array5:step2, where step must still come last.
      if (arrayPos > -1 && ((sortDirectives.length > 0) || (filterPos > -1) || (groupPos > -1)))
         throw new TemplateParseException("Field term \"" + nameTerm 
            + "\"array directive can only be used in conjunction with the step directive\"", 
            new String[]{"Remove other directives."});

      // Scanning starts after the first character, which the checks above have classified; $? is
      // two characters long.
      int start = 1;
      // a $? prefix is two characters long
      if (nameTerm.startsWith("$?"))
         start = 2;

      // step 1 determine the basic name term
      int pos = start;
      String name;

      // The scan stops at the first character that cannot belong to the name, leaving pos at '('
      // or '[', at a directive start, at the closing quote of a quoted literal, or at the end.
      for (; pos < len; pos++)
      {
         char c = nameTerm.charAt(pos);
         if (isSingleQuote)
         {
            if (c == '\'' || c == CHAR_DODGY_WORD_SINGLE_CLOSE_QUOTE)
            {
               // done, this name term is finished
               break;
            }
         }
         else if (isNumber)
         {
            // Digits, '.', hyphens and e/E can all appear in a number such as -1.5e3; the value
            // itself was already parsed by getNumericValue.
            if ((Character.isDigit(c) || (c == '.')) || (FieldParserCommon.isHyphen(c)) || ((c == 'e') || (c == 'E')))
            {
               // these are all acceptable in a Big Number
            }
            else
               break;
         }
         else if (FieldParserCommon.isHyphen(c) && (pos != len -1))
         {
            // check if hyphen is allowed
            if (FieldParserCommon.isFieldNameBracketingHyphenAllowed() == false)
               throw new TemplateParseException("Field term \"" + nameTerm + "\" cannot contain a hyphen.",
                                                new String[]{"Remove the hyphen from the name."
                                                , "Enable hyphens in field names"});
         }
         else if (!Character.isLetterOrDigit(c) && (c != '_'))
         {
            // For a plain name, pos now marks where the name ends and any method call, range or
            // directive begins.
            break;
         }
      }

      // When hyphens are allowed, the stored term text gets ASCII hyphens in place of U+2013 and
      // U+2014 dashes.
      if (FieldParserCommon.isFieldNameBracketingHyphenAllowed())
        nameTerm = nameTerm.replace('\u2013','-').replace('\u2014', '-');

      // we now have the term, do we have any methods or array elements?
      ParsedField.MutableNameTerm term = new ParsedField.MutableNameTerm(nameTerm);
      // Set only by the $? and var_forgiving_ forms below.
      boolean forgiving = false;
      if (isSingleQuote)
      {
         // A quoted literal's name is the text between the quotes, e.g. 'abc' gives abc.
         name = nameTerm.substring(1, pos);
      }
      else if (isVariable)
      {
         // Prefix order matters: $? before $, and var_forgiving_ before var_, because each longer
         // prefix starts with the shorter one; e.g. $?total gives total with forgiving set.
         if (nameTerm.startsWith("$?"))
         {
            name = nameTerm.substring(2, pos);
            forgiving = true;
         }
         else if (nameTerm.startsWith("$"))
            name = nameTerm.substring(1, pos);
         else if (nameTerm.startsWith(FORGIVING_VARIABLE_PREFIX))
         {
            name = nameTerm.substring(FORGIVING_VARIABLE_PREFIX.length(), pos);
            forgiving = true;
         }
         else
            name = nameTerm.substring(VARIABLE_PREFIX.length(), pos);
      }
      else
         name = nameTerm.substring(0, pos);
      // The stored name has any variable prefix removed and stops before any method call, range or
      // directive.
      term.setTerm(name);
      term.setVariable(isVariable);
      term.setVariableForgiving(forgiving);

      //mark the built-in $groupItems variable
      if (isVariable && name.contentEquals(VARIABLE_GROUP_ITEMS))
         term.setGroupItems(true);

      // Literal values are quoted text, the words null, true and false, numbers and hex colours,
      // and they are set even outside literal mode, since name mode accepts letter-started words
      // such as true and null.
      if (isSingleQuote)
         term.setLiteral(true, name);
      else
      {
         // established one of : 1. null, 2. true or false, 3. Big Number, 4. hex colour
         if ("null".equals(nameTerm))
            term.setLiteral(true, null);
         else if (nameTerm.equals(Boolean.TRUE.toString()) || nameTerm.equals(Boolean.FALSE.toString()))
            term.setLiteral(true, new Boolean(nameTerm));
         else if (isNumber)
            term.setLiteral(true, numericValue);
         else if (isHexColour)
            term.setLiteral(true, name);
      }

      // check for complete literal
      if (isSingleQuote)
      {
         // Running to the end without a closing quote, as in 'abc, is an error.
         if (pos == len)
            throw new TemplateParseException("Field term \"" + nameTerm + "\" is missing a quote(').",
                                             new String[]{"Make sure your field has no spaces."});
      }
      else if (isNumber)
      {
         // A number whose scan stopped early is rejected; e.g. 2f is accepted by Double as 2.0,
         // but the scan stops at 'f'.
         if (pos < len)
            throw new TemplateParseException("Field term \"" + nameTerm
                                             + "\" starts as numeric but has trailing non-numeric characters.",
                                             new String[]{"Make sure your field has no spaces."});
      }

      // 2. Move the position past the close single quote
      if (isSingleQuote)
         pos = pos + 1; // +1 for the close quotation character

      // 3. Is there any array, method parameters etc?
      //    allowed: 1. Method Call=>(). 2. Array=> [].
      while ((pos < len) && ((limit == -1) || (pos < limit)))
      {
         // The loop stops at limit, so directive text such as :sort(a) is never read as a method
         // call or range.
         char c = nameTerm.charAt(pos);

         // A method call or range needs at least two characters, so a term whose last remaining
         // character is '(', '[' or anything else is rejected.
         if (pos == len - 1)
         {
            throw new TemplateParseException("Field term \"" + nameTerm
                                             + "\" terminates with an invalid character: '" + c
                                             + "'",
                                             new String[]{"Make sure your field has no spaces."});
         }
         if (c == '(')
         {
            // test for the closing bracket
            int close = nameTerm.indexOf(')', pos);
            // The first ')' after '(' closes the call, so a parameter cannot contain ')'.
            if (close == -1)
            {
               String checkedField = nameTerm.trim().substring(0, pos);
               throw new TemplateParseException("Field term \"" + nameTerm
                                                + "\" is missing closing bracket: ')'.",
                                                new String[]{"Make sure your field has no spaces.",
                                                "Check \"" + checkedField + "\" is correct"});
            }
            // name() marks a method call; its parameters are only the single-quoted literals, e.g.
            // fmt('a_b') passes a b.
            term.setMethodName(true);
            // if do have parameters, use the method param tokenizer
            if (pos + 1 < close)
               term.setMethodParams(tokenizeParams(nameTerm.substring(pos + 1, close), fullName));
            // Further calls may follow, e.g. a().b() within one term, until the end, the limit or
            // a range.
            pos = close + 1;
         }
         else if (c == '[')
         {
            // range specifier, runs up to any directive
            if (limit == -1)
               term.setRange(parseRangeSpec(nameTerm.substring(pos), fullName));
            else
               term.setRange(parseRangeSpec(nameTerm.substring(pos, limit), fullName));
            // Nothing is parsed after a range: its text runs to the first directive or the end,
            // and parseRangeSpec requires that text to end with ']'.
            break;
         }
         else
         {
            // Any other character after the name, such as '!' or a space, is rejected.
            throw new TemplateParseException("Field term \"" + nameTerm
                                             + "\" has an invalid character following the name: '"
                                             + c + "'",
                                             new String[]{"Make sure your field has no spaces."});
         }
      }

      // Directives are turned into settings only when isLast is set; otherwise the scan must have
      // stopped exactly at the first directive.
      if (limit != -1 && !isLast)
      {
         //this term is not the last so suffixes are not allowed
         if (pos != limit)
            throw new TemplateParseException("Field term \"" + nameTerm
                  + "\" is not allowed to have a suffix directive.",
               new String[]{"Remove the suffix (eg :stepN) part of the field"});
      }
      else if (isLast)
      {
         if (suffixDirectiveEnd < nameTerm.length())
            throw new TemplateParseException("Field term \"" + nameTerm
                     + "\" has invalid characters following the suffix(es): '"
                     + nameTerm.substring(suffixDirectiveEnd, nameTerm.length()) + "'",
               new String[]{"Make sure your suffixes are spelled correctly",
                  "Make sure your field has no spaces."});
         if (limit != -1)
         {
            if (stepPos != -1)
            {
               // :step or :stepdown alone has no number to read.
               if (":step".equals(stepDirective))
                   throw new TemplateParseException("Field term \"" + nameTerm
                              + "\" step directive is missing the value.",
                              new String[]{"Add the step size number eg :step2 or :step4"});
               if ((":step" + DOWN_SUFFIX).equals(stepDirective))
                  throw new TemplateParseException("Field term \"" + nameTerm
                             + "\" step directive is missing the value.",
                             new String[]{"Add the step size number eg :step2down or :step4down"});
               // e.g. :step4down leaves 4down and then 4 with stepDown set; :step0 fails the range
               // check and :stepx fails parseInt, and both give the same range hint.
               String stepSizeTerm = stepDirective.substring(":step".length());
               boolean stepDown = false;
               if (stepSizeTerm.endsWith(DOWN_SUFFIX))
               {
                  stepDown = true;
                  stepSizeTerm = stepSizeTerm.substring(0, stepSizeTerm.length() - DOWN_SUFFIX.length());
               }
               try
               {
                   int stepSize = Integer.parseInt(stepSizeTerm);
                   if ((stepSize < MIN_STEP_SIZE) || (stepSize > MAX_STEP_SIZE))
                   {
                      String validRange = MIN_STEP_SIZE + "-" + MAX_STEP_SIZE; 
                      throw new TemplateParseException("Field term \"" + nameTerm
                                 + "\" step directive number is invalid:\"", new String[]{
                                 "Set the step size to a valid number in the range " + validRange + ". eg "
                                 + ":step" + "2 or :step" + "4"});
                   }
                   term.setStepSize(stepSize);
                   term.setStepDown(stepDown);
               }
               catch (NumberFormatException nfe)
               {
                  String validRange = MIN_STEP_SIZE + "-" + MAX_STEP_SIZE; 
                  throw new TemplateParseException("Field term \"" + nameTerm +
                          "\" step directive number is invalid:\"", new String[]{
                             "Set the step size to a valid number in the range " + validRange + ". eg "
                             + ":step" + "2 or :step" + "4"});
               }
            }
            if (arrayPos != -1)
            {
                String sizeExpr = arrayDirective.substring(":array".length());
                // :array with nothing after it has no size.
                if (sizeExpr.length() == 0)
                {
                    throw new TemplateParseException("Field term \"" + nameTerm
                           + "\" array directive invalid, no array size supplied:\"", new String[]{
                           "Set the size of the array. eg :array10 or :array$myNumber"});
                }
                // A numeric size must lie within 0 to MAX_ARRAY_LENGTH, e.g. :array10; the range
                // error is a TemplateParseException, so the NumberFormatException handler does not
                // catch it.
                boolean parsedAsDouble = true;
                try 
                {
                     double arraySize = Double.parseDouble(sizeExpr);
                     if ((arraySize < 0) || (arraySize > MAX_ARRAY_LENGTH))
                    {
                       throw new TemplateParseException("Field term \"" + nameTerm
                             + "\" array directive invalid, array size supplied must be between 0 and " 
                             + MAX_ARRAY_LENGTH + ":\"", new String[]{
                             "Set the size of the array. eg :array10 or :array$myNumber"});
                    }
                } 
                catch (NumberFormatException e)
                {
                  parsedAsDouble = false;
                } 
                // Text Double cannot parse, such as :array$count, is validated as an expression
                // instead.
                if (!parsedAsDouble)
                {
                    // verify expression correctly formed
                    parseExpression(sizeExpr, sizeExpr);
                }
                // The size text, number or expression, is stored on the term as written.
                term.setArtificialRS(true);
                term.setArtificialRSlength(sizeExpr);                
            }
            if (sortDirectives.length>0)
            {
               // Sort descriptions are added in the order of the sort directives found.
               List<SortDescription> sorts = new ArrayList<SortDescription>();
               for (int i = 0; i<sortDirectives.length; i++)
               {
                  String directive = sortDirectives[i];
                  if (StringUtilities.isEmpty(directive))
                     continue;
                  String sortTypes[] = SORT_DIRECTIVES;
                  String detectedType = null;
                  // This value is a marker: when no sort type matches, it fails the bracket test
                  // below and gives the no-parameters error before detectedType is used.
                  String sortExpr = "???";
                  for (String sortType : sortTypes)
                  {
                     if (directive.matches("^" + sortType + "\\s*" + "\\(" + ".*"))
                     {
                        detectedType = sortType;
                        sortExpr = directive.substring(sortType.length()).trim();
                        break;
                     }
                  }
                  // Only the outer brackets are removed, e.g. :sortNum(DESC,qty) leaves DESC,qty.
                  if (!(sortExpr.startsWith("(") && sortExpr.endsWith(")")))
                     throw new TemplateParseException("Field term \"" + nameTerm
                           + "\" sort directive invalid, no parameters supplied:\"", new String[]{
                                 "Set the name of the field/expression to sort by. eg " + sortExpr + "MyField"});
                  else
                     sortExpr = sortExpr.substring(1, sortExpr.length() - 1);
                  Boolean ascending = null;
                  Boolean nullsFirst = null;
                  Boolean caseSensitive = null;
                  // Keywords may come in any order before the expression, each followed by an
                  // optional comma, and passes repeat until one consumes none. For DESC,
                  // NULLS_LAST, price the first pass takes DESC and its comma, the second takes
                  // NULLS_LAST, and the third finds none, leaving price.
                  while (true)
                  {
                     boolean keywordProcessed = false;
                     sortExpr = sortExpr.trim();
                     if (sortExpr.startsWith(DESC_KEYWORD)||sortExpr.startsWith(DESC_KEYWORD.toLowerCase()))
                     {
                        ascending = false;
                        keywordProcessed = true;
                        sortExpr = sortExpr.substring(DESC_KEYWORD.length()).trim();
                        if (sortExpr.startsWith(","))
                           sortExpr = sortExpr.substring(1);
                     }
                     if (sortExpr.startsWith(ASC_KEYWORD)||sortExpr.startsWith(ASC_KEYWORD.toLowerCase()))
                     {
                        sortExpr = sortExpr.substring(ASC_KEYWORD.length()).trim();
                        ascending = true;
                        keywordProcessed = true;
                        if (sortExpr.startsWith(","))
                           sortExpr = sortExpr.substring(1);
                     }
                     if (sortExpr.startsWith(NULLS_FIRST_KEYWORD)||sortExpr.startsWith(NULLS_FIRST_KEYWORD.toLowerCase()))
                     {
                        sortExpr = sortExpr.substring(NULLS_FIRST_KEYWORD.length()).trim();
                        nullsFirst = true;
                        keywordProcessed = true;
                        if (sortExpr.startsWith(","))
                           sortExpr = sortExpr.substring(1);
                     }
                     if (sortExpr.startsWith(NULLS_LAST_KEYWORD)||sortExpr.startsWith(NULLS_LAST_KEYWORD.toLowerCase()))
                     {
                        sortExpr = sortExpr.substring(NULLS_LAST_KEYWORD.length()).trim();
                        nullsFirst = false;
                        keywordProcessed = true;
                        if (sortExpr.startsWith(","))
                           sortExpr = sortExpr.substring(1);
                     }
                     if (sortExpr.startsWith(CASE_SENSITIVE_KEYWORD)||sortExpr.startsWith(CASE_SENSITIVE_KEYWORD.toLowerCase()))
                     {
                        sortExpr = sortExpr.substring(CASE_SENSITIVE_KEYWORD.length()).trim();
                        caseSensitive = true;
                        keywordProcessed = true;
                        if (sortExpr.startsWith(","))
                           sortExpr = sortExpr.substring(1);
                     }
                     if (sortExpr.startsWith(CASE_INSENSITIVE_KEYWORD)||sortExpr.startsWith(CASE_INSENSITIVE_KEYWORD.toLowerCase()))
                     {
                        sortExpr = sortExpr.substring(CASE_INSENSITIVE_KEYWORD.length()).trim();
                        caseSensitive = false;
                        keywordProcessed = true;
                        if (sortExpr.startsWith(","))
                           sortExpr = sortExpr.substring(1);
                     }
                     if (keywordProcessed == false)
                        break;                     
                  }
                  String dateFormat = null;
                  String dateLocale = null;
                  String lenient = null;
                  // For :sortDate the text left after the keywords is split on commas into
                  // expression, format, locale and lenient, e.g. (due,dd/MM/yyyy,en_us) gives
                  // expression due, that format and locale, and no lenient value.
                  if (detectedType.equals(SORT_DATE_DIRECTIVE))
                  {
                     StringUtilities.StringToken[] dateParams = StringUtilities.tokenizeQuoteAware(sortExpr, ",");
                     if ((sortExpr.length()==0) || (dateParams==null) || (dateParams.length==0))
                         throw new TemplateParseException("Field term \"" + nameTerm
                                 + "\" sort directive invalid, no DATE parameters supplied:\"");
                     // At most four parts are allowed, and the first one, the expression, must not
                     // be empty.
                     if (dateParams.length>4)
                         throw new TemplateParseException("Field term \"" + nameTerm
                                 + "\" sort directive invalid, only 1 to 4 parameters required:\"", 
                                 new String[]{"Remove the additional parameters. eg: (...,dd/MM/yyyy, en_us, false)"});
                     String expr = dateParams[0].text;
                     if (StringUtilities.isEmpty(expr))
                        throw new TemplateParseException("Field term \"" + nameTerm
                                + "\" sort directive empty first parameter");                     
                     dateFormat = dateParams.length>1 ? dateParams[1].text : null;
                     dateLocale = dateParams.length>2 ? dateParams[2].text : null;
                     lenient =  dateParams.length>3 ? dateParams[3].text : null;
                     sortExpr = expr;                     
                  }
                  //validate the sort expression
                  parseExpression(sortExpr, sortExpr);
                  // Only the expression part is validated; the date format, locale and lenient
                  // texts are passed on unchecked.
                  SortDescriptionBase sd = null;
                  if (SORT_DIRECTIVE.equals(detectedType))
                  {
                     // Defaults: ascending, and nulls first exactly when ascending, so DESC alone
                     // puts nulls last; :sort and :sortStr default to case-insensitive, and number
                     // and date sorts take no case setting.
                     if (ascending == null)
                     {
                        ascending = true;
                     }
                     if (nullsFirst == null)
                     {
                        nullsFirst = ascending ? Boolean.TRUE : Boolean.FALSE;
                     }
                     if (caseSensitive == null)
                     {
                        //default to case insensitive for general sort by alphanum
                        caseSensitive = false;
                     }
                     sd = new SortDescriptionAlphaNum(ascending, nullsFirst, caseSensitive, sortExpr);
                  }
                  else if (SORT_STR_DIRECTIVE.equals(detectedType))
                  {
                     if (ascending == null)
                     {
                        ascending = true;
                     }
                     if (nullsFirst == null)
                     {
                        nullsFirst = ascending ? Boolean.TRUE : Boolean.FALSE;
                     }
                     if (caseSensitive == null)
                     {
                        //default to case insensitive for string sort
                        caseSensitive = false;
                     }
                     sd = new SortDescriptionString(ascending, nullsFirst, caseSensitive, sortExpr);
                  }
                  else if (SORT_NUM_DIRECTIVE.equals(detectedType))
                  {
                     if (ascending == null)
                     {
                        ascending = true;
                     }
                     if (nullsFirst == null)
                     {
                        nullsFirst = ascending ? Boolean.TRUE : Boolean.FALSE;
                     }
                     sd = new SortDescriptionNumber(ascending, nullsFirst, sortExpr);
                  }
                  else if (SORT_DATE_DIRECTIVE.equals(detectedType))
                  {
                     if (ascending == null)
                     {
                        ascending = true;
                     }
                     if (nullsFirst == null)
                     {
                        nullsFirst = ascending ? Boolean.TRUE : Boolean.FALSE;
                     }
                     sd = new SortDescriptionDate(ascending, nullsFirst, sortExpr, dateFormat, dateLocale, lenient);
                  }
                  // Reached only if a sort type matched but none of the four branches handled it.
                  if (sd == null)
                     throw new TemplateParseException("Field term \"" + nameTerm
                              + "\" sort directive invalid, unknown type \"" + detectedType +"\"");
                  sorts.add(sd);
               }
               // The list is empty only when every directive text was empty.
               if (sorts.size()>0)
               {
                  term.setSorted(true);
                  term.setSorts(sorts.toArray(new SortDescription[sorts.size()]));
               }
            }
            if (filterPos != -1)
            {
               String expr = filterDirective.substring(":filter".length());
               // :filter with nothing after it has no expression.
               if (expr.length() == 0)
               {
                  throw new TemplateParseException("Field term \"" + nameTerm
                        + "\" filter directive invalid, no filter expression supplied:\"", new String[]{
                        "Set the expression to filter by. eg :filtermyID=1 or :filterstartsWith(myField,'PO*')"});
               }         
               // The filter text must be in brackets, e.g. :filter(qty>0); the inside is checked
               // as an expression and stored as text.
               if (!(expr.startsWith("(") && expr.endsWith(")")))
                  throw new TemplateParseException("Field term \"" + nameTerm
                        + "\" filter directive invalid, no parameters supplied:\"", new String[]{
                              "Set the name of the field/expression to sort by. eg " + expr + "MyField"});
               else
                  expr = expr.substring(1, expr.length() - 1);
               //validate the filter expression
               parseExpression(expr, expr);
               term.setFiltered(true);
               term.setFilterExpression(expr);
            }
            if (groupPos != -1)
            {
               String expr = groupDirective.substring(":group".length());
               // :group with nothing after it has no expression.
               if (expr.length() == 0)
               {
                  throw new TemplateParseException("Field term \"" + nameTerm
                        + "\" group by directive invalid, no group by expression supplied:\"", new String[]{
                        "Set the expression to group by. eg :groupmyID or :groupdateFormat(date,'MM')"});
               }         
               // Group text must be in brackets, e.g. :group(region); the inside is checked as an
               // expression and stored as text.
               if (!(expr.startsWith("(") && expr.endsWith(")")))
                  throw new TemplateParseException("Field term \"" + nameTerm
                        + "\" group directive invalid, no parameters supplied:\"", new String[]{
                              "Set the name of the field/expression to group on. eg " + expr + "MyField"});
               else
                  expr = expr.substring(1, expr.length() - 1);
               //validate the group expression
               parseExpression(expr, expr);
               term.setGrouped(true);
               term.setGroupByExpression(expr);
            }
         }
      }
      return new ParsedField.NameTerm(term);
   }

   /**
    * Long is tried first, so whole numbers stay Long, e.g. 42 gives 42L, while 4.2 or 1e3 give a
    * Double; blank text, or text neither type accepts, gives null.
    */
   private static Number getNumericValue(String nameTerm)
   {
      if ((nameTerm == null) || nameTerm.trim().equals(""))
         return null;

      Number number = null;
      try
      {
         number = new Long(nameTerm);
         return number;
      }
      catch (NumberFormatException e)
      {
         // do nothing
      }

      try
      {
         number = new Double(nameTerm);
      }
      catch (NumberFormatException e)
      {
         return null;
      }

      return number;
   }

   /**
    * Parse the given string as a field qualifier block and return the information
    * contained within it.
    *
    * @param qualifiers the qualifiers to parse
    * @param fullName the whole field name, for exception handling only
    *
    * @return the FieldQualifiers instance
    *
    * @throws TemplateParseException if there is a problem parsing the qualifiers
    */
   private static ParsedField.FieldQualifiers parseFieldQualifiers(String qualifiers, String fullName)
      throws TemplateParseException
   {
      // Expects {key=value,...}, where section and id store their value and renderer goes through
      // MethodSignature.parse, e.g. {renderer=fmt('x')} gives renderer fmt with parameter x.
      String trimmedField = qualifiers.trim();
      ParsedField.FieldQualifiers theQualifiers = new ParsedField.FieldQualifiers();

      if (trimmedField.startsWith("{"))
      {
         if (trimmedField.endsWith("}"))
         {

            String[] tokens =
               tokenizeQualifiers(trimmedField.substring(1, trimmedField.length() - 1), fullName);
            // tokenizeQualifiers returns null for an empty block such as {}, which is reported as
            // malformed.
            if (tokens != null)
            {
               boolean haveSectionQualifier = false;
               for (int i = 0; i < tokens.length; i++)
               {
                  String token = tokens[i];
                  // A token without '=', e.g. {section}, is malformed.
                  if ((token == null) || (token.indexOf('=') == -1))
                     throw new TemplateParseException(QualifierFormatMessage(fullName),
                                                      new String[]{"Make sure your field has no spaces. ",
                                                      "Make sure the qualifier format is "
                                                      + "\"{key=value[,key=value[,...]]}\""});

                  // StringTokenizer drops empty pieces, so a=b gives two tokens while =b gives one
                  // and fails the count check; a=b=c leaves a third token that fails on the next
                  // pass.
                  StringTokenizer parsed = new StringTokenizer(token, "=");

                  if (parsed.countTokens() == 0)
                     throw new TemplateParseException(QualifierFormatMessage(fullName),
                                                      new String[]{"Make sure your field has no spaces. ",
                                                      "Make sure the qualifier format is "
                                                      + "\"{key=value[,key=value[,...]]}\""});

                  while (parsed.hasMoreTokens())
                  {
                     if (parsed.countTokens() < 2)
                        throw new TemplateParseException(QualifierFormatMessage(fullName),
                                                         new String[]{"Make sure your field has no spaces. ",
                                                         "Make sure the qualifier format is "
                                                         + "\"{key=value[,key=value[,...]]}\""});

                     String key = parsed.nextToken();
                     String value = parsed.nextToken();

                     if ((key == null) || (value == null))
                        throw new TemplateParseException(QualifierFormatMessage(fullName),
                                                         new String[]{"Make sure your field has no spaces. ",
                                                         "Make sure the qualifier format is "
                                                         + "\"{key=value[,key=value[,...]]}\""});
                     key = key.trim();
                     value = value.trim();
                     // Keys and values are trimmed, so {section = footer} works, but a blank key
                     // or value does not.
                     if ("".equals(key) || "".equals(value))
                        throw new TemplateParseException(QualifierFormatMessage(fullName),
                                                         new String[]{"Make sure your field has no spaces. ",
                                                         "Make sure the qualifier format is "
                                                         + "\"{key=value[,key=value[,...]]}\""});

                     if (SECTION_QUALIFIER.equals(key))
                     {
                        haveSectionQualifier = true;
                        // Section, renderer and id each count as a known qualifier; a later pair
                        // with the same key replaces the earlier setting.
                        theQualifiers.setSection(value);
                     }
                     else if (RENDERER_QUALIFIER.equals(key))
                     {
                        haveSectionQualifier = true;
                        MethodSignature sig = MethodSignature.parse(value, fullName, true);
                        theQualifiers.setRenderer(sig.name, sig.params);
                     }
                     else if (ID_QUALIFIER.equals(key))
                     {
                        haveSectionQualifier = true;
                        theQualifiers.setId(value);
                     }
                     else
                        throw new TemplateParseException("Field \"" + fullName
                                                         + "\" has an unknown " + "qualifier \""
                                                         + key + "\".",
                                                         new String[]{"Make sure your field has no spaces. ",
                                                         "Make sure the qualifier format is "
                                                         + "\"{key=value[,key=value[,...]]}\""});
                  }
               }

               if (!haveSectionQualifier)
                  theQualifiers = null;
            }
            else
               throw new TemplateParseException(QualifierFormatMessage(fullName),
                                                new String[]{"Make sure your field has no spaces. ",
                                                "Make sure the qualifier format is "
                                                + "\"{key=value[,key=value[,...]]}\""});
         }
         else
         {
            throw new TemplateParseException(QualifierFormatMessage(fullName),
                                             new String[]{"Make sure your field has no spaces.",
                                             "Make sure the qualifier format is "
                                             + "\"{key=value[,key=value[,...]]}\""});
         }
      }
      else
      {
         throw new TemplateParseException(QualifierFormatMessage(fullName), new String[]{
              "Make sure your field has no spaces.",
              "Make sure the qualifier format is \"{key=value[,key=value[,...]]}\""});
      }

      return theQualifiers;
   }

   /**
    * Parse the range specifier element with the given text.
    */
   static ParsedField.RangeSpecifier parseRangeSpec(String rangeSpecText, String fullName)
      throws TemplateParseException
   {
      // Accepts [..] holding either an expression starting with '$' or comma-separated items n,
      // a-b, *, Fn or Ln. Worked values: [2] gives 2..2 absolute, [*] gives 0..-1 relative, [F3]
      // gives 0..2, [L2] gives -2..-1 and [1-L] gives 1..-1 relative.
      String trimmedSpecText = rangeSpecText.trim();
      if (trimmedSpecText.startsWith("[") && trimmedSpecText.endsWith("]"))
      {
         String rangeText = trimmedSpecText.substring(1, trimmedSpecText.length() - 1);

         List<ParsedField.Range> rangesList = new ArrayList<ParsedField.Range>();

         if (rangeText.trim().startsWith("$")) // an expression range
		 {
		    // An expression range becomes a single Range built from its text, after
		    // validateRangeExpression checks it.
		    validateRangeExpression(rangeText, fullName);
			ParsedField.Range range = new ParsedField.Range(rangeText);
			rangesList.add(range);
		 }
		 else
        {
           // [] or [ ] names no range.
           if (rangeText.trim().length() == 0)
              throw new TemplateParseException(NO_SPEC_MESSAGE(fullName),
                                               new String[]{"Make sure the range format is of the form \"[0,1,2,...]\", "
                                               +
                                               "\"[0-3,4-5,...]\", \"[F2] \""});

           // StringTokenizer skips empty pieces, so [1,,2] gives two ranges and [,] gives none,
           // which is caught after the loop.
           StringTokenizer toks = new StringTokenizer(rangeText, ",");

           while (toks.hasMoreTokens())
           {
              String rangeSpec = toks.nextToken().trim();

              // A '-' makes a from-to pair, so a negative number such as [-1] splits into an empty
              // start whose parseInt fails with a format error, and [1-2-3] has three parts and is
              // reported as not well formed.
              if (rangeSpec.indexOf('-') != -1)
              {
                 String[] ranges = rangeSpec.split("-");
                 if (ranges.length == 2)
                 {
                    String start = ranges[0].trim();
                    String end = ranges[1].trim();

                    try
                    {
                       RangeElement rangeStart = parseRangeElement(start, RangeSide.LHS);
                       RangeElement rangeEnd = parseRangeElement(end, RangeSide.RHS);

                       // The pair is relative if either end uses F or L, e.g. [F2-L] gives 2..-1
                       // relative, while [1-3] gives 1..3 absolute.
                       ParsedField.Range theRange = new ParsedField.Range(rangeStart.value,
                             rangeEnd.value, (rangeStart.relative || rangeEnd.relative));
                       rangesList.add(theRange);
                    }
                    catch (NumberFormatException e)
                    {
                       throw new TemplateParseException("Field \"" + fullName + "\" " + RANGE_FORMAT_ERROR
                          + ": \"" + rangeSpec + "\" which must be two positive integers.",
                          new String[]{"Make sure your field has no spaces. ",
                                       "Make sure the range format is of the form \"[0,1,2,...]\", "
                          + "\"[0-3,4-5,...]\", \"[F2] \""});
                    }
                 }
                 else
                    throw new TemplateParseException(RANGE_NOT_WELL_FORMED_MESSAGE(fullName),
                                                     new String[]{"Make sure your field has no spaces. ",
                                                     "Make sure the range format is of the form \"[0,1,2,...]\", "
                                                     + "\"[0-3,4-5,...]\", \"[F2] \""});
              }
              else
              {
                 ParsedField.Range theRange = null;

                 if ("*".equals(rangeSpec))
                 {
                    // * covers everything: start 0, end -1, relative.
                    theRange = new ParsedField.Range(0, -1, true);
                 }
                 else if (rangeSpec.startsWith("L"))
                 {
                    try
                    {
                       // Ln is the last n items, e.g. L3 gives -3..-1 and L alone gives -1..-1; L0
                       // yields 0 and is rejected.
                       RangeElement rangeStart = parseRangeElement(rangeSpec, RangeSide.FULL);
                       if (rangeStart.value != 0) // Can't satisfy a L0
                          theRange = new ParsedField.Range(rangeStart.value, -1, true);
                       else
                          throw new TemplateParseException("Field \"" + fullName + "\" " + RANGE_FORMAT_ERROR
                             + ": \"" + rangeSpec + "\" since \"L0\" (zero) is not valid.",
                             new String[]{"Make sure your field has no spaces. ",
                                          "Make sure the range format is of the form \"[0,1,2,...]\", "
                             + "\"[0-3,4-5,...]\", \"[F2] \""});
                    }
                    catch (NumberFormatException e)
                    {
                       throw new TemplateParseException("Field \"" + fullName + "\" " + RANGE_FORMAT_ERROR
                                                        + ": \"" + rangeSpec +
                                                        "\" since \"L0\" (zero) is not valid.");
                    }
                 }
                 else if (rangeSpec.startsWith("F"))
                 {
                    try
                    {
                       // Fn is the first n items, e.g. F2 gives 0..1 and F alone gives 0..0; only
                       // the exact text F0 is rejected.
                       RangeElement rangeEnd = parseRangeElement(rangeSpec, RangeSide.FULL);
                       if (!("F0".equals(rangeSpec))) // can't satisfy a F0
                          theRange = new ParsedField.Range(0, rangeEnd.value, true);
                       else
                          throw new TemplateParseException("Field \"" + fullName + "\" " + RANGE_FORMAT_ERROR
                                                           + ": \"" + rangeSpec +
                                                           "\" since \"F0\" (zero) is not valid.",
                                                           new String[]{"Make sure your field has no spaces. ",
                                                           "Make sure the range format is of the form \"[0,1,2,...]\", "
                                                           + "\"[0-3,4-5,...]\", \"[F2] \""});
                    }
                    catch (NumberFormatException e)
                    {
                       throw new TemplateParseException("Field \"" + fullName + "\" " + RANGE_FORMAT_ERROR
                                                        + ": \"" + rangeSpec +
                                                        "\" since \"L0\" (zero) is not valid.");
                    }
                 }
                 else
                 {
                    try
                    {
                       // A plain index is absolute, e.g. [3] gives 3..3; text parseInt rejects
                       // gives a format error.
                       int rangeIndex = Integer.parseInt(rangeSpec.trim());
                       theRange = new ParsedField.Range(rangeIndex, rangeIndex, false);
                    }
                    catch (NumberFormatException e)
                    {
                       throw new TemplateParseException("Field \"" + fullName + "\" " + RANGE_FORMAT_ERROR
                          + ": \"" + rangeSpec
                          + "\" which must start with \"F\", \"L\" or be a postive integer.  ",
                          new String[]{"Make sure your field has no spaces. ",
                                       "Make sure the range format is of the form \"[0,1,2,...]\", "
                          + "\"[0-3,4-5,...]\", \"[F2] \""});
                    }
                 }

                 rangesList.add(theRange);
              }
           }
        }

        // a spec of commas only, such as "[,]", names no range
        if (rangesList.isEmpty())
           throw new TemplateParseException(NO_SPEC_MESSAGE(fullName));
        ParsedField.Range[] ranges = null;
        if (!rangesList.isEmpty())
        {
           ranges = new ParsedField.Range[rangesList.size()];
           rangesList.toArray(ranges);
        }

        // The specifier keeps the inner text as written alongside the parsed ranges.
        return new ParsedField.RangeSpecifier(rangeText, ranges);
      }
      else
         throw new TemplateParseException(RANGE_NOT_WELL_FORMED_MESSAGE(fullName),
                                          new String[]{"Make sure your field has no spaces. ",
                                          "Make sure the range format is of the form \"[0,1,2,...]\", "
                                          + "\"[0-3,4-5,...]\", \"[F2] \""});
   }

   /**
    * Parse the given expression.
    *
    * @param expression the expression string
    * @param fullName the complete field for error reporting
    */
   private static ParsedField.Expression parseExpression(String expression, String fullName)
      throws TemplateParseException
   {
      Evaluator evaluator = null;
      // The text is XML-decoded again here, since this is also reached from sort, filter, group,
      // array and range text as well as from parse.
      String expr = XMLUtilities.decode(expression);

      if ((expr == null) || "".equals(expr.trim()))
         throw new TemplateParseException("Field \"" + fullName + "\" has an empty expression");

      // The Expression holds the decoded text, and the terms of each name-like operand are added
      // to it below.
      ParsedField.Expression expressionObject = new ParsedField.Expression(expr);

      try
      {
         // The expression is only parsed to check its syntax and collect its operands; it is not
         // evaluated.
         evaluator = LanrarixExpression.constructParsingEvaluator();
         evaluator.parse(expr);
         Evaluator.LanrarixOperand[] fields = evaluator.getOperands();
         // Operands that parseName rejects, such as ones that are not names, are skipped, so only
         // name-like operands become terms.
         for (int i = 0; i < fields.length; i++)
            try
            {
                ParsedField.NameTerm[] nameTerms = parseName(fields[i].getValue(),true,false);
                expressionObject.addTerms(nameTerms);
            } 
            catch(Exception ex)
            {
               // do nothing, this operand is not a field name.
            }
         return expressionObject;
      }
      catch (EvaluationException e)
      {
         // Syntax errors from the evaluator become parse errors that quote the decoded expression.
         throw new TemplateParseException("Expression error for [" + expr + "]:" + e.getMessage());
      }
   }

   /** A parsed range element value and whether it is relative. */
   private static class RangeElement
   {
      /**
       * Index for one side of a range; negative values count from the end, so -1 is the last item.
       */
      int value;
      /**
       * True when the element was written with F or L rather than as a plain number.
       */
      boolean relative;

      public RangeElement(int value, boolean relative)
      {
         this.value = value;
         this.relative = relative;
      }
   }

   /**
    * Parse a field range element where 'F' means 'first' and 'L' means 'last'.
    *
    * @param value the value to test
    * @param side where the element is in the range
    *
    * @return a RangeElement instance
    *
    * @throws NumberFormatException if the value is an invalid number
    */
   private static RangeElement parseRangeElement(String value, RangeSide side)
      throws NumberFormatException
   {
      // F and L depend on the side: as a start Fn is n, as an end or alone it is n-1; L alone is
      // -1, and Ln is -n as a start or alone and -n-1 as an end, e.g. L2 as an end gives -3. Plain
      // numbers are absolute.
      String val = value.trim();

      if (val.startsWith("F"))
      {
         if (val.length() == 1) // it was just "F"
            return new RangeElement(0, true);
         else
         {
            int index = Integer.parseInt(val.substring(1));
            if (RangeSide.LHS.equals(side))
               return new RangeElement(index, true);
            else
               return new RangeElement(index - 1, true);
         }
      }
      else if (val.startsWith("L"))
      {
         if (val.length() == 1) // it was just "L"
            if (RangeSide.RHS.equals(side))
               return new RangeElement(-1, true);
            else
               return new RangeElement(-1, true);
         else
         {
            int index = Integer.parseInt(val.substring(1));
            if (RangeSide.RHS.equals(side))
               return new RangeElement(-index - 1, true);
            else
               return new RangeElement(-index, true);
         }
      }
      else
         // simply return the index as absolute
         return new RangeElement(Integer.parseInt(val), false);
   }

   /**
    * Validate the field once it has been basically formed.
    *
    * @param field the parsed field
    * @param fullName the original text of the field
    * @param allowMultipleOptRangesOnly whether ranges covering multiple values are allowed
    *
    * @throws TemplateParseException if there is a problem with the field
    */
   private static void validateCompleteField(ParsedField field, String fullName,
                                             boolean allowMultipleOptRangesOnly) throws TemplateParseException
   {
      // Fields of no interest need no checks.
      if (field.isOfNoInterest())
         return;

      ParsedField.NameTerm[] terms = field.getTerms();
      // Template references are checked only on their path text, since their name is never split
      // into terms.
      if (field.isTemplateRef()) // template field
         validatePathForm(field.getOriginalFieldTextSansPrefix(), fullName);
      else if ((field.isRepeatingSectionStart() || field.isRepeatingTableRowStart()) &&
          (field.getTerms() != null && field.getTerms().length > 0 
          && field.getTerms()[0].isVariable() && field.getTerms()[0].getLookupName().equals(VARIABLE_GROUP_ITEMS) 
          && (field.getTerms()[0].isFiltered() || field.getTerms()[0].isSorted() || field.getTerms()[0].isGrouped())))
      {
         //sorting, filtering of $groupItems is not allowed
         throw new TemplateParseException("Field \"" + fullName
             + "\" $groupItems cannot have a sort, filter or group applied to it", new String[] {
             "Apply the sort with the outer repeating group() directive."});
      }

      // non template ref field
      else if (terms != null)
      {
         // Counts terms whose range reports itself as multi-valued, e.g. a[0].b[*] counts 1, while
         // a[*].b[*] counts 2 and is rejected whatever the flag.
         int multiValuedRangeCount = getMultiValuedRangeCount(terms);

         if (multiValuedRangeCount > 1)
            throw new TemplateParseException("Field \"" + fullName
               + "\" has more than one range inside \"[ ]\" covering multiple values. Only one range can be more than a single value.");
         else if (multiValuedRangeCount > 0)
         {
            // One multi-valued range is allowed only on field types that allow multiple ranges, or
            // when the caller's flag is set.
            if (!field.allowsMultiRanges() && !allowMultipleOptRangesOnly)
               throw new TemplateParseException("Field \"" + fullName
                  + "\" has a range inside \"[ ]\" covering multiple values. This type of "
                  + "field can only have single-value range fields such as \"[0]\" and \"[F]\".");
         }
      }
      else if (field.getExpression() == null && !field.isSectionEnd() &&
               !field.isRepeatingOrConditionalTableRowEnd() && !field.isBreakField() &&
               !field.isNoTableAlternating() && !field.isConditionalSectionElseStart()
               && !field.isListContinue() && !field.isListReset() && !field.isCoordinator()
               && !field.isDumpVersionsField())
      {
         // A field with neither terms nor expression is incomplete unless its type needs no
         // content, such as section or row ends, breaks, else starts, list markers, coordinator or
         // dump-versions fields; e.g. an empty conditional section start fails here.
         throw new TemplateParseException("Field \"" + fullName + "\" is not complete.",
                                          new String[]{"Make sure your field does not contain spaces"});
      }
   }

   /**
    * Check that a template reference path is not empty and has no leading or trailing whitespace.
    * @param text the text<br/>
    *
    * @throws TemplateParseException if the text is not in the correct format<br/>
    *
    */
   private static void validatePathForm(String text, String fullName) throws TemplateParseException
   {
      // Checks the raw text after the prefix: blank is incomplete, and a leading or trailing space
      // or tab is rejected rather than trimmed.
      if ((text == null) || "".equals(text.trim()))
         throw new TemplateParseException("Field \"" + fullName + "\" is not complete.",
                                          new String[]{"Make sure your field does not contain spaces"});

      if (text.startsWith(" ") || text.endsWith(" ") || text.startsWith("\t")
            || text.endsWith("\t"))
      {
         throw new TemplateParseException(
                  "Field \"" + fullName + "\" contains leading or trailing whitespace.",
                  new String[]
                  {
                     "Remove the leading and trailing spaces from the field reference"
                  });
      }
   }



   /**
    * @param field
    * @param fullName
    * @param allowMultiOptRangeAndRepeatingTableInTemplateRef if true, ranges covering multiple values are not checked
    * @throws TemplateParseException
    */
   private static void validateLookupField(ParsedField field, String fullName, boolean allowMultiOptRangeAndRepeatingTableInTemplateRef)
           throws TemplateParseException
   {
      // With the flag off, any multi-valued range in the name makes the lookup invalid; fields
      // without terms pass.
      if (!allowMultiOptRangeAndRepeatingTableInTemplateRef)
      {
         ParsedField.NameTerm[] terms = field.getTerms();
         if (terms == null)
            return;

         int multiValuedRangeCount = getMultiValuedRangeCount(terms);
         if (multiValuedRangeCount > 0)
            throw new TemplateParseException("Field \"" + fullName
               + "\" is a data lookup field and has a range inside \"[ ]\" covering multiple values."
               + "  A data lookup field can only be a single value.");
      }
   }


   /**
    * Adds one for each term that has a multi-valued range; terms without a range are skipped.
    */
   private static int getMultiValuedRangeCount(ParsedField.NameTerm[] terms)
   {
      int count = 0;
      for (int i = 0; i < terms.length; i++)
      {
         ParsedField.NameTerm term = terms[i];
         if (term.getRange() != null)
         {
            ParsedField.RangeSpecifier spec = term.getRange();
            count += spec.isMultiValued() ? 1 : 0;
         }
      }
      return count;
   }

   private static void validateSetVariableField(ParsedField field, String fullField)
      throws TemplateParseException
   {
      // The name may hold only letters, digits and '_', e.g. $my_total=1 passes and $my-total=1
      // fails.
      String varName = field.getVariableName();
      for (int i = 0; i < varName.length(); i++)
      {
         char c = varName.charAt(i);
         if (!(Character.isLetterOrDigit(c) || (c == '_')))
            throw new TemplateParseException("Field \"" + fullField
               + "\" is a set-variable field and can only have a simple name using alpha-numerics "
               + "and the '_' character");
      }

      // only legal thing is a single, non-multirange element field or expression
      int multiRangeCount = 0;

      // Expression values are not checked for ranges; only a name value must resolve to a single
      // value.
      if (!field.isExpression())
      {
         ParsedField.NameTerm[] terms = field.getTerms();
         multiRangeCount = getMultiValuedRangeCount(terms);
      }

      if (multiRangeCount > 0)
         throw new TemplateParseException("Field \"" + fullField
            + "\" is a set-variable field and has a range inside \"[ ]\" covering multiple values."
            + "  A set-variable field can only be a single value.");
   }

   /**
    * Separates the field qualifier block into its component pieces, which are
    * returned as an array of strings.  Each piece is separated by commas.
    *
    * @param str the qualifier text to parse
    * @param fullField the complete field, for error handling only
    *
    * @return an array of pieces
    *
    * @throws TemplateParseException if there is a problem with the qualifiers
    */
   private static String[] tokenizeQualifiers(String str, String fullField)
      throws TemplateParseException
   {
      // Splits on commas outside round brackets, so renderer parameters can contain commas, e.g.
      // section=a,renderer=f('x','y') gives two tokens; nested or unmatched closing brackets are
      // errors.
      ArrayList<String> strings = new ArrayList<String>();
      int start = 0;
      boolean globalContext = true;

      String strValue = XMLUtilities.decode(str);

      for (int i = 0; i < strValue.length(); i++)
      {
         char c = strValue.charAt(i);
         if (c == '(')
         {
            if (globalContext)
               globalContext = false;
            else
               throw new TemplateParseException("Field \"" + fullField +
                                                "\" is not valid - an open bracket '(' was " +
                                                "found inside brackets.",
                                                new String[]{"Make sure brackets are not nested."});
         }
         else if (c == ')')
         {
            if (globalContext)
               throw new TemplateParseException("Field \"" + fullField +
                                                "\" is not valid - a close bracket ')' was " +
                                                "found with no open bracket.",
                                                new String[]{"Make sure brackets are correct."});
            else
               globalContext = true;
         }

         else if ((c == ',') && globalContext)
         {
            // Tokens before a comma are trimmed; the final token is added untrimmed, and nothing
            // is added after a trailing comma.
            strings.add(strValue.substring(start, i).trim());
            start = (i + 1);
         }
      }

      if (start < strValue.length())
         strings.add(strValue.substring(start, strValue.length()));

      // Returns null, not an empty array, when nothing was found, which parseFieldQualifiers
      // reports as malformed.
      String[] tokensArray = null;

      if (!strings.isEmpty())
      {
         tokensArray = new String[strings.size()];
         strings.toArray(tokensArray);
      }

      return tokensArray;
   }

   /**
    * Returns the single quoted literal parameters of a method call. Commas are
    * not kept inside a literal.
    *
    * @param str the text
    * @param fullField the original field
    *
    * @return an array of method parameters as Strings or null if there were no parameters
    *
    * @throws TemplateParseException if the field is invalid
    */
   private static String[] tokenizeParams(String str, String fullField)
      throws TemplateParseException
   {
      // Only text inside single quotes is kept, and anything outside, including unquoted words, is
      // ignored; e.g. 'a_b','1,000' gives a b and 1000 once replaceUnderscores has run.
      ArrayList<String> tokens = new ArrayList<String>();

      boolean inLiteral = false;
      StringBuffer buff = new StringBuffer();

      if (str != null)
      {
         String strValue = XMLUtilities.decode(str);
         for (int i = 0; i < strValue.length(); i++)
         {
            char chr = strValue.charAt(i);
            if (isSingleQuote(chr))
            {
               if (!inLiteral)
                  inLiteral = true;
               else
               {
                  // found a closing quote
                  replaceUnderscores(buff);
                  tokens.add(buff.toString());
                  // empty the buffer
                  buff.setLength(0);
                  inLiteral = false;
               }
            }
            // collect the literal's characters other than commas
            else if ((chr != ',') && inLiteral)
               buff.append(chr);
         }
      }

      // verify there is no unclosed quote
      if (inLiteral)
         throw new TemplateParseException("Field \"" + fullField + "\"" +
                                          " is not of an acceptable format.  There is an " +
                                          "unclosed literal.",
                                          new String[]{"Check all the quote (') characters are matched.",
                                          "Make sure your field contains no spaces."});

      // Stays null when no literal was found, so a call such as name() or name(x) has no
      // parameters.
      String[] values = null;
      if (!tokens.isEmpty())
      {
         values = new String[tokens.size()];
         tokens.toArray(values);
      }

      return values;
   }

   private static boolean isSingleQuote(char chr)
   {
      // Treats the ASCII quote and both typographic single quotes as the same quote character.
      return (chr == '\'') || (chr == CHAR_DODGY_WORD_SINGLE_OPEN_QUOTE) || (chr == CHAR_DODGY_WORD_SINGLE_CLOSE_QUOTE);
   }

   /**
    * Instances of this class represent method signatures.
    */
   private static class MethodSignature
   {
      /**
       * The method or renderer name, without brackets.
       */
      private String name;
      /**
       * Parameter values with quotes removed, or null when the signature has no parameter list or
       * an empty one.
       */
      private String[] params;

      /**
       * Constructor for a method signature with no parameters.
       *
       * @param name the name of the method
       */
      private MethodSignature(String name)
      {
         this(name, null);
      }

      /**
       * Constructor for a method signature.
       *
       * @param name the name of the method
       * @param params an array of parameter values
       */
      private MethodSignature(String name, String[] params)
      {
         this.name = name;
         this.params = params;
      }

      /**
       * Parse a method or renderer signature string and return the instance
       * representing the signature.
       *
       * @param str the signature string
       * @param fullField the complete field, for error handling only
       * @param rendererSig whether the signature refers to a renderer, only here for the
       *        error message
       *
       * @return the MethodSignature instance
       */
      public static MethodSignature parse(String str, String fullField, boolean rendererSig)
         throws TemplateParseException
      {
         // Accepts name, name() or name('p1','p2'): spaces outside quotes are skipped, a comma
         // ends a parameter and the first unquoted ')' ends the call; e.g. fmt('a', 'b_c') gives
         // fmt with a and b c, while fmt(a) is rejected because a is unquoted.
         MethodSignature sig = null;

         if ((str == null) || "".equals(str.trim()))
            throw new TemplateParseException("Field \"" + fullField +"\"" +
                                             " is missing the name of the item to lookup",
                                             new String[]{"Make sure your field contains no spaces."});

         String methodSig = str.trim();
         int paramStart = methodSig.indexOf('(');
         // The first ')' is used only to tell whether the brackets close and whether they are
         // empty; the parameter scan below finds its own end.
         int paramEnd = methodSig.indexOf(')');

         if (paramStart == -1)
            sig = new MethodSignature(methodSig);
         else
         {
            // name() has no parameters, so the signature gets null params.
            if (paramEnd == (paramStart + 1))
               sig = new MethodSignature(methodSig.substring(0, paramStart));
            else if (paramEnd != -1)
            {
               String name = methodSig.substring(0, paramStart);

               // A bracket with no name before it, as in ('x'), is rejected.
               if ((name == null) || "".equals(name.trim()))
               {
                  String type = (rendererSig ? "renderer" : "method");
                  throw new TemplateParseException("Field \"" + fullField + "\"" +
                                                   " is not of an acceptable format.  The " + type +
                                                   " signature must be of the form \"name\", "
                                                   + "\"name()\" or \"name('param1','param2'...)\".",
                                                   new String[]{"Make sure your field contains no spaces."});
               }

               // Scanning starts right after '(', and each quote toggles literal mode, so commas
               // and spaces inside quotes are kept.
               String paramStr = methodSig.substring(paramStart + 1);
               List<String> paramList = new ArrayList<String>();

               boolean inLiteral = false;
               StringBuffer buff = new StringBuffer();
               for (int i = 0; i < paramStr.length(); i++)
               {
                  char chr = paramStr.charAt(i);

                  if (isSingleQuote(chr))
                  {
                     // toggle in and out of a quoted literal
                     inLiteral = !inLiteral;
                  }
                  else if (inLiteral)
                     buff.append(chr);
                  else if (chr == ' ')
                  {
                     // skip space for now
                  }
                  else
                  {
                     if (chr != ',')
                     {
                        if (chr == ')')
                        {
                           // if not in literal and encountered ), end of method call
                           break;
                        }
                        else
                        {
                           // Any character other than a space, comma or ')' outside quotes means a
                           // parameter was not quoted.
                           String type = (rendererSig ? "renderer" : "method");
                           throw new TemplateParseException("Field \"" + fullField + "\""
                                                            +
                                                            " is not of an acceptable format.  Each parameter to a "
                                                            + type
                                                            +
                                                            " must be in single quotes (').",
                                                            new String[]{"Check all the quote (') characters are matched.",
                                                            "Make sure your field contains no spaces."});
                        }
                     }
                     else
                     {
                        //just encountered a comma and not in a quoted literal means
                        //last parameter is over and a new one has started
                        //so save the current buff content and reset the buff
                        replaceUnderscores(buff);
                        paramList.add(buff.toString());
                        buff.setLength(0);
                     }
                  }
               }

               // An odd number of quotes leaves a literal open.
               if (inLiteral)
                  throw new TemplateParseException("Field \"" + fullField + "\"" +
                                                   " is not of an acceptable format.  There is an "
                                                   + "unclosed literal.",
                                                   new String[]{"Check all the quote (') characters are matched.",
                                                   "Make sure your field contains no spaces."});

               //this is for the last parameter, if there was one
               replaceUnderscores(buff);
               // The parameter collected since the last comma is added after the loop, so n commas
               // outside quotes always give n+1 parameters.
               paramList.add(buff.toString());
               String[] args = new String[paramList.size()];
               paramList.toArray(args);

               sig = new MethodSignature(name, args);
            }
            else
               throw new TemplateParseException("Field \"" + fullField + "\"" +
                                                " is missing the close bracket.",
                                                new String[]{"Make sure your field contains no spaces."});
         }

         return sig;
      }
   }

   /**
    * Replaces each underscore character with a space, except an escaped
    * underscore which becomes a plain underscore.  For example:
    *
    * <ul>
    *   <li>x_ =&gt; x </li>
    *   <li>x\_ =&gt; x_ </li>
    * </ul>
    *
    * @param buff the buffer
    */
   private static void replaceUnderscores(StringBuffer buff)
   {
      // e.g. a_b becomes a b, and a\_b becomes a_b: the backslash and underscore are replaced by
      // one '_', which shortens the buffer by one, so the index then sits on the following
      // character.
      for (int i = 0; i < buff.length(); i++)
      {
         if (buff.charAt(i) == '_')
         {
            if ((i > 0) && (buff.charAt(i - 1) == '\\'))
               buff.replace(i - 1, i + 1, "_");
            else
               buff.setCharAt(i, ' ');
         }
      }
   }

   /**
    * Parse the barcode settings of the field, without the leading prefix, into its barcode info.
    *
    * @param barcodeField
    *           the parsed barcode field
    * @throws TemplateParseException
    *            if there was a problem parsing the field
    */
   private static void parseBarcodeField(ParsedField barcodeField)throws TemplateParseException
   {
      // Blank settings text gets a format message with examples; otherwise BarcodeInfoFactory
      // builds the barcode info from it, and its errors are rethrown with their suggestions.
      String calculatedBarcodeField = barcodeField.getOriginalFieldTextSansPrefix();
      if ("".equals(calculatedBarcodeField.trim()))
         throw new TemplateParseException("Barcode field format is " + DM_BARCODE_FIELD
                     + "imageRef" + SETTING_SEPARATOR + "type" + SETTING_SEPARATOR + "key=value...",
                new String[]
                {"eg. " + DM_BARCODE_FIELD + "barcodeImg1" + SETTING_SEPARATOR + "code39",
                 "eg. " + DM_BARCODE_FIELD + "barcodeImg1" + SETTING_SEPARATOR + "code128" 
                       + SETTING_SEPARATOR + "dpi=600" + SETTING_SEPARATOR + "orientation=90"});
      
      try
      {
         barcodeField.setBarcodeInfo(BarcodeInfoFactory.generate(calculatedBarcodeField));
      }
      catch (BarcodeException e)
      {
         throw new TemplateParseException(e.getMessage(), e.getSuggestions());
      }
   }

   /**
    * Parse the qrCode field string into a ParsedField object without the leading prefix.
    *
    * @param qrcodeField the ParsedField object
    * @param calculatedNameRef the calculated but unparsed imageRef portion of the field
    *
    * @throws TemplateParseException if there was a problem parsing the field
    */
   private static void parseQRcodeField(ParsedField qrcodeField, String calculatedNameRef) throws TemplateParseException
   {
      // An empty image name, e.g. a field that is just the QR prefix or the prefix followed by
      // ':dpi=300', gets the format message.
      if ("".equals(calculatedNameRef))
         throw new TemplateParseException("QRcode field format is " + DM_QRCODE_FIELD
                     + "imageRef" + SETTING_SEPARATOR + "key=value...",
                new String[] {
                              "eg. " + DM_QRCODE_FIELD + "myQrCode1",
                              "eg. " + DM_QRCODE_FIELD + "myQrCode1" + SETTING_SEPARATOR + "dpi=300" + ";ec=H"});
      
      String calculatedBarcodeField = qrcodeField.getOriginalFieldTextSansPrefix();
      
      try
      {
         // Settings go to the factory with the type fixed as QR_CODE, so unlike barcodes no type
         // needs to be written.
         qrcodeField.setBarcodeInfo(BarcodeInfoFactory.generate(BarcodeType.QR_CODE,
                                                   calculatedBarcodeField));
      }
      catch (BarcodeException e)
      {
         throw new TemplateParseException(e.getMessage(), e.getSuggestions());
      }
   }

   /**
    * <p> Validates a coordinator instruction field.</p>
    * 
    * <ul>
    * <li>coordinator: <i>instruction</i></li>
    * </ul>
    * <p> Accepted instructions are:</p>
    * <ul>
    * <li>none</li>
    * <li>padToEvenPage</li>
    * <li>padToOddPage</li>
    * <li>newFile, optionally followed by :<i>value</i></li>
    * </ul>
    *
    * @param field
    * @throws TemplateParseException
    */
   private static void parseCoordinatorField(ParsedField field) throws TemplateParseException
   {
      // The trimmed text after coordinator: must be empty, padToEvenPage, padToOddPage, newFile or
      // newFile: followed by anything; e.g. coordinator:newFile:part2 passes and
      // coordinator:padToEven fails.
      String instruction = field.getOriginalFieldTextSansPrefix().trim();
      if ("".equals(instruction) ||
         DM_COORDINATOR_PARAM_PAD_TO_EVEN_PAGE.equals(instruction) ||
         DM_COORDINATOR_PARAM_PAD_TO_ODD_PAGE.equals(instruction) ||
         DM_COORDINATOR_PARAM_NEW_FILE.equals(instruction) ||
         instruction.startsWith(DM_COORDINATOR_PARAM_NEW_FILE + ":"))
         return;

      throw new TemplateParseException("Coordinator field format is coordinator: or coordinator:<option>"
         , new String[] {
            "eg. coordinator:"
            , "eg. coordinator:" + DM_COORDINATOR_PARAM_PAD_TO_EVEN_PAGE
            , "eg. coordinator:" + DM_COORDINATOR_PARAM_PAD_TO_ODD_PAGE
            , "eg. coordinator:" + DM_COORDINATOR_PARAM_NEW_FILE
            });
   }

   /**
    * Check that a range expression does not refer directly to built in variables.
    */
   private static void validateRangeExpression(String rangeText, String fullName) throws TemplateParseException
   {
      // Each term of the range expression whose full text starts with '$' is checked with
      // isBuiltInVariable, and a match is rejected, so such a value has to be copied into a
      // template variable first.
      ParsedField.Expression expression = parseExpression(rangeText, fullName);
      if (expression.getTerms() != null)
      {
         for (ParsedField.NameTerm[] terms : expression.getTerms())
         {
            for (ParsedField.NameTerm term : terms)
            {
               String fullTerm = term.getFullTerm();
               if (fullTerm.startsWith("$") && ContentStreamPopulatorObfImpl.isBuiltInVariable(fullTerm))
                  throw new TemplateParseException("References to built in variables in a [range] must be via a custom variable",
                                                   new String[]{"Define a new template-variable, set it to the value required then use it inside the range []"});
            }
         }
      }
   }

   /**
    * Message fragments shared by the qualifier and range errors so their wording stays the same.
    */
   private static final String QUALIFIER_FORMAT_ERROR =
      "is not well formed.";
   private static final String RANGE_FORMAT_ERROR =
      "has a range specifier that is not well formed";

   /**
    * Used when a range is not in brackets or a from-to pair does not split into exactly two parts.
    */
   private static final String RANGE_NOT_WELL_FORMED_MESSAGE(String field)
   {
      return ("Field \"" + field + "\"" + " " + RANGE_FORMAT_ERROR + ".");
   }

   /**
    * Used for [] and for specs such as [,] that name no range.
    */
   private static final String NO_SPEC_MESSAGE(String field)
   {
      return ("Field \"" + field + "\"" + " has a blank range specifier.");
   }

   private static final String QualifierFormatMessage(String field)
   {
      return "Field \"" + field + "\"" + " has a qualifier that " + QUALIFIER_FORMAT_ERROR;
   }

   /**
    * A fixed set of three sides, compared with equals, which this class does not override, so
    * instances are compared by identity; NAMES is declared first so it exists when the constants'
    * constructors run, and a second instance with the same name is refused.
    */
   private static class RangeSide
   {
      private static final Set<String> NAMES = new HashSet<String>();

      public static final RangeSide LHS = new RangeSide("lhs");
      public static final RangeSide RHS = new RangeSide("rhs");
      public static final RangeSide FULL = new RangeSide("full");

      private final String name;

      private RangeSide(String name)
      {
         if (NAMES.contains(name))
         {
            throw new IllegalStateException(name + " is already registered");
         }
         this.name = name;
         NAMES.add(this.name);
      }
   }
}
