/*
 * Holds one received SOAP message's bytes and its attachment arrays. A null attachments array
 * means none, which is what login and printAttachments test for.
 */
package com.cysania.asutility.ascs;

/**
 * Convinience class for passing SOAP byte[] and byte[][] around
 */
class CompoundSOAP {

    private byte[] mSoapBytes;
    private byte[][] mAttachments;

    public CompoundSOAP(byte[] soapBytes, byte[][] attachments) {
    	mSoapBytes = soapBytes;
    	mAttachments = attachments;
    }
    public CompoundSOAP() {
    	mSoapBytes = null;
    	mAttachments = null;
    }
    public CompoundSOAP(int soapSize, int attachCount) {
    	mSoapBytes = new byte[soapSize];
    	// With a count of zero, mAttachments stays null rather than an empty array.
    	if (attachCount > 0)
    		mAttachments = new byte[attachCount][];
    }
    
	public byte[] getSoapBytes() {
	    return mSoapBytes;
	}
    
	public byte[][] getAttachments() {
	    return mAttachments;
	}

}
