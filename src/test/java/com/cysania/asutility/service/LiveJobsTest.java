/*
 * End-to-end tests that drive InformationExtractorService, InformationExtractor and ASClient
 * against an analytic server on localhost, at the port inherited from StandInTest. Each test
 * builds its own service or client, so no connection is shared between tests. Where a test opens
 * an ASClient itself, closeConnection sits in a finally block, so a failed assertion still closes
 * the connection. The expected names, IDs and levels are those the model data holds for the Sales
 * model.
 */
package com.cysania.asutility.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysania.asutility.StandInTest;
import com.cysania.asutility.ascs.AscsConnection;
import com.cysania.asutility.ascs.DebugUtils;
import com.cysania.asutility.ascs.XMLUtils;
import com.cysania.asutility.ascs.client.ASClient;
import com.cysania.asutility.extractor.InformationExtractor;
import com.cysania.asutility.extractor.beans.ColumnJoins;
import com.cysania.asutility.extractor.beans.Level;
import com.cysania.asutility.extractor.beans.TableJoin;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The service jobs against the analytic-server stand-in serving stubs/model.xml. */
class LiveJobsTest extends StandInTest {

	/**
	 * Builds the batch.as.* map that the map and Properties constructors read, with no password
	 * entry. The model is a parameter so that a test can ask for a model the server does not know.
	 */
	static Map<String, String> settings(String model) {
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("batch.as.machineName", "localhost");
		settings.put("batch.as.socketNumber", port);
		settings.put("batch.as.userName", "admin");
		settings.put("batch.as.modelName", model);
		return settings;
	}

	/**
	 * Same target as settings("Sales") but given positionally: host, port, user, empty password,
	 * model.
	 */
	static InformationExtractorService service() throws Exception {
		return new InformationExtractorService("localhost", port, "admin", "", "Sales");
	}

	@Test
	void settingsByPropertiesMapAndArgumentsReachTheServer() throws Exception {
		// The three services are configured three ways, and each one must yield the same two
		// dimensions.
		Properties properties = new Properties();
		properties.putAll(settings("Sales"));
		for (InformationExtractorService service : List.of(new InformationExtractorService(properties),
				new InformationExtractorService(settings("Sales")), service())) {
			assertEquals(List.of("Product Line", "Region"),
					values(service.getAllMemberHierarchies().getDocumentElement(), "Dimension", "name"));
		}
	}

