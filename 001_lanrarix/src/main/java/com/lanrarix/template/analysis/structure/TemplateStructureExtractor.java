/*
 * Builds a tree of structure elements (images, fields, repeating sections, conditional sections
 * and template references) from a template analysis, then replays that tree against a
 * TemplateStructureProcessor. The constructor does all extraction: the style analysis is walked
 * first with every element marked as header or footer, then the main analysis. Dotted lookup names
 * are turned into chains of repeating section elements, which are attached to the extracted
 * element as its containing nest. Expressions in fields, conditions and the group, filter, length
 * and sort settings of repeating sections are evaluated with a recording variable resolver, so
 * each variable the evaluator asks for becomes a field element. process calls start, visits the
 * tree depth-first, then calls finish.
 */
package com.lanrarix.template.analysis.structure;

import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.SimpleTemplateField;
import com.lanrarix.template.analysis.SimpleTemplateImage;
import com.lanrarix.template.analysis.SimpleTemplateReferenceSection;
import com.lanrarix.template.analysis.SimpleTemplateRepeatableSection;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.TemplateNamedSection;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.barcode.BarcodeInfo;
import com.lanrarix.template.analysis.parsing.FieldParserCommon;
import com.lanrarix.template.analysis.sorting.SortDescription;
import com.lanrarix.template.population.PopulatorFactory;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.StringUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import net.sourceforge.jeval.EvaluationException;
import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.FunctionSignature;
import net.sourceforge.jeval.ParameterContext;
import net.sourceforge.jeval.ParameterDataType;
import net.sourceforge.jeval.ParameterSignature;
import net.sourceforge.jeval.VariableResolver;
import net.sourceforge.jeval.function.FunctionException;

/**
 * Extracts the basic template structure (fields, images, repeating and conditional sections and
 * template references) from a template analysis, and walks that structure with a
 * {@link TemplateStructureProcessor}.
 *
 * Dotted lookup names are turned into a chain of nested repeating section elements, recorded as the
 * containing nest of the extracted element.
 */
public class TemplateStructureExtractor {
    /**
     * Read once when the class loads and defaults to true. The one-argument constructor and the
     * two-argument static process pass its inverse as the sample-data flag, so by default
     * repeating-section expressions are extracted.
     */
    private static final boolean SAMPLE_DATA_TYPING_ENABLED = DMProperties.getBoolean("lanrarix.sampleData.processor.dataTyping.enabled", true);

    /**
     * Top-level element list, filled during construction. Header and footer elements come before
     * body elements because the style analysis is extracted first. getStructure hands out this
     * same list.
     */
    private List<TemplateStructureElement> structure = new ArrayList<TemplateStructureElement>();
    /**
     * When true, extractRepeatingExpressions is skipped, so repeating sections carry no group,
     * filter, artificial length or sort expressions.
     */
    private boolean usePreJuly2026SampleData;


    /**
     * The sample-data flag is the inverse of the data-typing property, so typing enabled means
     * repeating-section expressions are extracted.
     */
    public TemplateStructureExtractor(TemplateAnalysis templateAnalysis) {
        this(templateAnalysis, !SAMPLE_DATA_TYPING_ENABLED);
    }


    public TemplateStructureExtractor(TemplateAnalysis templateAnalysis, boolean usePreJuly2026SampleData) {
        this.usePreJuly2026SampleData = usePreJuly2026SampleData;

        // Order matters: header and footer elements must precede body elements in the shared list.
        // A null style analysis is skipped by the overload below.
        extractStructure(templateAnalysis.getStyleAnalysis(), true);
        extractStructure(templateAnalysis, false);
    }


    public boolean isUsePreJuly2026SampleData() {
        return usePreJuly2026SampleData;
    }


    /**
     * Appends to the shared top-level list; a null analysis adds nothing.
     */
    private void extractStructure(TemplateAnalysis templateAnalysis, boolean headerOrFooter) {
        if (templateAnalysis != null) {
            extractStructure(templateAnalysis.getSections(), this.structure, headerOrFooter);
        }
    }


