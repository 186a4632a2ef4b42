package com.lanrarix.template.population.openoffice;
import com.lanrarix.document.ImageScalingDefault;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.SimpleTemplateImage;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.openoffice.FieldParser;
import com.lanrarix.template.population.PopulationListResetInfo;
import com.lanrarix.template.population.RepeatingSectionGroups;
import com.lanrarix.template.population.render.RendererRegistry;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateRootContextSupplier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.DefaultDateFormatPropertyValueProcessor;
import com.lanrarix.util.FileUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Resolves built-in and user-defined template variables during population. Also holds helpers for
 * template paths, image field ordering and temp-file buffering.
 */
public class ContentStreamPopulatorObfImpl extends ContentStreamPopulator {

    static final String l = "<text:p text:style-name=\"Standard\"></text:p>";
    private static final char s = 'u';
    private static final TemplateVariable Õ = new TemplateVariable("top", false, true);
    private static final TemplateVariable ø = new TemplateVariable("root", false, true);
    static final TemplateVariable w = new TemplateVariable("this", false, true);
    private static final TemplateVariable D = new TemplateVariable("current", false, true);
    private static final TemplateVariable Z = new TemplateVariable("parent", false, true);
    private static final TemplateVariable A = new TemplateVariable("idx", false);
    private static final TemplateVariable Q = new TemplateVariable("num", false);
    private static final TemplateVariable C = new TemplateVariable("itemidx", false);
    private static final TemplateVariable V = new TemplateVariable("itemnum", false);
    private static final TemplateVariable f = new TemplateVariable("size", false);
    private static final TemplateVariable ç = new TemplateVariable("rownum", false);
    private static final TemplateVariable Ý = new TemplateVariable("rowidx", false);
    private static final TemplateVariable Ė = new TemplateVariable("nl", true);
    private static final TemplateVariable â = new TemplateVariable("nowMS", true);
    private static final TemplateVariable M = new TemplateVariable("nowUTC", true);
    private static final TemplateVariable ¥ = new TemplateVariable("groupItems", false);
    private static final TemplateVariable I = new TemplateVariable("groupKey", false);
    /**
     * Read once when the class loads, so changing the property later has no effect on
     * nowUTCFormat.
     */
    private static final String æ = DMProperties.getString("lanrarix.renderer.dateDefaultNowUTCFormat",
            DefaultDateFormatPropertyValueProcessor.getInstance());
    private static final TemplateVariable õ = new TemplateVariable("nowUTCFormat", true);
    private static final TemplateVariable ę = new TemplateVariable("quot", true);
    private static final TemplateVariable £ = new TemplateVariable("templateName", true);
    private static final TemplateVariable W = new TemplateVariable("templatePath", true);
    private static final TemplateVariable ü = new TemplateVariable("templateFolder", true);
    /**
     * Looked up by name to decide whether a name is a built-in and whether it may be overridden.
     */
    private static TemplateVariablesMap Ĉ = new TemplateVariablesMap();
    private static final String Ø;
    private static final char[] o;
    private static final char[] i;
    private final RendererRegistry g;
    private final TemplateIdentifier e;
    private final TemplateStore Ë;
    private PopulationListResetInfo G;
    /**
     * Captured once per populator and used for nowMS. E is derived from it for nowUTC.
     */
    private final long j = System.currentTimeMillis();
    private final String E = A(j);

    /**
     * Pairs a resolved text value with the context that further resolution should continue from.
     */
    public static class ValueAndContext {
        final String value;
        final PopulationContext populationContext;

        public ValueAndContext(String val, PopulationContext ctx) {
            this.value = val;
            this.populationContext = ctx;
        }

        public String getValue() {
            return value;
        }

        public PopulationContext getPopulationContext() {
            return populationContext;
        }
    }

