/*
 * Static string helpers for backend message data. They provide null and empty checks, delimiter
 * tokenizers over bytes or chars, a tagged record builder that uses control-character delimiters,
 * a converter that renders those delimiters as printable marks, and masking of card number and CID
 * fields inside CCDREQ segments before logging. All the tokenizers follow one rule: a trailing
 * delimiter adds no empty last token, but a leading delimiter or two adjacent ones add "". The
 * only state kept is the logger used when masking fails.
 */
package com.cynorix.webservices.toolkit.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class StringUtilities {
	 protected static Logger log = LogManager.getLogger( StringUtilities.class );
	/**
	 * The ASCII GS, FS and RS control characters: toSSCString writes the first two, and
	 * convertDeltamaticDelimitors maps them to ',', '|' and ']'.
	 */
	public static final String FIELD_DELIMITER = "\u001d";
	public static final String RECORD_DELIMITER = "\u001c";
	public static final String BLOCK_DELIMITER = "\u001e";
	
	public static final String IPS2 = "IPS2";
	public static final String IPTMSG = "IPTMSG";

	public static boolean isNullOrEmpty(String p_str) {
		return ((p_str == null) || (p_str.length() == 0));
	}

	/**
	 * Whitespace-only text counts as empty here, but not in isNullOrEmpty or isNotNullNotEmpty.
	 */
	public static boolean isNullOrEmptyAfterTrim(String p_str) {
		return ((p_str == null) || (p_str.trim().length() == 0));
	}

	public static boolean isNotNullNotEmpty(String p_str) {
		return ((p_str != null) && !p_str.equals(""));
	}

	/**
	 * A null input gives ""; \s+ removes spaces, tabs and line breaks anywhere in the string.
	 */
	public static String removeWhiteSpaces(String p_str) {
		return (p_str == null) ? "" : p_str.replaceAll("\\s+", "");
	}

	public static String buildString(String[] p_strings) {
		StringBuffer sb = new StringBuffer();
		for (String element : p_strings) {
			sb.append(element);
		}
		return sb.toString();
	}

	/**
	 * Sorts the caller's array in place, then joins the values with no separator, so {3, 1, 2}
	 * becomes "123". A null or empty array gives "0".
	 */
	public static String toAscendingOrderString(int[] p_intData) {
		if ((p_intData == null) || (p_intData.length < 1)) {
			return "0";
		}

		Arrays.sort(p_intData);
		StringBuffer buffer = new StringBuffer(p_intData.length);

		for (int i : p_intData) {
			buffer.append(i);
		}
		return buffer.toString().trim();
	}
	
	/**
	 * Writes the tag, then each value preceded by FIELD_DELIMITER, then one RECORD_DELIMITER, so
	 * tag X with {a, b} gives X, GS, a, GS, b, FS.
	 */
	public static String toSSCString(String p_strTag, String[] p_astrData)
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append(p_strTag);

		for (String data : p_astrData) {
			buffer.append(StringUtilities.FIELD_DELIMITER).append(data);
		}
		
		buffer.append(StringUtilities.RECORD_DELIMITER);
		return buffer.toString();
	}


	/**
	 * Each byte is cast straight to a char without any charset decoding, so bytes 0x80 and above
	 * become chars U+FF80 to U+FFFF. Unlike the String version, tokens are not trimmed.
	 */
	public static Object[] tokenize(byte[] p_abData, byte p_byToken) {
		ArrayList<String> alElements = new ArrayList<String>(15);
		StringBuffer buffer = new StringBuffer(50);

		for (byte byData : p_abData) {
			if (byData == p_byToken) {
				alElements.add(buffer.toString());
				buffer.setLength(0);
			} else {
				buffer.append((char) byData);
			}
		}
		if (buffer.length() > 0) {
			alElements.add(buffer.toString());
		}
		return alElements.toArray();
	}

	/**
	 * Trims each token, so " a , b" split on ',' gives "a" and "b".
	 */
	public static Object[] tokenize(String p_strData, char chToken) {
		ArrayList<String> alElements = new ArrayList<String>(15);
		StringBuffer buffer = new StringBuffer(50);

		for (char chData : p_strData.toCharArray()) {
			if (chData == chToken) {
				alElements.add(buffer.toString().trim());
				buffer.setLength(0);
			} else {
				buffer.append(chData);
			}
		}
		if (buffer.length() > 0) {
			alElements.add(buffer.toString().trim());
		}
		return alElements.toArray();
	}

	/**
	 * Codes 28 to 31 become '|', ',', ']' and '%', and CR becomes a newline. Any other char
	 * outside 32 to 126, including LF and tab, gets a {0x..} hex marker followed by the raw char.
	 * The warning prefix is inserted once, at index 0.
	 */
	public static String convertDeltamaticDelimitors(String p_strData) {
		StringBuffer buffer = new StringBuffer();
		for (char ch : p_strData.toCharArray()) {
			if (ch == 28) {
				ch = '|';
			} else if (ch == 29) {
				ch = ',';
			} else if (ch == 30) {
				ch = ']';
			} else if (ch == 31) {
				ch = '%';
			} else if (ch == 13) {
				ch = '\n';
			} else if ((ch < 32) || (ch > 126)) {
				if (buffer.indexOf("**Warning**") == -1) {
					buffer.insert(0, "**Warning** Data contains unknown binary characters!");
				}
				buffer.append("{0x" + Integer.toHexString(ch) + "}");
			}
			buffer.append(ch);
		}
		return buffer.toString();
	}

	/**
	 * Tokenizes data based on the token argument, ignoring quoted data NOTE:
	 * this method trims the data before it is added to the array list
	 * 
	 * @param p_strData
	 *            the data to tokenize
	 * @param chToken
	 *            the token to use
	 */
	public static Object[] tokenizeIgnoreStrings(String p_strData, char chToken) {
		char[] achData = p_strData.toCharArray();
		ArrayList<String> alElements = new ArrayList<String>(15);
		StringBuffer buffer = new StringBuffer(50);
		boolean bIgnoring = false;

		for (int i = 0; i < achData.length; i++) {
			// A quote toggles bIgnoring and is kept in the token, so a,"b,c",d gives the tokens a,
			// "b,c" and d.
			if (achData[i] == chToken && !bIgnoring) {
				alElements.add(buffer.toString().trim());
				buffer.setLength(0);
			} else if (achData[i] == '\"') {
				bIgnoring = !bIgnoring;
				buffer.append(achData[i]);
			} else {
				buffer.append(achData[i]);
			}
		}
		if (buffer.length() > 0) {
			alElements.add(buffer.toString().trim());
		}
		return alElements.toArray();
	}

	/**
	 * Tokenizes data based on the token argument, does not trim the data
	 * 
	 * @param p_strData
	 *            the data to tokenize
	 * @param chToken
	 *            the token to use
	 */
	public static Object[] tokenizeWithoutTrim(String p_strData, char chToken) {
		char[] achData = p_strData.toCharArray();
		ArrayList<String> alElements = new ArrayList<String>(15);
		StringBuffer buffer = new StringBuffer(50);

		for (int i = 0; i < achData.length; i++) {
			if (achData[i] == chToken) {
				alElements.add(buffer.toString());
				buffer.setLength(0);
			} else {
				buffer.append(achData[i]);
			}
		}
		if (buffer.length() > 0) {
			alElements.add(buffer.toString());
		}
		return alElements.toArray();
	}
	
	/** Masks Credit Card Information from incoming request and such that it does not show up in any of the logs
	 * @param p_str - unmasked input string (most likley the request data)
	 * @return maskedString - masked output string 
	 */
	public static String maskCreditCardData(String p_str) {
		if (p_str == null) {
			return null;
		}
		return maskCreditCardDataFromCCDREQ(p_str);
	}
	
	/** Masks what is between the "CCDREQ" and "|"(vertical bar)  
	 * @param p_str - unmasked input string (most likley the request data)
	 * @return maskedString - masked output string 
	 */
	public static String maskCreditCardDataFromCCDREQ(String p_str) {
		try {
			if (p_str == null) {
				return null;
			}
			
			// Input without "|CCDREQ," is returned unchanged. Once one such segment exists, the
			// scan below matches every bare "CCDREQ".
			if (p_str.indexOf("|CCDREQ,") == -1) {
				return p_str;
			}

			String strNextCCDREQ = p_str;
			String strFromCCDREQ = null;
			String strCCDREQ = null;
			ArrayList<String> listCCDREQ = new ArrayList<String>();

			// Collects each segment from CCDREQ up to, but not including, the next '|', then
			// resumes 6 chars, the length of "CCDREQ", past its start. An occurrence with no later
			// '|' ends the scan and stays unmasked.
			while (strNextCCDREQ.indexOf("CCDREQ") != -1) {
				int iCCDLocation = strNextCCDREQ.indexOf("CCDREQ");
				strFromCCDREQ = strNextCCDREQ.substring(iCCDLocation);
				if (strFromCCDREQ.indexOf("|") != -1) {
					strCCDREQ = strFromCCDREQ.substring(0,strFromCCDREQ.indexOf("|"));
					listCCDREQ.add(strCCDREQ);
					strNextCCDREQ = strNextCCDREQ.substring(iCCDLocation+6);
					strFromCCDREQ = null;
				} else {
					break;
				}

			}

			for (int i = 0 ; i < listCCDREQ.size() ; i++) {
				String strCcdInfo = listCCDREQ.get(i).toString();
				// Tokens are trimmed. Index 1 is treated as the card number and index 6 as the
				// CID.
				Object[] aobjCCData = tokenize(strCcdInfo, ',');
				if (aobjCCData != null) {
					if (aobjCCData.length > 1 && aobjCCData[1] != null) {
						String strCCNumber = aobjCCData[1].toString();
						// A value of 14 or more chars keeps only its last four, so
						// 4111111111111111 becomes XXXXXXXXXXX1111. Exactly 11 X's are written
						// whatever the length.
						if (strCCNumber.length() >= 14) {
							strCCNumber = strCCNumber.replaceFirst(strCCNumber.substring(0, strCCNumber.length() - 4), "XXXXXXXXXXX");
							aobjCCData[1] = strCCNumber;
						}
					}
					if (aobjCCData.length > 6 && aobjCCData[6] != null) {
						String strCid = aobjCCData[6].toString();
						// A CID of 3 or more chars becomes XXXX regardless of its length.
						if (strCid.length() >= 3) {
							strCid = strCid.replaceFirst(strCid,"XXXX");
							aobjCCData[6] = strCid;
						}
					}
					// Rejoins the fields with commas. Because tokens were trimmed and tokenize
					// drops a trailing empty field, the masked text can differ from the original
					// in spacing.
					StringBuffer strbuf = new StringBuffer(aobjCCData[0].toString());
					for (int j = 1; j < aobjCCData.length; j++) {
						strbuf.append(",").append(aobjCCData[j]);
					}

					// the segment is literal data, not a pattern
					p_str = p_str.replaceFirst(Pattern.quote(strCcdInfo), Matcher.quoteReplacement(strbuf.toString()));
				}
			}
		} catch (Exception ex) {
             // p_str keeps the replacements made before the failure and is returned as it stands,
             // so masking can be partial.
             log.error("Exception in StringUtilities.maskCreditCardDataFromCCDREQ()",ex);
		}
		return p_str;
	}
}
