/*
 * Builds one Modbus read request per control, with no merging, and later copies each reply into
 * its control. getOptimizedMessages pairs each control with a request from the base class
 * getMessage. updateValues walks the controls of one such message, decodes each value through the
 * base getValue and fires a change event when the control reports a change.
 */
package com.prinofen.util.control.modbus;

import com.prinofen.util.control.IControl;
import com.prinofen.util.control.IMessage;
import com.prinofen.util.control.OptimizedMessage;
import com.prinofen.util.control.ProtocolException;

import java.util.List;

import org.apache.log4j.Category;

/**
 * Modbus implementation with NO control Optimization
 */
public class ModbusNoOpt
    extends Modbus
{
    static Category cat =
        Category.getInstance(ModbusNoOpt.class.getName());


    /**
     * A negative rep marks a failed read: values are still decoded, but no change event fires. An
     * exception ends the loop, is printed to standard output and is not rethrown.
     */
    public void updateValues(OptimizedMessage msgOptim,byte [] requ, int rep)
        throws ProtocolException
    {
        IControl [] listCtrl=msgOptim.getEltList();

        try
        {
            synchronized (listCtrl)
            {
                for (int i=0 ; i < listCtrl.length ; i++)
                {
                    super.getValue(listCtrl[i],msgOptim.getMessage());
                    if ( rep >= 0)
                    {
                        if (listCtrl[i].isChanged())
                        {
                            listCtrl[i].firePropertyChange();
                        }
                    }
                }
            }

        }
        catch(Exception e)
        {
            System.out.println("Error when reading data : "+e);
            e.printStackTrace();
            return ;
        }

    }


    /**
     *  Provide Request messages, (No optimised) this message is used by the
     *  polling thread.
     *
     *@param  listCtrlUnvalidate  List of controls to be validated
     *@return                     List of message
     */
    public OptimizedMessage[] getOptimizedMessages(
        List listCtrlUnvalidate,
        IControl[] listCtrl,
        IMessage msg_std, String strParamBrut
    ) throws ProtocolException
    {
        OptimizedMessage[] msgOptim = new OptimizedMessage[listCtrl.length];
        IMessage    bMsg;

        // Filled from the end, yet each request lands at its own control's index, so the result
        // has one entry per control.
        for (int i=listCtrl.length-1 ; i >= 0 ; i--)
        {
            msgOptim[i] = new OptimizedMessage();
            bMsg=super.getMessage(listCtrl[i].getParsedAddress(),true,msg_std);

            msgOptim[i].setMessage(bMsg);

            msgOptim[i].addElt(new IControl[] {listCtrl[i]},1);

            cat.debug("Request Lg=" +bMsg.getRequestLen());
            TraceReq (bMsg.getRequest() ," Request Sended with :");
        }

        return msgOptim;
    }

   

}
