package com.prinofen.util.control;

import java.io.Serializable;

/**
 * Parsed address of a value in a device, built by the protocol analysers. It holds the number
 * of elements addressed and a key computed by the protocol from the address fields, which is
 * its hash code.
 */
public abstract class Address implements Serializable
{
    /** Number of elements addressed, 1 for a scalar */
    private int quantity;

    /** Key built by the protocol from the address fields */
    private int hash;

    /**
     * Constructor.
     * @param quantity the number of elements addressed
     * @param hash the key of the address, returned by hashCode
     */
    public Address( int quantity, int hash )
    {
        // The quantity is not checked.
        this.quantity = quantity;
        this.hash = hash;
    }

    /**
     * Returns the number of elements addressed.
     * @return the quantity, 1 for a scalar
     */
    public int getQuantity( )
    {
        return quantity;
    }

    /**
     * Returns the key given at construction.
     * @return the hash code of the address
     */
    public int hashCode( )
    {
        // The key from the protocol is the hash code. equals is inherited from Object, so two
        // addresses with the same key stay different objects to a hash table.
        return hash;
    }

    /**
     * Returns the data types (DT codes) a value at this address may have.
     * @param allowsConversions true to include the types the value can be converted to
     * @return the compatible data types, the default one first
     */
    public abstract short[] getCompatibleDataTypes( boolean allowsConversions );
}
