/*
 * Static helpers over W3C DOM trees: they parse strings or files into Documents, create and find
 * elements and attributes, read element text and attribute values, write nodes back out as XML
 * text, and convert characters to and from character references. The methods keep no state between
 * calls and build on one another. The text creators reuse the element creators, the text lookups
 * pair findElement or a SOAP lookup with getElementString, and printToString escapes text and
 * attribute values through escapeXMLEntities. Each parse call builds its own parser.
 */
package com.cysania.asutility.ascs;

import java.io.FileReader;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * This class contains generic XML helper routines.
 **/
public class XMLUtils
{
	static private DOMParser mParser = null;
	/**
	 * The new element is created in the parent's owner document. A Document passed as parentNode
	 * has a null owner document in DOM, so this call needs an element or other non-document node.
	 */
	public static Element createElement(Node parentNode, String sName)
	{
		Document doc = parentNode.getOwnerDocument();
		Element elem = doc.createElement(sName);
		parentNode.appendChild(elem);
		return elem;
	}

	/** 
	 * Returns text for the Element passed in (in CONCATENATED form).
	 * @param elem The Element to parse.
	 * @return The element text string.
	**/
	public static String getElementString(Element elem) 
	{
		// A null element yields the empty string rather than an exception, which lets getTextForId
		// return "" when no match is found.
		String sText = "";
		if(elem == null)
		{
			return sText;
		}
		Node firstNode = elem.getFirstChild();
		// Only direct TEXT_NODE children are joined, so CDATA sections and text inside child
		// elements are skipped. For example, <a>x<b>y</b>z</a> gives "xz".
		while (firstNode != null)
		{
			if (firstNode.getNodeType() == Node.TEXT_NODE)
			{
				sText += ((Text) firstNode).getData();
			}
			firstNode = firstNode.getNextSibling();
		}
		return sText;
	}

	public static Element createElementTextNode(Element parentElement, String sName, String dataStr)
	{
		Element elem = createElement(parentElement, sName);
		Document doc = parentElement.getOwnerDocument();
		Text data = doc.createTextNode(dataStr);
		elem.appendChild(data);
		return elem;
	}
	/**
	 * getElementsByTagNameNS lists matches in document order, so item 0 is the first match. An
	 * empty or null list gives null.
	 */
	private static Element findElementNS(NodeList list)
	{
		if(list != null && list.getLength() >= 1)
		{
			Node node = list.item(0);
			if(node.getNodeType() == Node.ELEMENT_NODE)
			{
				return (Element)node;
			}
		}
		return null;
	}
	public static Element findElementNS(Document doc, String id, String name) 
	{
		NodeList list = doc.getElementsByTagNameNS(id, name);
		return findElementNS(list);
	}
	public static Element findElementNS(Element fromElement, String id, String name) 
	{
		NodeList list = fromElement.getElementsByTagNameNS(id, name);
		return findElementNS(list);
	}
	/**
	 * Depth-first, pre-order search of the descendants only, since elem itself is never compared.
	 * The first matching qualified tag name wins, so a match nested under an earlier sibling beats
	 * a later direct child.
	 */
	public static Element findElement(Element elem, String sTagName)
	{
		Node firstNode = elem.getFirstChild();
		Element curElem;
		Element matchElem;
		while(firstNode != null)
		{
			if (firstNode.getNodeType() == Node.ELEMENT_NODE)
			{
				curElem = (Element) firstNode;
				if (curElem.getTagName().equals(sTagName))
				{
					return curElem;
				}
				matchElem = findElement(curElem, sTagName);
				if (matchElem != null)
				{
					return matchElem;
				}
			}
			firstNode = firstNode.getNextSibling();
		}
		return null;
	}
	/**
	 * Unlike the element overload, this one also checks the root element before it searches below
	 * it.
	 */
	public static Element findElement(Document doc, String sTagName)
	{
		Element elem = doc.getDocumentElement();
		if (elem.getTagName().equals(sTagName))
		{
			return elem;
		}
		else
		{
			return findElement(elem, sTagName);
		}
	}
	/**
	 * The attribute is created from the namespace and name, and then the prefix is set on it.
	 * Setting it on the element replaces any existing attribute that setAttributeNode treats as
	 * the same.
	 */
	public static Attr createAttribute(Element parentEl, String ns, String pref, String name, String val) 
	{
		Document doc = parentEl.getOwnerDocument();
		Attr attr = doc.createAttributeNS(ns, name);
		attr.setPrefix(pref);
		attr.setValue(val);
		parentEl.setAttributeNode(attr);
		return attr;
	}
	public static Element createElement(Element parent, String NS, String pref, String tag) 
	{
		Document doc = parent.getOwnerDocument();
		Element el = doc.createElementNS(NS, tag);
		el.setPrefix(pref);
		parent.appendChild(el);
		return el;
	}
	public static Element createElementTextNodeNS(Element parentElement, String ns, String pref, String sName, String dataStr)
	{
		Element elem = createElement(parentElement, ns, pref, sName);
		Document doc = parentElement.getOwnerDocument();
		Text data = doc.createTextNode(dataStr);
		elem.appendChild(data);
		return elem;
	}

