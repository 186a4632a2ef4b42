/*
 * Holds the parsed form of one template field: its fixed type and original text, plus name terms,
 * an expression, qualifiers, a variable name, barcode info and a paragraph-strip mode, which a
 * parser fills in through setters after construction. The nested types supply the parts of that
 * model: an enum-style registry of field types, a name-term model carrying range, step, sort,
 * filter and group settings, and iterators that turn range specifications into sequences of data
 * indexes. NameTerm.getRangeIterator joins these pieces. It picks a whole-collection iterator or a
 * MultiRangeRangeIterator built from MappedRangeIterators, then wraps the result in a stepping or
 * non-stepping iterator. Operator keeps a registry of unary and binary comparison operators, plus
 * a list of their symbols with the longest first. Two parsed fields are equal when their original
 * text matches.
 */
package com.lanrarix.template.analysis;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.barcode.BarcodeInfo;
import com.lanrarix.template.analysis.sorting.SortDescription;
import com.lanrarix.util.Equivalence;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An internal representation of a field that has been parsed. The details of
 * the field's contents, such as the variable names it contains, are available
 * from this implementation / the implementations of the inner classes
 */
public class ParsedField implements Serializable {

	/**
	 * Static, so it is not part of the serialized state; the FieldType and Operator constructors
	 * both log through it before throwing on a duplicate registration.
	 */
	private static final Logger LOG = LogManager.getLogger(ParsedField.class);

	/**
	 * Fixed at construction; every is... predicate below compares a FieldType constant against it.
	 */
	private final FieldType fieldType;
	/**
	 * The only value that equals and hashCode look at, so two fields with the same text count as
	 * equal whatever their type, terms or qualifiers.
	 */
	private final String originalFieldText;
	/**
	 * Equal to originalFieldText when the two-argument constructor is used; otherwise the caller
	 * supplies the text with its prefix already removed.
	 */
	private final String originalFieldTextSansPrefix;

	/**
	 * Stays null until setTerms is called; getLastTerm relies on this being either null or a
	 * non-empty array.
	 */
	private NameTerm[] terms;
	private Expression expression;

	private FieldQualifiers qualifiers;
	private String variableName;
	private BarcodeInfo barcodeInfo;

	/**
	 * Defaults to STRIP_NEVER, so isDataLookupStripParaIfBlank returns false until
	 * setStripParagraphMode supplies STRIP_IF_BLANK.
	 */
	private StripParagraphMode stripParagraphMode = StripParagraphMode.STRIP_NEVER;

	public ParsedField(final FieldType fieldType, final String fieldText) {
		// Passes the same text for both forms, so no prefix is treated as stripped.
		this(fieldType, fieldText, fieldText);
	}

	public ParsedField(final FieldType fieldType, final String fieldText, final String originalFieldTextSansPrefix) {
		this.fieldType = fieldType;
		this.originalFieldText = fieldText;
		this.originalFieldTextSansPrefix = originalFieldTextSansPrefix;
	}