    /**
     * Recursive walk that dispatches each section on its runtime type and appends elements to
     * targetStructure in document order. Repeating and conditional sections get their own sub-list
     * for their children, while plain named sections and unrecognised types add no element and
     * have their children lifted into the current list. The instanceof checks are tried in a fixed
     * order, so the first matching branch wins.
     */
    private void extractStructure(TemplateSection[] subSections, List<TemplateStructureElement> targetStructure, boolean headerOrFooter) {
        if (subSections != null) {
            for (int ii = 0; ii < subSections.length; ii++) {
                // Reset for each section; name stays null unless a nest supplies it or a later
                // fallback does.
                String name = null;
                NestedStructureDetails nestedDetails = null;
                if (subSections[ii] instanceof SimpleTemplateImage) {
                    // A dotted lookup such as orders.items.image becomes a nest, and the element's
                    // name is taken from the nest rather than from the section itself.
                    if (isNested(subSections[ii])) {
                        nestedDetails = createNestedStructure(subSections[ii], headerOrFooter);
                        name = nestedDetails.getLookupName();
                    }
                    SimpleTemplateImage image = (SimpleTemplateImage)subSections[ii];
                    name = name == null ? image.getLookupName() : name;
                    // Static images produce no element at all, even when a nest was built for
                    // them.
                    if (!image.isStaticImage()) {
                        AbstractStructureElement.ImageSectionElement e = new AbstractStructureElement.ImageSectionElement(name, headerOrFooter, subSections[ii].isArtificial(), BarcodeInfo.isBarcode(image.getBarcodeInfo()), BarcodeInfo.isQRCode(image.getBarcodeInfo()), image.getParsedFieldDetails().getOriginalFieldText());
                        e.setContainingNest(nestedDetails);
                        targetStructure.add(e);
                    }
                } else if (subSections[ii] instanceof SimpleTemplateField) {
                    // dump fields are ignored
                    if (!subSections[ii].getParsedFieldDetails().isDumpField() && !subSections[ii].getParsedFieldDetails().isDumpVersionsField()) {
                        if (isNested(subSections[ii])) {
                            nestedDetails = createNestedStructure(subSections[ii], headerOrFooter);
                            name = nestedDetails.getLookupName();
                        }
                        SimpleTemplateField field = (SimpleTemplateField)subSections[ii];
                        // Non-null only when the parsed details report an expression; its data
                        // lookups come from evaluating that expression.
                        TemplateExpression expression = getExpression(field, headerOrFooter, field.isHyperlink(), field.isHtmlRef());
                        boolean expressionDetected = expression != null;
                        boolean variableGet = isVariableGetField(field);
                        boolean variableSet = isVariableSetField(field);
                        // A name is derived only when there is neither a nest nor an expression. A
                        // variable lookup uses the field name; otherwise the last term's lookup
                        // name is used unless that term is a literal, a method name or a variable,
                        // in which case name stays null. The element is still added with a null
                        // name.
                        if (name == null && !expressionDetected) {
                            if (variableGet) {
                                name = field.getFieldName();
                            } else if (!field.getParsedFieldDetails().getLastTerm().isLiteral() && !field.getParsedFieldDetails().getLastTerm().isMethodName() && !field.getParsedFieldDetails().getLastTerm().isVariable()) {
                                name = field.getParsedFieldDetails().getLastTerm().getLookupName();
                            }
                        }
                        // The final null means the field has no parameter context, so it is not
                        // tied to any function parameter type.
                        AbstractStructureElement.FieldSectionElement e = new AbstractStructureElement.FieldSectionElement(name, headerOrFooter, field.isArtificial(), field.isHyperlink(), field.getParsedFieldDetails().getOriginalFieldText(), field.isHtmlRef(), null);
                        e.setVariableGetField(variableGet);
                        e.setVariableSetField(variableSet);
                        e.setExpression(expression);
                        e.setContainingNest(nestedDetails);
                        targetStructure.add(e);
                    }
                } else if (subSections[ii] instanceof TemplateNamedSection) {
                    if (isNested(subSections[ii])) {
                        nestedDetails = createNestedStructure(subSections[ii], headerOrFooter);
                        name = nestedDetails.getLookupName();
                    }
                    // Fallback chain for the section name: nest name, then the last term's lookup
                    // name, then the section name itself.
                    String alternateName = name;
                    if (alternateName == null && subSections[ii].getParsedFieldDetails() != null && subSections[ii].getParsedFieldDetails().getLastTerm() != null) {
                        alternateName = subSections[ii].getParsedFieldDetails().getLastTerm().getLookupName();
                    }
                    if (alternateName == null && subSections[ii] instanceof TemplateNamedSection) {
                        alternateName = ((TemplateNamedSection)subSections[ii]).getSectionName();
                    }
                    // Repeatable takes precedence over conditional; a section reporting both
                    // becomes a repeating element only.
                    if (subSections[ii].isRepeatable()) {
                        boolean grouped = subSections[ii] instanceof SimpleTemplateRepeatableSection && ((SimpleTemplateRepeatableSection)subSections[ii]).isGroupItems();
                        AbstractStructureElement.RepeatingSectionElement e =  new AbstractStructureElement.RepeatingSectionElement(alternateName, headerOrFooter, subSections[ii].isArtificial(), subSections[ii].getParsedFieldDetails().getOriginalFieldText(), grouped);
                        e.setContainingNest(nestedDetails);
                        // Expressions are attached before the element is added, and children are
                        // extracted into the element's own sub-list after it is added.
                        if (!isUsePreJuly2026SampleData()) {
                            extractRepeatingExpressions(subSections[ii], e, headerOrFooter);
                        }
                        targetStructure.add(e);
                        extractStructure(subSections[ii].getSubSections(), e.getSubStructures(), headerOrFooter);
                    } else if (subSections[ii].isConditional()) {
                        // The condition's expression is kept with its data lookups; the hyperlink
                        // and HTML reference flags are always false for conditions.
                        TemplateExpression expression = getExpression(subSections[ii], headerOrFooter, false, false);
                        AbstractStructureElement.ConditionalSectionElement e = new AbstractStructureElement.ConditionalSectionElement(alternateName, headerOrFooter, subSections[ii].isArtificial(), subSections[ii].getParsedFieldDetails().getOriginalFieldText());
                        e.setExpression(expression);
                        e.setContainingNest(nestedDetails);
                        targetStructure.add(e);
                        extractStructure(subSections[ii].getSubSections(), e.getSubStructures(), headerOrFooter);
                    } else {
                        // Neither repeatable nor conditional: no element is created and its
                        // children join the current list as siblings.
                        extractStructure(subSections[ii].getSubSections(), targetStructure, headerOrFooter);
                    }
                } else if (subSections[ii] instanceof SimpleTemplateReferenceSection) {
                    if (isNested(subSections[ii])) {
                        nestedDetails = createNestedStructure(subSections[ii], headerOrFooter);
                        name = nestedDetails.getLookupName();
                    }
                    SimpleTemplateReferenceSection refSection = (SimpleTemplateReferenceSection)subSections[ii];
                    String alternateName = name;
                    if (alternateName == null && subSections[ii].getParsedFieldDetails() != null && subSections[ii].getParsedFieldDetails().getLastTerm() != null) {
                        alternateName = subSections[ii].getParsedFieldDetails().getLastTerm().getLookupName();
                    }
                    // Same fallback as named sections, ending with the reference's own name, which
                    // is also passed separately as the referenced template.
                    name = name == null ? alternateName : name;
                    name = name == null ? refSection.getName() : name;
                    AbstractStructureElement.TemplateReferenceSectionElement e = new AbstractStructureElement.TemplateReferenceSectionElement(name, headerOrFooter, refSection.isArtificial() , refSection.getName(), refSection.isTemplateLookup(), refSection.isOptional(), refSection.getParsedFieldDetails().getOriginalFieldText());
                    e.setContainingNest(nestedDetails);
                    targetStructure.add(e);
                } else {
                    // unrecognized template section type -- ignore and look beneath if present
                    extractStructure(subSections[ii].getSubSections(), targetStructure, headerOrFooter);
                }
            }
        }
    }