	/**
	 * Names only these five node types. Every other type, attributes and comments included,
	 * reports "unknown".
	 */
	public static String nodeTypeString(int iNodeType)
	{
		String sValue = "unknown";
		switch (iNodeType)
		{
			case Node.ELEMENT_NODE :
			{
				sValue = "ELEMENT_NODE";
				break;
			}
			case Node.TEXT_NODE:
			{
				sValue = "TEXT_NODE";
				break;
			}
			case Node.CDATA_SECTION_NODE:
			{
				sValue = "CDATA_SECTION_NODE";
				break;
			}
			case Node.ENTITY_REFERENCE_NODE :
			{
				sValue = "ENTITY_REFERENCE_NODE";
				break;
			}
			case Node.DOCUMENT_NODE :
			{
				sValue = "DOCUMENT_NODE";
				break;
			}
		}
		return sValue;
	}
	public static void printNode(Node inNode)
	{
		Node node = inNode;
		if(node.getFirstChild() != null)
		{
			printNode(node.getFirstChild());
		}
		return;
	}
	public static String printToString(Node node) 
	{
		StringBuffer sb = new StringBuffer();
		walk(node, sb);
		return sb.toString();
	}
	/**
	 * Recursive pre-order serializer. Each case writes a node's opening form, the loop writes the
	 * children, and elements are closed afterwards, so an empty element comes out as <x></x>,
	 * never <x/>.
	 */
	private static void walk(Node n, StringBuffer sb) 
	{
		short type = n.getNodeType();
		switch (type) 
		{
		// Attributes are written inside the ELEMENT_NODE case, because they are not reached as
		// children. Comments, doctypes, entities and fragments produce no text of their own,
		// though a fragment's children are still walked.
		case Node.ATTRIBUTE_NODE:
			break;
		case Node.CDATA_SECTION_NODE:
			// CDATA content is written raw inside its markers, so it keeps its characters
			// unescaped.
			sb.append("<![CDATA[" + n.getNodeValue() + "]]>");
			break;
		case Node.COMMENT_NODE:
			break;
		case Node.DOCUMENT_FRAGMENT_NODE:
			break;
		case Node.DOCUMENT_NODE:
			// Only a Document node gets a declaration. Printing an element directly gives just the
			// element's markup.
			sb.append("<?xml version=\"1.0\" ?>");
			break;
		case Node.DOCUMENT_TYPE_NODE:
			break;
		case Node.ELEMENT_NODE:
			sb.append("<" + n.getNodeName());
			NamedNodeMap attrs = n.getAttributes();
			if(attrs != null) 
			{
				for(int i = 0; i < attrs.getLength(); i++) 
				{
					Attr at = (Attr)attrs.item(i);
					// Attribute values go through escapeXMLEntities, so quotes and ampersands
					// inside a value cannot end the quoted value early.
					sb.append(" " + at.getNodeName()+"=\""+escapeXMLEntities(at.getNodeValue())+"\"");
				}
			}
			sb.append(">");
			break;
		case Node.ENTITY_NODE:
			break;
		case Node.ENTITY_REFERENCE_NODE:
			sb.append("&" + n.getNodeName() + ";");
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			sb.append("<?" + n.getNodeName());
			sb.append(" " + n.getNodeValue() + "?>");
			break;
		case Node.TEXT_NODE:
			sb.append(escapeXMLEntities(n.getNodeValue()));
			break;
		}

		for(Node c = n.getFirstChild(); c!=null; c=c.getNextSibling()) 
		{
			walk(c, sb);
		}

		if(type == Node.ELEMENT_NODE) 
		{
			sb.append("</" + n.getNodeName() + ">");
		}
	}
	private static String getTextForId(NodeList nodeList, String sId) throws Exception
	{
		int iLength = nodeList.getLength();
		if(iLength == 0)
		{
			return "";
		}
		if(iLength != 1)
		{
			throw new Exception("XMLUtils.getTextForId: Should be only one node for id: " + sId);
		}
		Element elem = null;
		short nodeType = nodeList.item(0).getNodeType();
		if(nodeType != Node.ELEMENT_NODE)
		{
			throw new Exception("XMLUtils.getTextForId: node is not Element for id: " + sId);
		}
		elem = (Element)nodeList.item(0);
		return getElementString(elem);
	}
	/**
	 * sId is matched as an element tag name below elem, using findElement. When nothing matches,
	 * the result is "" and no error is raised.
	 */
	public static String getTextForId(Element elem, String sId) throws Exception
	{
		Element findElem = findElement(elem, sId);
		return getElementString(findElem);
	}
	public static String getTextForSoapId(Element elem, String sId) throws Exception
	{
		// A null result from the SOAP lookup also comes back as "", through getElementString's
		// null check.
		Element findElem = SOAPUtils.findSoapElement(elem, sId);
		return getElementString(findElem);
	}
	/**
	 * Namespace support is needed so that getLocalName and the NS lookups work on parsed
	 * documents. External general and parameter entities and external DTD loading are switched
	 * off, so parsing does not fetch outside resources.
	 */
	private static DOMParser getParser() throws Exception
	{
		DOMParser parser = new DOMParser();
		parser.setFeature("http://xml.org/sax/features/namespaces", true);
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return parser;
	}
	public static Document parseXMLString(String input) throws Exception 
	{
		DOMParser parser = getParser();
		parser.parse(new InputSource(new StringReader(input)));
		return parser.getDocument();
	}
	public static Document loadDocument(String file)throws Exception 
	{
		DOMParser parser = getParser();
		// The file is read as characters through FileReader, so the platform default charset
		// decodes it, not an encoding the document declares.
		parser.parse(new InputSource(new FileReader(file)));
		return parser.getDocument();
	}
	public static String documentToXML(Document input)throws Exception 
	{
		OutputFormat format = new OutputFormat(input); 
		StringWriter stringOut = new StringWriter(); 
		XMLSerializer serial = new XMLSerializer(stringOut, format);
		serial.asDOMSerializer();
		// Only the document element is serialized. Nodes outside it, such as top-level comments or
		// processing instructions, are not written.
		serial.serialize(input.getDocumentElement());
		return stringOut.toString();
	}
	public static String elementToXML(Element el)throws Exception 
	{
		OutputFormat format = new OutputFormat(); 
		StringWriter stringOut = new StringWriter(); 
		XMLSerializer serial = new XMLSerializer(stringOut, format);
		serial.asDOMSerializer();
		serial.serialize(el);
		return stringOut.toString();
	}
	                     