    void A(
            ParsedField field,
            PopulationContext context,
            PopulationContext valueContext,
            boolean temporary,
            TemplateSection section) throws IOException {
        // built in variables may only be set when they allow overriding
        if (Ĉ.containsVariableName(field.getVariableName())) {
            // A built-in that cannot be overridden is never assigned. The message goes to B and
            // the method returns without touching the context.
            TemplateVariable builtIn = Ĉ.getByName(field.getVariableName());
            if (!builtIn.canBeOverridden()) {
                B(field.getOriginalFieldText(),
                        "Cannot set built in variable $" + builtIn.getName(),
                        null,
                        new String[]{"Choose new variable name"},
                        section
                );
                return;
            }
        }
        // Temporary assignments are always stored directly. Other assignments are stored here only
        // when B did not already re-parse and store them.
        if (temporary || !B(field, context, section)) {
            try {
                if (field.isExpression()) {
                    context.setVariable(field.getVariableName(),
                            new PopulationVariable(field.getExpression(), valueContext, this), temporary);
                } else {
                    context.setVariable(field.getVariableName(),
                            new PopulationVariable(field.getTerms(), valueContext, this), temporary);
                }
            } catch (TemplateParseException e) {
                String[] suggestions = e.getSuggestions();
                // A parse error with no suggestions of its own still gets one generic hint.
                if (suggestions == null || suggestions.length == 0) {
                    suggestions = new String[]{"check your expression"};
                }
                B(field.getOriginalFieldText(), e.getMessage(), null, suggestions, section);
            }
        }
    }

    // Re-parses the field with the placeholder substituted when it assigns from a temporary
    // variable whose only term is the placeholder.
    private boolean B(
            ParsedField field,
            PopulationContext context,
            TemplateSection section) throws IOException {
        // Returns true only when the field was re-parsed and assigned. Every other case returns
        // false so the caller assigns normally.
        ParsedField.NameTerm[] terms = field.getTerms();
        if (terms == null || terms.length <= 0) {
            return false;
        }
        ParsedField.NameTerm term = terms[0];
        if (!term.isVariable()) {
            return false;
        }
        PopulationVariable tmpVar = context.isTempVariable(term.getLookupName());
        if (tmpVar == null
                || tmpVar.valueTerms.length != 1
                || !tmpVar.valueTerms[0].getFullTerm().equals(Ø)) {
            return false;
        }
        String fieldText = field.getOriginalFieldText();
        // Rewrites only the first "= $name" into "=" followed by Ø. Each '$' in Ø is escaped to
        // "\$" because replaceFirst treats '$' in the replacement as a group reference. For
        // example, "x=$tmp" becomes "x=" plus the literal text of Ø.
        fieldText = fieldText.replaceFirst(
                "=\\s*\\$" + term.getLookupName(),
                "=" + Ø.replaceAll("\\$", "\\\\\\$")
        );
        try {
            field = FieldParser.parse(fieldText);
            // Re-entry as non-temporary evaluates the assignment in the context where the
            // temporary variable was defined, not in the caller's context.
            A(field, context, tmpVar.ctx, false, section);
            return true;
        } catch (TemplateParseException e) {
            B("Internal Error - cannot set variable",
                    "Internal Error - cannot set variable",
                    e,
                    new String[]{"Contact Lanrarix Support to have this error corrected"},
                    section
            );
            return false;
        }
    }

