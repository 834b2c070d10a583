/*
 * Parses a tagged backend reply. The first six bytes are a tag that selects a map of table number
 * to Record from the container's response definitions. The rest is split into tables, and
 * InnerRecord divides each table into a table number and its data rows. The first table is checked
 * for an error marker, then every table that has a Record is tokenized into fields and mapped onto
 * the client response through populateObject. Each failure path calls populateTpfError, which
 * always throws ErrorException, so parsing stops at the first failed check.
 */
package com.cynorix.webservices.toolkit.parser;

import com.cynorix.webservices.toolkit.common.CcpContainer;
import com.cynorix.webservices.toolkit.common.StringUtilities;

import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The RofParser is responsible for transforming the Backend String response
 * into a Java Object.  This parser handles responses using Tags and a Key 
 * to define the records in the data.
 *      Tag - 6 characters define the entire tranmission<br>
 *     
 *      Response Defintion - Table - The order of the data is as follows:<br>
 *          Table - Each Table: Separated by Block End Delimiter char (30)<br>
 *          Table # is first element, separated from the data by Record Delimiter char (28)<br>
 *          Data in Respons Defninition is separated by Field Delimiters ("," char (29))<br>
 * 
 * 
 */
public class RofParser extends AParser {

    public RofParser() {
    	super();
    }
    
    public RofParser(Logger p_logger) {
    	super(p_logger);
    }
    
    /**
     * Parse a ROFS response and populate the proper TCS object.
     */
    @Override
	public CcpContainer parse(CcpContainer p_ccpContainer) throws ErrorException {

        byte rawData[] = p_ccpContainer.getRawBackendData();
        String strServiceName = p_ccpContainer.getServiceName();
        
        if (rawData == null || rawData.length < 1) {
			// This throws, so new String below never receives a null array.
			populateTpfError(strServiceName, " RofParser.parse() - Bytes returned from Tpf were null");
        }

        String rawDataStr = new String(rawData);
        Object objResponse = p_ccpContainer.getClientResponse();
        String strTagNumber = null;
        try {
            // getTagNumber returns an empty string when fewer than six bytes arrive; trimming lets
            // a tag padded with spaces match its map key.
            strTagNumber = getTagNumber(rawData).trim();
        } catch (Exception e) {
			log.error(strServiceName + " RofParser:parse():"
		                + " Could not find the Tag: Got this data: "
		                + rawDataStr);
			populateTpfError(strServiceName, " Could not find the Tag: Got this data: "+ rawDataStr);
        }               
        Map responseDefMap = p_ccpContainer.getTpfResponseRecordsMap();
        if (responseDefMap == null || responseDefMap.isEmpty()) {
            log.error(strServiceName + 
                    " RofParser:parse(): Could not find the Response Definitions Map which is " +
                    "Required ...");
			populateTpfError(strServiceName, " Could not find the Response Definitions Map which is Required");
        }
        
        // Values are maps from table-number strings to Record; a tag with no entry ends the parse.
        Map mapTables = (Map) responseDefMap.get(strTagNumber);
        if (mapTables == null) {
        	log.error(strServiceName + " RofParser:parse() : " +
        			"Tag not defined: Got this data: " + rawDataStr);
			populateTpfError(strServiceName, " Tag not defined: Got this data: " + rawDataStr);    
		}
        
        Object[] innerRecords = getRecords(rawData);
        
        if (innerRecords.length <=  0) {
        	log.error(strServiceName + " RofParser:parse(): " +
	                   "No Tables returned from Response Definitions Map which are Required ...");
			populateTpfError(strServiceName, " No Tables returned from Response Definitions Map which are Required rawData = " + rawDataStr);            
        }
        
        // Only the first table is tested. A table number of "0", or no number because the table
        // held no record delimiter, marks a host error. For example, a first table whose tokens
        // are "0" and "INVALID" throws with description "INVALID"; an error table with no data
        // uses the default text.
        if (isErrorTable((InnerRecord)innerRecords[0])) {
            ArrayList al = ((InnerRecord)innerRecords[0]).getData();
            String hostDesc = "No Description from HOST";
            if(al != null && !al.isEmpty()){
                hostDesc = (String)al.get(0); // the first element holds the description
            }
			populateTpfError(strServiceName, hostDesc);            

        }
        
        for (Object element : innerRecords) {
        	String strTableNumber = ((InnerRecord)element).getRecordNumber();
            Record record = (Record) mapTables.get(strTableNumber);
            if (record != null) {
                // All rows of the table go to one populateObject call, so they fill a single
                // object created by one addNew call on the response; populateObject's return value
                // is not used.
                ArrayList arrlistTableData = ((InnerRecord)element).getData();
                ArrayList<Object[]> arrlistTableValues = new ArrayList<Object[]>();
                if (arrlistTableData != null) {
	                for (int j=0; j < arrlistTableData.size(); j++) {
	                    // Each row becomes an array of field values, which createObject matches to
	                    // the Record's field numbers.
	                    arrlistTableValues.add(StringUtilities.tokenize(arrlistTableData.get(j).toString(), FIELD_DELIMITER));
	                }
	                populateObject(strServiceName, record, objResponse, arrlistTableValues);
                } 
            } else {
            	if (log.isDebugEnabled()) {
            		log.debug(strServiceName + " RofParser.parse() : Record is not defined - " + strTableNumber);
            	}
            }
        }

        return p_ccpContainer;
    }
  
