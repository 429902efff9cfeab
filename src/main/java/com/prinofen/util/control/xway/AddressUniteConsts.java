package com.prinofen.util.control.xway;

/**
 * Constants shared by the UNI-TE addresses and their analyser.
 */
public interface AddressUniteConsts
{
}
