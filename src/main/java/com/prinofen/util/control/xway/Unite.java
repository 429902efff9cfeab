/*
 * Turns control addresses into request frames for a PLC message protocol, and decodes the response
 * frames back into each control's IData. getMessage and getMultiRequest build read and write
 * frames, and setValue appends the values to write. getMessageToValidate and ValidCtrl learn the
 * IO class of IO addresses, which later chooses the write frame and the RDMI decoder.
 * getOptimizedMessages gives per-tag arrays to a native library, which packs many controls into a
 * few read requests; updateValues then hands each response to the RIOCH, RDMI or standard decoder
 * by its response code. Because XactNumberSupported returns true, every frame begins with 0xF9 and
 * a number taken from the static XactNumber counter, and every decoder skips those two bytes.
 */
package com.prinofen.util.control.xway;

import com.prinofen.util.control.Address;
import com.prinofen.util.control.DataBuffer;
import com.prinofen.util.control.IControl;
import com.prinofen.util.control.IMessage;
import com.prinofen.util.control.IParser;
import com.prinofen.util.control.IProtocol;
import com.prinofen.util.control.Message;
import com.prinofen.util.control.OptimizedMessage;
import com.prinofen.util.control.ProtocolException;
import com.zentevo.data.Data;
import com.zentevo.data.IData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Category;

public class Unite implements IProtocol, Serializable
{

	/**
	 * Text that starts the exception message when updateValues sees a response code other than the
	 * request code plus 0x30; TestResponseCode builds the same text from its own literal.
	 */
	final public static String BAD_RESPONSE_CODE_STRING = "Bad Response Code.... Waited:";

	// fonctions class de parsing
	protected transient IParser parser = new UniteAnalyser();

	// definition code message
	protected int XWAY_VERSION = 0;
	/**
	 * Passed to the native GetReadXwayOptMsg as offsetRequestRead, next to XWAY_VERSION and the
	 * template request length.
	 */
	protected int OFFSET_REQUEST = 2;

	/**
	 * One log4j category shared by all instances; the debug traces below are built only when it
	 * has debug enabled.
	 */
	static Category cat = Category.getInstance(Unite.class.getName());

	// library Toolkit de protocol optimisation
	public static final String OPTIMIZER_LIBRARY_NAME = "JNIReqOpt";
	native int Nothing();
	/**
	 * Takes parallel per-tag arrays of which only the first nbMaxElt entries count, and returns
	 * the number of read operations. After it returns, getOptimizedMessages reads pAddr[i] and
	 * pQty[i] for each operation index i below that count. The method is bound only after
	 * System.loadLibrary in getOptimizedMessages has run.
	 */
	native int GetReadXwayOptMsg(
		int xwayVersion,
		int lenRequestRead,
		int offsetRequestRead,
		int nbMaxElt,
		int[] pType,
		int[] pAddr,
		short[] pSize,
		int[] pIOClass,
		int[] pdwBitNumber,
		int[] pulParam2,
		int[] pulParam3,
		int[] pulParam4,
		int[] pulParam5,
		int[] pulParam6);

	/**
	 * Called once per read operation, in order. It fills the request buffer and the per-element
	 * arrays of one OptimizedMessage (CtrlId, OffsetData, SizeData, OffsetItem, OffsetStatus) that
	 * the update methods later read, and returns the request length.
	 */
	native int GetNextXwayRequest(
		byte tRespRequest[],
		short[] tCtrlId,
		short[] tOffsetData,
		short[] tSizeData,
		short[] tOffsetItem,
		short[] tOffsetStatus);

	/**
	 * Static, so the optimizer library is loaded at most once per class loader; the flag is set
	 * only after loadLibrary returns without throwing.
	 */
	protected static boolean m_loaded = false;
	/**
	 * Shared by all instances and pre-incremented for each frame, so the first frame carries 1.
	 * Java byte arithmetic wraps it from 127 to -128.
	 */
	protected static byte XactNumber = 0;
	/**
	 * Size of each per-tag array. A call with more controls than this indexes past the arrays;
	 * getOptimizedMessages catches the exception and logs it.
	 */
	protected static final int MAX_TAGS = 2100;
	/**
	 * Returned by getMaxAsyncMessage.
	 */
	protected static final int MAX_ASYNC_SEND = 4;
	/**
	 * Per-instance scratch arrays reused on every getOptimizedMessages call; only indices below
	 * the current control count, or below the returned operation count, hold current data.
	 */
	private final int[] pType = new int[MAX_TAGS]; // type div
	private final int[] pAddr = new int[MAX_TAGS]; // addresse
	private final short[] pQty = new short[MAX_TAGS]; // nombre de data a lire
	private final int[] pTypeIOClass = new int[MAX_TAGS]; // 0.1.2.3
	private final int[] pdwBitNumber = new int[MAX_TAGS]; // num bit
	private final int[] pulParam2 = new int[MAX_TAGS]; // voie
	private final int[] pulParam3 = new int[MAX_TAGS]; // adresse mif
	private final int[] pulParam4 = new int[MAX_TAGS]; // module
	private final int[] pulParam5 = new int[MAX_TAGS]; // channel
	private final int[] pulParam6 = new int[MAX_TAGS]; // device

	// variable d'acces aux données PLC
	private static final int OFS_USTOKEN_FOR_MBi = 0x01CD;
	private static final int OFS_USTOKEN_FOR_KBi = 0x01B9;
	private static final int OFS_USTOKEN_FOR_MXi = 0x01D0;
	private static final int OFS_USTOKEN_FOR_SXi = 0x023F;
	private static final int OFS_USTOKEN_FOR_MWi = 0x0156;
	private static final int OFS_USTOKEN_FOR_SWi = 0x023E;
	private static final int OFS_USTOKEN_FOR_KWi = 0x01BC;
	private static final int OFS_USTOKEN_FOR_MDi = 0x01CE;
	private static final int OFS_USTOKEN_FOR_SDi = 0x023C;
	private static final int OFS_USTOKEN_FOR_KDi = 0x01BA;
	private static final int OFS_USTOKEN_FOR_MFi = 0x01CF;
	private static final int OFS_USTOKEN_FOR_KFi = 0x01BB;
	private static final int OFS_USTOKEN_FOR_IFi = 0x01B1;
	private static final int OFS_USTOKEN_FOR_IDi = 0x01B0;
	private static final int OFS_USTOKEN_FOR_IWi = 0x01B2;
	private static final int OFS_USTOKEN_FOR_IXi = 0x01B3;
	private static final int OFS_USTOKEN_FOR_IXi_ERR = 0x01B4;
	private static final int OFS_USTOKEN_FOR_QXi = 0x0217;
	private static final int OFS_USTOKEN_FOR_QWi = 0x0216;
	private static final int OFS_USTOKEN_FOR_QDi = 0x0214;
	private static final int OFS_USTOKEN_FOR_QFi = 0x0215;
	private static final int OFS_USTOKEN_FOR_MWi_i_i = 0x01DA;
	private static final int OFS_USTOKEN_FOR_MDi_i_i = 0x01D8;
	private static final int OFS_USTOKEN_FOR_MFi_i_i = 0x01D9;
	/**
	 * Filler values for the bit number and the item parameter slots that a tag does not use; IO
	 * tags overwrite some of the parameter slots.
	 */
	private static final int NO_BIT_NUMBER = 0xFF;
	private static final int OFS_DEFAULT_ITEM_PARAM = 0xFF;

	/**
	 * return the connect messages; this protocol has none
	 */
	public IMessage[] getConnectMessage(IMessage requestMessage)
	{
		// The protocol needs no connect handshake, so there is nothing to send, and
		// setConnectParam below has nothing to store.
		return null;
	}

	public void setConnectParam(IMessage[] responses, String controlerName)
	{
	}

	/**
	 * create an initialized IData value corresponding to given address
	 * 
	 * @param address
	 *                the address
	 * @return the initialized value
	 */
	public IData getIData(Address address) throws ProtocolException
	{

		// Datatype codes 0, 4, 8, 12 and 16 map to boolean, short, int, float and byte;
		// updateControl and setValue use the same codes.
		IData value = new Data();

		// Throws ClassCastException if the address was not parsed by this protocol's parser.
		AddressUnite addressUnite = (AddressUnite)address;

		// A quantity above one gives a zero-filled array of that length, for example 5 shorts for
		// quantity 5; a quantity of 1 or less gives a zero scalar. Any other datatype code throws
		// BAD_ADDRESS in either branch.
		if (addressUnite.getQuantity() > 1)
		{
			switch (addressUnite.getDatatype())
			{
			case 0 :
				value.setBooleanArray(new boolean[addressUnite.getQuantity()]);
				break;
			case 4 :
				value.setShortArray(new short[addressUnite.getQuantity()]);
				break;
			case 8 :
				value.setIntArray(new int[addressUnite.getQuantity()]);
				break;
			case 12 :
				value.setFloatArray(new float[addressUnite.getQuantity()]);
				break;
			case 16 :
				value.setByteArray(new byte[addressUnite.getQuantity()]);
				break;
			default :
				throw new ProtocolException(ProtocolException.BAD_ADDRESS);
			}
		}
		else
		{
			switch (addressUnite.getDatatype())
			{
			case 0 :
				value.setBoolean(false);
				break;
			case 4 :
				value.setShort((short)0);
				break;
			case 8 :
				value.setInt(0);
				break;
			case 12 :
				value.setFloat(0.0f);
				break;
			case 16 :
				value.setByte((byte)0);
				break;
			default :
				throw new ProtocolException(ProtocolException.BAD_ADDRESS);
			}

		}

		// Quality 0 marks a value not yet read. The decoders force setChanged on the first good
		// read after quality 0.
		value.setQuality(0);

		return value;
	}

