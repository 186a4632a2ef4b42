/*
 * Extends the bookmarked section with the image's frame name, lookup name, path, width, height,
 * scaling default and barcode info. Where relevant, each value is paired with the start and end
 * offsets of its text in the template. All of them are plain setter-filled values: offsets default
 * to 0 and sizes to 0f until set, and no setter checks that a start precedes its end.
 */
package com.lanrarix.template.analysis;

import com.lanrarix.template.analysis.barcode.BarcodeInfo;

/**
 * An image replaced at population time, found by its bookmark or frame name. The positions of
 * the frame name, the image path and the size values are kept so they can be rewritten.
 */
public class SimpleTemplateImage extends SimpleBookmarkedTemplateSection {

	private String frameName;
	/**
	 * The frame name offsets bound the name text and are kept separately from the image tag
	 * offsets below.
	 */
	private long frameNameStartIdx;
	private long frameNameEndIdx;
	private long imageTagStartIdx;
	private long imageTagEndIdx;
	/**
	 * The scaling default is kept as text and is not interpreted in this class.
	 */
	private String imageScalingDefault;
	private String lookupName;
	/**
	 * The image path can be set but has no getter in this class; only its offsets are exposed.
	 */
	private String imagePath;
	private long imagePathStartIdx;
	private long imagePathEndIdx;
	/**
	 * Width and height are stored exactly as given, in whatever units the caller used.
	 */
	private float width;
	private long widthStartIdx;
	private long widthEndIdx;
	private float height;
	private long heightStartIdx;
	private long heightEndIdx;
	/**
	 * Null unless a barcode is attached through setBarcodeInfo.
	 */
	private BarcodeInfo barcodeInfo;
	/**
	 * Defaults to false, so an image counts as not static until it is marked otherwise.
	 */
	private boolean staticImage;

	public String getFrameName() {
		return frameName;
	}

	public void setFrameName(String frameName) {
		this.frameName = frameName;
	}

	public long getFrameNameStartIdx() {
		return frameNameStartIdx;
	}

	public void setFrameNameStartIdx(long idx) {
		this.frameNameStartIdx = idx;
	}

	public long getFrameNameEndIdx() {
		return frameNameEndIdx;
	}

	public void setFrameNameEndIdx(long idx) {
		this.frameNameEndIdx = idx;
	}

	public long getImageTagStartIdx() {
		return imageTagStartIdx;
	}

	public void setImageTagStartIdx(long idx) {
		this.imageTagStartIdx = idx;
	}

	public long getImageTagEndIdx() {
		return imageTagEndIdx;
	}

	public void setImageTagEndIdx(long idx) {
		this.imageTagEndIdx = idx;
	}

	public String getImageScalingDefault() {
		return imageScalingDefault;
	}

	public void setImageScalingDefault(String imageScalingDefault) {
		this.imageScalingDefault = imageScalingDefault;
	}

	public String getLookupName() {
		return lookupName;
	}

	public void setLookupName(String lookupName) {
		this.lookupName = lookupName;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public long getImagePathStartIdx() {
		return imagePathStartIdx;
	}

	public void setImagePathStartIdx(long idx) {
		this.imagePathStartIdx = idx;
	}

	public long getImagePathEndIdx() {
		return imagePathEndIdx;
	}

	public void setImagePathEndIdx(long idx) {
		this.imagePathEndIdx = idx;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public long getWidthStartIdx() {
		return widthStartIdx;
	}

	public void setWidthStartIdx(long idx) {
		this.widthStartIdx = idx;
	}

	public long getWidthEndIdx() {
		return widthEndIdx;
	}

	public void setWidthEndIdx(long idx) {
		this.widthEndIdx = idx;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public long getHeightStartIdx() {
		return heightStartIdx;
	}

	public void setHeightStartIdx(long idx) {
		this.heightStartIdx = idx;
	}

	public long getHeightEndIdx() {
		return heightEndIdx;
	}

	public void setHeightEndIdx(long idx) {
		this.heightEndIdx = idx;
	}

	public BarcodeInfo getBarcodeInfo() {
		return barcodeInfo;
	}

	public void setBarcodeInfo(BarcodeInfo barcodeInfo) {
		this.barcodeInfo = barcodeInfo;
	}

	/**
	 * A traced image that carries no lookup; it is only renamed, never replaced.
	 */
	public boolean isStaticImage() {
		return staticImage;
	}

	public void setStaticImage(boolean staticImage) {
		this.staticImage = staticImage;
	}
}
