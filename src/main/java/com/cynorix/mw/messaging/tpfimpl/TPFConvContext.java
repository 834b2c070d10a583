package com.cynorix.mw.messaging.tpfimpl;

import com.cynorix.mw.messaging.ConvContext;
import com.cynorix.mw.messaging.ConvKey;
import com.cynorix.mw.messaging.InvalidConversationException;
import com.cynorix.mw.messaging.Message;
import com.cynorix.mw.messaging.ServiceException;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * TPFConvContext holds the TPF specific implementation data for an TPF
 * conversation context - it is returned by the TPFConvService implementation.
 * 
 * This class is for internal framework use when implementing/using the TPF conversational 
 * messaging service interface.
 * 
 */
public class TPFConvContext implements ConvContext {

	byte lineGroup;
	byte applId;
	byte[] serialNum = new byte[2];
	byte[] executionWsine = new byte[3];
	ConvKey key;
	boolean isValid;
	String errorStr;
	String diagStr = "NOCONV";
	
	/**
	 * A null key is replaced by an empty ConvKey, so putSegment, getInitString and getCloseString
	 * never need a null check.
	 */
	protected TPFConvContext (ConvKey key) {
		this.key = key;
		if (this.key == null) this.key = new ConvKey();
	}
	
	// Sets line group, applId, serialNum, and execution wsine from a message
	// Determines if context is valid; on failure errorStr holds the server message
	protected void setContextData(Message msg) {
		// The context becomes valid only when the reply has V6/V7/V8 = 0x3a/0x01/0x01 and its text
		// is "session open" in any letter case. Any other reply leaves isValid false and errorStr
		// set to the reply text.
		VecFullMessage m = new VecFullMessage(msg, true);
		if (m.V6 == 0x3a && m.V7 == 0x01 && m.V8 == 0x01 
				&& m.toString().toLowerCase().equals("session open")) {
			lineGroup = m.sec3_V0;
			applId = m.sec3_V5;
			executionWsine[0] = m.sec3_VA;
			executionWsine[1] = m.sec3_VB;
			executionWsine[2] = m.sec3_VC;
			serialNum[0] = m.sec3_V9;
			serialNum[1] = m.sec3_VD;
			diagStr = Diag.toHexString(executionWsine) + "." + Diag.toHexString(serialNum);
			isValid = true;
		}
		else {
			errorStr = m.toString();	// apl error string
			isValid = false;
		}
	}
		
	// Populate conversational context using values in context string
	// Valid names: lineGroup, serialNum, executionWsine, applId, c:<name>=<value>
	protected void setContextData(String contextStr) {
		// Pairs are split on commas or spaces, and each must be exactly name=value, for example
		// "lineGroup=1A,applId=05,serialNum=0001,executionWsine=0A0B0C". A value that itself
		// contains '=' splits into three tokens and is rejected.
		String errMsg = "TPFConvContext::Invalid context string: " + contextStr;
		StringTokenizer st = new StringTokenizer(contextStr, ", ");
		String segName;
		String segData;
		if (st.countTokens() == 0) throw new ServiceException(errMsg);
		while (st.hasMoreTokens()) {
			StringTokenizer segTok = new StringTokenizer(st.nextToken(), "=");
			if (segTok.countTokens() != 2) throw new ServiceException(errMsg);
			segName = segTok.nextToken();
			segData = segTok.nextToken();
			// Every parse failure, including a bad hex digit or an unknown name, is rethrown as
			// the same errMsg. The (byte) cast keeps only the low 8 bits, so "1FF" (511) is stored
			// as 0xFF.
			try {
				if (segName.equals("lineGroup"))
					lineGroup = (byte) Integer.parseInt(segData, 16);
				else 
				if (segName.equals("applId"))
					applId = (byte) Integer.parseInt(segData, 16);
				else
				if (segName.equals("serialNum"))
					serialNum = getHexBytes(segData);
				else
				if (segName.equals("executionWsine"))
					executionWsine = getHexBytes(segData);
				else
				if (segName.startsWith("c:") || segName.startsWith("C:"))
					key.putSegment(segName, segData);
				else
					throw new ServiceException(errMsg);
			}
			catch (Exception e) {
				throw new ServiceException(errMsg);
			}
		}
		
		// If required values not set, invalid context string
		if (lineGroup == 0 || applId == 0 || executionWsine.length < 3 || serialNum.length < 2 ||
			executionWsine[0] == 0 && executionWsine[1] == 0 && executionWsine[2] == 0) 
			throw new ServiceException(errMsg);

		// This check and getContextData index executionWsine[0..2] and serialNum[0..1], so a string
		// giving fewer than 6 and 4 hex digits for these fields is refused above.
		diagStr = Diag.toHexString(executionWsine) + "." + Diag.toHexString(serialNum);
		isValid = true;
	}