	/**
	 * Passing an empty qTag with no namespace returns the first element child of any name.
	 */
	public static Element getElementChild(Node node, String qTag)
	{
		return getElementChild(node, null, qTag);
	}

	/**
	 * Skips text, comment and other non-element siblings. It returns null once the sibling chain
	 * ends.
	 */
	public static Element getNextElementSibling(Node node)
	{
		node = node.getNextSibling();
		while(node != null)
		{
			if(node.getNodeType() == Node.ELEMENT_NODE)
			{		
				return (Element)node;
			}
			node = node.getNextSibling();
		}
		return null;
	}


	/**
	 * Only direct children are scanned, and tags are compared by local name, so prefixes do not
	 * matter. With a namespace given, an element must also have a non-null namespace URI equal to
	 * sNS.
	 */
	public static Element getElementChild(Node node, String sNS, String qTag)
	{
		NodeList ls = node.getChildNodes();

		for (int j=0; j < ls.getLength(); ++j)
		{
			Node nd = ls.item(j);
			if(nd.getNodeType() == Node.ELEMENT_NODE)
			{		
				Element el = (Element)nd;
				if(sNS == null)
				{
					if(qTag.equals("") != true && !el.getLocalName().equals(qTag)) continue;
				}
				else
				{
					if(!el.getLocalName().equals(qTag)) continue;
					if(el.getNamespaceURI() == null) continue;
					if(!el.getNamespaceURI().equals(sNS)) continue;
				}
				return el;
			}
		}
		return null;
	}


