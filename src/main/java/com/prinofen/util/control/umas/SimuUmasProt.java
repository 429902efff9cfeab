/*
 * Simulated protocol that sends nothing. getOptimizedMessages puts every control into one
 * OptimizedMessage, and updateValues then walks its elements and changes each control's value in
 * place. Booleans toggle, integers and floats increase by one, and a single time value is set to
 * the current clock. Each value therefore differs on every poll. Most other interface methods do
 * nothing or return fixed values.
 */
package com.prinofen.util.control.umas;

import com.prinofen.util.control.Address;
import com.prinofen.util.control.IControl;
import com.prinofen.util.control.IMessage;
import com.prinofen.util.control.IParser;
import com.prinofen.util.control.IProtocol;
import com.prinofen.util.control.Message;
import com.prinofen.util.control.OptimizedMessage;
import com.prinofen.util.control.ProtocolException;
import com.zentevo.data.IData;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Category;


public class SimuUmasProt extends Umas implements IProtocol {

    static Category cat = Category.getInstance(Umas.class.getName());

    /**
     * Addresses for this protocol are parsed by UmasAnalyser; the field is excluded from Java
     * serialization.
     */
    protected transient IParser umasParser = new UmasAnalyser();

    public IParser getParser() {
        return umasParser;
    }

    public IMessage getMessageToValidate(IControl ctrl, HashMap controlMap, IMessage msg) throws ProtocolException {
        return null;
    }

    public synchronized void setValue(IMessage message, IData data) throws ProtocolException {
    }

    public void setXactNumber(IMessage[] msg) throws ProtocolException {
    }

    public IMessage[] getConnectMessage(IMessage msg) {
        return null;
    }

    public boolean TestReadOperationReturnCode(byte[] b) {
        return true;
    }

    public void setConnectParam(IMessage[] msg, String param) {
    }

    public IMessage getMessage(Address addr, boolean read, IMessage msg) throws ProtocolException {
        return new Message();
    }

    public IMessage getSignMessage(Address addr, boolean read, String param, IMessage msg) throws ProtocolException {
        return new Message();
    }


    /**
     * All controls go into one message. If addElt throws, the error is logged and the returned
     * array holds null in its only slot.
     */
    public OptimizedMessage[] getOptimizedMessages(List ctrlList, IControl[] ctrls, IMessage msg, String param) throws ProtocolException {
        OptimizedMessage m = new OptimizedMessage();
        m.setMessage(new Message());

        OptimizedMessage tabMsg[] = new OptimizedMessage[1];

        try {
            m.addElt(ctrls, ctrls.length);
            tabMsg[0] = m;
        } catch (Exception e) {
            cat.error("PLC COM classes", e);
        }
        return tabMsg;
    }

    public int getXactNumber(byte[] b) throws ProtocolException {
        return 0;
    }


    public int getXactNumber(IMessage msg) throws ProtocolException {
        return 0;
    }

    public void setXactNumber(IMessage msg) throws ProtocolException {
    }

    /**
     * Always reports transaction numbers as supported.
     */
    public boolean XactNumberSupported() throws ProtocolException {
        return true;
    }


    public void ResponseTest(IMessage msg) throws ProtocolException {
    }


