package com.lanrarix.template.population.openoffice;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.NonSteppingRangeIterator;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.RangeIteratorException;
import com.lanrarix.template.analysis.SimpleTemplateConditionalSection;
import com.lanrarix.template.analysis.SimpleTemplateSection;
import com.lanrarix.template.analysis.SimpleTemplateTableCell;
import com.lanrarix.template.analysis.SimpleTemplateTableRow;
import com.lanrarix.template.analysis.SteppableRangeIterator;
import com.lanrarix.template.analysis.TemplateField;
import com.lanrarix.template.analysis.TemplateListSection;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.openoffice.expression.LanrarixExpression;
import com.lanrarix.template.analysis.openoffice.expression.ExpressionFunctionException;
import com.lanrarix.template.population.DataProvisionNotFoundException;
import com.lanrarix.template.population.ReflectiveDataProvider;
import com.lanrarix.template.population.render.DataProvisionMetaDataCollector;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.DataProviderUtilities;
import com.lanrarix.util.StringUtilities;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ContentStreamPopulatorObfImpl extends ContentStreamPopulator
{
	private static final int a = DMProperties.getInt(
			"lanrarix.populator.depth.max", 100);

	private static final int Ê = DMProperties
			.getInt("lanrarix.populator.functions.arrays.maxLen", 10000);

	private static final char s = 'u';
	private static final TemplateVariable A = new TemplateVariable(
			"idx", false);
	private static final TemplateVariable C = new TemplateVariable(
			"itemidx", false);
	private static final TemplateVariable I = new TemplateVariable(
			"groupKey", false);

	private static final char[] o;
	private static final char[] i;

	private final TemplateIdentifier e;

	private interface _B
	{
		Object A(TemplateSection templateSection, PopulationContext ctx,
				ParsedField.NameTerm nameTerm, SteppableRangeIterator stepState,
				String defaultResult) throws IOException;
	}

	/**
	 * True if any field appears directly or inside nested list sections; other section types are
	 * not searched, and null gives false.
	 */
	private static boolean A(TemplateSection[] subSections)
	{
		boolean found = false;
		for (int i = 0; subSections != null && i < subSections.length; i++)
		{
			if (subSections[i] instanceof TemplateField)
			{
				found = true;
				break;
			}
			else if (subSections[i] instanceof TemplateListSection)
			{
				if (A(subSections[i].getSubSections()))
				{
					found = true;
					break;
				}
			}
		}
		return found;
	}

	/**
	 * Returns true only when the cell sits in a table row and every sibling on the chosen side
	 * (after it when forward, before it otherwise) is a conditional section for which B returns
	 * false. A side with no siblings gives true; a cell not found in the row gives false.
	 */
	private boolean A(SimpleTemplateTableCell myCell,
			PopulationContext context, boolean forward) throws IOException
	{
		boolean allFalse = false;
		if (myCell == null)
		{
			return false;
		}

		SimpleTemplateSection rowSection = myCell.getParentSection();
		if (rowSection instanceof SimpleTemplateConditionalSection)
		{
			// A cell may be wrapped in a conditional, so step up once more to reach the row.
			rowSection = rowSection.getParentSection();
		}

		if (rowSection != null && rowSection instanceof SimpleTemplateTableRow)
		{
			TemplateSection[] siblings = rowSection.getSubSections();
			allFalse = (myCell != null);
			int myIndex = -1;
			for (int i = 0; i < siblings.length; i++)
			{
				TemplateSection subsection = siblings[i];
				// do we have a conditional?
				if (subsection instanceof SimpleTemplateConditionalSection)
				{
					// A conditional sibling is unwrapped to its first subsection so a wrapped cell
					// can still match; an empty conditional matches nothing.
					subsection = (subsection.getSubSections() != null && subsection
							.getSubSections().length > 0) ? subsection
							.getSubSections()[0]
							: null;
				}

				if (subsection instanceof SimpleTemplateTableCell)
				{
					if (subsection == myCell)
					{
						myIndex = i;
					}
				}
			}

			if (myIndex != -1)
			{
				if (forward)
				{
					for (int i = myIndex + 1; allFalse && i < siblings.length; i++)
					{
						if (siblings[i] instanceof SimpleTemplateConditionalSection)
						{
							// The conditional itself, not its unwrapped cell, is tested.
							TemplateSection sibling = (SimpleTemplateConditionalSection) siblings[i];
							allFalse &= !B(sibling
									.getParsedFieldDetails(), context, sibling);
						}
						else
						{
							allFalse = false;
						}
					}
				}
				else
				{
					for (int i = 0; allFalse && i < myIndex; i++)
					{
						if (siblings[i] instanceof SimpleTemplateConditionalSection)
						{
							TemplateSection sibling = (SimpleTemplateConditionalSection) siblings[i];
							allFalse &= !B(sibling
									.getParsedFieldDetails(), context, sibling);
						}
						else
						{
							allFalse = false;
						}
					}
				}
			}
		}
		return allFalse;
	}

	/*
	 * Resolves the terms step by step and hands the final values to the
	 * given resolver.
	 */
	public Object A(final boolean stream,
			final TemplateSection section, final ParsedField.NameTerm[] terms,
			PopulationContext ctx, final _B valueResolver,
			int depth, String defaultValue) throws IOException
	{
		String fieldText = "??";
		if (section != null && section.getParsedFieldDetails() != null)
		{
			fieldText = section.getParsedFieldDetails().getOriginalFieldText();
		}

		// Variables can refer to each other, so each recursion adds one to depth and stops at the
		// configured maximum (default 100).
		if (depth >= a)
		{
			B(
					fieldText,
					"Recursed too deep.",
					null,
					new String[] {
							"Check that there is no variable loops defined at this point.",
							"Increase the property \"lanrarix.populator.depth.max\" from it's current value of "
									+ a }, section);
			return null;
		}

		if (terms == null || terms.length == 0)
		{
			// With no terms left, the resolver is called with no term, iterator or default.
			return valueResolver.A(section, ctx, null, null, null);
		}

		ParsedField.NameTerm term = terms[0];

		ParsedField.NameTerm[] tail = null;
		boolean single = terms.length == 1;

		// A lone null or '' term yields null or the empty string instead of a data lookup.
		if (single && term.getLookupName().equals("null"))
		{
			return null;
		}

		if (single && term.getLookupName().equals("''"))
		{
			return "";
		}

		if (!single)
		{
			tail = new ParsedField.NameTerm[terms.length - 1];
			System.arraycopy(terms, 1, tail, 0, terms.length - 1);
		}

		if (term.isVariable()) // If it's a variable, recurse but replace the
								// term with the variable value
		{
			PopulationVariable t = B(term, ctx, fieldText,

			section);
			if (t == null)
			{
				return null;
			}

			ParsedField.NameTerm[] var = null;
			if (t.expression != null)
			{
				// An expression variable passes its value as the default result, and any following
				// terms are not applied.
				return valueResolver.A(section, ctx, null, null,
						t.expressionValue);
			}

			else if (t.valueTerms != null && t.valueTerms.length != 0)
			{
				ParsedField.NameTerm lastValueTerm = t.valueTerms[t.valueTerms.length - 1];
				// A range on the variable and a range on its last term cannot both apply.
				if (term.getRange() != null && lastValueTerm.getRange() != null)
				{
					B(
							term.getFullTerm(),
							"Range over a range not supported.",
							null,
							new String[] {
									"Try using the variable $current instead",
									"Use a repeating section to step into part of the data first" },
							section);
					return null;
				}
				else if (t.valueTerms.length == 1 && t.valueTerms[0].isLiteral())
				{
					return valueResolver.A(section, ctx, t.valueTerms[0],
							null, defaultValue);
				}

				// For example, if $v holds a.b.c, then $v[0-2] becomes a.b.c[0-2].
				if (term.getRange() != null)
				{
					// OK we have a range that applies to a variable - so now
					// apply that range to the last element
					// of the variable and get on with the show
					ParsedField.MutableNameTerm newTerm = new ParsedField.MutableNameTerm(
							lastValueTerm);
					newTerm.setRange(term.getRange());

					// The array is cloned so the variable's stored terms keep their own last term.
					var = (ParsedField.NameTerm[]) t.valueTerms.clone();
					var[var.length - 1] = newTerm;
				}
				else
				{
					var = t.valueTerms;
				}

				int tailLength = (tail == null) ? 0 : tail.length;
				int varLength = (var == null) ? 0 : var.length;
				// Merge the value of the variable and the following terms
				ParsedField.NameTerm[] newTail = new ParsedField.NameTerm[tailLength + varLength];
				if (var != null)
				{
					System.arraycopy(var, 0, newTail, 0, varLength);
				}
				if (tail != null)
				{
					System.arraycopy(tail, 0, newTail, varLength, tailLength);
				}

				tail = newTail;

			}

			// With nothing left after the variable, its own term is resolved below in the
			// variable's context.
			if (tail == null || tail.length <= 0)
			{
				ctx = t.ctx;
			}
			else // tail.length > 0, the remaining terms are resolved in the
					// variable's context.
			{
				return A(stream, section, tail, t.ctx, valueResolver,
						depth + 1, defaultValue);
			}
		}

		ParsedField.RangeSpecifier ranges = term.getRange();
		String sizeResult = null;
		SteppableRangeIterator ranging = null;
		int sz = 0;
		if (single && ranges == null)
		{
			try
			{
				// When stream is false the count is fixed at 1 and the data provider is not asked.
				sz = stream ? (term.isArtificialRS() ? A(term, ctx) : ctx
						.getDataProviderCount(term)) : 1;
			}
			catch (ExpressionFunctionException ex)
			{
				B(fieldText, "Error in Artificial Array Directive:"
						+ ex.getMessage(), null, new String[] { "Correct the expression" }, section);
				return null;
			}

			// see if we found the data?
			if (DataProvisionMetaDataCollector.hasFailed())
			{
				B(section);
				return null;
			}

			// No data and no trailing size, isEmpty or indexOf call gives Boolean.FALSE here,
			// whereas the multi-term path returns null.
			if (sz < 1 && (tail == null || tail.length != 1 || !(
					DataProviderUtilities.isCallForSize(tail[0].getFullTerm())
							|| DataProviderUtilities
									.isCallForIsEmpty(tail[0].getFullTerm()) || DataProviderUtilities
                                                                        .isCallForIndexOf(tail[0].getFullTerm()) ) ) )
			{
				return Boolean.FALSE;
			}

			try
			{
				// An existing group iterator is reused without stepping, except when the term is
				// the groupKey variable.
				if (ctx.getGroupRangeIterator(term) != null
						&& !I.nameEquals(term.getLookupName()))
				{
					ranging = new NonSteppingRangeIterator(ctx
							.getGroupRangeIterator(term));
				}
				else
				{
					ranging = A(term, sz, ctx);
				}
			}
			catch (RangeIteratorException ex)
			{
				B(fieldText, ex.getMessage(), null, new String[] { "Make sure ranges are [low-high]" }, section);
				return null;
			}
		}
		else
		{
			try
			{
				sz = term.isArtificialRS() ? A(term, ctx) : ctx
						.getDataProviderCount(term);
			}
			catch (ExpressionFunctionException ex)
			{
				B(fieldText, "Error in Artificial Array Directive:"
						+ ex.getMessage(), null,
						new String[] { "Correct the expression" }, section);
				return null;
			}

			if (DataProvisionMetaDataCollector.hasFailed())
			{
				B(section);
				return null;
			}

			if (tail != null && tail.length == 1)
			{
				// Size and isEmpty report the group or filtered count rather than the raw data
				// count when a group or filter applies.
				int filterSz = sz;
				if (ctx.getGroupRangeIterator(term) != null)
				{
					filterSz = ctx.getGroupRangeIterator(term).size();
				}
				else if (term.isFiltered() || term.isGrouped()) // if no groups,
				// but filtered.
				{
					try
					{
						SteppableRangeIterator it = C(A(
								term, ctx.getDataProviderCount(term), ctx), term, ctx);
						if (it != null)
						{
							it = B(it, term, ctx);
						}
						filterSz = (it != null) ? it.size() : 0;
					}
					catch (RangeIteratorException ex)
					{
						B(fieldText, ex.getMessage(), null,
								new String[] { "Make sure ranges are [low-high]" }, section);
						return null;
					}
					catch (ExpressionFunctionException ex)
					{
						B(fieldText, "Error in expression:"
								+ ex.getMessage(), null,
								new String[] { "Correct the expression" }, section);
						return null;
					}
				}

				if (DataProviderUtilities.isCallForSize(tail[0].getFullTerm()))
				{
					sizeResult = Integer.toString(filterSz);
				}
				else if (DataProviderUtilities.isCallForIsEmpty(tail[0]
						.getFullTerm()))
				{
					sizeResult = Boolean.toString(filterSz == 0);
				} 
                                else if ( DataProviderUtilities
                                                .isCallForIndexOf( tail[0].getFullTerm() ) )
                                {                                        
                                        ctx.getString( term );
                                        // indexOf is handled here only when the value is null or a
                                        // String; other values fall through to the generic path
                                        // below.
                                        if ( DataProvisionMetaDataCollector.get().getValue() == null 
                                                        || DataProvisionMetaDataCollector.get().getValue() instanceof String )
                                        {

                                                String value = ctx.getString(term);
                                                
                                                if ( value == null )
                                                {
                                                        // A null value always returns null; B is called
                                                        // first only when a delegate class is set and
                                                        // lanrarix.populator.lookup.java.forgiving is false
                                                        // (it defaults to true).
                                                        if ( DataProvisionMetaDataCollector.get().getDelegateClass() != null 
                                                                        && ! DMProperties.getBoolean(
                                                                                        "lanrarix.populator.lookup.java.forgiving",
                                                                                        true ) )
                                                        {                                
                                                            B(fieldText, "Cannot get indexOf null for field " + fieldText, null, null, section);
                                                        }
                                                        return null;
                                                }
                                                
                                                String lookupString = null;
                                                try
                                                {
                                                        // The indexOf term is resolved against the string
                                                        // value itself, and that result becomes the default
                                                        // for resolving the tail again in the original
                                                        // context.
                                                        lookupString = (String)Ú.A(section, new PopulationContext(
                                                                ReflectiveDataProvider.getWrappedInstance(value)), tail[0], null, sizeResult);
                                                }
                                                catch (DataProvisionNotFoundException ex1)
                                                {
                                                        B(fieldText, "Unable to lookup data:"
                                                                        + ex1.getMessage(), ex1, null, section);
                                                        return null;
                                                }
                                                
                                                return A(stream, section, tail, ctx,
                                                                valueResolver, depth + 1, lookupString);
                                        }
                                        
                                                
                                }
			}

			// Size, isEmpty and indexOf calls still go ahead when sz is 0, so an empty list
			// reports 0 or true rather than nothing.
			if (sz < 1
					&& (tail == null || tail.length != 1 || !(DataProviderUtilities
							.isCallForSize(tail[0].getFullTerm())
							|| DataProviderUtilities.isCallForIsEmpty(tail[0]
									.getFullTerm()) || DataProviderUtilities
							.isCallForIndexOf(tail[0].getFullTerm()) )))
			{
				return null;
			}

			if (ranges == null)
			{
				Object t = DataProvisionMetaDataCollector.get().getValue();
				if (t == null
						&& (DataProviderUtilities.isCallForSize(tail[0]
								.getFullTerm()) || DataProviderUtilities
								.isCallForIsEmpty(tail[0].getFullTerm())))
				{
					// the value comes from the DataProvisionMetaDataCollector
					// so that calls to .size() of null get 0
					t = new ArrayList();
				}

				// Here ranges is null, so terms had more than one entry and tail is non-null.
				// Collections, arrays and maps are wrapped so the remaining terms, such as size,
				// run against the container itself.
				if (t instanceof Collection || t instanceof Object[]
						|| t instanceof Map)
				{
					// do the tail stuff
					PopulationContext collCtx = new PopulationContext(
							ReflectiveDataProvider.getInstance(t));
					return A(stream, section, tail, collCtx,
							valueResolver, depth + 1, sizeResult);
				}
			}

			try
			{
				if (ranges == null)
				{
					// With no range the term is read at index 0 only.
					ranging = new NonSteppingRangeIterator(
							new ParsedField.SimpleStartToEndRangeIterator(0, 0));
				}
				else
				{
					ranging = A(term, sz, ctx);
				}
			}
			catch (RangeIteratorException ex)
			{
				B(fieldText, ex.getMessage(), null,
						new String[] { "Make sure ranges are [low-high]" }, section);
				return null;
			}
		}

		SteppableRangeIterator stateIter = null;

		try
		{
			stateIter = C(
					A(ranging, term, ctx), term, ctx);
			if (stateIter == null)
			{
				return null;
			}
			stateIter = B(stateIter, term, ctx);
			if (stateIter == null)
			{
				return null;
			}
		}
		catch (ExpressionFunctionException ex)
		{
			B(fieldText, "Error in expression:" + ex.getMessage(), null,
					new String[] { "Correct the expression" }, section);
			return null;
		}

		Object result = null;
		// Temp variables set during one repeat are carried into the next repeat's section; an
		// iteration that ends with none clears the carried set.
		Map lastTempVariables = new HashMap();
		while (stateIter.hasNext())
		{
			int pos = stateIter.next();
			// Positions the range yields past the data count are skipped, so a range such as [0-9]
			// over three items only visits 0 to 2.
			if (pos < sz)
			{
				// More terms after this one, or an explicit range on a non-repeatable section,
				// start a section per position and recurse on the tail; otherwise the resolver
				// gets this term directly.
				if (!single || (ranges != null && (section == null || !section
						.isRepeatable())))
				{
					PopulationContext myContext = ctx.startSection(section,
							term, pos);
					myContext.setCurrentIndex(stateIter);
					result = A(stream, section, tail, myContext,
							valueResolver, depth + 1, defaultValue);
					// The context returned by endSection replaces ctx, so the next position starts
					// from it.
					ctx = myContext.endSection(section);
				}
				else
				{
					if (section != null && section.isRepeatable())
					{
						ctx = ctx.startSection(section, term, pos);
						ctx.addTempVariables(lastTempVariables);
						ctx.setCurrentIndex(stateIter);
					}

					result = valueResolver.A(section, ctx, term,
							stateIter, defaultValue);

					if (section != null && section.isRepeatable())
					{
						if (ctx.getTempVariables().isEmpty())
						{
							lastTempVariables.clear();
						}
						else
						{
							lastTempVariables.putAll(ctx.getTempVariables());
						}
						ctx = ctx.endSection(section);
					}
				}
			}
		}
		// With several positions, only the value from the last visited position is returned.
		return result;
	}

	private SteppableRangeIterator A(ParsedField.NameTerm term,
			int sz, PopulationContext ctx) throws RangeIteratorException
	{
		SteppableRangeIterator ranging = null;

		ParsedField.RangeSpecifier ranges = term.getRange();
		if (ranges != null && ranges.getRanges() != null
				&& ranges.getRanges().length == 1
				&& ranges.getRanges()[0].getExpression() != null)
		{
			String x = ranges.getRanges()[0].getExpression();

			LanrarixExpression expression = new LanrarixExpression(ctx, this);

			String output = null;
			try
			{
				output = expression.evaluate(x);
			}
			catch (TemplateParseException ex1)
			{
				throw new RangeIteratorException(
						"Error calculating range:" + x);

			}

			int outputValue;

			try
			{
				// intValue drops any fraction, so "2.7" selects index 2. A null output surfaces as
				// NullPointerException and is reported as a range error.
				outputValue = (new BigDecimal(output)).intValue();
			}
			catch (NumberFormatException e2)
			{
				throw new RangeIteratorException(
						"Invalid variable, cannot parse as an integer:"
								+ output);
			}
			catch (NullPointerException e2)
			{
				throw new RangeIteratorException(
						"Error calculating range:" + x);
			}

			ranging = new NonSteppingRangeIterator(
					new ParsedField.SpecificIndexesRangeIterator(new int[] { outputValue }));
		}
		else
		{
			ranging = term.getRangeIterator(sz);
		}
		return ranging;
	}

	private int A(ParsedField.NameTerm term, PopulationContext ctx)
			throws ExpressionFunctionException
	{

		 String value = term.getArtificialRSlength();

		// An artificial array directive is only allowed on a term that has no data of its own.
		if ((ctx.getDataProviderCount(term) != 0)) {
	            throw new ExpressionFunctionException("Field term \""+term.getFullTerm()+"\" contains data but is marked with array directive.");
	        }

		if (StringUtilities.isNull(value))
		{
			throw new ExpressionFunctionException(
					"Invalid field:" + value);
		}

		LanrarixExpression expression = new LanrarixExpression(ctx, this);
		String output;
		try
		{
			output = expression.evaluate(value);
		}
		catch (TemplateParseException ex1)
		{
			throw new ExpressionFunctionException(
					"Error parsing variable:" + value, ex1);

		}

		try
		{
			double d = (Double.parseDouble(output));
			// The size must lie between 0 and the configured maximum inclusive (default 10000); a
			// fraction is cut off, so "3.9" gives 3.
			if ( d < 0 || d > Ê  ) {
			    throw new ExpressionFunctionException(
                                            "Field term \""+term.getFullTerm()+"\" array directive invalid, array size supplied must be between 0 and "+Ê);

			}
			return (int) d;
		}
		catch (NumberFormatException e2)
		{
			throw new ExpressionFunctionException(
					"Invalid variable, cannot parse as a number:" + output, e2);
		}
		catch (NullPointerException e2)
		{
			throw new ExpressionFunctionException(
					"Invalid variable:" + value,e2);
		}

	}

}
