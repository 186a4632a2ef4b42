/*
 * Holds the state of one template section during population, as a chain of contexts in which each
 * child links to the context that created it. startSection builds a child bound to a data provider
 * found through the section's name term, and endSection hands back the parent, so the two calls
 * must be paired. The string, boolean, image, count and nested-provider lookups all work the same
 * way: each records the name term in DataProvisionMetaDataCollector and asks the current provider.
 * On failure it logs, reports to the collector, and for not-found errors adds "Did you mean"
 * suggestions taken from the dotted name. Variables and repeating-group state are kept in
 * per-context maps, and variable lookups search up the parent chain.
 */
package com.lanrarix.template.population.openoffice;

import com.lanrarix.template.analysis.ParsedField.NameTerm;
import com.lanrarix.template.analysis.RangeIterator;
import com.lanrarix.template.analysis.SimpleTemplateImage;
import com.lanrarix.template.analysis.SimpleTemplateRepeatableSection;
import com.lanrarix.template.analysis.SteppableRangeIterator;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.barcode.BarcodeException;
import com.lanrarix.template.analysis.barcode.BarcodeGenerator;
import com.lanrarix.template.analysis.barcode.BarcodeGeneratorFactory;
import com.lanrarix.template.analysis.barcode.BarcodeInfo;
import com.lanrarix.template.analysis.barcode.BarcodeInfoFactory;
import com.lanrarix.template.analysis.barcode.BarcodeType;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.template.population.DataProvisionFetchException;
import com.lanrarix.template.population.DataProvisionNotFoundException;
import com.lanrarix.template.population.ImageSupplier;
import com.lanrarix.template.population.ImageSupplier.ImageSupplierException;
import com.lanrarix.template.population.ImageSupplierInfo;
import com.lanrarix.template.population.RepeatingSectionGroups;
import com.lanrarix.template.population.RepeatingSectionGroups.Group;
import com.lanrarix.template.population.render.DataProvisionMetaDataCollector;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.Equivalence;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Context for population - tracks the current section
 * 
 * @remark ALWAYS ADD FIELDS TO clone() METHOD!!!!
 */
public class PopulationContext implements Cloneable {

	/**
	 * Position of the current item within a repeating range. rowNumber is 1-based because
	 * setCurrentIndex stores rowIdx()+1, so rowNumber 3 with rowCount 3 is the last row and an odd
	 * row.
	 */
	public static class PopulationIndex implements Cloneable {
		/**
		 * A plain shallow copy gives an independent index, because every field is an int.
		 */
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

		private int rangeIndex;
		private int dataIndex;
		private int rowNumber;
		private int rowCount;
		private int size;

		public void setIndexes(int rangeIndex, int dataIndex, int rowNumber,
				int rowCount, int size) {
			this.rangeIndex = rangeIndex;
			this.dataIndex = dataIndex;
			this.rowNumber = rowNumber;
			this.rowCount = rowCount;
			this.size = size;
		}

		public int getSize() {
			return size;
		}

		/**
		 * Because rows are 1-based, the first row (1) counts as odd and the second (2) as even.
		 */
		public boolean isEvenRow() {
			return rowNumber % 2 == 0;
		}

		public boolean isOnlyRow() {
			return rowCount == 1;
		}

		public boolean isFirstRow() {
			return rowNumber == 1;
		}

		public boolean isLastRow() {
			return rowNumber == rowCount;
		}

		public int getRowNumber() {
			return rowNumber;
		}

		public int getRowCount() {
			return rowCount;
		}

		/**
		 * Retrieves the index of the current item within the item list
		 */
		public int getDataIndex() {
			return dataIndex;
		}

		/**
		 * Retrieves the index of the current range
		 */
		public int getRangeIndex(){
			return rangeIndex;
		}
	}

	private static final Logger LOG = LogManager
			.getLogger(PopulationContext.class);
	/**
	 * Read once when the class loads, defaulting to true. It only controls the LOG.error calls;
	 * failures are reported to the collector whether or not it is set.
	 */
	private static final boolean LOG_ERRORS = DMProperties.getBoolean(
			"lanrarix.populator.error.delegate.logErrors", true);

