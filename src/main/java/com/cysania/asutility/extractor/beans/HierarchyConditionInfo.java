package com.cysania.asutility.extractor.beans;

import java.io.Serializable;
import java.util.List;

/**
 * One node of a hierarchy's column-condition tree. An and/or node holds its conditional operator
 * and child nodes; a leaf holds the column, its table, the operator as an SQL symbol and the
 * operand list as written for an IN clause.
 */
public class HierarchyConditionInfo implements Serializable {

	private String conditionalOperator;
	private List<HierarchyConditionInfo> hierarchyconditionList;
	private String columnName;
	private String tableName;
	private String operator;
	private String operandValues;

	public String getConditionalOperator() {
		return conditionalOperator;
	}

	public void setConditionalOperator(String conditionalOperator) {
		this.conditionalOperator = conditionalOperator;
	}

	public List<HierarchyConditionInfo> getHierarchyconditionList() {
		return hierarchyconditionList;
	}

	public void setHierarchyconditionList(List<HierarchyConditionInfo> hierarchyconditionList) {
		this.hierarchyconditionList = hierarchyconditionList;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getOperandValues() {
		return operandValues;
	}

	public void setOperandValues(String operandValues) {
		this.operandValues = operandValues;
	}
}