    /**
     * True only for names with more than one term, for example a.b has two terms; a single term or
     * missing details is not nested.
     */
    private static boolean isNested(TemplateSection templateSection) {
        return templateSection.getParsedFieldDetails() != null && templateSection.getParsedFieldDetails().getTerms() != null && templateSection.getParsedFieldDetails().getTerms().length > 1;
    }


    /**
     * Turns every term except the last into a repeating section element, each added under the
     * previous one, and returns the head of that chain with a detached terminal element built from
     * the last term. For terms orders, items, price the chain is orders holding items, and the
     * terminal is price. Callers only use this when isNested holds, so at least two terms exist
     * and the chain is never empty.
     */
    private static NestedStructureDetails createNestedStructure(TemplateSection templateSection, boolean headerOrFooter) {
        AbstractStructureElement.RepeatingSectionElement first = null;
        AbstractStructureElement.RepeatingSectionElement last = null;
        ParsedField.NameTerm term = null;

        for (int jj = 0; jj < templateSection.getParsedFieldDetails().getTerms().length; jj++) {
            term = templateSection.getParsedFieldDetails().getTerms()[jj];
            // Every chain link takes its grouped flag from the section itself, not from the term.
            boolean grouped = templateSection instanceof SimpleTemplateRepeatableSection && ((SimpleTemplateRepeatableSection)templateSection).isGroupItems();
            if (jj < templateSection.getParsedFieldDetails().getTerms().length - 1) {
                AbstractStructureElement.RepeatingSectionElement embedded = new AbstractStructureElement.RepeatingSectionElement(term.getLookupName(), headerOrFooter, false, templateSection.getParsedFieldDetails().getOriginalFieldText(), grouped);
                embedded.setVariableGetField(term.isVariable());
                if (first == null) {
                    first = embedded;
                } else {
                    last.getSubStructures().add(embedded);
                }
                last = embedded;
            }
        }
        // After the loop term holds the last term. Unlike the chain links, the terminal is never
        // grouped.
        AbstractStructureElement.RepeatingSectionElement terminal = new AbstractStructureElement.RepeatingSectionElement(term.getLookupName(), headerOrFooter, false, templateSection.getParsedFieldDetails().getOriginalFieldText(), false);
        terminal.setVariableGetField(term.isVariable());

        return new NestedStructureDetails(first, terminal);
    }


