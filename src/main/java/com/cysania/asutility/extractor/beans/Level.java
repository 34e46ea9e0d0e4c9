/*
 * Holds one hierarchy level: its name, the table it comes from, its column attributes, and the
 * root name, root ID, condition and SQL expression of the hierarchy it belongs to. Columns are
 * gathered through setColumnList or addColumnInfo into a list that is created on first use.
 * getColumnList sorts that list in place on each read and hands back the same list object.
 */
package com.cysania.asutility.extractor.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Level implements Serializable {

	private String levelName;
	private List<LevelAttribute> columnList;
	private String tableName;
	private String hierarchyRootName;
	private HierarchyConditionInfo hierarchyConditionInfo;
	private HierarchySQLExpression hierarchySqlExpression;
	
	private String hierarchyRootID;

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	/**
	 * Sorting needs LevelAttribute to be comparable; if no column was ever added the list is still
	 * null and Collections.sort throws NullPointerException.
	 */
	public List<LevelAttribute> getColumnList() {
		Collections.sort(columnList);
		return columnList;
	}

	/**
	 * Appends to any existing columns rather than replacing them, so two calls with lists of 2 and
	 * 3 leave 5 columns.
	 */
	public void setColumnList(List<LevelAttribute> list) {
		if(this.columnList == null){
			this.columnList = new ArrayList<LevelAttribute>();				
		}
		this.columnList.addAll(list);
	}

	public void addColumnInfo(LevelAttribute column){
		if(this.columnList == null){
			this.columnList = new ArrayList<LevelAttribute>();
		}
		this.columnList.add(column);
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public String toString() {
		return "Level [levelName=" + levelName + ", columnList=" + columnList
				+ ", tableName=" + tableName + "]";
	}

	public String getHierarchyRootName() {
		return hierarchyRootName;
	}

	public void setHierarchyRootName(String hierarchyRootName) {
		this.hierarchyRootName = hierarchyRootName;
	}

	public HierarchyConditionInfo getHierarchyConditionInfo() {
		return hierarchyConditionInfo;
	}

	public void setHierarchyConditionInfo(
			HierarchyConditionInfo hierarchyConditionInfo) {
		this.hierarchyConditionInfo = hierarchyConditionInfo;
	}

	public String getHierarchyRootID() {
		return hierarchyRootID;
	}

	public void setHierarchyRootID(String hierarchyRootID) {
		this.hierarchyRootID = hierarchyRootID;
	}

	public HierarchySQLExpression getHierarchySqlExpression() {
		return hierarchySqlExpression;
	}

	public void setHierarchySqlExpression(
			HierarchySQLExpression hierarchySqlExpression) {
		this.hierarchySqlExpression = hierarchySqlExpression;
	}
}
