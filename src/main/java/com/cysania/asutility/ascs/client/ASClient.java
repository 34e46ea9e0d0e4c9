/*
 * Keeps a single connection to the service and turns each query into a request-and-response
 * exchange over it. openConnection must run first, because every query method quietly returns null
 * while the connection field is null. When a connection exists, each method asks ASRequestBuilder
 * for a request document stamped with the connection's current session id, then sends it with the
 * builder's method name. It returns the response Document as received. The "AsStr" variants call
 * their Document counterpart and serialize the result with XMLUtils, passing null through
 * unchanged.
 */
package com.cysania.asutility.ascs.client;

import com.cysania.asutility.ascs.AscsConnection;
import com.cysania.asutility.ascs.XMLUtils;
import com.cysania.asutility.extractor.common.ASRequestBuilder;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ASClient {
	/**
	 * Shared by every method. closeConnection leaves it set, so a later openConnection returns
	 * this same object rather than building a new one.
	 */
	private AscsConnection asConn;

	/**
	 * The arguments matter only on the first call; later calls return the existing connection even
	 * if machineName, port or userId differ.
	 */
	public AscsConnection openConnection(final String machineName, final String port, final String userId)
			throws Exception {
		if (asConn == null) {
			asConn = new AscsConnection(machineName, port, userId, null, "en-US", "", "");
		}
		return asConn;
	}

	public void closeConnection() throws Exception {
		if (asConn != null) {
			asConn.close();
		}
	}

	/**
	 * Yields null whenever getMemberHierarchies does, for example before any connection is opened,
	 * so callers must check for null.
	 */
	public String getMemberHierarchiesAsStr(String modelName) throws Exception {
		String result = null;
		Document document = getMemberHierarchies(modelName);
		if (document != null) {
			result = XMLUtils.documentToXML(document);
		}
		return result;
	}

	public Document getMemberHierarchies(String modelName) throws Exception {
		Document document = null;
		if (asConn != null) {
			// The session id is read from the connection on every call, so each request carries
			// whatever session that connection holds now.
			Document requestCriteria = ASRequestBuilder.getMemberHierarchiesDoc(asConn.getSessionId(), modelName);
			document = asConn.sendDocument(requestCriteria, ASRequestBuilder.getMethodName());
		}
		return document;
	}

	public Document getResolveMembers(String modelName, List<String> memberIDs, String dimensionName) throws Exception {
		Document document = null;
		if (asConn != null) {
			Document requestCriteria = ASRequestBuilder.getResolveMembersDoc(asConn.getSessionId(), modelName, memberIDs,
					dimensionName);
			document = asConn.sendDocument(requestCriteria, ASRequestBuilder.getMethodName());
		}
		return document;
	}

	/**
	 * matchAnywhere is passed straight to the builder, which decides how names are matched.
	 */
	public Document searchMembersByName(String modelName, List<String> memberNames, String dimensionName, boolean matchAnywhere)
			throws Exception {
		Document document = null;
		if (asConn != null) {
			Document requestCriteria = ASRequestBuilder.searchByNameDoc(asConn.getSessionId(), modelName, memberNames, dimensionName,
					matchAnywhere);
			document = asConn.sendDocument(requestCriteria, ASRequestBuilder.getMethodName());
		}
		return document;
	}

	/**
	 * Same flow as searchMembersByName, with levelName also handed to the builder.
	 */
	public Document searchByNameDocMultipleQuery(String modelName, List<String> memberNames, String dimensionName,
			boolean matchAnywhere, String levelName) throws Exception {
		Document document = null;
		if (asConn != null) {
			Document requestCriteria = ASRequestBuilder.searchByNameDocMultipleQuery(asConn.getSessionId(), modelName,
					memberNames, dimensionName, matchAnywhere, levelName);
			document = asConn.sendDocument(requestCriteria, ASRequestBuilder.getMethodName());
		}
		return document;
	}

	public Document getResultForXQL(String modelName, Element xqlElement) throws Exception {
		Document document = null;
		if (asConn != null) {
			Document requestCriteria = ASRequestBuilder.buildDocumentForXQL(asConn.getSessionId(), modelName,
					xqlElement);
			document = asConn.sendDocument(requestCriteria, ASRequestBuilder.getMethodName());
		}
		return document;
	}

	/**
	 * Follows the same path as getResultForXQL but builds the request with
	 * buildDocumentForNonQueryResultsXQL.
	 */
	public Document getResultForForNonQueryResultsXQL(String modelName, Element xqlElement) throws Exception {
		Document document = null;
		if (asConn != null) {
			Document requestCriteria = ASRequestBuilder.buildDocumentForNonQueryResultsXQL(asConn.getSessionId(),
					modelName, xqlElement);
			document = asConn.sendDocument(requestCriteria, ASRequestBuilder.getMethodName());
		}
		return document;
	}

	/**
	 * Serializes the getResolveMembers response, so it returns null under the same conditions.
	 */
	public String getResolveMembersAsStr(String modelName, List<String> memberIDs, String dimensionName) throws Exception {
		String result = null;
		Document document = getResolveMembers(modelName, memberIDs, dimensionName);
		if (document != null) {
			result = XMLUtils.documentToXML(document);
		}
		return result;
	}

	/**
	 * Unlike the other queries this takes no model name; the request is built from server name,
	 * brand and database.
	 */
	public Document getTableJoins(String serverName, String serverBrand, String databaseName) throws Exception {
		Document document = null;
		if (asConn != null) {
			Document requestCriteria = ASRequestBuilder.getTableJoinsDoc(asConn.getSessionId(), serverName, serverBrand,
					databaseName);
			document = asConn.sendDocument(requestCriteria, ASRequestBuilder.getMethodName());
		}
		return document;
	}
}
