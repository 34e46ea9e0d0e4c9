/*
 * Builds SOAP request documents for an analysis server. Each public builder first resets the one
 * shared static document to a fresh envelope holding a session ID header and an empty body, then
 * creates request elements in that document and appends them to the body. The XQL helpers create
 * their elements through the same document, so they must run after a reset and before the next
 * one. The returned Document is that shared field, which the next build call replaces.
 * getMethodName reads back the first body element of the latest build.
 */
package com.cysania.asutility.extractor.common;

import java.util.List;
import java.util.UUID;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ASRequestBuilder {

	/**
	 * The single document that every builder and helper writes to; it is null until the first
	 * build call, and all callers share it.
	 */
	private static Document doc;

	/**
	 * Envelope for plain method calls, binding the method elements under the prefix m; the session
	 * ID goes into a header element marked mustUnderstand.
	 */
	private static void addDefaultNode(String sessionID) {

		doc = new DocumentImpl();

		Element elementEnvelope = doc.createElement("env:Envelope");
		elementEnvelope.setAttribute("xmlns:m", "http://symphonyrpm.com/ascs/2.8");
		elementEnvelope.setAttribute("xmlns:env", "http://www.w3.org/2003/05/soap-envelope");
		elementEnvelope.setAttribute("env:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");

		Element elementHeader = doc.createElement("env:Header");
		Element elementSID = doc.createElement("m:SessionID");
		elementSID.setAttribute("role", "http://www.w3.org/2000/06/soap-envelope/role/next");
		elementSID.setAttribute("mustUnderstand", "true");
		elementSID.setTextContent(sessionID);
		elementHeader.appendChild(elementSID);
		elementEnvelope.appendChild(elementHeader);
		Element elementBody = doc.createElement("env:Body");
		elementEnvelope.appendChild(elementBody);

		doc.appendChild(elementEnvelope);
	}

	/**
	 * Same envelope as addDefaultNode, except the prefix is ascs, which the getQueryResults
	 * elements built for XQL use.
	 */
	private static void addDefaultNodeForXQL(String sessionID) {

		doc = new DocumentImpl();

		Element elementEnvelope = doc.createElement("env:Envelope");
		elementEnvelope.setAttribute("xmlns:ascs", "http://symphonyrpm.com/ascs/2.8");
		elementEnvelope.setAttribute("xmlns:env", "http://www.w3.org/2003/05/soap-envelope");
		elementEnvelope.setAttribute("env:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");

		Element elementHeader = doc.createElement("env:Header");
		Element elementSID = doc.createElement("ascs:SessionID");
		elementSID.setAttribute("role", "http://www.w3.org/2000/06/soap-envelope/role/next");
		elementSID.setAttribute("mustUnderstand", "true");
		elementSID.setTextContent(sessionID);
		elementHeader.appendChild(elementSID);
		elementEnvelope.appendChild(elementHeader);
		Element elementBody = doc.createElement("env:Body");
		elementEnvelope.appendChild(elementBody);

		doc.appendChild(elementEnvelope);
	}

	/**
	 * Appends to the first env:Body found, which is the only body the reset methods create;
	 * several calls add several requests in order.
	 */
	private static void addMethod(Element method) {
		Element elementBody = (Element) doc.getElementsByTagName("env:Body").item(0);
		elementBody.appendChild(method);
	}

	/**
	 * Returns the tag of the first request in the body, for example m:getMemberHierarchies after
	 * getMemberHierarchiesDoc. It throws NullPointerException before any build, and also when the
	 * body is empty, as after searchByNameDocMultipleQuery with no names.
	 */
	public static String getMethodName() {
		Element elementBody = (Element) doc.getElementsByTagName("env:Body").item(0);
		Element elementMethod = (Element) elementBody.getFirstChild();
		return elementMethod.getNodeName();
	}

	/**
	 * Requests every member hierarchy of the model, with showHidden set to true so hidden ones are
	 * included.
	 */
	public static Document getMemberHierarchiesDoc(String sessionID, String modelName) {
		addDefaultNode(sessionID);

		Element getMemberHierarchies = doc.createElement("m:getMemberHierarchies");
		getMemberHierarchies.setAttribute("showHidden", "true");
		getMemberHierarchies.setAttribute("modelName", modelName);
		addMethod(getMemberHierarchies);
		return doc;
	}

	/**
	 * Wraps a resolve-by-ID query for the given member IDs in one getQueryResults call; the inner
	 * elements are all built in the document that was just reset.
	 */
	public static Document getResolveMembersDoc(String sessionID, String modelName, List<String> memIDs,String dimensionName) {
		addDefaultNodeForXQL(sessionID);

		Element getQueryResultsDoc = doc.createElement("ascs:getQueryResults");
		getQueryResultsDoc.appendChild(buildXQLRequest(dimensionName, modelName, buildXQLReqForResolveMembers(memIDs, dimensionName)));
		
		addMethod(getQueryResultsDoc);
		return doc;
	}
	
	/**
	 * Makes one getQueryResults call whose query defines a tuple list from an OR of name matches
	 * and then asks for the members of that list. The list is named by a fresh random UUID, which
	 * is passed to both helpers so that the Members element refers to the list the filter defines.
	 */
	public static Document searchByNameDoc(String sessionID, String modelName, List<String> memberNames,String dimensionName, boolean matchAnywhere) {
		addDefaultNodeForXQL(sessionID);

		Element getQueryResultsDoc = doc.createElement("ascs:getQueryResults");
		String randomListName = UUID.randomUUID().toString();
		getQueryResultsDoc.appendChild(buildXQLRequestSearch(dimensionName, modelName, buildXQLReqForSearchByName(memberNames, dimensionName, randomListName,matchAnywhere),randomListName));
		
		addMethod(getQueryResultsDoc);
		return doc;
	}
	
	/**
	 * Adds one getQueryResults call per member name to the same body, optionally limited to a
	 * single level; every call reuses one random list name, and an empty name list leaves the body
	 * empty.
	 */
	public static Document searchByNameDocMultipleQuery(String sessionID, String modelName, List<String> memberNames,String dimensionName, boolean matchAnywhere, String levelName) {
		addDefaultNodeForXQL(sessionID);

		String randomListName = UUID.randomUUID().toString();
		
		for(String name : memberNames){
			Element getQueryResultsDoc = doc.createElement("ascs:getQueryResults");		
			getQueryResultsDoc.appendChild(buildXQLRequestSearch(dimensionName, modelName, buildXQLReqForSearchByName(name, dimensionName, randomListName,matchAnywhere, levelName),randomListName));
			addMethod(getQueryResultsDoc);
		}			
		return doc;
	}
	
	
	public static Document buildDocumentForXQL(String sessionID, String modelName, Element elementQueryRequest) {
		addDefaultNodeForXQL(sessionID);

		Element getQueryResultsDoc = doc.createElement("ascs:getQueryResults");
		// The query element belongs to another document, so importNode deep-copies it into this
		// one; appending it directly would raise a DOM wrong-document error.
		getQueryResultsDoc.appendChild(doc.importNode(elementQueryRequest, true));
		addMethod(getQueryResultsDoc);
		return doc;
	}
	
	/**
	 * Unlike buildDocumentForXQL, the imported element itself becomes the body request, with no
	 * getQueryResults wrapper.
	 */
	public static Document buildDocumentForNonQueryResultsXQL(String sessionID, String modelName, Element elementQueryRequest) {
		addDefaultNodeForXQL(sessionID);
		
		addMethod((Element)doc.importNode(elementQueryRequest,true));
		return doc;
	}
	
	/**
	 * Assembles startQuery > XQL from the member attributes, the caller's TupleLists that define
	 * the named list, and a Members element whose TupleList refers back to randomListName. It
	 * excludes hidden members and asks for root member names.
	 */
	public static Element buildXQLRequestSearch(String dimensionName, String modelName, Element reqRoot, String randomListName) {

		Element startQuery = doc.createElement("startQuery");
		startQuery.setAttribute("modelName", modelName);

		Element xql = doc.createElement("xql:XQL");
		xql.setAttribute("xmlns:xql", "http://symphonyrpm.com/xql/2.8");
		xql.setAttribute("returnFullPath", "true");

		Element memberAttributes = doc.createElement("MemberAttributes");
		memberAttributes.setAttribute("returnRootMemberName", "true");
		memberAttributes.setAttribute("includeIsLeaf", "true");
		memberAttributes.setAttribute("returnFullPath", "true");
		memberAttributes.setAttribute("returnLevelName", "true");
		memberAttributes.setAttribute("showHidden", "false");

		Element members = doc.createElement("Members");
		members.setAttribute("dimensionName", dimensionName);
		Element elementTupleList = doc.createElement("TupleList");
		// A dimension name containing a space is enclosed in /' on both sides, so Sales Region
		// becomes /'Sales Region/'; the test runs on the trimmed name, but the untrimmed original
		// is what gets wrapped.
		String dimName = dimensionName;
		if(dimName.trim().contains(" ")){
			dimName = "/'" + dimensionName + "/'";
		}
		elementTupleList.setAttribute("dimensions", dimName);
		elementTupleList.setAttribute("name", randomListName);
		members.appendChild(elementTupleList);

		xql.appendChild(memberAttributes);
		xql.appendChild(reqRoot);
		xql.appendChild(members);

		startQuery.appendChild(xql);

		return startQuery;
	}

	/**
	 * Works like buildXQLRequestSearch, but places reqRoot directly inside Members, asks for data
	 * types and includes hidden members.
	 */
	public static Element buildXQLRequest(String dimensionName, String modelName, Element reqRoot) {

		Element startQuery = doc.createElement("startQuery");
		startQuery.setAttribute("modelName", modelName);

		Element xql = doc.createElement("xql:XQL");
		xql.setAttribute("xmlns:xql", "http://symphonyrpm.com/xql/2.8");
		xql.setAttribute("returnFullPath", "true");

		Element memberAttributes = doc.createElement("MemberAttributes");
		memberAttributes.setAttribute("includeDataType", "true");
		memberAttributes.setAttribute("includeIsLeaf", "true");
		memberAttributes.setAttribute("returnFullPath", "true");
		memberAttributes.setAttribute("returnLevelName", "true");
		memberAttributes.setAttribute("showHidden", "true");

		Element members = doc.createElement("Members");
		members.setAttribute("dimensionName", dimensionName);

		members.appendChild(reqRoot);

		xql.appendChild(memberAttributes);
		xql.appendChild(members);

		startQuery.appendChild(xql);

		return startQuery;
	}





	/**
	 * Builds a named TupleList whose content is a Distinct over one inner TupleList holding a
	 * Member element per ID; an empty ID list gives an inner TupleList with no members.
	 */
	public static Element buildXQLReqForResolveMembers(List<String> memIDs, String dimensionName) {

		// The list name is a fresh random UUID on every call and is not returned separately, so
		// nothing else in the request refers to it.
		String randomListName = UUID.randomUUID().toString();

		Element reqRoot = doc.createElement("TupleList");
		String dimName = dimensionName;
		if(dimName.trim().contains(" ")){
			dimName = "/'" + dimensionName + "/'";
		}
		reqRoot.setAttribute("dimensions", dimName);
		reqRoot.setAttribute("name", randomListName);

		Element distinct = doc.createElement("Distinct");
		Element tupleList = doc.createElement("TupleList");
		tupleList.setAttribute("dimensions", dimName);

		for (String mid : memIDs) {
			Element member = doc.createElement("Member");
			member.setAttribute("ID", mid);
			tupleList.appendChild(member);
		}

		distinct.appendChild(tupleList);

		reqRoot.appendChild(distinct);

		return reqRoot;
	}
	
	/**
	 * Single-name variant: keeps the dimension's members whose upper-cased name is LIKE the
	 * upper-cased value, inside a TupleList named randomListName that is wrapped in TupleLists.
	 */
	public static Element buildXQLReqForSearchByName(String name, String dimensionName, String randomListName, boolean matchAnywhere,String levelName) {
		Element tupleLists = doc.createElement("TupleLists");
		Element elementTupleList = doc.createElement("TupleList");
		
		String dimName = dimensionName;
		if(dimName.trim().contains(" ")){
			dimName = "/'" + dimensionName + "/'";
		}
		elementTupleList.setAttribute("dimensions", dimName);
		elementTupleList.setAttribute("name", randomListName);
		
		Element eleFilter = doc.createElement("Filter");
		eleFilter.setAttribute("returnNonGenPath", getReturnNonGenPath(dimensionName));
		
		Element dimensionMembers =  doc.createElement("DimensionMembers");
		dimensionMembers.setAttribute("dimensionName", dimensionName);
		// A null or blank level name leaves out fromLevel and toLevel; otherwise both are set to
		// the same level name.
		if(levelName!=null && levelName.trim().length()>0){
			dimensionMembers.setAttribute("fromLevel", levelName);
			dimensionMembers.setAttribute("toLevel", levelName);
		}
		
		
		Element where = doc.createElement("Where");
		Element elementLike = doc.createElement("Like");
		
		// Both sides of Like are wrapped in UPPER, so case is ignored either way. With matchAnywhere
		// "cola" becomes "%cola%" and matches any name containing it; otherwise the whole name must
		// match.
		Element eleFunc = doc.createElement("Function");
		eleFunc.setAttribute("name", "UPPER");
		Element eleName = doc.createElement("Name");
		eleFunc.appendChild(eleName);
		
		Element eleFunc2 = doc.createElement("Function");
		eleFunc2.setAttribute("name", "UPPER");
		Element eleValue = doc.createElement("Value");
		eleValue.setAttribute("valueType", "String");
		if(matchAnywhere){
			eleValue.setTextContent("%" + name + "%");
		}else{
			eleValue.setTextContent(name);
		}
		eleFunc2.appendChild(eleValue);
		
		elementLike.appendChild(eleFunc);
		elementLike.appendChild(eleFunc2);
		
		where.appendChild(elementLike);
		
		eleFilter.appendChild(dimensionMembers);
		eleFilter.appendChild(where);
		
		elementTupleList.appendChild(eleFilter);
		tupleLists.appendChild(elementTupleList);
		return tupleLists;
	}
	
	/**
	 * Multi-name variant with no level limit: each name yields its own UPPER-wrapped Like, and all
	 * of them go under one Or, so a member that matches any one name is kept.
	 */
	public static Element buildXQLReqForSearchByName(List<String> names, String dimensionName, String randomListName, boolean matchAnywhere) {
		Element tupleLists = doc.createElement("TupleLists");
		Element elementTupleList = doc.createElement("TupleList");
		
		String dimName = dimensionName;
		if(dimName.trim().contains(" ")){
			dimName = "/'" + dimensionName + "/'";
		}
		elementTupleList.setAttribute("dimensions", dimName);
		elementTupleList.setAttribute("name", randomListName);
		
		Element eleFilter = doc.createElement("Filter");
		eleFilter.setAttribute("returnNonGenPath", getReturnNonGenPath(dimensionName));
		
		Element dimensionMembers =  doc.createElement("DimensionMembers");
		dimensionMembers.setAttribute("dimensionName", dimensionName);
		
		Element where = doc.createElement("Where");
		// With an empty name list this Or has no children.
		Element elementOr = doc.createElement("Or");
		
		for(String name:names){		
			Element elementLike = doc.createElement("Like");
			
			Element eleFunc = doc.createElement("Function");
			eleFunc.setAttribute("name", "UPPER");
			Element eleName = doc.createElement("Name");
			eleFunc.appendChild(eleName);
			
			Element eleFunc2 = doc.createElement("Function");
			eleFunc2.setAttribute("name", "UPPER");
			Element eleValue = doc.createElement("Value");
			eleValue.setAttribute("valueType", "String");
			if(matchAnywhere){
				eleValue.setTextContent("%" + name + "%");
			}else{
				eleValue.setTextContent(name);
			}
			eleFunc2.appendChild(eleValue);
			
			elementLike.appendChild(eleFunc);
			elementLike.appendChild(eleFunc2);
			
			elementOr.appendChild(elementLike);			
			
		}
		where.appendChild(elementOr);
		eleFilter.appendChild(dimensionMembers);
		eleFilter.appendChild(where);
		
		
		elementTupleList.appendChild(eleFilter);
		tupleLists.appendChild(elementTupleList);
		
		return tupleLists;
		
	}

	/**
	 * Returns "true" when the lower-cased dimension name occurs in "measures,periodicity", so
	 * Periodicity gives "true" and Product gives "false"; because this is a substring test, a
	 * partial name such as Period also gives "true".
	 */
	private static String getReturnNonGenPath(String dimensionName) {
		boolean result = false;
		String allMandatoryDimension = "Measures,Periodicity";
		if(allMandatoryDimension.toLowerCase().contains(dimensionName.toLowerCase())){
			result= true;
		}		
		return result+"";
	}

	/**
	 * Requests the table joins of one database, identified by server name, server brand and
	 * database name, as an m:getTableJoins call.
	 */
	public static Document getTableJoinsDoc(String sessionID, String serverName, String serverBrand,String databaseName) {
		addDefaultNode(sessionID);

		Element getTableJoins = doc.createElement("m:getTableJoins");
		getTableJoins.setAttribute("serverName",serverName);
		getTableJoins.setAttribute("serverBrand",serverBrand);
		getTableJoins.setAttribute("databaseName",databaseName);

		addMethod(getTableJoins);
		return doc;
	}
}