	// Return a cache retrieval string (for a session start)
	protected String getInitString() {
		// Each non-c: segment adds ",name:value", so a key with only c: segments gives "". CUID=S1
		// gives ",CUID:S1", which openSession places between "open session" and "+".
		String keyString = new String();
		String segName;
		String segData;
		for (Enumeration e = key.segmentNames(); e.hasMoreElements(); ) {
			segName = (String) e.nextElement();
			segData = key.getSegment(segName);

			// Add segment to key string
			// Any fields with a c: or C: prefix are not passed in session start string

			if (!segName.startsWith("c:") && !segName.startsWith("C:"))
				keyString = keyString + "," + segName + ":" + segData;
		}
		return keyString;		
	}

	// Return a cache stored string (for a session close)
	protected String getCloseString() {
		// Only c:/C: segments are used here, with the two-character prefix cut off. "c:PILA"=067
		// gives ",PILA:067", and the javadoc form "c: CUID" keeps its leading space as " CUID".
		String keyString = new String();
		String segName, segData;
		for (Enumeration e = key.segmentNames(); e.hasMoreElements(); ) {
			segName = (String) e.nextElement();
			segData = key.getSegment(segName);

			// Add segment to key string
			// Only fields with a c: or C: prefix are used in the session close string
			// The prefix is stripped in the session close string

			if (segName.startsWith("c:") || segName.startsWith("C:")) 
				keyString = keyString + "," + segName.substring(2) + ":" + segData;
		}
		return keyString;		
	}
			
	// Set conversational context items in outbound (non-session control) message
	protected void getContextData(VecFullMessage m) {
		// This writes into m rather than reading from it. It sets the section 3 identifiers and
		// prepends "#DR/<applId>.<lineGroup>/" to the data. Calling it twice on one message would
		// prepend the prefix twice.
		m.sec3_V0 = lineGroup;
		m.sec3_V5 = applId;
		m.sec3_VA = executionWsine[0];
		m.sec3_VB = executionWsine[1];
		m.sec3_VC = executionWsine[2];
		m.sec3_V9 = serialNum[0];
		m.sec3_VD = serialNum[1];
		String prefix = "#DR/" + Diag.toHexString(applId) + "." 
				+ Diag.toHexString(lineGroup) + "/";	
		byte[] msgData = new byte[prefix.length() + m.length()];
		// The copy uses prefix.length() as the byte count, which matches only while prefix stays
		// single-byte text.
		System.arraycopy(prefix.getBytes(), 0, msgData, 0, prefix.length());
		System.arraycopy(m.getData(), 0, msgData, prefix.length(), m.length());
		m.setData(msgData);
	}
	
	/**
	 * @see com.cynorix.mw.messaging.ConvContext#toString()
	 */
	public String toString() {
		// This is "NOCONV" until context data is set, and it keeps the last value after the
		// context is invalidated.
		return diagStr;
	}

	/**
	 * @see com.cynorix.mw.messaging.ConvContext#getContextString()
	 */
	public String getContextString() throws ServiceException {
		// The output uses the name=value form that setContextData(String) parses, but it leaves
		// out the key's c: segments.
		if (isValid) {
			return "lineGroup=" + Diag.toHexString(lineGroup) + "," +
						"applId=" + Diag.toHexString(applId) + "," +
						"serialNum=" + Diag.toHexString(serialNum) + "," +
						"executionWsine=" + Diag.toHexString(executionWsine);
		}
		else throw new InvalidConversationException();
	}
	
	// Returns a byte array representation of a string of ascii hex digits
	protected byte[] getHexBytes(String hexString) {
		// The array holds length/2 bytes, so a trailing odd digit is dropped: "0A0B0" gives {0x0A,
		// 0x0B}.
		byte[] bytes = new byte[hexString.length()/2];
		int i = 0;
		for (int j = 0; i < bytes.length; i++, j += 2) {
			bytes[i] = (byte) Integer.parseInt(hexString.substring(j, j + 2), 16);
		}
		return bytes;
	}
}
