package com.cysania.asutility.ascs.client;

import com.cysania.asutility.ascs.AscsConnection;
import com.cysania.asutility.ascs.XMLUtils;
import com.cysania.asutility.extractor.common.ASRequestBuilder;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds at most one AscsConnection, created on first openConnection; every request method sends
 * through it and returns null until it exists.
 */
public class ASClient {
	private AscsConnection asConn;

	/**
	 * Credentials and URL are used only on the first call; later calls return the existing
	 * connection unchanged.
	 */
	public AscsConnection openConnection(final String userName, final String password, final String serverUrl)
			throws Exception {
		if (asConn == null) {
			// Locale is fixed to "en-US" for every connection this client opens.
			asConn = new AscsConnection(userName, password, serverUrl, null, "en-US", "", "");
		}
		return asConn;
	}

	/**
	 * asConn is not cleared here, so a later openConnection returns this same closed instance
	 * rather than a new one.
	 */
	public void closeConnection() throws Exception {
		if (asConn != null) {
			asConn.close();
		}
	}

	/**
	 * Returns null when no connection has been opened, since getMemberHierarchies then yields
	 * null.
	 */
	public String getMemberHierarchiesAsStr(String dimension) throws Exception {
		String result = null;
		Document document = getMemberHierarchies(dimension);
		if (document != null) {
			result = XMLUtils.documentToXML(document);
		}
		return result;
	}

	public Document getMemberHierarchies(String dimension) throws Exception {
		Document document = null;
		// Without an open connection no request is built or sent and null is returned.
		if (asConn != null) {
			// Each request carries the current connection's session id.
			Document requestCriteria = ASRequestBuilder.getMemberHierarchiesDoc(asConn.getSessionId(), dimension);
			document = asConn.sendDocument(requestCriteria, ASRequestBuilder.getMethodName());
		}
		return document;
	}

	public Document getResolveMembers(String dimension, List<String> members, String option) throws Exception {
		Document document = null;
		if (asConn != null) {
			Document requestCriteria = ASRequestBuilder.getResolveMembersDoc(asConn.getSessionId(), dimension, members,
					option);
			document = asConn.sendDocument(requestCriteria, ASRequestBuilder.getMethodName());
		}
		return document;
	}

	public Document searchMembersByName(String dimension, List<String> tokens, String mode, boolean papaKeys)
			throws Exception {
		Document document = null;
		if (asConn != null) {
			Document requestCriteria = ASRequestBuilder.searchByNameDoc(asConn.getSessionId(), dimension, tokens, mode,
					papaKeys);
			document = asConn.sendDocument(requestCriteria, ASRequestBuilder.getMethodName());
		}
		return document;
	}

	public Document searchByNameDocMultipleQuery(String cube, List<String> dimensionsList, String mode,
			boolean triqEnabled, String cdxPathValue) throws Exception {
		Document document = null;
		if (asConn != null) {
			Document requestCriteria = ASRequestBuilder.searchByNameDocMultipleQuery(asConn.getSessionId(), cube,
					dimensionsList, mode, triqEnabled, cdxPathValue);
			document = asConn.sendDocument(requestCriteria, ASRequestBuilder.getMethodName());
		}
		return document;
	}

	public Document getResultForXQL(String numericBaseValue, Element docElement) throws Exception {
		Document document = null;
		if (asConn != null) {
			Document requestCriteria = ASRequestBuilder.buildDocumentForXQL(asConn.getSessionId(), numericBaseValue,
					docElement);
			document = asConn.sendDocument(requestCriteria, ASRequestBuilder.getMethodName());
		}
		return document;
	}

	public Document getResultForForNonQueryResultsXQL(String numericBaseValue, Element docElement) throws Exception {
		Document document = null;
		if (asConn != null) {
			Document requestCriteria = ASRequestBuilder.buildDocumentForNonQueryResultsXQL(asConn.getSessionId(),
					numericBaseValue, docElement);
			document = asConn.sendDocument(requestCriteria, ASRequestBuilder.getMethodName());
		}
		return document;
	}

	/**
	 * Null result means no connection; otherwise the response XML serialized to text.
	 */
	public String getResolveMembersAsStr(String dimension, List<String> members, String option) throws Exception {
		String result = null;
		Document document = getResolveMembers(dimension, members, option);
		if (document != null) {
			result = XMLUtils.documentToXML(document);
		}
		return result;
	}

	public Document getTableJoins(String leftTable, String rightText, String operatorType) throws Exception {
		Document document = null;
		if (asConn != null) {
			Document requestCriteria = ASRequestBuilder.getTableJoinsDoc(asConn.getSessionId(), leftTable, rightText,
					operatorType);
			document = asConn.sendDocument(requestCriteria, ASRequestBuilder.getMethodName());
		}
		return document;
	}
}
