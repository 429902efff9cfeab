package com.prinofen.util.control.umas;

import com.prinofen.util.control.Address;
import com.prinofen.util.control.DataBuffer;
import com.prinofen.util.control.IControl;
import com.prinofen.util.control.IMessage;
import com.prinofen.util.control.IParser;
import com.prinofen.util.control.IProtocol;
import com.prinofen.util.control.Message;
import com.prinofen.util.control.OptimizedMessage;
import com.prinofen.util.control.ProtocolException;
import com.prinofen.util.control.xway.Unite;
import com.zentevo.data.Data;
import com.zentevo.data.IData;

import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

/**
 * Protocol driver that builds write requests, decodes connect and info responses, and spreads
 * optimized read responses over controls. Every frame starts with an optional 2-byte transaction
 * prefix (0xF9, number), then 0x5A and one more byte.
 */
public class Umas extends Unite implements IProtocol {
	static Category cat = Category.getInstance(Umas.class.getName());

	static public final String OPTIMIZER_LIBRARY_NAME = "JNIReqOpt";

	private static final int	MAX_LOCATED_VAR = 50;
	private static final int	MAX_DTGR_SIZE = 231;

	protected final ObjAdrDescr [] pObjAdrDescr = new ObjAdrDescr[MAX_LOCATED_VAR];//(number, address, block, offset)

	private short CurrentBlock;
	private int CurrentOffset;

	protected transient	IParser umasParser = new UmasAnalyser();

	private static final int BASIC_TYPE_S = 0;
	private static final int BASIC_TYPE_SW = 1;
	private static final int BASIC_TYPE_M = 2;
	private static final int BASIC_TYPE_MW = 3;
	private static final int BASIC_TYPE_KW = 4;
	private static final int BASIC_TYPE_I = 5;
	private static final int BASIC_TYPE_IW = 6;

	//objects
	private static final int	OFS_USTOKEN_FOR_MBi	= 464;
	private static final int	OFS_USTOKEN_FOR_KBi	= 441;
	private static final int	OFS_USTOKEN_FOR_MXi	= 464;
	private static final int	OFS_USTOKEN_FOR_SXi	= 575;
	private static final int OFS_USTOKEN_FOR_IXi = 435;
	private static final int	OFS_USTOKEN_FOR_MWi	= 342;
	private static final int	OFS_USTOKEN_FOR_SWi	= 574;
	private static final int	OFS_USTOKEN_FOR_KWi	= 444;
	private static final int OFS_USTOKEN_FOR_IWi = 434;
	private static final int	OFS_USTOKEN_FOR_MDi	= 462;
	private static final int	OFS_USTOKEN_FOR_SDi	= 572;
	private static final int	OFS_USTOKEN_FOR_KDi	= 442;
	private static final int	OFS_USTOKEN_FOR_MFi	= 463;
	private static final int	OFS_USTOKEN_FOR_KFi	= 443;
 
	private static final int	OFS_AM_BOL			= 1;
	private static final int	OFS_TOPO_IN_BOL		=0x10;
	private static final int	OFS_SYMBOL_LOCATED	= 97;
	private static final int	OFS_SYMBOL_UNLOCATED= 33;

	static class ObjAdrDescr
	{
		public int mNb;
		public short mBase;
		public short mBlock;
		public int mOffset;
	}

	// Optimizer
	// Input
	protected	long mAppliChecksum; 
	
    /**
     * Parallel per-control input arrays for the native optimizer, indexed by the control's
     * position in the array given to getOptimizedMessages, so one call handles at most 2100
     * controls.
     */
    private final int [] pAccessMode = new int[MAX_TAGS];
    private final boolean [] pBool = new boolean[MAX_TAGS];
    private final short [] pBlock = new short[MAX_TAGS];
    private final int [] pBaseOffset = new int[MAX_TAGS];
    private final int [] pSizeItem = new int[MAX_TAGS];
    private final int [] pNumberItem = new int[MAX_TAGS];
     private final int [] pType = new int[MAX_TAGS];
    private final int [] pAddr = new int[MAX_TAGS];
    private final short [] pQty = new short[MAX_TAGS];    

	// Used for MULTIWRITE only
	private int multiReqNextIndex=0;
	/**
	 * Static, so the signature-error count is shared by every instance. updateValues raises it and
	 * resetOnlineUpdateFlag lowers it.
	 */
	private static int SignatureErrorFail=0;
	
	// Optimizer native function interface
	native int GetReadUmasOptMsg( int aMaxSize, int aXact, long chks,int aLength, int[] aAddr,
						   							 int[] aAddrType, short[] aQty,
						   							int[] aAddrLocated,
						   							boolean[] x_Bool,
						   							short[] x_Block,int[] x_BaseOffset,
						   							int[] x_SizeItem,int[] x_NumberItem);
	native int GetNextUmasRequest( byte[] aBuf,
						 						 short[] aCtrlId,
						 						 short[] aOffsetData,
						 						 short[] aSizeData,
						 						 short[] aOffsetItem,
						 						 short[] aOffsetStatus);

	/**
	 * Return protocol parser .
	 * @return protocol parser
	 */	
	public IParser getParser() {
		return umasParser;
	}
	
	public IMessage getMessageToValidate (IControl aControl, HashMap aMap, IMessage aMessage) throws ProtocolException {
		return null;
	}


     /**
      * Builds an empty IData whose shape follows the object size and data type: an array when
      * quantity is above 1, a single zeroed value otherwise. Sizes other than 1, 2, 4 and 8 raise
      * BAD_ADDRESS.
      */
     public IData getIData(Address unParsedaddress)  throws ProtocolException{

		IData aData = new Data();
		AddressUmas address = (AddressUmas)unParsedaddress;
		if (address.getQuantity() > 1)
		{
			switch(address.getObjectSize())
			{
				case 1:
					switch(address.getDataType())
					{
						// Data types 1 and 25 are carried as booleans even though each one takes a
						// whole byte.
						case 1:
						case 25:
							aData.setBooleanArray(new boolean[address.getQuantity()]);
							break;
						default:
							aData.setByteArray(new byte[address.getQuantity()]);
							break;
					}
					break;
				case 2:
					aData.setShortArray(new short[address.getQuantity()]);
					break;
				case 4:
					switch(address.getDataType())
					{
						case 8:
							aData.setFloatArray(new float[address.getQuantity()]);
							break;
						default:
							aData.setIntArray(new int[address.getQuantity()]);
							break;
					}
					break;
				case 8:
					aData.setLongArray(new long[address.getQuantity()]);
					break;
				default:
					throw new ProtocolException(ProtocolException.BAD_ADDRESS);
			}
		}
		else
		{
			switch(address.getObjectSize())
			{
				case 1:
					switch(address.getDataType())
					{
						case 1:
						case 25:
							aData.setBoolean(false);
							break;
						default:
							aData.setByte((byte)0);
							break;
					}
					break;
				case 2:
					aData.setShort((short)0);
					break;
				case 4:
					switch(address.getDataType())
					{
						case 8:
							aData.setFloat((float)0);
							break;
						// Data types 10, 14 and 15 are 4-byte values stored as time with different
						// format codes. Arrays of them fall back to plain int arrays.
						case 10:
							aData.setTime(0L, 21);
							break;
						case 14:
							aData.setTime(0L, 18);
							break;
						case 15:
							aData.setTime(0L, 19);
							break;
						default:
							aData.setInt(0);
							break;
					}
					break;
				case 8:
					switch(address.getDataType())
					{
						case 16:
							aData.setTime(0L, 20);
							break;
						default:
							aData.setLong(0);
							break;
					}
					break;
				default:
					throw new ProtocolException(ProtocolException.BAD_ADDRESS);
			}
		}
		// Quality 0 makes updateControl mark the control changed on the first decoded value, even
		// if that value equals the zeroed default.
		aData.setQuality(0); //we want to have an update !
		return aData;
	}


