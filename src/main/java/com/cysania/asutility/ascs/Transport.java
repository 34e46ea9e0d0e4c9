package com.cysania.asutility.ascs;

/**
 * Abstract class - provides methods for main I/O operations
 */
abstract class Transport{
	/**
	 * Makes connection
	 * @param aFacilityString first connection parameter (host for sockets)
	 * @param aServiceString second connection parameter (port for sockets)
	 */
	public abstract void connect(String aFacilityString, String aServiceString) throws Exception;

	/**
	 * Sends SOAP MSG  with attachments
	 * @param compSoap
	 */
	public abstract void sendSOAP(CompoundSOAP compSoap) throws Exception;
     
	/**
	 * Sends SOAP MSG  without attachments
	 * @param SOAPMsg
	 */
	public abstract void sendSOAP(String SOAPMsg) throws Exception;

	/** 
	 * receive compound soap message
	 * */
	public abstract CompoundSOAP receiveSOAP() throws Exception;
	
	/**
	 * Closes connection
	 */
	public abstract void close() throws Exception;
	
	/** return busyTransferingData - true while a message has been sent and its answer not yet received */
	public abstract boolean isBusyTransferingData();

	/** return true if the connection is closed on client side*/
	public abstract boolean isSocketClosed();
}
