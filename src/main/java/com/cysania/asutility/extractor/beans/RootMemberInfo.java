/*
 * Carries the table name, hierarchy condition and SQL expression that describe a hierarchy's root
 * member, as a plain holder with a getter and setter per field and no checks on the values.
 */
package com.cysania.asutility.extractor.beans;

public class RootMemberInfo {
	private String tableName;
	private HierarchyConditionInfo hierarchyConditionInfo;
	private HierarchySQLExpression sqlExpression;
	
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public HierarchyConditionInfo getHierarchyConditionInfo() {
		return hierarchyConditionInfo;
	}

	public void setHierarchyConditionInfo(
			HierarchyConditionInfo hierarchyConditionInfo) {
		this.hierarchyConditionInfo = hierarchyConditionInfo;
	}

	public HierarchySQLExpression getSqlExpression() {
		return sqlExpression;
	}

	public void setSqlExpression(HierarchySQLExpression sqlExpression) {
		this.sqlExpression = sqlExpression;
	}

}
