package com.prinofen.util.control;

import com.zentevo.data.IData;
import com.zentevo.data.IMultiData;

import java.util.Vector;

import org.apache.log4j.Category;

/**
 * A variable of a device. It is built from a name and an address, or from its description in
 * the device configuration (keys NAME, ADDRESS, RATE and the protocol's own keys such as TYPE,
 * OFFSET, LENGTH); init then parses the address with the device's protocol and builds the
 * value. A control built from a name and an address is volatile: the device drops it with its
 * last listener.
 */
public class Control implements IControl
{
    private final static Category cat = Category.getInstance(Control.class.getName());

    /** Description key of the name */
    private static final String NAME = "NAME";
    /** Description key of the address */
    private static final String ADDRESS = "ADDRESS";
    /** Description key of the rate id */
    private static final String RATE = "RATE";

    private String mName;
    private String mAddress;
    private IMultiData mDesc = null;
    private boolean mVolatil;

    private Address mParsedAddress = null;
    private IData mValue = null;
    private IControlPublisher mPublisher = null;

    private Vector mListeners = new Vector();
    private int mRateId = 0;
    /**
     * Volatile, so the pollers and the publishing thread see the mark without a lock.
     */
    private volatile boolean mChanged = false;

    /**
     * Builds a volatile control.
     * @param name the name of the control
     * @param address the address in the protocol's syntax
     */
    public Control( String name, String address )
    {
        // There is no description, so the rate id stays 0 and init parses the address text alone.
        mName = name;
        mAddress = address;
        mVolatil = true;
    }

    /**
     * Builds a control from its description. A missing NAME is taken from ADDRESS and a
     * missing ADDRESS from NAME.
     * @param desc the description
     */
    public Control( IMultiData desc )
    {
        mDesc = desc;
        mName = desc.getString(NAME);
        mAddress = desc.getString(ADDRESS);
        // Each one falls back on the other; if both are missing, both stay null.
        if (mName == null) mName = mAddress;
        if (mAddress == null) mAddress = mName;
        mRateId = desc.getInt(RATE);
        mVolatil = false;
    }

    /**
     * Parses the address with the owner's protocol and builds the value.
     * @param owner the device holding the control, initialised
     * @param publisher where the value goes on firePropertyChange, may be null
     * @throws ProtocolException if the address is not valid for the protocol
     */
    public void init( INetworkEntity owner, IControlPublisher publisher ) throws ProtocolException
    {
        IProtocol protocol = owner.getProtocol();
        // A described control also passes its description, for keys such as TYPE, OFFSET and
        // LENGTH.
        if (mDesc == null)
            mParsedAddress = protocol.getParser().parse(mAddress);
        else
            mParsedAddress = protocol.getParser().parse(mAddress, mDesc);
        mValue = protocol.getIData(mParsedAddress);
        // If parse throws, the value and the publisher keep their former state, null at first.
        mPublisher = publisher;
        if (cat.isDebugEnabled()) cat.debug("Control " + mName + " at " + mAddress + " initialised");
    }

    public String getName( )
    {
        return mName;
    }

    public String getAddress( )
    {
        return mAddress;
    }

    public Address getParsedAddress( )
    {
        return mParsedAddress;
    }

    public IData getDataValue( )
    {
        return mValue;
    }

    public int getRateId( )
    {
        return mRateId;
    }

    public void setRateId( int rateId )
    {
        mRateId = rateId;
    }

    public int addListener( Object listener )
    {
        synchronized (mListeners)
        {
            // A listener is added once only. The count returned is 1 for the first listener.
            if (!mListeners.contains(listener)) mListeners.addElement(listener);
            return mListeners.size();
        }
    }

    public boolean removeListener( Object listener )
    {
        synchronized (mListeners)
        {
            // This is true only when this call removed the listener and none is left. Removing an
            // unknown listener gives false even when the list is empty.
            return mListeners.removeElement(listener) && mListeners.isEmpty();
        }
    }

    public int ListenersSize( )
    {
        return mListeners.size();
    }

    public boolean isVolatil( )
    {
        return mVolatil;
    }

    public boolean isChanged( )
    {
        return mChanged;
    }

    public void setChanged( )
    {
        mChanged = true;
    }

    /**
     * Hands the control to its publisher, then clears the changed mark.
     */
    public void firePropertyChange( )
    {
        // The mark is cleared before publishing, so a setChanged made during publishValue survives
        // for the next round.
        mChanged = false;
        if (mPublisher != null) mPublisher.publishValue(this);
    }
}