	/**
	 * Returns two requests that must be answered in this order: request code 0x03 with info map
	 * 0x04 (object descriptors) and request code 0x04 (application signature). setConnectParam
	 * reads the responses by position.
	 */
	public IMessage[] getConnectMessage (IMessage aRequestMsg)  {
		Message [] aMessages = new Message[2];
		Message aMessage1 =new Message(aRequestMsg);
		Message aMessage2 =new Message(aRequestMsg);
		
		aMessages[0] = aMessage1;		
		aMessages[1] = aMessage2;			
		
		aMessage1.setRequestLen(getInfoRequest(UmasCode.GETAPPLIINFO, UmasCode.GAI_OBJADR,aMessage1.getRequest()));
		
		aMessage2.setRequestLen(getInfoRequest(UmasCode.GETPLCSTATUS, (byte)0x0,aMessage2.getRequest()));

		return aMessages;
	}

	/**
	 * The first '/'-separated token is skipped and the rest are parsed as longs: the application
	 * signature words 0 to 4. The result is the sum of words 3 and 4, as setConnectParam sums the
	 * words read from the PLC. Example: "x/1/2/3/40/50" gives 40 + 50 = 90. More than 8
	 * numeric tokens overflow aVar, and a non-numeric token throws NumberFormatException.
	 */
	public long getCheksum(String aSymbolTable)
	{
		StringTokenizer aTokenizer = new StringTokenizer(aSymbolTable, "/", false);
		long[] aVar = new long[8];
		int aIdx=0;
			aTokenizer.nextToken();
			
		while(aTokenizer.hasMoreTokens()){
			String aLongString = aTokenizer.nextToken();
			aVar[aIdx++] = Long.parseLong(aLongString);
		} 
		
		return aVar[3] + aVar[4];
	}

	/**
	 * Same parsing as getCheksum, compared against aCHKSUM.
	 */
	public boolean IsCheckSumEqual(String aSymbolTable,long aCHKSUM)
	{
		StringTokenizer aTokenizer = new StringTokenizer(aSymbolTable, "/", false);
		long[] aVar = new long[8];
		int aIdx=0;
			aTokenizer.nextToken();
			
		while(aTokenizer.hasMoreTokens()){
			String aLongString = aTokenizer.nextToken();
			aVar[aIdx++] = Long.parseLong(aLongString);
		} 
		
		if((aVar[2] + aVar[3]) == aCHKSUM)
			return true;
		else
			return false;
	}	
	/**
	 * Requires exactly two responses, in the order getConnectMessage produced them. Fills
	 * pObjAdrDescr from the first and sets mAppliChecksum from the second, or from aSymbolTable
	 * when one is given.
	 */
	public void setConnectParam (IMessage [] aMessages,String aSymbolTable)  {
		 if( aMessages.length != 2){
			 throw new ProtocolException("Bad Connect Message Length:"+aMessages.length );
		 }
		 			
		byte [] aReponse = aMessages[0].getResponse();
		int aIdx=0;
		
		// Skips the 2-byte transaction prefix. The next byte after 0x5A is not checked.
		if (XactNumberSupported()) aIdx+=2;
		if (aReponse[aIdx]!=UmasCode.EXTENSION_CODE)
			throw new ProtocolException("Bad Response Code.... Waited:90, Received:"+Integer.toHexString((int)aReponse[aIdx]&0xFF), ProtocolException.BAD_RESPONSE_CODE);
		aIdx+=2;
		if (aReponse[aIdx++]!=(byte)UmasCode.POSITIVE_RESPONSE)
			throw new ProtocolException("Bad Response Code.... Waited:0xFE, Received:"+Integer.toHexString((int)aReponse[aIdx-1]&0xFF), ProtocolException.BAD_RESPONSE_CODE);
		
		// The count is a signed byte, so a count above 127 reads as negative and no descriptors
		// are decoded. The bounds check keeps 12 bytes per descriptor inside the response.
		byte aNbObjects = aReponse[aIdx++];
		if (aNbObjects > pObjAdrDescr.length || aIdx + aNbObjects * 12 > aReponse.length)
			throw new ProtocolException("Bad Object Number: "+aNbObjects, ProtocolException.BAD_DATA_LENGTH);
		for (byte i=0;i<aNbObjects;i++) {
			pObjAdrDescr[i] = new ObjAdrDescr();
			// Each descriptor is 12 little-endian bytes: count (4), base (2), block (2), offset
			// (4).
			pObjAdrDescr[i].mNb =  (aReponse[aIdx+3]<<24) | (aReponse[aIdx+2]&0xFF)<<16 | (aReponse[aIdx+1]&0xFF)<<8 | (aReponse[aIdx]&0xFF);
			aIdx= aIdx + 4;
			pObjAdrDescr[i].mBase = (short) (aReponse[aIdx+1]<<8 |  (aReponse[aIdx]&0xFF));
			aIdx= aIdx + 2;
			pObjAdrDescr[i].mBlock = (short) (aReponse[aIdx+1]<<8 |  (aReponse[aIdx]&0xFF));
			aIdx= aIdx + 2;
			pObjAdrDescr[i].mOffset =  (aReponse[aIdx+3]<<24) | (aReponse[aIdx+2]&0xFF)<<16 | (aReponse[aIdx+1]&0xFF)<<8 | (aReponse[aIdx]&0xFF);
			aIdx= aIdx + 4;
		
		}
		
		byte [] aReponse2 = aMessages[1].getResponse();
		int aIdx2=0;
		if (XactNumberSupported()) aIdx2+=2;
		if ( aReponse2[aIdx2] !=UmasCode.EXTENSION_CODE){
			throw new ProtocolException("Bad Response Code.... Waited:90, Received:"+Integer.toHexString((int)aReponse2[aIdx2]&0xFF), ProtocolException.BAD_RESPONSE_CODE);	
		}
			
		aIdx2 = aIdx2 + 2;
		if (aReponse2[aIdx2++]!=(byte)UmasCode.POSITIVE_RESPONSE) {
			throw new ProtocolException("Bad Response Code.... Waited:0xFE, Received:"+Integer.toHexString((int)aReponse2[aIdx2-1]&0xFF), ProtocolException.BAD_RESPONSE_CODE);		
		}
		
		// Skips 3 bytes ahead of the signature length byte. Each signature word is 4 little-endian
		// bytes, and at most 8 are accepted.
		aIdx2 = aIdx2 + 3;
		
		byte aApplicationSignatureLength = aReponse2[aIdx2++];
		
		long [] aApplicationSignature = new long[8];
		if (aApplicationSignatureLength > aApplicationSignature.length || aIdx2 + aApplicationSignatureLength * 4 > aReponse2.length)
			throw new ProtocolException("Bad Application Signature Length: "+aApplicationSignatureLength, ProtocolException.BAD_DATA_LENGTH);
		for (byte i=0;i<aApplicationSignatureLength;i++) {
			aApplicationSignature[i] = aReponse2[aIdx2+3]<<24 | (aReponse2[aIdx2+2]&0xFF)<<16 | (aReponse2[aIdx2+1]&0xFF)<<8 | (aReponse2[aIdx2]&0xFF);
			aIdx2=aIdx2 + 4;
			if (cat.isDebugEnabled())
				cat.debug("Application Signature["+i+"]="+aApplicationSignature[i]);
		}
		if(null != aSymbolTable)
			mAppliChecksum = getCheksum(aSymbolTable);
		else
			mAppliChecksum = aApplicationSignature[3] + aApplicationSignature[4];		
	}
	