	/**
	 * get the message for given address and read/write operation.
	 * 
	 * @param address
	 *                The address on the requested message
	 * @param read
	 *                The requested operation "true" if it is a read, "false" if
	 *                it is a write.
	 * 
	 * @return An IMessage object.*/
	public IMessage getMessage(
		Address address,
		boolean read,
		IMessage messageBuffer)
		throws ProtocolException
	{
		// Byte array message
		int i = 0;
		// Get the byte array
		Message mb = new Message(messageBuffer);
		// The frame is written straight into the copied message's request array; i counts the
		// bytes and becomes the request length at the end.
		byte[] tab = mb.getRequest();

		AddressUnite addressUnite = (AddressUnite)address;
		// The parsed address is kept on the message because getValue and setValue read its type,
		// quantity and ref from there.
		mb.setParsedAddress(addressUnite);

		// Two-byte prefix: 0xF9, then the next transaction number, which ResponseTest and
		// getXactNumber compare with the response.
		if (XactNumberSupported())
		{
			tab[i++] = (byte)0xF9;
			tab[i++] = (byte)++XactNumber;
		}

		// An IO read throws. An IO write builds either a channel write (0x48) or an image write
		// (0x4a), chosen by the IO class set during validation.
		if (addressUnite.IsIO())
		{ // IO valeur
			if (read)
			{
				//read not implemented for IO
				throw new ProtocolException("Read IO RDMI not implemented");
			}
			else
			{ // write
				// IO classes 0, 1 and 2 take the image write below; any other class, for example
				// the 3 that getMessageToValidate sets for bit types, takes this channel write.
				if ((addressUnite.IOClass != 0)
					&& (addressUnite.IOClass != 1)
					&& (addressUnite.IOClass != 2))
				{
					tab[i++] = (byte)0x48; // write IO channel
					tab[i++] = (byte)0x07;
					// Address length counts the bytes that follow up to the channel: rack, module
					// and channel make 3; Fipio adds channel, device and moduleInDevice and
					// replaces the channel with channelInModule, making 6.
					if (addressUnite.isFipioAddress)
					{
						tab[i++] = (byte)0x06;
					}
					else
					{
						tab[i++] = (byte)0x03;
					}
					tab[i++] = (byte)addressUnite.rack;
					tab[i++] = (byte)addressUnite.module;
					if (addressUnite.isFipioAddress)
					{
						tab[i++] = (byte)addressUnite.channel;
						tab[i++] = (byte)addressUnite.device;
						tab[i++] = (byte)addressUnite.moduleInDevice;
					}
					if (addressUnite.isFipioAddress)
						tab[i++] = (byte)addressUnite.channelInModule;
					else
						tab[i++] = (byte)addressUnite.channel;
					tab[i++] = (byte)0x01;
					// Object-kind byte. For type 0x07 it depends on code 0x03 or 0x04; any other
					// code under 0x07 writes no byte here, so the fields after it move up by one.
					switch (addressUnite.type)
					{
					case 0x07 : // bits
						switch (addressUnite.code)
						{
						case 0x03 : // bits input
							tab[i++] = 0x03;
							break;
						case 0x04 : // bits output
							tab[i++] = 0x04;
							break;
						}
						break;
					case 0x0A : // bytes
						tab[i++] = 0x01;
						break;
					case 0x0C : // words
						tab[i++] = 0x02;
						break;
					default :
						throw new ProtocolException("Object not "
							+ "supported in write :"
							+ address.toString()
							+ " "
							+ addressUnite.type
							+ " "
							+ addressUnite.code);
					}
					// num bit = 0
					tab[i++] = 0x00;
					// nb octet = 1
					tab[i++] = 0x01;
					// The fixed bytes end with ref and a zero for a single item. setValue later
					// appends a length byte and the value, so the request length set below must
					// point just past this point.
					tab[i++] = 0x00;
					// Write
					if (addressUnite.getQuantity() == 1)
					{ // single
						tab[i++] = (byte)addressUnite.ref;
						tab[i++] = 0x00;
					}
					else
					{ // array
						throw new ProtocolException("Write Io "
							+ "array  not supported :"
							+ address.toString());
					}

				}
				else
				{
					// Image write frame. The address length is 0x05 for Fipio (rack and module,
					// plus channel, device and moduleInDevice) and 0x02 otherwise.
					tab[i++] = (byte)0x4a; // RWDMI
					tab[i++] = (byte)0x07;
					tab[i++] = (byte)0x00;
					if (addressUnite.isFipioAddress)
						tab[i++] = (byte)0x05;
					else
						tab[i++] = (byte)0x02;
					tab[i++] = (byte)addressUnite.rack;
					tab[i++] = (byte)addressUnite.module;
					if (addressUnite.isFipioAddress)
					{
						tab[i++] = (byte)addressUnite.channel;
						tab[i++] = (byte)addressUnite.device;
						tab[i++] = (byte)addressUnite.moduleInDevice;
					}
					// These bytes are followed by the channel and then the image byte at tab[i],
					// which is written without advancing i. setValue ORs 0x10 into
					// request[getRequestLen()] and then adds one to the length, so this byte
					// becomes the last byte of the frame.
					tab[i++] = (byte)0x01; // operation Byte Number
					tab[i++] = (byte)0x00; // Image Operation Number

					if (addressUnite.isFipioAddress)
						tab[i++] = (byte)addressUnite.channelInModule;
					else
						tab[i++] = (byte)addressUnite.channel;
					// image byte, completed by setValue()
					if (addressUnite.type == 0x0A)
						tab[i] = (byte)0x00; // image read
					else
						tab[i] = (byte)0x01; // image write
				}
			}
		}
		else
		{ // Autre que IO
			// Memory frame: code, 0x07, segment, type, ref and quantity, both little-endian. For
			// example, ref 300 and quantity 10 give 2C 01 0A 00, and with the prefix the frame is
			// 10 bytes long.
			if (read)
			{ // read
				tab[i++] = (byte)0x36; // Read PLC
			}
			else
			{ // write
				tab[i++] = (byte)0x37; // Write PLC
			}
			tab[i++] = (byte)0x07; // address length
			// Type 0x09 is sent on the wire as 0x08. getMultiRequest does the same, but still
			// groups by the original type.
			tab[i++] = (byte)addressUnite.segment;
			// type 9 is sent as type 8
			if (addressUnite.type == 0x09)
				tab[i++] = (byte)0x08;
			else
				tab[i++] = (byte)addressUnite.type;
			tab[i++] = (byte)addressUnite.ref;
			tab[i++] = (byte)(addressUnite.ref >> 8);

			// add quantity
			tab[i++] = (byte)addressUnite.getQuantity();
			tab[i++] = (byte)(addressUnite.getQuantity() >> 8);
			if (!read)
			{
				// Writes to segment 0x69 are refused after the frame has been built, so the
				// message is dropped by the throw.
				if ((addressUnite.segment == 0x69))
				{ // %IX W F
					throw new ProtocolException("Write not supported "
						+ "for the object :"
						+ address.toString());
				}

			}
		}

		// fin de trame request
		mb.setRequestLen(i);
		// Write frames leave read mode. setValue appends the payload starting at the request
		// length just set.
		if (!read)
		{
			mb.resetReadMode();
		}
		return mb;
	}

	/**
	 * get the message to validate the address of given control.
	 * 
	 * @param iControl
	 *                The control
	 * @param controlMap
	 *                The already validated controls
	 * 
	 * @return An IMessage buffer object, or null if none is needed.
	 */
	public IMessage getMessageToValidate(
		IControl iControl,
		HashMap controlMap,
		IMessage messageBuffer)
		throws ProtocolException
	{
		// Only IO addresses of type 0x0a or 0x0c need an IO info request. Other IO types get
		// IOClass 3 without a request, and non-IO addresses return null.
		int i = 0;
		AddressUnite addressUnite = (AddressUnite)iControl.getParsedAddress();
		if (addressUnite.IsIO())
		{
			if ((addressUnite.type == 0x0a)
				|| (addressUnite.type == 0x0c))
			{
				// IO INFO message
				if (controlMap.containsKey(addressUnite))
				{
					// IO class already known for this address
					AddressUnite addressIO =
						((AddressUnite)((IControl)controlMap
							.get(addressUnite))
							.getParsedAddress());
					// The map is keyed by the parsed address. A module already validated through
					// an equal key lends its IO class, so no second request goes out for it.
					addressUnite.IOClass = addressIO.IOClass;
					return null;
				}
				else
				{
					Message mb = new Message(messageBuffer);
					byte[] tab = mb.getRequest();
					if (XactNumberSupported())
					{
						tab[i++] = (byte)0xF9;
						tab[i++] = (byte)++XactNumber;
					}
					// IO info request frame: code 0x49, then 0x07, then 0x00, then the address
					// length, rack and module, the Fipio extras, and a final 0x01. ValidCtrl
					// decodes the answer.
					tab[i++] = (byte)0x49; // IO info request
					tab[i++] = (byte)0x07;
					tab[i++] = (byte)0x00;
					// Support of FIPIO
					if (addressUnite.isFipioAddress)
						// if protocol is FIPIO Then
						// the length under is 5 (2+3)
						tab[i++] = (byte)0x05;
					else
						tab[i++] = (byte)0x02;
					tab[i++] = (byte)addressUnite.rack;
					tab[i++] = (byte)addressUnite.module;
					// Add for FIPIO support
					if (addressUnite.isFipioAddress)
					{
						tab[i++] = (byte)addressUnite.channel;
						tab[i++] = (byte)addressUnite.device;
						tab[i++] = (byte)addressUnite.moduleInDevice;
					}
					tab[i++] = (byte)0x01;

					mb.setRequestLen(i);
					mb.resetReadMode();

					return mb;
				}
			}
			// type 0x07 or 0x09 or Other
			addressUnite.IOClass = 3;
			return null;
		}
		else
			return null;
	}

