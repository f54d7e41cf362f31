/*
 * Maps each column kind to the SQLite type text used in table DDL; auto_increment also declares
 * the primary key.
 */
package com.welteren.gcd10000.db;

/**
 * 数据库字段属性
 *
 */
public enum ColumnType {
	auto_increment("integer PRIMARY KEY AUTOINCREMENT"),
	integer("integer"),
	longint("long"),
	varchar("varchar"),
	float_point("float"),
	double_point("double"),
	timestamp("timestamp"),
	;
	private String value;
	
	public String getValue() {
		return value;
	}

	private ColumnType(String value) {
		this.value = value;
	}
}
