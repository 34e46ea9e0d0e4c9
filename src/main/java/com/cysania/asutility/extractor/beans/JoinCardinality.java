package com.cysania.asutility.extractor.beans;

/**
 * Cardinality of a join; the first part is the cardinality from source table
 * to target table and the second part is the cardinality from the target
 * table to source table.
 */
public enum JoinCardinality {
	/**
	 * Each constant carries a one-digit code from "1" to "9", read through getRelation. The
	 * trailing notes give source-to-target, then target-to-source multiplicity.
	 */
	ManyZeroOrOne("1"),//0..*-0..1
	ZeroOrOneMany("2"),//0..1-0..*
	ManyOne("3"),	   //0..*-1
	OneMany("4"),	   //1-0..*
	ManyMany("5"),	   //0..*-0..*
		OneOne("6"),		 //1-1
		OneZeroOrOne("7"),//1-0..1
		ZeroOrOneOne("8"), //0..1-1	
        ZeroOrOneZeroOrOne("9");//0..1-0..1	

	
	private JoinCardinality(String relation) {
		this.relation = relation;
	}
	
	private String relation;
	
	public String getRelation(){
		return relation; 
	}
}
