// Stand-in for the analytic server (AS), which cannot be had here: not the real server. It serves
// the models and databases held in its data file (stubs/model.xml) over the framed SOAP protocol
// that the ascs package speaks, and works out every answer from the request.
// Start: java stubs/AnalyticServer.java [port] [data file]
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AnalyticServer implements Closeable {

	static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
	static final String XMLNS = "http://www.w3.org/2000/xmlns/";
	static final int SIGNATURE = 0x8BADF00D;
	static final String VERSION = "StandIn-2.8";

	/** A request the AS refuses: its reason and error code go into a SOAP fault. */
	static class Fault extends Exception {
		final String code;

		Fault(String code, String reason) {
			super(reason);
			this.code = code;
		}
	}

	private final Element data;
	private final ServerSocket server;
	/** The open sessions, each with the models it has open. */
	private final Map<String, Set<String>> sessions = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		// 9117 is the port in applicationProps/model.properties.
		AnalyticServer as = new AnalyticServer(args.length > 0 ? Integer.parseInt(args[0]) : 9117,
				new File(args.length > 1 ? args[1] : "stubs/model.xml"));
		System.out.println("Analytic-server stand-in listening on port " + as.getPort());
	}

	/** Loads the data file and listens on the port (0 for a free one) until closed. */
	public AnalyticServer(int port, File dataFile) throws Exception {
		data = parse(dataFile.toURI().toURL().openStream()).getDocumentElement();
		strip(data);
		server = new ServerSocket(port);
		new Thread(this::accept).start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	private void accept() {
		try {
			while (true) {
				Socket socket = server.accept();
				Thread connection = new Thread(() -> serve(socket));
				connection.setDaemon(true);
				connection.start();
			}
		} catch (IOException closed) {
		}
	}

	/** Answers each frame in order until the client closes or sends a wrong signature. */
	private void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while (in.readInt() == SIGNATURE) {
				byte[] soap = new byte[in.readInt()];
				int attachments = in.readInt();
				in.readFully(soap);
				for (int i = 0; i < attachments; i++) {
					in.readInt();
					in.skipNBytes(in.readInt());
				}
				byte[] reply = answer(soap);
				out.writeInt(SIGNATURE);
				out.writeInt(reply.length);
				out.writeInt(0);
				out.write(reply);
				out.flush();
			}
		} catch (Exception closed) {
		}
	}

	/** Answers the elements of the request's body in order, in one envelope, or with one fault. */
	synchronized byte[] answer(byte[] soap) throws Exception {
		Element envelope = parse(new ByteArrayInputStream(soap)).getDocumentElement();
		Element header = child(envelope, "Header");
		Element sessionID = header == null ? null : child(header, "SessionID");
		List<Element> requests = children(child(envelope, "Body"));
		String ns = (sessionID != null ? sessionID : requests.get(0)).getNamespaceURI();
		Document reply = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element replyEnvelope = add(reply, SOAP, "env:Envelope");
		replyEnvelope.setAttributeNS(XMLNS, "xmlns:env", SOAP);
		replyEnvelope.setAttributeNS(XMLNS, "xmlns:m", ns);
		Element body = add(replyEnvelope, SOAP, "env:Body");
		String session = sessionID == null ? null : sessionID.getTextContent();
		try {
			for (Element request : requests) {
				String name = request.getLocalName();
				Element response = reply.createElementNS(ns, "m:" + name + "Response");
				if (!name.equals("openSession")) {
					models(session);
				}
				switch (name) {
				case "openSession":
					if (text(request, "UserName").isEmpty()) {
						throw new Fault("Login", "A user name is needed to open a session");
					}
					String id = UUID.randomUUID().toString();
					sessions.put(id, ConcurrentHashMap.newKeySet());
					add(response, ns, "m:SessionID").setTextContent(id);
					add(response, null, "AnalyticServerVersion").setTextContent(VERSION);
					break;
				case "closeSession":
					String closed = request.hasAttribute("sessionID") ? request.getAttribute("sessionID") : session;
					models(closed);
					sessions.remove(closed);
					break;
				case "setActiveProxySession":
					session = text(request, "SessionID");
					models(session);
					break;
				case "openModel":
					model(request.getAttribute("modelName"));
					models(session).add(request.getAttribute("modelName"));
					break;
				case "closeModel":
					if (!models(session).remove(request.getAttribute("modelName"))) {
						throw new Fault("Model", "Model " + request.getAttribute("modelName") + " is not open");
					}
					break;
				case "getMemberHierarchies":
					hierarchies(model(request.getAttribute("modelName")), response);
					break;
				case "getTableJoins":
					for (Element join : children(named(data, "Database", request.getAttribute("databaseName")))) {
						response.appendChild(reply.importNode(join, true));
					}
					break;
				case "getQueryResults":
					query(child(request, "startQuery"), response);
					break;
				case "startQuery":
					query(request, response);
					break;
				default:
					throw new Fault("Request", "Unknown request " + name);
				}
				body.appendChild(response);
			}
		} catch (Exception e) {
			while (body.hasChildNodes()) {
				body.removeChild(body.getFirstChild());
			}
			Element fault = add(body, SOAP, "env:Fault");
			add(add(fault, SOAP, "env:Code"), SOAP, "env:Value").setTextContent("env:Sender");
			add(add(fault, SOAP, "env:Reason"), SOAP, "env:Text").setTextContent(e instanceof Fault ? e.getMessage() : e.toString());
			add(add(fault, SOAP, "env:Detail"), ns, "m:Error").setAttribute("code", e instanceof Fault ? ((Fault) e).code : "Server");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(reply), new StreamResult(bytes));
		return bytes.toByteArray();
	}

	private Set<String> models(String session) throws Fault {
		Set<String> models = session == null ? null : sessions.get(session);
		if (models == null) {
			throw new Fault("Session", "The session is not open");
		}
		return models;
	}

	private Element model(String name) throws Fault {
		return named(data, "Model", name);
	}

	/** Each dimension with its root members, their conditions and level groups, roots not nested. */
	private void hierarchies(Element model, Element response) {
		for (Element dimension : children(model)) {
			Element answer = add(response, null, "Dimension");
			answer.setAttribute("name", dimension.getAttribute("name"));
			for (Element root : children(dimension)) {
				Element member = add(answer, null, "Member");
				member.setAttribute("qname", quote(root.getAttribute("name")));
				member.setAttribute("memberID", root.getAttribute("ID"));
				for (Element part : children(root)) {
					if (!part.getTagName().equals("Member")) {
						member.appendChild(response.getOwnerDocument().importNode(part, true));
					}
				}
			}
		}
	}

	/** Evaluates the member query of an XQL: its named tuple lists, then the Members it asks for. */
	private void query(Element startQuery, Element response) throws Fault {
		Element model = model(startQuery.getAttribute("modelName"));
		Element xql = child(startQuery, "XQL");
		Element members = xql == null ? null : child(xql, "Members");
		if (members == null) {
			throw new Fault("Query", "Only member queries are served");
		}
		Map<String, List<Element>> lists = new HashMap<>();
		Element tupleLists = child(xql, "TupleLists");
		for (Element list : children(tupleLists)) {
			lists.put(list.getAttribute("name"), select(list, null, model, lists));
		}
		Element dimension = named(model, "Dimension", members.getAttribute("dimensionName"));
		List<Element> found = new ArrayList<>();
		for (Element list : children(members)) {
			found.addAll(select(list, dimension, model, lists));
		}
		add(response, null, "QueryType").setTextContent("XQL");
		add(response, null, "QueryStatus").setTextContent("ResultsReady");
		add(response, null, "PercentComplete").setTextContent("100");
		Element results = add(response, null, "QueryResults");
		Element attributes = child(xql, "MemberAttributes");
		for (Element member : found) {
			Element answer = add(results, null, "Member");
			answer.setAttribute("ID", member.getAttribute("ID"));
			answer.setAttribute("name", member.getAttribute("name"));
			String path = quote(member.getAttribute("name"));
			Element root = member;
			for (Node parent = member.getParentNode(); parent.getNodeName().equals("Member"); parent = parent.getParentNode()) {
				root = (Element) parent;
				path = quote(root.getAttribute("name")) + "." + path;
			}
			if (asks(attributes, "returnFullPath")) {
				answer.setAttribute("fullPath", path);
			}
			if (asks(attributes, "returnLevelName")) {
				answer.setAttribute("levelName", member.getAttribute("level"));
			}
			if (asks(attributes, "includeIsLeaf")) {
				answer.setAttribute("isLeaf", String.valueOf(child(member, "Member") == null));
			}
			if (asks(attributes, "returnRootMemberName")) {
				answer.setAttribute("rootMemberName", root.getAttribute("name"));
			}
		}
	}

	private List<Element> select(Element list, Element dimension, Element model, Map<String, List<Element>> lists)
			throws Fault {
		List<Element> found = new ArrayList<>();
		switch (list.getLocalName()) {
		case "Member":
			for (Element member : elements(dimension, "Member")) {
				if (member.getAttribute("ID").equals(list.getAttribute("ID"))) {
					found.add(member);
				}
			}
			break;
		case "Filter":
			Element scope = child(list, "DimensionMembers");
			Element where = child(list, "Where");
			Element filtered = named(model, "Dimension", scope.getAttribute("dimensionName"));
			List<String> levels = new ArrayList<>();
			for (Element level : elements(filtered, "LevelGroup")) {
				levels.add(level.getAttribute("name"));
			}
			int from = levels.indexOf(scope.getAttribute("fromLevel"));
			int to = levels.indexOf(scope.getAttribute("toLevel"));
			if (scope.hasAttribute("fromLevel") && (from < 0 || to < from)) {
				throw new Fault("Query", "Unknown level range " + scope.getAttribute("fromLevel") + " to " + scope.getAttribute("toLevel"));
			}
			for (Element member : elements(filtered, "Member")) {
				if ((!scope.hasAttribute("fromLevel") || levels.subList(from, to + 1).contains(member.getAttribute("level")))
						&& (where == null || matches(children(where).get(0), member))) {
					found.add(member);
				}
			}
			break;
		case "Distinct":
			for (Element part : children(list)) {
				found.addAll(select(part, dimension, model, lists));
			}
			found = new ArrayList<>(new LinkedHashSet<>(found));
			break;
		case "TupleList":
			if (!list.hasChildNodes()) {
				return lists.getOrDefault(list.getAttribute("name"), found);
			}
			for (Element part : children(list)) {
				found.addAll(select(part, dimension, model, lists));
			}
			break;
		default:
			throw new Fault("Query", "Unsupported " + list.getLocalName());
		}
		return found;
	}

	private boolean matches(Element condition, Element member) throws Fault {
		switch (condition.getLocalName()) {
		case "Or":
			for (Element part : children(condition)) {
				if (matches(part, member)) {
					return true;
				}
			}
			return false;
		case "Like":
			// SQL LIKE: % stands for any text, _ for one character.
			StringBuilder regex = new StringBuilder();
			for (char c : value(children(condition).get(1), member).toCharArray()) {
				regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
			}
			return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value(children(condition).get(0), member)).matches();
		default:
			throw new Fault("Query", "Unsupported condition " + condition.getLocalName());
		}
	}

	private String value(Element operand, Element member) throws Fault {
		switch (operand.getLocalName()) {
		case "Name":
			return member.getAttribute("name");
		case "Value":
			return operand.getTextContent();
		case "Function":
			if (operand.getAttribute("name").equals("UPPER")) {
				return value(children(operand).get(0), member).toUpperCase();
			}
		default:
			throw new Fault("Query", "Unsupported " + operand.getLocalName() + " " + operand.getAttribute("name"));
		}
	}

	private static boolean asks(Element attributes, String name) {
		return attributes != null && attributes.getAttribute(name).equals("true");
	}

	/** A name holding a dot is quoted, its quotes doubled, as ASCSUtils.quoteIfNeeded does. */
	private static String quote(String name) {
		return name.indexOf('.') < 0 ? name : "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private static Element named(Element parent, String tag, String name) throws Fault {
		for (Element element : children(parent)) {
			if (element.getTagName().equals(tag) && element.getAttribute("name").equals(name)) {
				return element;
			}
		}
		throw new Fault(tag, "Unknown " + tag + " " + name);
	}

	private static Document parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try (in) {
			return factory.newDocumentBuilder().parse(in);
		}
	}

	/** Drops comments and the whitespace between elements. */
	private static void strip(Node node) {
		for (Node child = node.getFirstChild(), next; child != null; child = next) {
			next = child.getNextSibling();
			if (child.getNodeType() == Node.COMMENT_NODE
					|| child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().isBlank()) {
				node.removeChild(child);
			} else {
				strip(child);
			}
		}
	}

	private static List<Element> children(Node parent) {
		List<Element> children = new ArrayList<>();
		for (Node child = parent == null ? null : parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				children.add((Element) child);
			}
		}
		return children;
	}

	private static Element child(Node parent, String localName) {
		for (Element child : children(parent)) {
			if (child.getLocalName().equals(localName)) {
				return child;
			}
		}
		return null;
	}

	private static String text(Element parent, String localName) {
		Element child = child(parent, localName);
		return child == null ? "" : child.getTextContent();
	}

	private static List<Element> elements(Element parent, String tag) {
		List<Element> elements = new ArrayList<>();
		NodeList list = parent.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			elements.add((Element) list.item(i));
		}
		return elements;
	}

	private static Element add(Node parent, String ns, String name) {
		Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		return (Element) parent.appendChild(doc.createElementNS(ns, name));
	}
}
