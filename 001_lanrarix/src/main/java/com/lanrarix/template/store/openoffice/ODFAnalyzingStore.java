/*
 * Wraps another TemplateStore and adds content analysis when a template is stored; every other
 * store operation is passed straight to the wrapped store. storeTemplate copies the raw template
 * to a temp file while a MessageDigest reads it. For a PDF source it builds an analysis from the
 * source analysis and a page count. Otherwise it unpacks the ODF zip into a temp directory,
 * preprocesses it and analyzes content, styles, manifest and optionally meta in a fixed order. It
 * then hands the file, the unpacked parts, the analysis and the thumbnail to the delegate and
 * deletes all temp files once the delegate returns.
 */
package com.lanrarix.template.store.openoffice;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.ImageAnalysis;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.openoffice.ODFContentAnalyzer;
import com.lanrarix.template.analysis.openoffice.ODFTemplateAnalysis;
import com.lanrarix.template.analysis.openoffice.ProcessingContentFile;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.B;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.Equivalence;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.MultiInputStreamBuilder;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.TextBuffer;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.pdf.PDFUtilitiesFactory;
import com.lanrarix.util.properties.PropertiesProvider;
import com.lanrarix.util.thirdparty.ImageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A template store that performs content analysis on the template and then
 * delegates to another TemplateStore for actual storage. After analysis, the
 * template content is stored as a series of files. The main content files
 * (content.xml, styles.xml and the manifest) are stored separately and the
 * rest are stored as a zip.
 * 
 */
public class ODFAnalyzingStore implements TemplateStore {
	private static final Logger LOG = LogManager.getLogger(ODFAnalyzingStore.class);
	/**
	 * Read again on every storeTemplate call and defaults to true, so the preprocessor runs unless
	 * the property is set to false.
	 */
	private static final String PREPROCESSOR_PROPERTY = "lanrarix.analyzer.preprocessor.enabled";
	private static final String METAFILE_PROCESSING_PROPERTY = "lanrarix.populator.metaFile.processing.enabled";
	/**
	 * Read once when the class loads; it decides both whether meta.xml gets a rule in ENTRY_RULES
	 * and whether analyze processes it, so the two stay in step.
	 */
	private static final boolean metaFileProcessingEnabled = DMProperties.getBoolean(
			METAFILE_PROCESSING_PROPERTY, false);
	/**
	 * Also read only at class load; when true, a top-level entry named exactly "layout-cache" is
	 * left out of the zip of remaining entries.
	 */
	private static boolean stripLayoutCache = DMProperties.getBoolean(
			"lanrarix.analyzer.stripLayoutCache", false);
	private static final String PICTURES_PREFIX = "Pictures/";

	/**
	 * Rules are matched by exact full entry path, and each rule's order is its list index at the
	 * moment it was added.
	 */
	private static final List ENTRY_RULES = new ArrayList();

	static {
		// The orders come out as content.xml 0, styles.xml 1 and manifest 2, plus meta.xml 3 when
		// enabled; analyze relies on these positions after sorting.
		ENTRY_RULES.add(new EntryRule("content.xml", true, ENTRY_RULES.size()));
		ENTRY_RULES.add(new EntryRule("styles.xml", true, ENTRY_RULES.size()));
		ENTRY_RULES.add(new EntryRule("META-INF/manifest.xml", true,
				ENTRY_RULES.size()));
		if (metaFileProcessingEnabled) {
		  ENTRY_RULES.add(new EntryRule("meta.xml", true, ENTRY_RULES.size()));
		}
		// The thumbnail is not exploded, so it goes into the zip of remaining entries, but it is
		// also kept as its own file so storeTemplate can stream it to the delegate; its order is 3
		// or 4 depending on the meta flag.
		ENTRY_RULES.add(new EntryRule("Thumbnails/thumbnail.png", false, true, ENTRY_RULES.size()));
	}

	/** store that this store delegates to. */
	private TemplateStore delegate;

	/**
	 * Every TemplateStore method here except storeTemplate forwards unchanged to this delegate.
	 */
	public ODFAnalyzingStore(TemplateStore delegate) {
		this.delegate = delegate;
	}

	public TemplateDetails[] findByContext(TemplateContext context, boolean hydrate) throws IOException, TemplateStoreException {
		return delegate.findByContext(context, hydrate);
	}

