package com.lanrarix.template.population.openoffice;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.NonSteppingRangeIterator;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.RangeIteratorException;
import com.lanrarix.template.analysis.SimpleTemplateImage;
import com.lanrarix.template.analysis.SimpleTemplateRepeatableSection;
import com.lanrarix.template.analysis.StepNRangeIterator;
import com.lanrarix.template.analysis.SteppableRangeIterator;
import com.lanrarix.template.analysis.TemplateField;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.openoffice.FieldParser;
import com.lanrarix.template.analysis.openoffice.expression.LanrarixExpression;
import com.lanrarix.template.analysis.openoffice.expression.ExpressionFunctionException;
import com.lanrarix.template.analysis.sorting.SortDescription;
import com.lanrarix.template.population.RepeatingSectionGroups;
import com.lanrarix.template.population.openoffice.sort.RepeatingSectionSortComparator;
import com.lanrarix.template.population.openoffice.sort.RepeatingSectionSortFactory;
import com.lanrarix.template.population.render.DataProvisionMetaDataCollector;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.StringUtilities;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ContentStreamPopulator is used to refine its super class to add Open Office
 * specific behaviour
 */
public class ContentStreamPopulatorObfImpl extends ContentStreamPopulator {

	private static final String ċ = DMProperties.getString(
			"lanrarix.analyzer.repeating.variablePrefix", "$i");

	private static final char s = 'u';
	private static String b = "[\"\u201c\u201d]";

	private static final TemplateVariable A = new TemplateVariable("idx",
			false);
	private static final TemplateVariable C = new TemplateVariable(
			"itemidx", false);

	private static final boolean á;
	private static TemplateVariable[] ð;
	private static final String Ø;
	private static final char[] o;
	private static final char[] i;
	private final StreamTransferer ¤;
	private final TemplateIdentifier e;
	private final boolean z;