	/**
	 * Writes an info request into aRequest and returns its length, counting the transaction
	 * prefix. Example: code 0x03 gives F9 00 5A 00 03 map, which is 6 bytes, and code 0x04 gives 5
	 * bytes. Any other code writes the header and returns 0.
	 */
	public int getInfoRequest(byte aRequestCode, byte aInfoMap,byte [] aRequest){
		int aIdx=0;

		if (XactNumberSupported()) {
			aRequest[aIdx++] = (byte)UmasCode.XACT_CODE;
			aRequest[aIdx++] = 0;
		}
		aRequest[aIdx++] = UmasCode.EXTENSION_CODE;
		aRequest[aIdx++] = 0;

		aRequest[aIdx++] = aRequestCode;
		switch (aRequestCode) {
			case UmasCode.GETAPPLIINFO:
				aRequest[aIdx++] = aInfoMap;
				return UmasCode.GETAPPLIINFO_LENGTH;
			case UmasCode.GETPLCSTATUS:
					return UmasCode.GETPLCSTATUS_LENGTH;
		}
		return 0;
	}


	/**
	 * Same decoding as setConnectParam, but for a single response selected by aRequestCode. Other
	 * codes and info maps are accepted and ignored after the header checks.
	 */
	public void analyzeInfoResponse (byte aRequestCode, byte aInfoMap,byte [] aReponse) throws ProtocolException {

		int aIdx=0;
		if (XactNumberSupported()) aIdx+=2;

		if (aReponse[aIdx] !=UmasCode.EXTENSION_CODE){
			throw new ProtocolException("Bad Response Code.... Waited:90, Received:"+Integer.toHexString((int)aReponse[aIdx]&0xFF), ProtocolException.BAD_RESPONSE_CODE);
		}

		aIdx = aIdx + 2;

		if (aReponse[aIdx++]!=(byte)UmasCode.POSITIVE_RESPONSE) {
			throw new ProtocolException("Bad Response Code.... Waited:0xFE, Received:"+Integer.toHexString((int)aReponse[aIdx-1]&0xFF), ProtocolException.BAD_RESPONSE_CODE);
		}

		switch (aRequestCode) {
			case UmasCode.GETAPPLIINFO:
				switch (aInfoMap) {
					case UmasCode.GAI_OBJADR:
					byte aNbObjects = aReponse[aIdx++];
					if (aNbObjects > pObjAdrDescr.length || aIdx + aNbObjects * 12 > aReponse.length)
						throw new ProtocolException("Bad Object Number: "+aNbObjects, ProtocolException.BAD_DATA_LENGTH);
					for (byte i=0;i<aNbObjects;i++) {
						pObjAdrDescr[i] = new ObjAdrDescr();
						pObjAdrDescr[i].mNb =  (aReponse[aIdx+3]<<24) | (aReponse[aIdx+2]&0xFF)<<16 | (aReponse[aIdx+1]&0xFF)<<8 | (aReponse[aIdx]&0xFF);
						aIdx= aIdx + 4;
						pObjAdrDescr[i].mBase = (short) (aReponse[aIdx+1]<<8 |  (aReponse[aIdx]&0xFF));
						aIdx= aIdx + 2;
						pObjAdrDescr[i].mBlock = (short) (aReponse[aIdx+1]<<8 |  (aReponse[aIdx]&0xFF));
						aIdx= aIdx + 2;
						pObjAdrDescr[i].mOffset =  (aReponse[aIdx+3]<<24) | (aReponse[aIdx+2]&0xFF)<<16 | (aReponse[aIdx+1]&0xFF)<<8 | (aReponse[aIdx]&0xFF);
						aIdx= aIdx + 4;
			
					}
					break;
					default:
						break;
				}
				break;
			case UmasCode.GETPLCSTATUS :
					aIdx = aIdx + 3;
					byte aApplicationSignatureLength = aReponse[aIdx++];
					long [] aApplicationSignature = new long[8];
					if (aApplicationSignatureLength > aApplicationSignature.length || aIdx + aApplicationSignatureLength * 4 > aReponse.length)
						throw new ProtocolException("Bad Application Signature Length: "+aApplicationSignatureLength, ProtocolException.BAD_DATA_LENGTH);
					for (byte i=0;i<aApplicationSignatureLength;i++) {
						aApplicationSignature[i] = aReponse[aIdx+3]<<24 | (aReponse[aIdx+2]&0xFF)<<16 | (aReponse[aIdx+1]&0xFF)<<8 | (aReponse[aIdx]&0xFF);
						aIdx=aIdx + 4;
					}
					mAppliChecksum = aApplicationSignature[3] + aApplicationSignature[4];
					break;
				default:
					break;
		}
	}

	/**
	 * Sets CurrentBlock/CurrentOffset for the next encoded address. Synchronized because both are
	 * shared fields read right after this call by getMessage and getMultiRequest.
	 */
	public synchronized void UpdateDirectAddressBlockOffset (AddressUmas aAddress) {

		// direct address: block and offset come from the object descriptors
		if (aAddress.getAddressType() == 0) {
			byte aObject 	= 0;
			short i_base 	= 0;
			short i_offsetWord = 1;
			// Object types 37, 38/40 and 39 are remapped to descriptor indexes 1, 3 and 4. Any
			// other type is used directly as the index, so it must be below 50 and already filled
			// by a connect response.
			switch (aAddress.getObjectType()){
				case 37:
					aObject = 1;
					i_offsetWord = 1;
					break;
				case 38:
				case 40:
					aObject = 3;
					i_offsetWord = 2;
					break;
				case 39:
					aObject = 4;
	                i_offsetWord = 2;
					break;
				default :
					aObject= aAddress.getObjectType();
			}
			ObjAdrDescr aObjAdrDescr = pObjAdrDescr[aObject];
			i_base	= aObjAdrDescr.mBase;
			// Descriptors 0 and 2 count one unit per element and the others two. This overrides
			// the values set in the switch.
			if ((aObject == 0) || (aObject == 2)) {
				i_offsetWord = 1;
			}else
			{
				i_offsetWord =2;
			 }
			// Worked example: base 0, address offset 10, descriptor offset 100 with two units per
			// element gives CurrentOffset = 100 + 10*2 = 120. A range that does not fit the
			// descriptor is refused.
			if ((aAddress.getOffset()>=i_base)&&
				(aAddress.getOffset()+aAddress.getQuantity()-i_base)<=aObjAdrDescr.mNb) {
				CurrentBlock	= aObjAdrDescr.mBlock;
				CurrentOffset	= aObjAdrDescr.mOffset + ((aAddress.getOffset()-i_base)*i_offsetWord);
			}else {
				throw new ProtocolException("UMAS address outside its object range", ProtocolException.BAD_ADDRESS);
			}
		}else {
			CurrentBlock	= (short)aAddress.block;
			CurrentOffset	= aAddress.offset;
		}
	}
	/**
	 * Checks one response against its request. The transaction number must match, and the response
	 * code sits 4 bytes in with the prefix or 2 without it.
	 */
	public void ResponseTest (IMessage aMsg) throws ProtocolException{
		byte respBuf[];
		int idx=0;
		respBuf = aMsg.getResponse();

		if  (XactNumberSupported())
		{
			if(getXactNumber(aMsg.getRequest()) != getXactNumber(respBuf))
			{
				if (cat.isDebugEnabled())
					cat.debug( " UMAS message number different , WAITED :"+getXactNumber(aMsg.getRequest())+" RECEIVED:"+getXactNumber(aMsg.getResponse()));
				throw new ProtocolException(" UMAS message number different , WAITED :"+getXactNumber(aMsg.getRequest())+" RECEIVED:"+getXactNumber(aMsg.getResponse()));
			}
			idx+=4;
		}else idx+=2;
		
		byte reqCode = aMsg.getRequest()[idx];
		byte respCode = respBuf[idx];

		// Only 0xFE is accepted, plus 0x55 when the request code is 0x25 (0x25 + 0x30). Anything
		// else throws.
		if (((respCode != reqCode + 0x30 ||
			 reqCode  != UmasCode.WRITE_VarList)) &&
			((respCode !=(byte)UmasCode.POSITIVE_RESPONSE ))) {
			
			// 0xFD followed by A1 A1 is a signature mismatch. It is counted and reported as
			// BAD_SIGNATURE rather than as a bad response code.
			if (respCode==(byte)UmasCode.NEGATIVE_RESPONSE)
			{
				if ((respBuf[idx+1]==(byte)UmasCode.err_SIGNATURE_RESPONSE)&&(respBuf[idx+2]==(byte)UmasCode.err_SIGNATURE_RESPONSE))
				{
					SignatureErrorFail++;
					if (cat.isDebugEnabled())
						cat.debug("RESPONSE SIGNATURE ERROR");
					throw new ProtocolException("SIGNATURE ERROR", ProtocolException.BAD_SIGNATURE);
				}else
				{
					if (cat.isDebugEnabled())
						cat.debug( " NEGATIVE RESPONSE:: Request: 0x"+Integer.toHexString(reqCode)+
												" Bad ERROR Code: 0x" + 
												Integer.toHexString(respBuf[6]&0xFF)+
												Integer.toHexString(respBuf[5]&0xFF));
				}
			}
			else
			{
				if (cat.isDebugEnabled()) 
					cat.debug("Request :"+reqCode+" Bad Response Code :"+Integer.toHexString(respCode));
			}
			throw new ProtocolException("Request: 0x"+Integer.toHexString(reqCode)+
										" Bad Response Code: 0x" + 
										Integer.toHexString(respCode&0xFF)+
										" - ERROR Code: 0x" +
										Integer.toHexString(respBuf[6]&0xFF)+
										Integer.toHexString(respBuf[5]&0xFF), ProtocolException.BAD_RESPONSE_CODE);
		}
	}