	// Validate the Control
	public boolean ValidCtrl(
		IControl iControl,
		HashMap controlMap,
		IMessage response)
		throws ProtocolException
	{
		// ResponseTest throws on a transaction or response-code mismatch before any byte is read.
		// Past the prefix, the response code and one more byte are skipped, so with the prefix the
		// status is at index 4 and the IO class at index 6.
		byte[] tab = response.getResponse();
		int i = 0;
		ResponseTest(response);
		if (XactNumberSupported())
			i += 2;
		i += 2; // skip Good Response Code
		AddressUnite addressUnite = (AddressUnite)iControl.getParsedAddress();

		switch (tab[i])
		{
		// Status 0 stores the reported class and records the control, so later controls on an
		// equal address reuse it in getMessageToValidate.
		case 0 :
			{ // OK
			  // remplissage IOClass
				addressUnite.IOClass = tab[i + 2];
				// ajout clef dans Map
				controlMap.put(addressUnite, iControl);
				return true;
			}
		case 1 : // Bad Object O-Number
		case 2 : // Not Supported Service
		case 3 :
			{ // Error
				return false;
			}
		// Status 6 accepts the control as class 3, which makes its writes use the channel write
		// frame in getMessage.
		case 6 :
			{ // Autre Address
				addressUnite.IOClass = 3;
				controlMap.put(addressUnite, iControl);
				return true;
			}
		default :
			{
				return false;
			}
		}
	}

	/**
	 * Test for a given server if RDM is supported
	 * @param addressUnite : the address
	 * @param response : response buffer
	 * @return : true if supported
	 */
	public boolean IsRDMIsupported(
		AddressUnite addressUnite,
		IMessage response)
		throws ProtocolException
	{
		// Always reports support; neither argument is read.
		return true;
	}

	/**
	 * Read Optimisation protocol. This method gets an array of highly
	 * optimized message to execute the read operation.
	 * 
	 * @param ListResponse
	 *                the list of reusable optimized messages
	 * @param iCtrls
	 *                the controls to read
	 * @param template
	 *                template to make new messages
	 * 
	 * @return An array of OptimizedMessage object.*/

	public synchronized OptimizedMessage[] getOptimizedMessages(
		List ListResponse,
		IControl[] iCtrls,
		IMessage template,
		String controlerName)
		throws ProtocolException
	{
		// The template's request length is passed to the native optimizer. Reusable messages are
		// taken from the end of ListResponse toward index 0; once none are left, new ones are
		// appended.
		int lenRequestRead = template.getRequestLen();
		int nbMaxElt = iCtrls.length;
		// index of the last reusable message in the list
		int freeIndex = ListResponse.size() - 1;
		int nbReadOperations = 0;
		int i;
		AddressUnite au;
		OptimizedMessage[] m = null;
		byte tRespRequest[];

		try
		{

			// The library is loaded on the first call only. The native methods above cannot be
			// bound before this runs.
			if (!m_loaded)
			{
				cat.info("Loading Optimizer Library");
				System.loadLibrary(OPTIMIZER_LIBRARY_NAME);
				m_loaded = true;
			}
			for (i = 0; i < nbMaxElt; i++)
			{
				au = (AddressUnite)(iCtrls[i].getParsedAddress());

				pQty[i] = (short)au.getQuantity();
				pAddr[i] = au.ref;
				pType[i] = au.ofsType;
				pTypeIOClass[i] = au.IOClass;
				pdwBitNumber[i] = NO_BIT_NUMBER;
				pulParam2[i] = OFS_DEFAULT_ITEM_PARAM;
				pulParam3[i] = OFS_DEFAULT_ITEM_PARAM;
				pulParam4[i] = OFS_DEFAULT_ITEM_PARAM;
				pulParam5[i] = OFS_DEFAULT_ITEM_PARAM;
				pulParam6[i] = OFS_DEFAULT_ITEM_PARAM;

				if (au.IsIO())
				{
					// IO tags replace the address with rack*100 + module; for example, rack 1
					// module 3 gives 103. For Fipio, moduleInDevice takes the module's place, and
					// module, channel and device move to params 4 to 6.
					pAddr[i] = au.rack * 100 + au.module;
					switch (au.type)
					{
					case 0x07 :
					case 0x0A :
					case 0x0C :
						pulParam2[i] = au.channel;
						pulParam3[i] = au.ref;
						if (au.isFipioAddress)
						{
							//L adresse du module est redefini pour le fipio
							pAddr[i] = au.rack * 100 + au.moduleInDevice;
							pulParam2[i] = au.channelInModule;
							pulParam4[i] = au.module;
							pulParam5[i] = au.channel;
							pulParam6[i] = au.device;
						}
						break;
					default :
						// Any other IO type aborts the whole call. The catch below logs the error,
						// and the method returns null because m is not yet allocated.
						throw new ProtocolException("Invalid Data Type");
					}
				}
			}

			nbReadOperations =
				GetReadXwayOptMsg(
					XWAY_VERSION,
					lenRequestRead,
					OFFSET_REQUEST,
					nbMaxElt,
					pType,
					pAddr,
					pQty,
					pTypeIOClass,
					pdwBitNumber,
					pulParam2,
					pulParam3,
					pulParam4,
					pulParam5,
					pulParam6);

			// One message per read operation the optimizer returned; pAddr and pQty are now read
			// by operation index, not by control index.
			m = new OptimizedMessage[nbReadOperations];

			for (i = 0; i < nbReadOperations; i++)
			{
				int a = pAddr[i];
				short nbRegisters = pQty[i];

				OptimizedMessage optimizedMessage;
				Message mb;
				// A list entry is reused in place: its parameters are reset and its existing
				// Message buffer is overwritten by GetNextXwayRequest.
				if (freeIndex < 0)
				{
					optimizedMessage = new OptimizedMessage(a, nbRegisters);
					ListResponse.add(optimizedMessage);
					mb = new Message(template);
					optimizedMessage.setMessage(mb);
				}
				else
				{
					// reuse a message of the list
					optimizedMessage =
						(OptimizedMessage)ListResponse.get(freeIndex);
					optimizedMessage.setParams(a, nbRegisters);
					freeIndex--;
					mb = (Message)optimizedMessage.getMessage();
				}

				tRespRequest = mb.getRequest();
				int lenRequest =
					GetNextXwayRequest(
						tRespRequest,
						optimizedMessage.CtrlId,
						optimizedMessage.OffsetData,
						optimizedMessage.SizeData,
						optimizedMessage.OffsetItem,
						optimizedMessage.OffsetStatus);

				// The prefix is written over the first two bytes after the native fill, so each
				// optimized request carries its own transaction number.
				if (XactNumberSupported())
				{
					tRespRequest[0] = (byte)0xF9;
					tRespRequest[1] = ++XactNumber;
				}
				mb.setRequestLen(lenRequest);
				// Binds the controls to this message for the address a. updateValues later reaches
				// them through getEltList and CtrlId.
				optimizedMessage.addElt(iCtrls, a);
				m[i] = optimizedMessage;

			}
			// clear the unused messages
			for (; freeIndex >= 0; freeIndex--)
			{
				((OptimizedMessage)ListResponse.get(freeIndex)).clearElt();
			}

		}
		catch (Exception e)
		{
			// Failures are logged, not thrown. The caller gets null, or an array whose later slots
			// are null if the failure came partway through the loop.
			e.printStackTrace();
			cat.error("PLC COM classes", e);
		}
		return m;

	}

	/**
	 * get the data parser
	 * 
	 * @return The parser
	 */
	public IParser getParser()
	{
		return parser;
	}

	/**
	 * update the control value from a single read response.
	 */
	public void getValue(IControl control, IMessage response)
		throws ProtocolException
	{
		// Decodes the answer to a single frame built by getMessage; the parsed address comes from
		// the message rather than the control.
		byte[] tab = response.getResponse();
		int i = 0;
		AddressUnite parsedAddress =
			(AddressUnite)(((Message)response).getParsedAddress());
		Data dataValue = (Data)control.getDataValue();

		// A message already carrying an error leaves the value and its quality untouched.
		if (IsQualityGood(response) == false)
			return;
		// The response code follows the transaction prefix, as the request code does, and must be
		// the request code plus 0x30.
		if (XactNumberSupported())
			i += 2;
		TestResponseCode(
			(byte)(response.getRequest()[i] + 0x30),
			tab[i]);

		// Update DataValue
		// if it's a bit array of one bit only
		if (parsedAddress.segment == 0x64
			&& parsedAddress.getQuantity() == 1)
		{
			// A single bit from a bit segment is taken from the byte following the response code
			// and the object type, at bit ref % 8.
			dataValue.setByte(
				(byte)(
					((tab[i + 2] & (1 << (parsedAddress.ref % 8)))
						>> (parsedAddress.ref % 8))));
		}
		else
		{
			// Get raw Data ad update controler
			updateControl(
				control,
				-1,
				tab,
				i + 2,
				// bits start at the byte holding ref, other objects at ref itself
				parsedAddress.segment == 0x64 ? parsedAddress.ref % 8 : 0,
				parsedAddress.getQuantity(),
				0);
		}
	}