	/**
	 * The context that was current when startSection created this one; it is null at the root and
	 * is what endSection returns.
	 */
	private PopulationContext parentContext;
	/**
	 * The lookup name of the term that opened this section, or the parent's name when that term
	 * had none.
	 */
	private String lookupName;
	private TemplateSection section;
	private DataProvider dataProvider;

	/**
	 * Each context owns its own index, which setCurrentIndex overwrites in place; clone copies it
	 * so that stepping a clone does not move the original.
	 */
	private PopulationIndex repeatingIndex = new PopulationIndex();
	/**
	 * May stay null until setVariable creates it. Children made by startSection start with null,
	 * and clones share this map by reference.
	 */
	protected Map populationVariables;
	/**
	 * The keys of populationVariables that were set as temporary in this context; it is null until
	 * the first temporary variable is set.
	 */
	private Set tempVariableNames;
	/**
	 * Maps NameTerm.getFullTerm() to that term's groups and current group index; it is null until
	 * setGroups is first called.
	 */
	private Map<String, RepeatingSectionGroups> groupsByTerm;

	public PopulationContext(DataProvider aDataProvider) {
		this(aDataProvider, null);
	}

	public PopulationContext(DataProvider aDataProvider,
			Map somePopulationVariables) {
		super();
		this.dataProvider = aDataProvider;
		this.populationVariables = somePopulationVariables;
	}

	// create a clone of a context, but clone the indexes, not just pointers
	static PopulationContext cloneIt(PopulationContext original) {
		try {
			return (PopulationContext) original.clone();
		} catch (CloneNotSupportedException e) {
			LOG.error("Unexpected", e);
			return null;
		}
	}

	/**
	 * The parent chain is cloned recursively and every repeating index is copied, so index changes
	 * in the clone leave the originals untouched. Variable maps, temp names, section, provider and
	 * groups stay shared references, so setVariable on a clone changes the original's existing
	 * map.
	 */
	protected Object clone() throws CloneNotSupportedException {
		PopulationContext theClone = (PopulationContext) super.clone();
		if (this.parentContext != null)
			theClone.parentContext = (PopulationContext) this.parentContext
					.clone();

		if (this.repeatingIndex != null)
			theClone.repeatingIndex = (PopulationIndex) this.repeatingIndex
					.clone();

		theClone.populationVariables = this.populationVariables;
		theClone.tempVariableNames = this.tempVariableNames;
		theClone.lookupName = this.lookupName;
		theClone.section = this.section;
		theClone.dataProvider = this.dataProvider;
		theClone.groupsByTerm = this.groupsByTerm;
		return theClone;
	}

	public PopulationContext getParentContext() {
		return parentContext;
	}

	/**
	 * Returns the data index from the iterator, not the range index that getItemNumber uses.
	 */
	public int getCurrentIndex() {
		return repeatingIndex.getDataIndex();
	}
	
	public int getSize() {
		return repeatingIndex.getSize();
	}

	/**
	 * Retrieves the number of the current item within the item list (1-based)
	 */
	public int getItemNumber() {
		// Converts the 0-based range index to a display number; range index 0 gives item 1.
		return repeatingIndex.getRangeIndex() + 1;
	}
	
	/**
	 * Number that can be presented for the repeating row
	 */
	public int getRowNumber() {
		return repeatingIndex.getRowNumber();
	}
	
	/**
	 * Zero based index that can be used to determine the data location in an
	 * array or for use for data in test outputs
	 */
	public int getRowIndex() {
		// rowNumber is stored 1-based, so row 1 maps to index 0.
		return repeatingIndex.getRowNumber() -1;
	}
	
