package com.cynorix.webservices.toolkit.controller;

import com.cynorix.mw.messaging.DataException;
import com.cynorix.webservices.toolkit.common.CcpContainer;
import com.cynorix.webservices.toolkit.common.DBConnectionInfo;
import com.cynorix.webservices.toolkit.common.DebugInfo;
import com.cynorix.webservices.toolkit.common.HostContextParams;
import com.cynorix.webservices.toolkit.common.RequestInfo;
import com.cynorix.webservices.toolkit.common.StringUtilities;
import com.cynorix.webservices.toolkit.common.Timer;
import com.cynorix.webservices.toolkit.parser.AParser;
import com.cynorix.webservices.toolkit.parser.ErrorException;
import com.cynorix.webservices.toolkit.parser.Parser;
import com.cynorix.webservices.toolkit.requestfactory.requestgenerator.ARequestGenerator;
import com.cynorix.webservices.toolkit.transport.Backend;
import com.cynorix.webservices.toolkit.transport.TpfDataSource;
import com.cynorix.webservices.toolkit.transport.TransportException;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Entry class for the web services.  Requests are routed through the
 * execute methods of this class.
 */
public class CcpController
{
  protected Logger log = LogManager.getLogger(CcpController.class);

  private RequestInfo requestInfo = null;

  public CcpController()
  {
    super();
  }

  /**
   * @param parentLogger Logger to use instead of the class logger.
   */
  public CcpController(Logger parentLogger)
  {
    log = parentLogger;
  }

  /**
   * This method calls the request generator, sends the request it creates
   * and then calls the parser.
   * 
   * @param p_container A CcpContainer to send to the execute
   * 
   * @return A CcpContainer populated with the parsed response.
   * @exception TransportException There was a problem
   *                      communicating with the datasource. 
   * @exception DataException There was a problem with one of the inputs.
   * @exception Exception There was a problem processing the request. 
   */
  protected CcpContainer request(CcpContainer p_container)
      throws  TransportException, DataException, Exception
  {
    Timer timerRequestFactory = new Timer("Time - Request Factory");
    p_container.addTimer(timerRequestFactory);
    timerRequestFactory.start();

    p_container = p_container.getRequestGenerator().process(p_container);

    timerRequestFactory.stop();

    Backend be = new Backend();
    try
    {
      Timer timerOpenSession = new Timer("Time - Controller:OpenSession");
      p_container.addTimer(timerOpenSession);
      timerOpenSession.start();
      //  Open a session with the backend service
      be.openSession(p_container);
      timerOpenSession.stop();

      Timer timerBackend = new Timer("Time - Data Source");
      p_container.addTimer(timerBackend);
      timerBackend.start();

      //  Send the request
      p_container = be.sendRequest(p_container);
      timerBackend.stop();
    }
    catch (TransportException te)
    {
      //  Just let this escape out of the controller
      throw te;
    }
    catch (DataException de)
    {
      throw de;
    }
    catch (Exception e)
    {
      throw new TransportException(e.getMessage(), TransportException.FATAL);
    }
    finally
    {
      Timer timerCloseSession = new Timer("Time - Controller:CloseSession");
      p_container.addTimer(timerCloseSession);
      timerCloseSession.start();

      //  Regardless of what happens, the controller will close its session
      be.closeSession(p_container);
      timerCloseSession.stop();
    }

    //  Now that the container has both the request and response, begin parsing
    Timer timerParser = new Timer("Time - Parser");
    p_container.addTimer(timerParser);
    timerParser.start();
    Parser p = new Parser();
    p_container = p.parse(p_container);
    timerParser.stop();
 
    be = null;
    p = null;

    return p_container;
  } 

  /**
   * Executes the request without configuration properties.
   */
  public Object execute(
                        ARequestGenerator requestingClass, 
                        Object reqObj,
                        Map responseDefinitionsMap) 
      throws ErrorException, TransportException, Exception
  {
    return execute(requestingClass, reqObj, null, responseDefinitionsMap);
  }

  /**
   * Executes the request with a separately supplied RequestInfo object.
   */
  public Object execute(
                        ARequestGenerator requestingClass, 
                        Object reqObj,
                        Object reqInfoObj,
                        Map responseDefinitionsMap) 
      throws ErrorException, TransportException, Exception
  {
    // Set requestInfo separately and then call main execute method
    setRequestInfo(generateRequestInfo(reqInfoObj));
    
    return execute(requestingClass, reqObj, null, responseDefinitionsMap);
  }