	/**
	 * Names are compared case-insensitively against the attribute's full node name, prefix
	 * included. A missing attribute and an empty value both return "".
	 */
	public static String getAttributeValue(Node node, String sName)
	{
		NamedNodeMap attrs = node.getAttributes();
		String pRet = "";
		if(attrs != null)
		{
			for(int i = 0; i < attrs.getLength(); i++) 
			{
				Attr at = (Attr)attrs.item(i);
				if(at.getNodeName().equalsIgnoreCase(sName))
				{
					return at.getNodeValue();
				}
			}
		}
		return pRet;
	}
	/**
	 * Returns -1 when the attribute is absent or empty. A non-numeric value makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	public static int getAttributeValueAsInt(Node node, String s)
	{
		int retVal = -1;
		String val = getAttributeValue(node, s);
		if(val.length() > 0)
		{
			retVal = Integer.parseInt(val);
		}
		return retVal;
	}
	/*
	 * Locate a specific Element
	 */
	public static Element getElementWithTagAndAttrValue(Element el, String sTag, String sAttr, String sValue, boolean deep)
	{
		// getElementsByTagName covers all descendants in document order, but not el itself.
		// Elements with the tag that lack the attribute, or whose value differs in case, are
		// skipped.
		if(deep)
		{
			Element retEl = null;
			NodeList list = el.getElementsByTagName(sTag);
			int iLen = list.getLength();
			for (int i = 0; i < iLen; i++)
			{
				retEl = (Element)list.item(i);
				Attr attr = retEl.getAttributeNode(sAttr);
				if(attr == null) continue;
				if(attr.getNodeValue().equals(sValue) == false) continue;
				return retEl;
			}
			return null;
		}
		else
		{
			return getElementWithTagAndAttrValue(el, sTag, sAttr, sValue);
		}
	}
	/**
	 * Only el's direct element children are checked, in order.
	 */
	public static Element getElementWithTagAndAttrValue(Element el, String sTag, String sAttr, String sValue)
	{
		Node firstNode = el.getFirstChild();
		Element curElem;
	
		while(firstNode != null)
		{
			if (firstNode.getNodeType() == Node.ELEMENT_NODE)
			{
				curElem = (Element)firstNode;
				if (curElem.getTagName().equals(sTag))
				{
					Attr attr = curElem.getAttributeNode(sAttr);
					if (attr != null && attr.getNodeValue().equals(sValue))
					{
						return curElem;
					}
				}
			}
			firstNode = firstNode.getNextSibling();
		}
		return null;
	}
	/**
	 * createAttribute makes a non-namespaced attribute, and setAttributeNode replaces any existing
	 * attribute with the same name.
	 */
	public static void setAttributeValue(Element el, String sAttrName, String sAttrValue)
	{
		Document doc = el.getOwnerDocument();
		Attr attr = doc.createAttribute(sAttrName);
		attr.setValue(sAttrValue);
		el.setAttributeNode(attr);
	}
	public static void removeChildren(Node parent)
	{
		Node first;
		first = parent.getFirstChild();
		// The first child is read again after each removal, because removing it promotes the next
		// sibling. The loop ends only when the parent is empty.
		while(first != null)
		{
			parent.removeChild(first);
			first = parent.getFirstChild();
		}
		return;
	}