	/**
	 * Start a new section within the current context - this is allowed to
	 * specify a new context based on the current one
	 * 
	 * @param aSection
	 *            section being entered
	 * @param term
	 *            parsed name term used to access the data
	 * 
	 * @param index
	 *            index of the data to be referenced, when a list is referenced
	 * @return new context whose parent is the current one
	 */
	public PopulationContext startSection(TemplateSection aSection,
			NameTerm term, int index) {
		// A null term, or a term without a lookup name, means the child keeps this context's
		// provider.
		String lookup = term == null ? null : term.getLookupName();
		PopulationContext theNewContext;
		if (lookup != null) {
			DataProvider provider;

			// The current provider is reused when there is none to narrow, or when the term is
			// grouped and this context has no group range iterator for it. Otherwise the provider
			// is resolved by index, and that result may be null after the failure is reported.
			if (dataProvider == null || lookup == null
					|| term.isGrouped() && getGroupRangeIterator(term) == null)
				provider = dataProvider;
			else
				provider = getDataProvider(term, index);
			theNewContext = new PopulationContext(provider);
			theNewContext.lookupName = lookup;
		} else {
			theNewContext = new PopulationContext(dataProvider);
			theNewContext.lookupName = this.lookupName;
		}
		// For grouped terms, the child receives this context's groups array and current group
		// index under the same full term. setGroups wraps them in a new RepeatingSectionGroups, so
		// the child's index moves separately; setGroupIdx must come after setGroups or it does
		// nothing.
		if(term != null && term.isGrouped()){
			theNewContext.setGroups(term, this.getGroups(term));
			theNewContext.setGroupIdx(term, this.getGroupIdx(term));
		}
		// This link lets endSection return here and lets variable and table-index lookups walk
		// upward.
		theNewContext.parentContext = this;
		theNewContext.section = aSection;
		return theNewContext;
	}

	/**
	 * End a section within the current context
	 * 
	 * @param aSection
	 *            the section being exited
	 * @return the context to be used from here on (the parent context)
	 */
	public PopulationContext endSection(TemplateSection aSection) {
		// The argument is ignored; the result is null when this is the root context.
		return parentContext;
	}

	public void setCurrentIndex(SteppableRangeIterator rangeIndex) {
		// The iterator's rowIdx is 0-based, and adding 1 gives the 1-based number the row checks
		// expect; rowIdx 0 becomes row 1.
		repeatingIndex.setIndexes(rangeIndex.rangeIndex(), rangeIndex.dataIndex(), rangeIndex.rowIdx() + 1,
				rangeIndex.rowCount(), rangeIndex.size());
	}

	/**
	 * Walks from this context toward the root until it reaches a repeatable section derived from a
	 * repeating table row. It returns that context's live index object, not a copy, or null if
	 * there is no such section.
	 */
	public PopulationIndex getTableRepeatingIndex() {
		PopulationIndex index = null;

		PopulationContext pc = this;
		while (pc != null) {
			if (pc.section instanceof SimpleTemplateRepeatableSection
					&& ((SimpleTemplateRepeatableSection) pc.section)
							.isDerivedFromRepeatingTableRow()) {
				break;
			} else {
				pc = pc.parentContext;
			}
		}
		if (pc != null) {
			index = pc.repeatingIndex;
		}
		return index;
	}

	/**
	 * Stops at the nearest repeatable section of any kind and builds a new NameTerm from the last
	 * term of its parsed field; returns null if no such section exists.
	 */
	public NameTerm getRepeatingNameTerm() {
		NameTerm nt = null;

		PopulationContext pc = this;
		while (pc != null) {
			if (pc.section instanceof SimpleTemplateRepeatableSection) {
				break;
			} else {
				pc = pc.parentContext;
			}
		}
		if (pc != null) {
			nt = new NameTerm(((SimpleTemplateRepeatableSection) pc.section)
					.getParsedFieldDetails().getLastTerm());
		}
		return nt;
	}

