/*
 * Modbus variant, with no request merging, that writes its own request bytes for each control.
 * getOptimizedMessages builds one read request per control through this class's getMessage, and
 * updateValues later decodes each control's value through the base getValue and fires change
 * events. getMessage lays out a function code, a start address and a count as high-byte, low-byte
 * pairs, and passes bit and byte register writes back to the base class.
 */
package com.prinofen.util.control.modbus;

import com.prinofen.util.control.Address;
import com.prinofen.util.control.DT;
import com.prinofen.util.control.IControl;
import com.prinofen.util.control.IMessage;
import com.prinofen.util.control.Message;
import com.prinofen.util.control.OptimizedMessage;
import com.prinofen.util.control.ProtocolException;

import java.util.List;

import org.apache.log4j.Category;

public class ModbusNoOptETG extends Modbus
{
    static Category  cat = Category.getInstance(ModbusNoOptETG.class.getName());
    /**
     * A negative rep lets values be decoded but skips change events; an exception ends the loop,
     * is printed and is not rethrown.
     */
    public void updateValues(
           OptimizedMessage msgOptim,
           byte [] requ, int rep)
           throws ProtocolException
    {

       IControl [] listCtrl=msgOptim.getEltList();
       try {
           synchronized (listCtrl) {
               for (int i=0 ; i < listCtrl.length ; i++) {
                   // Retour du Message
                   super.getValue(listCtrl[i],msgOptim.getMessage());
                   if ( rep >= 0) {
                       if (listCtrl[i].isChanged()) {
                           listCtrl[i].firePropertyChange();
                       }
                   }
               }
           }
       }
       catch(Exception e){
           System.out.println("Error when reading data : "+e);
           e.printStackTrace();
           return;
       }
    }


   /**
    * Fills the request buffer of a new Message built from the standard one, starting at byte 0,
    * and sets the request length to the bytes written here.
    */
   public IMessage getMessage(Address a, boolean fRead,IMessage bMsg_std)
      throws ProtocolException
    {
            int offset;
            int size_req;
            Message msg;

            msg=new Message(bMsg_std);
            int pos = 0;
            byte [] request=msg.getRequest();
            AddressModbus plcadd = (AddressModbus)a;
            msg.setParsedAddress(a);
            offset=plcadd.offset;
            size_req = plcadd.getQuantity();

            // Reads and writes alike send the offset minus one, so offset 1 goes out as start
            // address 0.
            if (fRead)
            {
                // Offsets are sent lowered by one, as for writes.
                offset--;

                // Each read writes five bytes; e.g. offset 100 becomes 99 and goes out as 0x00
                // 0x63, and a quantity of 2 as 0x00 0x02.
                switch(plcadd.idRefType)
                {
                    case 1:
                        request[pos++]= READ_INPUT_STATUS;
                        //Parametres message
                        request[pos++] = (byte)(offset >> 8);
                        request[pos++] = (byte)offset;

                        request[pos++] = (byte)(size_req >> 8);
                        request[pos++] = (byte)size_req;
                        break;
                    case 0:
                        request[pos++]= READ_OUTPUT_STATUS;
                        //Parametres message
                        request[pos++] = (byte)(offset >> 8);
                        request[pos++] = (byte)offset;

                        request[pos++] = (byte)(size_req >> 8);
                        request[pos++] = (byte)size_req;
                        break;
                    case 3:
                        // With a 4-byte data type the count doubles, e.g. a quantity of 3 asks for
                        // 6 registers.
                        request[pos++]= READ_INPUT_REGISTER;
                        // double-word values need two registers each
                        if (DT.getSize(plcadd.iDataType) == 4)
                            size_req=size_req*2;
                        //Parametres message
                        request[pos++] = (byte)(offset >> 8);
                        request[pos++] = (byte)offset;

                        request[pos++] = (byte)(size_req >> 8);
                        request[pos++] = (byte)size_req;
                        break;
                    case 4:
                        request[pos++]= READ_OUTPUT_REGISTER;
                        // double-word values need two registers each
                        if (DT.getSize(plcadd.iDataType) == 4)
                            size_req=size_req*2;
                        //Parametres message
                        request[pos++] = (byte)(offset >> 8);
                        request[pos++] = (byte)offset;

                        request[pos++] = (byte)(size_req >> 8);
                        request[pos++] = (byte)size_req;
                        break;
                    // Reference types other than 0, 1, 3 and 4, such as unlocated type 2, cannot
                    // be read.
                    default :
                        throw new ProtocolException("MODBUS Unsupported Read" ,
                                                    ProtocolException.BAD_ADDRESS);
                }
            }
            else
            {
                // Writes carry one value; any quantity above 1 is refused before the reference
                // type is looked at.
                if (size_req > 1)
                    throw new ProtocolException("MODBUS Unsupported Write Array",
                                                ProtocolException.BAD_ADDRESS);

                switch(plcadd.idRefType)
                {
                    case 4:
                        // a bit or a byte of a register is written with masks, as Modbus does
                        if (plcadd.iDataType == 1 || plcadd.iDataType == 21)
                            return super.getMessage(a, fRead, bMsg_std);
                        // Register writes get function code, start address and count here, leaving
                        // the request length at 5; data types 1 and 21 returned above, so the
                        // offset is lowered only on this path.
                        offset--;
                        // double-word values need two registers each
                        if (DT.getSize(plcadd.iDataType) == 4)
                            size_req=size_req*2;
                        request[pos++]= PRESET_MULTIPLE_REGISTER;
                        //Parametres message
                        request[pos++] = (byte)(offset >> 8);
                        request[pos++] = (byte)offset;
                        request[pos++] = (byte)(size_req >> 8);
                        request[pos++] = (byte)size_req;
                        break;
                    case 0:
                        // Coil writes get only function code and start address, a length of 3;
                        // reference types other than 4 and 0 cannot be written.
                        offset--;
                        request[pos++]= FORCE_SINGLE_COIL;
                        //Parametres message
                        request[pos++] = (byte)(offset >> 8);
                        request[pos++] = (byte)offset;
                        break;
                     default:
                        throw new ProtocolException("MODBUS Unsupported Write",
                                                    ProtocolException.BAD_ADDRESS);
                }
            }
            /* Message Generic */
            msg.setRequestLen(pos);

            return msg;
    }

   

   /*
    *  One request message per control
    */
   public OptimizedMessage [] getOptimizedMessages( List  listCtrlUnvalidate,
                                       IControl [] listCtrl,
                                       IMessage bMsg_std,String strParamBrut)
                            throws ProtocolException
   {
          // One entry per control at the control's own index, each built by this class's
          // getMessage rather than the base one.
          OptimizedMessage m[] = new OptimizedMessage[listCtrl.length];
          OptimizedMessage msgOpt;
          IMessage    bMsg;

          for (int i=listCtrl.length-1 ; i >= 0 ; i--)
          {
              msgOpt = new OptimizedMessage();
              /* First, we need to construct the  request */
              bMsg=getMessage(listCtrl[i].getParsedAddress(),true,bMsg_std);
              msgOpt.setMessage(bMsg);
              // Add the control to the message
              IControl [] eltControlList= new IControl[1];
              eltControlList[0]=listCtrl[i];
              msgOpt.addElt(eltControlList,1);
              m[i]=msgOpt;
              // For reads the logged length is always 5: function code, start address and count.
              cat.debug("Request Lg="+bMsg.getRequestLen());
              TraceReq (bMsg.getRequest() ," Request Sended with :");
         }

       return m;
   }


}
