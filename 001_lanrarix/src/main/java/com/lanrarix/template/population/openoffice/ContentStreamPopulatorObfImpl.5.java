package com.lanrarix.template.population.openoffice;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.SteppableRangeIterator;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.openoffice.expression.LanrarixExpression;
import com.lanrarix.template.population.render.DataProvisionMetaDataCollector;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.util.DMProperties;
import java.io.IOException;

/**
 * Populates a content stream of a template: formats, data fields and
 * repeating sections.
 */
public class ContentStreamPopulatorObfImpl extends ContentStreamPopulator {


  // a pattern matching a straight or curly double quote
  private static String b = "[\"\u201C\u201D]";

  private static final TemplateVariable Õ =
      new TemplateVariable("top", false, true);
  private static final TemplateVariable ø =
      new TemplateVariable("root", false, true);
  static final TemplateVariable w =
      new TemplateVariable("this", false, true);
  private static final TemplateVariable D =
      new TemplateVariable("current", false, true);
  private static final TemplateVariable Z =
      new TemplateVariable("parent", false, true);

  private static final TemplateVariable A =
      new TemplateVariable("idx", false);
  private static final TemplateVariable Q =
      new TemplateVariable("num", false);
  private static final TemplateVariable C =
      new TemplateVariable("itemidx", false);
  private static final TemplateVariable V =
      new TemplateVariable("itemnum", false);
  private static final TemplateVariable f =
      new TemplateVariable("size", false);

  private static final TemplateVariable ç =
      new TemplateVariable("rownum", false);
  private static final TemplateVariable Ý =
      new TemplateVariable("rowidx", false);

  private static final TemplateVariable Ė =
      new TemplateVariable("nl", true);

  private static final TemplateVariable â =
      new TemplateVariable("nowMS", true);
  private static final TemplateVariable M =
      new TemplateVariable("nowUTC", true);

  private static final TemplateVariable ¥ =
      new TemplateVariable("groupItems", false);
  private static final TemplateVariable I =
      new TemplateVariable("groupKey", false);

  private static final TemplateVariable õ =
      new TemplateVariable("nowUTCFormat", true);
  private static final TemplateVariable ę =
      new TemplateVariable("quot", true);

  private static final TemplateVariable £ =
      new TemplateVariable("templateName", true);
  private static final TemplateVariable W =
      new TemplateVariable("templatePath", true);
  private static final TemplateVariable ü =
      new TemplateVariable("templateFolder", true);

  private static TemplateVariablesMap Ĉ = new TemplateVariablesMap();
  static {
    Ĉ.add(Õ);
    Ĉ.add(ø);
    Ĉ.add(w);
    Ĉ.add(D);
    Ĉ.add(Z);
    Ĉ.add(A);
    Ĉ.add(Q);
    Ĉ.add(V);
    Ĉ.add(C);
    Ĉ.add(f);
    Ĉ.add(ç);
    Ĉ.add(Ý);
    Ĉ.add(Ė);
    Ĉ.add(â);
    Ĉ.add(M);
    Ĉ.add(õ);
    Ĉ.add(ę);
    Ĉ.add(£);
    Ĉ.add(W);
    Ĉ.add(ü);
    Ĉ.add(¥);
    Ĉ.add(I);
  }


  /**
   * Read once when the class loads. The default is true when the property is not set.
   */
  private static final boolean á =
      DMProperties.getBoolean("lanrarix.analyzer.createShorthandVars", true);
  private static TemplateVariable[] ð =
      new TemplateVariable[] { A, Q, C, V };


  private static final String Ø = "$" + w;

  private static final _A Ą = B();
  private static final boolean ė = Ą.A;


  private interface _B {
    Object A(TemplateSection section, PopulationContext context,
        ParsedField.NameTerm item, SteppableRangeIterator items, String var) throws IOException;
  }

  // evaluates a single term as a boolean
  final _B ē = new _B() {
    @Override
    public Object A(TemplateSection section,
        PopulationContext context, ParsedField.NameTerm item,
        SteppableRangeIterator items, String var) throws IOException {
      // Literal terms go through Boolean.valueOf, so only the text "true" in any case gives true;
      // any other literal, including a null one rendered as "null", gives false.
      if (item != null && item.isLiteral()) {
        return Boolean.valueOf(String.valueOf(item.getLiteral()));
      }

      Boolean value = context.getBoolean(item);
      // The failure is passed to B(section), but the looked-up value is still returned to the
      // caller.
      if (DataProvisionMetaDataCollector.hasFailed()) {
        ContentStreamPopulatorObfImpl.this.B(section);
      }
      return value;
    }
  };