	/**
	 * update a set a values after a read message.
	 * 
	 * @param optimizedMessage
	 *                Optimized message set.
	 * @param tResponse
	 *                The response buffer; the size must be correct.
	 */
	public void updateValues(
		OptimizedMessage optimizedMessage,
		byte[] tResponse,
		int initTypeCall)
		throws ProtocolException
	{
		// The response code sits after the prefix and must equal the request code plus 0x30. Its
		// value then chooses the decoder, and a code other than 0x73 or 0x79 takes the standard
		// decoder.
		int i = 0;

		if (XactNumberSupported())
			i = 2;

		if (tResponse[i] != optimizedMessage.getMessage().getRequest()[i]
			+ 0x30)
		{
			throw new ProtocolException(
				BAD_RESPONSE_CODE_STRING
					+ Integer.toHexString(
						optimizedMessage.getMessage().getRequest()[i]
							+ 0x30)
					+ " Received:"
					+ Integer.toHexString(tResponse[i]),
				ProtocolException.BAD_RESPONSE_CODE);
		}

		switch (tResponse[i])
		{
		case (byte)0x73 : // RIOCH
		{
			updateValuesForRIOCH(optimizedMessage, tResponse, i, initTypeCall);
			break;
		}
		case (byte)0x79 : // RDMI
		{
			updateValuesForRDMI(optimizedMessage, tResponse, i, initTypeCall);
			break;
		}
		default :
			{
				updateValuesStd(optimizedMessage, tResponse, i, initTypeCall);
				break;
			}
		}
	}

	/**
	 * update a set a values after a RIOCH message.
	 * 
	 * @param optimizedMessage
	 *                Optimized message set.
	 * @param tResponse
	 *                The response buffer; the size must be correct.
	 */
	public void updateValuesForRIOCH(
		OptimizedMessage optimizedMessage,
		byte[] tResponse,
		int i,
		int initTypeCall)
		throws ProtocolException
	{

		int nbReadOperations;
		int j;
		short nCtrlId = 0;
		short vSizeData;
		short vOffsetData;
		short vOffsetItem;
		short vOffsetStatus;
		int vOldQuality;
		int vChanged = 0;

		// With the prefix, the byte after the response code is a status, and any nonzero status
		// marks every control of the message bad. One byte is then skipped, and the next byte is
		// the number of read operations.
		int pos = i + 1;
		if (XactNumberSupported())
		{
			if (tResponse[pos++] != 0)
			{
				PublishBadQuality(
					"UNITE RIOCH BAD STATUS :" + tResponse[pos - 1],
					optimizedMessage);
				return;
			}
		}

		pos++;
		nbReadOperations = tResponse[pos++];
		if (nbReadOperations == 0)
		{
			PublishBadQuality("UNITE RIOCH No Read Operation", optimizedMessage);
			// If no read operation then the response is not valid
			return;
		}

		if (tResponse[pos++] != 0)
		{
			PublishBadQuality(
				"UNITE RIOCH Size Error :" + tResponse[pos - 1],
				optimizedMessage);
			return;
		}

		// The operation count must match the one recorded for this message, or the whole response
		// is rejected.
		if (nbReadOperations != optimizedMessage.NbReadOperations)
		{
			PublishBadQuality(
				"UNITE RIOCH: IncorrectNumberOfObject : received "
					+ nbReadOperations
					+ ", waited "
					+ optimizedMessage.NbReadOperations,
				optimizedMessage);
			return;
		}

		IControl[] iCtrls = optimizedMessage.getEltList();
		int nbElts = optimizedMessage.nbElts;

		for (j = 0; j < nbElts; j++)
		{
			try
			{
				// CtrlId indexes the message's control list; the other arrays give this element's
				// byte offsets and item count as filled by GetNextXwayRequest.
				nCtrlId = optimizedMessage.CtrlId[j];
				vOffsetData = optimizedMessage.OffsetData[j];
				vSizeData = optimizedMessage.SizeData[j];
				vOffsetItem = optimizedMessage.OffsetItem[j];
				vOffsetStatus = optimizedMessage.OffsetStatus[j];

				if (cat.isDebugEnabled())
					cat.debug(
						"UpdateValuesForRIOCH :  CtrlId, OffsetData, SizeData, OffseetItem, OffsetStatus "
							+ optimizedMessage.CtrlId[j]
							+ " "
							+ optimizedMessage.OffsetData[j]
							+ " "
							+ optimizedMessage.SizeData[j]
							+ " "
							+ optimizedMessage.OffsetItem[j]
							+ " "
							+ optimizedMessage.OffsetStatus[j]);

				boolean boolValue = false;
				vChanged = 0;
				short shortValue = 0;
				int intValue = 0;
				IControl iCtrl = iCtrls[nCtrlId];
				AddressUnite au = (AddressUnite)iCtrl.getParsedAddress();
				IData dataValue = iCtrl.getDataValue();
				vOldQuality = dataValue.getQuality();
				// Quality drops to 0 while decoding, so a failure below leaves the control bad.
				dataValue.setQuality(0);

				// A control asking for more items than the response carries makes every control
				// bad and ends decoding for the remaining elements.
				if (au.getQuantity() > vSizeData)
				{
					PublishBadQuality(
						"RIOCH BAD SIZEwaited :"
							+ au.getQuantity()
							+ " received :"
							+ vSizeData,
						optimizedMessage);
					return;
				}
				// The operation block starts at OffsetStatus bytes past the byte after the
				// response code. Its second byte is the operation return code, and the data starts
				// OffsetData bytes further on.
				int rioffset = i + 2 + vOffsetStatus;
				if (tResponse[rioffset + 1] != 0)
				{
					PublishBadQuality(
						" RIOCH bad operation return code : "
							+ tResponse[rioffset + 1],
						optimizedMessage);
					return;
				}

				rioffset += vOffsetData;
				// Values are little-endian: bytes 34 12 give short 0x1234, and the int uses four
				// bytes the same way. Bits use only the low bit of the byte. Other datatypes keep
				// their old value but are still marked good.
				switch (au.getDatatype())
				{
				case 0 : // binary
					boolValue = ((tResponse[rioffset] & 0x01) == 1 ? true : false);
					if (boolValue != dataValue.getBoolean())
					{
						vChanged = 1;
						dataValue.setBoolean(boolValue);
					}
					break;
				case 4 : // integer
					shortValue =
						(short)(((tResponse[rioffset + 1] << 8)
							| (tResponse[rioffset] & 0xFF)));
					if (dataValue.getShort() != shortValue)
					{
						dataValue.setShort(shortValue);
						vChanged = 1;
					}
					break;
				case 8 : // long
					intValue =
						(
							(tResponse[rioffset + 3] << 24)
								| (
									(tResponse[rioffset + 2] & 0xFF)
										<< 16)
								| (
									(tResponse[rioffset + 1] & 0xFF)
										<< 8)
								| (
									tResponse[rioffset] & 0xFF));
					if (dataValue.getInt() != intValue)
					{
						dataValue.setInt(intValue);
						vChanged = 1;
					}
					break;
				default :
					break;
				}
				// A changed value, or a first good read after quality 0, marks the control
				// changed. The event fires only when initTypeCall is not negative.
				if (vChanged != 0 || vOldQuality == 0)
				{
					iCtrl.setChanged();
				}

				dataValue.setQuality(1);
				if (initTypeCall >= 0 && iCtrl.isChanged())
				{
					iCtrl.firePropertyChange();
				}
			}
			catch (Exception e)
			{
				// A failure on one element turns only that control bad, firing only if it was not
				// already bad, and the loop goes on with the next element.
				if (optimizedMessage
					.getEltList()[nCtrlId]
					.getDataValue()
					.getQuality()
					!= 0)
				{
					optimizedMessage
						.getEltList()[nCtrlId]
						.getDataValue()
						.setQuality(0);
					optimizedMessage
						.getEltList()[nCtrlId]
						.firePropertyChange();
				}
				cat.error(
					"UNITE UpdateRIOCH Exception :" + e.getMessage());
			}
		}
	}

	// Read Only 1 bit at the time

	private boolean getRDMIValue(byte response[], byte val, byte mod)
	{
		// The index is a byte, so it must stay in 0..127; the result is bit mod of that byte.
		byte valeur = response[val];
		if (((valeur & (1 << mod)) >> mod) == 1)
			return true;
		else
			return false;
	}

	// Extraction RDMI Method For Rack Class CL01
	// No Group management
	private boolean extractRDMIAnswerCl01(
		byte response[],
		byte start,
		AddressUnite au,
		boolean[] myAnswer,
		byte count)
	{
		// The class 0/1 answer starts one byte past start, with the count of input bits. A channel
		// number modulo 100 gives the bit position: channel 10 is byte 1, bit 2.
		byte base = start;
		short pointerbitChannel;
		if (au.isFipioAddress)
			pointerbitChannel = au.channelInModule;
		else
			pointerbitChannel = au.channel;
		base++;
		byte nbInputObject = response[base]; // NB Input Object
		byte offSetInputObject =
			(byte)((byte)pointerbitChannel % 100 / 8); // Byte
		byte offSetInputObjectBit = (byte)(pointerbitChannel % 100 % 8); // Bit

		// Output image starts after the input image: one count byte plus the input bytes, a part
		// byte included, e.g. 12 input bits gives 1 + 2 = 3.
		byte offsetOutput = (byte)(1 + (response[base] + 7) / 8);

		// The requested bits must fit in the reported input count; for example, channel 10 with
		// count 3 needs at least 13 inputs.
		if ((pointerbitChannel + count) > nbInputObject)
		{
			return false;
		}

		// A nonzero ref is accepted only for the IXi_ERR token.
		if (au.ofsType != OFS_USTOKEN_FOR_IXi_ERR && au.ref != 0)
			return false;

		// The first Response must be a OFS_USTOKEN_FOR_IXi
		if ((getRDMIValue(
			response,
			(byte)(base + offSetInputObject + 1),
			offSetInputObjectBit))
			== true)
		{
			if (au.ofsType == OFS_USTOKEN_FOR_IXi)
				return false;
		}

		// The first Response must be a OFS_USTOKEN_FOR_QXi
		if ((getRDMIValue(
			response,
			(byte)(base + offSetInputObject + 1),
			offSetInputObjectBit))
			== false)
		{
			if (au.ofsType == OFS_USTOKEN_FOR_QXi)
				return false;
		}

		// Values are taken from the image that starts offsetOutput bytes after base, whatever
		// ofsType is. With 12 inputs, channel 10 and count 2, this reads bits 2 and 3 of byte base
		// + 5.
		for (byte jj = 0; jj < count; jj++)
		{
			myAnswer[jj] =
				getRDMIValue(
					response,
					(byte)(
						base
							+ offsetOutput
							+ 1
							+ (byte)(
								(jj
									+ (byte)(pointerbitChannel % 100))
									/ 8)),
					(byte)(
						(jj + (byte)(pointerbitChannel % 100))
							% 8));
		}
		return true;
	}

