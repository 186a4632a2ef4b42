/*
 * Runs one population task synchronously. addTask checks the task type, calls processTask, turns
 * any failure into the task's failed state and always marks the task complete. processTask either
 * copies a PDF template unchanged into a temp file, or splits the template input into its parts
 * and registers the output file first. It then populates content, followed by styles and meta with
 * the variables content produced and one shared ListStyles. Finally it adds manifest entries for
 * the collected pictures and writes a new zip, with errors from every stream OR'ed into one
 * document error flag.
 */
package com.lanrarix.template.population.openoffice;

import com.lanrarix.template.Template;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.template.analysis.openoffice.ODFManifestAnalysis;
import com.lanrarix.template.analysis.openoffice.ODFTemplateAnalysis;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.template.population.PopulationTask;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.MultiInputStreamBuilder;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.pipeline.DataTask;
import com.lanrarix.util.pipeline.DataWorker;
import com.lanrarix.util.pipeline.InvalidDataTaskException;
import com.lanrarix.util.pipeline.TaskException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Populates a template held in exploded form (its content, styles, manifest
 * and optional meta streams, then a zip of its other entries; see
 * MultiInputStreamBuilder) into a new ODF file, added to the task's files
 * collection under the task's bookmark. A static PDF template is added as it is.
 */
public class ODFExplodedTemplatePopulator implements DataWorker {

	private static final Logger LOG = LogManager.getLogger(ODFExplodedTemplatePopulator.class);

	/**
	 * Runs the population task at once and marks it complete, failed or not.
	 */
	public void addTask(DataTask task) throws InvalidDataTaskException {
		// Thrown before the try, so a task of the wrong type is never marked complete.
		if (!(task instanceof PopulationTask)) {
			throw new InvalidDataTaskException("Not a population task: " + task);
		}
		PopulationTask populationTask = (PopulationTask) task;
		try {
			processTask(populationTask);
		} catch (TaskException e) {
			populationTask.setFailed(e.getMessage(), e);
		} catch (RuntimeException e) {
			LOG.error("Population failed", e);
			// Unchecked failures are logged and prefixed, while a TaskException's message is kept
			// as it is.
			populationTask.setFailed("Population failed: " + e.getMessage(), e);
		} finally {
			// Runs on success and after either failure path.
			populationTask.setComplete();
		}
	}