    /**
     * Returns null for: a missing parent, a variable whose first term is the literal null, or a
     * missing variable that is neither forgiving nor an overridable built-in. Expression variables
     * are returned as is.
     */
    public PopulationVariable B(
            ParsedField.NameTerm name,
            PopulationContext ctx,
            String fieldText,
            TemplateSection section) throws IOException {
        String varname = name.getLookupName();
        // Only the part before the first dot names the variable, so "this.name" is matched as
        // "this".
        if (varname.indexOf('.') != -1) {
            varname = varname.substring(0, varname.indexOf('.'));
        }
        ParsedField.NameTerm[] terms = null;
        // this/current keep the context, top/root climb to the outermost context, and parent moves
        // up one level.
        if (w.nameEquals(varname) || D.nameEquals(varname)) {
            // the current context is used as is
        } else if (Õ.nameEquals(varname) || ø.nameEquals(varname)) {
            // get the root context
            while (ctx.getParentContext() != null) {
                ctx = ctx.getParentContext();
            }
        } else if (Z.nameEquals(varname)) {
            // At the outermost context there is no parent, so there is nothing to resolve.
            ctx = ctx.getParentContext();
            if (ctx == null) {
                return null;
            }
        } else if (
                A.nameEquals(varname)
                        || Q.nameEquals(varname)
                        || V.nameEquals(varname)
                        || C.nameEquals(varname)
                        || ç.nameEquals(varname)
                        || Ý.nameEquals(varname)
                        || f.nameEquals(varname)
                        || I.nameEquals(varname)
        ) {
            // do nothing
        } else if (¥.nameEquals(varname)) {
            ParsedField.NameTerm repNameTerm = ctx.getRepeatingNameTerm();
            if (repNameTerm == null) {
                B(fieldText,
                        "Could not find matching outer repeatable section for \"$" + varname + "\"",
                        null,
                        new String[]{"Check that the outer repeating section exists"},
                        section
                );
            } else if (repNameTerm.isGrouped()) {
                // Only applies when a group exists for the current index. Otherwise this falls
                // through and builds a variable with null terms.
                if (ctx.getGroups(repNameTerm) != null
                        && ctx.getGroups(repNameTerm).length > ctx.getCurrentIndex()) {
                    // All group iterators are reset so that iterating the items starts from the
                    // first group member again.
                    for (RepeatingSectionGroups.Group group : ctx.getGroups(repNameTerm)) {
                        group.resetIterator();
                    }
                    ParsedField.MutableNameTerm nextName = new ParsedField.MutableNameTerm(
                            repNameTerm.getFullTerm()
                    );
                    nextName.setTerm(repNameTerm.getLookupName());

                    // Records which group the current iteration is on before the lookup is built
                    // from the repeating name.
                    ctx.setGroupIdx(repNameTerm, ctx.getCurrentIndex());
                    try {
                        return new PopulationVariable(new ParsedField.NameTerm[]{ nextName }, ctx, this);
                    } catch (TemplateParseException e) {
                        B(fieldText,
                                e.getMessage(),
                                null,
                                new String[]{ "Check the expression" }, section
                        );
                        return null;
                    }
                }
            }
        } else {
            PopulationVariable var = ctx.getVariable(varname);
            boolean isOverridableBuiltin = Ĉ.isOverridableVariable(varname);
            // An overridable built-in with no user value falls through with null terms, so its
            // built-in meaning applies.
            if (var == null) {
                if (!isOverridableBuiltin) {
                    if (!name.isVariableForgiving()) {
                        B(fieldText,
                                "Variable not found \"$" + varname + "\"",
                                null,
                                new String[]{"Check the variable name",
                                        "Make sure there are no spaces in your field"},
                                section
                        );
                    }
                    // else forgiving - add nothing
                    return null;
                }
            }
            if (var != null) {
                if (var.expression != null) { // it was defined by expression
                    return var;
                }
                terms = var.valueTerms;
                // A first term that is the literal "null" means the variable resolves to nothing.
                if (var.valueTerms != null
                        && var.valueTerms.length > 0
                        && var.valueTerms[ 0 ].isLiteral()
                        && "null".equals(var.valueTerms[ 0 ].getFullTerm())) {
                    return null;
                }
                // Terms are evaluated in the context where the variable was defined.
                ctx = var.ctx;
            }
        }
        try {
            return new PopulationVariable(terms, ctx, this);
        } catch (TemplateParseException e) {
            B(fieldText,
                    e.getMessage(),
                    null,
                    new String[]{"Check the expression"},
                    section
            );
        }
        return null;
    }


    /**
     * Accepts the name with or without a leading '$', so "$idx" and "idx" both match.
     */
    public static boolean B(String name) {
        boolean result = false;
        if (name.startsWith("$")) {
            name = name.substring(1);
        }
        if (Ĉ.getByName(name) != null) {
            result = true;
        }
        return result;
    }

