/*
 * Fetches model metadata from an AS server through ASClient and turns the XML replies into
 * in-memory beans that the getters serve. Connection settings sit in model_prop, which is filled
 * from a Properties object, from a map the caller supplies, or from a model.properties resource on
 * the classpath. Each server call opens a connection with the machine name, socket number and user
 * name, sends one request, and closes the connection in a finally block.
 * convertMemberHierarchiesToObj or convertASResponseStrToObj must run first, because it fills
 * dimensionList and tableNamesForRootMember, which the level, column and root-member getters read;
 * before that, both maps are null. Column conditions are parsed recursively into
 * HierarchyConditionInfo trees, SQL conditions into HierarchySQLExpression, and table joins into
 * TableJoin beans keyed by their join key.
 */
package com.cysania.asutility.extractor;

import com.cysania.asutility.ascs.XMLUtils;
import com.cysania.asutility.ascs.client.ASClient;
import com.cysania.asutility.exceptions.DuplicateLevelException;
import com.cysania.asutility.extractor.beans.ColumnJoins;
import com.cysania.asutility.extractor.beans.DimensionInfo;
import com.cysania.asutility.extractor.beans.HierarchyConditionInfo;
import com.cysania.asutility.extractor.beans.HierarchySQLExpression;
import com.cysania.asutility.extractor.beans.JoinCardinal;
import com.cysania.asutility.extractor.beans.JoinCardinality;
import com.cysania.asutility.extractor.beans.Level;
import com.cysania.asutility.extractor.beans.LevelAttribute;
import com.cysania.asutility.extractor.beans.RootMemberInfo;
import com.cysania.asutility.extractor.beans.TableJoin;
import com.cysania.asutility.extractor.helper.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InformationExtractor {

	/**
	 * Dimensions keyed by lower-cased name, created lazily by addDimension. A dimension whose name
	 * is blank is stored under the null key, and a later dimension with the same lower-cased name
	 * replaces the earlier one.
	 */
	private Map<String, DimensionInfo> dimensionList;
	/**
	 * Settings that every server call reads. The keys use the batch.as. prefix: machineName,
	 * socketNumber, userName and modelName.
	 */
	private Map<String, String> model_prop;
	/**
	 * Maps each hierarchy root memberID to the table, column condition and SQL expression taken
	 * from the first key column seen under that root. It is replaced with a fresh map on every
	 * parse.
	 */
	private HashMap<String, RootMemberInfo> tableNamesForRootMember;

	/**
	 * With null properties the settings come from model.properties. Otherwise only the five
	 * batch.as keys are copied.
	 */
	public InformationExtractor(Properties properties) throws Exception {
		if(properties==null) {
			loadModelInformation();
		} else {
			updateProperties(properties);
		}
	}
	
	/**
	 * The map is stored as given, not copied, so later changes the caller makes to it are seen by
	 * every later server call.
	 */
	public InformationExtractor(Map<String,String> model_prop) throws Exception {
		if(model_prop==null) {
			loadModelInformation();
		} else {
			this.model_prop = model_prop;
		}
	}
	
	/**
	 * Exactly five keys are copied. A key absent from properties is stored with a null value,
	 * because getProperty returns null for it, and entries already in the map under other keys are
	 * kept.
	 */
	private void updateProperties(Properties properties) {
		if(model_prop == null){
			model_prop = new HashMap<String, String>();
		}
		model_prop.put("batch.as.machineName", properties.getProperty("batch.as.machineName"));
		model_prop.put("batch.as.socketNumber", properties.getProperty("batch.as.socketNumber"));
		model_prop.put("batch.as.userName", properties.getProperty("batch.as.userName"));
		model_prop.put("batch.as.modelName", properties.getProperty("batch.as.modelName"));
		model_prop.put("batch.as.password", properties.getProperty("batch.as.password"));
	}
	/**
	 * This Method gets information from AS, processes it using parsing logic and stores
	 * the information so that it can be used by corresponding getters.
	 * @throws Exception
	 */
	public void convertMemberHierarchiesToObj() throws Exception {

		ASClient asClient = new ASClient();
		// The response is parsed while the connection is still open. The finally block closes the
		// connection even when the request or the parsing throws.
		try {
			asClient.openConnection(model_prop.get("batch.as.machineName"), model_prop.get("batch.as.socketNumber"), model_prop.get("batch.as.userName"));
			Document document = asClient.getMemberHierarchies(model_prop.get("batch.as.modelName"));
			convertASResponseToObj(document);
		} finally {
			asClient.closeConnection();
		}
	}

	/**
	 * This Method processes the given AS response document using parsing logic and stores
	 * the information so that it can be used by corresponding getters.
	 * @throws Exception
	 */
	public void convertMemberHierarchiesToObj(Document responseDoc) throws Exception {

		// The given document is parsed directly, so no request is sent to the server here.
		ASClient asClient = new ASClient();
		try {
			convertASResponseToObj(responseDoc);
		} finally {
			asClient.closeConnection();
		}
	}
	
	/**
	 * Returns the raw hierarchy document without parsing it, so dimensionList and
	 * tableNamesForRootMember stay as they were.
	 */
	public Document getAllMemberHierarchies() throws Exception{
		ASClient asClient = new ASClient();
		try {
			asClient.openConnection(model_prop.get("batch.as.machineName"), model_prop.get("batch.as.socketNumber"), model_prop.get("batch.as.userName"));
			Document document = asClient.getMemberHierarchies(model_prop.get("batch.as.modelName"));
			return document;
		} finally {
			asClient.closeConnection();
		}
		
	}
	
	public Document getResolveMembers(List<String> memberIDs, String dimensionName)
			throws Exception {
		ASClient asClient = new ASClient();
		Document document = null;
		// If the request throws, the exception propagates after the connection is closed, so the
		// null initial value is never returned from a failed call.
		try {
			asClient.openConnection(model_prop.get("batch.as.machineName"), model_prop.get("batch.as.socketNumber"), model_prop.get("batch.as.userName"));
			document = asClient.getResolveMembers(model_prop.get("batch.as.modelName"), memberIDs, dimensionName);
		} finally {
			asClient.closeConnection();
		}
		return document;
	}	
	
	public Document searchMembersByName(List<String> memberNames,
			String dimensionName, boolean matchAnywhere) throws Exception {
		ASClient asClient = new ASClient();
		Document document = null;
		try {
			asClient.openConnection(model_prop.get("batch.as.machineName"), model_prop.get("batch.as.socketNumber"), model_prop.get("batch.as.userName"));
			document = asClient.searchMembersByName(model_prop.get("batch.as.modelName"), memberNames, dimensionName, matchAnywhere);
		} finally {
			asClient.closeConnection();
		}
		return document;
	}
	
	/**
	 * Same connection pattern as searchMembersByName, but it uses the multiple-query request and
	 * passes levelName through to it.
	 */
	public Document searchMembersByNameMultipleQuery(List<String> memberNames,String dimensionName, boolean matchAnywhere, String levelName) throws Exception {
		ASClient asClient = new ASClient();
		Document document = null;
		try {
			asClient.openConnection(model_prop.get("batch.as.machineName"), model_prop.get("batch.as.socketNumber"), model_prop.get("batch.as.userName"));
			document = asClient.searchByNameDocMultipleQuery(model_prop.get("batch.as.modelName"), memberNames, dimensionName, matchAnywhere,levelName);
		} finally {
			asClient.closeConnection();
		}
		return document;
	}
	
	public Document getResultForXQL(Element XQLelement)
			throws Exception {
		ASClient asClient = new ASClient();
		Document document = null;
		try {
			asClient.openConnection(model_prop.get("batch.as.machineName"), model_prop.get("batch.as.socketNumber"), model_prop.get("batch.as.userName"));
			document = asClient
					.getResultForXQL(model_prop.get("batch.as.modelName"), XQLelement);
		} finally {
			asClient.closeConnection();
		}
		return document;
	}
	
	/**
	 * Resolves one member by wrapping its ID in a one-element list and sending the same request
	 * that getResolveMembers sends.
	 */
	public Element getResolveMember(String memberID, String dimName) throws Exception {
		ASClient asClient = new ASClient();
		asClient.openConnection(model_prop.get("batch.as.machineName"), model_prop.get("batch.as.socketNumber"), model_prop.get("batch.as.userName"));
		List<String> memberList = new ArrayList<String>();
		memberList.add(memberID);
		System.out.println("MEMBER ID = "+memberID);
		Document doc;
		try {
			doc = asClient.getResolveMembers(model_prop.get("batch.as.modelName"), memberList,dimName);
		} finally {
			asClient.closeConnection();
		}
		// Only the first Member element of the reply is returned. NodeList.item gives null when
		// there is none, so the caller then receives null.
		NodeList nlst = doc.getElementsByTagName("Member");
		return (Element) nlst.item(0);
	}

	/**
	 * Load all basic model information from properties file.
	 */
	private void loadModelInformation() throws Exception {

		// The resource URL's file part is URL-decoded so that escaped characters such as %20 in
		// directory names become plain characters before the path is opened as a File.
		String filePath = URLDecoder.decode(
				InformationExtractor.class.getResource("/applicationProps/model.properties").getFile());
		Properties properties = new java.util.Properties();
		try (FileInputStream in = new FileInputStream(new File(filePath))) {
			properties.load(in);
		}
		if(model_prop == null){
			model_prop = new HashMap<String, String>();
		}
		// Every key in the file is copied, and any existing entry with the same key is
		// overwritten.
		Iterator<Object> key_iterator = properties.keySet().iterator();

		while (key_iterator.hasNext()) {
			Object key = key_iterator.next();
			model_prop.put((String) key, properties.getProperty((String) key));
		}
	}

	/**
	 * The dimension name is lower-cased to match addDimension's keys, but the level name is used
	 * exactly as given. An unknown dimension makes get return null and the chained getLevelList
	 * call throw NullPointerException. The caller receives what Helper.clone returns for the
	 * stored level, not the stored level itself.
	 */
	public Level getLevel(String dimension_name, String level_name) throws Exception {
		return (Level) Helper.clone(getDimensionList().get(dimension_name.toLowerCase()).getLevelList().get(level_name));
	}

	/**
	 * Collects the key columns of every level in one dimension and de-duplicates them by column
	 * name, keeping the first LevelAttribute seen for each name. For example, levels with columns
	 * X,Y and Y,Z yield X, Y and Z, with Y taken from whichever level the map iterates first. An
	 * unknown dimension, or one with no level map, gives an empty list.
	 */
	public List<LevelAttribute> getAllUniqueColumnName(String dimension_name) {
		Set<String> uniqueAttributes = new HashSet<String>();
		List<LevelAttribute> allUniqueColumns = new ArrayList<LevelAttribute>();
		DimensionInfo dimInfo = this.getDimensionList().get(dimension_name.toLowerCase());
		if (dimInfo != null) {
			Map<String, Level> levelNames = dimInfo.getLevelList();
			if (levelNames != null) {
				Iterator<String> dimIterator = levelNames.keySet().iterator();
				while (dimIterator.hasNext()) {
					Level level = levelNames.get(dimIterator.next());
					Iterator<LevelAttribute> colItr = level.getColumnList().iterator();
					while (colItr.hasNext()) {
						LevelAttribute atrb = colItr.next();
						// Set.add returns false for a name already seen, so later attributes with
						// that column name are dropped.
						if (uniqueAttributes.add(atrb.getColumnname())) {
							allUniqueColumns.add(atrb);
						}
					}
				}
			}
		}
		return allUniqueColumns;
	}

	/**
	 * De-duplication spans all the named dimensions together, so a column name shared by two
	 * dimensions appears only once. Names that match no dimension are skipped.
	 */
	public List<LevelAttribute> getAllUniqueColumnName(List<String> dimension_names) {
		Set<String> uniqueAttributes = new HashSet<String>();
		List<LevelAttribute> allUniqueColumns = new ArrayList<LevelAttribute>();
		DimensionInfo dimInfo = null;
		Map<String, DimensionInfo> dimensionMap = this.getDimensionList();
		for (String dimension_name : dimension_names) {
			dimInfo = dimensionMap.get(dimension_name.toLowerCase());
			if (dimInfo != null) {
				Map<String, Level> levelNames = dimInfo.getLevelList();
				if (levelNames != null) {
					Iterator<String> dimIterator = levelNames.keySet().iterator();
					while (dimIterator.hasNext()) {
						Level level = levelNames.get(dimIterator.next());
						Iterator<LevelAttribute> colItr = level.getColumnList().iterator();
						while (colItr.hasNext()) {
							LevelAttribute atrb = colItr.next();
							if (uniqueAttributes.add(atrb.getColumnname())) {
								allUniqueColumns.add(atrb);
							}
						}
					}
				}
			}

		}
		return allUniqueColumns;
	}

	public List<String> getAllUniqueColumnNameOnly(String dimension_name) {

		List<String> allUniqueColumns = new ArrayList<String>();
		List<LevelAttribute> allUniqueAttrbList = this.getAllUniqueColumnName(dimension_name);
		for (LevelAttribute eachAttrb : allUniqueAttrbList) {
			allUniqueColumns.add(eachAttrb.getColumnname());
		}
		// An empty result is turned into null, so callers must check for null rather than for an
		// empty list.
		if (allUniqueColumns.isEmpty()) {
			allUniqueColumns = null;
		}
		return allUniqueColumns;
	}

	public Map<String, DimensionInfo> getDimensionList() {
		return dimensionList;
	}

	private void addDimension(DimensionInfo dimension) {
		if (dimensionList == null) {
			this.dimensionList = new HashMap<String, DimensionInfo>();
		}
		// The parser turns a blank dimension name into null, so such a dimension is keyed by null
		// instead of being lower-cased.
		this.dimensionList.put(dimension.getName() == null ? null : dimension.getName().toLowerCase(), dimension);
	}

	public Map<String, String> getModel_prop() {
		return model_prop;
	}

	public void setModel_prop(Map<String, String> model_prop) {
		this.model_prop = model_prop;
	}

	/**
	 * The string is parsed into a DOM Document by XMLUtils and then handled exactly like a server
	 * reply.
	 */
	public void convertASResponseStrToObj(String asResponseStr) throws Exception {
		Document document = XMLUtils.parseXMLString(asResponseStr);
		convertASResponseToObj(document);
	}

	/**
	 * Walks the Dimension, Member, LevelGroup, KeyColumns and Column elements in that order.
	 * getElementsByTagName returns descendants at any depth, so a nested Member is visited on its
	 * own, and its LevelGroups are also visited again under each enclosing Member.
	 */
	private void convertASResponseToObj(Document document)
			throws DuplicateLevelException, IOException, SAXException {
		
		NodeList dimensionNodeList = document.getElementsByTagName("Dimension");
		// Only this map is reset. dimensionList keeps dimensions from earlier parses unless a
		// dimension with the same name replaces them.
		tableNamesForRootMember = new HashMap<String, RootMemberInfo>();
		for (int dimensionIndex = 0; dimensionIndex < dimensionNodeList.getLength(); dimensionIndex++) {

			DimensionInfo dimension = new DimensionInfo();
			Element element = (Element) dimensionNodeList.item(dimensionIndex);
			String dimension_name = element.getAttribute("name");
			// A name that is empty or only whitespace, which is what getAttribute gives for a
			// missing attribute, becomes null.
			dimension_name = (dimension_name!=null && dimension_name.trim().equals("")) ? null : dimension_name;
			dimension.setName(dimension_name);
			NodeList memberNodelist = element.getElementsByTagName("Member");
			HierarchySQLExpression sqlExpression = null;
			HierarchyConditionInfo hierarchyConditionInfo=null;
			String hierarchyRootID ="";
			String hierarchyRootName="";
			for (int memberIndex = 0; memberIndex < memberNodelist.getLength(); memberIndex++) {
				Element memberElement = (Element) memberNodelist.item(memberIndex);
				hierarchyRootName = memberElement.getAttribute("qname");
				hierarchyRootID = memberElement.getAttribute("memberID");
				// Both values are reset for each member, so a member without conditions does not
				// inherit the previous member's conditions.
				hierarchyConditionInfo = null;
				sqlExpression = null;
				NodeList columnCondsNodeList = memberElement.getElementsByTagName("ColumnConditions");
				if(columnCondsNodeList!=null && columnCondsNodeList.getLength()>0){
					// Only the first child node of the first ColumnConditions element is read, and
					// it is cast to Element. The reply is therefore expected to have no whitespace
					// text nodes before that child.
					Element conditionElement = (Element)columnCondsNodeList.item(0).getChildNodes().item(0);
					if(conditionElement!=null){
						hierarchyConditionInfo = getConditionalOperatorObject(conditionElement);
					}
				}
				
				NodeList sqlCondsNodeList = memberElement.getElementsByTagName("SQLConditions");
				if(sqlCondsNodeList!=null && sqlCondsNodeList.getLength()>0){
					Element sqlCondsElement = (Element)sqlCondsNodeList.item(0).getChildNodes().item(0);
					if(sqlCondsElement!=null){
						sqlExpression = getSQLConditionalObject(sqlCondsElement);
					}
				}
				
				// Each level receives its member's root name, root ID and both parsed conditions.
				// The condition objects are shared by reference among all levels of that member.
				NodeList levelGroupNodeList = memberElement.getElementsByTagName("LevelGroup");
				for (int levelGroupIndex = 0; levelGroupIndex < levelGroupNodeList.getLength(); levelGroupIndex++) {

					Level level = new Level();
					Element levelGroupElement = (Element) levelGroupNodeList.item(levelGroupIndex);
					String level_name = levelGroupElement.getAttribute("name");
					level.setLevelName(level_name);
					level.setHierarchyRootName(hierarchyRootName);
					level.setHierarchyRootID(hierarchyRootID);
					level.setHierarchyConditionInfo(hierarchyConditionInfo);
					level.setHierarchySqlExpression(sqlExpression);
					
					NodeList keyColumnsNodeList = levelGroupElement.getElementsByTagName("KeyColumns");
					for (int keyColumnIndex = 0; keyColumnIndex < keyColumnsNodeList.getLength(); keyColumnIndex++) {

						Element keyColumnElement = (Element) keyColumnsNodeList.item(keyColumnIndex);
						NodeList columnNodeList = keyColumnElement.getElementsByTagName("Column");
						for (int columnIndex = 0; columnIndex < columnNodeList.getLength(); columnIndex++) {

							Element columnElement = (Element) columnNodeList.item(columnIndex);
							String column_name = columnElement.getAttribute("name");
							String tableName = columnElement.getAttribute("tableName");
							String type = columnElement.getAttribute("type");
							
							LevelAttribute atrb = new LevelAttribute();
							atrb.setColumnname(column_name);
							atrb.setColumnType(type);
							// The table is set only while getTableName returns null, so the level
							// keeps the table of its first key column.
							if (level.getTableName() == null) {
								level.setTableName(tableName);
							}
							level.addColumnInfo(atrb);
							// keep the first table found for each hierarchy root
							if (!tableNamesForRootMember.containsKey(hierarchyRootID)){
								RootMemberInfo rootMemberInfo = new RootMemberInfo();
								rootMemberInfo.setTableName(tableName);
								rootMemberInfo.setHierarchyConditionInfo(hierarchyConditionInfo);
								rootMemberInfo.setSqlExpression(sqlExpression);
								tableNamesForRootMember.put(hierarchyRootID,rootMemberInfo);
							}
						}
					}

					dimension.addLevel(level);
				}
			}
			this.addDimension(dimension);
		}
	}

	/**
	 * A top-level element whose tag is and, or, or not, or and not is walked recursively. Any
	 * other tag is read as a single condition.
	 */
	private HierarchyConditionInfo getConditionalOperatorObject(Node xmlNode){
		
		HierarchyConditionInfo hierarchyConditionInfo;
		
		if(!isOperator(((Element)xmlNode).getTagName())){
			hierarchyConditionInfo = getConditionValue(xmlNode);
		} else{
			hierarchyConditionInfo =  convertRecursiveConditionalInfo(xmlNode);
		}
		
		return hierarchyConditionInfo;
	}
	
	/**
	 * Builds the condition tree recursively. A ColumnCondition element becomes a leaf with a null
	 * conditional operator, and any other tag becomes a node holding that tag as its operator,
	 * with one converted child for each child element. For example, an and element containing a
	 * ColumnCondition and an or element with two ColumnConditions gives an and node with two
	 * children: a leaf, and an or node with two leaves.
	 */
	private HierarchyConditionInfo convertRecursiveConditionalInfo(Node xmlNode) {
		HierarchyConditionInfo hierarchyConditionInfo = new HierarchyConditionInfo();

		Element element = (Element) xmlNode;
		String conditionalOperator = element.getTagName();
		if (element.getTagName().equals("ColumnCondition")) {
			HierarchyConditionInfo selfDetails = getConditionValue(xmlNode);
			selfDetails.setConditionalOperator(null);
			return selfDetails;
		} else {
			hierarchyConditionInfo.setConditionalOperator(conditionalOperator);
		}

		List<HierarchyConditionInfo> hierarchyConditionList = new ArrayList<HierarchyConditionInfo>();

		NodeList nodeList = xmlNode.getChildNodes();
		for (int child = 0; child < nodeList.getLength(); child++) {
			// Every child node is cast to Element, so whitespace text between condition elements
			// would raise ClassCastException.
			Element childElement = (Element) nodeList.item(child);
			HierarchyConditionInfo selfDetails = convertRecursiveConditionalInfo(childElement);
			hierarchyConditionList.add(selfDetails);
		}
		hierarchyConditionInfo.setHierarchyconditionList(hierarchyConditionList);
		return hierarchyConditionInfo;
	}
	
	/**
	 * Returns HierarchySQLExpression to store the various details related to sql condition for hierarchy.
	 */
	private HierarchySQLExpression getSQLConditionalObject(Node xmlNode) {
		// Missing children leave an empty SQL string and an empty table list. If several
		// SQLFragment children exist, the last one wins.
		String sqlstmt = "";
		List<String> secondTableName = new ArrayList<String>();
		HierarchySQLExpression hierarchySQLExpression = new HierarchySQLExpression();
		NodeList nodeList = xmlNode.getChildNodes();
		for (int child = 0; child < nodeList.getLength(); child++) {
			Element childElement = (Element) nodeList.item(child);
			if(childElement.getTagName().equalsIgnoreCase("SQLFragment")){
				sqlstmt = childElement.getTextContent();
			} else if(childElement.getTagName().equalsIgnoreCase("SecondaryTables")){
				NodeList tableNodelist = childElement.getElementsByTagName("Table");
				Element table = null;
				for(int tableIndex = 0; tableIndex<tableNodelist.getLength();tableIndex++){
					table = (Element)tableNodelist.item(tableIndex);
					secondTableName.add(table.getAttribute("name"));
				}	
			}
		}
		hierarchySQLExpression.setSqlExpression(sqlstmt);
		hierarchySQLExpression.setSecondaryTableNames(secondTableName);
		return hierarchySQLExpression;
	}
	
	/**
	 * The four operator names are compared ignoring case. Any other tag name is treated as a plain
	 * condition.
	 */
	private boolean isOperator(String tagName) {
		return (tagName.equalsIgnoreCase("and")
				|| tagName.equalsIgnoreCase("or")
				|| tagName.equalsIgnoreCase("or not") || tagName
					.equalsIgnoreCase("and not"));
	}

	/**
	 * Reads the Column, Operator and Operand children of one condition element and ignores other
	 * tags. A later child of the same kind overwrites an earlier one.
	 */
	private HierarchyConditionInfo getConditionValue(Node xmlNode) {
		HierarchyConditionInfo hierarchyConditionInfo = new HierarchyConditionInfo();

		NodeList nodeList = xmlNode.getChildNodes();
		for (int child = 0; child < nodeList.getLength(); child++) {
			Element childElement = (Element) nodeList.item(child);
			if (childElement.getTagName().equalsIgnoreCase("Column")) {
				hierarchyConditionInfo.setColumnName(childElement.getAttribute("name"));
				hierarchyConditionInfo.setTableName(childElement.getAttribute("tableName"));
				
			} else if (childElement.getTagName().equalsIgnoreCase("Operator")) {
				String operatorName = replaceOperatorStringWithSymbol(childElement.getTextContent());
				hierarchyConditionInfo.setOperator(operatorName);
				
			} else if (childElement.getTagName().equalsIgnoreCase("Operand")) {
				// valueType decides whether inClause quotes each value.
				String type = childElement.getAttribute("valueType");
				NodeList operandsList = childElement.getChildNodes();
				List<String> operandValueList = new ArrayList<String>();
				String operandValues = "";
				for (int operandIndex = 0; operandIndex < operandsList.getLength(); operandIndex++) {
					operandValueList.add(((Element) operandsList.item(operandIndex)).getTextContent());
				}
				// With no operand values the stored string stays empty rather than becoming an
				// empty pair of parentheses.
				if (operandValueList.size()>0) {
					operandValues = inClause(operandValueList, type);
				}
				hierarchyConditionInfo.setOperandValues(operandValues);
			}

		}
		return hierarchyConditionInfo;
	}

	/**
	 * Renders the values as a parenthesized, comma-separated list. For example, a and b with type
	 * String give ('a','b'), and 1 and 2 with any other type give (1,2). A null or empty list
	 * gives an empty string, and type is read only when the list is non-empty, so it must then be
	 * non-null.
	 */
	public String inClause(List<String> operandValueList,String type) {
		StringBuffer operandBuffer = new StringBuffer();
		if (operandValueList != null && operandValueList.size() > 0) {
			operandBuffer.append("(");
			int index = 1;
			for (int cnt = 0; cnt < operandValueList.size(); cnt++) {
				if (type.equalsIgnoreCase("String")) {
					operandBuffer.append("\'" + operandValueList.get(cnt)
							+ "\'");
				} else {
					operandBuffer.append(operandValueList.get(cnt));
				}
				// index runs one ahead of cnt, so a comma follows every value except the last.
				if (index < operandValueList.size()) {
					operandBuffer.append(",");
				}
				index++;
			}
			operandBuffer.append(")");
		}
		return operandBuffer.toString();
	}	
	
	/**
	 * Maps condition operator names to SQL symbols padded with spaces, ignoring case. An unmatched
	 * name such as In is returned unchanged, and null input comes back as null.
	 */
	public String replaceOperatorStringWithSymbol(String operatorName) {
	
		String operatorSymbol = operatorName;
		if ("Equal".equalsIgnoreCase(operatorName)) {
			operatorSymbol = " = ";
		} else if ("GreaterOrEqual".equalsIgnoreCase(operatorName)) {
			operatorSymbol = " >= ";
		} else if ("LessOrEqual".equalsIgnoreCase(operatorName)) {
			operatorSymbol = " <= ";
		} else if ("NotEqual".equalsIgnoreCase(operatorName)) {
			operatorSymbol = " <> ";
		} else if ("Less".equalsIgnoreCase(operatorName)) {
			operatorSymbol = " < ";
		} else if ("Greater".equalsIgnoreCase(operatorName)) {
			operatorSymbol = " > ";
		} else if ("NotIn".equalsIgnoreCase(operatorName)) {
			operatorSymbol = " NOT IN ";
		}
		return operatorSymbol;
	}
	
	public Document getTableJoins() throws Exception{
		ASClient asClient = new ASClient();
		try {
			asClient.openConnection(model_prop.get("batch.as.machineName"), model_prop.get("batch.as.socketNumber"), model_prop.get("batch.as.userName"));
			// The request arguments are fixed literals. Only the connection settings come from
			// model_prop.
			Document document = asClient.getTableJoins("BCUDB2","ODBC(Generic)","BCUDB2");
			return document;
		} finally {
			asClient.closeConnection();
		}
	}
	
	public HashMap<String,TableJoin> getAllTableJoins() throws Exception{
		return convertTableJoinsResponseToObj(getTableJoins());
	} 
	
	/**
	 * Each TableJoin element becomes one TableJoin bean, and the ColumnJoin entries from all its
	 * ColumnJoins children are flattened into one list. Beans are stored under getJoinKey, so a
	 * later join with the same key replaces an earlier one.
	 */
	private HashMap<String,TableJoin> convertTableJoinsResponseToObj(Document document)
	throws DuplicateLevelException, IOException, SAXException {
		HashMap<String,TableJoin> tableJoinList = new HashMap<String,TableJoin>();
		NodeList tableJoinNodeList = document.getElementsByTagName("TableJoin");
		for(int tabJoinItr=0;tabJoinItr<tableJoinNodeList.getLength();tabJoinItr++){
			TableJoin tableJoin = new TableJoin();
			List<ColumnJoins> columnJoin = new ArrayList<ColumnJoins>();
			Element element = (Element) tableJoinNodeList.item(tabJoinItr);
			String sourceTable = element.getAttribute("sourceTableName");
			String targetTable = element.getAttribute("targetTableName");
			NodeList columnJoinList = element.getElementsByTagName("ColumnJoins");
			for(int colJoinItr=0;colJoinItr<columnJoinList.getLength();colJoinItr++){
				NodeList columnJoinNodeList = ((Element)columnJoinList.item(colJoinItr)).getElementsByTagName("ColumnJoin");
				for(int colJoinNdeIndex=0;colJoinNdeIndex<columnJoinNodeList.getLength();colJoinNdeIndex++){
					Element joinElement = (Element)columnJoinNodeList.item(colJoinNdeIndex);
					ColumnJoins columnJoins = new ColumnJoins();
					String sourceColumnName = joinElement.getAttribute("sourceColumnName");
					String targetColumnName = joinElement.getAttribute("targetColumnName");
					String operator = replaceOperatorStringWithSymbol(joinElement.getAttribute("operator"));
					String dataType = joinElement.getAttribute("dataType");
					columnJoins.setSourceColumnName(sourceColumnName);
					columnJoins.setTargetColumnName(targetColumnName);
					columnJoins.setOperator(operator);
					columnJoins.setDataType(dataType);
					columnJoin.add(columnJoins);
				}
			}
			NodeList cardinalList = element.getElementsByTagName("JoinCardinality");
			String source="";
			String target="";
			String joinKey="";
			JoinCardinal joinCardinal = new JoinCardinal();
			// Only the last JoinCardinality element's values survive. joinKey concatenates Source
			// and Target; for example, One and One give OneOne, which is then matched
			// case-insensitively against the JoinCardinality constant names. Without any
			// JoinCardinality element the key is empty, and the relation stays null.
			for(int cardinalItr=0;cardinalItr<cardinalList.getLength();cardinalItr++){
				Element cardinalElement = (Element) cardinalList.item(cardinalItr);
				// Each JoinCardinality must have Source and Target children, because a missing one
				// makes item(0) null and getTextContent throw.
				source = ((Element)cardinalElement.getElementsByTagName("Source").item(0)).getTextContent();
				target = ((Element)cardinalElement.getElementsByTagName("Target").item(0)).getTextContent();
				joinKey = source + target;
			}
			joinCardinal.setSource(source);
			joinCardinal.setTarget(target);
			joinCardinal.setJoinRelation(getCardinalRelation(joinKey));
			tableJoin.setSourceTable(sourceTable);
			tableJoin.setTargetTable(targetTable);
			tableJoin.setColumnJoinsList(columnJoin);
			tableJoin.setJoinCardinal(joinCardinal);
			// The table counts as required for a query only when the target cardinality text is
			// One, ignoring case.
			tableJoin.setTableRequiredForQuery(target.equalsIgnoreCase("One"));
			tableJoinList.put(tableJoin.getJoinKey(), tableJoin);
		}
		return tableJoinList;
	}
	
	/**
	 * Scans every JoinCardinality constant and returns the relation of the one whose name matches
	 * joinKey ignoring case. No match, including a null key, gives null.
	 */
	public String getCardinalRelation(String joinKey){
		String joinRelation = null;
	    JoinCardinality[] cardinalValues = JoinCardinality.values();
	    for (JoinCardinality cardinal: cardinalValues) {
	        if(cardinal.name().equalsIgnoreCase(joinKey)){
	        	joinRelation = cardinal.getRelation();
	        }
	    }
	    return joinRelation;
	}
	
	/**
	 * Returns the live map built by the last parse, or null if no parse has run.
	 */
	public HashMap<String,RootMemberInfo> getRootMemberInformation(){
		return tableNamesForRootMember;
	}
}