	public void processTask(PopulationTask task) throws TaskException {
		Template template = task.getTemplate();
		TemplateAnalysis analysis = template.getAnalysis();
		PopulatedFilesCollection files = task.getPopulatedFilesCollection();
		try {
			// PDF path: nothing is populated, and the stored copy carries the analysed page count.
			if (analysis.isPdf()) {
				File pdf = FileUtilities.createTempFile("dmpop", ".pdf");
				FileUtilities.storeToFile(task.getTemplateInput(), pdf);
				PopulatedFilesCollection.PopulatedFile file = files.add(task.getBookmark(), pdf, false, null, null, null);
				file.setIsPdf(true);
				file.setPdfPageCount(analysis.getPdfPageCount());
				file.setBasedOnTemplateId(template.getId());
				return;
			}
			// The parts come in order: content, styles, manifest, meta when present, and last a
			// zip of the remaining entries.
			List<byte[]> parts = MultiInputStreamBuilder.read(task.getTemplateInput());
			ODFTemplateAnalysis odfAnalysis = analysis instanceof ODFTemplateAnalysis ? (ODFTemplateAnalysis) analysis
					: null;
			// Meta needs both a meta analysis and a fifth part. With five parts, meta is part 3
			// and the zip is part 4; with four parts, part 3 is the zip.
			boolean hasMeta = odfAnalysis != null && odfAnalysis.getMetaAnalysis() != null && parts.size() > 4;
			if (parts.size() < 4) {
				throw new TaskException("The template's working form has " + parts.size() + " parts, at least 4 expected");
			}

			// the document's entry goes in first, so that the sub-templates it references follow it
			File out = FileUtilities.createTempFile("dmpop", ".odt");
			// Passed to files.add before their values exist; the collection holds these same
			// objects, so the values set after content population reach it.
			AtomicBoolean leadingPara = new AtomicBoolean();
			AtomicBoolean trailingPara = new AtomicBoolean();
			PopulatedFilesCollection.PopulatedFile file = files.add(task.getBookmark(), out, false, false, null,
					leadingPara, trailingPara, analysis.getSensitivityLabelInfo());
			file.setBasedOnTemplateId(template.getId());

			ListStyles listStyles = new ListStyles();
			Map<String, InputStream> pictures = new LinkedHashMap<String, InputStream>();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			// Content is populated with no incoming variables, and listStyles is passed to all
			// three populators, so they work on one ListStyles instance.
			ContentStreamPopulatorObfImpl contentPopulator = populator(task, parts.get(0), content, analysis, null,
					listStyles, task.getFieldTextColourStyleName());
			ODFPopulationInformation contentInfo = contentPopulator.populate(task.getPopulationContext());
			pictures.putAll(contentInfo.getPictures());
			leadingPara.set(contentPopulator.isLeadingParaInjected());
			trailingPara.set(contentPopulator.isSingleLineParaInjected());
			file.setEmptyDocumentCreated(contentInfo.isEmptyDocumentCreated());
			boolean errors = contentInfo.isErrorsDetected();

			// headers and footers see the variables the body set
			byte[] styles = parts.get(1);
			// Without a style analysis, the styles stream is written unchanged.
			if (analysis.getStyleAnalysis() != null) {
				ByteArrayOutputStream stylesOut = new ByteArrayOutputStream();
				// Also takes the colour override style name that the content population reported.
				ODFPopulationInformation stylesInfo = populator(task, styles, stylesOut, analysis.getStyleAnalysis(),
						contentInfo.getPopulationVariables(), listStyles,
						contentInfo.getFieldTextColourOverrideStyleName()).populate(task.getPopulationContext());
				pictures.putAll(stylesInfo.getPictures());
				errors |= stylesInfo.isErrorsDetected();
				styles = stylesOut.toByteArray();
			}
			byte[] meta = hasMeta ? parts.get(3) : null;
			if (hasMeta) {
				ByteArrayOutputStream metaOut = new ByteArrayOutputStream();
				// Meta gets the content variables but no colour style name.
				errors |= populator(task, meta, metaOut, odfAnalysis.getMetaAnalysis(),
						contentInfo.getPopulationVariables(), listStyles, null).populate(task.getPopulationContext())
						.isErrorsDetected();
				meta = metaOut.toByteArray();
			}
			// Only ever set to true here, never cleared.
			if (errors) {
				task.setErrorsDetectedInDocument(true);
			}
			byte[] manifest = manifest(parts.get(2), odfAnalysis == null ? null : odfAnalysis.getManifestAnalysis(),
					pictures.keySet());
			write(out, content.toByteArray(), styles, manifest, meta, parts.get(parts.size() - 1), pictures);
		} catch (IOException e) {
			// An IOException becomes a TaskException naming the template, which addTask records as
			// the failure.
			throw new TaskException("Unable to populate template " + template.getId() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Each stream gets its own populator built from the task's settings; only the stream, output,
	 * analysis, variables and colour style name differ.
	 */
	private static ContentStreamPopulatorObfImpl populator(PopulationTask task, byte[] stream, OutputStream out,
			TemplateAnalysis analysis, Map variables, ListStyles listStyles, String colourStyleName) {
		return new ContentStreamPopulatorObfImpl(new ByteArrayInputStream(stream), out, analysis,
				task.getDataProvider(), task.getRendererRegistry(), task.getBookmark() != null,
				task.getPopulatedFilesCollection(), task.getTemplate().getId(), task.getMergeCoordinate(),
				task.isPopulationErrorsFatal(), task.getTemplateStore(), task.getImageSupplier(),
				task.getImageScalingDefault(), task.getConversionFormats(), task.isProcessTextMarkup(), variables,
				listStyles, task.getListTracker(), task.getListResetInfo(), task.getPopulationSettings(),
				colourStyleName);
	}

	/** The manifest with an entry for each picture added. */
	private static byte[] manifest(byte[] manifest, ODFManifestAnalysis analysis, Set<String> pictures) {
		String text = new String(manifest, StandardCharsets.UTF_8);
		// A positive insertion point from the manifest analysis is used; otherwise entries go just
		// before the closing manifest tag. Example: one picture and a manifest ending in that
		// closing tag give one file-entry inserted right before it.
		int at = analysis != null && analysis.getPictureInsertionPoint() > 0 ? (int) analysis.getPictureInsertionPoint()
				: text.lastIndexOf("</manifest:manifest>");
		// With no pictures, or no place to insert, the original bytes are returned untouched.
		if (pictures.isEmpty() || at < 0) {
			return manifest;
		}
		StringBuilder entries = new StringBuilder();
		for (String path : pictures) {
			entries.append("<manifest:file-entry manifest:full-path=\"").append(path)
					.append("\" manifest:media-type=\"\"/>");
		}
		return (text.substring(0, at) + entries + text.substring(at)).getBytes(StandardCharsets.UTF_8);
	}

	/** Writes the ODF file: mimetype first and stored, then the populated streams and the rest. */
	private static void write(File out, byte[] content, byte[] styles, byte[] manifest, byte[] meta, byte[] remaining,
			Map<String, InputStream> pictures) throws IOException {
		Map<String, byte[]> others = new LinkedHashMap<String, byte[]>();
		// The remaining entries are read fully into memory in their zip order, with directories
		// skipped.
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(remaining));
		try {
			for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
				if (!e.isDirectory()) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					FileUtilities.streamOut(zin, bytes, new byte[8192]);
					others.put(e.getName(), bytes.toByteArray());
				}
			}
		} finally {
			FileUtilities.close(zin);
		}
		Set<String> written = new HashSet<String>();
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(out));
		try {
			// Falls back to the ODF text mimetype when the zip has none.
			byte[] mimetype = others.containsKey("mimetype") ? others.get("mimetype")
					: "application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.US_ASCII);
			ZipEntry entry = new ZipEntry("mimetype");
			// ZipOutputStream needs size and CRC set before a STORED entry is written, and ODF
			// expects mimetype as the first, uncompressed entry.
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(mimetype.length);
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			entry.setCrc(crc.getValue());
			put(zout, entry, mimetype, written);
			put(zout, new ZipEntry("content.xml"), content, written);
			put(zout, new ZipEntry("styles.xml"), styles, written);
			if (meta != null) {
				put(zout, new ZipEntry("meta.xml"), meta, written);
			}
			put(zout, new ZipEntry("META-INF/manifest.xml"), manifest, written);
			for (Map.Entry<String, byte[]> e : others.entrySet()) {
				// Skips names already written, such as an earlier content.xml, because
				// ZipOutputStream rejects a duplicate entry name.
				if (!written.contains(e.getKey())) {
					put(zout, new ZipEntry(e.getKey()), e.getValue(), written);
				}
			}
			// Pictures go last and are not recorded in written; each stream is closed even when
			// copying it fails.
			for (Map.Entry<String, InputStream> e : pictures.entrySet()) {
				try {
					zout.putNextEntry(new ZipEntry(e.getKey()));
					FileUtilities.streamOut(e.getValue(), zout, new byte[8192]);
					zout.closeEntry();
				} finally {
					FileUtilities.close(e.getValue());
				}
			}
		} finally {
			// Closing the zip stream also closes the file stream under it.
			zout.close();
		}
	}

	private static void put(ZipOutputStream zout, ZipEntry entry, byte[] data, Set<String> written) throws IOException {
		zout.putNextEntry(entry);
		zout.write(data);
		zout.closeEntry();
		// Recorded only after the entry has been fully written.
		written.add(entry.getName());
	}
}
