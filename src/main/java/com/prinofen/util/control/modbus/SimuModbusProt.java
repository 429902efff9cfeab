/*
 * Simulated Modbus protocol that answers without any device: request builders return empty or null
 * messages, validation always succeeds and transaction numbers are 0. getOptimizedMessages puts
 * all controls into one message. Each updateValues call counts down a counter shared by every
 * instance; on every tenth call it changes each control's value by data type, flipping booleans
 * and adding to numbers, and fires change events. Addresses are parsed with ModbusAnalyser.
 */
package com.prinofen.util.control.modbus;

import com.prinofen.util.control.Address;
import com.prinofen.util.control.IControl;
import com.prinofen.util.control.IMessage;
import com.prinofen.util.control.IParser;
import com.prinofen.util.control.Message;
import com.prinofen.util.control.OptimizedMessage;
import com.prinofen.util.control.ProtocolException;
import com.zentevo.data.IData;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Category;

/* Simulated Modbus protocol: values change without any PLC */
public class SimuModbusProt extends Modbus
{
    static Category cat = Category.getInstance(SimuModbusProt.class.getName());
    public static byte READ_OUTPUT_STATUS = 1;
    public static byte READ_INPUT_STATUS = 2;
    public static byte READ_OUTPUT_REGISTER = 3;         /* %MWxxx */
    public static byte READ_INPUT_REGISTER = 4;      /* %IWxxx */
    public static byte FORCE_SINGLE_COIL = 5;
    public static byte PRESET_SINGLE_REGISTER = 6;
    public static byte FORCE_MULTIPLE_COILS = 15;
    public static byte PRESET_MULTIPLE_REGISTER = 16;

    /**
     * Returned by getParser, so one parser serves every parse for this instance.
     */
    private IParser parser = new ModbusAnalyser();

    protected final static int MAX_WAIT_CHANGE_VALUE = 10;
    /**
     * Static, so calls from all instances share the countdown: the tenth call in total, from
     * whichever instance, is the one that changes values.
     */
    static int toSend = MAX_WAIT_CHANGE_VALUE;

    
    /**
     * No connect messages are built; the result is null.
     */
    public IMessage [] getConnectMessage(IMessage mstd)
    {
         return null;
    }


    public void setConnectParam(IMessage [] messageList, String connectParam)
    {
    }

    
    /**
     * Returns an empty Message; the address and parameters are not looked at.
     */
    public IMessage getSignMessage(Address a, boolean fRead, String strParamBrut,IMessage msg_std)
        throws ProtocolException
    {
          return new Message();

    }

    
    public void setXactNumber(IMessage [] listMsg) throws ProtocolException
    {
    }
    
     public void setXactNumber(IMessage msg) throws ProtocolException
     {
    }
    
    /**
     * No validation request is built; the result is null.
     */
    public IMessage getMessageToValidate(IControl pc,HashMap skey,IMessage msg_std) throws ProtocolException
    {
        return null;
    }


    /**
     *   Validate the control
     *   True--> OK
     *   False--> Not Ok
     *
     * @return always true in simulation
     * @exception ProtocolException
     */
    public boolean ValidCtrl(IControl Ctrl,HashMap skey,IMessage bMsg)throws ProtocolException
    {

          return true;
    }
        


    /**
     * Every address yields an empty Message, whether for reading or writing.
     */
    public IMessage getMessage(Address a, boolean fRead,IMessage mstd)
        throws ProtocolException
    {
         return new Message();
        
    }


    /**
     * All controls go into one message, so the array always has one entry; if adding them fails,
     * the error is logged and that entry stays null.
     */
    public OptimizedMessage [] getOptimizedMessages(List  listCtrlUnvalidate,
                                       IControl [] listCtrl,
                                       IMessage msg_std,String strParamBrut)
                            throws ProtocolException
    {

        OptimizedMessage msgOptim = new OptimizedMessage();
        OptimizedMessage[] arrMsg = new OptimizedMessage[1];

        msgOptim.setMessage(new Message());

        try
        {
            // Add the list to the queue
            msgOptim.addElt(listCtrl,listCtrl.length);
            arrMsg[0] = msgOptim;

        }

        catch (Exception e)
        {
            cat.error("PLC COM classes",e);
        }

        return arrMsg;
    }



    public IParser getParser()
    {
        return this.parser;
    }




