package com.lanrarix.template.population.openoffice;
import com.lanrarix.document.ImageScalingDefault;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.MasterPageStyleSubTemplateCorrectionSection;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.PopulationTemplateCoordinateInjectionSection;
import com.lanrarix.template.analysis.SetFieldTextColourOverrideSection;
import com.lanrarix.template.analysis.SimpleHtmlInjectSection;
import com.lanrarix.template.analysis.SimpleTemplateImage;
import com.lanrarix.template.analysis.SimpleTemplateListItem;
import com.lanrarix.template.analysis.SimpleTemplatePlainTextSection;
import com.lanrarix.template.analysis.SimpleTemplateReferenceSection;
import com.lanrarix.template.analysis.SimpleTemplateRepeatableSection;
import com.lanrarix.template.analysis.SimpleTemplateRoot;
import com.lanrarix.template.analysis.SimpleTemplateSection;
import com.lanrarix.template.analysis.SimpleTemplateSkipSection;
import com.lanrarix.template.analysis.SimpleTemplateTableCell;
import com.lanrarix.template.analysis.SingleLineSubTemplateCorrectionSection;
import com.lanrarix.template.analysis.StyleInsertionSection;
import com.lanrarix.template.analysis.SubTemplateDefaultParagraphStyleSection;
import com.lanrarix.template.analysis.TableCellStyle;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.TemplateCoordinationSettingSection;
import com.lanrarix.template.analysis.TemplateListSection;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.TemplateTableColumn;
import com.lanrarix.template.analysis.list.ListStyle;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.template.analysis.openoffice.FieldParser;
import com.lanrarix.template.analysis.openoffice.expression.ExpressionFunctionException;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.ImageSupplier;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.template.population.PopulationListResetInfo;
import com.lanrarix.template.population.PopulationSettings;
import com.lanrarix.template.population.PopulationTask;
import com.lanrarix.template.population.RenderedListTracker;
import com.lanrarix.template.population.TemplateMergeCoordinate;
import com.lanrarix.template.population.render.DataProvisionMetaDataCollector;
import com.lanrarix.template.population.render.RendererRegistry;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.Base62Util;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.HtmlUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.pipeline.TaskException;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ContentStreamPopulatorObfImpl extends ContentStreamPopulator
{
	private final static int Ï = DMProperties.getInt("lanrarix.populator.deferredwrite.threshold.warn");
	private final static int B_2 = DMProperties.getInt("lanrarix.populator.deferredwrite.threshold.abort");

	private final static boolean ö = DMProperties.getBoolean("lanrarix.populator.merge.insertMagicSpace", true);

	private final static boolean Ċ = DMProperties.getBoolean("lanrarix.populator.html.injection.insertDummyPara", true);
	
	private static final char s = 'u';

	private static final TemplateVariable A = new TemplateVariable("idx", false);
	private static final TemplateVariable C = new TemplateVariable("itemidx", false);

	private final PopulatedFilesCollection č;

	//whether page breaks are written with h
	private static final boolean Ę;

	//page break
	private static final char[] h;

	//written after a blank paragraph when page breaks are not written with h
	private static final char[] k;

	//column break
	private final static char[] i;

	//bookmark start tag, up to the name
	private static final char[] y;

	//closes the bookmark start tag
	private static final char[] Ă;

	//bookmark end tag, up to the name
	private static final char[] p;

	//closes the bookmark end tag
	private static final char[] ĕ;

	private final TemplateAnalysis T;
	private final DataProvider Ì;
	private final boolean x;
	private final StreamTransferer ¤;	
	private _D µ;
	private DynamicStyleManager ï = new DynamicStyleManager();

	private _H è;

	private final RendererRegistry g;
	private final TemplateIdentifier e;
	private final TemplateMergeCoordinate þ;
	private final boolean ą;
	private final  TemplateStore Ë;
	private final ImageSupplier ď;
	private final ImageScalingDefault r;
	private final ConversionFormat[] Ā;
	private final boolean z;
	private final ListStyles Ç;
	private final PopulationSettings ì;

	private boolean º = false;
	private PopulationListResetInfo G;
	private RenderedListTracker Ô;
	private boolean Ď;
	private boolean K;
	private final boolean m;
	private String ä;

	private static class _C {
		private boolean A; 
	}

	//cell background colours, taken when the cell style is written
	private static class _H {
		private HashMap<SimpleTemplateTableCell, String> A = new HashMap<SimpleTemplateTableCell, String>();

		public String A(SimpleTemplateTableCell cell) {
			return A.remove(cell);
		}

		public void A(SimpleTemplateTableCell cell, String newCellStyleName) {
			A.put(cell, newCellStyleName);
		}
	}

	/**
	 * Renders one section and returns whether it produced content. conditionState is shared across
	 * the branches of one if/else chain. It is set true when a chain starts and set false once a
	 * branch is included, so later else branches are skipped.
	 */
	private boolean A(TemplateSection section, PopulationContext context, _C conditionState) throws IOException {
		boolean atSectionWithContent = false;
		DataProvisionMetaDataCollector.clear();
		if(section instanceof SimpleTemplateRoot) {
			boolean populated = false;
			if(DataProvisionMetaDataCollector.hasFailed()) {
				// this is at the root level, so we really want to
				// scrap the dodgy bits
				B(section);
			} else {
				populated = A(section.getSubSections(), context);
			}
			
			// Reported only for an error-free root coordinator at 0,0 that created no children.
			// The temporary section ends one position before it starts, so the error points at an
			// empty range at the current output position.
			if(!x && !º && þ != null && þ.isCoordinatorTemplate() && þ.getXCoord() == 0 && þ.getYCoord() == 0 && þ.getChildren() == null) {
				SimpleTemplateSection tempSec = new SimpleTemplatePlainTextSection("");
				tempSec.setStartIndex(¤.getCurrentPosition());
				tempSec.setEndIndex(¤.getCurrentPosition() - 1);
				String[] hints = {"make sure coordination always creates a document"};
				B("Coordinator", "Processing created zero coordinated documents", null, hints, tempSec);
			}
			return populated;
		} else if(section instanceof SimpleTemplateSkipSection) {
			// Drops the section from the output: stream up to it, then skip past its last index.
			¤.streamTo(section.getStartIndex());
			¤.skipTo(section.getEndIndex() + 1);
			return false;
		} else if(section instanceof TemplateTableColumn) {
			¤.streamTo(section.getEndIndex() + 1);
			return false;
		} else if(section.getParsedFieldDetails() != null && section.getParsedFieldDetails().isBreakField()) {
			¤.streamTo(section.getStartIndex());
			¤.skipTo(section.getEndIndex() + 1);

			//are we at the last repeat?
			boolean atLast = context.getItemNumber() == context.getSize();
			//the break is left out on the last repeat if the field asks for that
			if(!atLast || (atLast && !section.getParsedFieldDetails().isBreakFieldNotLast())) {
				if(section.getParsedFieldDetails().isPageBreak()) {
					// Ę selects how a page break is written. Otherwise a blank Standard paragraph
					// followed by k is written.
					if(Ę) {
						¤.write(h);
					} else {
						¤.write("<text:p text:style-name=\"Standard\"></text:p>".toCharArray());
						¤.write(k);
					}
				} else if(section.getParsedFieldDetails().isColumnBreak()) {
					¤.write(ContentStreamPopulatorObfImpl.i);
				} else {
					// Only page and column breaks are handled, and any other break field stops the
					// merge.
					throw new IllegalStateException("Unknown break type");
				}
			}
			return false;
		}
		//insert a blank paragraph ahead of a sub-template's content
		if(section instanceof MasterPageStyleSubTemplateCorrectionSection 
						&& þ != null
						&& !þ.isBeingCoordinated()
						&& þ.getYCoord() > 0 
						&& þ.isInjectPrecedingBlankParaAllowed()) {
				¤.streamTo(section.getStartIndex());
				¤.write("<text:p text:style-name=\"Standard\"></text:p>".toCharArray());
				Ď = true;
		} 
		//the same for a single line sub-template
		if(section instanceof SingleLineSubTemplateCorrectionSection 
					&& þ != null					
					&& !þ.isBeingCoordinated()
					&& þ.getYCoord() > 0
					&& þ.isInjectPrecedingBlankParaAllowed()) {
				¤.streamTo(section.getStartIndex());
				String insertPara = "<text:p text:style-name=\"Standard\"></text:p>";
				¤.write(insertPara.toCharArray());
				K = true;
		}
		if(section instanceof SubTemplateDefaultParagraphStyleSection) {
			¤.streamTo(section.getStartIndex());
			
			//dropped in an inserted sub-template, kept otherwise
			if(þ != null && !þ.isBeingCoordinated()
					&& þ.getYCoord() > 0) {
				¤.skipTo(section.getEndIndex() + 1);
			} else {
				¤.streamTo(section.getEndIndex() + 1);
			}
		}
		if(section instanceof TemplateCoordinationSettingSection) {
			TemplateCoordinationSettingSection t = (TemplateCoordinationSettingSection) section;
			// Padding and new-file requests mark the most recently populated file. If no file
			// exists yet, the request is dropped.
			if(t.isPadToEvenPage()) {
				//flag the last populated file for padding
				if(č != null) {
					PopulatedFilesCollection.PopulatedFile[] files = č.getFiles();
					if(files != null && files.length > 0) {
						files[files.length - 1].setPadToEvenPageRequested(true);
					}
				}
			} else if(t.isPadToOddPage()) {
				//flag the last populated file for padding
				if(č != null) {
					PopulatedFilesCollection.PopulatedFile[] files = č.getFiles();
					if(files != null && files.length > 0) {
						files[files.length - 1].setPadToOddPageRequested(true);
					}
				}
			} else if(t.isNewFile()) {
				//set it on the last populated file
				if(č != null) {
					PopulatedFilesCollection.PopulatedFile[] files = č.getFiles();
					if(files != null && files.length > 0) {
						files[files.length - 1].setNewFileRequested(true);

						//a filename may have been supplied? Let's see...
						String text = t.getParsedFieldDetails().getOriginalFieldTextSansPrefix();
						// Everything after "newFile:" is the file name, with the colon dropped by
						// the extra 1. For example, "newFile: $name" leaves "$name", which is then
						// resolved from the data.
						if(text.startsWith("newFile:")) {
							text = text.substring("newFile".length() + 1).trim();
							if (!StringUtilities.isEmpty(text)) {
								//the name may be a variable reference
								if(text.startsWith("$")) {
									try {
										ParsedField fieldCache = FieldParser.parse(text);
										// A failed reference is reported, and the unresolved text
										// is still used as the file name.
										text = A(fieldCache.getLastTerm(), context, text, section).getValue();

									} catch (TemplateParseException e) {
										B(section.getParsedFieldDetails().getOriginalFieldText(), "Can't process reference", e, new String[] { "Make sure your template reference variable is set correctly" }, section);
									}
								}
								files[files.length - 1].setNewFileName(text);

							}
						}
					}
				}
			}
		}
		//the field is replaced with _<y><x in base 62>, nothing at 0,0
		if(section instanceof PopulationTemplateCoordinateInjectionSection) {
			¤.streamTo(section.getStartIndex());

			int y = þ.getYCoord();
			int x = þ.getXCoord();
			//if we're 0,0 we don't need to do anything more
			if(!(y == 0 && x == 0)) {
				String string = "_" + y + Base62Util.fromBase10(x);
				¤.write(string.toCharArray());
			}
			¤.streamTo(section.getEndIndex() + 1);
		}
		//sub-template reference
		if(section instanceof SimpleTemplateReferenceSection) {
			¤.streamTo(section.getStartIndex());
			¤.skipTo(section.getEndIndex() + 1);
			SimpleTemplateReferenceSection t = (SimpleTemplateReferenceSection) section;
			String name = t.getName();
			String lookupValue = null;

			if(t.isTemplateLookup()) {               
				if(t.getParsedFieldDetails() == null || (t.getParsedFieldDetails().getTerms() == null && t.getParsedFieldDetails().getTerms().length == 0)) {
					throw new RuntimeException("Can't load sub-template: no lookup name found");
				}
				lookupValue = (String) A(false, t, t.getParsedFieldDetails().getTerms(), context, Ú, 0,null);
				// An empty or blank name for an optional reference silently renders nothing.
				if(lookupValue == null || "".equals(lookupValue.trim())) {
					//if it's not optional
					if(!t.isOptional()) {
						B(t.getParsedFieldDetails().getOriginalFieldText(), "Can't load sub-template: no lookup name found via lookup:" + t.getParsedFieldDetails().getOriginalFieldTextSansPrefix(), null, new String[]{"Make sure your DataProvider contains the requested lookup value"}, t);
					}
					return false;
				}
				name = lookupValue;
			}
			if(name == null || "".equals(name.trim())) {
				B(t.getParsedFieldDetails().getOriginalFieldText(), "Can't load sub-template: no lookup name found via lookup:" + t.getParsedFieldDetails().getOriginalFieldTextSansPrefix(), null, new String[]{"Make sure your DataProvider contains the requested lookup value"}, t);
				return false;
			} else {
				String originalName = name;

				//let's have a look at the name first
				name = name.replace('\\', '/');

				TemplateContext context2;

				//a / will indicate the context
				int i = name.lastIndexOf('/');
				if(i == -1) {
					//no context so we use the context of this template (ie one up the chain)                    
					context2 = this.e == null ? null : this.e.getContext();
				} else {
					//we have a context                    
					context2 = A(name.substring(0, i), this.e, Ë);
					name = name.substring(i + 1);
					if(name.length() < 1) {
						B(t.getParsedFieldDetails().getOriginalFieldText(), "Template name is not nice [" + originalName + "]", null, 
								new String[]{"Make sure you are using forward slashes: '/'", 
									"Make sure it is a well formed name"}, t);
						return false;
					}
				}
				TemplateIdentifier id = new TemplateIdentifier(name, context2);

				//check the chain
				List<TemplateIdentifier> lineage = þ.getLineage();
				if(lineage != null) {
					int n = 1;
					Iterator<TemplateIdentifier> it = lineage.iterator();
					while(it.hasNext()) {
						TemplateIdentifier o = it.next();
						if(id.equals(o)) {
							String error;
							error = "is calling [" + id + "]";
							StringBuffer msg = new StringBuffer();
							int showN = 5;
							int start = Math.max(0, n - showN);
							for(int y = start; y < lineage.size(); y++) {
								msg.append(lineage.get(y)).append(" -> ");
							}
							if(start > 0) {
								msg.insert(0, "...<" + start + " more>... ");
							}
							msg.append(this.e).append(" -> ").append(id).append("...");
							msg.insert(0, "Break this template Chain: [");
							msg.append(" ]");

							String[] hints = {
								"Ensure there are no \"loops\" in template referencing.",
								msg.toString()
							};
							B(t.getParsedFieldDetails().getOriginalFieldText(), 
									"Template Circular Reference: template [" + this.e + "] " + error, null, hints, t);
							return false;
						}
						n++;
					}
				}

				//get the template
				Template template = null;
				try {
					template = Ë.getTemplate(id);

					//1. make a bookmark
					//2. add a task
					String bookmark = "dmSubT" + (int) (Math.random() * 1000) + "T" + (č.getFiles().length + 1);

					if(log.isDebugEnabled()) {
						log.debug("created bookmark for sub-template insertion [" + bookmark + "] of template [" + name + "]");
					}

					// The child's coordinate carries the lineage used by the loop check for deeper
					// references.
					TemplateMergeCoordinate newCoord = þ.stepInto(id);
					//set optional insert of a tiny paragraph
					newCoord.setInjectPrecedingBlankParaAllowed(!t.isInList());
					//static PDF templates are only allowed from a coordinator
					if(template.getAnalysis().isPdf() && !þ.isCoordinatorTemplate()) {
						B(t.getParsedFieldDetails().getOriginalFieldText(), 
								"Static PDF templates can only be referenced from coordinator templates ", null, 
								new String[]{"Remove references to PDF templates or use a coordinator"}, t);
						return false;

						//nested coordinator templates are not allowed
					} else if(template.getAnalysis().isCoordinatorTemplate() && 
							(newCoord.hasCoordinatorAncestor() || newCoord.getXCoord() != 0 || newCoord.getYCoord() != 0)) {
						B(t.getParsedFieldDetails().getOriginalFieldText(), 
								"Nested coordinator templates are not allowed ", null, 
								new String[]{"Remove references to coordinator templates from other templates"}, t);
						return false;

						//already a coordinator? bail
					} else if(template.getAnalysis().isCoordinatorTemplate() && 
							newCoord.hasCoordinatorAncestor()) {
						return false;
					}


					PopulationTask populationtask = new PopulationTask(
							template.getInputStream(),
							null,
							template,
							Ì,
							g,
							č,
							bookmark,
							newCoord,
							context,
							ą,
							Ë,
							ď,
							r,
							Ā,
							this.z,
							Ô,
							G,
							ì,
							ä
							);

					// When enabled, a text:s element goes ahead of the bookmark.
					if(ö) {
						¤.write("<text:s/>".toCharArray());
					}

					// <text:bookmark-start text:name="thebookmarkname"/>
					¤.write(y);

					¤.write(bookmark.toCharArray());

					¤.write(Ă);

					¤.write(p);

					¤.write(bookmark.toCharArray());

					¤.write(ĕ);

					// The file count is taken before the sub-task runs, so the first file it
					// created sits at this index.
					int populatedFilesSize = č.size();
					new ODFExplodedTemplatePopulator().processTask(populationtask);

					//did we have errors?
					if(populationtask.isErrorsDetectedInDocument()) {
						º = true;
					}

					//flag the first file created by a coordinated sub-template as being coordinated
					if(newCoord.isBeingCoordinated() && č.getFiles().length > populatedFilesSize) {                          
						// Only the first file from a coordinated sub-template is flagged.
						č.getFiles()[populatedFilesSize].setBeingCoordinated(true);
					}

				} catch (TemplateNotFoundException e) {
					StringBuffer origLookupName = new StringBuffer();
					origLookupName.append("[").append(originalName).append("]");
					if(lookupValue != null ) {
						origLookupName.append(" via data lookup: [").append(lookupValue).append("]");
					}
					String[] hints = {"Make sure the template has been uploaded into the template store (using DropStoreHelper or StoreHelper)",
						"Check the template name"};
					B(t.getParsedFieldDetails().getOriginalFieldText(), "Template Not found " + origLookupName, null, hints, t);
					return false;
				} catch (TemplateStoreException e) {
					B(t.getParsedFieldDetails().getOriginalFieldText(), "Unable to get the template from the store", e, null, t);
					return false;
				} catch (TaskException e) {
					B(t.getParsedFieldDetails().getOriginalFieldText(), "Unable to merge in the sub-template", e, null, t);
					return false;                                        
				} finally {
					//clean up all the file stuff just in case
					if(template != null) {
						template.cleanup();
					}
				}
				return true;
			}
		} else if(section instanceof SimpleTemplateTableCell) {

			¤.streamTo(section.getStartIndex());
			boolean b = false;
			SimpleTemplateTableCell cell = (SimpleTemplateTableCell) section;
			TableCellStyle style = cell.getStyle();
			if(style == null) {
				//no style? bail
				b = A(section.getSubSections(), context);
				¤.streamTo(section.getEndIndex() + 1);
				return b;
			}
			TableCellStyle.RepeatingRowTopAndBottomBorderStyles borderStyles = style.getBorderStyles();
			boolean writeStyle = cell.dynamicStylingApplies();

			//dynamic content means the cell content is buffered until its style is known
			boolean buffer = false;
			if(A(cell.getSubSections())) {
				buffer = true;
				writeStyle = true;
			}

			//these values are only set if a conditional column border rule applies
			String newRightBorderStyle = null;
			String newLeftBorderStyle = null;


			if(cell.isAllColumnsRightConditional()) {
				//the rule applies if the row has a right border style different to the cell's original one
				boolean applyRule = cell.getParentRow().getRightBorderStyle() != null &&  !cell.getParentRow().getRightBorderStyle().equals(cell.getStyle().getOriginalRightBorder());

				boolean evaluation = false;
				if(applyRule) {
					evaluation = A(cell, context, true);
				}
				//if we have a rule and it's satisfied - we need 
				//an explicit border THIS row
				if(applyRule && evaluation) {
					newRightBorderStyle = cell.getParentRow().getRightBorderStyle();                                        
				}

			} 

			if(cell.isAllColumnsLeftConditional()) {
				//the rule applies if the row has a left border style different to the cell's original one
				boolean applyRule = cell.getParentRow().getLeftBorderStyle() != null &&  !cell.getParentRow().getLeftBorderStyle().equals(cell.getStyle().getOriginalLeftBorder());

				boolean evaluation = false;
				if(applyRule) {
					evaluation = A(cell, context, false);
				}
				//if we have a rule and it's satisfied - we need 
				//an explicit border THIS row
				if(applyRule && evaluation) {
					newLeftBorderStyle = cell.getParentRow().getLeftBorderStyle();                        
				}

			} 

			//the style name is written if styling is dynamic or a column border rule applies
			writeStyle = writeStyle | (newRightBorderStyle != null || newLeftBorderStyle != null);


			PopulationContext.PopulationIndex parentRowIndex = context.getTableRepeatingIndex();

			//no style to write, just write the content
			if(!writeStyle) {
				b = A(section.getSubSections(), context);
			} else {
				¤.streamTo(cell.getStyleNameStartIdx());
				¤.skipTo(cell.getStyleNameEndIdx() + 1);

				//cell must have style if we get to this point
				String colour = parentRowIndex == null ?
					null : (parentRowIndex.isEvenRow() ? style.getBgColourEven() : style.getBgColourOdd());

				colour = colour == null ? style.getOrigBgColour() : colour;

				//by default we take the style that we used to have                                                                
				String topAndBottomBorder = style.getOriginalTopBottomBorder();

				//repeating rows may have their own borders for the only, first, last and middle rows
				if(parentRowIndex != null && borderStyles != null) {
					if(parentRowIndex.isOnlyRow()) {
						topAndBottomBorder = borderStyles.getOnlyRowStyle();
					} else if(parentRowIndex.isFirstRow()) {
						topAndBottomBorder = borderStyles.getFirstRowStyle();

					} else if(parentRowIndex.isLastRow()) {
						topAndBottomBorder = borderStyles.getLastRowStyle();

					} else {
						topAndBottomBorder = borderStyles.getIntermediateRowStyle();
					}

				}


				CharArrayWriter caw = null;

				// The cell's style name comes before its content in the output, but the content
				// can change it. Buffering the content into a CharArrayWriter lets the style name
				// be written first and the content after it. The cell length is only the starting
				// capacity, and it is checked against the two thresholds.
				if(buffer) {

					int size = (int)cell.getLength();

					// Above the abort threshold the merge stops with an IllegalStateException.
					// Above the warn threshold it only logs a warning and continues. The abort
					// check comes first so oversized cells never reach the warning.
					if (size > B_2) {
						String message = "Processing aborted since memory limiting settings would be exceeded. The property \"lanrarix.populator.deferredwrite.threshold.abort\" is set to " + B_2 + 
						" and may be increased to allow this type of " + "document to be processed.  The min size required in " + "this instance is " + size;
						log.error(message);
						//throw an exception
						throw new IllegalStateException(message);
					}

					else if (size > Ï) {
						String message = "A deferred write has exceeded the in-memory warning threshold. The property \"lanrarix.populator.deferredwrite.threshold.warn\" is set to " + Ï + 
						" and may be increased to allow this type of " + "document to be processed without this warning.  The min size required in " + "this instance is " + size;
						log.warn(message);
					}



					if(è == null) {
						è = new _H();
					}

					caw = new CharArrayWriter(size);

					¤.pushWriter(caw);

					b = A(section.getSubSections(), context);

					// Each pushWriter must be matched by a popWriter of the same writer. A
					// different writer here means output was redirected inside the cell and never
					// restored, so the merge stops.
					if(¤.popWriter() != caw) {
						throw new IllegalStateException("Writer Mismatch");
					}

					// Any colour recorded for this cell while its content was rendered takes
					// precedence over the even, odd or original colour, so the buffered content
					// must be rendered before the style name is chosen.
					String embargoedByCellColour = è.A(cell);
					if(embargoedByCellColour != null) {
						colour = embargoedByCellColour;
					}
				}

				String newCellStyleName = ï.A(colour, topAndBottomBorder,                                                              
						//if the new borders have been gained by analysis then use the new else old
						newRightBorderStyle == null ? cell.getStyle().getOriginalRightBorder() : newRightBorderStyle,
						newLeftBorderStyle == null ? cell.getStyle().getOriginalLeftBorder() : newLeftBorderStyle,

						cell);

				// The new style name replaces the original name, which is skipped.
				¤.skipTo(cell.getStyleNameEndIdx() + 1);
				¤.write(newCellStyleName.toCharArray());

				if(!buffer) {
					b = A(section.getSubSections(), context);
				} else {                                
					//flush our buffer (we may not have had any output)
					if(caw != null) {
						// Buffered content goes out only now, straight after the new style name,
						// so the cell keeps its place in the stream.
						caw.writeTo(¤.getWriter());
					}
				}
			}

			¤.streamTo(section.getEndIndex() + 1);
			return b;
		} else if(section instanceof StyleInsertionSection) {
			StyleInsertionSection st = (StyleInsertionSection) section;
			//automatic styles
			if(st.isAutomaticStylesSection()) {
				A(section);

				//with dynamic styling the following output goes to the style writer
				if(T.hasDynamicTableStyling() || m) {
					¤.pushWriter(µ = new _D());
				}
			} else {
				// Writes the list styles derived by list resets at the non-automatic style
				// insertion point.
				if(Ç != null) {
					¤.streamTo(st.getStartIndex());                                        
					Iterator iterator = Ç.getDerivedStyles().iterator();
					while(iterator.hasNext()) {
						¤.write(((ListStyle) iterator.next()).toString().toCharArray());
					}
				}
			}
			return false;


			//to skip or not to skip a section
		} else if(section.isConditional()) {
			¤.streamTo(section.getStartIndex());

			boolean include = false;

			//whether this section is included depends on the earlier parts of the chain
			ParsedField parsedFieldDetails = section.getParsedFieldDetails();
			// An else-if is evaluated only while no earlier branch was taken. A plain else is
			// included only while conditionState still allows it.
			if(parsedFieldDetails.isConditionalSectionStart()) {
				conditionState.A = true;
				include = A(parsedFieldDetails, context, section);
			} else if(parsedFieldDetails.isConditionalSectionElseConditionStart() && conditionState.A) {
				include = A(parsedFieldDetails, context, section);
			} else if (conditionState.A) {
				//no earlier part of the chain has been included
				include = true;
			}
                       
			//if we skip it, we want to go to the end index plus one
			if(!include) {
				¤.skipTo(section.getEndIndex() + 1);
				return false;
			}
			// Marks the chain as satisfied so no later branch of it is rendered.
			conditionState.A = false;

		}


		if(section instanceof SimpleHtmlInjectSection) {
			¤.streamTo(section.getStartIndex());
			¤.skipTo(section.getEndIndex() + 1);
			// HTML fields are reported as an error in a coordinator template.
			if(þ.isCoordinatorTemplate()) {
				//we aren't allowed to use these
				B(section.getParsedFieldDetails().getOriginalFieldText(), "Can't use a html field in a coordinator template" + section.getParsedFieldDetails().getOriginalFieldTextSansPrefix(), null, new String[]{"Remove the html field"}, section);
			}
			SimpleHtmlInjectSection t = (SimpleHtmlInjectSection) section;
			String name = t.getLookupName();
			String lookupValue = null;


			if(t.getParsedFieldDetails() == null || (t.getParsedFieldDetails().getTerms() == null && t.getParsedFieldDetails().getTerms().length == 0)) {
				throw new RuntimeException("Can't lookup html data for name:[" + name + "]");
			}
			lookupValue = (String) A(false, t, t.getParsedFieldDetails().getTerms(), context, Ú, 0,null);

			//the looked up value is the HTML to insert

			//1. make a bookmark
			//2. add a file with the HTML
			String bookmark = "dmSubT" + (int) (Math.random() * 1000) + "T" + (č.getFiles().length + 1);

			if(log.isDebugEnabled()) {
				log.debug("created bookmark for html insertion [" + bookmark + "]");
			}

			if(ö) {
				¤.write("<text:s/>".toCharArray());
			}                        
			// <text:bookmark-start text:name="thebookmarkname"/>
			¤.write(y);

			¤.write(bookmark.toCharArray());

			¤.write(Ă);

			¤.write(p);

			¤.write(bookmark.toCharArray());

			¤.write(ĕ);

			File tempFile = FileUtilities.createTempFile("dmpop", ".html");

			//optionally inject a dummy paragraph into the HTML body
			String htmlToUse = lookupValue;
			// The dummy paragraph and the marker passed to č.add below are the same "repairme"
			// text, and changing one without the other breaks the pairing.
			if(Ċ) {
				htmlToUse = HtmlUtilities.injectHtmlIntoBody("<p>repairme</p>", htmlToUse);
			}

			// A null lookup adds no file, but the bookmark above has already been written.
			if(htmlToUse != null) {
				FileUtilities.storeToFile(new StringReader(htmlToUse), tempFile, htmlToUse.length());

				č.add(
						bookmark,
						tempFile,
						false,
						"repairme",
						null,
						null).setBasedOnTemplateId(this.e);
				if(log.isDebugEnabled()) {
					log.debug("added html file [" + tempFile.getName() + "] to insert at bookmark [" + bookmark + "]");
				}
			}

			return true;

		} else if(section instanceof SetFieldTextColourOverrideSection) {
			try {
				¤.streamTo(section.getStartIndex());
				¤.skipTo(section.getEndIndex() + 1);
				String colour = (String)A(false, section, section.getParsedFieldDetails().getTerms(), context, Ú, 0,null);
				// The resolved colour is kept in ä and passed to every later sub-template
				// population task.
				ä = ï.C(colour);
				return true;
			} catch (ExpressionFunctionException e) {
				B(section.getParsedFieldDetails().getOriginalFieldText(), "Can't evaluate provided text colour override:" + e.getMessage(), null,new String[]{"Check the value of the colour provided"}, section);
				return false;
			}
		}

		//this is the recursive bit
		if(section.isContainer()) {
			if(section.isRepeatable()) {
				¤.streamTo(section.getStartIndex());
				// The matching endRepeatingSection runs in the finally block even when rendering
				// throws.
				¤.startRepeatingSection(section.getStartIndex(), section.getEndIndex());
				try {
					SimpleTemplateRepeatableSection sectionCast = (SimpleTemplateRepeatableSection) section;
					// A single-iteration list item renders its content once, without evaluating
					// the repeat terms.
					if(sectionCast instanceof SimpleTemplateListItem && ((SimpleTemplateListItem) sectionCast).isSingleIteration()) {
						A(sectionCast.getSubSections(), context);
						¤.streamTo(sectionCast.getEndIndex() + 1);
					} else {
						if(section.getParsedFieldDetails() != null) {
							ParsedField.NameTerm[] terms = section.getParsedFieldDetails().getTerms();
							A(section.isContainer(), section, terms, context, new _E(), 0,null);
						}
					}
				} finally {
					¤.endRepeatingSection();
				}
			} else if(section.isConditional()) {
				¤.streamTo(section.getStartIndex());
				//skip the preamble if required
				if(section.skipPreAndPostAmble() && section.getPreAmbleEndIdx() > 0) {
					¤.skipTo(section.getPreAmbleEndIdx() + 1);
				}
				A(section.getSubSections(), context);
				//post amble, skip it
				if(section.skipPreAndPostAmble() && section.getPostAmbleStartIdx() > 0) {
					¤.streamTo(section.getPostAmbleStartIdx());
					¤.skipTo(section.getEndIndex() + 1);
				} else {
					¤.streamTo(section.getEndIndex() + 1);
				}
			} else if(section instanceof TemplateListSection) {
				TemplateListSection aSection = (TemplateListSection) section;
				//track the ids of the rendered lists
				if(aSection.getId() != null) {
					Ô.addId(aSection.getId());
				}
				RenderedListTracker.RenderedList provide = Ô.getMostRecentlyListAtLevel(aSection.getLevel());

				//write and insert the list tag

				¤.streamTo(section.getStartIndex());
				¤.streamTo(aSection.getStartIndex());
				boolean isReset = aSection.isContinueListDirective();
				boolean isNewResetStyle = aSection.isResetListDirective();
				TemplateListSection.ReferenceOtherListMode referenceList = TemplateListSection.USE_NO_LIST_REFERENCE_ATTRIBUTES;
				String referencedEarlierList = null;
				String uniqueStyleOverrideName = null;

				//do we need to rewrite the list tag at all?
				if(isNewResetStyle || aSection.isContinueListSomeway() || isReset || aSection.isCreatedId()) {
					String id = aSection.getId();

					/**
					 * RESET LIST
					 * the list gets a new id and, where it has a list style, a derived copy of that style
					 */
					if(isNewResetStyle) {
						if(G == null) {
							G = new PopulationListResetInfo();
						}
						// A reset gives the list a new id, and later continues are redirected to
						// it through G. For example, if the counter yields 2, list "L5" becomes
						// "L5r2". Its list style, when it has one, is copied under the style name
						// plus the same suffix.
						String mostUniqueString2 = "r" + G.incrementUniqueCounter();
						id = aSection.getId() + mostUniqueString2;
						G.addResetMapping(aSection.getId(), id);

						ListStyle listStyle = T.getStyleAnalysis().getListStyles().get(aSection.getTextStyleName());

						if(listStyle != null) {
							String useThisForTextStyle = aSection.getTextStyleName() + mostUniqueString2;
							ListStyle deriveNewCopy = listStyle.deriveNewCopy(useThisForTextStyle);
							uniqueStyleOverrideName = useThisForTextStyle;
							if(Ç != null) {
								Ç.addDerivedStyle(deriveNewCopy);
							}
						}
						referenceList = TemplateListSection.USE_NO_LIST_REFERENCE_ATTRIBUTES;
					} 

					/***
					 * CONTINUE LIST
					 */
					else if(isReset) {
						//refer to the most recent list on this level
						if(provide != null) {
							referencedEarlierList = provide.listSection.getId();
						}
						//that list may have been reset
						if(PopulationListResetInfo.hasResetInfo(G, referencedEarlierList)) {
							referencedEarlierList = G.getResetInfo(referencedEarlierList);
						}
						if(provide != null) {
							//use the style that list was rendered with
							uniqueStyleOverrideName = provide.renderedUsingStyle;
						}

						referenceList = TemplateListSection.USE_REFER_TO_SPECIFIED_LIST;
					}
					/** best fit **/
					else if(aSection.isContinueListSomeway()) {
						//find a rendered list to continue
						String candidate = T.getListTree().find(aSection.getId(), Ô.getIds());
						if(candidate != null) {
							referenceList = TemplateListSection.USE_REFER_TO_SPECIFIED_LIST;
							referencedEarlierList = candidate;
							//that list may have been reset
							if(PopulationListResetInfo.hasResetInfo(G, referencedEarlierList)) {
								referencedEarlierList = G.getResetInfo(referencedEarlierList);
							}
						} else {
							referenceList = TemplateListSection.USE_NO_LIST_REFERENCE_ATTRIBUTES;
						}
					}

					String listTag = TemplateListSection.getListTagStart(id);

					¤.write(listTag.toCharArray());

					listTag = aSection.getListTagReferenceOtherListAttributes(referenceList, referencedEarlierList, uniqueStyleOverrideName);

					¤.write(listTag.toCharArray());

					¤.write(aSection.getListTagClose().toCharArray());

					//and all the rest of the list tag which we don't modify
					¤.skipTo(aSection.getListTagEndIndex() + 1);                           
				}

				//record this list as the most recent one on its level
				Ô.setMostRecentListAtLevel(aSection.getLevel(), aSection, uniqueStyleOverrideName);

				A(section.getSubSections(), context);
				¤.streamTo(section.getEndIndex() + 1);
			} else if(section instanceof SimpleTemplateImage) {
				¤.streamTo(section.getStartIndex());
				atSectionWithContent=A(section, context);
				¤.skipTo(section.getEndIndex() + 1);
			} else {                        
				A(section.getSubSections(), context);
			}
		} else {
			¤.streamTo(section.getStartIndex());
			// The non-short-circuit | always renders the field, whatever the earlier value.
			atSectionWithContent=A(section, context)|atSectionWithContent;
			¤.skipTo(section.getEndIndex() + 1);
		}

		return atSectionWithContent;
	}


}
