package com.cysania.asutility.extractor.beans;

import java.util.List;

/**
 * This class represents the join between source table and target table. The 
 * Column Joins describes the columns used for joining
 *
 */
public class TableJoin {

	private String sourceTable;
	
	private String targetTable;
	
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean isTableRequiredForQuery;
	
	/**
	 * Describes the join information 
	 */
	List<ColumnJoins> columnJoinsList;
	
	private JoinCardinal joinCardinal;
	
	public TableJoin() {
	}
	
	/**
	 * Source and target names joined by an underscore, e.g. "SALES" and "STORE" give
	 * "SALES_STORE". The key depends on direction: swapping the tables gives "STORE_SALES". A null
	 * name appears as "null".
	 */
	public String getJoinKey(){
		return sourceTable+"_"+targetTable;
	}

	/**
	 * @return sourceTable
	 */
	public String getSourceTable() {
		return sourceTable;
	}

	/**
	 * @param sourceTable String value describes the source table name
	 */
	public void setSourceTable(String sourceTable) {
		this.sourceTable = sourceTable;
	}

	/**
	 * @return all column join information as list
	 */
	public List<ColumnJoins> getColumnJoinsList() {
		return columnJoinsList;
	}

	/**
	 * @param columnJoinsList All column joins information
	 */
	public void setColumnJoinsList(List<ColumnJoins> columnJoinsList) {
		this.columnJoinsList = columnJoinsList;
	}

	/**
	 * @return Name of the target table
	 */
	public String getTargetTable() {
		return targetTable;
	}

	/**
	 * @param targetTable Target table name
	 */
	public void setTargetTable(String targetTable) {
		this.targetTable = targetTable;
	}

	/**
	 * @return true if table is required for query else false
	 */
	public boolean isTableRequiredForQuery() {
		return isTableRequiredForQuery;
	}

	/**
	 * @param isTableRequiredForQuery true if table is required for query else false
	 */
	public void setTableRequiredForQuery(boolean isTableRequiredForQuery) {
		this.isTableRequiredForQuery = isTableRequiredForQuery;
	}

	/**
	 * @return {@link JoinCardinal}
	 */
	public JoinCardinal getJoinCardinal() {
		return joinCardinal;
	}

	/**
	 * @param joinCardinal cardinality of the join
	 */
	public void setJoinCardinal(JoinCardinal joinCardinal) {
		this.joinCardinal = joinCardinal;
	}
}