	/**
	 * Allow-list of characters left as is: space (32), digits (48–57), A–Z (65–90) and a–z
	 * (97–122), plus '.' outside attributes. Every other character, non-ASCII included, returns
	 * true and is escaped. For example, '-' (45) is escaped in both modes, and '.' (46) is escaped
	 * only in attributes.
	 */
	public static boolean isCharToBeEscaped(int ascii, boolean isAttribute)
	{
		boolean skip = false;
		if(isAttribute)
		{
			if(ascii == 32 || (ascii>=48 && ascii<=57) || 
			   (ascii>=65 && ascii<=90)|| (ascii>=97 && ascii<=122))
			{
				skip = true;
			}
		}
		else
		{
			if(ascii == '.' || ascii == 32 || (ascii>=48 && ascii<=57) || 
			   (ascii>=65 && ascii<=90)|| (ascii>=97 && ascii<=122))
			{
				skip = true;
			}
		}
		if(skip == true)
		{
			return false;
		}
		else
		{
			return true;
		}
	}	
	
	/**
	 * Defaults to text mode through the one-argument overload. A null input returns null instead
	 * of throwing.
	 */
	public static String escape(String str, boolean isAttribute)
	{
		if(str == null)
		{
			return null;
		}
		char[] carray = str.toCharArray();
		StringBuffer buf = new StringBuffer();
		char ccc;
		for(int i=0; i<carray.length; i++)
		{
			ccc = carray[i];
			if(isCharToBeEscaped(ccc, isAttribute))
			{
				// A character that needs escaping becomes a decimal reference. For example, "a-b"
				// becomes "a&#45;b".
				buf.append("&#" + (int)ccc + ";");
			}
			else
			{
				buf.append(carray[i]);
			}
		}
		return buf.toString();
	}

	/**
	 * Only these ten characters are replaced with decimal references, and all others are copied. A
	 * null str throws, because toCharArray is called on it.
	 */
	public static String escapeXML(String str)
	{

		char[] carray = str.toCharArray();
		StringBuffer buf = new StringBuffer();
		for (int i=0; i<carray.length;i++)
		{
			switch (carray[i])
			{
				case '{' :
				{
					buf.append("&#123;");
					break;
				}
				case '}' :
				{
					buf.append("&#125;");
					break;
				}
				case '|' :
				{
					buf.append("&#124;");
					break;
				}
				case '<' :
				{
					buf.append("&#60;");
					break;
				}
				case '>' :	
				{
					buf.append("&#62;");
					break;
				}
				case '&' :
				{
					buf.append("&#38;");
					break;
				}
				case '\'' :
				{
					buf.append("&#39;");
					break;
				}
				case '\"' :
				{
					buf.append("&#34;");
					break;
				}
				case '\\' :
				{
					buf.append("&#92;");
					break;
				}
				case ',' :
				{
					buf.append("&#44;");
					break;
				}
				default :
				{
					buf.append(carray[i]);
					break;
				}
			}
		}
		return buf.toString();
	}
	public static String escape(String str)
	{
		return escape(str, false);
	}
	public static String unEscapeHtmlSequence(String str)
	{
		return unEscapeHtmlSequence(str, true);
	}
	/**
	 * Reverses the attribute-mode escaping of '.' only. For example, "a&#46;b" becomes "a.b".
	 */
	public static String unEscapeDOT(String str)
	{
		if(str == null)
		{
			return null;
		}
		final String ENT_PERIOD = "&#46;";
		char[] c = str.toCharArray();
		StringBuffer ret = new StringBuffer();
		for(int i=0; i<c.length; i++)
		{
			boolean writeChar = true;
			// Only the exact sequence "&#46;" is decoded. It parses "46" to char 46, the period.
			// Any other reference is copied as is.
			if(c[i] == '&' && c.length > i+1 && c[i+1] == '#' && c.length > i+4 && 
			   c[i+4] == ';' && ENT_PERIOD.equals(
			   ""+c[i]+c[i+1]+c[i+2]+c[i+3]+c[i+4]))
			{
				try
				{
					int iC = Integer.parseInt(
						""+c[i+2]+c[i+3]);
					writeChar = false;
					ret.append((char)iC);
					// Adding 4 here, plus the loop's own step, moves past all five characters of
					// "&#46;".
					i += 4;
				}
				catch(NumberFormatException nfe)
				{
				}
			}
			if(writeChar)
			{
				ret.append(c[i]);
			}
		}
		return ret.toString();
	}