	/**
	 * Builds a single write (code 0x23) header and address for one location; the caller appends
	 * the value with setValue. Reads are refused.
	 */
	public IMessage getMessage(Address unParsedaddress, boolean bRead,
							IMessage aMsg2Send) throws ProtocolException  {
			
		int idx=0,i;
		long mask;
		Message aMessage = new Message(aMsg2Send);
		byte[] req = aMessage.getRequest();

		AddressUmas address = (AddressUmas)unParsedaddress;
		aMessage.setParsedAddress(address);	//sauvegarde address

		if (bRead) {
			throw new ProtocolException("Read Not supported");
		}

		idx	 = 0;
		if (XactNumberSupported()) {
			req[idx++] = (byte)UmasCode.XACT_CODE;
			req[idx++] = 0;
		}
		req[idx++] = UmasCode.EXTENSION_CODE;
		req[idx++] = 0;

		req[idx++] = UmasCode.WRITE_BOL;
		i = idx;

		//SAME Signature as connect message ( java Comm CHKSUM)
		for (mask=0;mask<=24;mask+=8)
			req[i++] = (byte)((mAppliChecksum >>mask)&0xFF);

		req[i++] = 0x01; // i_nbAddr

		// Maps the data type to the wire type code 0-4. Bit 0x10 is added below for arrays, which
		// also adds a 2-byte element count after the offset.
		switch (address.getDataType()) {
			case 1:
			case 2:
			case 3:
			case 9:
			case 21:
				req[i] = 1;		//- types
			break;
			case 4:
			case 5:
			case 22:
				req[i] = 2;		//- types
			break;
			case 6:
			case 7:
			case 8:
			case 10:
			case 14:
			case 15:
			case 23:
				req[i] = 3;		//- types
			break;
			case 11:
			case 12:
			case 13:
			case 16:
			case 24:
				req[i] = 4;		//- types
			break;
			case 25:
				req[i] = 0;		//- types
			break;
			default :
				throw new ProtocolException("TYPE :"+address.getDataType()+"not supported on WRITE VALUE");
		}

		if (address.getQuantity()  > 1) 
			req[i] |= 0x10;						//- detect an array
		i++;

		UpdateDirectAddressBlockOffset(address);

		req[i++] = (byte)(CurrentBlock & 0xFF);
		req[i++] = (byte)((CurrentBlock >> 8)&0xFF);
		for (mask=0;mask<=24;mask+=8)
			req[i++] = (byte)((CurrentOffset >> mask)& 0xFF);

		if (address.getQuantity()  > 1) {
			req[i++] = (byte)(address.getQuantity() & 0xFF);
			req[i++] = (byte)((address.getQuantity() >> 8)&0xFF);
		}
		aMessage.resetReadMode();
		
		aMessage.setRequestLen(i);
		return aMessage;
	}

	/**
	 * Packs several writes, starting at aMessageList[aIdx0], into one 0x23 request. The layout is
	 * described below. getNextDataIndex then tells the caller where the next request must start.
	 */
	public IMessage getMultiRequest	(DataBuffer[] aMessageList, int aIdx0,
									 boolean bRead, IMessage aMsg2Send)
													throws ProtocolException {
			
		int idx,i,nbReq,overlap;

		Message aMessage = new Message(aMsg2Send);
		byte[] req = aMessage.getRequest();

		idx		 = 0;
		overlap  = nbReq = 0;

		if (bRead) {
			throw new ProtocolException("Read Not supported");
		}

		// Message format is :
		// - Signature	2 bytes
		// - code 	0x23 	1 byte
		// - signature	4 bytes
		// - nbAddr		1 byte
		// then for each address :
		// - types	1 byte
		// - ID		2 bytes
		// - Offset	4 bytes
		// - Nb		2 bytes (arrays only)
		// - value
		//

		if (XactNumberSupported()) {
			req[idx++] = (byte)UmasCode.XACT_CODE;
			req[idx++] = 0;
		}
		req[idx++] = UmasCode.EXTENSION_CODE;
		req[idx++] = 0;

		req[idx++] = UmasCode.WRITE_BOL;

		i = idx;
		long mask;

		//SAME Signature as connect message ( java Comm CHKSUM)
		for (mask=0;mask<=24;mask+=8)
			req[i++] = (byte)(mAppliChecksum >>mask&0xFF);

		// Remembers where the address count byte goes. It can only be written after the loop, once
		// the number of packed entries is known.
		int i_nbAddr = idx + 4;
		idx = idx + 4 + 1; 	//- skip i_nbAddr  byte
		/* - main loop to fill the working buffer
		- i_offset limits the max message length
		*/
		AddressUmas address = null;
		// The loop index i is reused here after holding the signature write position; from here on
		// idx is the write position.
		for(	i=aIdx0;i<aMessageList.length;i++) {
			// ID object name
			address = (AddressUmas)aMessageList[i].getAddress();

			aMessage.setParsedAddress(address);	//sauvegarde address

			switch (address.getDataType()) {
				case 1:
				case 2:
				case 3:
				case 9:
				case 21:
					req[idx] = 1;			//- types
				break;
				case 4:
				case 5:
				case 22:
					req[idx] = 2;		//- types
				break;
				case 6:
				case 7:
				case 8:
				case 10:
				case 14:
				case 15:
				case 23:
					req[idx] = 3;			//- types
				break;
				case 11:
				case 12:
				case 13:
				case 16:
				case 24:
					req[idx] = 4;		//- types
				break;
				case 25:
					req[idx] = 0;			//- types
				break;
				default :
					throw new ProtocolException("TYPE :"+address.getDataType()+"not supported on WRITE VALUE");
			}
			if (address.getQuantity()  > 1) req[idx] |= 0x10;		//- detect an array
			idx++;
			UpdateDirectAddressBlockOffset(address);

			req[idx++] = (byte)(CurrentBlock & 0xFF);
			req[idx++] = (byte)((CurrentBlock >> 8)&0xFF);
			for (mask=0;mask<=24;mask+=8)
				req[idx++] = (byte)((CurrentOffset >> mask)& 0xFF);
		
			if (address.getQuantity()  > 1) {
				req[idx++] = (byte)(address.getQuantity() & 0xFF);
				req[idx++] = (byte)((address.getQuantity() >> 8)&0xFF);
			}
			// setValue appends at the request length, so the length must be brought up to the
			// header end before calling it.
			aMessage.setRequestLen(idx);
			

			setValue (aMessage, aMessageList[i].getData());
			idx = aMessage.getRequestLen();
			nbReq++;
			
			// the message is closed once it reaches 215 bytes
			if (idx >= 215) {
				overlap = 1;
				break;
			}

		}
		// Insert actual message numbers
		req[i_nbAddr] = (byte)(nbReq);
		aMessage.resetReadMode();
		// After a break, i still points at the entry that was just packed, so it is advanced.
		// After a normal end, i already equals aMessageList.length.
		if (overlap != 0) i++;
		multiReqNextIndex = i;
		return aMessage;
	}

