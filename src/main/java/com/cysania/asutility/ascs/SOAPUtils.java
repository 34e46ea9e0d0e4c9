package com.cysania.asutility.ascs;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility functions for SOAP MESSAGES;
 * */
public class SOAPUtils {
	/** SOAP Namespace URI, we use Ver 1.2 here;*/
	public final static String cSoapSchemaURI = "http://www.w3.org/2003/05/soap-envelope";

	/** SOAP encoding URI*/
	private final static String cSoapEncodingURI = "http://schemas.xmlsoap.org/soap/encoding/";
	
	/** soap envelope namespace prefix*/
	private static final String cSoapEnv_Prefix = "env";
	
	/** xml namespace specifier*/
	private static final String cXmlnsString = "xmlns";

	/**
	 * Returns SOAP element with local name elemName from passed root element. It checks only namespace.
	 * @param elemRoot  parent element (SOAP envelope, header, body etc)
	 * @param elemName element local name
	 */
    public static Element findSoapElement(Element elemRoot, String elemName){
    	return XMLUtils.findElementNS(elemRoot,cSoapSchemaURI,elemName);
    }
        
    /**
     * Creates header for SOAP message;
     * @param document Document for creating header
     * @return Header element
     * @exception Exception no envelope or no body;
     */
    public static Element createHeader(Document document) throws Exception {
    	Element root = document.getDocumentElement();
	    // Only the root's local name is checked here; the root's namespace is not.
	    if ((root != null) && (root.getLocalName().equals("Envelope"))) {
	    	Element header = XMLUtils.findElementNS(root, cSoapSchemaURI,"Header");
	    	// An existing header is returned as is, so repeated calls never add a second Header.
	    	if (header == null){
	    		Element body = XMLUtils.findElementNS(root,cSoapSchemaURI,"Body");
	    		if (body == null)
	    			throw new Exception("SOAPUtils.createHeader: no body");
	    		// SOAP requires Header to come before Body, so the new header is inserted ahead of
	    		// the body rather than appended.
	    		header = document.createElementNS(cSoapSchemaURI,"Header");
	    		// Gives the header the same "env" prefix as the envelope and body, which
	    		// createEnvelope binds to the SOAP namespace.
	    		header.setPrefix(cSoapEnv_Prefix);
	    		root.insertBefore(header,body);
	    	}
	    	return header;
	    }else  throw new Exception("SOAPUtils.createHeader: no envelope");
    }

    /**
     * Creates attribute for element;
     * @param parentNode Element - parent node;
     * @param attrName attribute name;
     * @param attrValue attrbute value;
     */
    public static Attr createAttribute(Element parentNode, String attrName, String attrValue){
    	return XMLUtils.createAttribute(parentNode,cSoapSchemaURI,"",attrName,attrValue);
    }
    
    public static String getXmlnsString(){
    	return cXmlnsString;
    }
    
    /**
     * Creates SOAP 1.2 envelope with SOAP encoding style and declares an additional namespace prefix;
     * @param document Document for SOAP message constructing;
     * @param ns1URL namespace URI;
     * @param ns1Prefix namespace prefix;
     * @return SOAP Body element, to add elements and subelements for extended operations;
     */
    public static Element createEnvelope(Document document, String ns1URL, String ns1Prefix){
    	Element body = createEnvelope(document);
    	// This is the envelope just appended by createEnvelope, so the extra namespace declaration
    	// must be added after that call.
    	Element env_elem = document.getDocumentElement();
        // Set ns1 namespace attribute
		Attr nsAttr = document.createAttribute(SOAPUtils.getXmlnsString() + ":" + ns1Prefix);
		nsAttr.setValue(ns1URL);
		env_elem.setAttributeNode(nsAttr);
    	return body;
    }
        
    /**
     * Creates SOAP 1.2 envelope with SOAP encoding style;
     * @param document Document for SOAP message constructing;
     * @return SOAP Body element, to add elements and subelements for extended operations;
     */
    public static Element createEnvelope(Document document){
		// Create env:Envelope element with appropriate attributes
    	Element env_elem = document.createElementNS(cSoapSchemaURI, "Envelope");
    	env_elem.setPrefix(cSoapEnv_Prefix);
    	// The document must not already have a root element, because DOM rejects a second document
    	// element.
    	document.appendChild(env_elem);

    	// declare env namespace prefix
    	Attr nsAttr = document.createAttribute("xmlns:" + cSoapEnv_Prefix); 
    	nsAttr.setValue(cSoapSchemaURI);
    	env_elem.setAttributeNode(nsAttr);

		// create attrs;
		Attr encAttr = document.createAttributeNS(cSoapSchemaURI,"encodingStyle");
		encAttr.setPrefix(cSoapEnv_Prefix);
		encAttr.setValue(cSoapEncodingURI);
		env_elem.setAttributeNode(encAttr);
		
		Element body = document.createElementNS(cSoapSchemaURI, "Body"); 
    	body.setPrefix(cSoapEnv_Prefix);
    	env_elem.appendChild(body);
		return body;
   }
    
    /**
     * Returns Body element of SOAPMessage;
     * @param document Document with SOAP message
	 * @return body element of SOAPMessage;
     */
    public static Element getBodyElement(Document document){
   		// Returns the Body directly under the root element, whatever that root is named;
   		// createHeader treats a null from this lookup as "no body".
   		return XMLUtils.findElementNS(document.getDocumentElement(),cSoapSchemaURI,"Body");
    }
    
    /**
     * Creates SOAP 1.2 response envelope and declares an additional namespace prefix;
     * @param document Document for SOAP message constructing;
     * @param ns1URL namespace URI;
     * @param ns1Prefix namespace prefix;
     * @return SOAP Body element, to add elements and subelements for extended operations;
     */
    public static Element createResponseEnvelope(Document document, String ns1URL, String ns1Prefix) throws Exception{
    	// Same steps as createEnvelope, but without the encodingStyle attribute.
    	Element body = createResponseEnvelope(document);
    	Element env_elem = document.getDocumentElement();
        // Set ns1 namespace attribute
		Attr nsAttr = document.createAttribute(SOAPUtils.getXmlnsString() + ":" + ns1Prefix);
		nsAttr.setValue(ns1URL);
		env_elem.setAttributeNode(nsAttr);
    	return body;
    }
    
    /**
     * Creates SOAP 1.2 response envelope without encoding style;
     * @param document Document for SOAP message constructing;
     * @return SOAP Body element, to add elements and subelements for extended operations;
     */
    public static Element createResponseEnvelope(Document document) throws Exception{
		// Create env:Envelope element with appropriate attributes
    	Element env_elem = document.createElementNS(cSoapSchemaURI, "Envelope");
    	env_elem.setPrefix(cSoapEnv_Prefix);
    	document.appendChild(env_elem);

    	// declare env namespace prefix
    	Attr nsAttr = document.createAttribute("xmlns:" + cSoapEnv_Prefix); 
    	nsAttr.setValue(cSoapSchemaURI);
    	env_elem.setAttributeNode(nsAttr);
    	
		Element body = document.createElementNS(cSoapSchemaURI, "Body"); 
    	body.setPrefix(cSoapEnv_Prefix);
    	env_elem.appendChild(body);
		return body;
   }
}
