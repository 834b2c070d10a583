package com.cynorix.mw.beans;

/**
 * For Managed Beans.
 * Any special methods to create a Managed Bean.
 */
public interface Status
{
	/**
	 * Checked by the managed holders at checkout to decide whether a bean may be handed out.
	 */
	public boolean isHealthy();
}