	/**
	 * Appends the value of aData at the current request length and moves the length forward. The
	 * request code must already be 0x23 or 0x25. All values are little-endian, one byte per
	 * boolean or byte element.
	 */
	public void setValue (IMessage aMsg2Send, IData aData) throws ProtocolException{
		byte[] req = aMsg2Send.getRequest();
		long l_value;
		int value;
		// code 	0x23/x25 	1 byte
		int i = aMsg2Send.getRequestLen(), i_code=0;
		AddressUmas address = (AddressUmas)((Message)aMsg2Send).getParsedAddress();
		if (XactNumberSupported()) i_code+=2;
		
		if (  (req[2+i_code] != UmasCode.WRITE_BOL) && (req[2+i_code]!=UmasCode.WRITE_VarList) ) {
			throw new ProtocolException("UMAS : Bad Write Request Code");
		}
		
		switch(address.getDataType())
		{
			case 1:
			case 25:
				if (address.getQuantity() > 1) {
					boolean[] booleanTab = aData.getBooleanArray();
                    if( booleanTab.length > address.getQuantity() )
                        throw new ProtocolException("UMAS Bad IData Length", ProtocolException.BAD_DATA_LENGTH);
					
					// This loop runs over the address quantity, so the boolean array must hold at
					// least that many elements. Longer arrays were rejected just above.
					for (int cpt =0;cpt < address.getQuantity()  ;cpt++)
					{
						if (booleanTab[cpt])
								req[i++] = (byte)0x01;
						else
								req[i++] = (byte)0x00;
					}		
				}else {
					if (aData.getBoolean()) {
							req[i++] = (byte)0x01;
					}else{
							req[i++] = (byte)0x00;
					}
				}
				aMsg2Send.setRequestLen(i);
				break;
			case 2:
			case 3:
			case 9:
			case 21:
				if (address.getQuantity() > 1) {
					byte[] byteTab = aData.getByteArray();
                    if( byteTab.length > address.getQuantity() )
                        throw new ProtocolException("UMAS Bad IData Length", ProtocolException.BAD_DATA_LENGTH);
					
					for (int cpt =0;cpt < address.getQuantity()  ;cpt++)
						req[i++] = byteTab[cpt];
				}else
					req[i++] = aData.getByte();
				aMsg2Send.setRequestLen(i);
				break;

			case 6:
			case 7:
			case 10:
			case 14:
			case 15:
			case 23:
			{
				int[] intTab = aData.getIntArray();
				int len=intTab.length;
				if ( len > address.getQuantity()) {
					throw new ProtocolException("UMAS Bad IData Length", ProtocolException.BAD_DATA_LENGTH);
				}
				int offset=aMsg2Send.getRequestLen();
				// Only intTab.length elements are written, which may be fewer than the address
				// quantity. Example: 3 ints at offset 20 fill bytes 20..31 and set the length to
				// 32.
				for (int cpt =len-1;cpt>=0;cpt--)
				{
						value=intTab[cpt];
					req[offset+4*cpt+3] = (byte)((value >>24)&0xFF);
					req[offset+4*cpt+2] = (byte)((value >>16)&0xFF);
					req[offset+4*cpt+1] = (byte)((value >> 8)&0xFF);
					req[offset+4*cpt  ] = (byte)(value & 0xFF);
				}
				aMsg2Send.setRequestLen(offset+len*4);
			}
			break;

			case 4:
			case 5:
			case 22:
			{
				short [] shortTab = aData.getShortArray();
				int len = shortTab.length;
				if ( len > address.getQuantity()) {
					throw new ProtocolException("UMAS Bad IData Length", ProtocolException.BAD_DATA_LENGTH);
				}
				int offset=aMsg2Send.getRequestLen();
				for (int cpt =len-1;cpt>=0;cpt--)
				{
					req[offset+2*cpt+1] = (byte)((shortTab[cpt] >> 8)&0xFF);
					req[offset+2*cpt] = (byte)(shortTab[cpt] & 0xFF);
				}
				aMsg2Send.setRequestLen(offset+len*2);
			}
			break;

			case 8:
			{			
				float [] floatTab = aData.getFloatArray();
				int len = floatTab.length;
				if ( len > address.getQuantity()) {
					throw new ProtocolException("UMAS Bad IData Length", ProtocolException.BAD_DATA_LENGTH);
				}
				int offset=aMsg2Send.getRequestLen();
				for (int cpt =len-1;cpt>=0;cpt--)
				{
					// Floats go on the wire as their IEEE 754 bit pattern.
					value=Float.floatToIntBits(floatTab[cpt]);
					req[offset+4*cpt+3] = (byte)((value >>24)&0xFF);
					req[offset+4*cpt+2] = (byte)((value >>16)&0xFF);
					req[offset+4*cpt+1] = (byte)((value >> 8)&0xFF);
					req[offset+4*cpt  ] = (byte)(value & 0xFF);
				}
				aMsg2Send.setRequestLen(offset+len*4);
			}
			break;
			
			case 11:
			case 12:
			case 13:
			case 16:
			case 24:
			{
				long[] longTab = aData.getLongArray();
				int len = longTab.length;
				if ( len > address.getQuantity()) {
					throw new ProtocolException("UMAS Bad IData Length", ProtocolException.BAD_DATA_LENGTH);
				}
				int offset=aMsg2Send.getRequestLen();
				for (int cpt =len-1;cpt>=0;cpt--)
				{
					l_value=longTab[cpt];
					req[offset+8*cpt+7] = (byte)((l_value >>56)&0xFF);
					req[offset+8*cpt+6] = (byte)((l_value >>48)&0xFF);
                    req[offset+8*cpt+5] = (byte)((l_value >>40)&0xFF);
                    req[offset+8*cpt+4] = (byte)((l_value >>32)&0xFF);
					req[offset+8*cpt+3] = (byte)((l_value >>24)&0xFF);
					req[offset+8*cpt+2] = (byte)((l_value >>16)&0xFF);
					req[offset+8*cpt+1] = (byte)((l_value >> 8)&0xFF);
					req[offset+8*cpt  ] = (byte)(l_value & 0xFF);
				}
				aMsg2Send.setRequestLen(offset+len*8);
			}
			break;
			default :
					throw new ProtocolException("TYPE :"+address.getDataType()+"not supported on WRITE VALUE");
		}
	}

