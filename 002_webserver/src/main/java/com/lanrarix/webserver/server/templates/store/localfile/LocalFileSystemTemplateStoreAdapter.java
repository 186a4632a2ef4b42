/*
 * Serves templates directly from a local folder, so nothing is downloaded. Paths are resolved
 * against a root derived from the prefix and checked with validateInsideTemplatesArea to stay
 * beneath it. Each file is then described by its modification time and, optionally, an MD5.
 * Listing walks the root recursively through listFiles and addTemplates. It keeps files whose
 * suffix matches the configured template list or, for the image adapter made by getImageAdaptor,
 * the fixed image list. All of these filters are read once from properties when the class loads.
 */
package com.lanrarix.webserver.server.templates.store.localfile;

import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.util.MD5Utilities2;
import com.lanrarix.webserver.server.templates.store.FetchOnDemandFileDetails;
import com.lanrarix.webserver.server.templates.store.FetchOnDemandImageStoreAdapter;
import com.lanrarix.webserver.server.templates.store.FetchOnDemandTemplateStoreAdapter;
import com.lanrarix.webserver.server.templates.store.TemplatePathUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class LocalFileSystemTemplateStoreAdapter implements FetchOnDemandTemplateStoreAdapter {

	private static final Logger log = LogManager.getLogger(LocalFileSystemTemplateStoreAdapter.class);
	
	private static final String ROOT_PATH_TEMPLATES_SUFFIX = null;
	/**
	 * Semicolon-separated suffixes from a service property, with word-processing formats such as
	 * .docx and .odt as the default. File names are lowercased before matching, so only lowercase
	 * suffixes here can match.
	 */
	private static final String[] TEMPLATES_LIMIT_TO_XTN = StringUtilities.splitNoRegex(
			ServiceProperties.getString("template.store.local.listTemplates.limitToXtns", 
					".doc;.docx;.odt;.odf;.fodt"), ";");

	/**When enabled, pdf files are also accepted as templates*/
	private static final boolean PDF_STORE_ENABLED = DMProperties.getBoolean("lanrarix.store.pdf.enabled");

	/** The image types that the engine reads, listed as images */
	private static final String[] IMAGES_XTN = {".png", ".jpg", ".jpeg", ".gif", ".bmp", ".webp", ".svg", ".emf", ".wmf"};

	private final String rootPath;
	/**
	 * The raw prefix is kept so that the image adapter can derive its own root from it.
	 */
	private final String givenPrefix;
	
	public LocalFileSystemTemplateStoreAdapter(String prefix) {
		log.info("Initialising Local File Template store with prefix [" + prefix + "]");
		givenPrefix = prefix;
		rootPath = TemplatePathUtils.combinePaths(prefix, ROOT_PATH_TEMPLATES_SUFFIX);
	}
	
	@Override
	public void initialise() throws TemplateStoreException {
		// noop
	}
	
	@Override
	public FetchOnDemandFileDetails getTemplateDetails(String path, boolean includeMd5) throws TemplateNotFoundException,
			TemplateStoreException {
		File foundTemplate = null;
		if (rootPath == null) {
			foundTemplate = new File(path);
		} else {
			foundTemplate = new File(rootPath, path);
		}
		try {
			validateInsideTemplatesArea(rootPath, foundTemplate);
		} catch (IOException e) {
			log.error("Bad template location", e);
			// Paths outside the root are reported as not found, so callers cannot tell them apart
			// from missing files.
			throw new TemplateNotFoundException(e.getMessage());
		}
		if (!foundTemplate.isFile()) {
			throw new TemplateNotFoundException(path);
		}
		String md5 = null;
		// Hashing reads the whole file, so it runs only when the caller asks for it.
		if (includeMd5) {
			try {
				md5 = getMD5Hash(foundTemplate);
			} catch (IOException e) {
				throw new TemplateStoreException(
						"Could not compute local template md5", e);
			}
		}
		return new FetchOnDemandFileDetails(path, foundTemplate.lastModified(), md5);
	}

	@Override
	public void downloadTemplate(String path, File toFile) throws IOException,
			TemplateNotFoundException {
		// noop .. already local
	}

	@Override
	public File getLocalTemplateFile(String path) throws TemplateNotFoundException {
		File foundTemplate = null;
		if (rootPath == null) {
			foundTemplate = new File(path);
		} else {
			foundTemplate = new File(rootPath, path);
		}
		try {
			validateInsideTemplatesArea(rootPath, foundTemplate);
		} catch (IOException e) {
			log.error("Bad template location", e);
			throw new TemplateNotFoundException(e.getMessage());
		}
		if (!foundTemplate.canRead()) {
			throw new TemplateNotFoundException(path);
		}
		return foundTemplate;
	}

	@Override
	public FetchOnDemandFileDetails[] listTemplates() throws TemplateStoreException {
		if (log.isDebugEnabled()) {
			log.debug("Listing templates in " + rootPath);
		}
		// Templates only; images go through the same walk with images set to true.
		FetchOnDemandFileDetails[] result = listFiles(rootPath, false);
		if (log.isDebugEnabled()) {
			log.debug("Found files:" + (result == null ? 0 : result.length));
		}
		return result;
	}

	/**
	 * Result paths start with "/" and are relative to the given root, e.g. "/letters/a.docx". An
	 * empty or null root yields an empty array, never null. Lists the image files when images is
	 * true, else the templates.
	 */
	FetchOnDemandFileDetails[] listFiles(String rootPath, boolean images) throws TemplateStoreException {
		List<FetchOnDemandFileDetails> details = new ArrayList<FetchOnDemandFileDetails>();
		// An empty or null root stops here, before any File is made from it.
		if (StringUtilities.isEmpty(rootPath)) {
			// then there are no templates
		} else {
			// Starting from an empty relative path is what gives every result its leading "/".
			addTemplates(details, "", new File(rootPath), images);
		}
		FetchOnDemandFileDetails[] result = new FetchOnDemandFileDetails[details.size()];
		details.toArray(result);
		return result;
	}

	@Override
	public boolean isRemoteStorage() {
		return false;
	}

	@Override
	public FetchOnDemandImageStoreAdapter getImageAdaptor() {
		return new LocalFileSystemImageStoreAdapter(givenPrefix, this);
	}

	@Override
	public String getRootPath() {
		return rootPath;
	}

	private static void addTemplates(final List<FetchOnDemandFileDetails> details,
			final String currentRelPath, File root, final boolean images) {
		// An unreadable folder is skipped without an error, so a listing returns whatever it could
		// reach instead of failing.
		if (!root.canRead()) {
			// then skip
		} else {
			// listFiles serves only to visit each child; the filter records matches into details
			// and recurses into folders itself.
			root.listFiles(new FileFilter() {
				@Override
				public boolean accept(File child) {
					String childName = child.getName();
					// Names starting with "~" or "." are skipped, which also keeps hidden folders
					// from being walked.
					if (childName.startsWith("~") || childName.startsWith(".")) {
						// then ignore this
					} else if (child.isDirectory()) {
						addTemplates(details, currentRelPath + "/"
								+ child.getName(), child, images);
					} else if (images ? isKnownImageType(child.getName()) : isKnownTemplateType(child.getName())) {
						FetchOnDemandFileDetails rep = new FetchOnDemandFileDetails(currentRelPath + "/"
								+ child.getName(), child.lastModified(), null);
						details.add(rep);
					}
					return false; // we process the files as we go so we ask for none back
				}
			});
		}
	}

	private static boolean isKnownTemplateType(String name) {
		boolean accepted = false;
		// With no configured suffixes nothing is accepted, not even PDF files.
		if (TEMPLATES_LIMIT_TO_XTN != null & TEMPLATES_LIMIT_TO_XTN.length > 0) {
			name = name.toLowerCase();
			// PDFs are accepted before the suffix list is checked, but only when the store
			// property enables them; e.g. "Report.PDF" passes as "report.pdf".
			if (PDF_STORE_ENABLED && name.endsWith(".pdf")) {
					return true;
			}
			for (String s : TEMPLATES_LIMIT_TO_XTN) {
				if (name.endsWith(s)) {
					accepted = true;
					break;
				}
			}
		}
		return accepted;
	}

	/**
	 * Lowercases the name and tests it against the fixed image suffixes, e.g. "Logo.PNG" matches
	 * ".png".
	 */
	private static boolean isKnownImageType(String name) {
		name = name.toLowerCase();
		for (String s : IMAGES_XTN) {
			if (name.endsWith(s)) {
				return true;
			}
		}
		return false;
	}

	private static String getMD5Hash(File theFile) throws IOException {
		MessageDigest digest = MD5Utilities2.getMD5Digest();
		// The stream is closed in finally, so a failed read does not leave the file open.
		FileInputStream inputStream = new FileInputStream(theFile);
		try {
			return MD5Utilities2.digest(digest, inputStream);
		} finally {
			FileUtilities.close(inputStream);
		}
	}

	/**
	 * Shared with the image adapter. The candidate is made absolute with relativePathToAbsolute
	 * and must start with the root string. For example, root "/srv/tpl" accepts "/srv/tpl/a.docx"
	 * and rejects "/srv/other/a.docx".
	 */
	static void validateInsideTemplatesArea(final String rootPath, File candidate) throws IOException {
		// Backslashes become "/" before the comparison, so the root path must use "/" separators
		// to match. A null root means paths are used as given, so there is no area to check.
		String templatePath = FileUtilities.relativePathToAbsolute(candidate.getPath().replaceAll("\\\\", "/"));
		if (rootPath != null && !templatePath.startsWith(rootPath)) {
			throw new IOException("Bad template path (outside template source folder)");
		}
	}
}
