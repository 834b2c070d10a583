/*
 * Holds one conversation's envelope bytes and a validity flag; the service replaces the envelope
 * after each call and clears the flag after logoff.
 */
package com.cynorix.mw.messaging.convbase;

import com.cynorix.mw.exceptions.FeatureNotSupportedException;
import com.cynorix.mw.messaging.ConvContext;

/**
*
* Provide an simple implementation of a conversational entity.
*
**/

public class ConvContextImpl implements ConvContext
{
	public boolean m_isValidFlg;
	public byte[] m_envelop;


	protected ConvContextImpl( byte[] envelop )
	{
		m_envelop = envelop;
		m_isValidFlg = true;
	}

	public String getContextString()
	{
		throw new FeatureNotSupportedException();
	}
}