	/**
	 * Returns rangeIter unchanged unless the term is sorted, has at least one sort description and
	 * has two or more items. Otherwise it evaluates every sort key once per item, sorts the items
	 * by those values and returns an iterator over the item indexes in sorted order, stepped when
	 * the term sets a step size.
	 */
	private SteppableRangeIterator A(SteppableRangeIterator rangeIter,
			final ParsedField.NameTerm nt, final PopulationContext ctx)
			throws ExpressionFunctionException {
		final SortDescription[] sds = nt.getSorts();
		if (!nt.isSorted() || rangeIter.size() < 2 || sds == null
				|| sds.length == 0) {
			// if not sorting or nothing to step through
			return rangeIter;
		}
		SteppableRangeIterator originalRangeIter = rangeIter;
		String[] sortByList = new String[sds.length];
		@SuppressWarnings("unchecked")
		final Comparator<StringNode>[] sortComparators = new Comparator[sds.length];

		for (int i = 0; i < sds.length; i++) {
			SortDescription sd = sds[i];
			sortByList[i] = sd.getSortByExpression();
			// A blank sort expression fails the whole sort before any item is evaluated.
			if (StringUtilities.isNull(sortByList[i])) {
				throw new ExpressionFunctionException(
						"Invalid field/expression:" + sortByList[i]);
			}

			// Date format, locale and localized format may themselves be expressions. They are
			// evaluated once in the outer context, and a null result keeps the raw text.
			LanrarixExpression dsx = new LanrarixExpression(ctx, this);
			// parsing dates based on sort
			String dateFormat = sd.getDateInputFormat();
			String dateLocale = sd.getDateInputLocale();
			String dateLocalizedFormat = sd.getDateInputFormatLocalized();
			if (!StringUtilities.isNull(dateFormat)) {
				try {
					String s = dsx.evaluate(dateFormat);
					if (s != null) {
						dateFormat = s;
					}
				} catch (TemplateParseException e) {
					throw new ExpressionFunctionException(
							"Error parsing variable:" + dateFormat, e);
				}
			}
			if (!StringUtilities.isNull(dateLocale)) {
				try {
					String s = dsx.evaluate(dateLocale);
					if (s != null) {
						dateLocale = s;
					}
				} catch (TemplateParseException e) {
					throw new ExpressionFunctionException(
							"Error parsing variable:" + dateLocale, e);
				}
			}
			if (!StringUtilities.isNull(dateLocalizedFormat)) {
				try {
					String s = dsx.evaluate(dateLocalizedFormat);
					if (s != null) {
						dateLocalizedFormat = s;
					}
				} catch (TemplateParseException e) {
					throw new ExpressionFunctionException(
							"Error parsing variable:" + dateLocalizedFormat, e);
				}
			}

			// comparator for this sort description
			final RepeatingSectionSortComparator orderBy = RepeatingSectionSortFactory
					.getComparator(sd, dateFormat, dateLocale,
							dateLocalizedFormat);

			sortComparators[i] = new Comparator<StringNode>() {

				public int compare(StringNode s1, StringNode s2) {
					return orderBy.compare(s1.fieldValue, s2.fieldValue);
				}

			};
		}

		SimpleTemplateRepeatableSection rs = new SimpleTemplateRepeatableSection();
		ParsedField.MutableNameTerm mutableNT = new ParsedField.MutableNameTerm(nt);
		// Items are visited through a copy of the term with grouping turned off; nt itself is left
		// unchanged.
		mutableNT.setGrouped(false);

		MultiStringNode[] sortFields = new MultiStringNode[rangeIter.size()];
		// Per sort key, the number of items whose value came out null or empty.
		int[] noOfEmptySortFields = new int[sds.length];
		for (int i = 0; i < noOfEmptySortFields.length; i++) {
			noOfEmptySortFields[i] = 0;
		}

		int sourceArrayIdx = 0;
		while (rangeIter.hasNext()) {
			int i = rangeIter.next();
			// Each item gets its own section on the shared context, ended before the next item, so
			// "$" references resolve against that item.
			PopulationContext freshContext = ctx.startSection(rs, mutableNT, i);
			freshContext.setCurrentIndex(originalRangeIter);
			LanrarixExpression dsx = new LanrarixExpression(freshContext, this);

			StringNode[] multiStringNode = new StringNode[sds.length];
			for (int nodeIdx = 0; nodeIdx < multiStringNode.length; nodeIdx++) {
				String sortByExpression = sortByList[nodeIdx];
				String cleanedSortByExpression = sortByExpression.trim();
				String cleanedSortByExpressionValue = null;
				// An expression starting with "$" is first resolved as a variable, and the
				// resolved text is then used as the expression to evaluate.
				if (cleanedSortByExpression.startsWith("$")) {
					try {
						cleanedSortByExpressionValue = dsx.resolveVariable(
								sortByExpression, true);
					} catch (TemplateParseException e) {
						throw new ExpressionFunctionException(
								"Check field/expression value, cannot resolve variable:"
										+ sortByExpression, e);
					}
					cleanedSortByExpression = cleanedSortByExpressionValue;
				}
				// A literal has at least two characters, single quotes at both ends and no other
				// single quote. For example 'name' is evaluated as name, while 'a'b' has three
				// quotes and is evaluated as it stands.
				boolean isLiteral = cleanedSortByExpression != null
						&& cleanedSortByExpression.length() > 1
						&& (StringUtilities.isSingleQuote(cleanedSortByExpression.charAt(0))
								&& StringUtilities
										.isSingleQuote(cleanedSortByExpression
												.charAt(cleanedSortByExpression
														.length() - 1)) && (StringUtilities
								.countSingleQuote(cleanedSortByExpression) == 2));
				String sortFieldValue = null;
				try {
					if (isLiteral) {
						cleanedSortByExpression = cleanedSortByExpression
								.substring(1,
										cleanedSortByExpression.length() - 1);
					}
					if (StringUtilities.isEmpty(cleanedSortByExpression)) {
						sortFieldValue = null;
					} else {
						sortFieldValue = dsx.evaluate(cleanedSortByExpression);
					}
				} catch (TemplateParseException e) {
					throw new ExpressionFunctionException("Sort by "
							+ sortByList[nodeIdx] + " cannot sort by ["
							+ cleanedSortByExpression + "]", e);
				}

				// Null or empty values sort as the empty string, so the comparators never see a
				// null node value.
				if (StringUtilities.isNull(sortFieldValue)) {
					noOfEmptySortFields[nodeIdx] = noOfEmptySortFields[nodeIdx] + 1;
					multiStringNode[nodeIdx] = new StringNode("");
				} else {
					multiStringNode[nodeIdx] = new StringNode(sortFieldValue);
				}

			}
			// The item's original index is kept so the sorted order can be mapped back to
			// positions.
			sortFields[sourceArrayIdx] = new MultiStringNode(multiStringNode, i);
			sourceArrayIdx++;
			ctx.endSection(rs);
		}
		// Keys are compared in order and the first non-zero result wins, so later keys only break
		// ties. With keys (last, first), ("Lee","Ann") comes before ("Lee","Bo") only through the
		// second key.
		Comparator<MultiStringNode> comparator = new Comparator<MultiStringNode>() {
			public int compare(MultiStringNode o1, MultiStringNode o2) {
				int retVal = 0;
				for (int i = 0; i < o1.getStringNodes().length; i++) {
					if (retVal == 0) {
						retVal = sortComparators[i].compare(
								o1.getStringNodes()[i], o2.getStringNodes()[i]);
					}
				}
				return retVal;
			}
		};
		// Arrays.sort on objects is stable, so items with equal keys keep their original order.
		// Runtime failures from the comparators are rethrown with only their message.
		try {
			Arrays.sort(sortFields, comparator);
		} catch (RuntimeException e) {
			throw new ExpressionFunctionException("Sorting error:"
					+ e.getMessage());
		}

		// Each sorted item becomes a one-item range. For example, items 0,1,2 sorted as 2,0,1 give
		// [2,2],[0,0],[1,1].
		ParsedField.Range[] sortedRanges = new ParsedField.Range[rangeIter.size()];
		for (int x = 0; x < rangeIter.size(); x++) {
			int i = sortFields[x].getFieldPosition();
			sortedRanges[x] = new ParsedField.Range(i, i, false);
		}
		try {
			ParsedField.MultiRangeRangeIterator multiIter = new ParsedField.MultiRangeRangeIterator(
					rangeIter.size(), sortedRanges);
			SteppableRangeIterator sortedIter = null;
			// A step size of -1 means no stepping; any other value wraps the iterator with the
			// term's step size and direction.
			if (nt.getStepSize() != -1) {
				sortedIter = new StepNRangeIterator(multiIter,
						nt.getStepSize(), nt.getStepDown());
			} else {
				sortedIter = new NonSteppingRangeIterator(multiIter);
			}
			rangeIter = sortedIter;
		} catch (RangeIteratorException e) {
			throw new ExpressionFunctionException(
					"Problem creating iterator.", e);
		}
		return rangeIter;
	}