    /**
     * String form used while resolving expression variables: the name is split on literal dots and
     * a leading $ marks a term as a variable lookup. For $order.total the chain holds $order,
     * flagged as a variable get, and the terminal is total. A name without dots yields a nest
     * whose chain head is null and whose terminal holds the whole name.
     */
    private static NestedStructureDetails createNestedStructure(String lookupName, boolean headerOrFooter, boolean artificial, boolean grouped) {
        AbstractStructureElement.RepeatingSectionElement first = null;
        AbstractStructureElement.RepeatingSectionElement last = null;
        String prevTerm = null;

        String[] terms = lookupName.split("\\.");

        for (int ii = 0; ii < terms.length; ii++) {
            prevTerm = terms[ii];
            if (ii < terms.length - 1) {
                AbstractStructureElement.RepeatingSectionElement embedded = new AbstractStructureElement.RepeatingSectionElement(terms[ii], headerOrFooter, artificial, null, grouped);
                embedded.setVariableGetField(terms[ii].startsWith("$"));
                if (first == null) {
                    first = embedded;
                } else {
                    last.getSubStructures().add(embedded);
                }
                last = embedded;
            }
        }
        // The terminal is never artificial or grouped, whatever the chain links were given.
        AbstractStructureElement.RepeatingSectionElement terminal = new AbstractStructureElement.RepeatingSectionElement(prevTerm, headerOrFooter, false, null, false);
        terminal.setVariableGetField(prevTerm.startsWith("$"));

        return new NestedStructureDetails(first, terminal);
    }


    /**
     * Extract the structure of the template specified by the TemplateIdentifier, using the store
     * from the TemplateStoreFactory.
     */
    public static List<TemplateStructureElement> getStructureFromDefaultStore(TemplateIdentifier templateID) throws TemplateNotFoundException, TemplateStoreException {
        // An IOException while reading the analysis is wrapped in TemplateStoreException;
        // TemplateNotFoundException passes through from the store.
        TemplateAnalysis templateAnalysis;
        try {
            templateAnalysis = TemplateStoreFactory.getStore().getTemplateAnalysis(templateID);
        } catch (IOException iex) {
            throw new TemplateStoreException(iex);
        }
        // Uses the property-based sample-data flag via the one-argument constructor.
        return new TemplateStructureExtractor(templateAnalysis).getStructure();
    }


    /**
     * Return the generated structure.
     */
    public List<TemplateStructureElement> getStructure() {
        // Returns the live list rather than a copy, so changes made by callers show up in later
        // calls to process.
        return this.structure;
    }


    /**
     * Process the extracted elements.
     *
     * @param processor the extraction processor.
     */
    public void process(TemplateStructureProcessor processor) {
        // The field is set at construction, so start and finish always bracket the traversal.
        if (this.structure != null) {
            processor.start();
            process(processor, this.structure);
            processor.finish();
        }
    }


    /**
     * Static method to extract the basic structure from the template specified by the TemplateIdentifier
     * and process it, using the store from the TemplateStoreFactory.
     */
    public static void process(TemplateStructureProcessor processor, TemplateIdentifier templateID) throws TemplateNotFoundException, TemplateStoreException {
        // Passes the inverse of the data-typing property, matching the one-argument constructor.
        process(processor, templateID, !SAMPLE_DATA_TYPING_ENABLED);
    }

    /**
     * Static method to extract the basic structure from the template specified by the TemplateIdentifier
     * and process it, using the store from the TemplateStoreFactory.
     * If usePreJuly2026SampleData is true, no expressions are extracted from repeating sections.
     */
    public static void process(TemplateStructureProcessor processor, TemplateIdentifier templateID, boolean usePreJuly2026SampleData) throws TemplateNotFoundException, TemplateStoreException {
        // Only the IOException from reading the analysis is wrapped; the store itself is obtained
        // outside the try block.
        TemplateStore store = TemplateStoreFactory.getStore();
        TemplateStructureExtractor extractor;
        try {
            extractor = new TemplateStructureExtractor(store.getTemplateAnalysis(templateID), usePreJuly2026SampleData);
        } catch (IOException iex) {
            throw new TemplateStoreException(iex);
        }

        extractor.process(processor);
    }


