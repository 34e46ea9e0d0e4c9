package com.cysania.asutility.extractor.beans;

import java.io.Serializable;
import java.util.List;

/**
 * The SQL condition of a hierarchy: its SQL fragment and the secondary tables it reads.
 */
public class HierarchySQLExpression implements Serializable {

	private String sqlExpression;
	private List<String> secondaryTableNames;

	public String getSqlExpression() {
		return sqlExpression;
	}

	public void setSqlExpression(String sqlExpression) {
		this.sqlExpression = sqlExpression;
	}

	public List<String> getSecondaryTableNames() {
		return secondaryTableNames;
	}

	public void setSecondaryTableNames(List<String> secondaryTableNames) {
		this.secondaryTableNames = secondaryTableNames;
	}
}