	/**
	 * Returns rangeIter unchanged when the term is not filtered or has no items. Otherwise it
	 * keeps, in their original order, only the items whose filter evaluates true, and returns null
	 * when none pass.
	 */
	private SteppableRangeIterator C(SteppableRangeIterator rangeIter,
			final ParsedField.NameTerm nt, final PopulationContext ctx)
			throws ExpressionFunctionException {
		if (!nt.isFiltered() || rangeIter.size() == 0) {
			// if not something to filter
			return rangeIter;
		}

		String filterExpression = nt.getFilterExpression();
		if (StringUtilities.isNull(filterExpression)) {
			throw new ExpressionFunctionException("Invalid expression:"
					+ filterExpression);
		}

		List<ParsedField.Range> filteredRanges = new ArrayList<ParsedField.Range>();

		SimpleTemplateRepeatableSection rs = new SimpleTemplateRepeatableSection();
		ParsedField.MutableNameTerm mutableNT = new ParsedField.MutableNameTerm(nt);
		mutableNT.setGrouped(false);
		while (rangeIter.hasNext()) {
			int i = rangeIter.next();
			PopulationContext freshContext = ctx.startSection(rs, mutableNT, i);
			freshContext.setCurrentIndex(rangeIter);
			LanrarixExpression dsx = new LanrarixExpression(freshContext, this);
			String filterExpressionEvaluated = filterExpression;
			if (filterExpression.startsWith("$")) {
				try {
					filterExpressionEvaluated = dsx.resolveVariable(
							filterExpression, true);
				} catch (TemplateParseException e) {
					throw new ExpressionFunctionException(
							"Check field/expression value, cannot resolve variable:"
									+ filterExpression, e);
				}
			}
			boolean isLiteral = filterExpressionEvaluated != null
					&& filterExpressionEvaluated.length() > 1
					&& (StringUtilities.isSingleQuote(filterExpressionEvaluated.charAt(0))
							&& StringUtilities
									.isSingleQuote(filterExpressionEvaluated
											.charAt(filterExpressionEvaluated
													.length() - 1)) && (StringUtilities
							.countSingleQuote(filterExpressionEvaluated) == 2));
			boolean isValueTrue = false;
			try {
				if (isLiteral) {
					filterExpressionEvaluated = filterExpressionEvaluated
							.substring(1, filterExpressionEvaluated.length() - 1);
				}
				// An empty expression, including '' once its quotes are removed, drops the item.
				if (StringUtilities.isEmpty(filterExpressionEvaluated)) {
					isValueTrue = false;
				} else {
					isValueTrue = dsx.evaluateBoolean(filterExpressionEvaluated);
				}
			} catch (TemplateParseException e) {
				throw new ExpressionFunctionException("Error evaluating expression:"
						+ filterExpressionEvaluated, e);
			} catch (NullPointerException e) {
				throw new ExpressionFunctionException(
						"Invalid expression:" + filterExpressionEvaluated, e);
			}
			// the resolved expression is kept for the following items
			filterExpression = filterExpressionEvaluated;

			if (isValueTrue) {
				filteredRanges.add(new ParsedField.Range(i, i, false));
			}
			ctx.endSection(rs);
		}

		ParsedField.Range[] fRanges = filteredRanges.toArray(new ParsedField.Range[filteredRanges.size()]);

		// Null, not an empty iterator, signals that no item matched; the section populator below
		// returns FALSE for a null iterator.
		if (filteredRanges.size() == 0) {
			rangeIter = null;
		} else {
			try {
				ParsedField.MultiRangeRangeIterator multiIter = new ParsedField.MultiRangeRangeIterator(
						filteredRanges.size(), fRanges);
				SteppableRangeIterator filteredIter = null;
				if (nt.getStepSize() != -1) {
					filteredIter = new StepNRangeIterator(multiIter,
							nt.getStepSize(), nt.getStepDown());
				} else {
					filteredIter = new NonSteppingRangeIterator(multiIter);
				}
				rangeIter = filteredIter;
			} catch (RangeIteratorException e) {
				throw new ExpressionFunctionException("Problem creating iterator.", e);
			}
		}
		return rangeIter;
	}

