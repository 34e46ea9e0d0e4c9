package com.cysania.asutility.extractor.constants;

/**
 * The Interface Constants.
 */
public interface Constants {
	
	// Constants
	/** The DIMENSION constant */
	public static final String DIMENSION = "Dimension";
	
	/** The LEVELGRPS constant */
	public static final String LEVELGRPS = "LevelGroups";
	
	/** The LEVELGRP constant */
	public static final String LEVELGRP = "LevelGroup";

	/** The KEYCOLUMNS constant */
	public static final String KEYCOLUMNS = "KeyColumns";

	/** The NAME constant */
	public static final String NAME = "name";
	
	/** The COLUMN constant */
	public static final String COLUMN = "Column";
	
	/** The TYPE constant */
	public static final String TYPE = "type";
		
	/** The TABNAME constant */
	public static final String TABNAME = "tableName";
	
	/** The ENCODING constant */
	public static final String ENCODING = "UTF-8";

	// Start XQL
	/** The XQL_VERSION constant */
	public static final String XQL_VERSION = "http://symphonyrpm.com/xql/2.8";

	/** The SOAP_ENV constant */
	public static final String SOAP_ENV = "http://www.w3.org/2003/05/soap-envelope";

	/** The SOAP_ENCODING constant */
	public static final String SOAP_ENCD = "http://schemas.xmlsoap.org/soap/encoding/";

	/** ASCS_VERSION constant */
	public static final String ASCS_VERSION = "http://symphonyrpm.com/ascs/2.8";

	/** SESSION_ROLE constant */
	public static final String SESSION_ROLE = "http://www.w3.org/2000/06/soap-envelope/role/next";

	/** ENVELOPE constant */
	public static final String ENVELOPE = "env:Envelope";
	/** ATTR_XMLNS_M constant */
	public static final String ATTR_XMLNS_M = "xmlns:m";
	/** ATTR_XMLNS_ASCS constant */
	public static final String ATTR_XMLNS_ASCS = "xmlns:ascs";
	/** ATTR_XMLNS_ENV constant */
	public static final String ATTR_XMLNS_ENV = "xmlns:env";
	/** ATTR_ENV_ENCOD constant */
	public static final String ATTR_ENV_ENCOD = "env:encodingStyle";

	/** HEADER constant */
	public static final String HEADER = "env:Header";
	/** SESSION constant */
	public static final String SESSION = "SessionID";
	/** SESSION ATTR_ROLE constant */
	public static final String ATTR_ROLE = "role";
	/** SESSION ATTR_MST_UNDR_STND constant */
	public static final String ATTR_MST_UNDR_STND = "mustUnderstand";

	// Body
	/** The BODY constant */
	public static final String BODY = "env:Body";

	/** The METHOD_PREFIX constant */
	public static final String METHOD_PREFIX = "m:";

	/** The XQL_PREFIX constant */
	public static final String XQL_PREFIX = "ascs:";
	
	/** ATTR_SW_HDDN constant */
	public static final String ATTR_SW_HDDN = "showHidden";
	/** MODEL_NAME constant */
	public static final String MODEL_NAME = "modelName";
	
	/** TRUE_STR constant */
	public static final String TRUE_STR = "true";
	/** FALSE_STR constant */
	public static final String FALSE_STR = "false";
	
	/** YES_STR constant */
	public static final String YES_STR = "Yes";
	/** NO_STR constant */
	public static final String NO_STR = "No";
	
	/** MEMBER constant */
	public static final String MEMBER = "Member";
	
	/** MEMBERS constant */
	public static final String MEMBERS = "Members";

	/** MEM_ATTR constant */
	public static final String MEM_ATTR = "MemberAttributes";

	/** RET_FULL_PATH constant */
	public static final String RET_FULL_PATH = "returnFullPath";

	/** DIM_NAME constant */
	public static final String DIM_NAME = "dimensionName";
	
	/** Keys used in the property file */
	public static final String HOST = "batch.as.machineName";
	
	/** Keys used in the property file */
	public static final String PORT_NUM = "batch.as.socketNumber";
	
	/** Keys used in the property file */
	public static final String USR_NAME = "batch.as.userName";
	
	/** Keys used in the property file */
	public static final String PSWD = "batch.as.password";
	
	/** Keys used in the property file */
	public static final String MDL_NAME = "batch.as.modelName";
	
	/** ESCAPE_QUOTE constant */
	public static final String ESCAPE_QUOTE = "/'";
	
	/** DIMENSIONS_FOR_NON_GEN_PATH constant */
	public static final String DIMENSIONS_FOR_NON_GEN_PATH = "Measures,Periodicity";
	
	//Extractor related
	
	/** Q_NAME constant */
	public static final String Q_NAME = "qname";
	
	/** COLUMN_CONDITIONS constant */
	public static final String COLUMN_CONDITIONS = "ColumnConditions";
	
	/** SQL_CONDITIONS constant */
	public static final String SQL_CONDITIONS = "SQLConditions";
	
	/** COLUMN_CONDITION constant */
	public static final String COLUMN_CONDITION = "ColumnCondition";
	
	/** SQLFRAGMENT constant */
	public static final String SQLFRAGMENT = "SQLFragment";
	
	/** OPERATOR constant */
	public static final String OPERATOR = "Operator";
	
	/** OPERAND constant */
	public static final String OPERAND = "Operand";
	
	/** VALUETYPE constant */
	public static final String VALUETYPE = "valueType";
	
	/** SECONDARY_TABLES constant */
	public static final String SECONDARY_TABLES = "SecondaryTables";
	
	/** TABLE constant */
	public static final String TABLE = "Table";
	
	/** TABLE_JOIN constant */
	public static final String TABLE_JOIN = "TableJoin";
	
	/** SOURCE_TABLE constant */
	public static final String SOURCE_TABLE = "sourceTableName";
	
	/** TARGET_TABLE constant */
	public static final String TARGET_TABLE = "targetTableName";
	
	/** COLUMN_JOINS constant */
	public static final String COLUMN_JOINS = "ColumnJoins";
	
	/** COLUMN_JOIN constant */
	public static final String COLUMN_JOIN = "ColumnJoin";
	
	/** SOURCE_COLUMN constant */
	public static final String SOURCE_COLUMN = "sourceColumnName";
	
	/** TARGET_COLUMN constant */
	public static final String TARGET_COLUMN = "targetColumnName";
	
	/** JOIN_CARDINALITY constant */
	public static final String JOIN_CARDINALITY = "JoinCardinality";
	
	/** DATA_TYPE constant */
	public static final String DATA_TYPE = "dataType";
	
	/** SOURCE constant */
	public static final String SOURCE = "Source";
	
	/** TARGET constant */
	public static final String TARGET = "Target";
	
	/** ONE constant */
	public static final String ONE = "One";
	
	/** JOIN_OPERATOR constant */
	public static final String JOIN_OPERATOR = "operator";

	/** MEMBER_ID constant */
	public static final String MEMBER_ID = "memberID";
}
