package com.cynorix.webservices.toolkit.parser;

import com.cynorix.webservices.toolkit.common.CcpContainer;
import com.cynorix.webservices.toolkit.common.TpfError;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The CCP Parser Component is responsible for transforming the Backend String response into a Java Object.<br>
 * <br>
 * 
 * 
 */
public abstract class AParser {
	
    protected Logger log = LogManager.getLogger(AParser.class);
    
    public static final char FIELD_DELIMITER              = (char) 29;  // Group Separator (29)
    public static final char RECORD_DELIMITER             = (char) 28;  // File (File Separator: 28)
    public static final char BLOCK_END_DELIMITER          = (char) 30;  // Record Separator (30)
    protected static final char NEW_LINE_DELIMITER  = (char) 13;  // Carriage Return (13)
    
    protected static final String errorRecordName = "ERRMSG";
    /**
     * Pairs of field index and setter name, read two at a time by createObject. Index 0
     * (setRecordName) is always skipped, and index 5 is where populateTpfError(String, String)
     * puts the text.
     */
    protected static final String[][] errorRecordString =
        {{"0","setRecordName","1","setStructuredServiceCall","2","setProcessWhereErrorOccurred","3","setUsedByTpf","4","setNumber","5","setDescription"}};
    /**
     * Error records are built into a TpfError by createObject directly, so the "Error" class
     * mapping only shows up in log lines.
     */
    protected static final Record errorRecord = new Record("Error", errorRecordString);
    
    /**
     * Constructor
     * @param p_log
     */
    public AParser(Logger p_log) {
    	// A null logger keeps the class logger, so log is never null here.
    	if (p_log != null) {
    		log = p_log;
    	}
    }
    
    public AParser() {
    	
    }
    
    /**
     * Parse a raw response and populate the proper TCS object.
     * @param p_container CCP Container for message data
     * @return Container
     */
    public abstract CcpContainer parse(CcpContainer p_container) throws ErrorException;
    
    /**
     * Instantiates an object by name and populates all of the data elements.
     * Object must already be set up as a collection (i.e.: holder object) for this to work.
     * 
     * @param p_strServiceName
     * @param p_record Object to map the data to.
     * @param p_objFactory
     * @param p_listData
     * @return object
     */
    public Object populateObject(String p_strServiceName, Record p_record, Object p_objFactory, ArrayList p_listData) {
        // The factory must expose a public no-argument addNew<ClassMapping>(), e.g. mapping
        // "Flight" calls addNewFlight().
        String strRecordName = p_record.getClassMapping();
        String strMethodName = "addNew" + strRecordName;
        Object objRecord=null;
        Method method = null; 
        try
        {
	        method = p_objFactory.getClass().getMethod(strMethodName);
	        objRecord = method.invoke(p_objFactory);
        } catch (Exception exception) {
        	if (log.isDebugEnabled()) {
	    		log.debug(p_strServiceName + " : AParser.populateObject() :: " + 
	    				strRecordName + " - " + strMethodName + " - Exception Text: " + 
	    				exception.toString());
        	}
        }
        
        if (objRecord == null) {
        	if (log.isDebugEnabled()) {
	    		log.debug(p_strServiceName + " : AParser: populateObject() :: " + 
	        			strRecordName + " object does not exist");
        	}
        	// Returns null when the factory has no such method or it returned null.
        	return objRecord;
        }
        
        // All rows in p_listData go into this single new object.
        return createObject(p_strServiceName, p_record, objRecord, p_listData);
    }
    
    /**
     * Populate an Error Exception.
     * @param strServiceName
     * @param p_strData Error to populate
     * @throws ErrorException
     */
    protected void populateTpfError(String strServiceName, String p_strData) throws ErrorException {
    	// Six slots so the text lands at index 5 ("setDescription"). The empty slots are skipped
    	// by createObject, so no other setter is called.
    	String[] astr = {"", "", "", "", "", removeSpecialCharacters(p_strData)}; 
    	ArrayList arrlist = new ArrayList();
    	arrlist.add(astr);
    	populateTpfError(strServiceName, errorRecord, arrlist);
    }
    
    /**
     * Populate an Error Exception.
     * @param strServiceName
     * @param p_record Error to populate
     * @param p_listData Data to populate where Error Record is interpreted
     * @throws ErrorException
     */
    protected void populateTpfError(String strServiceName, Record p_record, ArrayList p_listData) throws ErrorException {
    	// This overload never returns normally; the call below always throws.
    	TpfError err = (TpfError) createObject(strServiceName, p_record,new TpfError(), p_listData );
    	populateTpfError(err);
    }
    