  /**
   * Decides whether a field counts as true: expressions are evaluated as booleans, and other
   * fields are evaluated term by term through ē.
   */
  private boolean A(ParsedField field, PopulationContext context, TemplateSection currentFieldSection) throws IOException {
    if (field.isExpression()) {//expressions are evaluated separately
      LanrarixExpression expression = new LanrarixExpression(context, this);
      try {
        return expression.evaluateBoolean(field.getExpression().getExpressionString());
      } catch (TemplateParseException e) {
        // A parse error is reported against the current section and the field evaluates to false,
        // so population continues past a bad expression.
        B(field.getExpression().getExpressionString(), "Error in expression:" + e.getMessage(), null, new String[] { "Correct the expression" }, currentFieldSection);
        return false;
      }
    } else {

      final ParsedField.NameTerm[] terms = field.getTerms();
      boolean displayed;
      if (terms != null && terms.length > 0 && terms[0].isVariable()) {
        final PopulationVariable var = B(terms[0], context, field.getOriginalFieldText(), currentFieldSection);
        // A first-term variable that resolves to null hides the field rather than falling through
        // to ordinary term evaluation.
        if (var == null) {
          return false;
        }
        if (var.expression != null) {

          // When the first term is a variable bound to an expression, that variable's
          // already-evaluated value decides the result and the remaining terms are not looked at.
          return LanrarixExpression.evaluateBooleanValue(var.expressionValue);
        }
      }

      final Object result = A(false, null, terms, context, ē, 0, null);


      // Boolean.TRUE.equals makes a null or non-Boolean result count as not displayed, so the
      // field is shown only when the result is exactly TRUE.
      displayed = Boolean.TRUE.equals(result);

      return displayed;
    }


  }

  /**
   * Streams the source up to the section's start index first, so that the style definitions below
   * are inserted at exactly that position.
   */
  private void A(TemplateSection outputSection) throws IOException {

    ¤.streamTo(outputSection.getStartIndex());
    ¤.write(Á);
    ¤.write(R);
    // Only one of the DMPageBreakAfter and DMPageBreakBefore styles is declared, chosen by Ę. The
    // column-break style is always declared.
    if (Ę) {
      ¤.write(t);
    } else {
      ¤.write(Ù);
    }
    ¤.write(X);
    if (T.getStaticNewStyles() != null) {
      //write any styles the analysis created
      ¤.write(T.getStaticNewStyles());
    }

  }

  private static final char[] đ =
      "<text:span text:style-name=\"FontBoldDM\">".toCharArray();
  private static final char[] o = "</text:span>".toCharArray();
  private static final char[] Í =
      "<text:span text:style-name=\"FontItalicDM\">".toCharArray();
  private static final char[] v = "</text:span>".toCharArray();
  private static final char[] Ð =
      "<text:span text:style-name=\"FontUnderlineDM\">".toCharArray();
  private static final char[] È = "</text:span>".toCharArray();
  /**
   * These style names must stay the same as the names used in the span openers above, or the spans
   * will point to styles that do not exist.
   */
  private static final char[] Á = (
      "<style:style style:name=\"FontBoldDM\" style:family=\"text\">"
      + "<style:text-properties fo:font-weight=\"bold\" style:font-weight-asian=\"bold\"/></style:style>"
      + "<style:style style:name=\"FontItalicDM\" style:family=\"text\">"
      + "<style:text-properties fo:font-style=\"italic\" style:font-style-asian=\"italic\" style:font-style-complex=\"italic\"/></style:style>"
      + "<style:style style:name=\"FontUnderlineDM\" style:family=\"text\">"
      + "<style:text-properties style:text-underline-style=\"solid\" style:text-underline-width=\"auto\" style:text-underline-color=\"font-color\"/></style:style>")
      .toCharArray();

  /**
   * Read once when the class loads, so changing the property afterwards has no effect until the
   * class is loaded again.
   */
  private static final boolean Ę =
      DMProperties.getBoolean(
          "lanrarix.populator.pagebreak.field.use.breakafter", true);

  private static final char[] t = ("<style:style style:name=\"DMPageBreakAfter\" style:family=\"paragraph\" "
      + "style:parent-style-name=\"Standard\"><style:paragraph-properties fo:break-after=\"page\"/></style:style>")
      .toCharArray();

  private static final char[] h = "<text:p text:style-name=\"DMPageBreakAfter\"/>"
      .toCharArray();

  private static final char[] Ù = ("<style:style style:name=\"DMPageBreakBefore\" style:family=\"paragraph\" "
      + "style:parent-style-name=\"Standard\"><style:paragraph-properties fo:break-before=\"page\"/></style:style>")
      .toCharArray();
  private static final char[] k = "<text:p text:style-name=\"DMPageBreakBefore\"/>"
      .toCharArray();


  private static final char[] X = ("<style:style style:name=\"DMColumnBreakAfter\" style:family=\"paragraph\" "
      + "style:parent-style-name=\"Standard\"><style:paragraph-properties fo:break-after=\"column\"/></style:style>")
      .toCharArray();

  private static final char[] i = "<text:p text:style-name=\"DMColumnBreakAfter\"/>"
      .toCharArray();

  /**
   * The error colour is copied straight into the fo:color attribute of the TemplateErrorDM style,
   * and it defaults to #ff0000.
   */
  private static final String Y = DMProperties.getString(
      "lanrarix.populator.error.footnote.colour", "#ff0000");

  private static final char[] R = ("<style:style style:name=\"TemplateErrorDM\" style:family=\"text\">"
      + "<style:text-properties fo:color=\""
      + Y
      + "\" fo:font-weight=\"bold\" style:font-weight-asian=\"bold\" style:font-weight-complex=\"bold\"/>"
      + "</style:style>").toCharArray();

  private static final char[] y =
      "<text:bookmark-start text:name=\"".toCharArray();
  private static final char[] Ă = "\"/>".toCharArray();
  private static final char[] p =
      "<text:bookmark-end text:name=\"".toCharArray();
  private static final char[] ĕ = "\"/>".toCharArray();



  private final TemplateAnalysis T;
  private final StreamTransferer ¤;

  private static short ê = 0;
  private final TemplateIdentifier e;

}