    /**
     * Returns the text value of a name term together with the context that later lookups should
     * use.
     */
    public ValueAndContext A(
            ParsedField.NameTerm nameTerm,
            PopulationContext ctx,
            String fieldText,
            TemplateSection section) throws IOException {
        String contextPathName;
        PopulationContext myCtx = null;

        if (A.nameEquals(nameTerm.getLookupName())) {
            contextPathName = String.valueOf(ctx.getCurrentIndex());
        } else if (Q.nameEquals(nameTerm.getLookupName())) {
            // num is one-based: idx 0 gives num 1.
            contextPathName = String.valueOf(ctx.getCurrentIndex() + 1);
        } else if (f.nameEquals(nameTerm.getLookupName())) {
            contextPathName = String.valueOf(ctx.getSize());
        } else if (V.nameEquals(nameTerm.getLookupName())) {
            contextPathName = String.valueOf(ctx.getItemNumber());
        } else if (C.nameEquals(nameTerm.getLookupName())) {
            // itemidx is zero-based: itemnum 3 gives itemidx 2.
            contextPathName = String.valueOf(ctx.getItemNumber() - 1);
        } else if (ç.nameEquals(nameTerm.getLookupName())) {
            contextPathName = String.valueOf(ctx.getRowNumber());
        } else if (Ý.nameEquals(nameTerm.getLookupName())) {
            contextPathName = String.valueOf(ctx.getRowIndex());
        } else if (D.nameEquals(nameTerm.getLookupName())
                || w.nameEquals(nameTerm.getLookupName())) {
            if (
                    nameTerm.getRange() == null
                            || nameTerm.getRange().getRanges() == null
                            || nameTerm.getRange().getRanges().length <= 0
            ) {
                contextPathName = ctx.getString(null);
            } else {
                // With a range, the data provider at the first range's start index supplies the
                // value instead of the whole context.
                contextPathName = ctx.getDataProvider(
                        null,
                        nameTerm.getRange().getRanges()[ 0 ].getStartIdx()
                ).getString("");
            }
        } else if (Õ.nameEquals(nameTerm.getLookupName())
                || ø.nameEquals(nameTerm.getLookupName())) {
            // get the root context
            myCtx = ctx;
            while (myCtx.getParentContext() != null) {
                myCtx = myCtx.getParentContext();
            }
            if (
                    nameTerm.getRange() == null
                            || nameTerm.getRange().getRanges() == null
                            || nameTerm.getRange().getRanges().length <= 0
            ) {
                contextPathName = ctx.getString(null);
            } else {
                contextPathName = ctx.getDataProvider(
                        null,
                        nameTerm.getRange().getRanges()[ 0 ].getStartIdx()
                ).getString("");
            }
        } else if (Z.nameEquals(nameTerm.getLookupName())) {
            // May be null at the outermost level. In that case the current context is substituted
            // further down.
            myCtx = ctx.getParentContext();
            if (
                    nameTerm.getRange() == null
                            || nameTerm.getRange().getRanges() == null
                            || nameTerm.getRange().getRanges().length <= 0
            ) {
                contextPathName = ctx.getString(null);
            } else {
                contextPathName = ctx.getDataProvider(
                        null,
                        nameTerm.getRange().getRanges()[ 0 ].getStartIdx()
                ).getString("");
            }
        } else if (Ė.nameEquals(nameTerm.getLookupName())) {
            contextPathName = "\n";
        } else if (â.nameEquals(nameTerm.getLookupName())) {
            // Both time values come from the instant this populator was created, so every field in
            // one population shows the same time.
            contextPathName = String.valueOf(j);
        } else if (M.nameEquals(nameTerm.getLookupName())) {
            contextPathName = E;
        } else if (õ.nameEquals(nameTerm.getLookupName())) {
            contextPathName = æ;
        } else if (ę.nameEquals(nameTerm.getLookupName())) {
            contextPathName = "'";
        } else if (£.nameEquals(nameTerm.getLookupName())) {
            contextPathName = e.getName();
        } else if (W.nameEquals(nameTerm.getLookupName())) {
            contextPathName = e.getFullPath();
            if (!contextPathName.startsWith("/")) {
                contextPathName = "/" + contextPathName;
            }
            // When the store supplies a root context, that prefix is removed so the path is shown
            // relative to it. For example, root "/r" and path "/r/a/b" give "/a/b".
            if (Ë instanceof TemplateRootContextSupplier) {
                String rc = ((TemplateRootContextSupplier) Ë).getRootContext();
                if (!rc.startsWith("/")) {
                    rc = "/" + rc;
                }
                if (contextPathName.startsWith(rc)) {
                    contextPathName = contextPathName.substring(rc.length());
                }
            }
            // Stripping the prefix can remove the leading slash, so it is restored here.
            if (!contextPathName.startsWith("/")) {
                contextPathName = "/" + contextPathName;
            }
        } else if (ü.nameEquals(nameTerm.getLookupName())) {
            // A template without a context is treated as being in "/".
            String folderPath = (e.getContext() != null)
                    ? e.getContext().getPath()
                    : "/";
            contextPathName = folderPath;
            if (!contextPathName.startsWith("/")) {
                contextPathName = "/" + contextPathName;
            }
            if (Ë instanceof TemplateRootContextSupplier) {
                String rc = ((TemplateRootContextSupplier) Ë).getRootContext();
                if (!rc.startsWith("/")) {
                    rc = "/" + rc;
                }
                // Both sides end in '/' before comparing. For example, folder "/r/a" becomes
                // "/r/a/", root "/r" becomes "/r/", and the result is "a/" and then "/a/". A
                // folder equal to the root ends up as "/".
                if (!contextPathName.endsWith("/")) {
                    contextPathName += "/";
                }
                if (!rc.endsWith("/")) {
                    rc += "/";
                }
                if (contextPathName.startsWith(rc)) {
                    contextPathName = contextPathName.substring(rc.length());
                }
            }
            if (!contextPathName.startsWith("/")) {
                contextPathName = "/" + contextPathName;
            }
        } else if (I.nameEquals(nameTerm.getLookupName())) {
            contextPathName = null;
            ParsedField.NameTerm repNameTerm = ctx.getRepeatingNameTerm();
            if (repNameTerm == null) {
                B(fieldText,
                        "Could not find matching outer repeatable section for \"$" + nameTerm.getLookupName() + "\"",
                        null,
                        new String[]{"Check that the outer repeating section exists"},
                        section
                );
            } else if (repNameTerm.isGrouped()) {
                if (ctx.getGroups(repNameTerm) != null
                        && ctx.getGroups(repNameTerm).length > ctx.getCurrentIndex()) {
                    // Only set when a group exists at the current index. Otherwise the value stays
                    // null and becomes "".
                    contextPathName = ctx.getGroups(repNameTerm)[ ctx.getCurrentIndex() ].getGroupByValue();
                }
            }
        } else {
            PopulationVariable var = ctx.getVariable(nameTerm.getLookupName());
            myCtx = ctx;

            if (var == null) {
                if (!nameTerm.isVariableForgiving()) {
                    B(fieldText,
                            "Variable not found \"$" + nameTerm.getLookupName()
                                    + "\"",
                            null,
                            new String[]{"Check the variable name",
                                    "Make sure there are no spaces in your field"},
                            section
                    );
                }
                // else forgiving - add nothing
                return new ValueAndContext("", ctx);
            }
            if (var.expression == null) {
                Object val = A(
                        false,
                        section,
                        var.valueTerms,
                        var.ctx,
                        Ú,
                        1,
                        null
                );

                // A null evaluation renders as an empty string.
                return new ValueAndContext((val == null) ? "" : val.toString(), myCtx);
            }
            // get the expression value
            contextPathName = var.expressionValue;
        }
        // Built-ins that do not pick a context keep the caller's, as does a parent lookup with no
        // parent.
        if (myCtx == null) {
            myCtx = ctx;
        }
        if (contextPathName == null) {
            contextPathName = "";
        }
        return new ValueAndContext(contextPathName, myCtx);
    }