	public InputStream getOriginalTemplate(TemplateIdentifier id)
			throws IOException, TemplateNotFoundException {
		return delegate.getOriginalTemplate(id);
	}

	public void deleteAll() throws TemplateStoreException {
		delegate.deleteAll();
	}

	public void deleteTemplate(TemplateIdentifier id)
			throws TemplateStoreException {
		delegate.deleteTemplate(id);
	}

	public void deleteTemplates(TemplateContext context, boolean includeChilds)
			throws TemplateStoreException {
		delegate.deleteTemplates(context, includeChilds);
	}

	public long getTemplateStoredTime(TemplateIdentifier id)
			throws TemplateStoreException {
		return delegate.getTemplateStoredTime(id);
	}

	public Template getTemplate(TemplateIdentifier id) throws IOException,
			TemplateNotFoundException, TemplateStoreException {
		return delegate.getTemplate(id);
	}

	/**
	 * Unknown templateData is read in full to a temp file before anything else happens, and
	 * odfTemplate is only unpacked for non-PDF sources. TemplateParseException from analysis is
	 * wrapped as TemplateStoreException.
	 */
	public TemplateDetails storeTemplate(TemplateIdentifier id,
			InputStream templateData, Long modtime, InputStream odfTemplate,
			TemplateAnalysis sourceAnalysis, InputStream thumbnailInput,
			boolean overwrite, boolean strictTemplateAnalysis, String locale,
			String timezone, boolean allowPaddedFields, PropertiesProvider opts)
		throws IOException, TemplateAlreadyExistsException,
			TemplateStoreException
	{
		// The DigestInputStream updates md with every byte read, so the digest covers exactly what
		// storeToFile copies from templateData.
		MessageDigest md = B.B();
		DigestInputStream dis = new DigestInputStream(templateData, md);

	    File templateFile = FileUtilities.createTempFile("dms", ".tmp");
		ExplodedFileSet extracted = null;
		InputStream is = null;

		InputStream in = null;
		try
		{
			// The signature can only be taken after this call, because the digest is complete only
			// once the stream has been read to its end.
			FileUtilities.storeToFile(dis, templateFile);
			String md5Sig = B.getHexString(md, dis);

			TemplateAnalysis finalAnalysis = null;
			MultiInputStreamBuilder multiInputStreamBuilder = null;

			// PDF sources skip unpacking, so the delegate receives a null MultiInputStreamBuilder
			// and a null thumbnail stream.
			if ( sourceAnalysis != null
				 && sourceAnalysis.isPdf() ){
				ODFTemplateAnalysis pdfAnalysis = new ODFTemplateAnalysis();
				pdfAnalysis.setIsPdf(true);
				pdfAnalysis.setCoordinatorTemplate(false);
				pdfAnalysis.setExternalResources(sourceAnalysis.getExternalResources());
				pdfAnalysis.setFontInfo(sourceAnalysis.getFontInfo());
				pdfAnalysis.setHasExternalResourcesPermissionFailures(sourceAnalysis.hasExternalResourcesPermisionFailures());
				pdfAnalysis.setSensitivityLabelInfo(sourceAnalysis.getSensitivityLabelInfo());
				pdfAnalysis.setProcessedWithExternalConverter(sourceAnalysis.getProcessedWithExternalConverter());
				pdfAnalysis.setOriginalMD5(md5Sig);

				int numPages = 0;
				try
				{
					// If counting fails, a warning is logged and the page count stays 0 rather
					// than failing the store.
					numPages = PDFUtilitiesFactory.getPdfUtilitiesInstance().countPages(templateFile);
				} catch (IOException e)
				{
					LOG.warn("Failed to retrieve page count for static PDF template:" + id.getName(), e);
				}
				pdfAnalysis.setPdfPageCount(numPages);

				finalAnalysis = pdfAnalysis;
			}
			else {
				// The rest of the pipeline relies on odfTemplate being a zip that holds
				// content.xml, styles.xml and META-INF/manifest.xml, since analyze reads them by
				// position.
				extracted = explodeTemplate(odfTemplate);
				// Preprocessing changes the unpacked files in place, so it has to run before the
				// thumbnail is opened and before analyze reads them.
				if (DMProperties.getBoolean(PREPROCESSOR_PROPERTY, true)) {
				  TemplatePreProcessor preProcessor = new TemplatePreProcessor();
				  preProcessor.preProcess(extracted);
				}
	
				// The thumbnail stream is closed in the finally block, not here, because the
				// delegate reads it.
				if (extracted.getThumbnail() != null) {
					is = new FileInputStream(extracted.getThumbnail());
				}
	
				// The cast holds because analyze returns the analysis built by the content
				// analyzer, which is an ODFTemplateAnalysis.
				ODFTemplateAnalysis odfAnalysis = (ODFTemplateAnalysis) analyze(
						extracted, strictTemplateAnalysis, locale, timezone,
						sourceAnalysis, allowPaddedFields, opts);
				odfAnalysis.setOriginalMD5(md5Sig);
	
				finalAnalysis = odfAnalysis;
				// getFiles gives the sorted unpacked files followed by the zip of remaining
				// entries, e.g. content, styles, manifest, remainder.
				multiInputStreamBuilder = new MultiInputStreamBuilder(extracted.getFiles());
			}

			in = new FileInputStream(templateFile);
			// The delegate has to finish reading in, the builder's files and the thumbnail before
			// it returns, because the finally block closes and deletes all of them.
			TemplateDetails details = delegate.storeTemplate(id,
					in, modtime, multiInputStreamBuilder,
					finalAnalysis, is, overwrite,
					strictTemplateAnalysis, locale, timezone,
					allowPaddedFields, opts);

			if (LOG.isDebugEnabled()) {
				LOG.debug("Stored Name: " + id.getName());
				LOG.debug("Stored Context: " + id.getContext());
				LOG.debug("Stored MD5: " + md5Sig);
			}
			return details;
		} catch (TemplateParseException e) {
			// Analysis parse failures reach callers as a store failure with the parse error as
			// cause.
			throw new TemplateStoreException(e);
		} finally {
			// Cleanup runs on success and failure alike; ExplodedFileSet.delete accepts null for
			// the PDF path where nothing was unpacked.
			FileUtilities.close(in);
			FileUtilities.delete(templateFile);
			FileUtilities.close(is);
			ExplodedFileSet.delete(extracted);
		}
	}

