package com.cynorix.mw.messaging.tpfimpl;

/**
 * Interface to communicate with client about the connection to Wserver
 * 
 */
interface WsrvConnCallBack {
	/**
	 * Message received from Wserver
	 * 
	 * @param msg
	 *            message bytes, first byte is opcode
	 * @param msg_len
	 *            number of bytes in message
	 */
	void MessageReady(byte[] msg, int msg_len);

	/**
	 * Connection being established with Wserver
	 */
	void ConnectionCalling();

	/**
	 * Connection is up with Wserver
	 */
	void ConnectionUp(String Wsine);

	/**
	 * Connection is down with Wserver
	 * 
	 * @param reason
	 *            description why connection went down
	 */
	void ConnectionDown(String reason);
}