	/**
	 * Returns all of the data providers in this context and the parent
	 * contexts. Note that if a parent's data provider is the same as the child,
	 * it is still added to the array
	 * 
	 * @return The data providers in this context and all parent contexts.
	 */
	public DataProvider[] getDataProviderLineage() {
		// Ordered from this context to the root, with one entry per context, so the array can hold
		// repeats and nulls for contexts without a provider.
		List theLineage = new ArrayList();
		PopulationContext currentContext = this;
		while (currentContext != null) {
			theLineage.add(currentContext.dataProvider);
			currentContext = currentContext.parentContext;
		}
		DataProvider[] theResult = new DataProvider[theLineage.size()];
		theLineage.toArray(theResult);
		return theResult;
	}

	/**
	 * A null provider gives null. A null term is looked up as the empty name.
	 */
	public String getString(NameTerm aNameTerm) {
		if (dataProvider == null)
			return null;

		String name = aNameTerm != null ? aNameTerm.getLookupName() : "";
		try {
			// The term is recorded before the lookup so the collector can tie any failure to it.
			DataProvisionMetaDataCollector.get().setNameTerm(aNameTerm);
			return dataProvider.getString(name);

		} catch (DataProvisionNotFoundException e) {
			if (LOG_ERRORS)
				LOG.error("Cannot fetch data", e);
			DataProvisionMetaDataCollector.failNotFound(e
					.getReflectedDelegateClass(), e.getReflectedDelegate(), e
					.getMessage(), null);
			// Only not-found errors produce suggestions; fetch errors and other runtime exceptions
			// are just reported. Every failure path returns null.
			addSuggestions(name, SuggestionType.STRING);
		} catch (DataProvisionFetchException e) {
			if (LOG_ERRORS)
				LOG.error("Cannot fetch data", e);
			DataProvisionMetaDataCollector.failFetchError(e
					.getReflectedDelegateClass(), e.getReflectedDelegate(), e
					.getMessage(), null, e);
		} catch (RuntimeException e) {
			if (LOG_ERRORS)
				LOG.error("Cannot fetch data", e);

			DataProvisionMetaDataCollector.failFetchError(null, null,
					"Cannot fetch data:" + e.getMessage(), null, e);
		}
		// no result
		return null;
	}

	/**
	 * Checks whether name + "." + extra exists as a key of the requested kind and, if not, drops
	 * the last dotted segment of name and tries again. For "a.b.c" the keys checked are "a.b.c"
	 * and then "a.c". Runtime exceptions are swallowed so that building suggestions never affects
	 * the caller.
	 */
	private void addParentSuggestions(String name, String extra,
			SuggestionType type) {

		if (dataProvider == null)
			return;

		try {
			boolean success = false;
			if (type.equals(SuggestionType.STRING)) {
				success = dataProvider.hasStringKey(name + "." + extra);
			} else if (type.equals(SuggestionType.BOOLEAN)) {
				success = dataProvider.hasBooleanKey(name + "." + extra);
			} else if (type.equals(SuggestionType.DATA_PROVIDER)) {
				success = dataProvider.hasDataProviderKey(name + "." + extra);
			} else if (type.equals(SuggestionType.IMAGE)) {
				success = dataProvider.hasImageKey(name + "." + extra);
			} else {
				// unknown type
				return;
			}
			if (success) {
				DataProvisionMetaDataCollector.addErrorSuggestion("Did you mean "
						+ name + "." + extra + "?");
			} else {
				int lastIdx = name.lastIndexOf('.');
				// Recursion stops when no dot is left or the dot is the last character.
				if (lastIdx != -1 && lastIdx < name.length() - 1) {
					addParentSuggestions(name.substring(0, lastIdx), extra,
							type);
				}
			}
		} catch (RuntimeException re) {
			if (LOG_ERRORS)
				LOG.error(re);
		}
	}

	private void addSuggestions(String name, SuggestionType type) {
		if (name == null)
			return;
		// Only names that contain a dot and have a non-empty last segment get suggestions, so
		// "total" and "a." get none.
		int li = name.lastIndexOf('.');
		if (li != -1 && li < name.length() - 1) {
			addParentSuggestions(name.substring(0, li), name
					.substring(li + 1), type);
		}
	}