	/**
	 * Returns rangeIter unchanged when the term is not grouped or ctx already holds its groups.
	 * Otherwise it buckets item indexes by the evaluated group-by value, stores the groups in ctx
	 * and returns an iterator over group numbers instead of item indexes.
	 */
	private SteppableRangeIterator B(SteppableRangeIterator rangeIter,
			final ParsedField.NameTerm nt, final PopulationContext ctx)
			throws ExpressionFunctionException {
		if (!nt.isGrouped()) {
			// if not something to group
			return rangeIter;
		}

		// Existing groups for this term are reused, and rangeIter is returned without being
		// consumed.
		if (ctx.getGroupRangeIterator(nt) != null) {
			// no need to re-do a group
			return rangeIter;
		}

		String groupByExpression = nt.getGroupByExpression();
		if (StringUtilities.isNull(groupByExpression)) {
			throw new ExpressionFunctionException("Invalid expression:"
					+ groupByExpression);
		}

		List<String> groupFields = new ArrayList<String>();
		List<List<ParsedField.Range>> listOfRanges = new ArrayList<List<ParsedField.Range>>();

		SimpleTemplateRepeatableSection rs = new SimpleTemplateRepeatableSection();
		ParsedField.MutableNameTerm mutableNT = new ParsedField.MutableNameTerm(nt);
		mutableNT.setGrouped(false);
		while (rangeIter.hasNext()) {
			int i = rangeIter.next();
			PopulationContext freshContext = ctx.startSection(rs, mutableNT, i);
			freshContext.setCurrentIndex(rangeIter);
			LanrarixExpression dsx = new LanrarixExpression(freshContext, this);
			String groupByExpressionEvaluated = groupByExpression;
			if (groupByExpression.startsWith("$")) {
				try {
					groupByExpressionEvaluated = dsx.resolveVariable(
							groupByExpression, true);
				} catch (TemplateParseException e) {
					throw new ExpressionFunctionException(
							"Check field/expression value, cannot resolve variable:"
									+ groupByExpression, e);
				}
			}
			boolean isLiteral = groupByExpressionEvaluated != null
					&& groupByExpressionEvaluated.length() > 1
					&& (StringUtilities.isSingleQuote(groupByExpressionEvaluated.charAt(0))
							&& StringUtilities
									.isSingleQuote(groupByExpressionEvaluated
											.charAt(groupByExpressionEvaluated
													.length() - 1)) && (StringUtilities
							.countSingleQuote(groupByExpressionEvaluated) == 2));
			String groupFieldValue = null;
			try {
				if (isLiteral) {
					groupByExpressionEvaluated = groupByExpressionEvaluated
							.substring(1, groupByExpressionEvaluated.length() - 1);
				}
				if (StringUtilities.isEmpty(groupByExpressionEvaluated)) {
					groupFieldValue = null;
				} else {
					groupFieldValue = dsx.evaluate(groupByExpressionEvaluated);
				}
			} catch (TemplateParseException e) {
				throw new ExpressionFunctionException("Error evaluating expression:"
						+ groupByExpressionEvaluated, e);
			} catch (NullPointerException e) {
				throw new ExpressionFunctionException("Invalid expression:"
						+ groupByExpressionEvaluated, e);
			}
			// the resolved expression is kept for the following items
			groupByExpression = groupByExpressionEvaluated;

			// Groups are matched with equals in first-seen order, and null values form one group
			// of their own. For example, values A,B,A give A=[0,2] and B=[1].
			int groupsFound = groupFields.indexOf(groupFieldValue);

			if (groupsFound == -1) {
				groupFields.add(groupFieldValue);
				listOfRanges.add(new ArrayList<ParsedField.Range>());
				List<ParsedField.Range> list = listOfRanges.get(listOfRanges.size() - 1);
				list.add(new ParsedField.Range(i, i, false));
			} else {
				List<ParsedField.Range> list = listOfRanges.get(groupsFound);
				list.add(new ParsedField.Range(i, i, false));
			}
			ctx.endSection(rs);
		}

		// No groups can only mean there were no items; null then signals nothing to populate.
		if (groupFields.size() == 0) {
			rangeIter = null;
		} else {
			try {
				RepeatingSectionGroups.Group[] groupValues = new RepeatingSectionGroups.Group[groupFields.size()];
				for (int i = 0; i < groupValues.length; i++) {
					List<ParsedField.Range> l = listOfRanges.get(i);
					int s = l.size();
					ParsedField.Range[] arR = l.toArray(new ParsedField.Range[s]);
					ParsedField.MultiRangeRangeIterator multiIter = new ParsedField.MultiRangeRangeIterator(
							s, arR);
					groupValues[i] = new RepeatingSectionGroups.Group(groupFields.get(i), multiIter);
				}
				ctx.setGroups(nt, groupValues);
				// The returned iterator walks group positions, so 3 groups give 0,1,2; each
				// group's item ranges stay in ctx.
				ParsedField.SimpleStartToEndRangeIterator ssteri = new ParsedField.SimpleStartToEndRangeIterator(
						0, groupFields.size() - 1);
				SteppableRangeIterator groupedIter = null;
				if (nt.getStepSize() != -1) {
					groupedIter = new StepNRangeIterator(ssteri, nt
							.getStepSize(), nt.getStepDown());
				} else {
					groupedIter = new NonSteppingRangeIterator(ssteri);
				}
				rangeIter = groupedIter;
			} catch (RangeIteratorException e) {
				throw new ExpressionFunctionException(
						"Problem creating iterator.", e);
			}
		}
		return rangeIter;
	}