    /**
     * Processes an ordered list of structure elements.
     *
     * @param processor the processor.
     * @param structure the structure.
     */
    private void process(TemplateStructureProcessor processor, List<TemplateStructureElement> structure) {
        // Depth-first traversal in list order; sub-lists of repeating and conditional elements are
        // processed recursively.
        for (int ii = 0; ii < structure.size(); ii++) {
            TemplateStructureElement element = structure.get(ii);
            // The processor decides the iteration count. repeatBegin returning false stops before
            // the children are visited, and repeatEnd returning false stops after them. If begin
            // returns true for 0 and 1 and end returns true after 0 and false after 1, the
            // children are visited twice. If begin is false at 0 they are never visited; if both
            // always return true the loop does not end.
            if (element.isRepeatingSection()) {
                int counter = 0;
                boolean flag = true;
                while (flag) {
                    if (processor.repeatBegin(element, counter)) {
                        process(processor, element.getSubStructures());
                        flag = processor.repeatEnd(element, counter);
                        counter++;
                    } else {
                        flag = false;
                    }
                }
            } else if (element.isConditionalSection()) {
                // Artificial conditional sections are transparent: their children are still
                // processed, but without begin and end callbacks.
                if (!element.isArtificial()) {
                    processor.conditionalBegin(element);
                }
                process(processor, element.getSubStructures());
                if (!element.isArtificial()) {
                    processor.conditionalEnd(element);
                }
            } else if (element.isField()) {
                // a field is skipped if an image with the same name appears later in the list
                if (!element.isArtificial()) {
                    // Only later siblings in the same list are searched, so an image that comes
                    // earlier or sits in a nested list does not suppress the field. Artificial
                    // fields are never reported, and a field with a null name is never suppressed.
                    String name = element.getName();
                    boolean imageFound = false;
                    for (int jj = (ii + 1); jj < structure.size(); jj++) {
                        TemplateStructureElement nextElement = structure.get(jj);
                        if (nextElement.isImage() && nextElement.getName() != null && nextElement.getName().equals(name)) {
                            imageFound = true;
                            break;
                        }
                    }
                    if (!imageFound) {
                        processor.field(element);
                    }
                }
            } else if(element.isImage()) {
                // Images and template references are reported whether or not they are artificial.
                processor.image(element);
            } else if (element.isTemplateReference()) {
                processor.templateReference(element);
            }
        }
    }


    /**
     * Returns null when the section has no expression. The hyperlink and HTML reference flags are
     * copied onto every lookup field found in the expression.
     */
    private static TemplateExpression getExpression(TemplateSection section, boolean headerOrFooter, boolean hyperlink, boolean htmlRef) {
        TemplateExpression expression = null;
        // if the section has an expression include any referenced fields
        if (section != null && section.getParsedFieldDetails() != null && section.getParsedFieldDetails().isExpression()) {
            expression = new TemplateExpression(section.getParsedFieldDetails().getExpression().getExpressionString(), extractDataLookupFieldsFromExpression(section.getParsedFieldDetails().getExpression().getExpressionString(), headerOrFooter, section.isArtificial(), hyperlink, htmlRef));
        }
        return expression;
    }