	/**
	 * Can return null!!!
	 * 
	 * @param aNameTerm
	 * @param index
	 */
	public DataProvider getDataProvider(NameTerm aNameTerm, int index) {
		// Returns null when there is no provider and after any reported failure, so callers must
		// check for null.
		if (dataProvider == null)
			return null;

		String name=null;
		boolean isObf = false;
		// When the term is the THIS variable, the empty name is passed to the provider instead of
		// the variable's lookup name.
		isObf = aNameTerm != null && aNameTerm.isVariable()
				&& ContentStreamPopulatorObfImpl.THIS_VARIABLE
						.nameEquals(aNameTerm.getLookupName());

		name = aNameTerm != null && !isObf ? aNameTerm.getLookupName() : "";
		try {
			DataProvisionMetaDataCollector.get().setNameTerm(aNameTerm);
			return dataProvider.getDataProvider(name, index);

		} catch (DataProvisionNotFoundException e) {
			if (LOG_ERRORS)
				LOG.error("Cannot fetch data", e);
			DataProvisionMetaDataCollector.failNotFound(e
					.getReflectedDelegateClass(), e.getReflectedDelegate(), e
					.getMessage(), null);
			addSuggestions(name, SuggestionType.DATA_PROVIDER);
		} catch (DataProvisionFetchException e) {
			if (LOG_ERRORS)
				LOG.error("Cannot fetch data", e);
			DataProvisionMetaDataCollector.failFetchError(e
					.getReflectedDelegateClass(), e.getReflectedDelegate(), e
					.getMessage(), null, e);
		} catch (RuntimeException e) {
			if (LOG_ERRORS)
				LOG.error("Cannot fetch data", e);
			DataProvisionMetaDataCollector.failFetchError(null, null,
					"Cannot fetch data:" + e.getMessage(), null, e);
		}
		// no result
		return null;
	}

	/**
	 * Returns false both for a false value and for any failure; only the collector can tell the
	 * two apart.
	 */
	public boolean getBoolean(NameTerm aNameTerm) {
		if (dataProvider == null)
			return false;

		String name = aNameTerm != null ? aNameTerm.getLookupName() : "";
		try {
			DataProvisionMetaDataCollector.get().setNameTerm(aNameTerm);
			return dataProvider.getBoolean(name);

		} catch (DataProvisionNotFoundException e) {
			if (LOG_ERRORS)
				LOG.error("Cannot fetch data", e);
			DataProvisionMetaDataCollector.failNotFound(e
					.getReflectedDelegateClass(), e.getReflectedDelegate(), e
					.getMessage(), null);
			addSuggestions(name, SuggestionType.BOOLEAN);
		} catch (DataProvisionFetchException e) {
			if (LOG_ERRORS)
				LOG.error("Cannot fetch data", e);
			DataProvisionMetaDataCollector.failFetchError(e
					.getReflectedDelegateClass(), e.getReflectedDelegate(), e
					.getMessage(), null, e);
		} catch (RuntimeException e) {
			if (LOG_ERRORS)
				LOG.error("Cannot fetch data", e);
			DataProvisionMetaDataCollector.failFetchError(null, null,
					"Cannot fetch data:" + e.getMessage(), null, e);
		}

		// no result
		return false;
	}