	// Extraction RDMI Method for Rack Class CL02
	private boolean extractRDMIAnswerCl02(
		byte response[],
		byte start,
		AddressUnite au,
		boolean[] myAnswer,
		byte count)
	{
		// The class 2 answer starts with the number of answers, then the number of input blocks
		// and the number of output blocks, and at base + 4 the bit count of one block.
		byte base = start;
		byte nbAnswer = response[base]; // nb response reading
		byte nbAnswerInfo1 = response[base + 1]; // nb input buffer
		// available
		byte nbAnswerInfo2 = response[base + 2]; // nb output buffer
		// available
		short pointerbitChannel;
		if (au.isFipioAddress)
			pointerbitChannel = au.channelInModule;
		else
			pointerbitChannel = au.channel;

		// The same fit and ref rules as class 0/1 apply. In addition, ref selects a block, and
		// that block must exist among the input or output blocks.
		if (pointerbitChannel + count > nbAnswer)
			return false;

		if (au.ref != 0 && count > 1)
			return false;

		if ((au.ofsType == OFS_USTOKEN_FOR_IXi)
			&& (au.ref + 1) > nbAnswerInfo1)
			return false;
		if ((au.ofsType == OFS_USTOKEN_FOR_QXi)
			&& (au.ref + 1) > nbAnswerInfo2)
			return false;

		int infoInput;
		// IXi_ERR always reads block 0; the other tokens read block ref.
		if (au.ofsType == OFS_USTOKEN_FOR_IXi_ERR)
			infoInput = 0;
		else
			infoInput = au.ref;

		// Bytes per block part: 1 + bits/8, plus one more for a partial byte; 12 bits give 1 + 1 +
		// 1 = 3. Each block spans 1 + 3*7 = 22 bytes, so block 1 starts 22 bytes after block 0.
		byte datasLen = response[base + 4]; // NB Bit Used
		byte sizeOneAnswer = (byte)(1 + datasLen / 8);
		byte modw = (byte)(datasLen % 8);
		if (modw != 0)
			sizeOneAnswer += 1;

		// Pointeur image Input
		byte ptrInput =
			(byte)(base + 4 + infoInput * (1 + sizeOneAnswer * 7));

		// Output blocks start after all input blocks, and their own bit count is the first byte
		// there. The stride for the output blocks is computed the same way from that count.
		byte ptrOutput =
			(byte)(base
				+ 4
				+ nbAnswerInfo1 * (1 + sizeOneAnswer * 7));
		//	Gestion des sorties
		byte sizeOutput = response[ptrOutput];
		byte sizeOneOutput = (byte)(1 + sizeOutput / 8);
		modw = (byte)(sizeOutput % 8);
		if (modw != 0)
			sizeOneOutput += 1;
		byte ptrOutputImage =
			(byte)(ptrOutput + infoInput * (1 + sizeOneOutput * 7));

		byte offSetInputObject =
			(byte)(pointerbitChannel % 100 / 8); // Byte
		byte offSetInputObjectBit =
			(byte)(pointerbitChannel % 100 % 8); // Bit

		// The first Response must be OFS_USTOKEN_FOR_IXi
		if (getRDMIValue(
			response,
			(byte)(ptrInput + 1 + offSetInputObject),
			offSetInputObjectBit)
			== false
			&& (au.ofsType == OFS_USTOKEN_FOR_IXi))
			return false;

		// The first Response must be OFS_USTOKEN_FOR_QXi
		if (getRDMIValue(
			response,
			(byte)(ptrOutputImage + 1 + offSetInputObject),
			offSetInputObjectBit)
			== false
			&& (au.ofsType == OFS_USTOKEN_FOR_QXi))
			return false;

		for (byte jj = 0; jj < count; jj++)
		{
			offSetInputObject =
				(byte)((jj + pointerbitChannel % 100) / 8);

			offSetInputObjectBit =
				(byte)((jj + pointerbitChannel % 100) % 8);

			// IXi bits come from the selected input block and all other tokens from the selected
			// output block, skipping the block's leading byte and one part of sizeOneAnswer or
			// sizeOneOutput bytes.
			if (au.ofsType == OFS_USTOKEN_FOR_IXi)
			{
				myAnswer[jj] =
					getRDMIValue(
						response,
						(byte)(
							ptrInput
								+ sizeOneAnswer
								+ 1
								+ offSetInputObject),
						offSetInputObjectBit);
			}
			else
			{

				myAnswer[jj] =
					getRDMIValue(
						response,
						(byte)(
							ptrOutputImage
								+ sizeOneOutput
								+ 1
								+ offSetInputObject),
						offSetInputObjectBit);

			}
		}
		return true;

	}

	// Read RDMI
	public void updateValuesForRDMI(
		OptimizedMessage optimizedMessage,
		byte[] tResponse,
		int i,
		int initTypeCall)
		throws ProtocolException
	{
		int vOldQuality = 0;
		int j;
		short nCtrlId = 0;
		short vSizeData;

		// i moves from the response code to the status byte, which must be zero when the prefix is
		// present. It then moves to the class byte of the answer, and data parsing starts right
		// after it.
		i += 2;
		if (XactNumberSupported())
		{
			if (tResponse[i] != 0)
			{
				PublishBadQuality(
					"UNITE RDMI BAD STATUS :" + tResponse[i],
					optimizedMessage);
				return;
			}
		}

		i += 2;
		byte contentClass = tResponse[i++];

		// Extract Mini message response

		IControl[] iCtrls = optimizedMessage.getEltList();
		int nbElts = optimizedMessage.nbElts;

		for (j = 0; j < nbElts; j++)
		{
			nCtrlId = optimizedMessage.CtrlId[j];
			vSizeData = optimizedMessage.SizeData[j];
			boolean vBadQuality = false;
			try
			{

				if (cat.isDebugEnabled())
					cat.debug(
						"UpdateValuesForRDMI :  CtrlId, OffsetData, SizeData, OffseetItem, OffsetStatus "
							+ optimizedMessage.CtrlId[j]
							+ " "
							+ optimizedMessage.OffsetData[j]
							+ " "
							+ optimizedMessage.SizeData[j]
							+ " "
							+ optimizedMessage.OffsetItem[j]
							+ " "
							+ optimizedMessage.OffsetStatus[j]);

				IControl iCtrl = iCtrls[nCtrlId];
				AddressUnite au = (AddressUnite)iCtrl.getParsedAddress();
				IData dataValue = iCtrl.getDataValue();
				vOldQuality = dataValue.getQuality();
				dataValue.setQuality(0);

				// Each check that fails marks only this control bad. Extraction still runs, but
				// its values are written only when no check failed.
				if (au.getQuantity() > vSizeData)
				{
					PublishBadQuality(iCtrl);
					vBadQuality = true;
				}

				boolean myAnswer[] = new boolean[vSizeData];
				// the IO class must match the class of the response
				if (au.IOClass != contentClass)
				{
					PublishBadQuality(iCtrl);
					vBadQuality = true;
				}

				boolean booleanResult = false;
				// traitement des CLASS contentClass
				switch (au.IOClass)
				{
				case 0 :
				case 1 :
					{
						booleanResult =
							extractRDMIAnswerCl01(
								tResponse,
								(byte)i,
								au,
								myAnswer,
								(byte)vSizeData);
						break;
					}
				case 2 :
					{
						booleanResult =
							extractRDMIAnswerCl02(
								tResponse,
								(byte)i,
								au,
								myAnswer,
								(byte)vSizeData);
						break;
					}
				}

				if (booleanResult == false)
				{
					PublishBadQuality(iCtrl);
					vBadQuality = true;
				}
				if (vBadQuality == false)
				{
					int vChanged = 0;
					// Several bits update the control's boolean array element by element in place;
					// a single bit updates the scalar value.
					if (vSizeData != 1)
					{
						boolean[] boolArray =
							dataValue.getBooleanArray();

						for (int jj = 0; jj < vSizeData; jj++)
						{
							if (myAnswer[jj] != boolArray[jj])
							{
								vChanged = 1;
								boolArray[jj] = myAnswer[jj];
							}
						}
					}
					else
					{ // Only Q or IA 1 Item not Array
						boolean boolReturn = dataValue.getBoolean();
						if (myAnswer[0] != boolReturn)
						{
							boolReturn = myAnswer[0];
							vChanged = 1;
							dataValue.setBoolean(boolReturn);
						}
					}

					// Change marking and the event follow the same rule as in the other decoders.
					if (vChanged != 0 || vOldQuality == 0)
					{
						iCtrl.setChanged();
					}
					dataValue.setQuality(1);
					if (initTypeCall >= 0 && iCtrl.isChanged())
					{
						iCtrl.firePropertyChange();
					}
				}
			}
			catch (Exception e)
			{
				// A failure turns only this control bad, firing only if it was not already bad.
				cat.error("UNITE UpdateValueRDMI Exception :" + e.getMessage());
				if (iCtrls[nCtrlId].getDataValue().getQuality()
					!= 0)
				{
					iCtrls[nCtrlId].getDataValue().setQuality(0);
					iCtrls[nCtrlId].firePropertyChange();
				}
			}
		}
	}