	 /**
		  * getOptimizedMessages - build the optimized read messages for
		  * an array of controls .
		  * @param aOptMsgList - optimized messages available for reuse
		  * @param aElts - controls to read
		  * @param aMsg2Send - template message
		  * @param aSymbolTable - symbol table
		  * @return Optimized messages
	 */
public synchronized OptimizedMessage [] getOptimizedMessages
	(
		List aOptMsgList,
		IControl [] aElts,
		IMessage aMsg2Send,
		String aSymbolTable
	)
	throws ProtocolException {

		int vLength;
		int myNb;
		short myID;
		int vNbCtrl;
		int vMaxSize;
		int vNb;
		IControl aCtrl;
		AddressUmas aAddr;
		int vNbOpt;
		OptimizedMessage [] vOptMsgArray = null;
		OptimizedMessage vElt=null;
		Message vMsg;
		
		vMaxSize = aMsg2Send.getRequestLen();
		vNbCtrl = aElts.length;
		vNb = aOptMsgList.size()-1;

		if (vMaxSize > MAX_DTGR_SIZE)
			vMaxSize = MAX_DTGR_SIZE;

		try {
			// The native library is loaded once, on the first call, before either native method is
			// used.
			if (!m_loaded) {
				cat.info("Loading " + OPTIMIZER_LIBRARY_NAME + ".o Library");
				System.loadLibrary(OPTIMIZER_LIBRARY_NAME);
				m_loaded = true;
			}
			for (int i=0;i<vNbCtrl;i++) {
				aCtrl = aElts[i];
				aAddr =(AddressUmas) aCtrl.getParsedAddress();
				
				pQty[i]=(short)aAddr.getQuantity();
			
				pType[i] = aAddr.getObjectType();
				pBool[i] = aAddr.isEBoolVar();
				pNumberItem[i] = aAddr.getQuantity();

				cat.debug("size:"+aAddr.getObjectSize());				
				pSizeItem[i] = aAddr.getObjectSize();
				
				pBlock[i]= (short)aAddr.getBlock();
				pBaseOffset[i] = aAddr.getOffset();
				
				if (cat.isDebugEnabled()) {
					cat.debug("OPTIMIZED address: " + pAddr[i] + " qty: " + pQty[i] +
							  "Bool: " + pBool[i]);
				}
				// For direct addresses the block and offset are recomputed from the object
				// descriptors, with the same mapping as UpdateDirectAddressBlockOffset. When the
				// range does not fit, the address's own block and offset stay.
				if (aAddr.getAddressType() == 0) {
					pAccessMode[i] = 	(OFS_TOPO_IN_BOL);
					
					int aObject = 0;
	                int i_offsetWord = 1;
					
	                switch (aAddr.getObjectType()){
						case 37:
							aObject = 1;
							i_offsetWord = 1;
							break;
						case 38:
						case 40:
							aObject = 3;
							i_offsetWord = 2;
							break;
						case 39:
							aObject = 4;
							i_offsetWord = 2;
							break;
						default :
							aObject= aAddr.getObjectType();
				    }
	                ObjAdrDescr aObjAdrDescr = pObjAdrDescr[aObject];
					// The element width here depends only on the object type (S or M: 1, else 2),
					// not on the descriptor index.
					i_offsetWord = ((pType[i] == BASIC_TYPE_S) ||
							(pType[i] == BASIC_TYPE_M)) ? 1 : 2;


					if (aAddr.getOffset()>=aObjAdrDescr.mBase &&
					    (aAddr.getOffset()+aAddr.getQuantity()-aObjAdrDescr.mBase)<=aObjAdrDescr.mNb) {
						pBlock[i]	= aObjAdrDescr.mBlock;
						pBaseOffset[i]	= aObjAdrDescr.mOffset + (aAddr.getOffset()-aObjAdrDescr.mBase)*i_offsetWord;
					}
				} else {
					
					pAccessMode[i] = (OFS_AM_BOL);
					
				}
			}

			if (cat.isDebugEnabled()) {
				cat.debug("vMaxSize:"+vMaxSize+
									" CHKSUM:"+mAppliChecksum+
									" Length"+vNbCtrl+
									"pBool:"+pBool[0]+
									" pBlock:"+pBlock[0]+
									" pBaseOffset:"+pBaseOffset[0]+
									" pSizeItem:"+pSizeItem[0]+
									" pNumberItem:"+pNumberItem[0]);
			}

	
			int vXact =0;
	
            if (XactNumberSupported()) vXact=2;
	
            vNbOpt =
                             GetReadUmasOptMsg( vMaxSize,	vXact,mAppliChecksum,vNbCtrl,
								pType,
								pAddr,
								pQty,
								pAccessMode,
								pBool,
								pBlock,
								pBaseOffset,
								pSizeItem,
								pNumberItem);

			if (cat.isDebugEnabled()) {
				cat.debug("vMaxSize:"+vMaxSize+
									" CHKSUM:"+mAppliChecksum+
									" Length"+vNbCtrl+
									"pBool:"+pBool[0]+
									" pBlock:"+pBlock[0]+
									" pBaseOffset:"+pBaseOffset[0]+
									" pSizeItem:"+pSizeItem[0]+
									" pNumberItem:"+pNumberItem[0]);
			}
			if (cat.isDebugEnabled())
				cat.debug("Update vNbOpt:"+vNbOpt+"nbctrl:"+vNbCtrl);
			vOptMsgArray = new OptimizedMessage[vNbOpt];

			synchronized (aOptMsgList) {
				// The optimizer has already decided how many messages to produce.
				// GetNextUmasRequest returns the next one on each call, so these calls must stay
				// in order.
				for (int j=0; j < vNbOpt; j++) {
		
					vLength = 0;
		
					myNb	= pNumberItem[j];
					myID	= pBlock[j];
		
					// vNb counts down the reusable list; once it goes negative, new messages are
					// created and appended.
					if ( vNb < 0) {
						vElt = new OptimizedMessage( myNb, myID);
						aOptMsgList.add(vElt);
						vMsg = new Message(aMsg2Send);
						vElt.setMessage(vMsg);
					} else {
						vElt = (OptimizedMessage) aOptMsgList.get(vNb);
						vElt.setParams(myNb,myID);
						vNb--;
						vMsg = (Message) vElt.getMessage();
					}
					// Fill Header
					byte[] req = vMsg.getRequest();
		
					//Get Request Optim
                    vLength = GetNextUmasRequest( 
                                req,
                                vElt.CtrlId,
								vElt.OffsetData,
                                vElt.SizeData,
                                vElt.OffsetItem,
								vElt.OffsetStatus);
	
					if (cat.isDebugEnabled()) {
						cat.debug("COntrol Number\t:"+myNb);
						cat.debug("Object Number\t:"+myID);
						cat.debug("vLength \t\t\t:"+vLength);
						cat.debug("CTId\t\t\t\t:"+vElt.CtrlId[0]);
						cat.debug("OffsetData\t\t:"+vElt.OffsetData[0]);
						cat.debug("SizeData\t\t\t:"+vElt.SizeData[0]);
						cat.debug("OffsetItem\t\t:"+vElt.OffsetItem[0]);
						cat.debug("Offsetstatus\t\t:"+vElt.OffsetStatus[0]);
						cat.debug("vLength\t\t\t:"+vLength);
					}
					
					// Overwrites the transaction prefix with a fresh number per message. The
					// number wraps within one byte.
					if (XactNumberSupported()) {
						req[0] = (byte)UmasCode.XACT_CODE;
						req[1] = (byte)(++XactNumber);
					}
					vMsg.setRequestLen(vLength);
		
					// Add all controls to this message
					vElt.addElt(aElts,myNb);
					
					vOptMsgArray[j] = vElt;
				} // end for vNbOpt
	
				//clear the messages not used this time
				while (vNb >= 0) {
					vElt = (OptimizedMessage) aOptMsgList.get(vNb);
					vElt.clearElt();
					vNb--;
				}
			}

		} catch (Exception e) {e.printStackTrace(); cat.error("PLC COM classes",e);}
		if (cat.isDebugEnabled())
			cat.debug("vOptMsgList:"+vOptMsgArray[0].nbElts);
		return vOptMsgArray;
	}

