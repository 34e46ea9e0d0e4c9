package com.cysania.asutility.ascs;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the ascs namespace URI and prefix used to build and read SOAP messages. The static helpers
 * treat names as dot-separated subnames; a subname containing a dot is wrapped in double quotes,
 * with inner quotes doubled.
 */
public class ASCSUtils
{
	String mAscsUri = "";
	String mAscsPrefix = "";
	String mXQLUri = "";

	public static String cMember = "Member";
	public static String cFullPath = "fullPath";
	public static String cDimension = "Dimension";
	public static String cDimensionName = "dimensionName";
	public static String cDimensionCount = "dimensionCount";
	public static String cGetMembers = "getMembers";
	public static String cName = "name";
	public static String cQname = "qname";
	public static String cModelName = "modelName";
	public static String cGroup = "Group";
	public static String cGroupId = "groupID";

	public ASCSUtils(String ascsUri, String ascsPrefix)
	{
		mAscsUri = ascsUri;
		mAscsPrefix = ascsPrefix;
	}

	public String getXQLUri()
	{
		return mXQLUri;
	}
	public String getAscsUri()
	{
		return mAscsUri;
	}
	public String getAscsPrefix()
	{
		return mAscsPrefix;
	}
	public void setAscsUri(String newValue)
	{
		mAscsUri = newValue;
	}
	public void setXQLUri(String newValue)
	{
		mXQLUri = newValue;
	}
	public void setAscsPrefix(String newValue)
	{
		mAscsPrefix = newValue;
	}

	/**
	 * Throws only when the SOAP 1.2 Body holds a Fault. The message joins the Text, the Message
	 * and the ascs Error code, in that order. Otherwise it returns normally.
	 */
	public void handleFault(Document aDoc)
		throws Exception
	{
		Element bodyNode = aDoc.getDocumentElement();
		bodyNode = XMLUtils.findElementNS(bodyNode, "http://www.w3.org/2003/05/soap-envelope", "Body");
		Element faultNode = XMLUtils.getElementChild(bodyNode, "http://www.w3.org/2003/05/soap-envelope", "Fault");
		if (faultNode != null)
		{
			String faultMsg = "";
			Element childNode1 = XMLUtils.findElementNS(faultNode, "http://www.w3.org/2003/05/soap-envelope", "Text");
			if (childNode1 != null)
			{
				Node textNode = childNode1.getFirstChild();
				faultMsg = faultMsg + textNode.getNodeValue() + "\n";
			}
			childNode1 = XMLUtils.findElement(faultNode, "Message");
			if (childNode1 != null)
			{
				Node textNode = childNode1.getFirstChild();
				faultMsg = faultMsg + textNode.getNodeValue();
			}
			childNode1 = XMLUtils.findElementNS(faultNode, mAscsUri, "Error");
			if (childNode1 != null)
			{
				String code = XMLUtils.getAttributeValue(childNode1, "code");
				faultMsg = faultMsg + "(" + code + ")";
			}
			throw new Exception(faultMsg);
		}
	}
	public Element findElementNS(Document aDoc, String localName)
	{
		return XMLUtils.findElementNS(aDoc, mAscsUri, localName);
	}
	public Element createElement(Element bodyPortionOfASOROSMessage, String elemName)
	{
		return XMLUtils.createElement(bodyPortionOfASOROSMessage, mAscsUri, mAscsPrefix, elemName);
	}
	public Element createElementTextNodeNS(Element node, String nodeName, String nodeText)
	{
		return XMLUtils.createElementTextNodeNS(node, mAscsUri, mAscsPrefix, nodeName, nodeText);
	}
	public Element createEnvelope(Document doc)
		throws Exception
	{
		return SOAPUtils.createEnvelope(doc, mAscsUri, mAscsPrefix);
	}
	public void setAttributeNS(Element aNode, String key, String value)
	{
		aNode.setAttributeNS(mAscsUri, key, value);
	}
	public String getAttributeNS(Element aNode, String key)
	{
		return aNode.getAttributeNS(mAscsUri, key);
	}
	public Element appendSOAPMsg(Document aRequest, String class_name)
	{
		Element body = SOAPUtils.getBodyElement(aRequest);
		return createElement(body,class_name);
	}
	public static Attr createElementAttribute(Element anElement, String qualifier, String localName)
	{
		return XMLUtils.createAttribute(anElement, "", "", qualifier, localName);
	}