    /**
     * Absolute paths are prefixed with the store's root context. Relative paths are appended to
     * the template's own folder and then normalised.
     */
    private static TemplateContext A(
            String pathval,
            TemplateIdentifier tid,
            TemplateStore inStore) {
        pathval = pathval.replace('\\', '/');
        if (pathval == null || pathval.equals("")) {
            // use current context
            return tid.getContext();
        }
        if (pathval.startsWith("/")) {
            if (inStore instanceof TemplateRootContextSupplier) {
                String rc = ((TemplateRootContextSupplier) inStore).getRootContext();
                pathval = rc + pathval;
            }
            return new TemplateContext(pathval);
        }

        StringBuffer newPath = new StringBuffer();
        if (tid.getContext() != null) {
            newPath.append(tid.getContext().getPath());
        }

        // Drops extra slashes before the last character. For example, "/a//" becomes "/a/".
        int i = newPath.length() - 2;
        while (newPath.length() > 1
                && newPath.charAt(i) == '/') {
            newPath.deleteCharAt(i);
            i = newPath.length() - 2;
        }
        // Ensures exactly one separator before appending the relative path.
        if (newPath.length() == 0
                || newPath.charAt(newPath.length() - 1) != '/') {
            newPath.append('/');
        }

        newPath.append(pathval);

        pathval = FileUtilities.relativePathToAbsolute(newPath.toString());

        return new TemplateContext(pathval);
    }

    private static ImageScalingDefault G() {
        ImageScalingDefault result = ImageScalingDefault.valueOf(
                DMProperties.getString(
                        "lanrarix.analyzer.image.scaling.default",
                        ImageScalingDefault.STRETCH.getValue()
                )
        );
        // A missing setting or SYSTEM_SETTINGS falls back to STRETCH.
        if (result == null || ImageScalingDefault.SYSTEM_SETTINGS.equals(result)) {
            result = ImageScalingDefault.STRETCH;
        }
        return result;
    }

