/*
 * Builds VecFullMessage instances with preset section-3 header fields, so that messages created
 * here share the same header values. Every constructor passes true as the superclass's second
 * argument. The first four constructors apply the initSec3Header layout, or the SSC layout when
 * isRof is false. The request-type constructor instead picks init methods by TpfBackendRequest
 * type. Each init method writes inherited protected fields directly, and most size the header from
 * data.length, so they run only after the super constructor has stored the payload.
 */
package com.cynorix.webservices.toolkit.transport;

import com.cynorix.mw.messaging.Message;
import com.cynorix.mw.messaging.tpfimpl.VecFullMessage;
import com.cynorix.webservices.toolkit.common.TpfBackendRequest;

/*
 * Factoring out the code to instantiate a VecFullMessage so that all such
 * instantiations yield consistent header information
 */
public class RofMessage extends VecFullMessage
{
	public static int	i	= 0;
	
	public RofMessage()
	{
		// With an empty payload, sec3_length is just VECTR_SEC3_HDR_SIZE and sec3_msglen is 0.
		super(new byte[0], true);
		initSec3Header(true, false);
		blockSize = VECTR_4K_BLOCK;
	}
	
	public RofMessage(byte[] data)
	{
		super(data, true);
		initSec3Header(true, false);
		blockSize = VECTR_4K_BLOCK;
	}
	
	public RofMessage(Message msg)
	{
		super(msg, true);
		initSec3Header(true, false);
		blockSize = VECTR_4K_BLOCK;
	}
	
	public RofMessage(String str, boolean isRof)
	{
		super(str, true);
		if (isRof)
		{
			initSec3Header(true, false);
		} else
		{
			// The SSC layout leaves systemAppID, appl_RC and sec3_msglen as the superclass set
			// them.
			initSec3HeaderForSSC(true, false);
		}
		blockSize = VECTR_4K_BLOCK;
	}
	
	/**
	 * A type matching none of the checks below gets no header initialisation here, so the header
	 * stays as the superclass built it.
	 */
	public RofMessage(String str, int p_iVectrRequestType, boolean p_bIsVendor)
	{
		super(str, true);
		
		// ROF is tested on its own, before the if-else chain, so its header is written
		// independently of the chain's choice.
		if (p_iVectrRequestType == TpfBackendRequest.ROF)
		{
			initSec3Header(true, p_bIsVendor);
		}
		
		// the header layout depends on the backend request type
		if (p_iVectrRequestType == TpfBackendRequest.GATES_ALC)
		{
			initSec3HeaderForGates(true, p_bIsVendor);
		} else if (p_iVectrRequestType == TpfBackendRequest.SSC ||
				p_iVectrRequestType == TpfBackendRequest.SMP ||
				p_iVectrRequestType == TpfBackendRequest.OSS_SSC)
		{
			initSec3HeaderForSSC(true, p_bIsVendor);
		} else if (p_iVectrRequestType == TpfBackendRequest.BLK)
		{
			initSec3HeaderForBlockData(true);
		} else if (p_iVectrRequestType == TpfBackendRequest.SSC_UPL)
		{
			// Passing false clears hasSec3Hdr for uploads, and that init method writes only block
			// settings and V6-V8.
			initSSCUploadGreaterThan4kSec3Header(false, p_bIsVendor);
		} else if (p_iVectrRequestType == TpfBackendRequest.ALC || p_iVectrRequestType == TpfBackendRequest.OSS_ALC)
		{
			initALCSec3Header(true); 
		} else if (p_iVectrRequestType == TpfBackendRequest.SSC_UPL2)
			
		{
			initSSCWithSessionGreaterThan4KSec3Header(true, p_bIsVendor);
		}
	}
	
	/**
	 * Worked example: a 100-byte payload gives sec3_length of VECTR_SEC3_HDR_SIZE + 100 and
	 * sec3_msglen of 100; both are cast to short.
	 */
	protected void initSec3Header(boolean sec3HdrPresent, boolean p_bIsVendor)
	