	/**
	 * Tries each image source in turn: a value taken from the literal or the provider string, then
	 * an InputStream left in the collector, then the supplier, then barcode generation, and
	 * finally a direct image lookup.
	 */
	public InputStream getImage(NameTerm aNameTerm, ImageSupplier supplier,
			SimpleTemplateImage stimage) throws ImageSupplierException,
			BarcodeException {

		boolean hasBarcode = stimage != null && stimage.getBarcodeInfo() != null;
		// Template barcode info lets the method continue without a provider, so that a barcode can
		// still be built from a literal.
		if (dataProvider == null && !hasBarcode)
			return null;
		String oName = aNameTerm != null ? aNameTerm.getLookupName() : "";
		try {
			String value=null;
			if (aNameTerm.isLiteral()) {
				value=String.valueOf(aNameTerm.getLiteral());
			}else
			{
				DataProvisionMetaDataCollector.get().setNameTerm(aNameTerm);
				if (dataProvider != null){
					value= dataProvider.getString(oName);
				}
			}

			// If the collector currently holds an InputStream as its value, that stream is
			// returned as the image without further steps.
			if (DataProvisionMetaDataCollector.get().getValue() instanceof InputStream) {
				return (InputStream) DataProvisionMetaDataCollector.get().getValue();
			}

			// The supplier receives both the lookup name and the resolved value, and its stream is
			// used only when it reports that an image was supplied.
			if (supplier != null) {
				ImageSupplierInfo info = supplier.getImage(oName, value);
				if (info.isImageSupplied()) {
					return info.getImageStream();
				}

			}
			// The barcode type is detected from the value first, and the template's barcode type
			// is used when detection gives null.
			BarcodeType type = BarcodeInfoFactory.getBarcodeType(value);
			if (hasBarcode || type != null) {
				if (type == null) {
					type = stimage.getBarcodeInfo().getType();
				}
				if (value != null && type != null) {
					int max = type.getMaxDataLen();
					// Values over the type's maximum length are refused; with a maximum of 20, a
					// 25-character value gives "Barcode value too long (25 chars)" and advice to
					// go below 20.
					if (value.length() > max) {
						throw new BarcodeException("Barcode value too long ("
								+ value.length() + " chars)",
								new String[] { "Reduce the barcode data to below "
										+ max + " characters" });
					}
				}
				// Uses the template's barcode info when present, otherwise the value alone. With
				// no info or no generator for the type, control falls through to the direct
				// lookup.
				BarcodeInfo info = BarcodeInfoFactory.generate(hasBarcode ? stimage
						.getBarcodeInfo() : null, value);
				if (info != null) {
					BarcodeGenerator generator = BarcodeGeneratorFactory
							.getGenerator(info.getType());
					if (generator != null) {
						return generator.generate(info);
					}
				}
			}

			// direct image lookup
			DataProvisionMetaDataCollector.get().setNameTerm(aNameTerm);
			return dataProvider.getImage(oName);

		} catch (DataProvisionNotFoundException e) {
			if (LOG_ERRORS)
				LOG.error("Cannot fetch data", e);
			DataProvisionMetaDataCollector.failNotFound(e
					.getReflectedDelegateClass(), e.getReflectedDelegate(), e
					.getMessage(), null);
			addSuggestions(oName, SuggestionType.IMAGE);
		} catch (DataProvisionFetchException e) {
			if (LOG_ERRORS)
				LOG.error("Cannot fetch data", e);
			DataProvisionMetaDataCollector.failFetchError(e
					.getReflectedDelegateClass(), e.getReflectedDelegate(), e
					.getMessage(), null, e);
		} catch (RuntimeException e) {
			if (LOG_ERRORS)
				LOG.error("Cannot fetch data", e);
			DataProvisionMetaDataCollector.failFetchError(null, null,
					"Cannot fetch data:" + e.getMessage(), null, e);
		}

		// no result
		return null;
	}

	/**
	 * Uses the same THIS-variable name rule as getDataProvider. It returns 0 when there is no
	 * provider and on any failure.
	 */
	public int getDataProviderCount(NameTerm aNameTerm) {
		if (dataProvider == null)
			return 0;

		String name = null;
		boolean isObf = false;
		isObf = aNameTerm != null && aNameTerm.isVariable()
				&& ContentStreamPopulatorObfImpl.THIS_VARIABLE
						.nameEquals(aNameTerm.getLookupName());

		name = aNameTerm != null && !isObf ? aNameTerm.getLookupName() : "";
		try {
			DataProvisionMetaDataCollector.get().setNameTerm(aNameTerm);
			return dataProvider.getDataProviderCount(name);

		} catch (DataProvisionNotFoundException e) {
			if (LOG_ERRORS)
				LOG.error("Cannot fetch data", e);
			DataProvisionMetaDataCollector.failNotFound(e
					.getReflectedDelegateClass(), e.getReflectedDelegate(), e
					.getMessage(), null);
			addSuggestions(name, SuggestionType.DATA_PROVIDER);
		} catch (DataProvisionFetchException e) {
			if (LOG_ERRORS)
				LOG.error("Cannot fetch data", e);
			DataProvisionMetaDataCollector.failFetchError(e
					.getReflectedDelegateClass(), e.getReflectedDelegate(), e
					.getMessage(), null, e);
		} catch (RuntimeException e) {
			if (LOG_ERRORS)
				LOG.error("Cannot fetch data", e);
			DataProvisionMetaDataCollector.failFetchError(null, null,
					"Cannot fetch data:" + e.getMessage(), null, e);
		}

		// no result
		return 0;
	}

