/*
 * Checks the tail of a populated content stream for an empty document body. It finds the last
 * office:text element and walks every tag inside it, returning false on any text between tags or
 * on any element outside the fixed contentless set.
 */
package com.lanrarix.template.population.openoffice;

import com.lanrarix.template.TemplateParseException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decides from the end of a populated content stream whether its body came
 * out empty: no text and nothing but elements that hold none of their own.
 */
public class EmptyDocumentScanner {

	/**
	 * Group 1 is the closing slash and group 2 the element name; the attributes part also takes in
	 * a self-closing slash.
	 */
	private static final Pattern TAG = Pattern.compile("<(/?)([A-Za-z0-9_:.-]+)[^>]*>");

	/** Elements that are no content of their own. */
	private static final Set<String> CONTENTLESS = new HashSet<String>(Arrays.asList("text:p", "text:h",
			"text:span", "text:s", "text:soft-page-break", "text:bookmark", "text:bookmark-start", "text:bookmark-end",
			"text:sequence-decls", "text:sequence-decl", "text:variable-decls", "text:variable-decl",
			"text:user-field-decls", "text:user-field-decl", "office:forms", "text:tracked-changes"));

	private EmptyDocumentScanner() {
	}

	/**
	 * A blank paragraph the populator put ahead of the content is no content either.
	 *
	 * @param trailing the end of the populated content stream
	 * @param leadingParaInjected whether a blank paragraph was put ahead for master page styles
	 * @param singleLineParaInjected whether a blank paragraph was put ahead of a single line
	 *            sub-template
	 * @return false when the body does not fit in the text given
	 * @throws TemplateParseException when the body in the text is not closed
	 */
	public static boolean isEmptyDocument(String trailing, boolean leadingParaInjected, boolean singleLineParaInjected)
			throws TemplateParseException {
		// The last opener is used because the text is the end of the stream; with no opener,
		// emptiness cannot be judged and false is returned.
		int bodyStart = trailing.lastIndexOf("<office:text");
		if (bodyStart == -1) {
			return false;
		}
		int open = trailing.indexOf('>', bodyStart);
		if (open == -1) {
			throw new TemplateParseException("The document body is not closed", (String[]) null);
		}
		// A self-closing body has nothing in it.
		if (trailing.charAt(open - 1) == '/') {
			return true;
		}
		int close = trailing.indexOf("</office:text>", open);
		if (close == -1) {
			throw new TemplateParseException("The document body is not closed", (String[]) null);
		}
		String body = trailing.substring(open + 1, close);
		Matcher m = TAG.matcher(body);
		int last = 0;
		while (m.find()) {
			// Example: a body of two blank text:p elements passes every tag, while a text:p
			// holding Hi fails on the text before its closing tag.
			if (body.substring(last, m.start()).trim().length() > 0 || !CONTENTLESS.contains(m.group(2))) {
				return false;
			}
			last = m.end();
		}
		return body.substring(last).trim().length() == 0;
	}
}