    /**
     * requ is not read; a negative rep still lets values change and quality become 1, but no
     * change event fires.
     */
    public void updateValues(
           OptimizedMessage msgOptim,
           byte [] requ, int rep)
           throws ProtocolException
    {

       IControl [] listCtrl=msgOptim.getEltList();
       AddressModbus addm;
       int offset, size_req;

       // values only change every MAX_WAIT_CHANGE_VALUE calls
       toSend--;
       // The counter starts at 10, so calls 1 to 9 return at once, and call 10 resets it and
       // updates every control of the message.
       if (toSend <= 0)
       {
           toSend = MAX_WAIT_CHANGE_VALUE;       
           for (int i = 0; i < listCtrl.length; i++)
           {
               IControl control = listCtrl[i];
               addm = (AddressModbus)control.getParsedAddress();
               offset=addm.offset;
               size_req = addm.getQuantity();
               IData data =  control.getDataValue();

               // Each control is set to quality 1 and marked changed before its value is touched;
               // unsupported types then set quality back to 0.
               data.setQuality(1);
               control.setChanged();


            switch (addm.iDataType)
            {
            // Type 1 booleans flip; for an array the first size_req entries flip, so the stored
            // array must hold at least that many.
            case 1:
                if (size_req == 1)
                    data.setBoolean(!data.getBoolean());
                else
                {
                    boolean [] arrb = data.getBooleanArray();
                    for (int pos = 0; pos < size_req; pos ++)
                    {
                        arrb[pos] = !arrb[pos];
                    }
                    data.setBooleanArray(arrb);
                }
                break;
            // Type 21 bytes go up by one and wrap from 127 to -128 through the cast.
            case 21:
                if (size_req == 1)
                    data.setByte((byte)(data.getByte() + 1));
                else
                {
                    byte [] arrb = data.getByteArray();
                    for (int pos = 0; pos < size_req; pos ++)
                    {
                        arrb[pos] = (byte)(arrb[pos] + 1);
                    }
                    data.setByteArray(arrb);
                }
                break;
            // Types 4, 5 and 22 are shorts, wrapping from 32767 to -32768.
            case 4:
            case 5:
            case 22:
                if (size_req == 1)
                    data.setShort((short)(data.getShort() + 1));
                else
                {
                    short [] arrs = data.getShortArray();
                    for (int pos = 0; pos < size_req; pos ++)
                    {
                        arrs[pos] = (short)(arrs[pos] + 1);
                    }
                    data.setShortArray(arrs);
                }
                break;

            // Types 6, 7, 10 and 23 are longs going up by one; a single type 10 value instead has
            // its time moved by 1000, while type 10 arrays are still stepped as longs.
            case 6:
            case 7:
            case 10:
            case 23:
                if (size_req == 1)
                    if (addm.iDataType == 10)
                    {
                        data.setTime(data.getTime()+1000, 21);
                    }
                    else
                        data.setLong(data.getLong() + 1);
                else
                {
                    long [] arri = data.getLongArray();
                    for (int pos = 0; pos < size_req; pos ++)
                    {
                        arri[pos] = arri[pos] + 1;
                    }
                    data.setLongArray(arri);
                }
                break;

            // Only a single float is changed, by 1.0; a float array throws, which ends the loop
            // for the controls after it.
            case 8:
                if (size_req == 1)
                    data.setFloat(data.getFloat() + 1);
                else
                    throw new ProtocolException("TIME ARRAY NOT SUPPORTED IN SIMULATION");
                break;

            // Simulation
            default:
                data.setQuality(0); // Bad Quality Dtype unsupported
                cat.error(" SIMU MODBUS Unsupported Unlocated type");
            }

                   // succesfull read operation
                if ( rep >= 0)
                {
                    // Change events fire only when rep is 0 or more and the control reports a
                    // change after setChanged above.
                    if (control.isChanged())
                    {
                        control.firePropertyChange();
                    }
                }
           }
       }
       return ;
    }


    /**
     * Written values are dropped; in this class simulated values change only through updateValues.
     */
    public synchronized void setValue(IMessage msg, IData  inValue  )  throws ProtocolException
    {
    }



    /**
     * Transaction numbers are 0 in the simulation, for byte buffers and messages alike.
     */
    public int getXactNumber(byte [] respBuff) throws ProtocolException
    {

        return 0;
    }


    public int getXactNumber(IMessage respBuff) throws ProtocolException
    {
        return 0;
    }


    public void ResponseTest(IMessage respBuff) throws ProtocolException
    {
    }

    /**
     * Every response counts as a successful read.
     */
    public boolean TestReadOperationReturnCode( byte []respBuff ) {
        return true; //default get all
    }

  
}