	/**
	 * Decodes one control's slice of a response. Data starts at aOffset + offData, nbBytes long,
	 * and fills elements from aNb onward. Quality drops to 0 while decoding and is set to 1 at the
	 * end.
	 */
	protected void updateControl(IControl aCtrl, int reqOffset,
						 byte aDataBuffer[], int aOffset,
						 int offData,
						 int nbBytes,
						 int aNb) {
		AddressUmas aAddr = (AddressUmas)aCtrl.getParsedAddress();
		int aQty =aAddr.getQuantity();
		IData aData = aCtrl.getDataValue();
		int i_idx=aNb;
		boolean changed = false;
		int i_offsetCtrl= 0;
		int i_value;
		long l_value;
		int i;

		byte   d_byte;
		boolean d_bool;
      	short  d_int;

		if (cat.isDebugEnabled())
			cat.debug( "Control :"+
											aCtrl.getName() +
											"  SizeItem= " +
											aAddr.getObjectSize() +
											" aOffset:" +
											aOffset +
											" a offsetdata:" +
											offData);
		int old_quality = aData.getQuality();
		aData.setQuality(0);
		
		i = 0;
		// reqOffset is reused as the position of the control data in the buffer
		switch(aAddr.getObjectSize())
		{				
			case 4:
				switch(aAddr.getDataType())
				{
					case 8:
						i = nbBytes/4;
						// i ends as the index just past the last element filled. Example: floats
						// at aNb 6 with 16 bytes give i = 6 + 4 = 10.
						i+=i_idx;
						reqOffset = aOffset + offData;
						if (nbBytes/4==1 && aQty==1) { //normal case		

							i_value = (( ((int)(aDataBuffer[reqOffset +3]))<<24 ) |
									   (((int)(aDataBuffer[reqOffset +2]) & 0xFF)<<16) |
									   (((int)(aDataBuffer[reqOffset +1]) & 0xFF)<<8) |
									   (((int)(aDataBuffer[reqOffset ]) & 0xFF)));
									   
							if (aData.getFloat() != Float.intBitsToFloat(i_value)){							   
								aData.setFloat(Float.intBitsToFloat(i_value));
								changed = true;
							}
						} else {
							float [] realTab = aData.getFloatArray();
							for (;i_idx<i;i_idx++) {
								float aFloat = realTab[i_idx];
								i_value =(( ((int)(aDataBuffer[reqOffset +i_offsetCtrl+3]))<<24 ) |
												 (((int)(aDataBuffer[reqOffset +i_offsetCtrl+2]) & 0xFF)<<16) |
										  		 (((int)(aDataBuffer[reqOffset +i_offsetCtrl+1]) & 0xFF)<<8) |
										  		 (((int)(aDataBuffer[reqOffset +i_offsetCtrl]) & 0xFF)));
								if (aFloat != Float.intBitsToFloat(i_value)) {										
									realTab[i_idx] = Float.intBitsToFloat(i_value);
									changed = true;
								}
								i_offsetCtrl+=4;
							}
							if (changed) aData.setFloatArray(realTab);
						}
					break;
					// manage Date types
					case 10:
					case 14:
					case 15:
					default:
					{
						i = nbBytes/4;
						i+=i_idx;
						reqOffset = aOffset + offData;
						if (nbBytes/4==1 && aQty==1)
						{		
							i_value = (( ((int)(aDataBuffer[reqOffset +3]))<<24 ) |
									   (((int)(aDataBuffer[reqOffset +2]) & 0xFF)<<16) |
									   (((int)(aDataBuffer[reqOffset +1]) & 0xFF)<<8) |
									   (((int)(aDataBuffer[reqOffset ]) & 0xFF)));
							if (aData.getInt() != i_value)
							{
								switch(aAddr.getDataType())
								{
									case 10:
										// Masking an int with 0xFFFFFFFF leaves it unchanged; the
										// value is widened to long with sign extension.
										aData.setTime(i_value&0xFFFFFFFF, 21);
										break;
									
									case 14:
										aData.setTime(i_value&0xFFFFFFFF, 18);
										break;
									
									case 15:
										aData.setTime(i_value&0xFFFFFFFF, 19);
										break;
									
									default:
										aData.setInt(i_value);
								}

								changed = true;
							}								
						}
						else
						{
							int [] intTab = aData.getIntArray();
							for (;i_idx<i;i_idx++)
							{
								int aInt = intTab[i_idx];
								i_value =(( ((int)(aDataBuffer[reqOffset +i_offsetCtrl+3]))<<24  ) |
										 (((int)(aDataBuffer[reqOffset +i_offsetCtrl+2]) & 0xFF)<<16) |
								  		 (((int)(aDataBuffer[reqOffset +i_offsetCtrl+1]) & 0xFF)<<8) |
								  		 (((int)(aDataBuffer[reqOffset +i_offsetCtrl]) & 0xFF)));
								  		 
								if (aInt != i_value)
								{										
									intTab[i_idx] = i_value;
									changed = true;
								}
								 i_offsetCtrl+=4;									
							}
							if (changed)
								aData.setIntArray(intTab);
						}
						break;
					}
				}
			 break;

			// 	BOOL / BYTE
			case 1:
                switch(aAddr.getDataType())
                {
                    case 1:
                    case 25:
                        i = nbBytes;
                        i+=i_idx;

                    reqOffset = aOffset + offData;
                    if (nbBytes==1 && aQty==1)
                    {
						// A single boolean uses only bit 0, but array elements count any non-zero
						// byte as true.
						d_bool = (aDataBuffer[reqOffset]&0x01)!=0;
						if (d_bool != aData.getBoolean())
						{
							aData.setBoolean(d_bool);
							changed = true;
						}
                    }
					else
                    {
						boolean [] boolTab = aData.getBooleanArray(); 
						for (;i_idx<i;i_idx++)
						{
							d_bool = aDataBuffer[reqOffset + i_offsetCtrl]!=0;
							if (d_bool != boolTab[i_idx])
							{
								boolTab[i_idx]= d_bool;
								changed = true;
							}
							i_offsetCtrl+=1;
						}
						if (changed)
							aData.setBooleanArray(boolTab);
	 				}
                    break;
               	 default:
               	 {
                    i = nbBytes;
                    i+=i_idx;
                    reqOffset = aOffset + offData;
                    if (nbBytes==1 && aQty==1)
                    {
						d_byte = aDataBuffer[reqOffset];
                       	if (d_byte != aData.getByte())
                        {
                            aData.setByte(d_byte);
                            changed = true;
                        }
                    }
					else
                    {
                        byte [] byteTab = aData.getByteArray();
						for (;i_idx<i;i_idx++)
                        {
							d_byte = aDataBuffer[reqOffset + i_offsetCtrl];
                           	if (d_byte != byteTab[i_idx])
                            {
								byteTab[i_idx] = d_byte;
                                changed = true;
                            }
							i_offsetCtrl+=1;
                       	}
                        if (changed)
                            aData.setByteArray(byteTab);
                    }
                    break;
               	}
			}

			break;
			
			// Words
			case 2:
				int nbrWords	= nbBytes/2;
				
				i = nbrWords;
				i+=i_idx;
				reqOffset = aOffset + offData;
				if (nbrWords==1 && aQty==1)	{ //normal case		
					d_int =   (short) ((aDataBuffer[reqOffset +1]<<8) |
							  (aDataBuffer[reqOffset ]& 0xFF) );
					if (aData.getShort() != d_int)
					{
						aData.setShort(d_int);
						changed = true;
					}
				} else {
					short [] aShortTab = aData.getShortArray();

					for (;i_idx<i;i_idx++) {
						d_int =   (short) ((aDataBuffer[reqOffset +i_offsetCtrl+1]<<8 ) |
								(aDataBuffer[reqOffset +i_offsetCtrl]& 0xFF) );
						if (aShortTab[i_idx] != d_int) {
							aShortTab[i_idx] = d_int;
							changed = true;
						}
						i_offsetCtrl+=2;
					}
					if (changed)
						aData.setShortArray(aShortTab);
				}
				break;
			case 8:
				//long
				int nbrLongs	=  nbBytes/8;
				i = nbrLongs;
				i+=i_idx;
				reqOffset = aOffset + offData;
				if (nbrLongs==1 && aQty==1)
				{	//normal case		
					l_value =   ((long) (aDataBuffer[reqOffset +7] & 0xFF)<<56 |
								(long) (aDataBuffer[reqOffset +6] & 0xFF)<<48 |
								(long) (aDataBuffer[reqOffset +5] & 0xFF)<<40 |
								(long) (aDataBuffer[reqOffset +4] & 0xFF)<<32 |
								(long) (aDataBuffer[reqOffset +3] & 0xFF)<<24 |
								(long) (aDataBuffer[reqOffset +2] & 0xFF)<<16 |
								(long) (aDataBuffer[reqOffset +1] & 0xFF)<<8  |
								(long) (aDataBuffer[reqOffset  ] & 0xFF));
			
					if (aAddr.getDataType() == 16){
						if (aData.getLong() != l_value) 
						{
							aData.setTime(l_value, 20);
							changed = true;
						}
					}else{
						if (aData.getLong() != l_value) 
						{
							aData.setLong(l_value);
							changed = true;
						 }
					}
				} else {
					long [] longTab = aData.getLongArray();
					for (;i_idx<i;i_idx++)
					{
						l_value =   ((long) (aDataBuffer[reqOffset +i_offsetCtrl +7] & 0xFF)<<56 |
								(long) (aDataBuffer[reqOffset +i_offsetCtrl +6] & 0xFF)<<48 |
								(long) (aDataBuffer[reqOffset +i_offsetCtrl +5] & 0xFF)<<40 |
								(long) (aDataBuffer[reqOffset +i_offsetCtrl +4] & 0xFF)<<32 |
								(long) (aDataBuffer[reqOffset +i_offsetCtrl +3] & 0xFF)<<24 |
								(long) (aDataBuffer[reqOffset +i_offsetCtrl +2] & 0xFF)<<16 |
								(long) (aDataBuffer[reqOffset +i_offsetCtrl +1] & 0xFF)<<8  |
								(long) (aDataBuffer[reqOffset +i_offsetCtrl  ] & 0xFF) );
						if (longTab[i_idx] != l_value)
						{
							longTab[i_idx] = l_value;
							changed = true;
						}
						i_offsetCtrl+=8;
					}
					if (changed)
					{
						aData.setLongArray(longTab);
					}
				}
				break;
			default:
				throw new ProtocolException(ProtocolException.BAD_ADDRESS);
		}
		
		// A control whose quality was 0 (fresh from getIData) is always marked changed.
		if(changed || (old_quality == 0))
		{
			aCtrl.setChanged();
		}
		aData.setQuality(1);
		// Listeners are notified only when this slice ends at the last element. Example: quantity
		// 10 split over messages fires only for the slice reaching i = 10.
		if (i==aQty && aCtrl.isChanged())
		{
			aCtrl.firePropertyChange();
		}
	}       								 