	/**
	 * Builds one analysis from the content file and attaches the styles, manifest, optional meta
	 * and image results to it. Content must be processed before styles because the styles analyzer
	 * is set up from the content analyzer's results.
	 */
	public TemplateAnalysis analyze(ODFAnalyzingStore.ExplodedFileSet files,
			boolean strict, String locale,
			String timezone, TemplateAnalysis sourceAnalysis,
			boolean allowPaddedFields, PropertiesProvider opts)
		throws IOException, TemplateParseException
	{
		InputStream contentIn = null;
		InputStream stylesIn = null;
		try
		{
			File contentFile = null;
			// Index 0 is content.xml only when that entry existed, since getFiles lists unpacked
			// files sorted by rule order.
			contentFile = files.getFiles()[0];
			contentIn = new FileInputStream(contentFile);
			ODFContentAnalyzer contentAnalyzer;
			ODFTemplateAnalysis analysis;
			TextBuffer stylesToPromoteToStylesXml;

			try {
				// EXTRACTION ORDER IS IMPORTANT - CONTENT MUST ALWAYS BE EXTRACTED FIRST
				contentAnalyzer = new ODFContentAnalyzer(ProcessingContentFile.CONTENT, sourceAnalysis);
				analysis = contentAnalyzer.process(contentIn, strict, locale,
						timezone, allowPaddedFields, opts);
				// These styles, gathered while reading content.xml, are handed to the styles
				// analyzer below; reversing the two steps would leave that input empty.
				stylesToPromoteToStylesXml = contentAnalyzer.getStylesToPromoteToStylesXml();
			} finally {
				FileUtilities.close(contentIn);
				contentIn = null;
			}

			// Index 1 is styles.xml, the rule with order 1.
			File stylesFile = files.getFiles()[1];
			stylesIn = new FileInputStream(stylesFile);
			ODFTemplateAnalysis stylesAnalysis = null;
			try {
				// EXTRACTION ORDER IS IMPORTANT - CONTENT MUST ALWAYS BE EXTRACTED FIRST
				ODFContentAnalyzer stylesAnalyzer = new ODFContentAnalyzer(ProcessingContentFile.STYLES, null);
				// Only the content analyzer received sourceAnalysis; the styles analyzer works
				// from the promoted styles and the list styles of interest found in content.
				stylesAnalyzer.setStylesToPromoteToStylesXml(stylesToPromoteToStylesXml);
				stylesAnalyzer.setListStylesOfInterest(contentAnalyzer.getListStylesOfInterest());
				stylesAnalysis = stylesAnalyzer.process(stylesIn, strict,
						locale, timezone, allowPaddedFields, opts);
			} finally {
				FileUtilities.close(stylesIn);
				stylesIn = null;
			}

			ODFTemplateAnalysis metaAnalysis = null;
			// metaAnalysis stays null unless the flag is on and index 3 really is the meta file.
			if (metaFileProcessingEnabled
					&& "meta.xml".equals(files.getFiles()[3].getName())) {
  			// Index 3 holds meta.xml only because its rule is added under the same static flag;
  			// with the flag off, or when the document has no meta.xml, index 3 is the zip of
  			// remaining entries.
  			File metaFile = files.getFiles()[3];
  			InputStream metaIn = new FileInputStream(metaFile);
  			try {
  				// EXTRACTION ORDER IS NOT IMPORTANT
  				ODFContentAnalyzer metaAnalyzer = new ODFContentAnalyzer(ProcessingContentFile.META, null);
  				metaAnalysis = metaAnalyzer.process(metaIn, strict,
  						locale, timezone, allowPaddedFields, opts);
  			} finally {
  				FileUtilities.close(metaIn);
  				metaIn = null;
  			}
			}

			// Index 2 is the manifest, the rule with order 2, and it is read whether or not meta
			// was processed.
			File manifestFile = files.getFiles()[2];
			InputStream manifestIn = new FileInputStream(manifestFile);
			ODFTemplateAnalysis manifestAnalysis = null;
			try {
				// EXTRACTION ORDER IS NOT IMPORTANT
				ODFContentAnalyzer manifestAnalyzer = new ODFContentAnalyzer(ProcessingContentFile.MANIFEST, null);
				manifestAnalysis = manifestAnalyzer.process(manifestIn, strict,
						locale, timezone, allowPaddedFields, opts);
			} finally {
				FileUtilities.close(manifestIn);
				manifestIn = null;
			}

			// The content analysis is the returned object; the others are attached to it, and only
			// the manifest's inner manifest analysis is kept.
			analysis.setStyleAnalysis(stylesAnalysis);
			analysis.setManifestAnalysis(manifestAnalysis
					.getManifestAnalysis());
			analysis.setMetaAnalysis(metaAnalysis);
			analysis.setTemplateImages(files.getImageAnalysis());

			// With a source analysis, converter, font, sensitivity label and external resource
			// details are copied over so they match the source.
			if (sourceAnalysis != null) {
				analysis.setProcessedWithExternalConverter(
						sourceAnalysis.getProcessedWithExternalConverter());
				analysis.setFontInfo(sourceAnalysis.getFontInfo());
				analysis.setSensitivityLabelInfo(sourceAnalysis.getSensitivityLabelInfo());

				analysis.setExternalResources(sourceAnalysis.getExternalResources());
				analysis.setHasExternalResourcesPermissionFailures(sourceAnalysis.hasExternalResourcesPermisionFailures());
			}
			analysis.setProcessedAllowingPaddedFields(allowPaddedFields);

			return analysis;
		} finally {
			// Each inner finally nulls its stream after closing, so these calls only matter when
			// opening a file throws before its inner try begins.
			FileUtilities.close(stylesIn);
			FileUtilities.close(contentIn);
		}
	}

