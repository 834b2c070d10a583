package com.cynorix.webservices.toolkit.requestfactory.requestgenerator;

import com.cynorix.webservices.toolkit.common.CcpContainer;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Base for request generators. The logger defaults to this class's own logger unless a parent
 * logger is passed in, and the WSINE name stays null unless given.
 */
abstract public class ARequestGenerator
{
	protected Logger log = LogManager.getLogger(ARequestGenerator.class);

	protected String	execWsineName	= null;

	/**
	 * Default Constructor
	 */
	public ARequestGenerator()
	{
	}

	/**
	 * Constructor for initializing the Logger from outside.
	 * @param parentLogger
	 */
	public ARequestGenerator(Logger parentLogger)
	{
		log = parentLogger;
	}

	/**
	 * Constructor for initializing the WSINE from outside.
	 * @param wsineName
	 */
	public ARequestGenerator(String wsineName)
	{
		this.execWsineName = wsineName;
	}

	public ARequestGenerator(Logger parentLogger, String execWsineName)
	{
		log = parentLogger;
		this.execWsineName = execWsineName;
	}

	/**
	 * Takes the request container and returns the container to use next; any failure is thrown as
	 * a checked Exception.
	 */
	abstract public CcpContainer process(CcpContainer p_ccpContainer) throws Exception;

}
