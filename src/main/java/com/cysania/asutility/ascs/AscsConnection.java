/*
 * Manages one client session with an analytic server over a Transport. The constructor picks the
 * newest protocol namespaces, connects and logs in. After that, sendDocument carries each SOAP
 * request and blocks for its reply. Every request built by createSimpleMessage carries the session
 * ID that login stored. sendDocument serializes traffic by locking mOpenModels, which also holds
 * per-model open counts so that openModel and closeModel send messages only on the first open and
 * the last close. close logs out before shutting the transport, and logout first closes any open
 * models in one batch. Printed traffic masks the session ID and the registered tags through
 * DebugUtils.
 */
package com.cysania.asutility.ascs;

import java.util.HashMap;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AscsConnection
{
    /**
     * Single transport shared by every request; the lock sendDocument takes on mOpenModels keeps
     * each request and its reply together on it.
     */
    private Transport mTransport;
    /**
     * Empty until login succeeds; login refuses to run while it is non-empty, and
     * createSimpleMessage copies it into each request header.
     */
    private String mSessionID;
    /**
     * Set by a successful login and cleared by logout; getSessionId and close consult it.
     */
    private boolean mLoggedIn = false;
    private ASCSUtils mAscsUtils = null;
    private String mAscsVersion = "unknown";
    private LogCompletion mLogger = null;
    /**
     * Attachments of the latest reply that receiveDocument accepted; callers read them through
     * getAttachments after sendDocument returns.
     */
    private byte[][] mAttachments = null;
    /**
     * Maps model name to open count, and is also the lock that serializes every request and reply
     * on the transport.
     */
    private HashMap<String, Integer> mOpenModels = null;
    /**
     * When true, sendDocument inserts a setActiveProxySession message carrying proxyUserSessionId
     * at the front of each request body.
     */
    private boolean isProxySession = false;
    private String proxyUserSessionId = null;


    /**
     * Known protocol namespaces, oldest first; setCurrentVersion may append one more, and only the
     * last entry is used.
     */
    private String[] mAscsUris = {  "http://symphonyrpm.com/ascs/1.1",
                                    "http://symphonyrpm.com/ascs/1.2",
                                    "http://symphonyrpm.com/ascs/1.2.1",
                                    "http://symphonyrpm.com/ascs/1.3",
                                    "http://symphonyrpm.com/ascs/1.4",
                                    "http://symphonyrpm.com/ascs/1.5",
                                    "http://symphonyrpm.com/ascs/1.6",
                                    "http://symphonyrpm.com/ascs/1.7",
                                    "http://symphonyrpm.com/ascs/1.8",
                                    "http://symphonyrpm.com/ascs/1.9",
                                    "http://symphonyrpm.com/ascs/2.0",
                                    "http://symphonyrpm.com/ascs/2.2",
                                    "http://symphonyrpm.com/ascs/2.3",
                                    "http://symphonyrpm.com/ascs/2.4",
                                    "http://symphonyrpm.com/ascs/2.5",
                                    "http://symphonyrpm.com/ascs/2.6",
                                    "http://symphonyrpm.com/ascs/2.7",
                                    "http://symphonyrpm.com/ascs/2.8",
                                    "http://symphonyrpm.com/ascs/2.9",
                                    "http://symphonyrpm.com/ascs/3.0",};

    /**
     * XQL namespaces, read the same way as mAscsUris: only the last entry is used.
     */
    private String[] mXQLUris = {       "http://symphonyrpm.com/xql/1.1",
                                        "http://symphonyrpm.com/xql/1.2",
                                        "http://symphonyrpm.com/xql/1.2",
                                        "http://symphonyrpm.com/xql/1.3",
                                        "http://symphonyrpm.com/xql/1.4",
                                        "http://symphonyrpm.com/xql/1.5",
                                        "http://symphonyrpm.com/xql/1.6",
                                        "http://symphonyrpm.com/xql/1.7",
                                        "http://symphonyrpm.com/xql/1.8",
                                        "http://symphonyrpm.com/xql/1.9",
                                        "http://symphonyrpm.com/xql/2.0",
                                        "http://symphonyrpm.com/xql/2.2",
                                        "http://symphonyrpm.com/xql/2.3",
                                        "http://symphonyrpm.com/xql/2.4",
                                        "http://symphonyrpm.com/xql/2.5",
                                        "http://symphonyrpm.com/xql/2.6",
                                        "http://symphonyrpm.com/xql/2.7",
                                        "http://symphonyrpm.com/xql/2.8",
                                        "http://symphonyrpm.com/xql/2.9",
                                        "http://symphonyrpm.com/xql/3.0",};

    /**
     * Connection details kept for the getters; logout clears the user ID and password.
     */
    String  mMachineName;
    String  mPort;
    String  mUserId;
    String  mPassword;

    static {
        // Tag placeholders for printed traffic, so substitute replaces the text inside each of
        // these elements, including every Password element.
        DebugUtils.addTagSubstitution("Created", "Created_DT");
        DebugUtils.addTagSubstitution("LastModified", "LastModified_DT");
        DebugUtils.addTagSubstitution("LastModifier", "LastModifier");
        DebugUtils.addTagSubstitution("Owner", "Owner");
        DebugUtils.addTagSubstitution("Password", "******");
    }

    /**
     * Makes the 2.8 namespaces the active ones: both arrays end with the 3.0 entry, so each gets
     * the 2.8 URI appended after it. Any exception is printed and swallowed.
     */
    private void setCurrentVersion() {
        try {
            String ascsUri = "http://symphonyrpm.com/ascs/2.8";
            String xqlUri = "http://symphonyrpm.com/xql/2.8";

            mAscsUris = checkAndAddVersion(mAscsUris, ascsUri);
            mXQLUris = checkAndAddVersion(mXQLUris, xqlUri);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
        }
    }

    // Appends the current version as the last (active) entry unless it already is the last one
    private static String[] checkAndAddVersion(String[] versions, String currentVersion) {
        // versions must be non-empty. Whitespace at the ends is ignored in the comparison, so a
        // second call with the same value adds nothing.
        if (versions[versions.length -1].trim().equals(currentVersion.trim())) {
            return versions;
        }

        // The last slot of the expanded array receives the trimmed current version, which makes it
        // the active entry.
        String[] newVersions = StringUtil.expand(versions, 1);
        newVersions[newVersions.length -1] = currentVersion.trim();

        return newVersions;
    }


    public AscsConnection(  String machineName,
                            String port,
                            String userId,
                            String password,
                            String user_locale,
                            String app_name,
                            String app_ver)
                            throws Exception
    {
        // Must run before ASCSUtils is built, because the last array entries read next are the
        // ones setCurrentVersion may append.
        setCurrentVersion();
        mAscsUtils = new ASCSUtils(mAscsUris[mAscsUris.length -1],"m");
        mAscsUtils.setXQLUri(mXQLUris[mXQLUris.length -1]);

        mTransport = new SocketImpl();
        mSessionID = "";
        mOpenModels = new HashMap<String, Integer>();
        mLogger = new LogCompletion();


        // Connects before logging in; if connect throws, no login is attempted.
        mTransport.connect(machineName,port);

        mMachineName = machineName;
        mPort = port;

        try {
            login(userId, password,user_locale,app_name,app_ver);
        } catch (Exception e) {
            // No object is returned to close the transport, so a failed login closes it here.
            mTransport.close();
            throw e;
        }

    }

    public LogCompletion getLogger()
    {
        return mLogger;
    }

    public Element appendSOAPMsg(Document doc, String name)
            // doc must contain a soap envelope and a body.
            // This method appends the named child doc of the body
            // and returns it
    {
            return mAscsUtils.appendSOAPMsg(doc, name);
    }

    public Element findElementNS(Document doc, String name)
    {
            return mAscsUtils.findElementNS(doc, name);
    }

     public Document createSimpleMessage(String requestName)
		    throws Exception
    {
        // Builds an envelope whose body holds one element named requestName, plus a header
        // carrying the current session ID; callers fill in that element, found through
        // findElementNS.
        DocumentImpl doc = new DocumentImpl();
		    Element env = mAscsUtils.createEnvelope(doc);
		    mAscsUtils.createElement(env, requestName);

        addSessionID(SOAPUtils.createHeader(doc));
        return doc;
    }

    /**
     * mustUnderstand tells the receiving SOAP node it must process the SessionID header or fault,
     * and the role addresses the header to the next node on the path.
     */
    private void addSessionID(Element header) {
        Element sessionID =
            mAscsUtils.createElementTextNodeNS(header, "SessionID", mSessionID);
        SOAPUtils.createAttribute(sessionID, "role",
                      "http://www.w3.org/2000/06/soap-envelope/role/next");
        SOAPUtils.createAttribute(sessionID, "mustUnderstand", "true");
    }

    /**
     * Each byte prints as a signed decimal value, so a byte 0xFF prints as "-1 ".
     */
    private String bytesToDecimal(byte[] b)
    {
        String result = "";
        for (int j = 0; j < b.length; j++) {
            result += b[j] + " ";
        }
        return result;
    }

    /**
     * Prints only when attachments exist; each attachment goes on its own line as spaced signed
     * decimal byte values.
     */
    private void printAttachments(byte[][] attachments)
    {
        if (attachments != null) {
            DebugUtils.println("<attachments>");

            for (int i = 0; i < attachments.length; i++) {
                DebugUtils.println("<attachment>"
                                   + bytesToDecimal(attachments[i])
                                   + "</attachment>");
            }
            DebugUtils.println("</attachments>");
        }
    }

    /**
     * Reads one reply, prints it when asked, parses it as UTF-8 XML and lets handleFault inspect
     * it.
     */
    private Document receiveDocument(boolean doTestOutput)
            throws Exception
    {
        Document doc = null;

        CompoundSOAP soap = mTransport.receiveSOAP();

        if (doTestOutput) {
            DebugUtils.substituteAndPrint("recv",
                                          new String(soap.getSoapBytes(),
                                                     "UTF-8"));
            printAttachments(soap.getAttachments());
        }

        doc = XMLUtils.parseXMLString(new String(soap.getSoapBytes(), "UTF-8"));

        mAscsUtils.handleFault(doc);

        // Reached only after handleFault returns, so when it throws, mAttachments still holds the
        // previous reply's attachments.
        mAttachments = soap.getAttachments();

        return doc;
    }

    private void sendSOAP(String soapMsg, boolean doTestOutput)
            throws Exception
    {
        mTransport.sendSOAP(soapMsg);
        if (doTestOutput) {
            DebugUtils.substituteAndPrint("sent", soapMsg);
        }
    }


    /**
     * Sends one request and blocks for its reply, holding one lock so concurrent callers cannot
     * interleave on the transport. An empty requestName is reported with a stack trace, but the
     * request is still sent.
     */
    public Document sendDocument(Document document,
                                  String requestName)
       throws Exception
    {
        Document retDoc = null;

        if (requestName.length() == 0) {
            System.err.println("\nsendDocument: Empty request string");
            (new Exception()).printStackTrace();
        }

        // The lock is reentrant, so openModel, closeModel and closeOpenModels can call in while
        // already holding it.
        synchronized (mOpenModels) {
            // Pushes a timed log entry that send below pops; if sending or receiving throws, the
            // entry stays on the logger's stack.
            mLogger.msg("ASCS " + requestName);	
        	
            boolean doTestOutput = DebugUtils.getDoTestOutput();

            if (isProxySession) {
                // The proxy message goes into the caller's own document before it is serialized.
                appendProxySessionMessage(document, proxyUserSessionId);
            }

            String documentXML = XMLUtils.documentToXML(document);
            // replaceAll takes a regex; "/'" matches a slash followed by an apostrophe, and each
            // such pair becomes the &quot; entity.
            documentXML = documentXML.replaceAll("/'", "&quot;");

            sendSOAP(documentXML, doTestOutput);

            retDoc = receiveDocument(doTestOutput);

            mLogger.send();
        }

        return retDoc;
    }




    /**
     * Builds the openSession request by hand, so it carries no SessionID header. It reads the
     * reply straight from the transport rather than through receiveDocument, so it does not set
     * mAttachments.
     */
    public void login(  String   user_id,
                        String   password,
                        String   user_locale,
                        String   app_name,
                        String   app_ver
                        )
	        throws Exception
	{

	    mUserId = user_id;
	    mPassword = password;

		String          memo        = "openSession";

		// mSessionID is set only by a successful login, so calling login again on a logged-in
		// connection throws.
		if (mSessionID.length() != 0)   // no loging in while logged in
		{
			throw new Exception(ASCSUtils.lookupMsgs("SRPM0", new Object[]{user_id}));
		}

		if ( user_locale == null || user_locale.equals("") )
		{
			user_locale = "en-US" ;  // indicates locale is English in U.S. default
		}

		Document request = new DocumentImpl();
		Element env = mAscsUtils.createEnvelope(request);
		Element e = mAscsUtils.createElement(env, memo);
		mAscsUtils.setAttributeNS(e, "language", user_locale);
		mAscsUtils.setAttributeNS(e, "applicationName", app_name);
		mAscsUtils.setAttributeNS(e, "applicationVersion", app_ver);
		XMLUtils.createElementTextNode(e, "UserName", user_id);

		XMLUtils.createElementTextNode(e, "Password", password);

		String reqString = XMLUtils.documentToXML(request);

		mLogger.msg("ASCS openSession");

		sendSOAP(reqString, false);
    	// Printed only when test output is on; the Password tag substitution from the static block
    	// masks the password.
    	DebugUtils.substituteAndPrint("sent", reqString);

		CompoundSOAP soap = mTransport.receiveSOAP();

		// An openSession reply that has attachments is rejected before parsing.
		if (soap.getAttachments() != null) {
			throw new Exception("login does not expect attachments");
		}

		String resString = new String(soap.getSoapBytes(), "UTF-8");
		Document response = XMLUtils.parseXMLString(resString);

		// Pops the openSession log entry before the fault check, so it is closed on both success
		// and failure.
		mLogger.send();
		
		try {
	        mAscsUtils.handleFault(response);
	    } catch (Exception ex) {
	    	// On a fault the whole log stack is cleared, and the fault is rethrown as a plain
	    	// Exception carrying only its message.
	    	mLogger.reset();

	    	throw new Exception(ex.getMessage());
	    }

		Element sessionIdElement;

		sessionIdElement = mAscsUtils.findElementNS(response, "SessionID");

		if( sessionIdElement != null )
		{
	    	mSessionID = XMLUtils.getElementString(sessionIdElement);

	    	// Every message printed later shows SESSIONID in place of the real ID.
	    	DebugUtils.addSubstitution(mSessionID, "SESSIONID");

	    	mLoggedIn = true;
            // The server version element is optional; without it mAscsVersion stays "unknown".
            Element version = XMLUtils.findElement(response.getDocumentElement(), "AnalyticServerVersion");
            if (version != null) {
                mAscsVersion = XMLUtils.getElementString(version);
                DebugUtils.addSubstitution(mAscsVersion, "AnalyticServerVersion");
            }

    	    // The reply is printed only after a session ID has been found.
    	    DebugUtils.substituteAndPrint("recv", resString);

            return;
		}

        // Reached when the reply has no fault and no SessionID element.
        throw new Exception(ASCSUtils.lookupMsgs("SRPM24", new Object[0]));
	}

	/**
	 * Closes open models first, then ends the session. closeOpenModels swallows its own errors, so
	 * a failure there does not stop closeSession. If closeSession throws, the logged-in flag and
	 * credentials stay set.
	 */
	public void logout()
	        throws Exception
    {
        mLogger.logMsg("logout() called");
        closeOpenModels();
		sendDocument(createSimpleMessage("closeSession"), "closeSession");
        mLoggedIn = false;
	    mUserId = null;
	    mPassword = null;
	}

    /**
     * Ends another connection's session by sending closeSession on this one, with ac's session ID
     * as an attribute. It then marks ac logged out without touching ac's transport. ac must be
     * logged in, or getSessionId gives null instead of its ID.
     */
    public void logoutAsync(AscsConnection ac)
	        throws Exception
    {
        Document cancelDoc = createSimpleMessage("closeSession");
        Element params = XMLUtils.findElementNS(cancelDoc, getAscsUri(), "closeSession");
        params.setAttribute("sessionID",ac.getSessionId());

		sendDocument(cancelDoc, "closeSession");
        ac.mLoggedIn = false;
	    ac.mUserId = null;
	    ac.mPassword = null;
	}


	/**
	 * Returns null until login succeeds and again after logout.
	 */
	public String getSessionId() {
        String retval = null;

        if (mLoggedIn) {
            retval = mSessionID;
        }

        return retval;
    }

	public String getUserId() {
        return mUserId;
    }

	public String getPassword() {
	   return mPassword;
	}
     
 	public String getMachineName()
	{
        return mMachineName;
	}

	public String getPortNumber()
	{
        return mPort;
	}


	public void close()
	        throws Exception
	{
        mLogger.logMsg("close() called on AscsConnection");
        // Logout is skipped while the transport is mid-transfer. The transport is closed even if
        // logout throws.
        try {
            if (mLoggedIn) {
                if (!isBusyTransferingData()) {
                    mLogger.logMsg("logout() called on AscsConnection");
                    logout();
                } 
            }
        } finally {
            mTransport.close();
        }
	} 
	
	/**
	 * Closes only the transport, without sending closeSession.
	 */
	public void closeSocket()
	        throws Exception
    {
        mLogger.logMsg("closeSocket() called on AscsConnection");
        mTransport.close();
	} 
	
	/**
	 * Sends cancelQuery, naming a session ID when sessId is non-null, and ignores any failure.
	 */
	private void cancelQuery(String sessId)
	{
		try{
            Document cancelDoc = this.createSimpleMessage("cancelQuery");
            Element params = XMLUtils.findElementNS(cancelDoc, getAscsUri(), "cancelQuery");
            if (sessId != null) 
               XMLUtils.createAttribute(params, "", "", "sessionID",sessId);
			this.sendDocument(cancelDoc, "cancelQuery");
        } catch (Exception ex) {
        }
	}

	public void sendSimpleMsg( String memo) 
			throws Exception {
		sendDocument(createSimpleMessage(memo), memo);
	}

	/**
	 * Sends memo with one named parameter added to its request element through
	 * ASCSUtils.createElementAttribute.
	 */
	public void sendSimpleMsgOneParam(String memo, String paramName,
           String paramValue)
	throws Exception
	{

		Document requestDoc = createSimpleMessage(memo);
		Element params = findElementNS(requestDoc, memo);
		ASCSUtils.createElementAttribute(params, paramName, paramValue);
		sendDocument(requestDoc, memo);
	}

	/**
	 * Counts opens per model name and sends openModel only for the first one. Example: two opens
	 * of model A send one message and leave a count of 2. If the send throws, no entry is added,
	 * so the next open tries again.
	 */
	public void openModel(String mdlName)
        throws Exception
    {
        synchronized(mOpenModels) {
            if (mOpenModels.containsKey(mdlName)) {
                mOpenModels.put(mdlName, mOpenModels.get(mdlName) + 1);
                return;  // Section model already opened - no need to send message
            } else {
                sendSimpleMsgOneParam( "openModel", "modelName", mdlName);
                mOpenModels.put(mdlName, 1);
            }
        }    
    }

	/**
	 * Decrements the count and sends closeModel only when it reaches zero. With a count of 2, the
	 * first close stores 1 and sends nothing; the second sends and removes the entry. If that send
	 * throws, the entry keeps its old count.
	 */
	public void closeModel(String mdlName)
        throws Exception
    {
        synchronized (mOpenModels) {
            if (mOpenModels.containsKey(mdlName)) {
                int         modelValInt     = mOpenModels.get(mdlName);
                modelValInt--;
                if (modelValInt <= 0) {
                    sendSimpleMsgOneParam("closeModel", "modelName", mdlName);
                    mOpenModels.remove(mdlName);
                } else {
                    mOpenModels.put(mdlName, modelValInt);
                }
            } else {
                // Should never reach this block
                sendSimpleMsgOneParam( "closeModel", "modelName", mdlName);
            }
        }
    }

	/**
	 * Closes every open model in one request. The first name fills the closeModel element that
	 * createSimpleMessage made, and each further name gets another closeModel element appended to
	 * the body. Open counts are ignored, giving one close per name, and the map is cleared whether
	 * or not the send succeeds.
	 */
	private void closeOpenModels() 
	{
	    synchronized (mOpenModels) 
	    {
	        if (!mOpenModels.isEmpty()) 
	        {
	            try {
	                Document    closeModelMsg  = null;

	                for (String mdlName : mOpenModels.keySet()) 
	                {
	                    if (mOpenModels.get(mdlName) != null) 
	                    {
	                        if (closeModelMsg == null) 
	                        {
	                            closeModelMsg = createSimpleMessage("closeModel");
	                            ASCSUtils.createElementAttribute(findElementNS(closeModelMsg, "closeModel"), "modelName", mdlName);
	                        } else 
	                        {
	                            ASCSUtils.createElementAttribute(appendSOAPMsg(closeModelMsg, "closeModel"), "modelName", mdlName);
	                        }
	                    }
	                }
	                if (null != closeModelMsg) 
	                {
	                    sendDocument(closeModelMsg, "closeModel");
	                }
	            } catch (Exception e) 
	            {
	                e.printStackTrace();
	            }
	            mOpenModels.clear();
	        }
	    }
	}
	
	/**
	 * Sends the caller's query document as startQuery and returns the parsed reply; any
	 * attachments are then available from getAttachments.
	 */
	public Document executeSynchronousQuery(Document inputQueryDoc)
        throws Exception
    {
        return sendDocument(inputQueryDoc, "startQuery");
    }
 
    public byte[][] getAttachments() {
	    return mAttachments;
	} 

    public String getASCSVersion() {
	    return mAscsVersion;
	} 

	public String getAscsUri()
	{
        return (mAscsUtils.getAscsUri());
	}
	
	public String getXQLUri()
	{
        return (mAscsUtils.getXQLUri());
	}
    
    public boolean usingFirstAscsUri()
    {
        return false;
    }

    public boolean isProxySession() {
       return this.isProxySession;
    }

    public String getProxyUserSessionId() {
       return this.proxyUserSessionId;
    }

    public void setProxySession(boolean isProxySession) {
       this.isProxySession = isProxySession;
    }

    public void setProxyUserSessionId(String userSessionId) {
       this.proxyUserSessionId = userSessionId;
    }

    /**
     * close uses this to skip logging out while the transport is moving data.
     */
    public boolean isBusyTransferingData() {
       return this.mTransport.isBusyTransferingData();
    }

	public boolean isSocketClosed() {
	    return this.mTransport.isSocketClosed();
	}

    /**
     * Inserts a setActiveProxySession element, holding a SessionID child with userSessionId, as
     * the first child of the body. The body is found by the literal qualified name env:Body. A
     * body under another prefix, a missing body or one with no children gets nothing, and any
     * error is swallowed.
     */
    public void appendProxySessionMessage(Document doc, String userSessionId) {
       try {
          Element envelope = doc.getDocumentElement();
          NodeList nl = null;
          if (envelope != null) {
             nl = envelope.getElementsByTagName("env:Body");
          }
          Element body = null;
          if ((nl != null) && (nl.getLength() > 0)) {
             body = (Element) nl.item(0);
          }
          Node firstNode = null;
          if (body != null) {
             firstNode = body.getFirstChild();
          }

          if (firstNode != null) {
             Element msg = doc.createElementNS(getAscsUri(), "setActiveProxySession");
             msg.setPrefix("ascs");
             // The prefix declaration is also written as a plain attribute, so the serialized
             // element declares its ascs prefix.
             msg.setAttribute("xmlns:ascs", getAscsUri());
             Element idElement = doc.createElement("SessionID");
             idElement.appendChild(doc.createTextNode(userSessionId));
             msg.appendChild(idElement);
             body.insertBefore(msg, firstNode);
          }
       } catch (DOMException dex) {
       } catch (Exception ex) {
       }
    }

}