	public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier id)
			throws IOException, TemplateNotFoundException,
			TemplateStoreException {
		return delegate.getTemplateAnalysis(id);
	}

	/**
	 * Construct a set of exploded files from the given template. Uses default
	 * rules to decide what files go where.
	 * 
	 * @throws IOException
	 */
	private ExplodedFileSet explodeTemplate(InputStream in) throws IOException {
		return explodeTemplate(in, ENTRY_RULES);
	}

	/**
	 * Construct a set of exploded files from the given template. Uses the given
	 * list of rules ({@link #ENTRY_RULES}) that determine where files go.
	 * 
	 * @return an {@link ExplodedFileSet}
	 * @throws IOException
	 */
	private ExplodedFileSet explodeTemplate(InputStream in, List rules)
			throws IOException {
		// All unpacked files are written under this directory, and ExplodedFileSet.delete later
		// removes it recursively.
		File rootDir = ExplodedFileSet.createExplodedWorkingDir(null);
		ZipInputStream zin = null;
		ZipOutputStream exploded = null;
		OutputStream fos = null;

		ArrayList images = new ArrayList();

		File zipOfRemaining = null;

		try {
			// Collects every entry not kept as its own unpacked file (plus the thumbnail) into a
			// new zip under rootDir.
			zipOfRemaining = FileUtilities.createTempFile("dm_", "xpl", rootDir);
			List explodedFiles = new ArrayList();

			zin = new ZipInputStream(in);
			exploded = new ZipOutputStream(new FileOutputStream(zipOfRemaining));

			File thumbnail = null;
			ZipEntry entry;
			// Entries are handled in archive order, and each one is read fully before getNextEntry
			// moves on.
			while ((entry = zin.getNextEntry()) != null) {
				EntryRule rule = EntryRule.find(rules, entry.getName());
				if (rule != null) {
					// The file inside rootDir takes the name returned by stripDirectoryFromPath,
					// which the meta.xml name check in analyze depends on.
					String entryName = StringUtilities.stripDirectoryFromPath(entry.getName());
					ExplodedFile file = new ExplodedFile(new File(rootDir, entryName), rule.order());
					// Low level write so that resources within archive can be
					// closed quickly
					fos = new FileOutputStream(file.file);
					try {
						writeOut(zin, entry, fos);
					} finally {
						fos.close();
						fos = null;
					}

					// Exploded rules produce a separate file only; non-exploded ones are copied
					// into the remaining zip from the file just written, so the file stays on disk
					// as well.
					if (rule.isExploded()) {
						explodedFiles.add(file);
					} else {
						exploded.putNextEntry(new ZipEntry(entry.getName()));
						FileUtilities.streamOut(file.file, exploded);
						exploded.closeEntry();
					}
					// Only a rule marked as thumbnail sets this, so it stays null when the archive
					// has no Thumbnails/thumbnail.png.
					if (rule.isThumbnail()) {
						thumbnail = file.file;
					}
				} else {
					// Only the exact top-level name matches; the entry is skipped and never read.
					if (stripLayoutCache
							&& "layout-cache".equals(entry.getName()))
					{
						LOG.debug("dropping layout-cache");
					} else {
						// Pictures are measured and still copied into the remaining zip; one that
						// cannot be identified is logged and left out of the image list, but its
						// bytes are kept.
						if (entry.getName().startsWith(PICTURES_PREFIX)) {
							ImageAnalysis.ImageDetail media;
							try {
								media = analyzeTemplateImage(zin, entry, exploded);
							} catch (CannotDetermineImageInfoException e) {
								LOG.info("Cannot determine template image details (not a problem unless image is for placeholding):"
												+ e.getMessage());
								media = null;
							}
							// A null result comes from a directory entry and adds nothing to the
							// image list.
							if (media != null) {
								images.add(media);
							}
						} else {
							// Low level write so that resources within archive
							// can be closed quickly
							exploded.putNextEntry(new ZipEntry(entry.getName()));
							writeOut(zin, entry, exploded);
							exploded.closeEntry();
						}
					}
				}
			}
			// Closing finishes the zip file before it is handed out, and nulling it stops the
			// catch block from closing it again.
			exploded.close();
			exploded = null;
			fos = null;

			File[] explodedFiles2 = null;
			// Sorting restores rule order whatever the archive order; entries styles.xml,
			// content.xml, manifest (orders 1, 0, 2) become content, styles, manifest.
			if (!explodedFiles.isEmpty()) {
				Collections.sort(explodedFiles, new Comparator() {
					public int compare(Object o1, Object o2) {
						ExplodedFile e1 = (ExplodedFile) o1;
						ExplodedFile e2 = (ExplodedFile) o2;
						if (e1.order == e2.order) {
							return 0;
						} else if (e1.order < e2.order) {
							return -1;
						} else {
							return 1;
						}
					}
				});
				// explodedFiles2 stays null when no entry matched a rule.
				explodedFiles2 = new File[explodedFiles.size()];
				for (int i = 0; i < explodedFiles2.length; i++) {
					explodedFiles2[i] = ((ExplodedFile) explodedFiles.get(i)).file;
				}
			}

			// imageAnalysis is null, not empty, when no picture was measured.
			ImageAnalysis imageAnalysis = null;
			if (!images.isEmpty()) {
				ImageAnalysis.ImageDetail[] imageArray = null;
				imageArray = new ImageAnalysis.ImageDetail[images.size()];
				images.toArray(imageArray);
				imageAnalysis = new ImageAnalysis();
				imageAnalysis.setImages(imageArray);
			}
			
			return new ExplodedFileSet(rootDir, explodedFiles2, zipOfRemaining, thumbnail, imageAnalysis);
		} catch (IOException e) {
			// On an I/O failure the partly written streams are closed and every temp file is
			// removed before the exception is rethrown.
			FileUtilities.close(exploded);
			FileUtilities.close(fos);
			FileUtilities.deleteRecursively(rootDir);
			FileUtilities.delete(zipOfRemaining);
			throw e;
		}
	}

	/**
	 * Determines the details of a template image and copies the image into
	 * the given archive.
	 * 
	 * @param zip
	 * @param entry
	 * @param exploded
	 * @return image definition
	 * @throws IOException
	 * @throws CannotDetermineImageInfoException
	 */
	private static ImageAnalysis.ImageDetail analyzeTemplateImage(
			ZipInputStream zip, ZipEntry entry, ZipOutputStream exploded)
			throws IOException, CannotDetermineImageInfoException {
		// Directory entries under Pictures/ carry no data and give no detail.
		if (entry.isDirectory()) {
			return null;
		}

		ImageAnalysis.ImageDetail ret = null;
		File tmpFile = FileUtilities.createTempFile("dmim", "zin");
		// The same temp file is used as the image source for ImageInfo and then as the source
		// copied into the archive.
		RandomAccessFile raf = new RandomAccessFile(tmpFile, "r");
		try {
			// Copy the image to a temp file so it can be inspected and then
			// added to the archive.
			FileUtilities.streamOut(zip, tmpFile);
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.setInput(raf);
			imageInfo.setDetermineImageNumber(true);
			boolean imageDetermined = false;
			// A failed check does not stop processing; width, height and bit depth are still read,
			// and the failure is reported only after the copy.
			if (imageInfo.check()) {
				imageDetermined = true;
			}

			// A caller passes only Pictures/ entries, so "Pictures/logo.png" is recorded as
			// "logo.png"; other names would be kept whole.
			String name = entry.getName().startsWith(PICTURES_PREFIX)
					? entry.getName().substring(PICTURES_PREFIX.length())
					: entry.getName();
			ret = new ImageAnalysis.ImageDetail(name, tmpFile.length(),
					imageInfo.getWidth(), imageInfo.getHeight(),
					imageInfo.getBitsPerPixel());

			// The copy happens before the undetermined case throws, so an unrecognised image still
			// ends up in the remaining zip.
			exploded.putNextEntry(new ZipEntry(entry.getName()));
			FileUtilities.streamOut(tmpFile, exploded);
		    exploded.closeEntry();

			if (!imageDetermined) {
				throw new CannotDetermineImageInfoException(
						"Image:" + entry.getName());
			}
		} finally {
			// The temp file is deleted whether or not the image was recognised.
			raf.close();
			FileUtilities.delete(tmpFile);
		}
		return ret;
	}

	/**
	 * Just do a low level write of data out from stream
	 * 
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	private void writeOut(ZipInputStream in, ZipEntry entry, OutputStream fos)
			throws IOException {
		// Each thread reuses its own 8192-byte buffer, so concurrent stores never share one.
		byte[] transfer = (byte[]) BUFFER.get();
		int count;
		// ZipInputStream.read returns -1 at the end of the current entry, so this copies exactly
		// one entry.
		while ((count = in.read(transfer)) != -1) {
			fos.write(transfer, 0, count);
		}
	}
	private static final int BUFFER_SIZE = 8192;
	private static final ThreadLocal BUFFER = new ThreadLocal() {
		protected Object initialValue() {
			return new byte[BUFFER_SIZE];
		}
	};

	/**
	 * Pairs an unpacked file with its rule order so the list can be sorted after the loop.
	 */
	private static class ExplodedFile {
		private final File file;
		private final int order;

		public ExplodedFile(File file, int order) {
			this.file = file;
			this.order = order;
		}
	}

	/**
	 * A rule describing how a single template resource is handled.
	 */
	private static class EntryRule {
		// full path and filename
		private final String name;

		/**
		 * exploded keeps the entry out of the remaining zip, thumbnail marks the file to stream to
		 * the delegate, and order fixes its position in getFiles.
		 */
		private final boolean exploded;
		private final boolean thumbnail;
		private final int order;

		public EntryRule(String name, boolean exploded, int order) {
			this(name, exploded, false, order);
		}

		public EntryRule(String name, boolean exploded, boolean thumbnail,
				int order) {
			this.name = name;
			this.exploded = exploded;
			this.thumbnail = thumbnail;
			this.order = order;
		}

		public boolean isExploded() {
			return exploded;
		}

		public boolean isThumbnail() {
			return thumbnail;
		}
		
		public int order() {
			return order;
		}

		/**
		 * Rules are equal when their names are; exploded, thumbnail and order are ignored.
		 */
		public boolean equals(Object o) {
			if (o == null || !(o instanceof EntryRule)) {
				return false;
			}
			if (o == this) {
				return true;
			}

			return Equivalence.equivalentObjects(this.name,
					((EntryRule) o).name);
		}

		public int hashCode() {
			return name == null ? 0 : name.hashCode();
		}

		/**
		 * Matching uses String.equals on the full path, so "content.xml" does not match
		 * "sub/content.xml"; a null list or name gives null.
		 */
		public static EntryRule find(List rules, String name) {
			EntryRule found = null;
			if (rules != null && name != null) {
				Iterator iter = rules.iterator();
				while (iter.hasNext()) {
					EntryRule entry = (EntryRule) (iter.next());
					if (name.equals(entry.name)) {
						found = entry;
						break;
					}
				}
			}
			return found;
		}
	}

	/**
	 * A set of exploded files.
	 */
	public static class ExplodedFileSet {
		/**
		 * rootDir owns every file listed here, and explodedFiles is in rule order.
		 */
		final File rootDir;
		final File[] explodedFiles;
		final File remainingODF;
		final File thumbnail;
		final ImageAnalysis imageAnalysis;

		public ExplodedFileSet(File rootDir, File[] files, File remainingODF,
				File thumbnail, ImageAnalysis templateImages) {
			this.rootDir = rootDir;
			this.remainingODF = remainingODF;
			this.explodedFiles = files;
			this.thumbnail = thumbnail;
			this.imageAnalysis = templateImages;
		}

		/**
		 * Builds a new array each call with the remaining zip last; with meta off and all three
		 * main parts present it returns four files, remainder at index 3.
		 */
		public File[] getFiles() {
			File[] ret = new File[explodedFiles.length + 1];
			System.arraycopy(explodedFiles, 0, ret, 0, explodedFiles.length);
			ret[ret.length - 1] = remainingODF;
			return ret;
		}

		public File getThumbnail() {
			return thumbnail;
		}

		/**
		 * Allows null, so callers can clean up when no set was built.
		 */
		public static void delete(ExplodedFileSet efs) {
			if (efs != null) {
				efs.delete();
			}
		}

		public void delete() {
			FileUtilities.deleteRecursively(rootDir);
		}

		public ImageAnalysis getImageAnalysis() {
			return imageAnalysis;
		}

		/**
		 * A null tag gives the prefix "dm_", a tag "copy" gives "dm_copy_"; the suffix is always
		 * "xpl".
		 */
		public static File createExplodedWorkingDir(String tag)
		  throws IOException {
	    return FileUtilities.createTempDir("dm_" + (tag == null ? "" : tag + "_"), "xpl");		  
		}
		
		/**
		 * Duplicates this File set (copies everything from rootDir into a new temp dir).
		 * @param tag
		 * @return the new directory
		 * @throws IOException
		 */
		public File duplicate(String tag)
		  throws IOException {
      // The copy is returned as a bare directory, not a new ExplodedFileSet, so the caller owns it
      // and must delete it; this set still points at the original rootDir.
      File newDir = createExplodedWorkingDir(tag);
      FileUtilities.copyDir(rootDir, newDir);
      return newDir;
		}
	}

	/**
	 * Checked exception thrown by analyzeTemplateImage when ImageInfo cannot identify a picture;
	 * explodeTemplate catches it and logs it at info level.
	 */
	public static class CannotDetermineImageInfoException extends Exception {
		public CannotDetermineImageInfoException() {
			super();
		}

		public CannotDetermineImageInfoException(String message, Throwable cause) {
			super(message, cause);
		}

		public CannotDetermineImageInfoException(String message) {
			super(message);
		}

		public CannotDetermineImageInfoException(Throwable cause) {
			super(cause);
		}
	}
}
