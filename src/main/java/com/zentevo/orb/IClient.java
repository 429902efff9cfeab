package com.zentevo.orb;

import com.zentevo.framework.TechnicalException;
import com.zentevo.operatingmode.OperatingModeException;

/**
 * ORB of a process: the local HORB server through which the process vends its objects, and the
 * address under which other processes reach it.
 */
public interface IClient {

	/**
	 * Creates the ORB server on the configured port and protocol.
	 */
	void init() throws OperatingModeException, TechnicalException;

	/**
	 * Life-cycle step after init; throws OperatingModeException when the call does not fit the
	 * current operating mode, TechnicalException when the step itself fails.
	 */
	void start() throws OperatingModeException, TechnicalException;

	/**
	 * Counterpart of start; the mode check and failure rules are the same as for start.
	 */
	void stop() throws OperatingModeException, TechnicalException;

	/**
	 * Releases the ORB server and the registrations of the process.
	 */
	void dispose() throws OperatingModeException, TechnicalException;

	/**
	 * @param port the port to vend on, used by the next init
	 */
	void setPort(int port);

	/**
	 * @return the port the ORB server listens on
	 */
	int getPort();

	/**
	 * @param protocol the protocol: "horb" | "iiop" | "http"
	 */
	void setProtocol(String protocol);

	/**
	 * @return the protocol of the ORB server
	 */
	String getProtocol();

	/**
	 * @param mode true for DNS addressing, false for IP addressing
	 */
	void setDNSAddressing(Boolean mode);

	/**
	 * @return true in DNS addressing mode
	 */
	Boolean getDNSAddressing();

	/**
	 * @return the name of the local host
	 */
	String getHostName();

	/**
	 * @return the IP address of the local host
	 */
	String getHostIP();

	/**
	 * @return the host name or the IP, depending on the addressing mode
	 */
	String getHostAddress();

	/**
	 * @return the ORB location, address:port
	 */
	String getURL();
}
