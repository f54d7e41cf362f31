package com.welteren.gcd10000.entity;

import java.io.Serializable;

/**
 * A stored picture (imgType 0) or video (imgType 1) of a device, a row of t_file_info. Field
 * names are the column names; fields left null are neither written nor matched.
 */
public class FileVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String did;
	private String path;
	private Integer imgType;
	private String date;

	public FileVO() {
	}

	public FileVO(String did, int imgType) {
		this.did = did;
		this.imgType = imgType;
	}

	/**
	 * imgType counts only when it is an Integer; anything else leaves the type unmatched.
	 */
	public FileVO(String did, String path, Object imgType) {
		this.did = did;
		this.path = path;
		this.imgType = imgType instanceof Integer ? (Integer) imgType : null;
	}

	public String getDid() {
		return did;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getImgType() {
		return imgType == null ? 0 : imgType;
	}

	public String getDate() {
		return date;
	}
}