	/**
	 * Each ';' test is guarded by a length check, so indexes up to i+4 or i+5 exist before they
	 * are read.
	 */
	private static String unEscapeHtmlSequence(String str, 
		boolean bCheckDoubleQuote)
	{
		if(str == null)
		{
			return null;
		}
		final String DBL_QUOTE = "&#34;";
		char[] c = str.toCharArray();
		StringBuffer ret = new StringBuffer();
		for(int i=0; i<c.length; i++)
		{
			boolean writeChar = true;
			// Matches a numeric reference of two or three digits. For example, "&#60;" becomes '<'
			// and "&#123;" becomes '{'. Longer references and those that fail to parse are copied
			// unchanged.
			if(c[i] == '&' && c.length > i+1 && c[i+1] == '#' &&
			   ((c.length > i+4 && c[i+4] == ';') || 
			    (c.length > i+5 && c[i+5] == ';')))
			{
				// Only the private caller can pass false. The public overload passes true, so this
				// branch never runs from outside, and "&#34;" decodes to a plain double quote
				// there.
				if(!bCheckDoubleQuote && 
				   DBL_QUOTE.equals(""+c[i]+c[i+1]+c[i+2]+c[i+3]+
				   c[i+4]))
				{
					writeChar = false;
					ret.append("&quot;");
					i += 4;
				}
				else
				{
					// The two-digit form is tried first. The three-digit form is checked only when
					// position i+4 is not ';'.
					if(c[i+4] == ';')
					{
						try
						{
							int iC = Integer.parseInt(
								""+c[i+2]+c[i+3]);
							writeChar = false;
							ret.append((char)iC);
							i += 4;
						}
						catch(NumberFormatException nfe)
						{
						}
					}
					else if(c[i+5] == ';')
					{
						try
						{
							int iC = Integer.parseInt(
								""+c[i+2]+c[i+3]+
								c[i+4]);
							writeChar = false;
							ret.append((char)iC);
							// Adding 5, plus the loop step, skips the six characters of a
							// three-digit reference such as "&#123;".
							i += 5;
						}
						catch(NumberFormatException nfe)
						{
						}
					}
				}
			}
			if(writeChar)
			{
				ret.append(c[i]);
			}
		}
		return ret.toString();
	}

	/*
	 * The following routines only handle &, ", < and >.
	 */

	public static String escapeXMLEntities(String str)
	{
		// replaceAll takes regular expressions, and none of these patterns contain regex
		// metacharacters, so each one matches literally. A null str throws NullPointerException,
		// which the catch turns into a null return.
		String sOut = str;
		try
		{
			// '&' is replaced first. Replacing it after the others would turn the '&' of each
			// inserted "&quot;", "&lt;" or "&gt;" into "&amp;" again.
			sOut =  sOut.replaceAll("&", "&amp;");	
			sOut =  sOut.replaceAll("\"", "&quot;");	
			sOut =  sOut.replaceAll("<", "&lt;");	
			sOut =  sOut.replaceAll(">", "&gt;");	
		}
		catch (Exception e)
		{
			// ignore. return unchanged.
		}
		return sOut;
	}

	public static String unEscapeXMLEntities(String str)
	{
		// Like escapeXMLEntities, a null input comes back as null through the catch.
		String sOut = str;
		try
		{
			sOut =  sOut.replaceAll("&quot;", "\"");	
			sOut =  sOut.replaceAll("&lt;", "<");	
			sOut =  sOut.replaceAll("&gt;", ">");	
			// &amp; is replaced last so that an input like "&amp;lt;" comes back as "&lt;" and is
			// not turned into "<" as well.
			sOut =  sOut.replaceAll("&amp;", "&");	
		}
		catch (Exception e)
		{
			// ignore. return unchanged.
		}
		return sOut;
	}

}