	/**
	 * update a set a values after a standard read message.
	 * 
	 * @param optimizedMessage
	 *                Optimized message set.
	 * @param tResponse
	 *                The response buffer; the size must be correct.
	 */
	public void updateValuesStd(
		OptimizedMessage optimizedMessage,
		byte[] tResponse,
		int i,
		int initTypeCall)
		throws ProtocolException
	{
		int j;
		int nbReadOperations;
		short nCtrlId = 0;
		int vSizeData;
		short vOffsetData;
		short vOffsetItem;
		int error = 0;

		// With the prefix, the byte two past the response code must be 0 and the next byte must
		// equal the expected operation count. i then moves four bytes, to the first data byte.
		if (XactNumberSupported())
		{
			int wQLE = tResponse[i + 2];
			if (wQLE != 0)
			{
				// Response Data short lenght error!
				PublishBadQuality("UNITE ROL BAD PDU", optimizedMessage);
				return;
			}

			nbReadOperations = tResponse[i + 3];
			if (nbReadOperations
				!= (int)optimizedMessage.NbReadOperations)
			{
				PublishBadQuality(
					"UNITE ROL: IncorrectNumberOfObject : received "
						+ nbReadOperations
						+ ", waited "
						+ optimizedMessage.NbReadOperations,
					optimizedMessage);
				return;
			}
			i += 4;
		}
		else
			i += 2;

		IControl[] iCtrls = optimizedMessage.getEltList();
		int nBitNull = 0;
		int nbElts = optimizedMessage.nbElts;

		for (j = 0; j < nbElts; j++)
		{
			nCtrlId = optimizedMessage.CtrlId[j];
			vOffsetData = optimizedMessage.OffsetData[j];
			vSizeData = optimizedMessage.SizeData[j];
			vOffsetItem = optimizedMessage.OffsetItem[j];

			// Once a status byte has reported an error, every later element of the message is
			// marked bad without being decoded.
			if (error != 0)
			{
				// after an error status all remaining controls are bad
				PublishBadQuality(iCtrls[nCtrlId]);
			}
			else
			{
				if (cat.isDebugEnabled())
					cat.debug(
						"UpdateValues :  CtrlId, OffsetData, SizeData, OffseetItem, OffsetStatus "
							+ optimizedMessage.CtrlId[j]
							+ " "
							+ optimizedMessage.OffsetData[j]
							+ " "
							+ optimizedMessage.SizeData[j]
							+ " "
							+ optimizedMessage.OffsetItem[j]
							+ " "
							+ optimizedMessage.OffsetStatus[j]);

				// a negative size means a status byte precedes the data
				if (vSizeData < 0)
				{
					if (j > 0)
					{
						i += optimizedMessage.OffsetStatus[nBitNull] - 1;
						nBitNull++;
					}
					if (tResponse[i] != 0)
					{
						error = 1;
						PublishBadQuality(iCtrls[nCtrlId]);
					}
					i++;
					vSizeData = -vSizeData;
				}
				try
				{
					// The arguments move by one place: i is the byte base, OffsetData the item
					// offset from it, and OffsetItem the first array index written in the control.
					if (error == 0)
						updateControl(
							iCtrls[nCtrlId],
							initTypeCall,
							tResponse,
							i,
							vOffsetData,
							vSizeData,
							vOffsetItem);
				}
				catch (Exception e)
				{
					PublishBadQuality(iCtrls[nCtrlId]);

					cat.error("UNITE UpdateControl Exception :" + e.getMessage());

					cat.error(
						"OffsetStatus: "
							+ i
							+ ", OffsetData: "
							+ vOffsetData
							+ " , vSizeData: "
							+ vSizeData
							+ " , vOffsetItem: "
							+ vOffsetItem,
						e);

					// For diagnosis, logs the offsets and the response bytes in hex; the logged
					// message goes on with the next element.
					TraceReq(tResponse, "Response buffer :");
					String s = new String();

					s = "OffsetStatus (" + (nBitNull - 1) + "): ";
					for (int k = 0; k < nBitNull + 1; k++)
					{
						s += optimizedMessage.OffsetStatus[k];
						s += ",";
					}

					s += " \\n OffsetData (" + (j) + "): ";
					for (int k = 0;
						k < optimizedMessage.nbElts;
						k++)
					{
						s += optimizedMessage.OffsetData[k];
						s += ",";
					}

					s += " \\n SizeData (" + (j) + "): ";
					for (int k = 0;
						k < optimizedMessage.nbElts;
						k++)
					{
						s += optimizedMessage.SizeData[k];
						s += ",";
					}

					cat.error("updateValuesStd :: " + " " + s);

				}
			}

		}
	}

	// update control data value according to the buffer
	protected void updateControl(
		IControl iCtrl,
		int initTypeCall,
		byte r[],
		int offsetData,
		int offsetItem,
		int vSizeData,
		int offsetMBi)
	{
		// Decodes vSizeData items from r, starting offsetItem bytes past offsetData (bits:
		// offsetItem bits), into the control's array from index offsetMBi onward.
		AddressUnite au = (AddressUnite)iCtrl.getParsedAddress();
		int vQty = au.getQuantity();

		IData dataValue = iCtrl.getDataValue();
		int startItem = offsetMBi;
		int endItem = startItem + vSizeData;
		boolean booleanValue;
		int vChanged = 0;
		int vOldQuality = dataValue.getQuality();

		// When this chunk ends before the control's last item, for example items 0 to 59 of 100,
		// this call marks the control changed but fires no event.
		if (endItem < vQty)
		{
			// partial data: no change notification
			initTypeCall = -1;
		}

		dataValue.setQuality(0);

		switch (au.getDatatype())
		{
		
			// Bits are read LSB first and carried into the next byte after bit 7: offsetItem 13
			// starts at byte offsetData + 1, bit 5. A size of one updates the scalar value.
			case 0 : // binary
				int bytePointer = offsetData + offsetItem / 8;
				int mod = offsetItem % 8;
				if (vSizeData == 1)
				{ // uniq
					booleanValue =
						(((r[bytePointer] & (1 << mod)) >> mod) == 1
							? true
							: false);
					if (booleanValue != dataValue.getBoolean())
					{
						vChanged = 1;
						dataValue.setBoolean(booleanValue);
					}
				}
				else
				{
					boolean[] boolValueArray = dataValue.getBooleanArray();
					for (int i = startItem; i < endItem; i++)
					{
						booleanValue =
							(((r[bytePointer] & (1 << mod)) >> mod)
								== 1
								? true
								: false);
						if (booleanValue != boolValueArray[i])
						{
							boolValueArray[i] = booleanValue;
							vChanged = 1;
						}
						if (mod == 7)
						{
							mod = 0;
							bytePointer++;
						}
						else
						{
							mod++;
						}
					}
					// Changed arrays are written back through the IData setter.
					if (vChanged != 0)
						dataValue.setBooleanArray(boolValueArray);
				}
				break;
			// Shorts are little-endian, two bytes each; only the high byte keeps its sign, so 34
			// 12 gives 0x1234 and FF FF gives -1.
			case 4 : // integer
				int wBytePointer = offsetData + offsetItem;
				if (vSizeData == 1)
				{ // uniq
					short shortValue = 0;
					shortValue =
						(short)(
							r[wBytePointer + 1] << 8
								| (((int)r[wBytePointer])
									& (int)0x000000FF));
					if (dataValue.getShort() != shortValue)
					{
						dataValue.setShort(shortValue);
						vChanged = 1;
					}
				}
				else
				{
					short shortValue = 0;
					short[] shortValueArray = dataValue.getShortArray();
					for (int i = startItem; i < endItem; i++)
					{
						shortValue = shortValueArray[i];
						shortValueArray[i] =
							(short)(
								r[wBytePointer + 1] << 8
									| (((int)r[wBytePointer])
										& (int)0x000000FF));
						wBytePointer += 2;
						if (shortValue != shortValueArray[i])
						{
							vChanged = 1;
						}
					}
					if (vChanged != 0)
						dataValue.setShortArray(shortValueArray);
				}
				break;

			// Ints use four little-endian bytes; only the top byte keeps its sign.
			case 8 : // long
				wBytePointer = offsetData + offsetItem;
				if (vSizeData == 1)
				{ // uniq
					int intValue = 0;
					intValue =
						r[wBytePointer + 3] << 24
							| ((r[wBytePointer + 2] & 0xFF) << 16)
							| ((r[wBytePointer + 1] & 0xFF) << 8)
							| (r[wBytePointer] & 0xFF);

					if (dataValue.getInt() != intValue)
					{
						dataValue.setInt(intValue);
						vChanged = 1;
					}
				}
				else
				{
					int intValues = 0;
					int[] intValueArray = dataValue.getIntArray();
					for (int i = startItem; i < endItem; i++)
					{
						intValues = intValueArray[i];
						intValueArray[i] =
							r[wBytePointer + 3] << 24
								| ((r[wBytePointer + 2] & 0xFF)
									<< 16)
								| ((r[wBytePointer + 1] & 0xFF) << 8)
								| (r[wBytePointer] & 0xFF);
						wBytePointer += 4;
						if (intValueArray[i] != intValues)
							vChanged = 1;
					}
					if (vChanged != 0)
						dataValue.setIntArray(intValueArray);
				}
				break;
			// The four little-endian bytes are read as IEEE bits. NaN never equals itself, so a
			// NaN value counts as changed on every read.
			case 12 : // real
				wBytePointer = offsetData + offsetItem;
				if (vSizeData == 1)
				{ // uniq
					float floatValue = 0.f;
					floatValue =
						Float.intBitsToFloat(
							((r[wBytePointer + 3] << 24
								| ((r[wBytePointer + 2] & 0xFF)
									<< 16)
								| ((r[wBytePointer + 1] & 0xFF) << 8)
								| (r[wBytePointer] & 0xFF))));
					if (dataValue.getFloat() != floatValue)
					{
						dataValue.setFloat(floatValue);
						vChanged = 1;
					}
				}
				else
				{
					float floatValues = 0.f;
					float[] floatValueArray = dataValue.getFloatArray();
					for (int i = startItem; i < endItem; i++)
					{
						floatValues = floatValueArray[i];
						floatValueArray[i] =
							Float.intBitsToFloat(
								(
									(
										r[wBytePointer + 3] << 24
											| ((r[wBytePointer + 2] & 0xFF)
												<< 16)
											| ((r[wBytePointer + 1] & 0xFF)
												<< 8)
											| (r[wBytePointer] & 0xFF))));
						wBytePointer += 4;
						if (floatValueArray[i] != floatValues)
						{
							vChanged = 1;
						}
					}
					if (vChanged != 0)
						dataValue.setFloatArray(floatValueArray);
				}
				break;
			case 16 : // byte
				wBytePointer = offsetData + offsetItem;
				if (vSizeData == 1)
				{
					byte byteValue = 0;
					byteValue = r[wBytePointer];
					if (dataValue.getByte() != byteValue)
					{
						dataValue.setByte(byteValue);
						vChanged = 1;
					}
				}
				else
				{
					byte byteValues = 0;
					byte[] byteValueArray = dataValue.getByteArray();
					for (int i = startItem; i < endItem; i++)
					{
						byteValues = byteValueArray[i];
						byteValueArray[i] = r[wBytePointer++];
						if (byteValueArray[i] != byteValues)
						{
							vChanged = 1;
						}
					}
					if (vChanged != 0)
						dataValue.setByteArray(byteValueArray);
				}
				break;
			// An unknown datatype throws with the quality already set to 0.
			default :
				throw new ProtocolException(ProtocolException.BAD_ADDRESS);
		}

		// A changed value, or a first good read after quality 0, marks the control changed.
		// Quality becomes 1, and the event fires only when initTypeCall is not negative.
		if (vChanged != 0 || vOldQuality == 0)
		{
			iCtrl.setChanged();
		}
		dataValue.setQuality(1);
		if (initTypeCall >= 0 && iCtrl.isChanged())
		{
			iCtrl.firePropertyChange();
		}

	}

