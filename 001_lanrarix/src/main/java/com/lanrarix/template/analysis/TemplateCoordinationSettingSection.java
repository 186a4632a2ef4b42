/*
 * Carries three coordinator instructions as independent flags, each false until its setter is
 * called. The flags are not checked against each other, so even and odd padding can both be set.
 */
package com.lanrarix.template.analysis;

/**
 * An instruction to the coordinator that joins rendered documents: pad to an even or odd page,
 * or start a new file.
 */
public class TemplateCoordinationSettingSection extends SimpleTemplateSection {

	private boolean padToEvenPage;
	private boolean padToOddPage;
	private boolean newFile;

	public boolean isPadToEvenPage() {
		return padToEvenPage;
	}

	public void setPadToEvenPage(boolean padToEvenPage) {
		this.padToEvenPage = padToEvenPage;
	}

	public boolean isPadToOddPage() {
		return padToOddPage;
	}

	public void setPadToOddPage(boolean padToOddPage) {
		this.padToOddPage = padToOddPage;
	}

	public boolean isNewFile() {
		return newFile;
	}

	public void setNewFile(boolean newFile) {
		this.newFile = newFile;
	}
}