	@Override
	public boolean equals(final Object obj) {
		// Only the original text is compared, which keeps equals consistent with hashCode below.
		if (obj instanceof ParsedField) {
			return Equivalence.equivalentObjects(this.originalFieldText, ((ParsedField) obj).originalFieldText);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// A null text hashes to 0; otherwise this is the String hash, matching the text-only
		// equality.
		return (this.originalFieldText == null) ? 0 : this.originalFieldText.hashCode();
	}

	public String getOriginalFieldText() {
		return this.originalFieldText;
	}

	public String getOriginalFieldTextSansPrefix() {
		return this.originalFieldTextSansPrefix;
	}

	public String getVariableName() {
		// Only GET_VARIABLE, SET_VARIABLE, DUMP_FIELD and DUMP_VERSIONS_FIELD carry a variable
		// name; every other type yields null.
		if (isVariableLookup() || isSetVariable() || isDumpField() || isDumpVersionsField()) {
			return this.variableName;
		} else {
			return null;
		}
	}

	public void setVariableName(final String variableName) throws TemplateParseException {
		// Uses the same four-type check as getVariableName, so a name can only be stored for types
		// that can later read it back.
		if (isVariableLookup() || isSetVariable() || isDumpField() || isDumpVersionsField()) {
			this.variableName = variableName;
		} else {
			// The parser gets a checked exception here instead of having the name silently
			// dropped.
			throw new TemplateParseException("Attempt to use a template variable name where not supported");
		}
	}

	public NameTerm[] getTerms() {
		// Returns the stored array itself, so changes a caller makes to it are seen by this field.
		return this.terms;
	}

	public NameTerm getLastTerm() {
		// Returns null when no terms have been set; an empty array would make the index -1 and
		// throw ArrayIndexOutOfBoundsException.
		return this.terms == null ? null : this.terms[this.terms.length - 1];
	}

	public void setTerms(final NameTerm[] terms) {
		this.terms = terms;
	}

	public Expression getExpression() {
		return this.expression;
	}

	public void setExpression(final Expression expression) {
		this.expression = expression;
	}

	/**
	 * Is this an expression field ?
	 */
	public boolean isExpression() {
		// Decided only by whether a non-null Expression was set; the field type is not consulted.
		return getExpression() != null;
	}

	public FieldType getFieldType() {
		return this.fieldType;
	}

	public boolean allowsMultiRanges() {
		// Delegates to the type, so a null field type throws NullPointerException here, unlike the
		// is... checks, which compare from the constant side and just return false.
		return this.fieldType.allowsMultiRanges();
	}

	public FieldQualifiers getQualifiers() {
		return this.qualifiers;
	}

	public void setQualifiers(final FieldQualifiers qualifiers) {
		this.qualifiers = qualifiers;
	}

	public boolean isRepeatingSectionStart() {
		// Calling equals on the constant keeps this null-safe when fieldType is null.
		return FieldType.REPEATING_SECTION_START.equals(this.fieldType);
	}

	public boolean isSectionEnd() {
		return FieldType.SECTION_END.equals(this.fieldType);
	}

	public boolean isConditionalSectionStart() {
		return FieldType.CONDITIONAL_SECTION_START.equals(this.fieldType);
	}

	public boolean isConditionalSectionElseConditionStart() {
		return FieldType.CONDITIONAL_SECTION_ELSECS_START.equals(this.fieldType);
	}

	public boolean isConditionalSectionElseStart() {
		return FieldType.CONDITIONAL_SECTION_ELSE_START.equals(this.fieldType);
	}

	public boolean isRepeatingTableRowStart() {
		return FieldType.REPEATING_TABLE_ROW_START.equals(this.fieldType);
	}

	public boolean isRepeatingOrConditionalTableRowEnd() {
		return FieldType.REPEATING_OR_CONDITIONAL_TABLE_ROW_END.equals(this.fieldType);
	}

	public boolean isConditionalTableRowStart() {
		return FieldType.CONDITIONAL_TABLE_ROW_START.equals(this.fieldType);
	}

	public boolean isConditionalColumn() {
		return FieldType.CONDITIONAL_COLUMN.equals(this.fieldType);
	}

	public boolean isSetVariable() {
		return FieldType.SET_VARIABLE.equals(this.fieldType);
	}

	public boolean isDataLookup() {
		return FieldType.GET_DATA.equals(this.fieldType);
	}

	public boolean isDataLookupStripParaIfBlank() {
		// Checks only the strip mode; it does not also require the field to be a GET_DATA lookup.
		return StripParagraphMode.STRIP_IF_BLANK.equals(this.stripParagraphMode);
	}

	public boolean isVariableLookup() {
		return FieldType.GET_VARIABLE.equals(this.fieldType);
	}

	public boolean isHyperlink() {
		return FieldType.HYPERLINK.equals(this.fieldType);
	}

	public boolean isTemplateRef() {
		return FieldType.TEMPLATE_REF.equals(this.fieldType);
	}

	public boolean isTemplateLookupRef() {
		return FieldType.TEMPLATE_LOOKUP_REF.equals(this.fieldType);
	}

	public boolean isTemplateLookupRefOp() {
		return FieldType.TEMPLATE_LOOKUP_REF_OPTIONAL.equals(this.fieldType);
	}

	public boolean isBreakField() {
		// True for all four break types: page and column, each with its plain and NotLast variant.
		return (isPageBreak() ||  isColumnBreak());
	}
	
	public boolean isPageBreak() {
		return FieldType.BREAK_PAGE.equals(this.fieldType)
			 || FieldType.BREAK_PAGE_NOT_LAST.equals(this.fieldType);
	}
	
	public boolean isColumnBreak() {
		return FieldType.BREAK_COLUMN.equals(this.fieldType) ||
		FieldType.BREAK_COLUMN_NOT_LAST.equals(this.fieldType);
	}
	
	public boolean isBreakFieldNotLast() {
		// Picks out only the NotLast variants of page and column breaks.
		return FieldType.BREAK_PAGE_NOT_LAST.equals(this.fieldType) ||
		FieldType.BREAK_COLUMN_NOT_LAST.equals(this.fieldType);
	}

	public boolean isOfNoInterest() {
		return FieldType.OF_NO_INTEREST.equals(this.fieldType);
	}

	public boolean isNoTableAlternating() {
		return FieldType.NO_TABLE_ROW_ALTERNATE.equals(this.fieldType);
	}

	public boolean isHtmlInjectLookupRef() {
		return FieldType.HTML_INJECT_LOOKUP_REF.equals(this.fieldType);
	}

	public boolean isBarcode() {
		return FieldType.BARCODE_FIELD.equals(this.fieldType);
	}

	public boolean isListContinue() {
		return FieldType.LIST_CONTINUE.equals(this.fieldType);
	}

	public boolean isListReset() {
		return FieldType.LIST_RESET.equals(this.fieldType);
	}

	public boolean isCoordinator() {
		return FieldType.COORDINATOR_FIELD.equals(this.fieldType);
	}

	public boolean isDumpField() {
		return FieldType.DUMP_FIELD.equals(this.fieldType);
	}

	public boolean isDumpVersionsField() {
		return FieldType.DUMP_VERSIONS_FIELD.equals(this.fieldType);
	}

	public boolean isFieldTextColourOverride() {
		return FieldType.FIELD_TEXT_COLOUR_OVERRIDE.equals(this.fieldType);
	}

	public BarcodeInfo getBarcodeInfo() {
		return this.barcodeInfo;
	}

	public void setBarcodeInfo(final BarcodeInfo barcodeInfo) {
		this.barcodeInfo = barcodeInfo;
	}

	public StripParagraphMode getStripParagraphMode() {
		return this.stripParagraphMode;
	}

	public void setStripParagraphMode(final StripParagraphMode stripParagraphMode) {
		this.stripParagraphMode = stripParagraphMode;
	}

	/**
	 * An enumeration of of fieldTypes
	 * 
	 */
	public static class FieldType implements Serializable {

		// ///////////////////////////////////////////////////////////////////
		// Static Helpers for a 'Java Enum Pattern'

		private static HashMap registry = new HashMap();

		/**
		 * Static initializers run in textual order, so registry already exists when each constant
		 * registers its name. A repeated name throws IllegalStateException during class
		 * initialization. A second argument of 1 marks the four types that allow multiple ranges:
		 * this one, SECTION_END, REPEATING_TABLE_ROW_START and
		 * REPEATING_OR_CONDITIONAL_TABLE_ROW_END.
		 */
		public static FieldType REPEATING_SECTION_START = new FieldType("rsTag", 1);
		public static FieldType CONDITIONAL_SECTION_START = new FieldType("csTag", 0);
		public static FieldType CONDITIONAL_SECTION_ELSECS_START = new FieldType("csEcsTag", 0);
		public static FieldType CONDITIONAL_SECTION_ELSE_START = new FieldType("csETag", 0);
		public static FieldType SECTION_END = new FieldType("esTag", 1);
		public static FieldType REPEATING_TABLE_ROW_START = new FieldType("rrTag", 1);

		public static FieldType CONDITIONAL_TABLE_ROW_START = new FieldType("crTag", 0);
		/**
		 * This fields merges behaviour - it ends repeating for both
		 * conditionals and repeating rows.
		 */
		public static FieldType REPEATING_OR_CONDITIONAL_TABLE_ROW_END = new FieldType("erTag", 1);

		public static FieldType CONDITIONAL_COLUMN = new FieldType("ccTag", 0);
		public static FieldType SET_VARIABLE = new FieldType("setVar", 0);
		public static FieldType GET_VARIABLE = new FieldType("getVar", 0);
		public static FieldType GET_DATA = new FieldType("dataLookup", 0);
		public static FieldType HYPERLINK = new FieldType("hyperlink", 0);
		public static FieldType TEMPLATE_REF = new FieldType("templateRef", 0);
		public static FieldType TEMPLATE_LOOKUP_REF = new FieldType("templateLookupRef", 0);
		public static FieldType TEMPLATE_LOOKUP_REF_OPTIONAL = new FieldType("templateLookupRefOp", 0);
		public static FieldType BREAK_PAGE = new FieldType("pageBreak", 0);
		public static FieldType BREAK_PAGE_NOT_LAST = new FieldType("pageBreakNotLast", 0);
		public static FieldType BREAK_COLUMN = new FieldType("columnBreak", 0);
		public static FieldType BREAK_COLUMN_NOT_LAST = new FieldType("columnBreakNotLast", 0);
		public static FieldType OF_NO_INTEREST = new FieldType("uninteresting", 0);
		public static FieldType NO_TABLE_ROW_ALTERNATE = new FieldType("noTableRowAlternate", 0);
		public static FieldType HTML_INJECT_LOOKUP_REF = new FieldType("HtmlInjectLookupRef", 0);
		public static FieldType EXPRESSION_FIELD = new FieldType("ExpressionField", 0);
		public static FieldType BARCODE_FIELD = new FieldType("barcode", 0);
		public static FieldType LIST_CONTINUE = new FieldType("listContinue", 0);
		public static FieldType LIST_RESET = new FieldType("listReset", 0);
		public static FieldType COORDINATOR_FIELD = new FieldType("coordinator", 0);
		public static FieldType DUMP_FIELD = new FieldType("dump", 0);
		public static FieldType DUMP_VERSIONS_FIELD = new FieldType("dumpVersions", 0);
		public static FieldType FIELD_TEXT_COLOUR_OVERRIDE = new FieldType("fieldTextColourOverride", 0);

		private final String name;
		private final int multiRanges;

		/**
		 * Private, so the constants above are the only instances built through here; each one
		 * claims its name in the shared registry.
		 */
		private FieldType(final String name, final int multiRanges) {
			this.name = name;
			this.multiRanges = multiRanges;

			// A new constant needs a name not already registered, or loading this class fails.
			if (registry.containsKey(name)) {
				final String msg = FieldType.class.getName() + " enum member already exists:" + name;
				LOG.error(msg);
				throw new IllegalStateException(msg);
			}
			registry.put(name, this);
		}

		public boolean allowsMultiRanges() {
			// Any positive value allows multiple ranges; 0 forbids them.
			return (this.multiRanges > 0);
		}

		@Override
		public boolean equals(final Object obj) {

			if (this == obj) {
				return true;
			}

			if (!(obj instanceof FieldType)) {
				return false;
			}

			// Compares by value rather than identity, so a deserialized copy, which is a distinct
			// object built without this constructor, still equals its constant.
			return Equivalence.equivalentObjects(this.name, ((FieldType) obj).name)
					&& (this.multiRanges == ((FieldType) obj).multiRanges);
		}

		@Override
		public int hashCode() {
			// Hashes the name only, which stays consistent with equals because equal types always
			// have equal names.
			return (this.name == null) ? 0 : this.name.hashCode();
		}

		public String getName() {
			return this.name;
		}
	}

	/**
	 * Used to capture additional fieldType-specific qualifiers, such as
	 * renderers.
	 */
	public static class FieldQualifiers implements Serializable {

		/**
		 * Renderer name and parameters are only ever set together, through setRenderer.
		 */
		private String rendererName;
		private String[] rendererParams;
		private String id;
		private String sectionOverride;

		public FieldQualifiers() {
			super();
		}

		public String getId() {
			return this.id;
		}

		public void setId(final String id) {
			this.id = id;
		}

		public String getRendererName() {
			return this.rendererName;
		}

		public String[] getRendererParams() {
			return this.rendererParams;
		}

		/**
		 * Stores the parameter array reference as given, without copying it.
		 */
		public void setRenderer(final String rendererName, final String[] rendererParams) {
			this.rendererName = rendererName;
			this.rendererParams = rendererParams;
		}

		public String getSectionOverride() {
			return this.sectionOverride;
		}

		/**
		 * Writes sectionOverride, the value returned by getSectionOverride.
		 */
		public void setSection(final String section) {
			this.sectionOverride = section;
		}
	}

	/**
	 * A version of the NameTerm that allows the structure to be changed after
	 * parsing - NOT IMMUTABLE.
	 */
	public static class MutableNameTerm extends NameTerm {

		/**
		 * Starts from the raw term text only; every other attribute keeps its NameTerm default.
		 */
		public MutableNameTerm(final String term) {
			super(term);
		}

		public MutableNameTerm(final NameTerm term) {
			// Goes through the NameTerm copy constructor, so the two array attributes are cloned
			// and the other references are shared with the source term.
			super(term);
		}

		// override visibility
		@Override
		public void setMethodName(final boolean aBoolean) {
			// Each override below only widens a protected NameTerm setter to public, so code
			// holding a MutableNameTerm can reshape the term after parsing.
			super.setMethodName(aBoolean);
		}

		// override visibility
		@Override
		public void setMethodParams(final String[] strings) {
			super.setMethodParams(strings);
		}

		// override visibility
		@Override
		public void setLiteral(final boolean aBoolean, final Object object) {
			super.setLiteral(aBoolean, object);
		}

		// override visibility
		@Override
		public void setRange(final RangeSpecifier rangeSpecifier) {
			super.setRange(rangeSpecifier);
		}

		// override visibility
		@Override
		public void setTerm(final String string) {
			super.setTerm(string);
		}

		// override visibility
		@Override
		public void setVariable(final boolean aBoolean) {
			super.setVariable(aBoolean);
		}

		@Override
		public void setVariableForgiving(final boolean aBoolean) {
			// Already public in NameTerm; this override just delegates.
			super.setVariableForgiving(aBoolean);
		}

		// override visibility
		@Override
		public void setStepSize(final int i) {
			super.setStepSize(i);
		}

		// override visibility
		@Override
		public void setStepDown(final boolean b) {
			super.setStepDown(b);
		}

		// override visibility
		@Override
		public void setArtificialRS(final boolean b) {
			super.setArtificialRS(b);
		}

		// override visibility
		@Override
		public void setArtificialRSlength(final String string) {
			super.setArtificialRSlength(string);
		}

		// override visibility
		@Override
		public void setSorted(final boolean aBoolean) {
			super.setSorted(aBoolean);
		}

		// override visibility
		@Override
		public void setSorts(final SortDescription[] sortDescriptions) {
			super.setSorts(sortDescriptions);
		}

		// override visibility
		@Override
		public void setFiltered(final boolean aBoolean) {
			super.setFiltered(aBoolean);
		}

		// override visibility
		@Override
		public void setFilterExpression(final String filterExpression) {
			super.setFilterExpression(filterExpression);
		}

		// override visibility
		@Override
		public void setGrouped(final boolean aBoolean) {
			super.setGrouped(aBoolean);
		}

		// override visibility
		@Override
		public void setGroupByExpression(final String groupByExpression) {
			super.setGroupByExpression(groupByExpression);
		}

		// override visibility
		@Override
		public void setGroupItems(final boolean aBoolean) {
			super.setGroupItems(aBoolean);
		}
	}

	/**
	 * <p>
	 * A term in a field name. A term is most likely a 'name' of a data item
	 * such as an object or a field.
	 * 
	 * <p>
	 * A Name term may either be a simple name, OR the name of a method to be
	 * invoked on the object, with an optional set of parameters.
	 * 
	 * Parameters are encoded as a string array
	 */
	public static class NameTerm implements Serializable {

		/**
		 * The raw term text; it is final, and setTerm changes lookupName instead.
		 */
		private final String fullTerm;
		private String lookupName;
		private boolean methodName;
		/**
		 * Parameters for a method-name term, stored as a string array.
		 */
		private String methodParams[];
		private boolean variable;
		private boolean variableForgiving;
		private RangeSpecifier range;
		private boolean literal;
		private Object literalValue;
		/**
		 * -1 means no stepping: getRangeIterator only wraps the iterator in StepNRangeIterator
		 * when the value differs from -1.
		 */
		private int stepSize = -1;
		private boolean stepDown;
		private boolean artificialRS;
		private String artificialRSLength;
		private boolean sorted;
		private SortDescription sorts[];
		private boolean filtered;
		private String filterExpression;
		private boolean grouped;
		private String groupByExpression;
		private boolean groupItems;

		public NameTerm(final String term) {
			this.fullTerm = term;
		}

		public NameTerm(final NameTerm term) {
			// Copies every attribute. The methodParams and sorts arrays are cloned shallowly, so
			// their elements, as well as range and literalValue, are shared with the source term.
			this.fullTerm = term.fullTerm;
			this.lookupName = term.lookupName;
			this.methodName = term.methodName;
			this.methodParams = (term.methodParams == null) ? null : (String[]) term.methodParams.clone();
			this.variable = term.variable;
			this.variableForgiving = term.variableForgiving;
			this.range = term.range;
			this.literal = term.literal;
			this.literalValue = term.literalValue;
			this.stepSize = term.stepSize;
			this.stepDown = term.stepDown;
			this.artificialRS = term.artificialRS;
			this.artificialRSLength = term.artificialRSLength;
			this.sorted = term.sorted;
			this.sorts = (term.sorts == null) ? null : (SortDescription[]) term.sorts.clone();
			this.filtered = term.filtered;
			this.filterExpression = term.filterExpression;
			this.grouped = term.grouped;
			this.groupByExpression = term.groupByExpression;
			this.groupItems = term.groupItems;
		}

		public boolean isMethodName() {
			return this.methodName;
		}

		protected void setMethodName(final boolean methodName) {
			this.methodName = methodName;
		}

		public String[] getMethodParams() {
			return this.methodParams;
		}

		protected void setMethodParams(final String[] methodParams) {
			this.methodParams = methodParams;
		}

		public boolean isLiteral() {
			return this.literal;
		}

		public Object getLiteral() {
			return this.literalValue;
		}

		protected void setLiteral(final boolean isLiteral, final Object literalValue) {
			// The flag and its value are set together, so a literal term always carries the value
			// given with it.
			this.literal = isLiteral;
			this.literalValue = literalValue;
		}

		public RangeSpecifier getRange() {
			return this.range;
		}

		protected void setRange(final RangeSpecifier range) {
			this.range = range;
		}

		public String getLookupName() {
			return this.lookupName;
		}

		protected void setTerm(final String term) {
			// Sets the lookup name; fullTerm keeps the text the term was built from.
			this.lookupName = term;
		}

		public String getFullTerm() {
			return this.fullTerm;
		}

		public SteppableRangeIterator getRangeIterator(final int maxRangeLimit) throws RangeIteratorException {

			RangeIterator rangeItr;
			// With no range, the iterator covers the whole collection: for maxRangeLimit 5 this
			// builds (0, 4) and yields 0 to 4. A maxRangeLimit of 0 builds (0, -1), and that
			// constructor throws RangeIteratorException.
			if (this.range == null) {
				rangeItr = new SimpleStartToEndRangeIterator(0, maxRangeLimit - 1);
			} else {
				// Each Range is mapped against maxRangeLimit, so negative offsets count back from
				// the collection size.
				rangeItr = new MultiRangeRangeIterator(maxRangeLimit, this.range.getRanges());
			}

			SteppableRangeIterator steppItr;
			// The -1 sentinel picks the plain wrapper; any other step size, with its direction
			// flag, goes to StepNRangeIterator.
			if (getStepSize() != -1) {
				steppItr = new StepNRangeIterator(rangeItr, getStepSize(), getStepDown());
			} else {
				steppItr = new NonSteppingRangeIterator(rangeItr);
			}

			return steppItr;
		}

		public boolean isVariable() {
			return this.variable;
		}

		protected void setVariable(final boolean variable) {
			this.variable = variable;
		}

		public boolean isVariableForgiving() {
			return this.variableForgiving;
		}

		public void setVariableForgiving(final boolean variableForgiving) {
			// Public here, unlike the other setters, so it can be changed without the
			// MutableNameTerm subclass.
			this.variableForgiving = variableForgiving;
		}

		protected void setStepSize(final int stepSize) {
			this.stepSize = stepSize;
		}

		protected void setStepDown(final boolean stepDown) {
			this.stepDown = stepDown;
		}

		public int getStepSize() {
			return this.stepSize;
		}

		public boolean getStepDown() {
			return this.stepDown;
		}

		public boolean isArtificialRS() {
			return this.artificialRS;
		}

		protected void setArtificialRS(final boolean artificialRS) {
			this.artificialRS = artificialRS;
		}

		public String getArtificialRSlength() {
			return this.artificialRSLength;
		}

		protected void setArtificialRSlength(final String artificialRSLength) {
			this.artificialRSLength = artificialRSLength;
		}

		public boolean isSorted() {
			return this.sorted;
		}

		protected void setSorted(final boolean sorted) {
			this.sorted = sorted;
		}

		public SortDescription[] getSorts() {
			return this.sorts;
		}

		protected void setSorts(final SortDescription[] sorts) {
			this.sorts = sorts;
		}

		public boolean isFiltered() {
			return this.filtered;
		}

		protected void setFiltered(final boolean filtered) {
			this.filtered = filtered;
		}

		public String getFilterExpression() {
			return this.filterExpression;
		}

		protected void setFilterExpression(final String filterExpression) {
			this.filterExpression = filterExpression;
		}

		public boolean isGrouped() {
			return this.grouped;
		}

		protected void setGrouped(final boolean grouped) {
			this.grouped = grouped;
		}

		public String getGroupByExpression() {
			return this.groupByExpression;
		}

		protected void setGroupByExpression(final String groupByExpression) {
			this.groupByExpression = groupByExpression;
		}

		public boolean isGroupItems() {
			return this.groupItems;
		}

		protected void setGroupItems(final boolean groupItems) {
			this.groupItems = groupItems;
		}
	}

	/**
	 * Specifies a range for an RS
	 */
	public static class RangeSpecifier implements Serializable {
		private String rangeString;
		private Range[] ranges;

		public RangeSpecifier(final String rangeString, final Range[] ranges) {
			this.rangeString = rangeString;
			this.ranges = ranges;
		}

		public String getRangeString() {
			return this.rangeString;
		}

		public Range[] getRanges() {
			return this.ranges;
		}

		public boolean isMultiValued() {
			// More than one range is always multi-valued; the loop only runs when there is at most
			// one range. An empty array gives false, and a null array throws NullPointerException.
			// Example: {Range(2,2)} gives false and {Range(0,3)} gives true.
			boolean multiValued = (this.ranges.length > 1);
			if (!multiValued) {
				for (int i = 0; (i < this.ranges.length) && !multiValued; i++) {
					if (this.ranges[i].isMultiValued()) {
						multiValued = true;
						break;
					}
				}
			}
			return multiValued;
		}
	}

	/**
	 * An offset range - either absolute values, or an expression
	 */
	public static class Range implements Serializable {
		private final int startIdx;
		private final int endIdx;
		private final boolean bestEffort;
		private final String expression;

		public Range(final int startIdx, final int endIdx, final boolean bestEffort) {
			this.startIdx = startIdx;
			this.endIdx = endIdx;
			this.bestEffort = bestEffort;
			this.expression = null;
		}

		public Range(final String expression) {
			// An expression range has both indexes set to -1, so isMultiValued is false for it.
			this.startIdx = -1;
			this.endIdx = -1;
			this.bestEffort = false;
			this.expression = expression;
		}

		public int getStartIdx() {
			return this.startIdx;
		}

		public int getEndIdx() {
			return this.endIdx;
		}

		public boolean isBestEffort() {
			return this.bestEffort;
		}

		public boolean isMultiValued() {
			// Uses the absolute span, so negative or reversed bounds also count. Range(-3,-1)
			// spans 2 and is multi-valued; Range(-1,-1) is not.
			return Math.abs(this.endIdx - this.startIdx) > 0;
		}

		public String getExpression() {
			return this.expression;
		}
	}

	/**
	 * This iterator will iterate over any number of discrete index values
	 * supplied an integer array
	 */
	public static class SpecificIndexesRangeIterator implements RangeIterator {

		private final int[] indexes;
		/**
		 * -1 means next has not been called yet; after that it indexes into indexes.
		 */
		private int position = -1;

		public SpecificIndexesRangeIterator(final int[] indexes) throws RangeIteratorException {
			this.indexes = indexes;
			// The array is assigned before this check, but a null or empty array still aborts
			// construction.
			if ((indexes == null) || (indexes.length == 0)) {
				throw new RangeIteratorException("Can't iterate over null or empty array");
			}
		}

		public boolean hasNext() {
			// Before the first next there is always an element, because the constructor rejects
			// empty arrays. Example {4,7,9}: next returns 4, 7 and 9 with rangeIndex 0, 1 and 2,
			// then hasNext is false.
			return (this.position == -1) || ((this.position != -1) && (this.position < (this.indexes.length - 1)));
		}

		public int next() throws NoSuchElementException {
			if (!hasNext()) {
				throw new NoSuchElementException("Attempt to read past end of iteration");
			}
			if (this.position == -1) {
				this.position = 0;
			} else {
				this.position++;
			}

			return dataIndex();
		}

		public int rangeIndex() throws NoSuchElementException {
			// Reading the position before the first next throws rather than returning -1.
			if (this.position == -1) {
				throw new NoSuchElementException("Iteration has not been started");
			}
			return this.position;
		}

		public int dataIndex() throws NoSuchElementException {
			if (this.position == -1) {
				throw new NoSuchElementException("Iteration has not been started");
			}
			return this.indexes[this.position];
		}

		public int size() {
			return this.indexes.length;
		}

		public void reset() {
			// Returns to the unstarted state, so the next call to next yields the first index
			// again.
			this.position = -1;
		}
	}

	/**
	 * Keeps the count of steps taken and the current data index together; both advance by one on
	 * each step, so dataIndex always equals startIndex plus rangeIndex.
	 */
	private static class IterationPosition {
		private int rangeIndex;
		private int dataIndex;

		public IterationPosition(final int rangeIndex, final int dataIndex) {
			this.rangeIndex = rangeIndex;
			this.dataIndex = dataIndex;
		}

		public void advance() {
			this.rangeIndex++;
			this.dataIndex++;
		}
	}

	/**
	 * Implementation of RangeIterator that iterates from absolute start
	 * position to absolute end position incrementing by one on each iteration.
	 * 
	 * Note: negative values will throw an exception in the constructor.
	 */
	public static class SimpleStartToEndRangeIterator implements RangeIterator {

		private final int startIndex;
		private final int endIndex;
		private IterationPosition position;

		public SimpleStartToEndRangeIterator(final int startIndex, final int endIndex) throws RangeIteratorException {
			this.startIndex = startIndex;
			this.endIndex = endIndex;
			this.position = null;

			// The backward check runs first, so (-1, -2) reports iterating backwards rather than a
			// negative start. Because end must be at least start, the range always has at least
			// one element.
			if (endIndex < startIndex) {
				throw new RangeIteratorException("Can't iterate backwards");
			}
			if (startIndex < 0) {
				throw new RangeIteratorException("Can't start from earlier than zero");
			}

		}

		public boolean hasNext() {
			// Example (2, 4): next yields 2, 3 and 4 with rangeIndex 0, 1 and 2; after 4 the data
			// index equals endIndex and hasNext turns false.
			return (this.position == null) || (this.position.dataIndex < this.endIndex);
		}

		public int next() throws NoSuchElementException {
			if (!hasNext()) {
				throw new NoSuchElementException("Attempt to read past end of iteration");
			}
			if (this.position == null) {
				// The first call creates the position at range index 0 and the data index
				// startIndex; later calls just advance it.
				this.position = new IterationPosition(0, this.startIndex);
			} else {
				this.position.advance();
			}

			return this.position.dataIndex;
		}

		public int rangeIndex() throws NoSuchElementException {
			if (this.position == null) {
				throw new NoSuchElementException("Iteration has not been started");
			}
			return this.position.rangeIndex;
		}

		public int dataIndex() throws NoSuchElementException {
			if (this.position == null) {
				throw new NoSuchElementException("Iteration has not been started");
			}
			return this.position.dataIndex;
		}

		public int size() {
			// Inclusive count: (2, 4) gives 3.
			return this.endIndex - this.startIndex + 1;
		}

		public void reset() {
			// Dropping the position makes the next call to next start again at startIndex.
			this.position = null;
		}
	}

	/**
	 * A Range Iterator, and also a range. This Iterator maps a ParsedField
	 * style "range" index range notation that may include negative offsets over
	 * a collection of objects. The start for a given range may be negative, in
	 * which case it is mapped relative to the collection size.
	 */
	public static class MappedRangeIterator extends SimpleStartToEndRangeIterator {

		public MappedRangeIterator(final int collectionSizeMax, final Range range) throws RangeIteratorException {
			// Both bounds are resolved before the superclass constructor runs, so its start and
			// order checks apply to the mapped values.
			super(getStart(collectionSizeMax, range), getEnd(collectionSizeMax, range));
		}

		private static int getStart(final int collectionSize, final Range range) {
			int start;
			if (range.getStartIdx() < 0) {
				// For a collection of 10, a start of -3 maps to 7.
				start = collectionSize + range.getStartIdx();
			} else {
				start = range.getStartIdx();
			}

			// Only best-effort ranges pull a start that is still negative up to 0. Without it,
			// Range(-12,3) on 10 items maps to -2, and the superclass constructor throws.
			if (range.bestEffort && (start < 0)) {
				start = 0;
			}

			return start;
		}

		private static int getEnd(final int collectionSize, final Range range) {
			if (range.getEndIdx() < 0) {
				// A negative end is mapped from the collection size even when the range is
				// best-effort: -1 on 10 items gives 9.
				return collectionSize + range.getEndIdx();
			} else if (range.bestEffort) {
				// A non-negative best-effort end is clamped to the last index: Range(2,15,true) on
				// 10 items ends at 9.
				return Math.min(range.getEndIdx(), collectionSize - 1);
			}

			// A non-negative end that is not best-effort is used unchanged, even if it lies beyond
			// the collection.
			return range.getEndIdx();
		}
	}

	/**
	 * An RangeIterator implementation that implements a series of discrete
	 * constant indexes as an array of iterators.
	 */
	public static class MultiRangeRangeIterator implements RangeIterator {

		private final MappedRangeIterator[] rangeIterators;
		/**
		 * Index of the active sub-iterator; -1 until the first next.
		 */
		protected int currentRange = -1;
		/**
		 * Counts positions across all sub-iterators together, from 0; it is what rangeIndex
		 * reports.
		 */
		protected int overarchingRangeIdx = -1;

		public MultiRangeRangeIterator(final int collectionSizeMax, final Range[] ranges) throws RangeIteratorException {
			// At least one Range is needed; each Range is also checked by its MappedRangeIterator,
			// so any invalid range aborts the whole construction.
			if ((ranges == null) || (ranges.length == 0)) {

				throw new RangeIteratorException("Can't create a range over a null or empty Range array");
			}

			this.rangeIterators = new MappedRangeIterator[ranges.length];
			for (int i = 0; i < ranges.length; i++) {
				this.rangeIterators[i] = new MappedRangeIterator(collectionSizeMax, ranges[i]);
			}
		}

		public boolean hasNext() {
			// True while the current sub-iterator has more or a later one exists. Each
			// sub-iterator holds at least one element, so moving on to the next range always
			// yields a value.
			return ((this.currentRange != -1) && this.rangeIterators[this.currentRange].hasNext())
					|| (this.currentRange < (this.rangeIterators.length - 1));
		}

		public int next() throws NoSuchElementException {
			if (!hasNext()) {
				throw new NoSuchElementException("Attempt to read past end of iteration");
			}
			if (this.currentRange == -1) {
				this.currentRange = 0;
				this.overarchingRangeIdx = 0;
			} else {
				this.overarchingRangeIdx++;
			}

			int nextVal;
			// Example: ranges [0..1] and [5..5] yield 0, 1 and 5 with rangeIndex 0, 1 and 2.
			if (this.rangeIterators[this.currentRange].hasNext()) {
				nextVal = this.rangeIterators[this.currentRange].next();
			} else if (this.currentRange < (this.rangeIterators.length - 1)) {
				this.currentRange++;

				nextVal = this.rangeIterators[this.currentRange].next();
			} else {
				throw new NoSuchElementException("Attempt to read past end of iteration");
			}

			return nextVal;
		}

		public int rangeIndex() throws NoSuchElementException {
			// Returns -1 before iteration starts instead of throwing like the other iterators.
			return this.overarchingRangeIdx;
		}

		public int dataIndex() throws NoSuchElementException {
			// Before the first next, currentRange is -1, so this indexes the array at -1 and
			// throws ArrayIndexOutOfBoundsException.
			return this.rangeIterators[this.currentRange].dataIndex();
		}

		public int size() {
			// Sums the sub-range sizes without removing overlaps: [0..2] and [1..3] give 6 and
			// yield 0, 1, 2, 1, 2, 3.
			int total = 0;
			for (int i = 0; i < this.rangeIterators.length; i++) {
				total += this.rangeIterators[i].size();
			}
			return total;
		}

		public void reset() {
			// Every sub-iterator is reset as well, so a later pass starts each range from its
			// beginning.
			this.currentRange = -1;
			this.overarchingRangeIdx = -1;

			if (this.rangeIterators != null) {
				final MappedRangeIterator[] iterators = this.rangeIterators;
				for (final MappedRangeIterator iter : iterators) {
					iter.reset();
				}
			}
		}
	}

	/**
	 * Models an expression.
	 */
	public static class Expression implements Serializable {

		/**
		 * The raw text the expression was parsed from.
		 */
		private String expressionString;
		/**
		 * One array of name terms per addTerms call, in the order they were added; it stays null
		 * until the first call.
		 */
		private NameTerm[][] terms;

		public String getExpressionString() {
			return this.expressionString;
		}

		/**
		 * Must not be constructed without a string value
		 * 
		 * @param expressionString
		 */
		public Expression(final String expressionString) {
			this.expressionString = expressionString;
		}

		/**
		 * Adds a set of terms to this expression.
		 * 
		 * @param terms
		 *            the set of terms to append
		 */
		public void addTerms(final NameTerm[] terms) {
			if (this.terms == null) {
				// The first call creates the outer array; each later call copies it into an array
				// one slot longer, so every append costs time in proportion to the number already
				// stored.
				this.terms = new NameTerm[][] { terms };
			} else {
				final NameTerm[][] newTerms = new NameTerm[this.terms.length + 1][];
				System.arraycopy(this.terms, 0, newTerms, 0, this.terms.length);
				newTerms[newTerms.length - 1] = terms;
				this.terms = newTerms;
			}
		}

		public NameTerm[][] getTerms() {
			// Returns the internal array, or null if no terms were ever added.
			return this.terms;
		}
	}

	/**
	 * Operators for use in expressions.
	 */
	public static abstract class Operator implements Serializable {

		// ///////////////////////////////////////////////////////////////////
		// Static Helpers for a 'Java Enum Pattern'

		private static HashMap operators = new HashMap();

		/**
		 * Filled by the static block below, which must run after every operator constant has
		 * registered itself.
		 */
		public static String[] SIZE_ORDERED_OPERATOR_NAME_LIST;
		public static Operator NOT = new Operator("!", 1) {

			@Override
			Object evaluate(final Object arg1) {
				if (arg1 instanceof Boolean) {
					// Negates a Boolean; a String is negated by its Boolean.valueOf result; any
					// other value, null included, gives TRUE.
					return Boolean.TRUE.equals(arg1) ? Boolean.FALSE : Boolean.TRUE;
				}
				if (arg1 instanceof String) {
					return (!Boolean.valueOf((String) arg1).booleanValue()) ? Boolean.TRUE : Boolean.FALSE;
				}
				return Boolean.TRUE;
			}
		};
		public static Operator TRUE = new Operator("TRUE", 1) {

			@Override
			Object evaluate(final Object arg1) {
				if (arg1 instanceof Boolean) {
					// Passes a Boolean through; a String goes through Boolean.valueOf; any other
					// value, null included, gives FALSE. So "yes" is FALSE here and TRUE under
					// NOT.
					return Boolean.TRUE.equals(arg1) ? Boolean.TRUE : Boolean.FALSE;
				}
				if (arg1 instanceof String) {
					return (Boolean.valueOf((String) arg1).booleanValue()) ? Boolean.TRUE : Boolean.FALSE;
				}
				return Boolean.FALSE;
			}
		};
		public static Operator EQUAL = new Operator("=", 2) {

			@Override
			Object evaluate(final Object arg1, final Object arg2) {
				// Equality is whatever Equivalence.equivalentObjects decides for the two operands.
				return (Equivalence.equivalentObjects(arg1, arg2)) ? Boolean.TRUE : Boolean.FALSE;
			}
		};
		public static Operator NOT_EQUAL = new Operator("!=", 2) {

			@Override
			Object evaluate(final Object arg1, final Object arg2) {
				return (Equivalence.equivalentObjects(arg1, arg2)) ? Boolean.FALSE : Boolean.TRUE;
			}
		};
		public static Operator LESS_THAN = new Operator("<", 2) {

			@Override
			Object evaluate(final Object arg1, final Object arg2) {
				// Any null operand makes the comparison false.
				if ((arg1 == null) || (arg2 == null)) {
					return Boolean.FALSE;
				}

				final boolean arg1IsNumber = arg1 instanceof Number;
				final boolean arg2IsNumber = arg2 instanceof Number;
				// Only when at least one operand is a Number is a numeric comparison tried.
				// Example: 5 against "10" compares 5.0 < 10.0, which is true, whereas the string
				// comparison of "5" and "10" would be false.
				if (!arg1IsNumber && !arg2IsNumber) {
					// neither is a number, string comparision
					return (arg1.toString().compareTo(arg2.toString()) < 0) ? Boolean.TRUE : Boolean.FALSE;
				}

				// one is a number, so the question is are they both
				// numerically parsable?
				try {
					final Number a1 = getNumber(arg1);
					final Number a2 = getNumber(arg2);
					// Numbers are compared as doubles, so a Long and a Double can be mixed.
					return (a1.doubleValue() < a2.doubleValue()) ? Boolean.TRUE : Boolean.FALSE;
				} catch (final NumberFormatException ex) {
					// not numerically parsable, do a string comparsion
					return (arg1.toString().compareTo(arg2.toString()) < 0) ? Boolean.TRUE : Boolean.FALSE;
				}
			}

			private Number getNumber(final Object arg) throws NumberFormatException {
				if (arg instanceof Number) {
					return (Number) arg;
				}
				final String sVal = arg.toString();
				// Text containing a dot is parsed as Double, anything else as Long; "abc" or "1e3"
				// throws NumberFormatException, and the caller then falls back to string
				// comparison.
				return (sVal.indexOf('.') != -1) ? (Number) Double.valueOf(sVal) : (Number) Long.valueOf(sVal);
			}
		};
		/**
		 * Follows the same null, string and numeric steps as LESS_THAN with the direction
		 * reversed.
		 */
		public static Operator GREATER_THAN = new Operator(">", 2) {

			@Override
			Object evaluate(final Object arg1, final Object arg2) {

				if ((arg1 == null) || (arg2 == null)) {
					return Boolean.FALSE;
				}

				final boolean arg1IsNumber = arg1 instanceof Number;
				final boolean arg2IsNumber = arg2 instanceof Number;
				if (!arg1IsNumber && !arg2IsNumber) {
					// neither is a number, string comparision
					return (arg1.toString().compareTo(arg2.toString()) > 0) ? Boolean.TRUE : Boolean.FALSE;
				}

				// one is a number, so the question is, are they both
				// numerically parsable?
				try {
					final Number a1 = getNumber(arg1);
					final Number a2 = getNumber(arg2);
					return (a1.doubleValue() > a2.doubleValue()) ? Boolean.TRUE : Boolean.FALSE;
				} catch (final NumberFormatException ex) {
					// not numerically parsable, do a string comparsion
					return (arg1.toString().compareTo(arg2.toString()) > 0) ? Boolean.TRUE : Boolean.FALSE;
				}
			}

			private Number getNumber(final Object arg) throws NumberFormatException {
				if (arg instanceof Number) {
					return (Number) arg;
				}
				final String sVal = arg.toString();
				// Same parsing rule as LESS_THAN's helper; each anonymous operator carries its own
				// copy.
				return (sVal.indexOf('.') != -1) ? (Number) Double.valueOf(sVal) : (Number) Long.valueOf(sVal);
			}
		};
		public static Operator LESS_THAN_OR_EQUAL = new Operator("<=", 2) {

			@Override
			Object evaluate(final Object arg1, final Object arg2) {
				// Two nulls count as equal here, so this gives TRUE where LESS_THAN and
				// GREATER_THAN would give FALSE.
				if ((arg1 == null) && (arg2 == null)) {
					return Boolean.TRUE;
				}
				if ((arg1 == null) || (arg2 == null)) {
					return Boolean.FALSE;
				}

				final boolean arg1IsNumber = arg1 instanceof Number;
				final boolean arg2IsNumber = arg2 instanceof Number;
				if (!arg1IsNumber && !arg2IsNumber) {
					// neither is a number, string comparision
					return (arg1.toString().compareTo(arg2.toString()) <= 0) ? Boolean.TRUE : Boolean.FALSE;
				}

				// one is a number, so the question is are they both
				// numerically parsable?
				try {
					final Number a1 = getNumber(arg1);
					final Number a2 = getNumber(arg2);
					return (a1.doubleValue() <= a2.doubleValue()) ? Boolean.TRUE : Boolean.FALSE;
				} catch (final NumberFormatException ex) {
					// not numerically parsable, do a string comparsion
					return (arg1.toString().compareTo(arg2.toString()) <= 0) ? Boolean.TRUE : Boolean.FALSE;
				}
			}

			private Number getNumber(final Object arg) throws NumberFormatException {
				if (arg instanceof Number) {
					return (Number) arg;
				}
				final String sVal = arg.toString();
				return (sVal.indexOf('.') != -1) ? (Number) Double.valueOf(sVal) : (Number) Long.valueOf(sVal);
			}
		};
		public static Operator GREATER_THAN_OR_EQUAL = new Operator(">=", 2) {

			@Override
			Object evaluate(final Object arg1, final Object arg2) {
				// As with LESS_THAN_OR_EQUAL, two nulls give TRUE and a single null gives FALSE.
				if ((arg1 == null) && (arg2 == null)) {
					return Boolean.TRUE;
				}
				if ((arg1 == null) || (arg2 == null)) {
					return Boolean.FALSE;
				}

				final boolean arg1IsNumber = arg1 instanceof Number;
				final boolean arg2IsNumber = arg2 instanceof Number;
				if (!arg1IsNumber && !arg2IsNumber) {
					// neither is a number, string comparision
					return (arg1.toString().compareTo(arg2.toString()) >= 0) ? Boolean.TRUE : Boolean.FALSE;
				}

				// one is a number, so the question is are they both
				// numerically parsable?

				final Number a1;
				try {
					// If either operand fails to parse, the catch falls back to string comparison,
					// as the other operators do.
					a1 = getNumber(arg1);
					final Number a2 = getNumber(arg2);
					return (a1.doubleValue() >= a2.doubleValue()) ? Boolean.TRUE : Boolean.FALSE;
				} catch (final NumberFormatException ex) {
					// not numerically parsable, do a string comparsion
					return (arg1.toString().compareTo(arg2.toString()) >= 0) ? Boolean.TRUE : Boolean.FALSE;
				}
			}

			private Number getNumber(final Object arg) throws NumberFormatException {
				if (arg instanceof Number) {
					return (Number) arg;
				}
				final String sVal = arg.toString();
				return (sVal.indexOf('.') != -1) ? (Number) Double.valueOf(sVal) : (Number) Long.valueOf(sVal);
			}
		};

		static {
			// now construct the size ordered list
			final ArrayList operators = new ArrayList();
			// Static initializers run in textual order, so only operator constants declared above
			// this block appear in the list. With the eight symbols registered, lengths run from 1
			// to 4.
			int maxLength = 0;
			int minLength = Integer.MAX_VALUE;
			final Iterator i = Operator.operators.keySet().iterator();
			while (i.hasNext()) {
				final String operator = (String) i.next();
				operators.add(operator);
				maxLength = (operator.length() > maxLength) ? operator.length() : maxLength;
				minLength = (operator.length() < minLength) ? operator.length() : minLength;
			}

			int index = 0;
			SIZE_ORDERED_OPERATOR_NAME_LIST = new String[operators.size()];
			// Longest symbols come first, so a caller testing them in order matches "<=" before
			// "<"; here that is "TRUE", then the two-character symbols, then the one-character
			// ones. Within one length the order follows HashMap iteration and is not defined.
			// Every symbol length lies between min and max, so each one fills exactly one slot.
			for (int length = maxLength; length >= minLength; length--) {
				final Iterator j = operators.iterator();
				while (j.hasNext()) {
					final String operator = (String) j.next();
					if (operator.length() == length) {
						SIZE_ORDERED_OPERATOR_NAME_LIST[index++] = operator;
					}
				}
			}
		}

		private final String symbol;
		private final int arity;

		/**
		 * Private, so only the anonymous constants above can create operators, each claiming its
		 * symbol in the shared map.
		 */
		private Operator(final String symbol, final int arity) {
			this.symbol = symbol;
			this.arity = arity;

			if (Operator.operators.containsKey(symbol)) {
				final String msg = FieldType.class.getName() + " enum member already exists:" + symbol;
				LOG.error(msg);
				throw new IllegalStateException(msg);
			}

			Operator.operators.put(symbol, this);
		}

		/**
		 * 
		 * @return A list of the operators in Size manner, largest get tested
		 *         first, from largest to smallest.
		 */
		public String[] getSizeOrderedOperators() {
			// Returns the shared static array itself, so any change a caller makes is seen by all
			// users.
			return Operator.SIZE_ORDERED_OPERATOR_NAME_LIST;
		}

		// Static Factory
		public static Operator getOperator(final String symbol) {
			// An unknown symbol throws IllegalArgumentException rather than returning null.
			final Operator op = (Operator) Operator.operators.get(symbol);
			if (op == null) {
				throw new IllegalArgumentException("Operator :\"" + symbol + "\" does not exist");
			}
			return op;
		}

		public Object compute(final Object arg) {
			// Arity picks the evaluate overload; calling a binary operator with one argument
			// throws instead of reaching the default.
			if (this.arity == 1) {
				return evaluate(arg);
			} else {
				throw new IllegalArgumentException("Cannot compute operator \"" + this.symbol
						+ "\" with only one argument");
			}
		}

		public Object compute(final Object arg1, final Object arg2) {
			// The two-argument form only accepts binary operators.
			if (this.arity == 2) {
				return evaluate(arg1, arg2);
			} else {
				throw new IllegalArgumentException("Cannot compute operator \"" + this.symbol
						+ "\" with two arguments");
			}
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}

			if (!(obj instanceof Operator)) {
				return false;
			}
			// Symbols are unique within the registry, so comparing by symbol also matches
			// operators that are not the same object.
			return this.symbol.equals(((Operator) obj).symbol);
		}

		@Override
		public String toString() {
			return this.symbol;
		}

		// Template methods

		Object evaluate(final Object arg1) {
			// Each constant overrides only the overload matching its arity, and compute routes
			// calls by arity, so these defaults return null only for an operator that does not
			// override its own overload.
			return null;
		}

		Object evaluate(final Object arg1, final Object arg2) {
			return null;
		}
	}

	/**
	 * Defines how paragraphs get stripped/deleted if they end up blank from a
	 * data lookup.
	 */
	public static class StripParagraphMode implements Serializable {

		/**
		 * The only two instances; the constructor is private.
		 */
		public static StripParagraphMode STRIP_NEVER = new StripParagraphMode("STRIP_NEVER");
		public static StripParagraphMode STRIP_IF_BLANK = new StripParagraphMode("STRIP_IF_BLANK");
		private final String name;

		private StripParagraphMode(final String name) {
			this.name = name;
		}

		public boolean stripPossible() {
			// if not 'never', then it is possible, no others possible
			return STRIP_IF_BLANK.equals(this);
		}

		@Override
		public int hashCode() {
			// Based on the name alone, which keeps it consistent with equals.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			// Requires the exact same class and the same name, so a deserialized copy still equals
			// its constant.
			if (getClass() != obj.getClass()) {
				return false;
			}
			final StripParagraphMode other = (StripParagraphMode) obj;
			if (this.name == null) {
				if (other.name != null) {
					return false;
				}
			} else if (!this.name.equals(other.name)) {
				return false;
			}
			return true;
		}
	}
}