	{
		hasSec3Hdr = sec3HdrPresent;
		blockSize = VECTR_4K_BLOCK;
		
		sec3_formatID = 1;
		sec3_length = (short) (VECTR_SEC3_HDR_SIZE + data.length);
		sec3_orig_V6 = 17;
		sec3_orig_V7 = 2;
		sec3_orig_V8 = 0;
		sec3_serialNo[0] = 0;
		sec3_serialNo[1] = 0;
		sec3_systemAppID[0] = 92;// 92 = '\' : for alc
		sec3_systemAppID[1] = 92;
		sec3_appl_RC = (byte) 0xFF;
		sec3_target_V6 = 4;
		sec3_target_V7 = 2;
		sec3_target_V8 = 3;
		
		// Non-vendor return vectors are 0x3B/1/1; the vendor ones from setVendorReturnVectors
		// differ only in the middle value, which is 2.
		if (!p_bIsVendor)
		{
			sec3_RC_V6 = (byte) 0x3B;
			sec3_RC_V7 = 1;
			sec3_RC_V8 = 1;
		} else
		{
			setVendorReturnVectors();
		}
		
		V6 = 4;
		V7 = 2;
		V8 = 7;
		sec3_msglen = (short) data.length;
	}
	
	/**
	 * Differs from initSec3Header in the originator middle value (4), the system application ID
	 * bytes, V8 (3), and the non-vendor return vectors, which equal the target vectors 4/2/3.
	 */
	protected void initSec3HeaderForGates(boolean sec3HdrPresent, boolean p_bIsVendor)
	{
		
		hasSec3Hdr = sec3HdrPresent;
		blockSize = VECTR_4K_BLOCK;
		
		sec3_formatID = 1;
		sec3_length = (short) (VECTR_SEC3_HDR_SIZE + data.length);
		sec3_orig_V6 = 17;
		sec3_orig_V7 = 4;
		sec3_orig_V8 = 0;
		sec3_serialNo[0] = 0;
		sec3_serialNo[1] = 0;
		sec3_systemAppID[0] = 76; // 76 = L
		sec3_systemAppID[1] = 82; // 82 = R
		sec3_appl_RC = (byte) 0xFF;
		sec3_target_V6 = 4;
		sec3_target_V7 = 2;
		sec3_target_V8 = 3;
		
		if (!p_bIsVendor)
		{
			sec3_RC_V6 = 4;
			sec3_RC_V7 = 2;
			sec3_RC_V8 = 3;
		} else
			setVendorReturnVectors();
		
		V6 = 4;
		V7 = 2;
		V8 = 3;
		sec3_msglen = (short) data.length;
		
	}
	
	/**
	 * Reverses the routing of initSec3Header: the originator takes the 4/2/3 values that
	 * initSec3Header uses as target, and the target becomes 16/15/0. sec3_msglen, systemAppID and
	 * appl_RC are not written.
	 */
	protected void initSec3HeaderForSSC(boolean sec3HdrPresent, boolean p_bIsVendor)
	{
		
		hasSec3Hdr = sec3HdrPresent;
		blockSize = VECTR_4K_BLOCK;
		sec3_formatID = 1;
		sec3_length = (short) (VECTR_SEC3_HDR_SIZE + data.length);
		sec3_serialNo[0] = 0;
		sec3_serialNo[1] = 0;
		V6 = 4;
		V7 = 2;
		V8 = 7;
		sec3_orig_V6 = 4;
		sec3_orig_V7 = 2;
		sec3_orig_V8 = 3;
		sec3_target_V6 = 16;// 10
		sec3_target_V7 = 15;
		sec3_target_V8 = 0;
		
		if (!p_bIsVendor)
		{
			sec3_RC_V6 = 0x3B;
			sec3_RC_V7 = 1;
			sec3_RC_V8 = 1;
		} else
			setVendorReturnVectors();
		
	}
	