	/**
	 * Checks the response header, then hands each control its slice using the per-control offsets
	 * filled in by the optimizer. A control whose decoding fails gets bad quality, and the rest
	 * are still processed.
	 */
	public void updateValues(OptimizedMessage aOptMessage, byte[] aBuf, int r_offset)
														   throws ProtocolException {
		int offset=0;
		int aElt;

			if (XactNumberSupported()) offset=2;

			if ( aBuf[offset] !=UmasCode.EXTENSION_CODE){
				PublishBadQuality("UMAS Bad Response (Signature) Code.... Waited:"+Integer.toHexString(UmasCode.EXTENSION_CODE)+" Received:"+Integer.toHexString((int)aBuf[offset]&0xFF),aOptMessage);
				return;
			}

			offset= offset + 2;
			if (aBuf[offset]!=(byte)UmasCode.POSITIVE_RESPONSE) {
				PublishBadQuality("UMAS Bad Response Code.... Waited:"+Integer.toHexString(UmasCode.POSITIVE_RESPONSE)+" Received:"+Integer.toHexString((int)aBuf[offset]&0xFF),aOptMessage);
				
				// On a signature error, the first two occurrences reset the transaction number and
				// raise ONLINE_UPDATE. After that BAD_SIGNATURE is raised until
				// resetOnlineUpdateFlag lowers the count.
				if ( aBuf[offset] == (byte)UmasCode.NEGATIVE_RESPONSE &&
					(aBuf[offset+1] ==(byte)UmasCode.err_SIGNATURE_RESPONSE)&&
					(aBuf[offset+2] ==(byte)UmasCode.err_SIGNATURE_RESPONSE)
				   ) {
				   if (SignatureErrorFail<=1)
				   {
				   	 SignatureErrorFail++;
				   	 XactNumber = 0;
					throw new ProtocolException("updateValues:: SIGNATURE ERROR", ProtocolException.ONLINE_UPDATE);
				   }				 
				   else {
				   	
					throw new ProtocolException("updateValues: SIGNATURE ERROR", ProtocolException.BAD_SIGNATURE);
				   }
				}
				return;
			}

			// Skips the 0xFE code byte; status offsets are relative to the byte after it.
			offset++;

			//start the analysis of optimized info
			IControl[] aCtrls = aOptMessage.getEltList();
			int aNbCtrl = 0;
			int aNb     = 0;
			if (cat.isDebugEnabled())
			cat.debug("Update vNbCtrl:"+aOptMessage.nbElts);
			for (int i = 0; i < aOptMessage.nbElts; i++){
				
				aElt = aOptMessage.CtrlId[i];
				
				// Correctly locate the data buffer
				
				int aOffsetData = aOptMessage.OffsetData[i];
				int aSizeData   = aOptMessage.SizeData[i];
				int aOffsetItem = aOptMessage.OffsetItem[i];
				int aStatus		= aOptMessage.OffsetStatus[i];
				try {
					if (cat.isDebugEnabled()) {
						cat.debug(" Control no "+aElt +"OffsetStatus: "+aStatus+
								", OffsetData: "+aOffsetData+" , vSizeData: "+aSizeData+" , vOffsetItem: "+aOffsetItem);
	 					 TraceReq(aBuf,"Response buffer :");
					}
	
					// r_offset is passed through, but updateControl overwrites it with aOffset +
					// offData.
					updateControl(aCtrls[aElt],r_offset,aBuf,offset+aStatus,
															aOffsetData,aSizeData,
															aOffsetItem);
				}catch(Exception e) {
					PublishBadQuality(aCtrls[aElt]);
					cat.error("UMAS UpdateControl Exception :"+e.getMessage());
					cat.error( "OffsetStatus: "+offset+
							", OffsetData: "+aOffsetData+
							" , vSizeData: "+aSizeData+
							" , vOffsetItem: "+aOffsetItem,e);
				    TraceReq(aBuf,"Response buffer :");
					
					{
					   String aSaveMsg = new String();
				   	   aSaveMsg += "OffsetStatus ("+(aNbCtrl-1)+"): ";
                       for(int j = 0; j < aNbCtrl+1; j++)
                       {
                           aSaveMsg += aOptMessage.OffsetStatus[j];
                           aSaveMsg += ",";
                                                 
                       }
                       aSaveMsg += " \\n OffsetData ("+i+"): ";
                       for(int j = 0; j < aOptMessage.nbElts; j++)
                       {
                           aSaveMsg += aOptMessage.OffsetData[j];
                           aSaveMsg += ",";
                       }
                       aSaveMsg += " \\n SizeData ("+i+"): ";
                       for(int j = 0; j < aOptMessage.nbElts; j++)
                       {
                           aSaveMsg += aOptMessage.SizeData[j];
                           aSaveMsg += ",";
                       }
                       
                       
                       cat.error( aSaveMsg);
					}
                    
					}				

			}
	}

	/**
	 * Always true, so every frame carries the 2-byte transaction prefix and all the
	 * prefix-skipping branches are taken.
	 */
	public boolean XactNumberSupported()
	{
		return true;
	}

	public int getNextDataIndex() {
		return multiReqNextIndex;
	}
	
	/**
	 * Counterpart of the increment in updateValues; never lets the count go below 0.
	 */
	public void resetOnlineUpdateFlag()
	{
		SignatureErrorFail--;
		if(SignatureErrorFail < 0)
			SignatureErrorFail = 0;
	}

	public String getType() {
        return "Umas";
    }
		
}