    private Object[] getRecords(byte[] p_abData) {
    
        // Drops the six tag characters and tokenizes the rest on the block-end delimiter (30);
        // each token becomes one InnerRecord.
        String strData =new String(p_abData);
        ArrayList<InnerRecord> arrlistRecords = new ArrayList<InnerRecord> ();
        //Remove Tag - 6 characters
        Object[] objRecords = StringUtilities.tokenize(strData.substring(6),  BLOCK_END_DELIMITER);
        for (Object element : objRecords) {
            arrlistRecords.add(new InnerRecord(element.toString()));
        }
        return arrlistRecords.toArray();
    }

    private boolean isErrorTable(InnerRecord p_innerRecord) {

        String strRecordNumber = p_innerRecord.getRecordNumber();
        return (strRecordNumber == null || strRecordNumber.equals("0"));
    }
    
    private String getTagNumber(byte[] p_abData) throws Exception
    {
        StringBuffer strbufTagNumber = new StringBuffer();
        // Under six bytes the buffer stays empty; each byte is cast straight to a char.
        if(p_abData.length >= 6) {
            for(int i=0; i<6; i++) {
                strbufTagNumber.append((char)p_abData[i]);
            }            
        }
        return strbufTagNumber.toString();
    }
    
    private class InnerRecord
    {
        String m_strRecordNumber;
        ArrayList<Object> m_arrlistTables = new ArrayList<Object>();
        
        public InnerRecord(String p_strData)
        {
            //Get Record Number
            Object[] aobjData = StringUtilities.tokenizeWithoutTrim(p_strData,  RECORD_DELIMITER);
            // With fewer than two tokens the record number stays null and the data list stays
            // empty, which isErrorTable treats as an error table.
            if (aobjData.length < 2) { // return 0 records from ROs without looking for the RecordNumber
                log.warn("RofParser.InnerRecord(): the returned data length is less than one");
                return;
            }
            // The first token is the table number; every later token is kept as one data row.
            m_strRecordNumber = aobjData[0].toString();
            for (int i=1; i < aobjData.length; i++) {
                m_arrlistTables.add(aobjData[i]);
            }
        }
        
        public String getRecordNumber()
        {
            return m_strRecordNumber;
        }
        
        public ArrayList getData()
        {
            return m_arrlistTables;
        }
    }
}
