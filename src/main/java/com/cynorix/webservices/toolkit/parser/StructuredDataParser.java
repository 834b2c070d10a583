/*
 * Parses a delimited backend reply in which each record's first field names its record type. The
 * first record must echo the first six characters of the backend request. Records are then mapped
 * onto the client response with populateObject, using the container's map from record type to
 * Record. An ERRMSG record or an unexpected header becomes a TpfError and is thrown as
 * ErrorException, which ends the parse.
 */
package com.cynorix.webservices.toolkit.parser;

import com.cynorix.mw.messaging.ServiceException;
import com.cynorix.webservices.toolkit.common.CcpContainer;
import com.cynorix.webservices.toolkit.common.StringUtilities;

import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The StructuredDataParser is responsible for transforming the Backend String response
 * into a Java Object.
 *     <br>Data Format: Records are separated by Record Delimiters ((char)28),
 *     fields by Field Separators ((char)29).
 *     <br>The first field of each record is its record type.
 * 
 * 
 */
public class StructuredDataParser extends AParser {
    
    public StructuredDataParser() {
    	super();
    }


    public StructuredDataParser(Logger p_logger) {
    	super(p_logger);
    }
    
	@Override
	public CcpContainer parse(CcpContainer p_container) throws ErrorException  {
		
		String strServiceName = p_container.getServiceName();
		
        byte abRawData[] = p_container.getRawBackendData();
	    Object objResponse = p_container.getClientResponse();
	    Map mapFieldDefinitions = p_container.getTpfResponseRecordsMap();
	    
        /* Verify FIELD DEFINTIONS are not null */
        if(mapFieldDefinitions == null || mapFieldDefinitions.isEmpty()){
            // A missing or empty map stops with ServiceException rather than going through
            // populateTpfError.
            throw new ServiceException("StructuredDataParser.parse() - Field Definitions undefined for: "+objResponse);
        }

        /* Split data into records based on delimiter */
        Object[] aobjRecords = StringUtilities.tokenize(abRawData,
                (byte) RECORD_DELIMITER);
 	    
        // The backend request must be at least six characters long, or substring throws
        // StringIndexOutOfBoundsException.
        String strRequestId = p_container.getTpfBackendRequest().getRequest().substring(0, 6);
 	    
        // The comparison ignores case. A "DEFALT" header is only logged and parsing goes on; any
        // other mismatch throws, with the whole raw reply, delimiters made printable, as the
        // description.
        if(aobjRecords != null && aobjRecords.length > 0 && !aobjRecords[0].toString().equalsIgnoreCase(strRequestId)) {
            String rawResponseString =  new String(abRawData);
            if (aobjRecords[0].toString().equalsIgnoreCase("DEFALT")) {
                if (log.isDebugEnabled()) {
                	log.debug(strServiceName + " : "+ "StructuredDataParser.parse() Header Lost: "+rawResponseString);
                }
            } else {
                 log.error(strServiceName + " : StructuredDataParser.parse()"
                        + " undefined response: Got this data: "
                        + rawResponseString);
                 populateTpfError(strServiceName, rawResponseString);
            }
        }
        
        
       	/* Process each record */
	    for (Object element : aobjRecords) {
  		    /* Split data into fields based on field delimiter*/
            Object[] aobjFields = StringUtilities.tokenize((String)element, 
                     FIELD_DELIMITER);
            // The header record is not skipped: it runs through this loop too and is looked up by
            // its first field like any other record.
            String strRecordType = (String)aobjFields[0];
            ArrayList<Object[]> list = new ArrayList<Object[]>();
            list.add(aobjFields);
            
            //Check for Error Message */
            if (!StringUtilities.isNullOrEmpty(strRecordType) && strRecordType.equalsIgnoreCase(errorRecordName)) {
            	// errorRecord maps fields 1 to 5 onto TpfError setters and skips empty ones. For
            	// example, fields ERRMSG, SVC, P, Y, 42, Bad input set number "42" and description
            	// "Bad input". The throw ends the loop, so later records are ignored.
            	populateTpfError(strServiceName, errorRecord, list);
            } else if (!StringUtilities.isNullOrEmpty(strRecordType)) {
		        Object objmapRecord = mapFieldDefinitions.get(strRecordType);
		        if (objmapRecord != null) {
		        	populateObject(strServiceName, (Record)objmapRecord, objResponse, list);	        		
		        } else {
		        	if (log.isDebugEnabled()) {
		        		log.debug(strServiceName + " : StructuredDataParser.parse() Undefined Record Type: " +
		        				strRecordType);
		        	}
		        }
            } else {
            	if (log.isDebugEnabled()) {
            		log.debug(strServiceName + " : StructuredDataParser.parse() Record Type not supplied ");
            	}
            }
        }
        return p_container;
	}
}