	/**
	 * The nearest context holding the key wins. containsKey is used, so a key mapped to null
	 * returns null without asking the parents.
	 */
	public PopulationVariable getVariable(String name) {
		if (populationVariables != null) {
			if (populationVariables.containsKey(name)) {
				return (PopulationVariable) populationVariables.get(name);
			}
		}

		if (parentContext != null)
			return parentContext.getVariable(name);
		return null;
	}

	/**
	 * Removes only this context's temporary variables and empties its name set; temporaries in
	 * parent contexts are kept.
	 */
	public void clearTempVariables() {
		if (tempVariableNames != null)
			for (Iterator iter = tempVariableNames.iterator(); iter.hasNext();) {
				String name = (String) iter.next();
				populationVariables.remove(name);
				iter.remove();
			}
	}

	/**
	 * Returns a new map from temporary names to their current values, in the form addTempVariables
	 * accepts.
	 */
	public Map getTempVariables() {
		Map tempVars = new HashMap();
		if (tempVariableNames != null)
			for (Iterator iter = tempVariableNames.iterator(); iter.hasNext();) {
				String name = (String) iter.next();
				tempVars.put(name, populationVariables.get(name));
			}
		return tempVars;
	}

	/**
	 * vars must be non-null. Every entry is stored as temporary in this context only.
	 */
	public void addTempVariables(Map vars) {
		if (!vars.isEmpty())
			for (Iterator iter = vars.keySet().iterator(); iter.hasNext();) {
				String key = (String) iter.next();
				setVariable(key, (PopulationVariable) vars.get(key), true);
			}
	}

	/**
	 * Look for a variable that is temporary (local)
	 * 
	 * @param name
	 *            Symbolic name of variable
	 * @return The variable if found or null if not
	 */
	public PopulationVariable isTempVariable(String name) {
		if (tempVariableNames != null && tempVariableNames.contains(name)) {
			return (PopulationVariable) populationVariables.get(name);
		}
		if (parentContext != null)
			return parentContext.isTempVariable(name);
		return null;
	}

	/**
	 * Creates the map on first use. A non-temporary value is also written into each ancestor that
	 * already holds the name: if the root has x and a child sets x, both maps then point to the
	 * new variable. Ancestors without the name do not gain it, and temporary values stay local.
	 */
	public void setVariable(String name, PopulationVariable popVar,
			boolean isTempVariable) {
		if (populationVariables == null)
			populationVariables = new HashMap();
		populationVariables.put(name, popVar);

		if (isTempVariable) {
			if (tempVariableNames == null)
				tempVariableNames = new HashSet();
			tempVariableNames.add(name);
		}

		if (!isTempVariable) {
			// recursion stops when it reaches the root
			updateVariableInParentContexts(parentContext, name, popVar);
		}
	}

	private static void updateVariableInParentContexts(
			PopulationContext context, String name, PopulationVariable popVar) {
		if (context != null) {
			if (context.populationVariables != null
					&& context.populationVariables.containsKey(name)) {
				context.setVariable(name, popVar, false);
			} else {
				updateVariableInParentContexts(context.parentContext, name,
						popVar);
			}
		}
	}

