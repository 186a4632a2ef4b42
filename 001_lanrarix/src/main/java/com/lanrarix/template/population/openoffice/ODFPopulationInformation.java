/*
 * Holds the side results of populating one content stream: the variables set, whether errors were
 * seen, the list styles, a style name for field text colour, whether an empty document was made,
 * and picture streams to add by path. Setters record each result and getters read it back. The two
 * flags start false and the other fields start null until set.
 */
package com.lanrarix.template.population.openoffice;

import com.lanrarix.template.analysis.list.ListStyles;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What populating one content stream produced besides the stream itself.
 */
public class ODFPopulationInformation {

	private Map populationVariables;
	private boolean errorsDetected;
	private ListStyles listStyles;
	private String fieldTextColourOverrideStyleName;
	private boolean emptyDocumentCreated;
	/**
	 * A LinkedHashMap keeps pictures in the order they were added. Adding a second stream for the
	 * same path replaces the first one in the map.
	 */
	private final Map<String, InputStream> pictures = new LinkedHashMap<String, InputStream>();

	public Map getPopulationVariables() {
		return populationVariables;
	}

	public void setPopulationVariables(Map populationVariables) {
		this.populationVariables = populationVariables;
	}

	public boolean isErrorsDetected() {
		return errorsDetected;
	}

	public void setErrorsDetected(boolean errorsDetected) {
		this.errorsDetected = errorsDetected;
	}

	public void setListStyles(ListStyles listStyles) {
		this.listStyles = listStyles;
	}

	public String getFieldTextColourOverrideStyleName() {
		return fieldTextColourOverrideStyleName;
	}

	public void setFieldTextColourOverrideStyleName(String fieldTextColourOverrideStyleName) {
		this.fieldTextColourOverrideStyleName = fieldTextColourOverrideStyleName;
	}

	public boolean isEmptyDocumentCreated() {
		return emptyDocumentCreated;
	}

	public void setEmptyDocumentCreated(boolean emptyDocumentCreated) {
		this.emptyDocumentCreated = emptyDocumentCreated;
	}

	/**
	 * Takes the stream, to be written into the document at the path and closed.
	 */
	public void addPicture(String path, InputStream picture) {
		pictures.put(path, picture);
	}

	/**
	 * @return the pictures to add to the document, by path
	 */
	public Map<String, InputStream> getPictures() {
		// Returns the live map, not a copy, so changes made by the caller show here too.
		return pictures;
	}
}
