package com.cysania.asutility.extractor.beans;

import java.io.Serializable;

/**
 * One key column of a level: its name and data type. Ordered by column name, which is how
 * Level.getColumnList sorts its columns.
 */
public class LevelAttribute implements Serializable, Comparable<LevelAttribute> {

	private String columnname;
	private String columnType;

	public String getColumnname() {
		return columnname;
	}

	public void setColumnname(String columnname) {
		this.columnname = columnname;
	}

	public String getColumnType() {
		return columnType;
	}

	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	public int compareTo(LevelAttribute other) {
		return columnname.compareTo(other.columnname);
	}
}