	/**
	 * One sort-key value for one item; the sort method above never builds it with null.
	 */
	static class StringNode {
		final String fieldValue;

		public StringNode(String fieldValue) {
			this.fieldValue = fieldValue;
		}
	}

	/**
	 * All sort-key values of one item, in sort-description order, plus the item's original index.
	 */
	static class MultiStringNode {
		private StringNode[] stringNodes;
		private int fieldPosition;

		public MultiStringNode(StringNode[] stringNodes, int fieldPosition) {
			this.stringNodes = stringNodes;
			this.fieldPosition = fieldPosition;
		}

		public StringNode[] getStringNodes() {
			return stringNodes;
		}

		public int getFieldPosition() {
			return fieldPosition;
		}

	}

	private interface _B {

		public Object A(TemplateSection section,
				PopulationContext ctx, ParsedField.NameTerm nt, SteppableRangeIterator iter,
				String value) throws IOException;
	}

	final _B ß = new _B() {

		public Object A(TemplateSection section, PopulationContext ctx,
				ParsedField.NameTerm nt, SteppableRangeIterator iter, String value)
				throws IOException {
			// With no term but a value, a literal term named "dynamic" carrying that value is
			// built so the image call always receives a term.
			if (nt == null && value != null) {
				nt = new ParsedField.MutableNameTerm("dynamic");
				((ParsedField.MutableNameTerm) nt).setLiteral(true, value);
				((ParsedField.MutableNameTerm) nt).setTerm("dynamic");
			}
			return ContentStreamPopulatorObfImpl.this.A(
					(SimpleTemplateImage) section, nt, ctx);
		}
	};