	@Test
	void unknownModelOrWrongPortFails() throws Exception {
		// Budget is no model on the server, and the server's reason text is expected to reach the
		// exception message.
		Exception unknown = assertThrows(Exception.class,
				() -> new InformationExtractorService(settings("Budget")).getAllMemberHierarchies());
		assertTrue(unknown.getMessage().contains("Unknown Model Budget"), unknown.getMessage());
		// Binding port 0 takes a free port; closing the socket at once leaves that port with, most
		// likely, no listener, so the connect is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		assertThrows(ConnectException.class, () -> new InformationExtractorService("localhost",
				String.valueOf(closed.getLocalPort()), "admin", "", "Sales").getAllMemberHierarchies());
	}

	@Test
	void memberHierarchiesAsDocumentAndText() throws Exception {
		Document hierarchies = service().getAllMemberHierarchies();
		assertEquals(List.of("All Products", "World"), values(hierarchies.getDocumentElement(), "Member", "qname"));
		ASClient client = new ASClient();
		client.openConnection("localhost", port, "admin");
		try {
			String text = client.getMemberHierarchiesAsStr("Sales");
			assertEquals(List.of("P0", "R0"), values(XMLUtils.parseXMLString(text).getDocumentElement(), "Member", "memberID"));
			// Checks the raw text form, so the nested Table elements must come back adjacent and
			// self-closed, not just equal as DOM.
			assertTrue(text.contains("<Table name=\"BRAND\"/><Table name=\"VENDOR\"/>"), text);
		} finally {
			client.closeConnection();
		}
	}

	@Test
	void levelColumnsAndRootMembersFetchedLive() throws Exception {
		InformationExtractorService service = service();
		// The dimension is given in lowercase and still has to resolve to Product Line.
		Level item = service.getLevel("product line", "Item");
		assertEquals("PRODUCT", item.getTableName());
		assertEquals("P0", item.getHierarchyRootID());
		// The second condition group's second condition keeps the spaces around its operator.
		assertEquals(" NOT IN ", item.getHierarchyConditionInfo().getHierarchyconditionList().get(1)
				.getHierarchyconditionList().get(1).getOperator());
		assertEquals(List.of("BRAND", "VENDOR"), item.getHierarchySqlExpression().getSecondaryTableNames());
		List<String> columns = service.getAllUniqueColumnNameOnly("Region");
		// Sorting with a null comparator uses natural order, so the check does not depend on the
		// order the service returns columns in. The returned list must be mutable for this.
		columns.sort(null);
		assertEquals(List.of("CITY_ID", "COUNTRY_ID"), columns);
		// The root-member map is keyed by member ID.
		assertEquals("COUNTRY", service.getRootMemberInformation().get("R0").getTableName());
	}

	@Test
	void resolveMembersLeavesUnknownIDsOut() throws Exception {
		// X9 is unknown and must simply be missing from the answer, while the known IDs keep their
		// request order. The first full path quotes the name containing a dot.
		Element answer = service().getResolveMembers(List.of("P111", "X9", "P1"), "Product Line").getDocumentElement();
		assertEquals(List.of("P111", "P1"), values(answer, "Member", "ID"));
		assertEquals(List.of("All Products.Beverages.Cola.\"Cola 0.5l\"", "All Products.Beverages"),
				values(answer, "Member", "fullPath"));
		assertEquals(List.of("Item", "Category"), values(answer, "Member", "levelName"));
		// Single-member form, returning the Member element itself instead of a document.
		assertEquals("Paris", new InformationExtractor(settings("Sales")).getResolveMember("R11", "Region").getAttribute("name"));
		ASClient client = new ASClient();
		client.openConnection("localhost", port, "admin");
		try {
			assertTrue(client.getResolveMembersAsStr("Sales", List.of("R2"), "Region").contains("fullPath=\"World.Germany\""));
		} finally {
			client.closeConnection();
		}
	}

	@Test
	void searchMembersByName() throws Exception {
		InformationExtractorService service = service();
		// With partial matching on, each term gets its own getQueryResultsResponse in term order,
		// and matching ignores case ("cola" finds "Cola"). The wildcard namespace is needed
		// because the responses are namespaced.
		NodeList answers = service.searchMembersByNameMultipleQuery(List.of("cola", "JUICE"), "Product Line", true, null)
				.getElementsByTagNameNS("*", "getQueryResultsResponse");
		assertEquals(2, answers.getLength());
		assertEquals(List.of("Cola", "Cola 0.5l", "Cola Zero"), values((Element) answers.item(0), "Member", "name"));
		assertEquals(List.of("Juice", "Orange Juice"), values((Element) answers.item(1), "Member", "name"));
		// Exact matching keeps only the member named Cola, still regardless of case.
		Element exact = service.searchMembersByNameMultipleQuery(List.of("cola"), "Product Line", false, null).getDocumentElement();
		assertEquals(List.of("Cola"), values(exact, "Member", "name"));
		// The level filter drops the Category-level Cola, leaving the two Item members.
		Element items = service.searchMembersByNameMultipleQuery(List.of("cola"), "Product Line", true, "Item").getDocumentElement();
		assertEquals(List.of("Cola 0.5l", "Cola Zero"), values(items, "Member", "name"));
		Element several = new InformationExtractor(settings("Sales")).searchMembersByName(List.of("paris", "BERLIN"), "Region", false)
				.getDocumentElement();
		assertEquals(List.of("Paris", "Berlin"), values(several, "Member", "name"));
		assertEquals(List.of("World", "World"), values(several, "Member", "rootMemberName"));
	}

	@Test
	void tableJoinsWithOperatorsCardinalityAndRequiredFlag() throws Exception {
		// Only the server traffic of getAllTableJoins is checked: the captured text must show that
		// the user analyst, not admin, was sent.
		trace();
		Map<String, TableJoin> joins = new InformationExtractorService("localhost", port, "analyst", "", "Sales").getAllTableJoins();
		DebugUtils.setDoTestOutput(false);
		assertTrue(DebugUtils.getString().contains("<UserName>analyst</UserName>"), DebugUtils.getString());
		// Join keys join source and target table names with an underscore.
		assertEquals(Set.of("PRODUCT_BRAND", "CATEGORY_BRAND", "BRAND_VENDOR", "STORE_COUNTRY"), joins.keySet());
		TableJoin store = joins.get("STORE_COUNTRY");
		// Index 1 is the second column join of STORE_COUNTRY, whose operator keeps its surrounding
		// spaces.
		ColumnJoins opened = store.getColumnJoinsList().get(1);
		assertEquals(List.of("OPENED", " >= ", "JOINED", "Date"),
				List.of(opened.getSourceColumnName(), opened.getOperator(), opened.getTargetColumnName(), opened.getDataType()));
		// The join relation is compared as the raw string code the server sends.
		assertEquals("3", store.getJoinCardinal().getJoinRelation());
		assertTrue(store.isTableRequiredForQuery());
		assertEquals("4", joins.get("CATEGORY_BRAND").getJoinCardinal().getJoinRelation());
		assertFalse(joins.get("CATEGORY_BRAND").isTableRequiredForQuery());
		assertEquals("1", joins.get("BRAND_VENDOR").getJoinCardinal().getJoinRelation());
	}

	@Test
	void xqlMemberQueryBuiltByTheCaller() throws Exception {
		// A caller-written XQL that lists two Region members by ID and asks for their level names.
		Element startQuery = XMLUtils.parseXMLString("<startQuery modelName=\"Sales\"><XQL>"
				+ "<MemberAttributes returnLevelName=\"true\"/><Members dimensionName=\"Region\"><TupleList>"
				+ "<Member ID=\"R2\"/><Member ID=\"R21\"/></TupleList></Members></XQL></startQuery>").getDocumentElement();
		List<String> expected = List.of("Country", "City");
		Document answer = new InformationExtractor(settings("Sales")).getResultForXQL(startQuery);
		assertEquals(expected, values(answer.getDocumentElement(), "Member", "levelName"));
		ASClient client = new ASClient();
		AscsConnection connection = client.openConnection("localhost", port, "admin");
		try {
			// The same startQuery, sent through the ASClient method, must give the same levels.
			answer = client.getResultForForNonQueryResultsXQL("Sales", startQuery);
			assertEquals(expected, values(answer.getDocumentElement(), "Member", "levelName"));
			// Third route: the request is assembled by hand on the connection. The XQL element
			// belongs to another document, so it must be imported (deep) before it can be
			// appended, or DOM raises WRONG_DOCUMENT_ERR.
			Document request = connection.createSimpleMessage("startQuery");
			Element own = connection.findElementNS(request, "startQuery");
			own.setAttribute("modelName", "Sales");
			own.appendChild(request.importNode(XMLUtils.findElement(startQuery, "XQL"), true));
			answer = connection.executeSynchronousQuery(request);
			assertEquals(expected, values(answer.getDocumentElement(), "Member", "levelName"));
		} finally {
			client.closeConnection();
		}
	}
}
