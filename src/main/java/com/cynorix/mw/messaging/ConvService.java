/*
 * Adds conversation contexts to the transactional service: they are created from a key or context
 * string, made current, cleared or destroyed.
 */
package com.cynorix.mw.messaging;

public interface ConvService extends TxService {

		ConvContext createConvContext( ConvKey key) throws ServiceException;

		ConvContext createConvContext( String contextString) throws ServiceException;

		void setConvContext( ConvContext context) throws ServiceException;

		ConvContext getConvContext() throws ServiceException;

		ConvContext clearConvContext() throws ServiceException;

		void destroyConvContext( ConvContext convContext) throws ServiceException;

		/**
		 * Takes the context explicitly instead of using the current one.
		 */
		Message call(String destination, Message request, ConvContext context) throws ServiceException;

} // end of interface ConvService
