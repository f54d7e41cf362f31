package com.welteren.gcd10000.entity;

import java.io.Serializable;

/**
 * An entry of a popup menu: its tag, title, icon resource (null: none), type (1: chosen) and
 * text gravity (null: as the layout has it).
 */
public class PopupMenuVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer tag;
	private String title;
	private Integer icon;
	private Integer type;
	private Integer location;

	public PopupMenuVO(Integer tag, String title, Integer icon, Integer type) {
		this.tag = tag;
		this.title = title;
		this.icon = icon;
		this.type = type;
	}

	public Integer getTag() {
		return tag;
	}

	public String getTitle() {
		return title;
	}

	public Integer getIcon() {
		return icon;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getLocation() {
		return location;
	}
}
