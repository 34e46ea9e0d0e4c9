package com.cysania.asutility.ascs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/** 
 * Socket protocol ;
 */
class SocketImpl extends Transport{
	/**
	 * Every message frame starts with this int, and receiveSOAP rejects any frame that does not.
	 */
	private final int mSignature  = 0x8BADF00D;
	/**
	 * Marks the start of each attachment within a frame.
	 */
	private final int mAttachmentSignature = 0x2BAFF1ED;
    private java.net.Socket mSocket; 
    private DataInputStream mIn; 
    private DataOutputStream mOut; 
    private boolean busyTransferingData = false;

	SocketImpl (){};
	
    /**
	 * Makes connection with server by socket;
     * @param host host name for connecting;
     * @param port port number for connecting;
	 * @exception Exception - any exception, which can throws DataOutputStream, socket; 
     */
	public void connect(String host, String port) throws Exception {
		// create socket;
		try {
			// A non-numeric port fails here and is rethrown by the general catch below.
			mSocket = new Socket(host, Integer.parseInt(port));
		} catch (UnknownHostException e) {
			String msg = ASCSUtils.lookupMsgs("SRPM6", new Object[]{host, port});
			DebugUtils.printError(e, msg);
			// If no message text is found, the original exception is rethrown without wrapping.
			if (msg != null && msg.length() > 0)
				throw (new Exception(msg, e));
			else
				throw e;
		} catch (Exception e1) {
			DebugUtils.printError(e1, ASCSUtils.lookupMsgs("SRPM6", new Object[]{host, port}));
			throw e1;
		}
		mIn = null;
		try {
			mIn = new DataInputStream(new BufferedInputStream(mSocket.getInputStream(), 20480));
		} catch (UnknownHostException e) {
			System.err.println("Don't know about socket: " + toString());
			throw e;
		} catch (IOException e) {
			System.err.println("Couldn't get I/O for socket: " + toString());
			throw e;
		}
		mOut = null;
		try {
			mOut = new DataOutputStream(new BufferedOutputStream(mSocket.getOutputStream(), 20480));
		} catch (UnknownHostException e) {
			System.err.println("Don't know about socket: " + toString());
			throw e;
		} catch (IOException e) {
			System.err.println("Couldn't get I/O for socket: " + toString());
			throw e;
		}
	}

	/**
	 * Sends SOAP MSG with attachments; 
	 * @param compSoap SOAP message payload
	 * @exception Exception
	 */
	public void sendSOAP(CompoundSOAP compSoap) throws Exception {
		int psize = 0;
		if (compSoap.getAttachments() != null)
			psize = compSoap.getAttachments().length;
		byte[] dataout= compSoap.getSoapBytes(); 
		// Stays true until receiveSOAP completes a full frame; if the send or receive fails, it
		// remains set.
		this.busyTransferingData = true;// set socket into busy state;
		// write SOAP signature;
		mOut.writeInt(mSignature);	
		// write len of data SOAP message;
		mOut.writeInt(dataout.length); 
		// write amount of attachments;
		mOut.writeInt(psize);
		// wite SOAP payload;
		mOut.write(dataout);
		// The frame is signature, payload length, attachment count, then the payload; it is
		// flushed before the attachments follow.
		mOut.flush();
		
		// write attachments
		for (int j = 0; j < psize; j++){
			// write attachment signature
			mOut.writeInt(mAttachmentSignature);
			// write length of attachment data
			mOut.writeInt(compSoap.getAttachments()[j].length);
			mOut.write(compSoap.getAttachments()[j]);
			mOut.flush();
		}
	}
	
	/**
	 * Sends SOAP MSG without attachments;
	 * @param SOAPMsg SOAP message payload;
	 * @exception Exception
	 */
	public void sendSOAP(String SOAPMsg) throws Exception{
		// The length sent is the UTF-8 byte count, not the character count.
		byte[] dataout= SOAPMsg.getBytes("UTF-8");
		this.busyTransferingData = true;// set socket into busy state;
		// write SOAP signature;
		mOut.writeInt(mSignature);	
		// write len of data SOAP message;
		mOut.writeInt(dataout.length); 
		// write amount of attachments;
		mOut.writeInt(0);
		// Wite data ;
		mOut.write(dataout);
		mOut.flush();
	}
	
	/**
	 * Recievs SOAP MSG ;
	 * @return CompoundSOAP message
	 * @exception IOException; 
	 */
	public CompoundSOAP receiveSOAP() throws Exception {
		int soapsize = 0;
		byte[] data;
		
		int signature = mIn.readInt();
		
		if (signature != mSignature)
			throw new Exception(ASCSUtils.lookupMsgs("SRPM7", new Object[0]));
		// Read the number bytes of data
		soapsize = mIn.readInt();
		// A zero or negative count skips the attachment loop.
		int pnumber = mIn.readInt();
		// Read the data;
		data = readBlock(soapsize);
		// read attachments
		List<byte[]> received = new ArrayList<byte[]>();
		for (int i = 0; i < pnumber; i++){
			signature = mIn.readInt();
			if (signature != mAttachmentSignature)
				throw new Exception(ASCSUtils.lookupMsgs("SRPM7", new Object[0]));
			// read size of attachment
			soapsize = mIn.readInt();
			if (soapsize < 0)
				throw new Exception(ASCSUtils.lookupMsgs("SRPM7", new Object[0]));
			byte[] pdata = readBlock(soapsize);
			received.add(pdata);
		}
		byte[][] attachments = null;
		// With no attachments, null is passed on instead of an empty array.
		if (pnumber > 0)
			attachments = received.toArray(new byte[received.size()][]);
		this.busyTransferingData = false;
		return new CompoundSOAP(data, attachments);
	}

	/**
	 * Reads a block of the given length, growing the buffer only as data arrives;
	 * @param size number of bytes announced by the peer
	 * @return the bytes read
	 * @exception Exception size is negative or the stream ends early
	 */
	private byte[] readBlock(int size) throws Exception {
		if (size < 0)
			throw new Exception(ASCSUtils.lookupMsgs("SRPM7", new Object[0]));
		// The chunk is capped at 20480 bytes, so a large announced size allocates memory only as
		// data arrives. For example, 50000 bytes are read as 20480, 20480 and 9040.
		byte[] chunk = new byte[Math.min(size, 20480)];
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
		int remaining = size;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			// Throws EOFException if the stream ends before n bytes have arrived.
			mIn.readFully(chunk, 0, n);
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}
		
	/**
	 * Closes socket;
	 * @exception IOException connecting to server could not be closed; 
	 */
	public void close() throws Exception{
		try {
			mSocket.shutdownInput();
			mSocket.shutdownOutput();	
		} finally {
			mSocket.close();
		}
	}
	
	public boolean isBusyTransferingData(){ return this.busyTransferingData;}
	
	/**
	 * Reports only a close on this side; it does not detect a peer disconnect.
	 */
	public boolean isSocketClosed(){ return this.mSocket.isClosed();}
}
