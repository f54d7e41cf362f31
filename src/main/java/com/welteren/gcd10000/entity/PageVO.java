package com.welteren.gcd10000.entity;

import java.io.Serializable;

/**
 * Sort order of a list query: the column and "asc" or "desc".
 */
public class PageVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String field;
	private String sort;

	public PageVO(String field, String sort) {
		this.field = field;
		this.sort = sort;
	}

	public String getField() {
		return field;
	}

	public String getSort() {
		return sort;
	}
}