	/**
	 * Looks up by full term, so nt must be non-null whenever groupsByTerm exists.
	 */
	public Group[] getGroups(NameTerm nt) {
		if (groupsByTerm != null) {
			RepeatingSectionGroups rsg = groupsByTerm.get(nt.getFullTerm());
			if (rsg != null) {
				return rsg.getGroups();
			}
		}
		return null;
	}

	/**
	 * Replaces any earlier entry for the same full term with a new wrapper.
	 */
	public void setGroups(NameTerm nt, Group[] groups) {
		if (groupsByTerm == null) {
			groupsByTerm = new HashMap<String, RepeatingSectionGroups>();
			
		}
		groupsByTerm.put(nt.getFullTerm(), new RepeatingSectionGroups(groups));
	}

	public int getGroupIdx(NameTerm nt) {
		if (groupsByTerm != null) {
			RepeatingSectionGroups rsg = groupsByTerm.get(nt.getFullTerm());
			if (rsg != null) {
				return rsg.getGroupIdx();
			}
		}
		return -1;
	}

	/**
	 * Does nothing when there is no entry for the term, so setGroups has to be called first.
	 */
	public void setGroupIdx(NameTerm nt, int idx) {
		if (groupsByTerm != null) {
			RepeatingSectionGroups rsg = groupsByTerm.get(nt.getFullTerm());
			if (rsg != null) {
				rsg.setGroupIdx(idx);
			}

		}
	}

	/**
	 * A null result here is what makes startSection keep the current provider for a grouped term.
	 */
	public RangeIterator getGroupRangeIterator(NameTerm nt) {
		if (groupsByTerm != null) {
			RepeatingSectionGroups rsg = groupsByTerm.get(nt.getFullTerm());
			if (rsg != null) {
				return rsg.getGroupRangeIterator();
			}
		}
		return null;
	}

	/**
	 * Get pretty string of the data provider held in this context
	 * 
	 * @return The pretty string or empty string if no data provider
	 */
	public String toStringPretty() {
		if (dataProvider != null) {
			return dataProvider.toStringPretty();
		} else {
			return "";
		}
	}
	
	/**
	 * Get pretty string of the data provider held in this context but reduce
	 * the returned context to the one identified by the name term
	 * 
	 * @param nt
	 */
	public String toStringPretty(NameTerm nt) {
		// When the lookup names nested providers, each one is fetched by index and added to a
		// builder under the lookup name, and the combined provider is printed. Failing that, a
		// string key is returned as its value, and otherwise the whole provider is printed.
		String lookup = nt != null ? nt.getLookupName() : "";
		if (dataProvider != null) {
			if (dataProvider.hasDataProviderKey(lookup)) {
				DataProviderBuilder pb = new DataProviderBuilder();
				for (int i = 0; i < dataProvider.getDataProviderCount(lookup); i++) {
					pb.add(dataProvider.getDataProvider(lookup, i), lookup);
				}
				return pb.getDataProvider().toStringPretty();
			} else {
				if (dataProvider.hasStringKey(lookup)) {
					return dataProvider.getString(lookup);
				} else {
				return dataProvider.toStringPretty();
				}
			}
		} else {
			return "";
		}
	}

	/**
	 * Selects which has*Key check addParentSuggestions runs. Equality compares labels, and any
	 * type not among the four constants makes that method return without suggesting anything.
	 */
	private static class SuggestionType {
		public SuggestionType(String label) {

			this.label = label;
		}

		public static final SuggestionType STRING = new SuggestionType(
				"getString");
		public static final SuggestionType BOOLEAN = new SuggestionType(
				"getBoolean");
		public static final SuggestionType DATA_PROVIDER = new SuggestionType(
				"getDP");
		public static final SuggestionType IMAGE = new SuggestionType(
				"getImage");

		private final String label;

		public boolean equals(Object o) {
			return o instanceof SuggestionType
					&& Equivalence.equivalentObjects(label,
							((SuggestionType) o).label);
		}

		public int hashCode() {
			return label == null ? 0 : label.hashCode();
		}
	}
}