	final _B U = new _B() {

		public Object A(TemplateSection section, PopulationContext ctx,
				ParsedField.NameTerm nt, SteppableRangeIterator iter, String value)
				throws IOException {
			return ContentStreamPopulatorObfImpl.this.A((TemplateField) section, nt,
					ctx, value);
		}
	};

	private class _E implements _B {

		public _E() {
		}

		public Object A(TemplateSection section, PopulationContext ctx,
				ParsedField.NameTerm nt, SteppableRangeIterator rangeIter, String value)
				throws IOException {
			Boolean topPopulationStatus = Boolean.FALSE;

			// A null iterator, as returned by filtering or grouping with no result, means there is
			// nothing to populate.
			if (rangeIter == null) {
				// nothing to populate
				return topPopulationStatus;
			}

			ctx.setCurrentIndex(rangeIter);

			if (section.skipPreAndPostAmble()
					&& section.getPreAmbleEndIdx() > 0) {
				¤.skipTo(section.getPreAmbleEndIdx() + 1);
			}

			// Columns are 1-based here, so columnIdx 0 gives column 1. With step size 3, a row
			// fills variables with the configured prefix (default $i) numbered 1 to 3.
			int currentIterCol = rangeIter.columnIdx() + 1;
			int stepIterCol = rangeIter.stepSize();

			// At the first column every column variable of the row is set to null first. A final
			// partial row, such as 2 items with step 3, then leaves variable 3 null instead of
			// holding a value from the previous row.
			if (currentIterCol == 1) {
				for (int i = 1; i <= stepIterCol; i++) {
					String varRefNull = ċ + i + "=null";
					try {
						ParsedField pf = FieldParser.parse(varRefNull);
						PopulationContext subCtx = PopulationContext
								.cloneIt(ctx);
						ContentStreamPopulatorObfImpl.this.A(pf, ctx, subCtx, true, section);
						if (á) {
							for (int j = 0; j < ð.length; j++) {
								String innerFieldName = ð[j]
										.getName();
								ParsedField innerPf = FieldParser.parse("$"
										+ innerFieldName + i + "="
										+ ċ + i + "."
										+ '$' + innerFieldName);
								ContentStreamPopulatorObfImpl.this.A(innerPf, ctx, subCtx, true, section);
							}
						}
					} catch (TemplateParseException e) {
						String msg = "Internal Error - cannot set variable";
						B(msg, msg, e, new String[] { "Contact Lanrarix Support to have this error corrected" },
								section);
					}
				}
			}

			// The section body is output once per row, at the last column or when items run out.
			// Earlier columns only set their variable.
			boolean lastLoop = (currentIterCol == stepIterCol)
					|| (!rangeIter.hasNext());

			String varRef = ċ + currentIterCol;
			String varRefCurrent = varRef + "=" + Ø;
			try {
				ParsedField pf2 = FieldParser.parse(varRefCurrent);
				PopulationContext subCtx = PopulationContext.cloneIt(ctx);
				ContentStreamPopulatorObfImpl.this.A(pf2, ctx, subCtx, true, section);

				if (lastLoop) {
					// getVariable takes the name without its leading "$".
					PopulationContext toCtx = ctx.getVariable(
							varRef.startsWith("$") ? varRef.substring(1)
									: varRef).ctx;
					for (Map.Entry e : (Set<Map.Entry>) ctx
							.getTempVariables().entrySet()) {
						PopulationVariable pt = (PopulationVariable) e.getValue();
						if (pt.ctx != toCtx) {
							pt.ctx.addTempVariables(toCtx.getTempVariables());
						}
					}
				}

			} catch (TemplateParseException e) {
				String msg = "Internal Error - cannot set variable";
				B(msg, msg, e, new String[] { "Contact Lanrarix Support to have this error corrected" },
						section);
			}

			if (DataProvisionMetaDataCollector.hasFailed()) {
				B(section);
			} else if (lastLoop) {
				topPopulationStatus = ContentStreamPopulatorObfImpl.this.A(section.getSubSections(),
						ctx);
				// Temp variables are cleared after the body so the next row starts without them.
				ctx.clearTempVariables();
			} else {

				// A column that is not last emits none of the body and skips past the section end.
				¤.skipTo(section.getEndIndex() + 1);
			}

			if (section.skipPreAndPostAmble()
					&& section.getPostAmbleStartIdx() > 0) {
				¤.streamTo(section.getPostAmbleStartIdx());
				¤.skipTo(section.getEndIndex() + 1);
			} else {
				¤.streamTo(section.getEndIndex() + 1);
			}
			¤.restartSection();

			return topPopulationStatus;
		}

	}

	final public _B Ú = new _B() {

		public Object A(TemplateSection section, PopulationContext ctx,
				ParsedField.NameTerm nt, SteppableRangeIterator iter,
				String var) throws IOException {
			String resolvedValue;
			// A literal term returns before the failure check below. After that come variable
			// terms, then the given var, and last a lookup in ctx.
			if (nt != null && nt.isLiteral()) {
				return nt.getLiteral();
			} else if (nt != null && nt.isVariable()) {
				String field = "";
				if (section != null && section.getParsedFieldDetails() != null) {
					field = section.getParsedFieldDetails().getOriginalFieldText();
				}
				resolvedValue = ContentStreamPopulatorObfImpl.this.A(nt, ctx, field, section).value;
			} else if (var != null) {
				resolvedValue = var;
			} else {
				resolvedValue = ctx.getString(nt);
			}
			if (DataProvisionMetaDataCollector.hasFailed()) {
				B(section);
			}
			return resolvedValue;
		}
	};


}
