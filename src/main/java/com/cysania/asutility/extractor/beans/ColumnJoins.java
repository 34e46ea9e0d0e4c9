package com.cysania.asutility.extractor.beans;

/**
 * One pair of joined columns of a {@link TableJoin}.
 */
public class ColumnJoins {

	private String sourceColumnName;

	private String targetColumnName;

	private String operator;

	private String dataType;

	/**
	 * @return column name in the source table
	 */
	public String getSourceColumnName() {
		return sourceColumnName;
	}

	/**
	 * @param sourceColumnName column name in the source table
	 */
	public void setSourceColumnName(String sourceColumnName) {
		this.sourceColumnName = sourceColumnName;
	}

	/**
	 * @return column name in the target table
	 */
	public String getTargetColumnName() {
		return targetColumnName;
	}

	/**
	 * @param targetColumnName column name in the target table
	 */
	public void setTargetColumnName(String targetColumnName) {
		this.targetColumnName = targetColumnName;
	}

	/**
	 * @return join operator as an SQL symbol
	 */
	public String getOperator() {
		return operator;
	}

	/**
	 * @param operator join operator as an SQL symbol
	 */
	public void setOperator(String operator) {
		this.operator = operator;
	}

	/**
	 * @return data type of the joined columns
	 */
	public String getDataType() {
		return dataType;
	}

	/**
	 * @param dataType data type of the joined columns
	 */
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
}
