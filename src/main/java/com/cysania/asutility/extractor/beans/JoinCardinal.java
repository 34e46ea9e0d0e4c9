package com.cysania.asutility.extractor.beans;

/**
 * Cardinality of a table join: the source and target texts and the relation code that
 * {@link JoinCardinality} gives for them.
 */
public class JoinCardinal {

	private String source;

	private String target;

	private String joinRelation;

	/**
	 * @return cardinality text of the source side
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @param source cardinality text of the source side
	 */
	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * @return cardinality text of the target side
	 */
	public String getTarget() {
		return target;
	}

	/**
	 * @param target cardinality text of the target side
	 */
	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * @return relation code from {@link JoinCardinality}, or null
	 */
	public String getJoinRelation() {
		return joinRelation;
	}

	/**
	 * @param joinRelation relation code from {@link JoinCardinality}
	 */
	public void setJoinRelation(String joinRelation) {
		this.joinRelation = joinRelation;
	}
}