    /**
     * Orders image parts by start index only. Equal starts compare as equal.
     */
    private static class _G implements Comparable {
        private final String name;
        private final long startIdx;
        private final long endIdx;

        private _G(String name, long startIdx, long endIdx) {
            this.name = name;
            this.startIdx = startIdx;
            this.endIdx = endIdx;
        }

        @Override
        public int compareTo(Object o) {
            _G myIp = (_G) o;
            if (startIdx < myIp.startIdx) {
                return -1;
            } else if (startIdx > myIp.startIdx) {
                return 1;
            }
            return 0;
        }
    }

    private static class _I {
        private static final String FILE_NAME = "fileName";
        private static final String FRAME_NAME = "frameName";
        private static final String WIDTH = "width";
        private static final String HEIGHT = "height";

        private final String name;
        private final long startIdx;
        private final long endIdx;

        private _I(_G ip) {
            this.name = ip.name;
            this.startIdx = ip.startIdx;
            this.endIdx = ip.endIdx;
        }

        public boolean isFileName() {
            return FILE_NAME.equals(this.name);
        }

        public boolean isWidth() {
            return WIDTH.equals(this.name);
        }

        public boolean isHeight() {
            return HEIGHT.equals(this.name);
        }

        public boolean isFrameName() {
            return FRAME_NAME.equals(this.name);
        }

        /**
         * Always returns the four image parts, ordered by where they start in the content.
         * Collections.sort is stable, so parts with the same start keep the order they were added
         * in: frame name, file name, width, height.
         */
        private static _I[] sortedFields(SimpleTemplateImage image) {
            List<_G> list = new ArrayList<_G>();
            list.add(new _G(
                    FRAME_NAME,
                    image.getFrameNameStartIdx(),
                    image.getFrameNameEndIdx())
            );
            list.add(new _G(
                    FILE_NAME,
                    image.getImagePathStartIdx(),
                    image.getImagePathEndIdx())
            );
            list.add(new _G(
                    WIDTH,
                    image.getWidthStartIdx(),
                    image.getWidthEndIdx())
            );
            list.add(new _G(
                    HEIGHT,
                    image.getHeightStartIdx(),
                    image.getHeightEndIdx())
            );
            Collections.sort(list);

            _I[] result = new _I[ list.size() ];
            for (int i = 0; i < result.length; i++) {
                _G ip = list.get(i);
                result[ i ] = new _I(ip);
            }
            return result;
        }

    }

    /**
     * Buffers written text in a temporary UTF-8 file until copyTo streams it out.
     */
    private static class _D extends Writer {
        private final File tempFile = FileUtilities.createTempFile("dm_", "div");
        private final BufferedWriter writer;

        public _D() throws IOException {
            super();
            OutputStream fws = new FileOutputStream(tempFile);
            this.writer = new BufferedWriter(
                    new OutputStreamWriter(fws, Charset.forName("UTF-8"))
            );
        }

        /**
         * Closes the underlying writer and deletes the temporary file.
         *
         * @throws java.io.IOException If an I/O error occurs
         */
        @Override
        public void close() throws IOException {
            FileUtilities.close(this.writer);
            FileUtilities.delete(tempFile);
        }

        /**
         * Flush the underlying writer.
         *
         * @throws java.io.IOException If an I/O error occurs
         */
        @Override
        public void flush() throws IOException {
            this.writer.flush();
        }

        /**
         * <p>Write a portion of an array of characters.
         *
         * @param cbuf Array of characters
         * @param off  Offset from which to start writing characters
         * @param len  Number of characters to write
         * @throws java.io.IOException If an I/O error occurs
         */
        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            this.writer.write(cbuf, off, len);
        }

        public void copyTo(Writer out) throws IOException {
            // The writer is closed first so buffered characters reach the file before it is read
            // back. After this call, further writes fail.
            FileUtilities.close(this.writer);
            InputStream fis = new FileInputStream(tempFile);
            Reader reader = new BufferedReader(
                    new InputStreamReader(
                            fis,
                            Charset.forName("UTF-8")
                    )
            );
            try {
                // copyTo leaves the temporary file in place. Only close deletes it.
                FileUtilities.streamOut(reader, out, new char[ 4096 ], tempFile.length());
            } finally {
                FileUtilities.close(reader);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            // Releases the file if close was never called.
            close();
            super.finalize();
        }
    }

}