  /**
   * Executes the request with a separately supplied RequestInfo object and
   * configuration properties.
   */
  public Object execute(
                        ARequestGenerator requestingClass, 
                        Object reqObj,
                        Object reqInfoObj,
                        Map<String, String> props,
                        Map responseDefinitionsMap) 
      throws ErrorException, TransportException, Exception
  {
    // Set requestInfo separately and then call main execute method
    setRequestInfo(generateRequestInfo(reqInfoObj));
    
    return execute(requestingClass, reqObj, props, responseDefinitionsMap);
  }
  
  /**
   * Main execute method: builds the container, sends the request and
   * returns the client response.
   */
  public Object execute(
                        ARequestGenerator requestingClass, 
                        Object reqObj,
                        Map<String, String> props,
                        Map responseDefinitionsMap) 
      throws ErrorException, TransportException, Exception
  {

    
    /**
     * Use this timer to track the total service execution time.
     */
    Timer timerService = new Timer("Time - Service (Total)");
    timerService.start();  
    
    //  Initialize the container
    CcpContainer p_container = new CcpContainer();
    p_container.addTimer(timerService);
    String opName = requestingClass.getClass().getSimpleName();

    //  Save the handle to the instance of the request generator that called
    p_container.setRequestGenerator(requestingClass);
    p_container.setServiceName(opName);
    p_container.setM_mapProperties(props);
    
    //  Store the incoming request
    if(reqObj != null)
    {
      p_container.setClientRequest(reqObj);
    }
    else {
      log.error("CcpController.execute() :: Request object cannot be null ...");
      throw new TransportException("CcpController.execute() :: Request object passed is null. Please pass a valid Request and try again ...", TransportException.INVALID_REQUEST);
    }

    //  Populate the RequestInfo element in the request as an object
    if(requestInfo != null)
    {
      p_container.setRequestInfo(requestInfo);  
      // used for this call only; the next call reads its own request object
      requestInfo = null;
    } 
    else {
      try {
        Method method = reqObj.getClass().getMethod("getRequestInfo");
        Object objRequestInfo = method.invoke(reqObj);
        p_container.setRequestInfo(generateRequestInfo(objRequestInfo));
      }
      catch(NoSuchMethodException ex) {
        log.error("CcpController.execute() :: requestInfo object is not part of the request ... ", ex);
        throw new TransportException("CcpController.execute() :: Malformed Xml.  RequestInfo element not supplied ...", TransportException.INVALID_REQUEST);
      } catch(Exception ex) {
        log.error("CcpController.execute() :: exception populating requestInfo object ... ", ex);
        throw new TransportException("CcpController.execute() :: exception populating requestInfo object ...", TransportException.INVALID_REQUEST);
      }
    }

    //  Talk to the "old" backend to process deltamatic requests
    p_container.setDataSourceName(Backend.TPF);
  
    //  Set the response definition map into the container
    p_container.setTpfResponseRecordsMap(responseDefinitionsMap);

    //  Process the request
    try
    {
      //  Log the start of the request
      if (log.isDebugEnabled())
      {
        log.debug(opName + " - CcpController.execute() :: Processing New Request");
      }

      //  Send the request to the message generator
      p_container = request(p_container);
      
      //  Log the wsine
      if (log.isInfoEnabled())
      {
        TpfDataSource tpf = (TpfDataSource) p_container.getDataSource();
        
        log.warn(opName + " - CcpController.execute() ::  TransportWsine = " + tpf.getWsine());
      }
    }
    catch (ErrorException pe)
    {
      TpfDataSource tpf = (TpfDataSource) p_container.getDataSource();

      log.error(opName + " - CcpController.execute():: TransportWsine = " + tpf.getWsine() +
              ", TpfRequest = " + StringUtilities.maskCreditCardData(
                      AParser.removeSpecialCharacters(
                              p_container.getTpfBackendRequest().getRequest())) +
              ", TpfError=" + AParser.removeSpecialCharacters(
                      pe.getTpfError().getDescription()));

      throw pe;
    }
    finally
    {
      //  Check to see if the debug properties were set, add them if they were
      populateDebugInfo(p_container);
      log.warn(opName + " - CcpController.execute() :: TimeTaken " +
              p_container.getElapsedTimes());
    }

    timerService.stop();

    return p_container.getClientResponse();
  }
  
  /**
   * Creates a local instance of RequestInfo from an object sent in from the 
   * client. It assumes that this object structure matches the RequestInfo 
   * object structure. Method assigns the setter values to the local RequesInfo
   * object from the getter values from the object passed in.
   * @param objRequestInfo
   * @return
   * @throws TransportException 
   */

