/*
 * Mutable holder for one album entry. did is set only by the three-argument constructor and has no
 * getter. isSelected starts false and changes only through setIsSelected.
 */
package com.welteren.gcd10000.entity;

import java.io.Serializable;

/**
 * A picture or video file shown in the album screens, with its selection state.
 */
public class FileInfoVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String path;
	private String did;
	private int imgType;
	private boolean isSelected;

	/**
	 * Leaves path and did null and imgType 0.
	 */
	public FileInfoVO() {
	}

	public FileInfoVO(String path, String did, int imgType) {
		this.path = path;
		this.did = did;
		this.imgType = imgType;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getImgType() {
		return imgType;
	}

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
