package com.prinofen.util.control.xway;

import com.prinofen.util.control.DriverException;

/**
 * 
 * SIMUETYTCPIP est un pilote qui simule une connexion XWAY directe pour une connexion TCP/IP SIMU.
 * Ce pilote est nécessaire car la connexion XWAY via TCP/IP nécessite 2 identificateurs XWAY
 * distincts : 1 pour la source (le PBF) et 1 pour la destination (l'ETY).
 * 
 */

public class SIMUETYTCPIP extends ETYTCPIP {

/**
 * "localhost" connects with destination 0.0 and source 1.63; an address without ";" gets source
 * 1.63 added. The duplicate host check is always skipped.
 */
public synchronized Object Connect (String hostName) throws DriverException
  {
	  if (hostName.compareTo("localhost") ==0)
		  return super.Connect(hostName + ":0.0;1.63",true);
	  else if (hostName.indexOf(";") == -1)
		  return super.Connect("localhost:"+hostName+";1.63",true);
	  else
		  return super.Connect(hostName ,true);
  }

}