	public static String unquote(String aName)
	{
		// An empty name throws StringIndexOutOfBoundsException here.
		if (aName.charAt(0) == '"')
		{
			//	quoted name
			String buff = "";
			for (int inx = 1; inx < aName.length() - 1; inx++)
			{
				char aChar = aName.charAt(inx);
				if (aChar == '"')
				{
					// A doubled quote inside a quoted name stands for one quote. The second one is
					// skipped, so "a""b" becomes a"b. The last character is always dropped as the
					// closing quote.
					++inx;
				}
				buff += aChar;
			}
			return buff;
		}
		return aName;
	}
	
	/**
	 * Quotes only names containing a dot, doubling inner quotes, so a.b becomes "a.b". A name that
	 * starts and ends with a quote is taken as already quoted.
	 */
	public static String quoteIfNeeded(String aName)
	{
		if (aName.charAt(0) == '"' &&
			aName.charAt(aName.length() - 1) == '"')
		{
			return aName;	//	already quoted
		}
		else if (aName.indexOf('.') > -1)
		{
			//	needs to be quoted
			String buff = "\"";
			for (int inx = 0; inx < aName.length(); inx++)
			{
				char aChar = aName.charAt(inx);
				if (aChar == '"')
				{
					//	have to double up on quotes so they are not interpreted as delimiters
					buff += '"';
				}
				buff += aChar;
			}
			buff += '"';
			return buff;
		}
		return aName;
	}
	
	/**
	 * Counts dot-separated subnames. A subname starting with a quote ends at the next quote-dot
	 * pair, so dots inside it do not split. a."b.c".d gives 3; null and "" give 0.
	 */
	public static int getSubnameCount(String aName)
	{
		int lastPos = 0, pos = -1, endPos = 0, inx = 0;
		if (aName == null)
		{
			return inx;
		}
		while (endPos != aName.length())
		{
			inx++;
			if (aName.charAt(lastPos) == '"')
			{
				pos = aName.indexOf("\".", lastPos + 1);
				if (pos > -1)
				{
					endPos = pos + 1;
				}
				else
				{
					endPos = aName.length();
				}
			}
			else
			{
				pos = aName.indexOf('.', lastPos);
				if (pos > -1)
				{
					endPos = pos;
				}
				else
				{
					endPos = aName.length();
				}
			}
			lastPos = endPos + 1;
		}	//	while there is another pos in the name
		return inx;
	}
	
	/**
	 * Returns the subname at the 0-based anIndex, unquoted. An index past the end yields the last
	 * subname. a."b.c".d with 1 gives b.c.
	 */
	public static String getSubname(String aName, int anIndex)
	{
		int lastPos = 0, pos = -1, startPos = 0;
		String buff = "";
		while (anIndex >= 0)
		{
			startPos = lastPos;
			if (aName.charAt(lastPos) == '"')
			{
				pos = aName.indexOf("\".", lastPos + 1);
				if (pos > -1)
				{
					// Keep the closing quote in the substring so unquote can strip both quotes.
					lastPos = pos + 1;
				}
				else
				{
					lastPos = aName.length();
				}
			}
			else
			{
				pos = aName.indexOf('.', lastPos);
				if (pos > -1)
				{
					lastPos = pos;
				}
				else
				{
					lastPos = aName.length();
				}
			}
			buff = aName.substring(startPos, lastPos);
			anIndex--;
			lastPos++;
			if (lastPos > aName.length())
				break;
		}	//	until we have found the anIndex instance or end of aName
		return unquote(buff);
	}

	/**
	 * Returns aName up to and including the subname at anIndex, with quotes kept. a."b.c".d with 1
	 * gives a."b.c".
	 */
	public static String returnSubnames(String aName, int anIndex)
	{
		int lastPos = 0, pos = -1, endPos = 0;
		while (anIndex >= 0)
		{
			if (aName.charAt(lastPos) == '"')
			{
				pos = aName.indexOf("\".", lastPos + 1);
				if (pos > -1)
				{
					endPos = pos + 1;
				}
				else
				{
					endPos = aName.length();
				}
			}
			else
			{
				pos = aName.indexOf('.', lastPos);
				if (pos > -1)
				{
					endPos = pos;
				}
				else
				{
					endPos = aName.length();
				}
			}
			anIndex--;
			lastPos = endPos + 1;
			if (lastPos > aName.length())
				break;
		}	//	until we have found the anIndex instance or end of aName
		return aName.substring(0, endPos);
	}
	