    /**
     * Evaluates the expression with an evaluator obtained from PopulatorFactory and a resolver
     * that records each variable name the evaluator asks for as a field element, supplying no
     * value for it. The evaluation result is discarded. Lookups appear in the order they were
     * requested, and a variable requested twice is recorded twice. Returns null, not an empty
     * array, when nothing was recorded.
     */
    private static AbstractStructureElement.FieldSectionElement[] extractDataLookupFieldsFromExpression(String expressionString, boolean headerOrFooter, boolean artificial, boolean hyperlink, boolean htmlRef) {
        List<AbstractStructureElement.FieldSectionElement> dataLookupFields = new ArrayList<AbstractStructureElement.FieldSectionElement>();
        Evaluator dataModelExpressionEvaluator = PopulatorFactory.getExpressionEvaluator();
        dataModelExpressionEvaluator.setVariableResolver(new VariableResolver() {
            // While the evaluator has switched sub-processing off, requested names are not
            // recorded.
            boolean subProcessingEnabled = true;
            // Used as an identity set: keys are compared with == rather than equals.
            final IdentityHashMap<Object, Void> evaluationObjectsAlreadyVisited = new IdentityHashMap<Object, Void>();


            @Override
            public String resolveVariable(String name, ParameterContext parentContext) throws FunctionException {
                String resolvedExpression = null;

                if (!subProcessingEnabled) {
                    return resolvedExpression;
                }
                String tmp = name;
                // With bracketing enabled the name is unbracketed first, and if hyphens are
                // allowed, en dashes and em dashes are turned into plain hyphens so the lookup
                // name matches the hyphenated field name.
                if (FieldParserCommon.isFieldNameBracketingEnabled()) {
                    tmp = FieldParserCommon.unbracket(tmp);
                    if (FieldParserCommon.isFieldNameBracketingHyphenAllowed()) {
                        tmp = tmp.replace('\u2013', '-').replace('\u2014', '-');
                    }
                }
                // Dotted variable names become nests exactly as dotted field names do, so
                // expression lookups carry the same containing-nest shape as plain fields.
                NestedStructureDetails nestedDetails = createNestedStructure(tmp, headerOrFooter, artificial, false);
                String resolvedName = tmp;
                if (nestedDetails != null) {
                    resolvedName = nestedDetails.getLookupName();
                }
                // parentContext describes the function parameter this variable fills, if any;
                // later retyping only touches lookups whose context is null.
                AbstractStructureElement.FieldSectionElement e = new AbstractStructureElement.FieldSectionElement(resolvedName, headerOrFooter, artificial, hyperlink, null, htmlRef, parentContext);
                e.setContainingNest(nestedDetails);
                dataLookupFields.add(e);

                // No value is supplied; any evaluation failure this causes is caught after
                // evaluate.
                return resolvedExpression;
            }

            @Override
            public void setSubProcessingEnabled(boolean enabled) {
                this.subProcessingEnabled = enabled;
            }

            @Override
            public boolean isSubProcessingEnabled() {
                return this.subProcessingEnabled;
            }

            @Override
            public boolean isSampleDataResolver() {
                return true;
            }

            @Override
            public boolean evaluationObjectPreviouslySeen(Object evaluationObject) {
                return evaluationObjectsAlreadyVisited.containsKey(evaluationObject);
            }

            @Override
            public void recordEvaluationObjectSeen(Object evaluationObject) {
                evaluationObjectsAlreadyVisited.put(evaluationObject, null);
            }
        });
        try {
            // Called only for its side effect of driving resolveVariable.
            dataModelExpressionEvaluator.evaluate(expressionString);
        } catch (EvaluationException eex) {
            // evaluation errors are ignored; only the resolved lookups are of interest
        }
        // An empty result becomes null so callers can test for no lookups with a null check.
        AbstractStructureElement.FieldSectionElement[] structDataLookupFields = null;
        if (!dataLookupFields.isEmpty()) {
            structDataLookupFields = new AbstractStructureElement.FieldSectionElement[dataLookupFields.size()];
            dataLookupFields.toArray(structDataLookupFields);
        }
        return structDataLookupFields;
    }


    /**
     * True only when parsed details exist and mark the field as setting a variable.
     */
    private static boolean isVariableSetField(TemplateSection field) {
        return field != null && field.getParsedFieldDetails() != null && field.getParsedFieldDetails().isSetVariable();
    }


    /**
     * True only when parsed details exist and mark the field as a variable lookup.
     */
    private static boolean isVariableGetField(TemplateSection field) {
        return field != null && field.getParsedFieldDetails() != null && field.getParsedFieldDetails().isVariableLookup();
    }


