/*
 * Connects a request container to the TPF backend through a middleware messaging service and sends
 * its request. openSession picks one of three services: a conversational TPF service when WSINE
 * sessioning is on or a session id is present, an OSS service for OSS request types, and otherwise
 * a plain TPF service. It then registers this object as monitor handler and wraps the service in a
 * TransportSession. sendRequest validates the container and, for SSC, SMP and SSC_UPL2 requests,
 * splices in stamping records built by reflection from the client request. It also prefixes the
 * stored application id for types in the SSC-to-SMP range, then stores the raw reply bytes in the
 * container. The service, monitor id, session and application id are instance state, so calls on
 * one instance must run in the order open, send, close.
 */
package com.cynorix.webservices.toolkit.transport;

import com.cynorix.mw.beans.BeanFactory;
import com.cynorix.mw.exceptions.AnyException;
import com.cynorix.mw.messaging.ConvService;
import com.cynorix.mw.messaging.DataException;
import com.cynorix.mw.messaging.DataProblem;
import com.cynorix.mw.messaging.Handler;
import com.cynorix.mw.messaging.Message;
import com.cynorix.mw.messaging.Service;
import com.cynorix.mw.messaging.tpfimpl.MonitorMessage;
import com.cynorix.webservices.toolkit.common.CcpContainer;
import com.cynorix.webservices.toolkit.common.RequestInfo;
import com.cynorix.webservices.toolkit.common.StringUtilities;
import com.cynorix.webservices.toolkit.common.TpfBackendRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TpfDataSource extends ABackendTransport implements Handler
{
	/**
	 * openSession creates at most one of these three services, and closeSession tests them in this
	 * order to pick the one whose monitor it stops.
	 */
	protected ConvService							m_ConvService	= null;
	protected Service								m_Service		= null;
	protected Service								m_OssService	= null;
	private boolean									m_isExternalVendor = false;
	private String 									applicationId = null;
	/**
	 * Holds the first six characters of a connection-up monitor message; it stays empty until such
	 * a message arrives.
	 */
	private String 									Wsine			= "";
	private Logger                  log             = LogManager.getLogger(TpfDataSource.class);
	protected TransportSession						mSession		= null;
	/**
	 * The value -1 means no monitor was started; closeSession stops a monitor only when the id is
	 * positive.
	 */
	private int 									iMonitorId = -1; 
	/**
	 * Getters called reflectively on the user authorization data; a blank result from any of them
	 * is a required-field error.
	 */
	protected static final String[] REQUSERMETHODS = {"getSecurityId", "getAgentCityCode", "getRoleIndicator"};
	/**
	 * Only index 0 is used, and its value fills the third optional slot of the STPAAA record.
	 */
	protected static final String[] OPTUSERMETHODS = {"getConxCarrierCode"};
	/**
	 * Each non-blank printer address becomes its own CASSPR record, appended in this order.
	 */
	protected static final String[] PTRMETHODS = {"getATBPrinterAddress", "getBoardingCardPrinterAddress", "getBagPrinterAddress", "getAdminPrinterAddress"};

	public TpfDataSource()
	{
	}

	protected TpfDataSource(Logger parentLogger)
	{
		log = parentLogger;
	}

	@Override
	public void openSession(CcpContainer p_ccpContainer) throws TransportException, DataException
	{
		boolean isOssRequest = false;
		TpfBackendRequest berequest = p_ccpContainer.getTpfBackendRequest();
		// A null backend request is treated as a non-OSS request.
		if (berequest != null && (berequest.getRequestType() == TpfBackendRequest.OSS_ALC  || berequest.getRequestType() == TpfBackendRequest.OSS_SSC)) {
			isOssRequest = true;
		}
		RequestInfo requestInfo = p_ccpContainer.getRequestInfo();
		if (requestInfo != null) {
			// Kept for sendRequest, which prefixes it onto SSC-range requests; it is upper-cased
			// only when non-empty.
			applicationId = requestInfo.getApplicationId();
			if (StringUtilities.isNullOrEmpty(applicationId) == false) {
				applicationId = applicationId.toUpperCase();
			}
			// RuntimeExceptions from creating, starting or wrapping the service are reported as a
			// FATAL TransportException.
			try {
				// Conversational session when WSINE sessioning is used or a session id is given
				if (p_ccpContainer.isUseWsineSessioning() == true || StringUtilities.isNullOrEmpty(requestInfo.getSessionId()) == false) {
					m_ConvService = (ConvService) BeanFactory.create("Service", "tpf");
					// Registering this object as handler routes monitor events to handle, which
					// records the WSINE on connection up.
					iMonitorId = m_ConvService.startMonitor("MONITOR", this);
					mSession = new WServerConvSession();
					mSession.init(m_ConvService, p_ccpContainer);
				} else {
					if (isOssRequest) {
						m_OssService = (Service) BeanFactory.create("Service", "oss");
						iMonitorId = m_OssService.startMonitor("MONITOR", this);
						mSession = new WServerTransportSession();
						mSession.init(m_OssService, p_ccpContainer);
					} else {
						m_Service = (Service) BeanFactory.create("Service", "tpf");
						iMonitorId = m_Service.startMonitor("MONITOR", this);
						mSession = new WServerTransportSession();
						mSession.init(m_Service, p_ccpContainer);
					}
				}

			} catch (RuntimeException e) {
				log.error("TpfDataSource.openSession() :: RuntimeException occurred while creating the Service from BeanFactory" + e.toString());
				throw new TransportException("TpfDataSource.openSession() :: RuntimeException occurred while creating the Service from BeanFactory  " + e.toString(), TransportException.FATAL);
			}			
		} else {
			log.error("TpfDataSource.openSession() :: RequestInfo cannot be Null");
			throw new TransportException("TpfDataSource.openSession() :: RequestInfo cannot be Null", TransportException.INVALID_REQUEST);
		}
	}

	@Override
	public CcpContainer sendRequest(CcpContainer p_ccpContainer) throws TransportException
	{
		// These checks run in order before any request state is touched, and each failure raises
		// INVALID_REQUEST.
		if (p_ccpContainer == null)
		{
			throw new TransportException("TpfDataSource.sendRequest() :: CcpContainer is Null", TransportException.INVALID_REQUEST);
		}
		if (p_ccpContainer.getRequestInfo() == null)
		{
			throw new TransportException("TpfDataSource.sendRequest() :: RequestInfo is Null", TransportException.INVALID_REQUEST);
		}
		// This checks the container's application id, but the prefix added below comes from the
		// copy that openSession stored.
		if (StringUtilities.isNullOrEmpty(p_ccpContainer.getRequestInfo().getApplicationId()) == true)
		{
			throw new TransportException("TpfDataSource.sendRequest() :: ApplicationId cannot be Null", TransportException.INVALID_REQUEST);			
		}
		if (p_ccpContainer.getTpfBackendRequest() == null)
		{
			throw new TransportException("TpfDataSource.sendRequest() :: TpfBackendRequest is Null", TransportException.INVALID_REQUEST);
		}
		TpfBackendRequest tpfBackendRequest = p_ccpContainer.getTpfBackendRequest();
		if ((tpfBackendRequest.getRequestType() == TpfBackendRequest.SSC
				|| tpfBackendRequest.getRequestType() == TpfBackendRequest.SMP
				|| tpfBackendRequest.getRequestType() == TpfBackendRequest.SSC_UPL2) && tpfBackendRequest.getRequest() != null) {
			// Stamping rewrites the request string, so it must run before the request is read; a
			// null request is refused below.
			insertStampingLRecs(p_ccpContainer);
		}
		String strBackendRequest = tpfBackendRequest.getRequest();
		if (StringUtilities.isNullOrEmpty(strBackendRequest) == true)
		{
			throw new TransportException("TpfDataSource.sendRequest() :: Request String cannot be Null/Empty", TransportException.INVALID_REQUEST);
		}
		int iTpfBackendRequestType = tpfBackendRequest.getRequestType();
		// Example: with a stored application id of "ABC" and a request of "XYZ", the string sent
		// is "ABCXYZ", and the container's request is updated to match.
		if (iTpfBackendRequestType >= TpfBackendRequest.SSC && iTpfBackendRequestType <= TpfBackendRequest.SMP) {
			strBackendRequest = applicationId + strBackendRequest;
			tpfBackendRequest.setRequest(strBackendRequest);
		}

		// mSession comes from openSession; the reply bytes are stored unparsed for later steps to
		// decode.
		byte[] abyteResponse = mSession.sendRequest(p_ccpContainer, strBackendRequest, iTpfBackendRequestType, m_isExternalVendor);

		p_ccpContainer.setRawBackendData(abyteResponse);
		return p_ccpContainer;
	}

	@Override
	public void closeSession() throws Exception
	{
		try {
			// Failures while stopping the monitor are only logged, so the session below is still
			// ended.
			if (iMonitorId > 0) {
				if (m_ConvService != null)
					m_ConvService.stopMonitor(iMonitorId);
				else if (m_OssService != null)
					m_OssService.stopMonitor(iMonitorId);
				else 
				m_Service.stopMonitor(iMonitorId);
			}
		} catch (Exception ex) {
			log.error("Exception during stopMonitor " , ex);
		}
		// Nulling the session makes a second closeSession call skip end().
		if (mSession != null)
		{
			mSession.end();
			mSession = null;
		}

	}

	/**
	 * Only messages whose reply name is MONITOR are handled; all others are ignored.
	 */
	public void handle(Message msg, Service svc, String name, String replyName)
	{
		if (replyName.equals("MONITOR"))
		{
			handleMonitor(msg, svc);
			return;
		}
	}

	/**
	 * Any event code other than CONNECTION_UP is treated as a connection going down.
	 */
	void handleMonitor(Message msg, Service svc)
	{
		MonitorMessage mmsg = new MonitorMessage(msg);
		if (mmsg.eventCode == MonitorMessage.CONNECTION_UP)
		{
			connectionUp(mmsg.toString());
		} else
		{
			connectionDown(mmsg.toString());
		}
	}

	public void onTimeout(String message, double timeout)
	{
		log.error("Error: " + message);
	}

	public void onError(String message, AnyException e)
	{
		log.error("Error: " + message);
	}

	void connectionUp(String str)
	{
		// Requires monitor text of at least six characters; shorter text makes substring throw
		// StringIndexOutOfBoundsException.
		Wsine = str.substring(0, 6);
		if (log.isInfoEnabled()) {
			log.info("Tpf Connection Came Up: Transport WSINE " + Wsine);
		}
	}

	private void connectionDown(String str)
	{
		if (log.isDebugEnabled()) {
			log.debug("Tpf  Connection Went Down");
		}
	}

	public String getWsine()
	{
		return Wsine;
	}

	/**
	 * Builds an STPAAA user record and optional CASSPR printer records from the client request's
	 * stamping info via reflection, then inserts them into the backend request string. If the
	 * stamping info or user data cannot be reached or is null, the method returns and the request
	 * is left unchanged.
	 */
	private void insertStampingLRecs(CcpContainer p_ccp) throws DataException {
		// Slots start as empty strings, so absent values are appended as empty fields.
		String[] requservalues = {"", "", ""};
		String[] optuservalues = {"", "", ""};
		String[] ptrvalues = {"","","",""};
		boolean isSetUserAuth = true;
		StringBuffer sb = null;
		Object objStampingInfo = null;
		Object objUserAuthData = null;
		Method method = null;
		Object objRequest = p_ccp.getClientRequest();
		if (log.isInfoEnabled()) {
			log.info("TpfDataSource.InsertStampinLRecs");
		}
		try {
			method = objRequest.getClass().getMethod("getStampingInfo");
			objStampingInfo = method.invoke(objRequest);
			method = objStampingInfo.getClass().getMethod("getUserAuthorizationData");
			objUserAuthData = method.invoke(objStampingInfo);
		} catch (Exception e) {
			// Any failure reaching the stamping data, including a null client request, skips
			// stamping entirely.
			return;
		}
		if (objStampingInfo != null && objUserAuthData != null) {
			Vector<DataProblem> vect = new Vector<DataProblem>();
			try {
				for (int i =0; i < REQUSERMETHODS.length;i++) {
					method = objUserAuthData.getClass().getMethod(REQUSERMETHODS[i]);
					requservalues[i] = (String)method.invoke(objUserAuthData);
					if (StringUtilities.isNullOrEmptyAfterTrim(requservalues[i]) == true) {
						vect.add(new DataProblem("TpfDataSource", REQUSERMETHODS[i].substring(3) + " - required"));
						isSetUserAuth = false;
					}
					try {
						// The optional lookup runs only on the first pass because OPTUSERMETHODS
						// has one entry, and its value lands in slot 2.
						if (i == 0) {
							method = objUserAuthData.getClass().getMethod(OPTUSERMETHODS[i]);
							optuservalues[i+2] = (String)method.invoke(objUserAuthData);
							if (optuservalues[i+2] == null) {
								optuservalues[i+2] = "";
							}
						} 
					} catch (Exception e) {//Field can be optional
					}
				}
				// All blank required fields are collected before the throw, so the DataException
				// reports each one, e.g. getSecurityId becomes "SecurityId - required".
				if (vect.size() > 0 || isSetUserAuth == false) {
					throw new DataException("TpfDataSource: Invalid Stamping Request"	, vect);					
				}
				if (isSetUserAuth == true) {
					// Record layout: STPAAA, security id, city code, super duty code or empty,
					// empty, connection carrier code, role indicator, with FIELD_DELIMITER between
					// fields and RECORD_DELIMITER at the end.
					sb = new StringBuffer("STPAAA").append(StringUtilities.FIELD_DELIMITER);
					sb.append(requservalues[0]).append(StringUtilities.FIELD_DELIMITER);
					sb.append(requservalues[1]).append(StringUtilities.FIELD_DELIMITER);
					if (!StringUtilities.isNullOrEmptyAfterTrim(p_ccp.getSuperDutyCode())) {
						optuservalues[0] = p_ccp.getSuperDutyCode();
					}
					sb.append(optuservalues[0]).append(StringUtilities.FIELD_DELIMITER);
					sb.append(optuservalues[1]).append(StringUtilities.FIELD_DELIMITER);
					sb.append(optuservalues[2]).append(StringUtilities.FIELD_DELIMITER);
					sb.append(requservalues[2]).append(StringUtilities.RECORD_DELIMITER);
				}

			} catch (NoSuchMethodException e) {
				// A reflection failure on a required getter abandons stamping without raising an
				// error.
				return;
			} catch (InvocationTargetException e) {
				return;
			} catch (IllegalAccessException e) {
				return;
			}
			try {
				// Printer data is optional: a failure to find or call its getters is ignored, and
				// only the user record is inserted.
				method = objStampingInfo.getClass().getMethod("getPrinterAuthorizationData");
				Object objPrinterData = method.invoke(objStampingInfo);
				for (int i=0; i < PTRMETHODS.length && objPrinterData != null; i++) {
					try {
						method = objPrinterData.getClass().getMethod(PTRMETHODS[i]);
						ptrvalues[i] = (String)method.invoke(objPrinterData);
					} 
					catch (Exception e) {//Field is Optional
					}
				}
			} catch (NoSuchMethodException e) {
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException e) {
			} catch (DataException de) {
				throw de;
			}
			if (isSetUserAuth == true) {
				for (int i=0; i < ptrvalues.length;i++) {
					if (StringUtilities.isNullOrEmptyAfterTrim(ptrvalues[i]) == false) {
						sb.append("CASSPR").append(StringUtilities.FIELD_DELIMITER);
						sb.append(ptrvalues[i]).append(StringUtilities.RECORD_DELIMITER);
					}
				}
				TpfBackendRequest bereq = p_ccp.getTpfBackendRequest();
				StringBuffer request = new StringBuffer(bereq.getRequest());
				if (log.isDebugEnabled()) {
					log.info("Service Req: " + request.toString());
				}
				// The records go after the first record delimiter. Otherwise they go just before
				// the first block delimiter, with a record delimiter prefixed; if neither
				// delimiter exists, the request is rejected. Example: HDR + RD + BODY becomes HDR
				// + RD + stamping records + BODY.
				if (request.indexOf(StringUtilities.RECORD_DELIMITER) != -1) {
					request.insert(request.indexOf(StringUtilities.RECORD_DELIMITER) + 1, sb.toString());

				} else if (request.indexOf(StringUtilities.BLOCK_DELIMITER) != -1) {
					sb.insert(0, StringUtilities.RECORD_DELIMITER);
					request.insert(request.indexOf(StringUtilities.BLOCK_DELIMITER),  sb.toString());
				} else if (request.indexOf(StringUtilities.RECORD_DELIMITER) == -1 && request.indexOf(StringUtilities.BLOCK_DELIMITER) == -1) {
					vect.add(new DataProblem("TpfDataSource", "Malformed SSC request string"));
					throw new DataException("TpfDataSource: Invalid Stamping Request", vect); 
				}
				bereq.setRequest(request.toString());	
			}
		}
	}
}

// End of File
