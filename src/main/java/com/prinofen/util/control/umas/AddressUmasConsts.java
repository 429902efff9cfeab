package com.prinofen.util.control.umas;

/**
 * Constants shared by the UMAS addresses and their analyser.
 */
public interface AddressUmasConsts
{
}
