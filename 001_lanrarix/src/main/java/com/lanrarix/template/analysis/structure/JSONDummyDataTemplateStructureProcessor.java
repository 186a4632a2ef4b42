package com.lanrarix.template.analysis.structure;

import com.lanrarix.template.analysis.structure.AbstractStructureElement.FieldSectionElement;
import com.lanrarix.template.analysis.structure.AbstractStructureElement.RepeatingSectionElement;
import com.lanrarix.template.population.render.DateRendererUtil;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.DateUtilities;
import com.lanrarix.util.DefaultDateFormatPropertyValueProcessor;
import com.lanrarix.util.StringUtilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.jeval.ParameterContext;
import net.sourceforge.jeval.ParameterDataType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates dummy data for all the fields found by the template structure
 * analysis.
 * <p>Constructs an JSON objects and arrays structure corresponding to the
 * nesting found in the sections and paths found by the template structure
 * analysis.</p>
 */
public class JSONDummyDataTemplateStructureProcessor
        implements TemplateStructureProcessor {

    /**
     * Read once at class load; the default true turns typed sample data on.
     */
    private static final boolean SAMPLE_DATA_TYPING_ENABLED =
            DMProperties.getBoolean(
                    "lanrarix.sampleData.processor.dataTyping.enabled",
                    true);

    private static final String CHARS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static final String DUMMY_BASE64_IMAGE =
            "image:base64:" + getDummyImage();
    private static final String DUMMY_BARCODE = "bc1234";
    private static final String DUMMY_QRCODE = "https://www.lanrarix.com";

    private static final int DEFAULT_N_REPEATS = 3;
    private static final boolean DEFAULT_INCLUDE_IMAGES = true;
    private static final String NOW_UTC_FORMAT_STRING =
            DMProperties.getString("lanrarix.renderer.dateDefaultNowUTCFormat",
                    DefaultDateFormatPropertyValueProcessor.getInstance());

    private static final String PROPERTY_REPEATING_STEP_VARIABLE_PREFIX =
            DMProperties.getString("lanrarix.analyzer.repeating.variablePrefix",
                    "$i");
    // Allow only the prefix followed by digits, e.g. "$i1", "$i2", "$i11"
    private static final Pattern PROPERTY_REPEATING_STEP_VARIABLE_PREFIX_REGEX =
            Pattern.compile("^" + StringUtilities.escapeForRegex(PROPERTY_REPEATING_STEP_VARIABLE_PREFIX) + "[0-9]+$");

    /**
     * Drops the first character of the prefix. With the default "$i" this gives "i", so the second
     * regex also accepts names like "i1" and "i22".
     */
    private static final String PROPERTY_REPEATING_STEP_VARIABLE_PREFIX_SANS_VARIABLE =
            PROPERTY_REPEATING_STEP_VARIABLE_PREFIX.substring(1);
    private static final Pattern PROPERTY_REPEATING_STEP_VARIABLE_PREFIX_SANS_VARIABLE_REGEX =
            Pattern.compile("^" + StringUtilities.escapeForRegex(PROPERTY_REPEATING_STEP_VARIABLE_PREFIX_SANS_VARIABLE) + "[0-9]+$");

    private static final String VARIABLE_TOP = "top";
    private static final String VARIABLE_ROOT = "root";
    private static final String VARIABLE_THIS = "this";
    private static final String VARIABLE_CURRENT = "current";
    private static final String VARIABLE_PARENT = "parent";

    private int dataStringIdx;
    private int dataNumIdx;
    private Date dataDateIdx;
    private int dataCharIdx;

    private int nRepeats = DEFAULT_N_REPEATS;
    private boolean includeImages = DEFAULT_INCLUDE_IMAGES;

    // This variable should be accessed via its accessor method.
    // It defaults to the inverse of property
    // lanrarix.sampleData.processor.dataTyping.enabled; when true, no typed
    // sample values are generated for function arguments.
    private boolean usePreJuly2026SampleData =
            !(SAMPLE_DATA_TYPING_ENABLED);
    /**
     * Root of the generated tree; toString prints it, and start() does not clear it.
     */
    protected final JSONObject jsonRoot = newJSONObject();

    // "Stack pointer" for finding the proper JSONObject object during data
    // generation (whilst processing sections).
    private JSONObject currentJsonObject = jsonRoot;

    // "Stack" to be used to remember the lineage of the currently active JSON
    // object.
    private Stack<JSONObject> currentObjectLineage =
            new Stack<JSONObject>();

    private final String[] defaultInputDateFormats =
            DateRendererUtil.getDefaultInputDateFormats();

    public boolean isIncludeImages() {
        return includeImages;
    }

    public void setIncludeImages(final boolean includeImages) {
        this.includeImages = includeImages;
    }

    public boolean isUsePreJuly2026SampleData() {
        return usePreJuly2026SampleData;
    }

    public void setUsePreJuly2026SampleData(
            final boolean usePreJuly2026SampleData) {
        this.usePreJuly2026SampleData = usePreJuly2026SampleData;
    }

    public int getnRepeats() {
        return nRepeats;
    }

    public void setnRepeats(final int nRepeats) {
        this.nRepeats = nRepeats;
    }

    @Override
    public void start() {
        // Only the counters are reset; jsonRoot and the lineage are kept, so repeated runs add to
        // the same tree. The first plain value is "value1" and the first number is 1.
        dataStringIdx = 1;
        dataNumIdx = 1;
        // Sample dates start from the time of this call and are advanced in place by
        // getDateForField.
        dataDateIdx = new Date();
        dataCharIdx = 0;
    }

    @Override
    public void image(final TemplateStructureElement element) {
        String name = element.getName();
        if (ignoreKey(element)) {
            return;
        }

        // Unlike for fields, we don't add images that are inside the repeating
        // section expressions, so no need for the test for
        // "isArtificialArrayExpression()".
        JSONObject currentJsonObject = this.currentJsonObject;
        if (element.getContainingNest() != null) {
            currentJsonObject = createPath(element.getContainingNest());
        }
        if (currentJsonObject != null) {
            // The first value stored under a name wins. A later element with the same name leaves
            // it in place, and no counter advances.
            if (!currentJsonObject.has(name)) {
                try {
                    // QR code is tested before barcode, so an element flagged as both gets the QR
                    // value.
                    currentJsonObject.put(name, element.isQRCode()
                                                ? DUMMY_QRCODE
                                                : element.isBarcode()
                                                  ? DUMMY_BARCODE
                                                  : DUMMY_BASE64_IMAGE);
                } catch (JSONException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Adds dummy data for a field, or for the data lookups of a field
     * expression.
     */
    @Override
    public void field(final TemplateStructureElement element) {

        if (element.isExpression()) {

            if (element.getExpression().getDataLookups() != null) {
                // Add fields for any data lookups in an expression
                for (int i = 0;
                        i < element.getExpression().getDataLookups().length;
                        i++) {
                    AbstractStructureElement.FieldSectionElement dataLookup =
                            element.getExpression().getDataLookups()[i];
                    // The lookup's index and the full lookup list are passed on, so date handling
                    // knows which argument this lookup is.
                    if (ignoreKey(dataLookup)) {
                        continue;
                    }

                    addField(dataLookup, null, i, element.getExpression()
                            .getDataLookups());
                }
            }
        } else {
            // Ignored keys are only added when nested under a step, this,
            // top or parent variable
            if (ignoreKey(element)) {
                // An ignored element is still added when its nest starts with a step variable,
                // this/current, top/root or parent. This way the sample data holds the field at
                // the path that variable leads to.
                boolean isNestedUnderStepVariableField =
                        isNestedUnderStepVariableField(element);
                boolean isNestedUnderThisVariableField =
                        isNestedUnderThisVariableField(element);
                boolean isNestedUnderTopVariableField =
                        isNestedUnderTopVariableField(element);
                boolean isNestedUnderParentVariableField =
                        isNestedUnderParentVariableField(element);

                if (isNestedUnderStepVariableField
                        || isNestedUnderThisVariableField
                        || isNestedUnderTopVariableField
                        || isNestedUnderParentVariableField) {

                    // If the leaf of the nested data item path isn't a
                    // variable then add field
                    boolean isFinalNameInNestedPathAVariable = true;
                    // isFinalNameInNestedPathAVariable ends up false only when the nest's leaf is
                    // a variable get field, and then no field is added.
                    if (element.getContainingNest() != null
                            && element.getContainingNest().getLeafElement()
                            .isVariableGetField()) {
                        isFinalNameInNestedPathAVariable = false;
                    }

                    if (isFinalNameInNestedPathAVariable) {
                        addField(element);
                    }
                }
                return;
            }

            addField(element);
        }
    }

    private void addField(final TemplateStructureElement element) {
        addField(element, null);
    }

    private void addField(final TemplateStructureElement element,
                          final String value) {
        // -1 won't be used in this case!
        addField(element, value, -1, null);
    }

    /**
     * Add some data to the JSON object for the given field. The value provided
     * (if any) will be used over anything generated dynamically.
     *
     * @param element   the structure element being processed.
     * @param value     An <b>optional</b> value to be associated with the field.
     * @param index     Index of the expression data lookup currently being
     *                  processed.
     * @param elements  The data lookups of the expression being processed,
     *                  or null.
     */
    private void addField(final TemplateStructureElement element,
                          final String value,
                          final int index,
                          final FieldSectionElement[] elements) {

        String name = element.getName();

        JSONObject currentJsonObject = this.currentJsonObject;
        if (element.getContainingNest() != null) {
            currentJsonObject = createPath(element.getContainingNest());
        }
        if (currentJsonObject != null) {
            // Same first-value-wins rule as for images; the value argument also applies only when
            // the name is new.
            if (!currentJsonObject.has(name)) {
                try {
                    currentJsonObject.put(name,
                            value == null
                                    ? getValueForField(element, index, elements)
                                    : value);
                } catch (JSONException e) {
                    // ignore
                }
            }
        }
    }

    @Override
    public void templateReference(final TemplateStructureElement element) {
        if (element.isTemplateReferenceStatic()) {
            return;
        }

        if (ignoreKey(element)) {
            return;
        }

        addField(element);
    }

    /**
     * Creates (or reuses) the JSON object for iteration <code>i</code> of the
     * repeating section in the JSON array named after the section, and makes
     * it the current JSON object.
     */
    @Override
    public boolean repeatBegin(final TemplateStructureElement element,
                               final int i) {

        boolean include = true;

        String name = element.getName();
        if (ignoreKey(element)) {
            return false;
        }

        // Group items are included without creating any JSON structure
        if (element.isGroupItems()) {
            // Returns before any push; repeatEnd skips the pop for group items for the same
            // reason.
            return true;
        }

        // If the repeating section has an artificial array expression then
        // include it and only add the fields of its expressions.
        if (element instanceof RepeatingSectionElement
                && ((RepeatingSectionElement) element)
                .isArtificialArrayExpression()) {

            // Add the fields inside the group, filter, sort expressions
            processRSExpressionFields(element);
            // Nothing is pushed here, so the expression fields are added relative to the current
            // object, and repeatEnd skips its pop.
            return true;
        }

        JSONObject currentJsonObject = this.currentJsonObject;
        if (element.getContainingNest() != null) {
            currentJsonObject = createPath(element.getContainingNest());
        }

        // get the next object
        JSONArray nextArray = null;
        // A missing name gets a new array; an existing scalar or object is converted below.
        Object next = currentJsonObject.opt(name);
        if (next == null) {
            // If new then create a new array
            nextArray = new JSONArray();
            try {
                currentJsonObject.put(name, nextArray);
            } catch (JSONException e) {
                // ignore
            }
        } else if (next instanceof JSONArray) {
            // If already an array then re-use it
            nextArray = (JSONArray) next;
        } else {
            // Handle sensible inter-conversion (if it isn't perfect
            // then at least we are leaving a sensible representation of the
            // data in the JSON structure...)
            nextArray = new JSONArray();
            // An existing non-empty object becomes item 0, so its fields survive as the first
            // iteration. An empty object is dropped, so item 0 is rebuilt by the code below.
            if (next instanceof JSONObject) {
                // If it was an object then add it to the array, unless... an
                // empty object - in which case ignore it and force
                // re-construction below from the array down.
                if (((JSONObject) next).length() > 0) {
                    nextArray.put(next);
                }
            }
            try {
                currentJsonObject.put(name, nextArray);
            } catch (JSONException e) {
                // ignore
            }
        }

        // Get the i'th object
        if (nextArray.length() > i) {
            // Already a value from before
            try {
                currentJsonObject = (JSONObject) nextArray.get(i);
            } catch (JSONException e) {
                // ignore
            }
        } else {
            // No value just yet
            currentJsonObject = newJSONObject();
            try {
                nextArray.put(i, currentJsonObject);
            } catch (JSONException e) {
                // ignore
            }
        }
        // Pushed before the expression lookups are processed, so their fields land in this
        // iteration's object. repeatEnd pops to restore the previous object.
        push(currentJsonObject);

        // Add the fields inside the group, filter, sort expressions
        processRSExpressionFields(element);

        return include;
    }

    /**
     * Pops the JSON object pushed by {@link #repeatBegin} (nothing was pushed
     * for group items or artificial array expressions).
     *
     * @param element the repeating section element
     * @param i the index of the iteration that ended
     * @return whether another iteration should follow
     */
    @Override
    public boolean repeatEnd(final TemplateStructureElement element,
                             final int i) {

        // Don't pop the TOS if it was never pushed i.e.:
        // (1) a group items section; or
        // (2) a repeating section with an artificial array expression
        if (!element.isGroupItems()
                && !(element instanceof RepeatingSectionElement
                     && (((RepeatingSectionElement) element)
                                 .isArtificialArrayExpression()))) {
            // This test must match exactly the cases in which repeatBegin pushed, because every
            // pop needs a matching push. A pop on an empty java.util.Stack throws
            // EmptyStackException.
            pop();
        }

        // Decides whether another iteration follows, so each array gets nRepeats objects. With the
        // default 3 this returns true after iterations 0 and 1 and false after 2. Any nRepeats of
        // 1 or less stops after the first iteration.
        return i < nRepeats - 1;
    }

    @Override
    public void conditionalBegin(final TemplateStructureElement element) {

        if (element.isExpression()) {
            if (element.getExpression().getDataLookups() != null) {
                // Add fields for any data lookups in an expression

                for (int i = 0;
                        i < element.getExpression().getDataLookups().length;
                        i++) {
                    if (ignoreKey(element.getExpression().getDataLookups()[i])) {
                        continue;
                    }

                    addField(element.getExpression().getDataLookups()[i], null,
                            i, element.getExpression().getDataLookups());
                }
            }
        } else {
            if (ignoreKey(element)) {
                return;
            }
            addField(element, "true");//conditional sections are typically written as strings - so true....
        }

    }

    @Override
    public void conditionalEnd(final TemplateStructureElement element) {
        // Do nothing;
    }

    @Override
    public void finish() {
        // Do nothing;
    }

    @Override
    public String toString() {
        try {
            // Pretty-printed with an indent of 2; returns null if serialising fails.
            return jsonRoot.toString(2);
        } catch (JSONException e) {
            return null;
        }
    }

    private Object getValueForField(
            final TemplateStructureElement element,
            final int index,
            final FieldSectionElement[] elements) {

        Object retStr = null;

        if (element.isHyperlink()) {
            String prefix = "example.com item " + dataStringIdx++;
            String url = "http://example.com/";

            retStr = prefix + "|" + url;
            return retStr;
        } else if (element.isHtmlRef()) {
            return "<b><i>value" + dataStringIdx++ + "</i></b>";

        }
        // Typed values are produced only when the pre-July-2026 flag is false. By default that
        // flag is the inverse of the dataTyping property. The hyperlink and HTML values above are
        // returned either way.
        if (!isUsePreJuly2026SampleData()) {
            // Without a parameter context or signature, the element falls through to the plain
            // "valueN" string.
            if (element.getDataParameterContext() != null && element.getDataParameterContext().getParamSignature() != null) {
                ParameterDataType dataType = element
                        .getDataParameterContext()
                        .getParamSignature()
                        .getDataType();

                if (dataType.equals(ParameterDataType.NUMBER)) {
                    // Returned as an Integer, so the JSON holds a number rather than a quoted
                    // string. This counter runs separately from the "valueN" counter.
                    return Integer.valueOf(dataNumIdx++);
                } else if (dataType.equals(ParameterDataType.NUMBER_FORMAT)) {
                    return "#,###.00";
                } else if (dataType.equals(ParameterDataType.DATE)) {
                    ParameterContext cxt = element.getDataParameterContext();
                    String[] arguments = cxt.getArguments();
                    String functionName = cxt.getFunctionSignature().getFunctionName();
                    // Only the lookup at index 0 gets a date (index 0 or 1 for dateDiff). Other
                    // lookups and unlisted date functions fall through to "valueN". The numbers
                    // passed to getArgValue pick argument positions: for dateFormat, positions 2,
                    // 4 and 6 supply the input format, output format and force-American flag.
                    if (functionName.equals("dateFormat") && index == 0) {
                        return getDateForField(
                                getArgValue(arguments, elements, 2),
                                getArgValue(arguments, elements, 4),
                                getArgValue(arguments, elements, 6));
                    } else if (functionName.equals("dateAdd") && index == 0) {
                        return getDateForField(
                                getArgValue(arguments, elements, 4),
                                null,
                                null);
                    } else if (functionName.equals("dateDiff") && (index == 0 || index == 1)) {
                        return getDateForField(
                                getArgValue(arguments, elements, 3),
                                null,
                                null);
                    } else if (functionName.equals("sortDate") && index == 0) {
                        return getDateForField(
                                getArgValue(arguments, elements, 1),
                                getArgValue(arguments, elements, 2),
                                getArgValue(arguments, elements, 3));
                    }
                } else if (dataType.equals(ParameterDataType.DATE_FORMAT_INPUT)) {
                    // Uses the first configured default input format, falling back to the default
                    // output format when none are configured.
                    if (defaultInputDateFormats != null && defaultInputDateFormats.length > 0) {
                        return defaultInputDateFormats[0];
                    } else {
                        return DateRendererUtil.DEFAULT_OUTPUT_DATE_FORMAT;
                    }
                } else if (dataType.equals(ParameterDataType.DATE_FORMAT_OUTPUT)) {
                    return DateRendererUtil.DEFAULT_OUTPUT_DATE_FORMAT;
                } else if (dataType.equals(ParameterDataType.LOCALE)) {
                    // Gives "US".
                    return Locale.US.getCountry();
                } else if (dataType.equals(ParameterDataType.BOOLEAN)) {
                    return "false";
                } else if (dataType.equals(ParameterDataType.CHAR)) {
                    // Cycles through the 52 letters: a counter of 0 gives 'a', 26 gives 'A', and
                    // 52 wraps back to 'a'.
                    return CHARS.charAt(dataCharIdx++ % CHARS.length());
                } else if (dataType.equals(ParameterDataType.AND_FORMAT)) {
                    return "andLast";
                } else if (dataType.equals(ParameterDataType.DATE_UNITS)) {
                    return DateUtilities.Unit.DAY.getName();
                } else if (dataType.equals(ParameterDataType.ORDINAL_FORM)) {
                    return "short";
                } else if (dataType.equals(ParameterDataType.CHARACTER_CODE)) {
                    return "0x5A";
                }
            }
        }

        // Hyperlink, HTML, plain and failed-date values all draw from this one counter, so
        // "value1", "value2"... never repeat within a run.
        return "value" + dataStringIdx++;
    }

    private String getArgValue(final String[] arguments,
                               final FieldSectionElement[] elements,
                               final int idx) {
        // A position beyond the argument list gives null, which getDateForField treats as not
        // given.
        String arg = (arguments.length > idx) ? arguments[idx] : null;
        // if the argument given matches the name of a data lookup then get
        // the value from the built-in "variables" like $nowUTC, etc.
        if (arg != null) {
            arg = arg.trim();
            if (elements != null && elements.length > 0) {

                // argument matches the name of one of the lookups -- treat it
                // as a temporary variable
                for (FieldSectionElement e : elements) {
                    // An argument naming one of the expression's own lookups is a variable, not a
                    // literal. It is replaced by the built-in value, or by null when it is neither
                    // "$nowUTCFormat" nor "$nowUTC", so the default then applies.
                    if (arg.equals(e.getName())) {
                        arg = getBuiltInDateVariables(arg);
                        break;
                    }
                }
            }
        }
        if (arg != null) {
            arg = StringUtilities.removeSingleQuotes(arg);
        }
        return arg;
    }

    /**
     * Returns the value of a built-in date variable.
     *
     * @return the value for "$nowUTCFormat" or "$nowUTC", otherwise null
     */
    private String getBuiltInDateVariables(String arg) {
        if (arg != null) {
            if ("$nowUTCFormat".equals(arg)) {
                return NOW_UTC_FORMAT_STRING;
            } else if ("$nowUTC".equals(arg)) {
                // "$nowUTC" is formatted in UTC with the same pattern that "$nowUTCFormat"
                // returns, so the two agree when used together.
                SimpleDateFormat format = new SimpleDateFormat(NOW_UTC_FORMAT_STRING);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.format(new Date(System.currentTimeMillis()));
            }
        }
        return null;
    }

    private String getDateForField(final String inputFormatArg,
                                   final String outputFormatArg,
                                   final String forceAmericanDatesArg) {
        String inputFormat = inputFormatArg;
        String outputFormat = outputFormatArg;
        String forceAmericanDatesString = forceAmericanDatesArg;

        // A missing input format falls back to the first default input format. If none are
        // configured, it stays null.
        if (inputFormat == null && defaultInputDateFormats != null && defaultInputDateFormats.length > 0) {
            inputFormat = defaultInputDateFormats[0];
        }
        // Boolean.valueOf gives true only for "true", ignoring case; null or any other text means
        // false.
        boolean forceAmericanDates = Boolean.valueOf(
                forceAmericanDatesString == null
                        ? "false"
                        : forceAmericanDatesString);

        String formattedDate = null;
        try {
            // Formats the running sample date, which only start() sets, so start() must run before
            // any date value is produced. An invalid format yields a "valueN" string and leaves
            // the date unchanged. Only a successful format moves the date on by a day, so
            // successive date fields get today, tomorrow and so on.
            formattedDate = new DateRendererUtil().format(dataDateIdx,
                    inputFormat, null, outputFormat, forceAmericanDates);
        } catch (DateRendererUtil.InvalidDateFormatException e) {
            // ignore
            return "value" + dataStringIdx++;
        }
        // move the sample date on by one day
        dataDateIdx.setTime(DateUtilities.Unit.DAY.add(1, dataDateIdx.getTime()));
        return formattedDate;
    }

    private static boolean ignoreKey(final TemplateStructureElement element) {
        if (element.isExpression()
                || element.isVariableGetField()
                || element.isFunctionCall()) {
            // Expressions may map to multiple fields, so leave those to other
            // logic. Function calls are excluded. Data lookups are handled
            // under a call to addField()
            return true;
        }
        if (element.isConditionalSection()) {
            if (element.getName().equals("true") || element.getName().equals(
                    "false")) {
                return true;
            }
        }
        String name = element.getName();

        // Only the "{" test trims first. The other tests see the name as given, so " $x" is not
        // caught by the "$" test.
        return StringUtilities.isEmpty(name)
                // Ignore the word "null"?
                || name.equals("null")
                // Ignore any dynamically set values
                || name.startsWith("$")
                // Ignore any variable names!
                || name.startsWith("var_")
                // Or intermediate JSON fragments
                || name.trim().startsWith("{");
    }

    /**
     * Given a nest of TemplateStructureElement structures, this will create the
     * chain of JSONObject objects that correspond to those structures.
     *
     * @param nest the data item path
     * @return the JSON object at the end of the path, or the current JSON
     * object if the path adds nothing.
     */
    private JSONObject createPath(final NestedStructureDetails nest) {
        JSONObject currentJsonObject = this.currentJsonObject;
        // -1 means no parent step has been taken yet; the first "parent" makes it 0, the top of
        // the lineage.
        int parentJumpIndex = -1;

        TemplateStructureElement current = nest.getRoot();
        while (current != null) {

            // Special names move the position instead of adding a key. top/root jump to jsonRoot
            // and reset the parent count, parent steps up the lineage, and step variables and
            // this/current leave the position unchanged. Each is matched with or without the
            // leading "$".
            if (isTopVariableName(current)) {
                // jump back to the root of the data
                parentJumpIndex = -1;
                currentJsonObject = jsonRoot;

            } else if (isParentVariableName(current)) { // i.e. current name is "parent"

                // Each parent variable steps one level further up the lineage
                if (++parentJumpIndex > -1
                        && parentJumpIndex < currentObjectLineage.size()) {
                    // Each "parent" moves one more level up the lineage, counted from the top of
                    // the stack. Example: with lineage [root, A] and current object B, "parent.x"
                    // puts x in A and "parent.parent.x" puts it in root. A third "parent" finds no
                    // entry, so the index is stepped back and the path stays on root.
                    currentJsonObject = currentObjectLineage.get(currentObjectLineage.size() - 1 - parentJumpIndex);
                } else //couldn't find parent
                {
                    //this occurs when "$parent" jumps further back than the lineage of the current item
                    parentJumpIndex--;
                }

            } else if (isStepVariableName(current)) {
                //i.e. current name starts with the step variable prefix followed by a number

            } else if (isThisVariableName(current)) {
                //do nothing
            } else {
                // Handle array names of the form "items[0]" by using "items"
                // to make this call actually work
                String name = cleanName(current.getName());

                // add the next object to the path
                Object next = currentJsonObject.opt(name);
                if (next == null) {
                    // If new then add a JSON object and return the new item
                    JSONObject nextObject = newJSONObject();
                    try {
                        currentJsonObject.put(name, nextObject);
                    } catch (JSONException e) {
                        // ignore
                    }
                    // Push down the new JSON object.
                    currentJsonObject = nextObject;
                } else if (next instanceof JSONObject) {
                    // If already an object then simply push down
                    currentJsonObject = (JSONObject) next;
                } else if (next instanceof JSONArray) {
                    // Handle case where this is an array and we need to
                    // continue through the chain (1st JSON object item)
                    JSONArray nextArray = (JSONArray) next;
                    Object arrayObject = null;
                    if (nextArray.length() == 0) {
                        // If the array is yet to have item 0 then use a new
                        // JSON object
                        arrayObject = newJSONObject();
                    } else {
                        // else use the 0th item
                        arrayObject = nextArray.opt(0);
                    }
                    // Descending through an array uses its first item, so nested fields attach to
                    // the first iteration. If that item is not a JSON object, the position does
                    // not move.
                    if (arrayObject instanceof JSONObject) {
                        // If is is a JSON object then simply push down
                        currentJsonObject = (JSONObject) arrayObject;
                    }

                } else {
                    // Overwrite the current name fragment of the path with an
                    // empty JSON object. Discard any previous data there was
                    // in field "name".
                    JSONObject newJsonObject = newJSONObject();
                    // A scalar already stored under this name is replaced by an object so the path
                    // can continue. The earlier sample value is lost.
                    currentJsonObject.remove(name);
                    try {
                        currentJsonObject.put(name, newJsonObject);
                        currentJsonObject = newJsonObject;
                    } catch (JSONException e) {
                        // ignore
                    }
                }
            }
            // Only the first sub-structure is followed, so the nest is treated as a single chain
            // from root to leaf.
            if (current.getSubStructures() != null && current.getSubStructures().size() > 0) {
                current = (TemplateStructureElement) current.getSubStructures().get(0);
            } else {
                current = null;
            }
        }
        // When the path holds only special names, this is the object the walk started from or
        // jumped to.
        return currentJsonObject;
    }

    private String cleanName(String name) {
        if (name == null) {
            return null;
        }
        // Handle array names of the form "items[0]" by using "items"
        // to make this call actually work
        int sq = name.indexOf("[");
        if (sq != -1) {
            return name.substring(0, sq);
        }
        return name;
    }

    /**
     * The object being left is saved so pop can return to it.
     */
    private void push(final JSONObject next) {
        currentObjectLineage.push(currentJsonObject);
        currentJsonObject = next;
    }

    private JSONObject pop() {
        currentJsonObject = currentObjectLineage.pop();
        return currentJsonObject;
    }

    private static boolean isNestedUnderStepVariableField(
            final TemplateStructureElement element) {
        boolean isNestedUnderStepVariableField = false;

        TemplateStructureElement firstElement =
                getFirstElementOfNestedField(element);

        if (firstElement != null) {
            // Build up a test string from the name of the first element of
            // the nested field
            String nestedVariableName =
                    (element.isVariableGetField() ? "$" : "") + firstElement.getName();

            nestedVariableName = StringUtilities.trim(nestedVariableName);
            Matcher matcher =
                    PROPERTY_REPEATING_STEP_VARIABLE_PREFIX_REGEX.matcher(nestedVariableName);
            if (matcher.matches()) {
                isNestedUnderStepVariableField = true;
            }
        }

        return isNestedUnderStepVariableField;
    }

    private static boolean isStepVariableName(
            final TemplateStructureElement element) {

        String name = element.getName();
        name = StringUtilities.trim(name);

        Matcher matcher = PROPERTY_REPEATING_STEP_VARIABLE_PREFIX_REGEX.matcher(name);
        boolean matches = matcher.matches();
        if (!matches) {
            matcher = PROPERTY_REPEATING_STEP_VARIABLE_PREFIX_SANS_VARIABLE_REGEX.matcher(name);
            matches = matcher.matches();
            if (!matches) {
                return false;
            }
        }

        return true;
    }

    private static boolean isNestedUnderThisVariableField(
            final TemplateStructureElement element) {
        boolean isNestedUnderThisVariableField = false;

        TemplateStructureElement firstElement =
                getFirstElementOfNestedField(element);

        if (firstElement != null) {

            // this/current, and likewise top/root and parent below, are recognised at the nest
            // root only when that root is a variable get field whose name has no "$".
            if (firstElement.isVariableGetField()) {

                String nestedVariableName = firstElement.getName();

                if (nestedVariableName.equals(VARIABLE_THIS)
                        || nestedVariableName.equals(VARIABLE_CURRENT)) {
                    isNestedUnderThisVariableField = true;
                }
            }
        }

        return isNestedUnderThisVariableField;
    }

    private static boolean isThisVariableName(
            final TemplateStructureElement element) {

        String name = element.getName();

        boolean matches = name.equals("$this")
                || name.equals("$current")
                || name.equals(VARIABLE_THIS)
                || name.equals(VARIABLE_CURRENT);
        if (!matches) {
            return false;
        }
        return true;
    }

    private static boolean isNestedUnderTopVariableField(
            final TemplateStructureElement element) {
        boolean isNestedUnderTopVariableField = false;

        TemplateStructureElement firstElement =
                getFirstElementOfNestedField(element);

        if (firstElement != null) {

            if (firstElement.isVariableGetField()) {

                String nestedVariableName = firstElement.getName();

                if (nestedVariableName.equals(VARIABLE_TOP)
                        || nestedVariableName.equals(VARIABLE_ROOT)) {
                    isNestedUnderTopVariableField = true;
                }
            }
        }

        return isNestedUnderTopVariableField;
    }

    private static boolean isTopVariableName(
            final TemplateStructureElement element) {

        String name = element.getName();

        boolean matches = name.equals("$top")
                || name.equals("$root")
                || name.equals(VARIABLE_TOP)
                || name.equals(VARIABLE_ROOT);
        if (!matches) {
            return false;
        }
        return true;
    }

    private static boolean isNestedUnderParentVariableField(
            final TemplateStructureElement element) {
        boolean isNestedUnderParentVariableField = false;

        TemplateStructureElement firstElement =
                getFirstElementOfNestedField(element);

        if (firstElement != null) {
            if (firstElement.isVariableGetField()) {

                String nestedVariableName = firstElement.getName();

                if (nestedVariableName.equals(VARIABLE_PARENT)) {
                    isNestedUnderParentVariableField = true;
                }
            }
        }

        return isNestedUnderParentVariableField;
    }

    private static boolean isParentVariableName(
            final TemplateStructureElement element) {
        String name = element.getName();

        boolean matches = name.equals("$parent")
                || name.equals(VARIABLE_PARENT);
        if (!matches) {
            return false;
        }
        return true;
    }

    /**
     * Returns the first element of the nested path containing the given
     * element.
     *
     * @param element the element to examine
     * @return the root of the element's containing nest, or null if it is not
     * nested
     */
    private static TemplateStructureElement getFirstElementOfNestedField(
            final TemplateStructureElement element) {

        TemplateStructureElement firstElement = null;

        if (element.getContainingNest() != null) {

            firstElement =
                    element.getContainingNest().getRoot();
        }
        return firstElement;
    }

    // Base64 encoded dummy image
    private static final String getDummyImage() {
        return "iVBORw0KGgoAAAANSUhEUgAAAD8AAAA5CAIAAAAOZGSVAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsMAAA7DAcdvqGQAAAAadEVYdFNvZnR3YXJlAFBhaW50Lk5FVCB2My41LjEwMPRyoQAADj9JREFUaEPVmXdwVdUaxbGPdaxjr2NDsZdRrKMOo2PvY8U22CvSO48WIHTpEGmhJ/TeAiSAJCRApBkMEEhIQu+E8r3fOXufffY5t+TG9/5xj+Mg3uSuu87vW3vtfau1/DcvR329tmL/06CdNOogjTtKs87SPFladpXW3aRND2nXS9r/Jkl9pFM/Se4vXQdK90HSM0V6DZHeQ6XvcOmfKgNHyuDRkjJGhoyTYWkyYoKMnCijJsnYKTJumqTNkAkzZdJsmTJHps6TGQtkZobMXiRzM2V+lmQslYXLJHO5ZOXI0hXyR55kr5IVqyX3T1m5Rlavkz83yNoCWb9RNvwtBZskivr67aQh0pOkaSdHeosu0qqb/Ke7tO3pSu8tnfpK5/7SZYB0GyQ9Bkuv37X0fiNkQKoMGuVJHy/D0yXVlT4G6VNl/HRJnykTZ8lkpM+V6fMd6bMWypzFMi9LFixxpC/+Q7KyZckKWZYny1dKzirJzdfS89fLmr9knSd94+YI9fUxvr00SpImrvFIx3ikK+M79JaOfaQzxiMd4wc7xv82RPoMc6RjPNIx/vexMhTpaZLqGj96soxF+jRJn+FId4yfK9Nc45GO8fMwfolj/KI/JBPpGJ/rSHeMz5e8P2XVWkc6xq9zjf+r0JFeuCVCvWFGGW+Y0cZ7zGA8zPQIMjMgxEx6kJnpAWaU8YYZbXyQmZwgMxhvmPl7i2wqCqp3mGkfj5mOQWZ6uswo4w0zGB9gZnIVmHGMhxnXeMOMMt4wo40vks3bLPWJM+MMq8WMPaxIx3iYUcNqmGFYK2dmuWbGDKvNjBpWw8ymrbyl2FIPM86wWsxgfICZvkFmvGFVzPjD6jLjD6vFjGO8xQzGB5jJdphhWDUz3rBGZWbLNikq8dQrZjAe6cp4wwzGB5gZGI8ZZ1iRPkEz4xgPM67xhhllvGEG4yOZYVgDzBQEmdkqRcWybbun3mGmg2YmFPCKGWdYLWYY1sqZmRJkZk6AGWdYLWacYbWYYViRbgc80jHeMLO1RIqNejvgFTP+sFrMOMPqMXP06NEdO3YUFhZmZWWlpaX1798/KSmpdevWXbp0GTp06NKlS8vKymCGYU2cGcd4i5nIgIcZhhVmML6kzFMfixnHeJjpF2Bmz549ixYt+vXXXx955JEbb7zxtttue+65577++uvOnTv37t27V69efIy6deu+8sortWrVatCgwcqVKxnWADOZQWZyfGY2btyYkpKyfv16w4w/rC4zGI/04lLZXu6pj1UKNDNeKdi1a9fEiRNfeumlK6644o477mjTps3atWsPHTokMRbPJzs7++eff65Zs+a4ceP8gHelY3wkM7zsmmuu6dmzZ4gZZ1iRvk0zs71MSnd46mMFvF0K8KNevXqXXnrpnXfeyW/fvn378ePHkXjy5EkQmj179g8//FC9evXzzz+/WrVqp512Gq988cUX+/btu3//fj7GgAED3nzzzdzcXD/gXWb8UrBaDh8+3KFDh3PPPffLL7+MzoxrfEmplJZL2U5Pvc2MP6wuM6oUrFmzBjZQ9uqrry5fvryiokK5qxYfgIcwaNCgRo0affPNNz/99NP3339fu3Ztng+f5KyzzuIv161bx0/xv+BKD6vFjGN8vuzdu/fJJ5889dRThwwZEioFAWbKpGyH7NjlqY9kxi6S5eXlzZo1u+CCC+A7IyPjyJEjWrW3jh07VlBQMHz48IYNG37yySdvvfXWu++++8UXXzRv3nzq1KkMSYsWLdBUp04dfpaXfffdd6FSYIrkM888wytHjx4dCHiXGYYVZhhWmCnfKTt3e+rjMzNs2LBbbrnlwgsv5LGCgVKM31i1cOHCzz777PHHH2/VqhU5w+e0SwFmM7Ldu3f/8ccfAZo5wVqGZ8mSJQxDZCkgZ95++22e2KpVqwwzqhQYZhhWmMH4XXs89RgfYMYqkgcOHGjatOnZZ5/98MMPk4Zkwu7du3NycpDC23z88cd5eXl4X2mRRDGfgfHg+fAEZs6cmZycrJmxSgHE84h4lxAzzrBazGD87r2e+jhFcvXq1Yr4Bx54AGMaN2789NNP33TTTd9+++3WrVurWiTbt2/fp08fJoen16RJk/z8fCfgrSJJ4OIIkvbt22eXAs1MuWYG6Xv2eeptZkJFks2IUQP68847D3guueSSd955B791kfRKQeJFkkno2LEj8QJXL7/8MsNql4K2bdted911NWrU2LRpUxxmkL5vv6c+khlTCsgK9tFHH33sscc++uhDDz30wQcfCGf06NEQa8LgiOVKjLCXfA9i5TpMeTfb8Qum9u0YKh1zXTk7Ot9Pbz1qYx6xlsrzq0QWnnoGD+VXSQOLl8+7FGX5kFOddtnmlqsK+rHX0WBUtHvd3D7xy3D6r30ES6aIe1wR/pO8WTG6cDEO3NO7/kR1AbYhE3ZTXfrpNb/xdEiZQyJNgF0rYS3gSU1OhY1OnGx4fFYjY5sejUqOvWW4zyYZ3bZ7l8FG5T0XGNJ5l8JNyWpNGGDn+M0OqV+ZT5ePjJzbyAsFt0/UXEpt7R/iHJNAlMfi1bwsQAt+j0+c9j7ec4kxzpK4J8z4GZVXK+xwzwHoqlkXP4jQOdAP4smzu8sQOYEWpJ0+KK1rP3nDtxANAnssp1aq9mQCNyjPu2wv0BwXUKBiAfTTGRDyIc9NFe2YpNhjW8MVI3wqo+S2cnyEy4LQf/2+ToSe3Jqs6XhCOnL47G9Gs+0ceg3etJrOU0nUO0zJMUxfCiaKbuJbC2Bdyv/EYx/iqNbYEUo2Z+1gB4JsNcebCkBXVqLDAoTnq5J26k6iN7pgzTGzJRAvPo/2Wa1MU4cHVQBqD2ReQnjHRHohwIujiPYqH4NAkGYdnAqLaBMhwcqD4NA/CwtQdcVxEO0W8DkbzswsHEJeABY6kxkp8YiTnJvGdyJnFaGA96WDY7jI7Y5VYFevTxRF/3rD6acNrvjUF4/yA/VXfFs16iLGsqBHq9X6HBM74gM3ycwCD5/u+Td9Rbtz8y0KQkR+ncMhr+4UumyMXrmL+mYqqNhu6rs/KmyrQ8z0oH+pqzeaB5eANYUXJH4nDVzOwccozQ4I0CFzP2CpaCnKEjXrK3ewYkeFhzs5nPA7sqS7SN8lnAqRyBCrE5HjqzORxj+hKhPiDJKLuGlUpHCjoqDlhzgFnBDuIkJ3qLpJuQ7iOpCKR9DyX+HTtAntz8+tp0qiYZaWAV61MqkIc2wwLZAqxjX6CbXmUa6ZhEPZkDRJl0c4pYAn7RD0Z2WtEswn85mqSTbz6pJhTQGYEVRVC6ee2H53yBJjfZyGhqf8QLVfgrqFqD+DQ1aFKmGdWDwq/2DYx/Im9Sl/eoE5EpmR5ZWpAitFE3p2c0cBQZHUNqLDhnKfE3VcFxw7bqfDipdDIq6yQ27JMyO5NUXGdKQC+zFCoDJIoTTmdnyoyrXJJqfrGVBI4hTE1HNNmEG9nQ3PWuBB9XP+ATgM14XK9yG37twWJ3YfyQZMNkVixgMAp54Rsp5zYFTQ73sj4Q2IiEzRp/ZW96rmzKJ6L/SyTO8ODSjIQ4LNYGg9RsbkXZIdsE9/zzFDrj+YpEpbLGzDkaKhN8h7bxtlCO2Vo+z63SRIYKuG1R02LnKz4xC20gSiFNpshmIlmCymV4ozq/2lCAamo0tQrvMNv3Kb3kD4gxHaTu+F2ic7UBtF/iBTqgD+K7fgEisdOZCEMIdbsyUyqpoE0OjKhKvwHKiG1zFl0/5QkGBzP3RcOJfTHsKPn6G0RNHU6YE6+tNlRfqwlTHNGEG0/CASuaLmJ6a1sYzLOkgn8+xrE8eXF0wSa0hHbYuRlzJWZmO6EAJ8HqQMY4Tyeap6LwbhjzkERSTFjeOwSR+kAv9Qg4uxBd5lYm1lPhH4v1V9ZKp5bzB3Jb/pJnuEpA75qn8kZ5ns7s70k0mtzgQFZDeNn7Yd6o9ME5BLRWNAKRgkvdiZZtcQmSo+AHfdd6XlRFFJXebPOJ+Dy3kO3KMIV8LOAcaeKkJp3jvmWaXwm0HAIR0kwDA9NxQzi4BM8oSWIUEphH6qKNfW7eAaRDGHnyXZFDZ1zJVupPkxQDFnJgprMRCdFnrudiBeqt+ql+f3SVn6nRYVGFWcqsMWa85U/PYR+IuSYHPG8/HmCMjHpXB40K5EU/z7sgZrSQ9RKPFtdbJXhfySspEn2SjsG4JOI66dU/AxSPhqdk3m6V0uLmE7Ut+AWMrl1h//B2pKVqmZ5MQvKWcWDlAjnLELyUP9XMf4gnNqtLBoNXWgKB4YbAS5g/7aRq8fK1MK6kkO0qzTrK1TZrOhaD5CX8F3XSuUX3n5dkmORGtIVTzTXLFVoOG2ihFMHE4qAf5knhb23FjR5hZ8hSqVkTHu4nFRFEeJWmDx1nTGZdsPzLMS1+7VRtDQWNxpvVWS7H/lKaWA0Hn1t3dZiQVzTJ4q4bi+ao7QPA43TtY9ugzyKrzzvOZltLS+PvWH/GP2qS5zIEnWO5Y+J9bnOVdKDgAHcbLXr8j31R2Mu25vBUMhKCtWh3N71L9vLtDgzvcOOWZXIfQPnjKcOvYw8+Vz4ee6ZE7jB0BN1CkrUknF1I7z1k4O2kZvYsnuCudz1TUMrmm2NGCZ/WTTVXhpQoovuS0GZsnKyhWQ7bg+1tKJfKi3bYP8ONDdVhzj73ZNiiqYfZgZqmGPJmqXufmYO+NYIXYAG+V/34Z1pa9pfWJKVGjuaPvbwyEOj6KJS7oAAAAASUVORK5CYII=";
    }

    private static JSONObject newJSONObject() {
        JSONObject jo = new JSONObject();
        return jo;
    }

    private void processRSExpressionFields(final TemplateStructureElement element) {
        List<TemplateExpression> expressions =
                new ArrayList<TemplateExpression>();

        if (element instanceof RepeatingSectionElement) {
            RepeatingSectionElement rselement =
                    (RepeatingSectionElement) element;

            // Collect the expressions of the repeating section
            if (rselement.isGroupExpression()) {
                expressions.add(rselement.getGroupExpression());
            }

            if (rselement.isFilterExpression()) {
                expressions.add(rselement.getFilterExpression());
            }

            if (rselement.isArtificialArrayExpression()) {
                expressions.add(rselement.getArtificialArrayExpression());
            }

            if (rselement.isSortExpressions()) {
                expressions.addAll(Arrays.asList(rselement.getSortExpressions()));
            }
        }

        // Lookups are added in this order: group, filter, artificial array, then sort expressions.
        // Since the first value stored under a name wins, an earlier expression claims a shared
        // name. No ignoreKey filter is applied here, unlike in field().
        for (TemplateExpression expression : expressions) {
            if (expression.getDataLookups() != null
                    && expression.getDataLookups().length > 0) {
                // Add fields for any data lookups in an expression

                for (int i = 0; i < expression.getDataLookups().length; i++) {
                    addField(expression.getDataLookups()[i], null, i,
                            expression.getDataLookups());
                }
            }
        }
    }
}