	/**
	 * Returns what follows the first anIndex + 1 subnames and their dot. a."b.c".d with 0 gives
	 * "b.c".d; removing every subname gives "".
	 */
	public static String removeSubname(String aName, int anIndex)
	{
		int lastPos = 0, pos = -1;
		String buff = "";
		while (anIndex >= 0)
		{
			if (aName.charAt(lastPos) == '"')
			{
				pos = aName.indexOf("\".", lastPos + 1);
				if (pos > -1)
				{
					lastPos = pos + 1;
				}
				else
				{
					// Stop one short of the end so the shared increment below lands on the length
					// and substring returns "".
					lastPos = aName.length() - 1;
				}
			}
			else
			{
				pos = aName.indexOf('.', lastPos);
				if (pos > -1)
				{
					lastPos = pos;
				}
				else
				{
					lastPos = aName.length() - 1;
				}
			}
			anIndex--;
			lastPos++;
			if (lastPos > aName.length())
				break;
		}	//	while this is not the anIndex instance of the name
		//	lastPos now points just past the end of the removed portion
		buff = aName.substring(lastPos);
		return buff;
	}
	
	/**
	 * Strips anIndex + 1 subnames from the end and returns what follows the remaining prefix,
	 * unquoted. For 0 that is the last subname, so a."b.c" gives b.c; a.b.c with 1 gives b.c.
	 */
	public static String getLastSubname(String aName, int anIndex)
	{
		String buff = aName;
		if (buff.length() == 0)
		{
			return buff;
		}
		int pos = -1;
		while (anIndex >= 0)
		{
			int lastCharInx = buff.length() - 1;
			if (buff.charAt(lastCharInx) == '"')
			{
				while (buff.charAt(--lastCharInx) == '.') ;
				pos = buff.lastIndexOf(".\"", lastCharInx);
			}
			else
			{
				pos = buff.lastIndexOf('.', lastCharInx);
			}
			if (pos > -1)
			{
				lastCharInx = pos;
			}
			else
			{
				lastCharInx = buff.length();
			}
			//	lastCharInx is now pointing at the non-inclusive ending character of buff
			buff = buff.substring(0, lastCharInx);
			anIndex--;
		}	//	while this is not the anIndex instance of the name
		//	We have buff that now contains the prefix up to but not including our desired portion
		if (buff.length() < aName.length())
		{
			//	strip off our new buff
			buff = aName.substring(buff.length() + 1);
		}
		return unquote(buff);
	}

	public static String removeLastSubname(String aName, int anIndex)
	{
		//	this method returns a string with the last anIndex + 1 subnames stripped from the end of aName
		if (ASCSUtils.getSubnameCount(aName) <= anIndex + 1)
		{
			return "";
		}
		String buff = aName;
		int pos = -1;
		while (anIndex >= 0)
		{
			int lastCharInx = buff.length() - 1;
			if (buff.charAt(lastCharInx) == '"')
			{
				while (buff.charAt(--lastCharInx) == '.') ;
				pos = buff.lastIndexOf(".\"", lastCharInx);
			}
			else
			{
				pos = buff.lastIndexOf('.', lastCharInx);
			}
			if (pos > -1)
			{
				lastCharInx = pos;
			}
			else
			{
				lastCharInx = buff.length();
			}
			//	lastCharInx is now pointing at the non-inclusive ending character of buff
			buff = buff.substring(0, lastCharInx);
			anIndex--;
		}	//	while this is not the anIndex instance of the name
		return buff;
	}
	public static String lookupMsgs(String aKey, Object[] params)
	{
        return null;
	}
	/**
	 * Unlike quoteIfNeeded, this quotes a name again even when it is already quoted.
	 */
	private String quote(String aName)
	{
		if (aName.indexOf('.') > -1)
		{
			//	needs to be quoted
			String buff = "\"";
			for (int inx = 0; inx < aName.length(); inx++)
			{
				char aChar = aName.charAt(inx);
				if (aChar == '"')
				{
					//	have to double up on quotes so they are not interpreted as delimiters
					buff += '"';
				}
				buff += aChar;
			}
			buff += '"';
			return buff;
		}
		return aName;
	}