  private RequestInfo generateRequestInfo(Object objRequestInfo)
      throws TransportException
  {
    //  If the object is already populated, just assign and exit
    if(objRequestInfo != null && objRequestInfo instanceof RequestInfo)
    {
      return (RequestInfo) objRequestInfo;
    }
    
    RequestInfo newRequestInfo = null;
    
    
    try
    {
        newRequestInfo = new RequestInfo();
        
        //  Get all the methods for the local objects fields/properties
        Method[] methods = newRequestInfo.getClass().getMethods();
        
        //  Loop through each method of the local object.
        for (Method method : methods)
        {
          try
          {
            String strSettingName = method.getName();
            
            //  We are looking for the setters....
            if (strSettingName.indexOf("set") != -1)
            {
              
              //  Flip to the "get" and get the return object of the getter 
              String strGetterName = "get" + strSettingName.substring(3);
              if(strGetterName.equals("getHostContextParams"))
              {
                Method methodGetHostContextParams = objRequestInfo.getClass().getMethod("getHostContextParams");
                if(methodGetHostContextParams != null) {
                  
                  Object objHostContextParams = methodGetHostContextParams.invoke(objRequestInfo);
                  if(objHostContextParams != null) {
                    newRequestInfo.setHostContextParams(new HostContextParams());
                    
                    Method[] hcMethods = newRequestInfo.getHostContextParams().getClass().getDeclaredMethods();
                    for(Method hcm : hcMethods) {
                      String strhcSettingName = hcm.getName();
                      if (strhcSettingName.startsWith("set")) {
                        String strhcGetterName = "get" + strhcSettingName.substring(3);
                        Method methodhcGetter = objHostContextParams.getClass().getMethod(strhcGetterName);
                        Object hcobj = methodhcGetter.invoke(objHostContextParams);
                        hcm.invoke(newRequestInfo.getHostContextParams(), hcobj);
                        
                      }
                    } //end of for loop
                  } //end of if conditional for objHostContextParams
                } //end of if conditional for methodHostContextParams
              } //end of HostContextParams handling
              else if(strGetterName.equals("getDBConnectionInfo"))
              {
                Method methodGetDBConnectionInfo = objRequestInfo.getClass().getMethod("getDBConnectionInfo");
                if(methodGetDBConnectionInfo != null) {
                  
                  Object objDBConnectionInfo = methodGetDBConnectionInfo.invoke(objRequestInfo);
                  if(objDBConnectionInfo != null) {
                    newRequestInfo.setDBConnectionInfo(new DBConnectionInfo());
                    
                    Method[] dbMethods = newRequestInfo.getDBConnectionInfo().getClass().getDeclaredMethods();
                    for(Method dbm : dbMethods) {
                      String strdbSettingName = dbm.getName();
                      if (strdbSettingName.startsWith("set")) {
                        String strdbGetterName = "get" + strdbSettingName.substring(3);
                        Method methoddbGetter = objDBConnectionInfo.getClass().getMethod(strdbGetterName);
                        Object dbobj = methoddbGetter.invoke(objDBConnectionInfo);
                        dbm.invoke(newRequestInfo.getDBConnectionInfo(), dbobj);
                        
                      }
                    } //end of for loop
                  } //end of if conditional for objDBConnectionInfo
                } //end of if conditional for methodDBConnectionInfo
              } //end of DBConnectionInfo handling
              else
              {
                
                Method methodGetter = objRequestInfo.getClass().getMethod(strGetterName);
                Object obj = methodGetter.invoke(objRequestInfo);
                
                //  Set the getter value on the setter in the local object
                method.invoke(newRequestInfo, obj);
              }
                
            }  //end of if conditional
          } 
          catch(NoSuchMethodException ex) {
            //   The client object has no matching getter; skip this property
          }
        }
    }
    catch(Exception exception) {
      log.error("CcpController.generateRequestInfo() :: Malformed Xml.  RequestInfo element not in the right place.", exception);
      throw new TransportException("CcpController.generateRequestInfo() :: Malformed Xml.  RequestInfo element not in the right place.", TransportException.INVALID_REQUEST);
    }
    
    return newRequestInfo;
  }

  /**
   * @return Returns the requestInfo.
   */
  public RequestInfo getRequestInfo()
  {
    return requestInfo;
  }

  /**
   * @param requestInfo The requestInfo to set.
   */
  public void setRequestInfo(RequestInfo requestInfo)
  {
    this.requestInfo = requestInfo;
  }
  