	/**
	 * return the message number for given buffer
	 * 
	 * @param r
	 *                The buffer.
	 * @return The message number.
	 */
	public int getXactNumber(byte r[]) throws ProtocolException
	{
		// Returns the byte after a 0xF9 or 0xF0 prefix as a signed value, for example 0x80 gives
		// -128, and 0 otherwise. Since both sides are read the same way, the comparisons in
		// ResponseTest still match.
		if (r[0] == (byte)0xF9)
			return r[1];
		if (r[0] == (byte)0xF0)
			return r[1];
		return 0;
	}

	/**
	 * return the message number for given message
	 * 
	 * @param r
	 *                The Message.
	 * @return The message number.
	 */
	public int getXactNumber(IMessage r) throws ProtocolException
	{
		return getXactNumber(r.getRequest());
	}

	// If IO quality is bad return false
	private boolean IsQualityGood(IMessage r)
	{

		// Any error text on the message counts as bad quality.
		if (r.getMsgError() != null)
		{
			return false;
		}

		return true;
	}

	// set error message and return exception if some problem
	private void ProtException(IMessage r, String msg) throws ProtocolException
	{
		// Stores the error text on the message before throwing, so IsQualityGood reports the
		// message as bad.
		r.setMsgError(msg);
		throw new ProtocolException(msg);
	}

	/**
	 * Checks that the transaction number matches, then that the response code is the request code
	 * plus 0x30 or 0xFE. For the two IO write codes, it also checks their status byte.
	 */
	public void ResponseTest(IMessage response) throws ProtocolException
	{
		int wXactNb = 0;
		byte reqService = 0, useService = 0;
		byte rMBi[] = response.getResponse();
		int i = 0;

		if (XactNumberSupported())
		{
			wXactNb = getXactNumber(response.getRequest());
			if (wXactNb != getXactNumber(rMBi))
			{
				throw new ProtocolException(
					" UNITE  message number different , WAITED :"
						+ getXactNumber(response.getRequest())
						+ " RECEIVED:"
						+ getXactNumber(response.getResponse()));
			}
			i += 2;
		}
		reqService = response.getRequest()[i];
		useService = rMBi[i++];

		if (useService != (reqService + 0x30) && useService != (byte)0xFE)
		{
			throw new ProtocolException(
				"Request: "
					+ Integer.toHexString((int)reqService & 0xFF)
					+ " Bad Response Code: "
					+ Integer.toHexString((int)useService & 0xFF),
				ProtocolException.BAD_RESPONSE_CODE);
		}

		switch (reqService)
		{
		case (byte)0x48 : // write IO channel
		{
			// For a channel write, the status byte directly follows the response code.
			if (rMBi[i] != 0)
			{
				throw new ProtocolException(
					"WRITE IO CHANNEL error :"
						+ Integer.toHexString(rMBi[i]),
					ProtocolException.BAD_RESPONSE_CODE);
			}
			break;
		}
		case (byte)0x4a : // RWDMI
		{
			// For an image write, one byte is skipped before the status byte.
			i++;
			if (rMBi[i] != 0)
			{
				throw new ProtocolException(
					"WRITE DIGITAL MODULE IMAGE error :"
						+ Integer.toHexString(rMBi[i]),
					ProtocolException.BAD_RESPONSE_CODE);
			}
			break;
		}
		}

	}

	// append the value to write to the request
	public void setValue(IMessage subMes, IData dataValue)
		throws ProtocolException
	{
		// Appends the value at the current request length and moves the length past it; the first
		// request byte after the prefix tells which frame is being completed.
		Message m = (Message)subMes;
		int i = 0;
		byte request[] = subMes.getRequest();

		AddressUnite au0 = (AddressUnite)m.getParsedAddress();

		if (XactNumberSupported())
			i += 2; // Offset
		// Write PLC: values go in little-endian, for example short 0x1234 as 34 12. An array
		// longer than the address quantity throws, a shorter one is accepted, and a datatype not
		// listed appends nothing.
		if (request[i] == 0x37)
		{ // Write
			switch (au0.getDatatype())
			{
				case 4 : // integer
				{
					short[] shortValueArray = dataValue.getShortArray();
					int length = shortValueArray.length;
					if (length > au0.getQuantity())
					{
						throw new ProtocolException(
							"UNITE Bad IData Length",
							ProtocolException.BAD_DATA_LENGTH);
					}
					int fromData = subMes.getRequestLen();
					for (int ii = length - 1; ii >= 0; ii--)
					{
						request[fromData + 2 * ii + 1] = (byte)((shortValueArray[ii] >> 8) & 0xFF);
						request[fromData + 2 * ii] = (byte)(shortValueArray[ii] & 0xFF);
					}
					subMes.setRequestLen(fromData + length * 2);
					break;
				}
				case 8 : // long
				{
					int[] intValueArray = dataValue.getIntArray();
					int length = intValueArray.length;
					if (length > au0.getQuantity())
					{
						throw new ProtocolException(
							"UNITE Bad IData Length",
							ProtocolException.BAD_DATA_LENGTH);
					}
					int fromData = subMes.getRequestLen();
					for (int ii = length - 1; ii >= 0; ii--)
					{
						int intValue = intValueArray[ii];
						request[fromData + 4 * ii + 3] = (byte)((intValue >> 24) & 0xFF);
						request[fromData + 4 * ii + 2] = (byte)((intValue >> 16) & 0xFF);
						request[fromData + 4 * ii + 1] = (byte)((intValue >> 8) & 0xFF);
						request[fromData + 4 * ii] = (byte)(intValue & 0xFF);
					}
					subMes.setRequestLen(fromData + length * 4);
					break;
				}
				case 12 : // real
				{
					float[] floatValueArray = dataValue.getFloatArray();
					int length = floatValueArray.length;
					if (length > au0.getQuantity())
					{
						throw new ProtocolException(
							"UNITE Bad IData Length",
							ProtocolException.BAD_DATA_LENGTH);
					}
					int fromData = subMes.getRequestLen();
					for (int ii = length - 1; ii >= 0; ii--)
					{
						int bits = Float.floatToIntBits(floatValueArray[ii]);
						request[fromData + 4 * ii + 3] = (byte)((bits >> 24) & 0xFF);
						request[fromData + 4 * ii + 2] = (byte)((bits >> 16) & 0xFF);
						request[fromData + 4 * ii + 1] = (byte)((bits >> 8) & 0xFF);
						request[fromData + 4 * ii] = (byte)(bits & 0xFF);
					}
					subMes.setRequestLen(fromData + length * 4);
					break;
				}
				case 16 : // byte
				{
					byte[] byteValueArray = dataValue.getByteArray();
					int length = byteValueArray.length;
					if (length > au0.getQuantity())
					{
						throw new ProtocolException(
							"UNITE Bad IData Length",
							ProtocolException.BAD_DATA_LENGTH);
					}
					int fromData = subMes.getRequestLen();
					for (int ii = length - 1; ii >= 0; ii--)
					{
						request[fromData + ii] = byteValueArray[ii];
					}
					subMes.setRequestLen(fromData + length);
					break;
				}
				case 0 : // binary
				{
					boolean[] boolValueArray = dataValue.getBooleanArray();
					int qty = au0.getQuantity();
					if (boolValueArray.length > qty)
					{
						throw new ProtocolException(
							"UNITE Bad IData Length",
							ProtocolException.BAD_DATA_LENGTH);
					}
					int fromData = subMes.getRequestLen();
					// Up to 8 bits are packed into one byte, element ii into bit ii; for example
					// {true, false, true} gives 0x05.
					if (qty > 8)
						throw new ProtocolException("8 bits max supported");

					request[fromData] = 0;
					for (int ii = boolValueArray.length - 1; ii >= 0; ii--)
					{
						if (boolValueArray[ii] == true)
							request[fromData] |= (byte)(1 << ii);
					}

					subMes.setRequestLen(subMes.getRequestLen() + 1);
					break;
				}
			}
		
		}
		else if (request[i] == 0x4a)
		{
			//RWDMI
			if (dataValue.getBoolean() == true)
				request[subMes.getRequestLen()] |= 0x10;

			subMes.setRequestLen(subMes.getRequestLen() + 1);
		}
		else
		{ // write IO channel
			int fromData = subMes.getRequestLen();

			// Channel write: a bit gives a length byte 1 and then 1 or 0; anything else gives a
			// length byte 2 and a little-endian short, for example 0x1234 as 02 34 12.
			if (au0.getDatatype() == 0)
			{
				request[fromData++] = 1;
				if (dataValue.getBoolean())
					request[fromData++] = 1;
				else
					request[fromData++] = 0;
				subMes.setRequestLen(fromData);
			}
			else
			{
				short intValue = dataValue.getShort();
				request[fromData++] = 2;

				request[fromData + 1] = (byte)((intValue >> 8) & 0xFF);
				request[fromData] = (byte)(intValue & 0xFF);
				subMes.setRequestLen(fromData + 2);
			}

		}

		// Dumps the whole request buffer, including bytes past the request length.
		if (cat.isDebugEnabled())
		{
			cat.debug("Unite SetValue :");
			TraceReq(request, "Request buffer :");
		}
	}