	/**
	 * Uses the same routing and return vectors as initSec3HeaderForSSC, adds statusType and a
	 * virtual record blockType, and sets V6-V8 to 0x42/2/2.
	 */
	protected void initSSCWithSessionGreaterThan4KSec3Header(boolean sec3HdrPresent, boolean p_bIsVendor)
	{
		
		hasSec3Hdr = sec3HdrPresent;
		
		// long message support
		statusType = VECTR_SEC3_PRESENT;
		blockSize = VECTR_4K_BLOCK;
		blockType = VECTR_PS2_RECORD_VIRTUAL;
		sec3_formatID = 1;
		sec3_length = (short) (VECTR_SEC3_HDR_SIZE + data.length);
		
		sec3_serialNo[0] = 0;
		sec3_serialNo[1] = 0;
		V6 = 0x42;
		V7 = 2;
		V8 = 2;
		
		sec3_orig_V6 = 4;
		sec3_orig_V7 = 2;
		sec3_orig_V8 = 3;
		sec3_target_V6 = 16;// 10
		sec3_target_V7 = 15;
		sec3_target_V8 = 0;
		
		if (!p_bIsVendor)
		{
			sec3_RC_V6 = 0x3B;
			sec3_RC_V7 = 1;
			sec3_RC_V8 = 1;
		} else
			setVendorReturnVectors();
		
	}
	
	/**
	 * Takes no vendor flag, so the return vectors are always the non-vendor 0x3B/1/1; V6-V8 and
	 * sec3_msglen are not written.
	 */
	protected void initSec3HeaderForBlockData(boolean sec3HdrPresent)
	
	{
		hasSec3Hdr = sec3HdrPresent;
		blockSize = VECTR_4K_BLOCK;
		
		sec3_formatID = 1;
		sec3_length = (short) (VECTR_SEC3_HDR_SIZE + data.length);
		
		sec3_serialNo[0] = 0;
		sec3_serialNo[1] = 0;
		
		sec3_appl_RC = (byte) 0xFF;
		sec3_systemAppID[0] = 76; // 76 = L
		sec3_systemAppID[1] = 82; // 82 = R
		
		sec3_orig_V6 = 17;
		sec3_orig_V7 = 4;
		sec3_orig_V8 = 0;
		sec3_target_V6 = 4;
		sec3_target_V7 = 2;
		sec3_target_V8 = 3;
		
		sec3_RC_V6 = 0x3B;
		sec3_RC_V7 = 1;
		sec3_RC_V8 = 1;
		
	}
	
	/**
	 * Writes only the header flag, block size, block type and V6-V8 (0x42/2/1); every other
	 * section-3 field keeps its earlier value.
	 */
	protected void initSSCUploadGreaterThan4kSec3Header(boolean sec3HdrPresent, boolean p_bIsVendor)
	{
		hasSec3Hdr = sec3HdrPresent;
		blockSize = VECTR_4K_BLOCK;
		blockType = VECTR_CHAR_BLOCK_ASCII_VIRTUAL;
		
		V6 = 0x42;
		V7 = 2;
		V8 = 1;
	}
	
	/**
	 * Matches initSec3Header with non-vendor vectors, except that the originator is 4/2/3 instead
	 * of 17/2/0 and blockSize is not set here.
	 */
	protected void initALCSec3Header(boolean sec3HdrPresent)
	
	{
		hasSec3Hdr = sec3HdrPresent;
		
		sec3_formatID = 1;
		sec3_length = (short) (VECTR_SEC3_HDR_SIZE + data.length);
		sec3_orig_V6 = 4;
		sec3_orig_V7 = 2;
		sec3_orig_V8 = 3;
		
		sec3_serialNo[0] = 0;
		sec3_serialNo[1] = 0;
		sec3_systemAppID[0] = 92;// 92 = '\' : for alc
		sec3_systemAppID[1] = 92;
		sec3_appl_RC = (byte) 0xFF;
		sec3_target_V6 = 4;
		sec3_target_V7 = 2;
		sec3_target_V8 = 3;
		sec3_RC_V6 = 0x3B;
		sec3_RC_V7 = 1;
		sec3_RC_V8 = 1;
		
		V6 = 4;
		V7 = 2;
		V8 = 7;
		sec3_msglen = (short) (data.length);
	}
	
	/**
	 * Shared by the vendor branches of the ROF, Gates, SSC and long-SSC header methods.
	 */
	protected void setVendorReturnVectors()
	
	{
		sec3_RC_V6 = 0x3B;
		sec3_RC_V7 = 2;
		sec3_RC_V8 = 1;
	}
}
