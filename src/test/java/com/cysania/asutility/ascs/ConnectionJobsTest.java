/*
 * Tests AscsConnection login, logout, proxy sessions, model open/close counting and trace output,
 * along with the ASCSUtils, XMLUtils and SOAPUtils helpers and the SocketImpl framing. Most tests
 * log in to the server that StandInTest starts once per class on a free port. Two tests open their
 * own ServerSocket instead, to act as a peer that sends a bad frame or echoes bytes back.
 * DebugUtils is static state shared by all tests. trace() switches on capture to a string, quiet()
 * turns output off after each test, and the order annotation runs the log-file test first.
 */
package com.cysania.asutility.ascs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysania.asutility.StandInTest;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xerces.dom.DocumentImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The connection jobs against the analytic-server stand-in. DebugUtils keeps its print stream once
 * chosen and never stops printing to a string, so the log-file test runs first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectionJobsTest extends StandInTest {

	/**
	 * Runs after every test so that tests which never call trace() produce no output, and one
	 * test's tracing does not carry over into the next.
	 */
	@AfterEach
	void quiet() {
		DebugUtils.setDoTestOutput(false);
	}

	static AscsConnection connect(String user) throws Exception {
		return new AscsConnection("localhost", port, user, "secret", null, "", "");
	}

	/** The body of each message the trace shows as sent, as "request modelName" entries. */
	static List<List<String>> sent(String trace) throws Exception {
		// Finds each <sent>...</sent> block in the trace and lists the SOAP body's child elements
		// as local name plus modelName. DOTALL lets a block span lines, and the lazy .*? stops at
		// the first closing tag so neighbouring messages stay separate. trim removes the trailing
		// space when modelName is absent, so a session request reads just "openSession".
		List<List<String>> messages = new ArrayList<List<String>>();
		Matcher matcher = Pattern.compile("<sent>(.*?)</sent>", Pattern.DOTALL).matcher(trace);
		while (matcher.find()) {
			List<String> requests = new ArrayList<String>();
			NodeList body = SOAPUtils.getBodyElement(XMLUtils.parseXMLString(matcher.group(1))).getChildNodes();
			for (int i = 0; i < body.getLength(); i++) {
				// The cast requires the body to contain only element children, with no whitespace
				// text nodes.
				Element request = (Element) body.item(i);
				requests.add((request.getLocalName() + " " + request.getAttribute("modelName")).trim());
			}
			messages.add(requests);
		}
		return messages;
	}

	@Test
	void loginGivesASessionAndTheServerVersionUntilClosed() throws Exception {
		AscsConnection connection = connect("admin");
		assertNotNull(connection.getSessionId());
		assertEquals("StandIn-2.8", connection.getASCSVersion());
		connection.close();
		// close must clear the session id as well as close the socket.
		assertNull(connection.getSessionId());
		assertTrue(connection.isSocketClosed());
	}

	@Test
	void anEmptyUserNameIsRefusedWithTheServersText() {
		// The refusal must carry the server's own error text inside the exception message.
		Exception refused = assertThrows(Exception.class, () -> connect(""));
		assertTrue(refused.getMessage().contains("A user name is needed to open a session"), refused.getMessage());
	}

	@Test
	void logoutAsyncClosesTheSessionOfAnotherConnection() throws Exception {
		AscsConnection first = connect("admin");
		AscsConnection second = connect("guest");
		// logoutAsync is called on first but ends second's session. A later request on second must
		// then be refused by the server.
		first.logoutAsync(second);
		assertNull(second.getSessionId());
		Exception refused = assertThrows(Exception.class, () -> second.sendSimpleMsg("closeSession"));
		assertTrue(refused.getMessage().contains("The session is not open"), refused.getMessage());
		first.close();
		second.close();
	}

	@Test
	void aProxySessionActsForAnotherOpenSessionOnly() throws Exception {
		AscsConnection proxy = connect("admin");
		AscsConnection user = connect("guest");
		// With proxy mode on and the guest's session id set, the admin connection's openModel
		// applies to the guest's session. The guest's own closeModel of Sales succeeding below
		// shows this.
		proxy.setProxySession(true);
		proxy.setProxyUserSessionId(user.getSessionId());
		proxy.openModel("Sales");
		// The stand-in refuses to close a model that the user's own session has not open.
		user.closeModel("Sales");
		user.logout();
		// After the guest logs out, the proxy has no open session to act for, so its close is
		// refused.
		Exception refused = assertThrows(Exception.class, () -> proxy.closeModel("Sales"));
		assertTrue(refused.getMessage().contains("The session is not open"), refused.getMessage());
		proxy.closeSocket();
		user.close();
	}

	@Test
	void onlyTheFirstOpenAndLastCloseAreSentAndLogoutClosesTheRestInOneRequest() throws Exception {
		// Expected traffic in order: openSession; one openModel Sales for the two opens; one
		// closeModel Sales for the two closes; a fresh open of Sales, then of Forecast. Logout
		// then sends both closeModel requests in one message, followed by closeSession. Comparing
		// the sixth message as a set leaves the order of its two closes free.
		trace();
		AscsConnection connection = connect("admin");
		connection.openModel("Sales");
		connection.openModel("Sales");
		connection.closeModel("Sales");
		connection.closeModel("Sales");
		connection.openModel("Sales");
		connection.openModel("Forecast");
		connection.logout();
		String trace = DebugUtils.getString();
		List<List<String>> sent = sent(trace);
		assertEquals(List.of(List.of("openSession"), List.of("openModel Sales"), List.of("closeModel Sales"),
				List.of("openModel Sales"), List.of("openModel Forecast")), sent.subList(0, 5));
		assertEquals(Set.of("closeModel Sales", "closeModel Forecast"), new HashSet<String>(sent.get(5)));
		assertEquals(List.of(List.of("closeSession")), sent.subList(6, sent.size()));
		assertFalse(trace.contains("Fault"), trace);
		// Logout has already sent closeSession, so only the socket remains to close.
		connection.closeSocket();
	}

	@Test
	@Order(1)
	void theTraceGoesToTheLogFileOfTheConfigDocument(@TempDir Path directory) throws Exception {
		// This test runs first. The config document names the log file through logFileName, and
		// the whole login-and-close trace, including the closeSession timing line, must appear in
		// that file.
		Path log = directory.resolve("trace.log");
		Path config = directory.resolve("config.xml");
		Files.writeString(config, "<config><logFileName>" + log + "</logFileName></config>");
		DebugUtils.setConfigFileName(config.toString());
		DebugUtils.setDoTestOutput(true);
		connect("admin").close();
		String trace = Files.readString(log);
		assertTrue(trace.contains("openSession") && trace.contains("ASCS closeSession: completed in "), trace);
	}

	@Test
	void theTraceMasksSessionVersionAndPasswordAndReportsCompletion() throws Exception {
		trace();
		// The session id is read before close because close clears it. The trace must hide the
		// session id, password and server version behind placeholders. It must also print the
		// completion time as minutes "mn", seconds "s" and milliseconds "ms".
		AscsConnection connection = new AscsConnection("localhost", port, "admin", "secret", "de-DE", "", "");
		String sessionId = connection.getSessionId();
		connection.close();
		String trace = DebugUtils.getString();
		assertFalse(trace.contains(sessionId) || trace.contains("secret") || trace.contains("StandIn-2.8"), trace);
		assertTrue(trace.contains("language=\"de-DE\"") && trace.contains("<Password>******</Password>") && trace.contains(">SESSIONID<")
				&& trace.contains(">AnalyticServerVersion<"), trace);
		assertTrue(Pattern.compile("ASCS closeSession: completed in \\d+mn \\d+s \\d+ms").matcher(trace).find(), trace);
	}

	@Test
	void theAutoCalcOffAnswerEchoesTheXqlAndNamesItsMembers() throws Exception {
		AscsConnection connection = connect("admin");
		// The slice member is given by qname, the row by fullPath with quoted subnames, and the
		// column by qname with a quoted name that contains a dot.
		String xql = "<xql:XQL xmlns:xql=\"" + connection.getXQLUri() + "\"><Slices><Member qname=\"Region.World.France\"/>"
				+ "</Slices><Rows><Member fullPath='\"Product Line\".Beverages.\"Cola 0.5l\"'/></Rows>"
				+ "<Columns><Member qname='Measures.\"Sales.Net\"'/></Columns></xql:XQL>";
		Document answer = XMLUtils.parseXMLString(XMLUtils.documentToXML(
				ASCSUtils.createResponseFrmReqForAutoCaclOff(XMLUtils.parseXMLString(xql), connection)));
		Element response = XMLUtils.findElementNS(answer, connection.getAscsUri(), "getQueryResultsResponse");
		assertEquals("ResultsReady", XMLUtils.getElementString(XMLUtils.findElement(response, "QueryStatus")));
		assertEquals(connection.getSessionId(), XMLUtils.getElementString(XMLUtils.findElementNS(answer,
				connection.getAscsUri(), "SessionID")));
		Element echoed = XMLUtils.findElementNS(answer, connection.getXQLUri(), "XQL");
		assertEquals("Region.World.France", XMLUtils.findElement(echoed, "Member").getAttribute("qname"));
		Element cellSet = XMLUtils.findElementNS(answer, connection.getXQLUri(), "XQLCellSet");
		// Each cell-set member is named by its last subname, unquoted. "Cola 0.5l" and "Sales.Net"
		// keep their dots because those dots sit inside quotes.
		assertEquals(List.of("France", "Cola 0.5l", "Sales.Net"), values(cellSet, "Member", "name"));
		NodeList members = cellSet.getElementsByTagName("Member");
		// The member made from the qname slice carries no qname attribute, while the row member
		// keeps its fullPath.
		assertFalse(((Element) members.item(0)).hasAttribute("qname"));
		assertTrue(((Element) members.item(1)).hasAttribute("fullPath"));
		// Removing "xql:" and ":xql" turns the prefixed XQL into a default-namespace document in
		// the same namespace. Renaming Slices to Other drops France, leaving only the row and
		// column members.
		String unprefixed = xql.replaceAll("xql:|:xql", "").replaceAll("Slices", "Other");
		answer = XMLUtils.parseXMLString(XMLUtils.documentToXML(ASCSUtils.createResponseFrmReqForAutoCaclOff(
				XMLUtils.parseXMLString(unprefixed), connection)));
		cellSet = XMLUtils.findElementNS(answer, connection.getXQLUri(), "XQLCellSet");
		assertEquals(List.of("Cola 0.5l", "Sales.Net"), values(cellSet, "Member", "name"));
		connection.close();
	}

	@Test
	void qualifiedNamesSplitAndJoinOnDotsOutsideQuotes() {
		// a."b.c".d has three subnames, a, b.c and d, because the middle dot is quoted. Index 7 is
		// past the end and still gives "d". returnSubnames(name, 1) keeps a and "b.c".
		// getLastSubname on a.b.c with 1 joins the last two as b.c.
		String name = "a.\"b.c\".d";
		// A doubled quote unquotes to a single quote. quoteIfNeeded wraps a name that contains a
		// dot and doubles any inner quote, but leaves an already quoted name as it is.
		assertEquals("a\"b", ASCSUtils.unquote("\"a\"\"b\""));
		assertEquals("\"a.b\"", ASCSUtils.quoteIfNeeded("a.b"));
		assertEquals("\"a\"\"b.c\"", ASCSUtils.quoteIfNeeded("a\"b.c"));
		assertEquals("\"a\"", ASCSUtils.quoteIfNeeded("\"a\""));
		assertEquals(3, ASCSUtils.getSubnameCount(name));
		assertEquals(0, ASCSUtils.getSubnameCount(null));
		assertEquals(0, ASCSUtils.getSubnameCount(""));
		assertEquals("b.c", ASCSUtils.getSubname(name, 1));
		assertEquals("d", ASCSUtils.getSubname(name, 7));
		assertEquals("a.\"b.c\"", ASCSUtils.returnSubnames(name, 1));
		assertEquals("\"b.c\".d", ASCSUtils.removeSubname(name, 0));
		assertEquals("", ASCSUtils.removeSubname(name, 2));
		assertEquals("b.c", ASCSUtils.getLastSubname("a.\"b.c\"", 0));
		assertEquals("b.c", ASCSUtils.getLastSubname("a.b.c", 1));
		assertEquals("a.\"b.c\"", ASCSUtils.removeLastSubname(name, 0));
		assertEquals("", ASCSUtils.removeLastSubname(name, 2));
	}

	@Test
	void xmlHelpersEscapeAndBuildEnvelopesWithOneHeaderBeforeTheBody() throws Exception {
		// escape turns '-' into &#45; but leaves dots unless the second argument is true.
		// unEscapeDOT restores only dots. escapeXMLEntities also re-escapes the ampersand of an
		// entity that is already escaped.
		assertEquals("a&#45;b.c", XMLUtils.escape("a-b.c"));
		assertEquals("a&#46;b", XMLUtils.escape("a.b", true));
		assertEquals("<{a", XMLUtils.unEscapeHtmlSequence("&#60;&#123;a"));
		assertEquals("a.b&#45;", XMLUtils.unEscapeDOT("a&#46;b&#45;"));
		assertEquals("&amp;lt;&quot;", XMLUtils.escapeXMLEntities("&lt;\""));
		assertEquals("&lt;\"", XMLUtils.unEscapeXMLEntities("&amp;lt;&quot;"));
		String escaped = "<a b=\"&quot;&lt;\">1 &lt; 2 &amp; 3</a>";
		// Printing a parsed element must reproduce its entity escapes in both attribute and text.
		assertEquals(escaped, XMLUtils.printToString(XMLUtils.parseXMLString(escaped).getDocumentElement()));
		Document document = new DocumentImpl();
		// The envelope declares prefix m for urn:x. createHeader returns the same header on
		// repeated calls, placed directly before the body, and throws for a document without an
		// envelope.
		Element body = SOAPUtils.createEnvelope(document, "urn:x", "m");
		Element header = SOAPUtils.createHeader(document);
		assertSame(header, SOAPUtils.createHeader(document));
		assertSame(body, header.getNextSibling());
		assertEquals("urn:x", document.getDocumentElement().getAttribute("xmlns:m"));
		assertThrows(Exception.class, () -> SOAPUtils.createHeader(new DocumentImpl()));
	}

	@Test
	void aReplyWithAWrongFrameSignatureFailsTheLoginAndClosesTheSocket() throws Exception {
		// The peer reads one framed request: an int, an int giving the payload length, another
		// int, then the payload. It answers with a header whose first int is a signature the
		// client rejects, followed by two zero ints.
		try (ServerSocket peer = new ServerSocket(0)) {
			CompletableFuture<Integer> afterReply = new CompletableFuture<Integer>();
			Thread answer = new Thread(() -> {
				try (Socket socket = peer.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					in.readInt();
					byte[] request = new byte[in.readInt()];
					in.readInt();
					in.readFully(request);
					// One write, so the client reads the whole reply before it closes.
					DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
					out.writeInt(0x0BADF00D);
					out.writeInt(0);
					out.writeInt(0);
					out.flush();
					socket.setSoTimeout(5000);
					// A read of -1 means the client closed its socket after rejecting the reply.
					// The five-second timeout stops the peer from waiting forever.
					afterReply.complete(in.read());
				} catch (Exception e) {
					afterReply.completeExceptionally(e);
				}
			});
			answer.setDaemon(true);
			answer.start();
			Exception failed = assertThrows(Exception.class,
					() -> new AscsConnection("localhost", String.valueOf(peer.getLocalPort()), "admin", "", null, "", ""));
			// The login failure must be a plain Exception, not a subclass.
			assertEquals(Exception.class, failed.getClass());
			assertEquals(-1, afterReply.get());
		}
	}

	@Test
	void attachmentsAreReadAsTheyAreWritten() throws Exception {
		// The peer echoes every byte back, so frames return exactly as sent. The first receive
		// must give the compound message's two attachments intact, and the second the plain "<b/>"
		// body.
		try (ServerSocket peer = new ServerSocket(0)) {
			Thread echo = new Thread(() -> {
				try (Socket socket = peer.accept()) {
					socket.getInputStream().transferTo(socket.getOutputStream());
				} catch (Exception e) {
				}
			});
			echo.setDaemon(true);
			echo.start();
			SocketImpl transport = new SocketImpl();
			transport.connect("localhost", String.valueOf(peer.getLocalPort()));
			transport.sendSOAP(new CompoundSOAP("<a/>".getBytes("UTF-8"), new byte[][] {{1, 2, 3}, {4}}));
			transport.sendSOAP("<b/>");
			assertArrayEquals(new byte[][] {{1, 2, 3}, {4}}, transport.receiveSOAP().getAttachments());
			assertEquals("<b/>", new String(transport.receiveSOAP().getSoapBytes(), "UTF-8"));
			transport.close();
		}
	}
}