	/**
	 * set the message number for given list of message
	 * 
	 * @param r
	 *                The message array.
	 */
	public void setXactNumber(IMessage[] r) throws ProtocolException
	{
		// Gives each message a new number in array order, writing the prefix whatever
		// XactNumberSupported returns.
		for (int i = 0; i < r.length; i++)
			setXactNumber(r[i]);
	}

	public void setXactNumber(IMessage r) throws ProtocolException
	{
		r.getRequest()[0] = (byte)0xF9;
		r.getRequest()[1] = ++XactNumber;

	}

	public boolean TestReadOperationReturnCode(byte r[])
	{
		// Tests only the byte at index 2, which follows the two-byte prefix.
		if (r[2] == 0x68)
			return true;
		else
			return false;
	}

	// Throw exception if the response code is not the expected one
	private void TestResponseCode(byte reqService, byte useService)
		throws ProtocolException
	{

		// getValue passes the request code plus 0x30 cast to byte, so request 0x36 expects 0x66.
		if (useService != reqService)
		{
			throw new ProtocolException(
				"Bad Response Code.... Waited:"
					+ Integer.toHexString(reqService)
					+ " Received:"
					+ Integer.toHexString((int)useService),
				ProtocolException.BAD_RESPONSE_CODE);
		}

	}

	/**
	 * set Control Bad Quality and fire the change
	 * 
	 * @param r
	 *                the control.
	 */

	public void PublishBadQuality(IControl r)
	{

		// Fires only when the control was not already bad or is marked changed, so a control that
		// stays bad raises no repeated events.
		if (r.getDataValue().getQuality() != 0
			|| r.isChanged())
		{
			r.getDataValue().setQuality(0);
			r.firePropertyChange();
		}
	}

	// set bad quality on all the controls of the message
	public void PublishBadQuality(String msg, OptimizedMessage optimizedMessage)
	{
		// Marks every control listed in the message bad. Only the message text "Bad signature"
		// also clears each value's signed type.
		cat.error("PublishBadQuality :: " + msg);

		short nCtrlId = 0;
		for (int j = 0; j < optimizedMessage.nbElts; j++)
		{
			nCtrlId = optimizedMessage.CtrlId[j];
			PublishBadQuality(optimizedMessage.getEltList()[nCtrlId]);
			if (msg.equals("Bad signature"))
			{
				cat.error(
					"PublishBadQuality UNSIGNING :: "
						+ optimizedMessage.getEltList()[nCtrlId].getName());
				optimizedMessage
					.getEltList()[nCtrlId]
					.getDataValue()
					.setSignedType(false);
			}
		}
	}

	/**
	 * return the maximum number of asynchronous messages.
	 */
	public int getMaxAsyncMessage() throws ProtocolException
	{
		// Always 4.
		return MAX_ASYNC_SEND;
	}

	/**
	 * Does the serveur support XactNumber
	 * 
	 * @return true if the serveur support XactNumber.
	 */

	public boolean XactNumberSupported()
	{
		// Always true, so every frame built or parsed here carries the two-byte transaction
		// prefix. A subclass overriding it changes the framing in every method of this class.
		return true;
	}

	/**
	 * Traces the request or responses.
	 * 
	 * @param mb
	 *                The byte array corresponding to a message.
	 * @param message
	 *                The header message corresponding to the buffer.
	 */

	protected void TraceReq(byte[] mb, String message)
	{

		// Each byte is printed as unpadded hex after masking to 0..255, so 0x05 shows as "5".
		if (cat.isDebugEnabled() && mb != null)
		{
			String vMessage = "";
			int i;

			cat.debug(message);

			for (i = 0; i < mb.length; i++)
			{
				vMessage += Integer.toHexString((int)mb[i] & 0xFF);
				vMessage += " ";
			}
			cat.debug(" UNITE" + vMessage);
		}
	}

	/**
	 * Set by getMultiRequest and read by getNextDataIndex; the two calls must pair on the same
	 * instance, with no other getMultiRequest call in between.
	 */
	private int multiReqNextIndex = 0;

	public IMessage getMultiRequest(
		DataBuffer[] dataBuffers,
		int startDataBufferIndex,
		boolean read,
		IMessage template)
		throws ProtocolException
	{
		// Packs data buffers with consecutive refs, starting at startDataBufferIndex, into one
		// Write PLC frame. The frame stops at a type change, a gap, or when it is full.
		Message mb = null;
		byte[] request = null;
		int maxSize = 255;

		int i = 0;
		int bufI = 0;
		int count = 0;
		int nbLoc;

		// Get the byte array
		mb = new Message(template);
		request = mb.getRequest();

		//Pick First DataBuffer
		bufI = startDataBufferIndex;

		if (XactNumberSupported())
		{
			request[i++] = (byte)0xF9;
			request[i++] = ++XactNumber;
		}
		request[i++] = (byte)0x37; // Write PLC
		request[i++] = (byte)0x07; // address length

		AddressUnite au0 =
			(AddressUnite)dataBuffers[bufI].getAddress();
		mb.setParsedAddress(au0);
		request[i++] = (byte)au0.segment;

		int nextRef = au0.ref;
		short fc = (short)au0.type;
		if (au0.type == 9)
			request[i++] = (byte)8;
		else
			request[i++] = (byte)au0.type;

		request[i++] = (byte)au0.ref;
		request[i++] = (byte)(au0.ref >> 8);

		// The two count bytes are reserved here and filled once the loop knows how many buffers
		// went in.
		int ptrToNbElt = i;

		// number of elements, set at the end
		i++;
		i++;

		mb.setRequestLen(i);

		nbLoc = i;
		// setValue reads the parsed address just set, so each buffer is checked against its own
		// datatype and quantity.
		setValue(mb, dataBuffers[bufI].getData());
		nbLoc = mb.getRequestLen();
		bufI++;
		count = 1;

		boolean endOfRequest = false;

		//Go through the Address array
		for (; bufI < dataBuffers.length; bufI++)
		{
			au0 = (AddressUnite)dataBuffers[bufI].getAddress();
			// The original type is compared, so types 8 and 9 never share a frame even though both
			// are sent as 8.
			if (fc != (short)au0.type)
			{
				break;
			}

			// Test si les Offset s'enchaine
			int inc = 0;
			// Types 4 and 7 advance one ref and types 8 and 9 two; any other type needs an
			// identical ref. For example, type 8 refs 100, 102 and 104 go together, while 103 ends
			// the frame.
			switch (au0.type)
			{
			case 4 :
			case 7 :
				inc = 1;
				break;
			case 8 :
			case 9 :
				inc = 2;
				break;
			}
			if (au0.ref != nextRef + inc)
				break;

			mb.setParsedAddress(au0);
			nextRef = au0.ref;
			mb.setRequestLen(nbLoc);

			setValue(mb, dataBuffers[bufI].getData());
			nbLoc = mb.getRequestLen();
			count++;

			// request full
			if (nbLoc >= (maxSize - 40))
			{
				endOfRequest = true;
				break;
			}
		}

		mb.resetReadMode();
		// The count of buffers in the frame, little-endian; each buffer may carry several items.
		request[ptrToNbElt] = (byte)count;
		request[ptrToNbElt + 1] = (byte)(count >> 8);

		// the current buffer was included
		if (endOfRequest)
		{
			// When the frame filled up, the current buffer is already in it, so the next index
			// skips it. After a type or ref break, bufI already points at the first buffer left
			// out.
			bufI++;
		}

		multiReqNextIndex = bufI;
		return mb;
	}

	/**
	 * return the next available dataBuffer index in the last dataBuffer array
	 * get after a getMultiRequest() call.
	 * 
	 * @return the next data buffer index.
	 */
	public int getNextDataIndex()
	{
		// Valid only after a getMultiRequest call on this instance.
		return multiReqNextIndex;
	}

	/**
	 * Does nothing.
	 */
	public void resetOnlineUpdateFlag()
	{
	}

	public String getType()
	{
		// Fixed protocol name.
		return "Unite";
	}

}