    /**
     * The control's address quantity sets how many entries change. Quality and the changed flag
     * are set before the switch, so they stay set even if the size is rejected.
     */
    protected void updateControl(com.prinofen.util.control.IControl ctrl) {

        AddressUmas addr = (AddressUmas) ctrl.getParsedAddress();
        int nb = addr.getQuantity();
        IData dt = ctrl.getDataValue();

        cat.debug("Control :" + ctrl.getName() + "  SizeItem= " + addr.getObjectSize());

        dt.setQuality(1);
        ctrl.setChanged();

        switch (addr.getObjectSize()) {
            case 1:
                switch (addr.getDataType()) {
                    case 1:
                    case 25:
                        boolean[] bArray;
                        // A single value toggles. For arrays, the first nb entries toggle, and an
                        // array shorter than nb throws ArrayIndexOutOfBoundsException.
                        if (nb == 1) {
                            dt.setBoolean(!dt.getBoolean());
                            break;
                        }
                        bArray = dt.getBooleanArray();
                        // The left index is evaluated before idx++ on the right, so each entry
                        // receives its own negation.
                        for (int idx = 0; idx < nb; bArray[idx] = !bArray[idx++]) {
                            ;
                        }
                        dt.setBooleanArray(bArray);
                        break;
                    default:
                        byte[] byArray;
                        if (nb == 1) {
                            // Byte increments wrap, so 127 becomes -128; short and int values wrap
                            // the same way.
                            dt.setByte((byte) (dt.getByte() + 1));
                            break;
                        }
                        byArray = dt.getByteArray();
                        for (int idx = 0; idx < nb; byArray[idx]++, idx++) {
                            ;
                        }
                        dt.setByteArray(byArray);
                        break;
                }
                break;

            case 2:
                short[] shArray;
                if (nb == 1) {
                    dt.setShort((short) (dt.getShort() + 1));
                    break;
                }
                shArray = dt.getShortArray();
                for (int idx = 0; idx < nb; shArray[idx]++, idx++) {
                    ;
                }
                dt.setShortArray(shArray);
                break;

            case 4:
                float[] fArray;
                int[] iArray;
                switch (addr.getDataType()) {
                    case 8:
                        if (nb == 1) {
                            dt.setFloat(dt.getFloat() + 1);
                            break;
                        }
                        fArray = dt.getFloatArray();
                        for (int idx = 0; idx < nb; fArray[idx]++, idx++) {
                            ;
                        }
                        dt.setFloatArray(fArray);
                        break;
                    default:
                        if (nb == 1) {
                            switch (addr.getDataType()) {
                                case 10:
                                    // A single type-10 value is replaced with the current time
                                    // using code 21. Single values of types 14 and 15 are left as
                                    // they are but still flagged changed.
                                    dt.setTime(System.currentTimeMillis(), 21);
                                    break;
                                case 14:
                                case 15:
                                    break;
                                default:
                                    dt.setInt(dt.getInt() + 1);
                                    break;
                            }
                            break;
                        }
                        // Arrays of every four-byte type other than 8 are incremented, types 10,
                        // 14 and 15 included.
                        iArray = dt.getIntArray();
                        for (int idx = 0; idx < nb; iArray[idx]++, idx++) {
                    		;
                        }
                        dt.setIntArray(iArray);
                        break;
                }
                break;

            case 8:
                long[] lArray;
                if (nb == 1) {
                    // A single type-16 value is left unchanged.
                    if (addr.getDataType() != 16) {
                        dt.setLong(dt.getLong() + 1);
                    }
                    break;
                }
                lArray = dt.getLongArray();
                for (int idx = 0; idx < nb; lArray[idx]++, idx++) {
                    ;
                }
                dt.setLongArray(lArray);
                break;
            default:
                // An object size other than 1, 2, 4 or 8 throws BAD_ADDRESS after quality and the
                // changed flag were already set.
                throw new ProtocolException(ProtocolException.BAD_ADDRESS);

        }
        // Listeners hear only about controls that are still flagged changed at this point.
        if (ctrl.isChanged()) {
            ctrl.firePropertyChange();
        }
    }

    /**
     * The response bytes and offset are not read. Only the first nbElts elements of the list are
     * updated.
     */
    public void updateValues(OptimizedMessage msg, byte[] byteResponse, int off) throws ProtocolException {

        IControl[] pCtrlList = msg.getEltList();

        if (cat.isDebugEnabled()) {
            cat.debug("Update vNbCtrl:" + msg.nbElts);
        }

        for (int idx = 0, nbCtrl = msg.nbElts; idx < nbCtrl; idx++) {

            updateControl(pCtrlList[idx]);
        }
    }

}