    /**
     * Only SimpleTemplateRepeatableSection contributes. Group, filter, artificial length and sort
     * settings are handled independently, and each needs its own flag plus a non-blank expression.
     * Lookups found in these settings are never marked as hyperlinks, HTML references or
     * artificial.
     */
    private static void extractRepeatingExpressions(TemplateSection subSection, AbstractStructureElement.RepeatingSectionElement element, boolean headerOrFooter) {
        if (subSection instanceof SimpleTemplateRepeatableSection) {
            SimpleTemplateRepeatableSection repeatingSubSection = (SimpleTemplateRepeatableSection)subSection;
            boolean grouped = repeatingSubSection.isGrouped();
            boolean filtered = repeatingSubSection.isFiltered();
            boolean sorted = repeatingSubSection.isSorted();
            boolean artificial = repeatingSubSection.isArtificialRS();
            if (grouped && StringUtilities.hasValue(repeatingSubSection.getGroupByExpression())) {
                    element.setGroupExpression(new TemplateExpression(repeatingSubSection.getGroupByExpression(), extractDataLookupFieldsFromExpression(repeatingSubSection.getGroupByExpression(), headerOrFooter, false, false, false)));
            }
            if (filtered && StringUtilities.hasValue(repeatingSubSection.getFilterExpression())) {
                    element.setFilterExpression(new TemplateExpression(repeatingSubSection.getFilterExpression(), extractDataLookupFieldsFromExpression(repeatingSubSection.getFilterExpression(), headerOrFooter, false, false, false)));
            }
            // When the length expression has exactly one lookup and that lookup has no parameter
            // context, the lookup is retyped with a NUMBER context.
            if (artificial && StringUtilities.hasValue(repeatingSubSection.getArtificialRSlength())) {
                TemplateExpression artificialExpression = new TemplateExpression(repeatingSubSection.getArtificialRSlength(), extractDataLookupFieldsFromExpression(repeatingSubSection.getArtificialRSlength(), headerOrFooter, false, false, false));
                AbstractStructureElement.FieldSectionElement[] dataLookups = artificialExpression.getDataLookups();
                if (dataLookups != null && dataLookups.length == 1) {
                    AbstractStructureElement.FieldSectionElement dataLookup = dataLookups[0];
                    // re-type the field to use a specific parameter context data type
                    if (dataLookup != null && dataLookup.isField() && dataLookup.getDataParameterContext() == null) {
                        artificialExpression.getDataLookups()[0] = createNewFieldSectionElement(dataLookup, ParameterDataType.NUMBER, null);
                    }
                }
                element.setArtificialArrayExpression(artificialExpression);
            }
            // For each sort the sort-by expression is added first; a DATE sort then adds
            // expressions for its input pattern, input locale and localized setting, in that
            // order. A sort with a blank sort-by expression adds nothing. The array is set even
            // when it ends up empty.
            if (sorted && repeatingSubSection.getSorts().length > 0) {
                List<TemplateExpression> sortList = new ArrayList<TemplateExpression>();
                for (int ii = 0; ii < repeatingSubSection.getSorts().length; ii++) {
                    SortDescription description = repeatingSubSection.getSorts()[ii];
                    String expressionText = description.getSortByExpression();
                    TemplateExpression expression = null;
                    if (StringUtilities.hasValue(expressionText)) {
                        expression = new TemplateExpression(expressionText, extractDataLookupFieldsFromExpression(expressionText, headerOrFooter, false, false, false));
                        sortList.add(expression);
                    }
                    if (expression != null) {
                        // re-type the field to use a specific parameter context data type
                        if (description.getType().equals(SortDescription.Type.NUMBER)) {
                            AbstractStructureElement.FieldSectionElement[] dataLookups = expression.getDataLookups();
                            if (dataLookups!= null && dataLookups.length == 1 && dataLookups[0] != null && dataLookups[0].isField() && dataLookups[0].getDataParameterContext() == null) {
                                AbstractStructureElement.FieldSectionElement dataLookup = expression.getDataLookups()[0];
                                expression.getDataLookups()[0] = createNewFieldSectionElement(dataLookup, ParameterDataType.NUMBER, null);
                            }
                        } else if (description.getType().equals(SortDescription.Type.DATE)) {
                            String inputPattern = StringUtilities.trim(description.getDateInputFormat());
                            String inputLocale = StringUtilities.trim(description.getDateInputLocale());
                            String outputLocalized = StringUtilities.trim(description.getDateInputFormatLocalized());
                            AbstractStructureElement.FieldSectionElement[] dataLookups = expression.getDataLookups();
                            // A setting is extracted as an expression only if it is non-empty,
                            // does not start with $ and is not single-quoted; the localized
                            // setting must also not be the literal true or false. For example,
                            // fmtField is extracted, while a quoted pattern and $fmt are not.
                            boolean processInputPattern = !StringUtilities.isEmpty(inputPattern) && !inputPattern.startsWith("$") && !StringUtilities.isSingleQuoted(inputPattern);
                            boolean processInputLocale = !StringUtilities.isEmpty(inputLocale) && !inputLocale.startsWith("$") && !StringUtilities.isSingleQuoted(inputLocale);
                            boolean processOutputLocalized = !StringUtilities.isEmpty(outputLocalized) && !outputLocalized.startsWith("$") && !StringUtilities.isSingleQuoted(outputLocalized) && !"true".equals(outputLocalized) && !"false".equals(outputLocalized);
                            if (processInputPattern) {
                                // A single untyped lookup in the pattern is typed
                                // DATE_FORMAT_INPUT, just as the locale lookup becomes LOCALE and
                                // the localized lookup BOOLEAN below.
                                AbstractStructureElement.FieldSectionElement[] dataLookupFields = extractDataLookupFieldsFromExpression(inputPattern, headerOrFooter, false, false, false);
                                if (dataLookupFields != null && dataLookupFields.length == 1 && dataLookupFields[0] != null && dataLookupFields[0].isField() && dataLookupFields[0].getDataParameterContext() == null) {
                                    dataLookupFields[0] = createNewFieldSectionElement(dataLookupFields[0], ParameterDataType.DATE_FORMAT_INPUT, null);
                                }
                                sortList.add(new TemplateExpression(inputPattern, dataLookupFields));
                            }
                            if (processInputLocale) {
                                AbstractStructureElement.FieldSectionElement[] dataLookupFields = extractDataLookupFieldsFromExpression(inputLocale, headerOrFooter, false, false, false);
                                if (dataLookupFields != null && dataLookupFields.length == 1 && dataLookupFields[0] != null && dataLookupFields[0].isField() && dataLookupFields[0].getDataParameterContext() == null) {
                                    dataLookupFields[0] = createNewFieldSectionElement(dataLookupFields[0], ParameterDataType.LOCALE, null);
                                }
                                sortList.add(new TemplateExpression(inputLocale, dataLookupFields));
                            }
                            if (processOutputLocalized) {
                                AbstractStructureElement.FieldSectionElement[] dataLookupFields = extractDataLookupFieldsFromExpression(outputLocalized, headerOrFooter, false, false, false);
                                if (dataLookupFields != null && dataLookupFields.length == 1 && dataLookupFields[0] != null && dataLookupFields[0].isField() && dataLookupFields[0].getDataParameterContext() == null) {
                                    dataLookupFields[0] = createNewFieldSectionElement(dataLookupFields[0], ParameterDataType.BOOLEAN, null);
                                }
                                sortList.add(new TemplateExpression(outputLocalized, dataLookupFields));
                            }

                            // dataLookups was read before the settings were processed, so this
                            // still refers to the sort-by lookup. That lookup is replaced with one
                            // whose context describes a sortDate function taking a date, format,
                            // locale and boolean. Slot 0 holds the lookup name; slots 1 to 3 hold
                            // a setting's literal text only when it was not extracted and does not
                            // start with $. For sort-by orderDate, a quoted pattern and localized
                            // true, slots 0, 1 and 3 get orderDate, the quoted text and true.
                            if (dataLookups != null && dataLookups.length == 1 && dataLookups[0] != null && dataLookups[0].isField() && dataLookups[0].getDataParameterContext() == null) {
                                AbstractStructureElement.FieldSectionElement dataLookup = expression.getDataLookups()[0];
                                String[] dataLookupVariables = new String[4];
                                dataLookupVariables[0] = dataLookup.getName();
                                if (!processInputPattern && (StringUtilities.isEmpty(inputPattern) || !inputPattern.startsWith("$"))) {
                                    dataLookupVariables[1] = inputPattern;
                                }
                                if (!processInputLocale && (StringUtilities.isEmpty(inputLocale) || !inputLocale.startsWith("$"))) {
                                    dataLookupVariables[2] = inputLocale;
                                }
                                if (!processOutputLocalized && (StringUtilities.isEmpty(outputLocalized) || !outputLocalized.startsWith("$"))) {
                                    dataLookupVariables[3] = outputLocalized;
                                }
                                expression.getDataLookups()[0] = new AbstractStructureElement.FieldSectionElement(dataLookup.getName(), dataLookup.isInHeaderOrFooter(), dataLookup.isArtificial(), dataLookup.isHyperlink(), dataLookup.getOriginalFieldText(), dataLookup.isHtmlRef(), new ParameterContext(new ParameterSignature(ParameterDataType.DATE, false), new FunctionSignature("sortDate", new ParameterSignature[]{new ParameterSignature(ParameterDataType.DATE, true), new ParameterSignature(ParameterDataType.DATE_FORMAT_INPUT, false), new ParameterSignature(ParameterDataType.LOCALE, false), new ParameterSignature(ParameterDataType.BOOLEAN, false)}, ParameterDataType.DATE), dataLookupVariables));
                            }
                        }
                    }
                }
                // Sort expressions are replaced in one step, even when every sort had a blank
                // sort-by expression and the array is empty.
                element.setSortExpressions(sortList.toArray(new TemplateExpression[0]));
            }
        }
    }


    /**
     * Copies the name and every flag of the original element and gives it a new parameter context
     * of the given data type whose variable list holds only the element's name. The callers in
     * this class always pass a null function signature.
     */
    private static AbstractStructureElement.FieldSectionElement createNewFieldSectionElement(
            AbstractStructureElement.FieldSectionElement originalElement,
            ParameterDataType dataType,
            FunctionSignature functionSignature) {

        return new AbstractStructureElement.FieldSectionElement(
                originalElement.getName(),
                originalElement.isInHeaderOrFooter(),
                originalElement.isArtificial(),
                originalElement.isHyperlink(),
                originalElement.getOriginalFieldText(),
                originalElement.isHtmlRef(),
                new ParameterContext(
                        new ParameterSignature(dataType, false),
                        functionSignature,
                        new String[]{originalElement.getName()}
                )
        );
    }
}