    /**
     * Throw Error Exception.
     * @param err Error to populate
     * @throws ErrorException
     */
    protected void populateTpfError(TpfError err) throws ErrorException {
    	// Despite the name, this always throws.
    	throw new ErrorException(err, ErrorException.TPF_ERROR);
    }

    /**
     * Creates an object and populates all of the data elements.
     * 
     * @param p_strServiceName
     * @param p_record Object to map the data to.
     * @param objRecord
     * @param p_listData
     * @return object
     */
    protected Object createObject(String p_strServiceName, Record p_record, Object objRecord, ArrayList p_listData) {
        String strRecordName = p_record.getClassMapping();
        String strFieldNum, strMethodName = "";
        
        String[][] strFieldMappings = p_record.getFieldMappings();
        // Not reset per row, so later rows continue with the next unused groups. Once all groups
        // are used up, further rows set nothing.
        int iFieldMapping = 0;
        
        for(int i=0;i<p_listData.size();i++) {
            
            Object[] aobjData = (Object[]) p_listData.get(i);
            int iDataLength = aobjData.length;
            int iTotalFieldMapLength = 0;
            
            while(iDataLength > iTotalFieldMapLength && strFieldMappings.length > iFieldMapping) {
            	if (strFieldMappings.length <= iFieldMapping) {
		    		if (log.isDebugEnabled()) {
		    			log.debug(p_strServiceName + " : AParser.createObject() Array out of bounds for: " +
								strRecordName);
		    		}
            		break;
            	}
                String[] strFieldMap = strFieldMappings[iFieldMapping++];
                int j = 0;
                
                // Steps through index/setter pairs; an odd trailing entry is ignored.
                for (j=0; j<strFieldMap.length-1;) {
                    
                    strFieldNum = strFieldMap[j++];
                    strMethodName = strFieldMap[j++];
                    
                    // Skipped, but its field still counts toward the offset.
                    if (strMethodName.equalsIgnoreCase("setRecordName")) continue;
                    
                    // The field number must be numeric; a NumberFormatException here is outside
                    // the try and reaches the caller.
                    int index = Integer.valueOf(strFieldNum).intValue()+iTotalFieldMapLength;
                    
                    try {
                        if((aobjData.length-1)<index) {
                        	if (log.isDebugEnabled()) {
	                    		log.debug(p_strServiceName + " : AParser.createObject() :: " + 
	                    				strRecordName + " - Field " + strFieldNum + " (" + 
	                    				strMethodName + ") was defined outside of the range of data given.");
                        	}
                            continue;
                        }
                        
                        String strField = aobjData[index].toString();
                        // Empty values never reach the setter, so the target keeps its previous
                        // value.
                        if (strField.length() == 0) continue;
                        
                        // Needs a public one-String setter. Any Throwable, including one from the
                        // setter, is logged at debug level and the next field is tried.
                        Method method = objRecord.getClass().getMethod(strMethodName, new Class[]{String.class});
                        method.invoke(objRecord,new Object[]{strField});
                    }
                    catch(Throwable e) {
                    	if (log.isDebugEnabled()) {
                    		log.debug(p_strServiceName + " : AParser.createObject() Table: "+ 
                    				objRecord.getClass().toString() + " - Method: "+ strMethodName +
                    				" - Exception Text: " + e.toString());
                    	}
                    }
                }
                // Advances by pairs, e.g. a group of 6 entries moves the offset by 3 fields.
                iTotalFieldMapLength += strFieldMap.length/2;
            }
        }
        return objRecord;
        
    }
    
    /**
     * Remove Special Character such as Delimiters from String to be displayed. 
     * Replace Record and Field Delimiters with printable characters.
     * @param p_strMessage Message to strip
     * @return String Stripped message
     */
	public static String removeSpecialCharacters(String p_strMessage) {
		// p_strMessage must not be null. Carriage returns become '\n', which GreenScreenParser
		// relies on for splitting.
		p_strMessage = p_strMessage.replace(FIELD_DELIMITER, ',' );
		p_strMessage = p_strMessage.replace(RECORD_DELIMITER, '|' );
		p_strMessage = p_strMessage.replace(BLOCK_END_DELIMITER, ']' );
		p_strMessage = p_strMessage.replace(NEW_LINE_DELIMITER, '\n' );
		return p_strMessage;
	}
}