  /**
   * This method populates the debug element of the response with information
   * based on the debug settings that were sent in the requestInfo element.
   * 
   * Nothing is added when the debug options are empty or start with "N".
   * 
   * @param p_container
   */
  protected void populateDebugInfo(CcpContainer p_container)
  {
    String strFlags = p_container.getRequestInfo().getDebugOptions();
    if (strFlags != null && strFlags.length() != 0
            && !strFlags.startsWith("N") && !strFlags.startsWith("n")) {
      //try to populate the Debug Element of the client response
      Timer timerDebugInfo = new Timer("Time - DebugInfo");
      try {
        p_container.addTimer(timerDebugInfo);
        timerDebugInfo.start();
        
        DebugInfo debugInfo = new DebugInfo();
        String strRequest = "";
        String  strResponse = "";
        String  strDataSourceName = "";

        if (p_container.getM_mapProperties() != null && !p_container.getM_mapProperties().isEmpty()) {
            debugInfo.setConfigurationSettings(p_container.getM_mapProperties().toString() );
        }

        //  Only put the data source information in if backend data is present
        if (p_container.getRawBackendData() != null) {
          strResponse = new String(p_container.getRawBackendData());
          strDataSourceName = p_container.getDataSourceName();
          if (strDataSourceName != null && strDataSourceName.equals(Backend.TPF))
          {
            //  This data source still uses the old POJO's.  Create a user
            //  friendly message
            strRequest = p_container.getTpfBackendRequest().toString();
                  
            strRequest = StringUtilities.convertDeltamaticDelimitors(strRequest);
            strResponse = StringUtilities.convertDeltamaticDelimitors(strResponse);
          }
          debugInfo.setDataSourceRequest(strRequest);
          debugInfo.setDataSourceResponse(strResponse);
          debugInfo.setDataSourceName(strDataSourceName);
        }
        
        debugInfo.setTimers(p_container.getElapsedTimes());
        
        //  Add the requestInfo element to the response
        debugInfo.setRequestInfo(p_container.getRequestInfo());
        debugInfo.setTransportInfo("Transport Wsine ="
                + ((TpfDataSource) p_container.getDataSource()).getWsine());
        
        Method method;
        try { 
          method = p_container.getClientResponse().getClass().getMethod("addNewDebugInfo");
          Object objDebugInfo = method.invoke(p_container.getClientResponse());         
          Method [] methods = debugInfo.getClass().getDeclaredMethods();
          for(Method element : methods) {
            String strGettingName = element.getName();
            if(StringUtilities.isNullOrEmpty(strGettingName)==false && strGettingName.startsWith("get")) {
              //Handle RequestInfo separately
              if(strGettingName.equals("getRequestInfo"))
              {
                if(log.isDebugEnabled())
                     log.debug("CcpController.populateDebugInfo() :: strGettingName = "+strGettingName);
                Method methodSetRequestInfo = objDebugInfo.getClass().getMethod("addNewRequestInfo");
                Object wsdlReqInfo = methodSetRequestInfo.invoke(objDebugInfo);
                
                //Loop through local RequestInfo and try to set values in wsdlRequestInfo
                RequestInfo ri = p_container.getRequestInfo();                
                Method[] riMethods = ri.getClass().getDeclaredMethods();
                for(Method rim : riMethods) {
                  String riGetName = rim.getName();
                  if(StringUtilities.isNullOrEmpty(riGetName)==false && riGetName.startsWith("get")) {
                    if(riGetName.equals("getHostContextParams"))
                    {
                      HostContextParams hc = p_container.getRequestInfo().getHostContextParams();
                      if(hc!=null)
                      {
                        if(log.isDebugEnabled())
                             log.debug("CcpController.populateDebugInfo() :: strGettingName = "+strGettingName);
                        Method methodSetHostContextParams = wsdlReqInfo.getClass().getMethod("addNewHostContextParams");
                        Object wsdlHostContextParams = methodSetHostContextParams.invoke(wsdlReqInfo);
                   
                        Method[ ] hcMethods = hc.getClass().getDeclaredMethods();
                        for(Method hcm : hcMethods) {
                          String hcGetName = hcm.getName();
                          if(StringUtilities.isNullOrEmpty(hcGetName)==false && hcGetName.startsWith("get")) {
                            String hcSetName = "set" + hcGetName.substring(3);
                            Object obj = hcm.invoke(hc);
                            try {
                              Method hcMethodSetter = wsdlHostContextParams.getClass().getMethod(hcSetName, new Class[]{String.class});
                              //mask the password before setting in wsdlHostContextParams
                              if(hcSetName.equalsIgnoreCase("setPassword"))
                                hcMethodSetter.invoke(wsdlHostContextParams, "*****");              
                              else
                                hcMethodSetter.invoke(wsdlHostContextParams, obj);
                              if(log.isDebugEnabled())
                                       log.debug("CcpController.populateDebugInfo() :: DONE !!!!!!!!!!!" + hcSetName);
                            } catch(NoSuchMethodException exception) {
                              if(log.isDebugEnabled())
                                log.debug("CcpController.populateDebugInfo() :: RequestInfo.HostContextParams objects/schemas do not match.", exception);
                            }
                          }                          
                       }
                      }                      
                    } //end if conditional for HostContextParams
                    else if(riGetName.equals("getDBConnectionInfo"))
                    {
                      DBConnectionInfo db = p_container.getRequestInfo().getDBConnectionInfo();
                      if(db!=null)
                      {
                        Method methodSetDBConnectionInfo = wsdlReqInfo.getClass().getMethod("addNewDBConnectionInfo");
                        Object wsdlDBConnectionInfo = methodSetDBConnectionInfo.invoke(wsdlReqInfo);
                        
                        Method[ ] dbMethods = db.getClass().getDeclaredMethods();
                        for(Method dbm : dbMethods) {
                          String dbGetName = dbm.getName();
                          if(StringUtilities.isNullOrEmpty(dbGetName)==false && dbGetName.startsWith("get")) {
                            String dbSetName = "set" + dbGetName.substring(3);
                            Object obj = dbm.invoke(db);
                            try {
                              Method dbMethodSetter = wsdlDBConnectionInfo.getClass().getMethod(dbSetName, new Class[]{String.class});
                              dbMethodSetter.invoke(wsdlDBConnectionInfo, obj);
                              if(log.isDebugEnabled())
                                       log.debug("CcpController.populateDebugInfo() :: DONE !!!!!!!!!!!" + dbSetName);
                            } catch(NoSuchMethodException exception) {
                              if(log.isDebugEnabled())
                                log.debug("CcpController.populateDebugInfo() :: RequestInfo.DBConnectionInfo objects/schemas do not match.", exception);
                            }
                          }                          
                        }
                      }
                    }//end if conditional for DBConnectionInfo
                    else {
                      String riSetName = "set" + riGetName.substring(3);
                        Object obj = rim.invoke(ri);
                        try {
                          Method riMethodSetter = wsdlReqInfo.getClass().getMethod(riSetName, new Class[]{String.class});
                          riMethodSetter.invoke(wsdlReqInfo, obj);
                          if(log.isDebugEnabled())
                                   log.debug("CcpController.populateDebugInfo() :: DONE !!!!!!!!!!!" + riSetName);
                        } catch(NoSuchMethodException exception) {
                          if(log.isDebugEnabled())
                            log.debug("CcpController.populateDebugInfo() :: RequestInfo objects/schemas do not match.", exception);
                        }
                    } //end if conditional for RequestInfo other objects
                  } 
                }//end of for loop
                if(log.isDebugEnabled())
                     log.debug("CcpController.populateDebugInfo() :: setRequestInfo in objDebugInfo is DONE !! ");
              }//end of handling RequestInfo
              else 
              {
                if(log.isDebugEnabled())
                     log.debug("CcpController.populateDebugInfo() :: strGettingName = "+strGettingName);
                String strSetterName = "set" + strGettingName.substring(3);
                if(log.isDebugEnabled())
                     log.debug("CcpController.populateDebugInfo() :: strSetterName = "+strSetterName);
                Object obj = element.invoke(debugInfo);
                try {
                  Method methodSetter = objDebugInfo.getClass().getMethod(strSetterName, new Class[]{String.class});
                  methodSetter.invoke(objDebugInfo, obj);
                  if(log.isDebugEnabled())
                       log.debug("CcpController.populateDebugInfo() :: DONE !!!!!!!!!!!" + strSetterName);
                } catch(NoSuchMethodException exception) {
                  if(log.isDebugEnabled())
                    log.debug("CcpController.populateDebugInfo() :: DebugInfo objects/schemas do not match.", exception);
                }
              }//End handling string objects 
            }//end if conditional for getters          
          }//end for loop for DebugInfo 
        }//try for debugElement 
        catch(NoSuchMethodException nsme) {
          if(log.isDebugEnabled())
               log.debug("CcpController.populateDebugInfo() :: DebugInfo element is not part of the response element.");
        }
      }//try 
      catch(Exception exception) {
        //Debug information is optional; failures here are ignored
        if(log.isDebugEnabled())
             log.debug("CcpController.populateDebugInfo() :: Exception occured .... Unable to populate DebugInfo element.");
      } finally {
        timerDebugInfo.stop();
      }
    }
  }

}