	/**
	 * Builds a getQueryResultsResponse with status ResultsReady at 100 percent. It echoes the
	 * request's XQL and adds an XQLCellSet built from its Slices, Rows and Columns.
	 */
	public static Document createResponseFrmReqForAutoCaclOff(Document xqlDoc, AscsConnection asConn) throws Exception
	{
		try
		{			
			Document doc = new DocumentImpl();
			ASCSUtils ascsUtils = new ASCSUtils(asConn.getAscsUri(), "ascs");
			ascsUtils.setXQLUri(asConn.getXQLUri());
			Element response = ascsUtils.createElement(SOAPUtils.createResponseEnvelope(doc, ascsUtils.getAscsUri(), ascsUtils.getAscsPrefix()), "getQueryResultsResponse");
			ascsUtils.createElementTextNodeNS(SOAPUtils.createHeader(doc), "SessionID", asConn.getSessionId());
			// These children are created without a namespace, unlike the ascs-qualified response
			// element.
			Element node = doc.createElement("QueryType");
			node.appendChild(doc.createTextNode("XQL"));
			response.appendChild(node);
			node = doc.createElement("QueryStatus");
			node.appendChild(doc.createTextNode("ResultsReady"));
			response.appendChild(node);
			node = doc.createElement("PercentComplete");
			node.appendChild(doc.createTextNode("100"));
			response.appendChild(node);
			node = doc.createElement("QueryResults");
			response.appendChild(node);

			//	Import the <XQL> element
			Element xqlFromRequest = XMLUtils.findElementNS(xqlDoc,asConn.getXQLUri(), "XQL");
			if(xqlFromRequest==null) // fall back to an <XQL> element in any namespace
		    xqlFromRequest = XMLUtils.findElementNS(xqlDoc, "*", "XQL"); 
			
			Element importedNode = (Element)doc.importNode(xqlFromRequest, true);
			response.getElementsByTagName("QueryResults").item(0).appendChild(importedNode);
			
			Element cellSet = doc.createElementNS(asConn.getXQLUri(), "XQLCellSet");
			// Give the cell set the imported prefix and declare it, so serializing binds that
			// prefix to the XQL URI. Without a prefix the XQL URI becomes the default namespace.
			cellSet.setPrefix(importedNode.getPrefix());
			Attr attr = doc.createAttribute(importedNode.getPrefix() == null ? SOAPUtils.getXmlnsString()
					: SOAPUtils.getXmlnsString() + ":" + importedNode.getPrefix());
			attr.setValue(asConn.getXQLUri());
			cellSet.setAttributeNode(attr);
			cellSet.setAttribute("cellsAsAttachment", "true");

			Element slices = XMLUtils.findElement(importedNode, "Slices");
			Element rows = XMLUtils.findElement(importedNode, "Rows");
			Element columns = XMLUtils.findElement(importedNode, "Columns");

			// Clone before renaming members so the echoed XQL element keeps its qname attributes.
			// A section that the request lacks is left out of the cell set.
			if (slices != null)
				cellSet.appendChild(convertQNameToName((Element) slices.cloneNode(true)));
			if (rows != null)
				cellSet.appendChild(convertQNameToName((Element) rows.cloneNode(true)));
			if (columns != null)
				cellSet.appendChild(convertQNameToName((Element) columns.cloneNode(true)));

			response.getElementsByTagName("QueryResults").item(0).appendChild(cellSet);
			return doc;
		}
		catch (Exception e)
		{
			// Any failure ends here, such as a request without an XQL element. The original
			// exception is not passed on as the cause.
			throw new Exception("Exception while creating dummy response document for AutoCalcOFF.");
		}
	}
	private static Element convertQNameToName(Element element) throws Exception
	{
		//	Give each <Member> a name attribute taken from the last subname of its qname or fullPath
		if (element == null)
		{
			return element;
		}
		Element member = null;
		String qname = null;
		
		int inx = 0;
		// Matches Member elements at any depth, not only direct children.
		NodeList memberList = element.getElementsByTagName("Member");		
		int length = memberList != null ? memberList.getLength() : 0;
		for (inx = 0; inx < length; inx++)
		{
			member = (Element)memberList.item(inx);
			if (member.hasAttribute("qname"))
			{
				qname = member.getAttribute("qname");
				qname = getLastSubname(qname, 0);
				member.setAttribute("name", qname);
				// qname is replaced by name, while fullPath is kept beside it. Members with
				// neither attribute are left as they are.
				member.removeAttribute("qname");
			}
			else if (member.hasAttribute("fullPath"))
			{
				qname = member.getAttribute("fullPath");
				qname = getLastSubname(qname, 0);
				member.setAttribute("name", qname);
			}
		}
		return element;
	}
}
