/*
 * Checks that FieldParser.parse turns each field syntax into the expected ParsedField and rejects
 * malformed fields with a readable TemplateParseException. One test maps field text to field type
 * names, one reads back the parsed names, ranges, directives, literals and qualifiers, and one
 * feeds faulty fields and matches a fragment of each error message. DMProperties is initialised
 * once before any field is parsed.
 */
package com.lanrarix.template.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.openoffice.FieldParser;
import com.lanrarix.template.analysis.sorting.SortDescription;
import com.lanrarix.util.DMProperties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job: ParsedField and FieldParser, the field syntax and its errors. */
class FieldParserTest {

	/**
	 * Runs once before every test in the class, so the server properties are loaded before the
	 * first call to FieldParser.parse.
	 */
	@BeforeAll
	static void properties() {
		DMProperties.initialise();
	}

	/**
	 * Reduces a parse to the name of its field type, so the table below can compare plain strings.
	 */
	private static String type(String field) throws TemplateParseException {
		return FieldParser.parse(field).getFieldType().getName();
	}

	@Test
	void eachSyntaxGivesItsFieldType() throws Exception {
		// Each pair is field text and the type name it must give; for example "else_cs_{total >
		// 50}" must give "csEcsTag", while a bare "else" gives "csETag", and the empty string
		// gives "uninteresting".
		String[][] cases = { { "rs_items", "rsTag" }, { "cs_{total > 100}", "csTag" }, { "else_cs_{total > 50}", "csEcsTag" },
				{ "else", "csETag" }, { "es_", "esTag" }, { "rr_lines", "rrTag" }, { "cr_{x}", "crTag" }, { "er_lines", "erTag" },
				{ "cc_show", "ccTag" }, { "$total=price", "setVar" }, { "$?myVar", "getVar" }, { "customer.address.city", "dataLookup" },
				{ "{price * qty}", "ExpressionField" }, { "link:site", "hyperlink" }, { "ref:sub/letter.odt", "templateRef" },
				{ "refLookup:tpl", "templateLookupRef" }, { "refLookupOpt:tpl", "templateLookupRefOp" }, { "pageBreak", "pageBreak" },
				{ "columnBreakNotLast", "columnBreakNotLast" }, { "noTableRowAlternate", "noTableRowAlternate" },
				{ "html:body", "HtmlInjectLookupRef" }, { "barcode:img1:code128:dpi=600", "barcode" }, { "qrcode:img2", "barcode" },
				{ "dump:x", "dump" }, { "dumpVersions:all", "dumpVersions" }, { "listContinue", "listContinue" },
				{ "listReset", "listReset" }, { "textColour:#FF0000", "fieldTextColourOverride" },
				{ "coordinator:padToEvenPage", "coordinator" }, { "", "uninteresting" } };
		for (String[] c : cases) {
			// The field text is passed as the assertion message, so a failure names the row of the
			// table that broke.
			assertEquals(c[1], type(c[0]), c[0]);
		}
		// A "strip:" prefix still gives a data lookup, but one that also reports
		// isDataLookupStripParaIfBlank.
		ParsedField strip = FieldParser.parse("strip:middleName");
		assertTrue(strip.isDataLookup() && strip.isDataLookupStripParaIfBlank());
	}

	@Test
	void namesRangesDirectivesAndQualifiersAreParsed() throws Exception {
		// Directives follow the name, separated by colons: "step2" gives a step size of 2, and
		// "sort(DESC,price)" gives one descending sort by "price" with nulls not first.
		ParsedField sorted = FieldParser.parse("rs_items:sort(DESC,price):step2");
		ParsedField.NameTerm term = sorted.getLastTerm();
		assertEquals(2, term.getStepSize());
		SortDescription sort = term.getSorts()[0];
		assertEquals("price", sort.getSortByExpression());
		assertFalse(sort.isAscending());
		assertFalse(sort.isNullsFirst());

		// Filter and group expressions are kept as the text between their parentheses, without the
		// parentheses.
		ParsedField.NameTerm grouped = FieldParser.parse("rs_items:filter(price > 10):group(category)").getLastTerm();
		assertEquals("price > 10", grouped.getFilterExpression());
		assertEquals("category", grouped.getGroupByExpression());

		// The range list is split on the comma into two ranges: "0-2" ends at index 2, and "L" is
		// expected to carry -1 as its start index.
		ParsedField.Range[] ranges = FieldParser.parse("rs_rows[0-2,L]").getLastTerm().getRange().getRanges();
		assertEquals(2, ranges.length);
		assertEquals(2, ranges[0].getEndIdx());
		assertEquals(-1, ranges[1].getStartIdx());

		// In a set-variable field the name comes from the left of "=", and a quoted right side
		// becomes a literal without its quotes.
		ParsedField set = FieldParser.parse("$label='Total'");
		assertEquals("label", set.getVariableName());
		assertEquals("Total", set.getLastTerm().getLiteral());

		// The "$?" prefix marks the variable lookup as forgiving.
		assertTrue(FieldParser.parse("$?myVar").getLastTerm().isVariableForgiving());
		// Qualifiers sit in braces after the name; the renderer's parameters are read in order, so
		// index 1 is the second quoted value, 'b'.
		ParsedField qualified = FieldParser.parse("name{renderer=upper('a','b'),id=t1}");
		assertEquals("upper", qualified.getQualifiers().getRendererName());
		assertEquals("b", qualified.getQualifiers().getRendererParams()[1]);
		assertEquals("t1", qualified.getQualifiers().getId());
		// A dot splits the name into terms, so "items[0].name" gives two.
		assertEquals(2, FieldParser.parse("items[0].name").getTerms().length);
		// An expression field that calls a function must still come back with parsed terms.
		assertNotNull(FieldParser.parse("{dateFormat(due,'dd/MM/yyyy')}").getExpression().getTerms());
	}

	@Test
	void faultyFieldsAreRejectedWithTheirMessage() {
		// Each pair is faulty field text and a fragment its error message must hold; for example a
		// range on a plain data lookup is refused, and a step directive followed by a sort is
		// refused because the step must come last.
		String[][] cases = { { "{price * qty", "missing the closing }" }, { "items[1-3]", "data lookup field" },
				{ "rs_items:step2:sort(price)", "must be the last directive" }, { "'literal'", "must start with an Alphabetic letter" },
				{ "a.12.5", "must start with an Alphabetic letter" }, { "rs_x[,]", "blank range specifier" },
				{ "{nofunc(x)}", "Invalid function name" }, { "barcode:img:code999", "Unknown barcode type" },
				{ "coordinator:sideways", "Coordinator field format" }, { "$a.b=1", "simple name" } };
		for (String[] c : cases) {
			// assertThrows fails the test when parsing succeeds; the message check comes after it
			// and prints the full error text when the fragment is missing.
			TemplateParseException e = assertThrows(TemplateParseException.class, () -> FieldParser.parse(c[0]), c[0]);
			assertTrue(e.getMessage().contains(c[1]), c[0] + ": " + e.getMessage());
		}
		// Besides the message, the exception carries suggestions, and the first one for an
		// unclosed condition is the hint about spaces.
		TemplateParseException e = assertThrows(TemplateParseException.class, () -> FieldParser.parse("cs_{total > 100"));
		assertEquals("Make sure your field has no spaces.", e.getSuggestions()[0]);
	}
}
