package com.prinofen.util.control;

/**
 * A read request polling several controls at once, built by a protocol's optimiser. For each
 * element of the response, the arrays tell which control it belongs to (CtrlId, an index in the
 * control array given to addElt) and where its data lies (OffsetData, SizeData, OffsetItem,
 * OffsetStatus); the native optimisers fill them. A new element slot maps to the control of the
 * same index.
 */
public class OptimizedMessage
{
    /** Index in the control array of the control of each element */
    public short[] CtrlId = new short[0];
    /** Offset of the data of each element in the response */
    public short[] OffsetData = new short[0];
    /** Size of the data of each element */
    public short[] SizeData = new short[0];
    /** First item of the control's value filled by each element */
    public short[] OffsetItem = new short[0];
    /** Offset of the status of each element in the response */
    public short[] OffsetStatus = new short[0];

    /** Number of elements of the message */
    public int nbElts = 0;

    /** Number of read operations (or protocol-specific count) of the request */
    public int NbReadOperations = 0;

    /** The request and its response */
    private IMessage message = null;

    /** The controls the elements refer to */
    private IControl[] eltList = new IControl[0];

    /**
     * Builds an empty message.
     */
    public OptimizedMessage( )
    {
        super( );
    }

    /**
     * Builds a message with room for its elements.
     * @param nbElts the number of elements
     * @param nbReadOperations the number of read operations of the request
     */
    public OptimizedMessage( int nbElts, int nbReadOperations )
    {
        super( );
        setParams( nbElts, nbReadOperations );
    }

    /**
     * Resets the sizes of a reused message, making room for its elements.
     * @param nbElts the number of elements
     * @param nbReadOperations the number of read operations of the request
     */
    public void setParams( int nbElts, int nbReadOperations )
    {
        // Arrays only grow, so on a reused message the entries past nbElts keep old values;
        // readers must stop at nbElts.
        this.nbElts = nbElts;
        this.NbReadOperations = nbReadOperations;
        ensureCapacity( nbElts );
    }

    /**
     * Gives the message its controls.
     * @param controls the control array the CtrlId entries index
     * @param nbElts the number of elements of the message
     */
    public void addElt( IControl[] controls, int nbElts )
    {
        // The caller's array is kept, not copied; CtrlId entries index into it, so its order must
        // not change while the message is in use.
        eltList = controls;
        this.nbElts = nbElts;
        ensureCapacity( nbElts );
    }

    /**
     * Returns the control array the CtrlId entries index.
     * @return the controls
     */
    public IControl[] getEltList( )
    {
        return eltList;
    }

    /**
     * Releases the controls of an unused message.
     */
    public void clearElt( )
    {
        // The element arrays keep their size and contents; only the count and the control
        // references are dropped.
        eltList = new IControl[0];
        nbElts = 0;
    }

    /**
     * Returns the request and its response.
     * @return the message
     */
    public IMessage getMessage( )
    {
        return message;
    }

    /**
     * Sets the request of the optimized message.
     * @param msg the message
     */
    public void setMessage( IMessage msg )
    {
        message = msg;
    }

    /**
     * Grows the element arrays to hold n elements; a new slot i gets CtrlId i.
     */
    private void ensureCapacity( int n )
    {
        int old = CtrlId.length;
        // Existing entries, including CtrlId values set by an optimiser, are never reset here.
        if ( n <= old )
            return;
        CtrlId = grow( CtrlId, n );
        OffsetData = grow( OffsetData, n );
        SizeData = grow( SizeData, n );
        OffsetItem = grow( OffsetItem, n );
        OffsetStatus = grow( OffsetStatus, n );
        // Only the new slots get the identity mapping: growing from 3 to 5 sets CtrlId[3]=3 and
        // CtrlId[4]=4. The short cast holds indexes up to 32767.
        for ( int i = old; i < n; i++ )
            CtrlId[i] = (short) i;
    }

    private static short[] grow( short[] array, int n )
    {
        short[] bigger = new short[n];
        // Old values are copied so a grown message keeps the elements already filled.
        System.arraycopy( array, 0, bigger, 0, array.length );
        return bigger;
    }
}
