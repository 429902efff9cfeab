/*
 * Implements a TCP client driver that frames requests behind a 7-byte MBAP-style header and reads
 * back header-plus-body replies. Connect creates a TCPIPHANDLE whose read and write IOCBs each
 * hold a socket to the host on port 502. Send, Receive, SendReceive and Query choose one of those
 * IOCBs by the message's read mode through getIocb, lock it, and reconnect it through reset when
 * it has dropped. They write with FillMBapHeader then writeRequest, and read with
 * readResponseHeader then readResponse; the header read must come first because it leaves the body
 * length in the IOCB's resplen. Static state is shared across instances: defaultIocb is used by
 * shared handles, and clientPort is the counter for local ports.
 */
package com.prinofen.util.control;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;

/**
 * Abstract, with ping declared native; the library holding it is loaded by IOCB.connect only when
 * driver parameters are set.
 */
public abstract class TCPIP implements IDriver, Serializable {

    protected static final org.apache.log4j.Category cat = 
        org.apache.log4j.Category.getInstance(com.prinofen.util.control.TCPIP.class);
	
    /**
     * Created by the first handle built with shared set, then reused by every later shared handle
     * of any instance, because the field is static.
     */
    static IOCB defaultIocb = null;
    /**
     * Last local port handed out by getLocalPort; zero means none yet, so the first call picks a
     * random start.
     */
    static int clientPort = 0;

    /**
     * Local ports come from 1024 up to 3071; getLocalPort wraps back to MIN_LOCAL_PORT on reaching
     * MAX_LOCAL_PORT, so the maximum itself is never returned.
     */
    static int MIN_LOCAL_PORT = 1024;
    static int MAX_LOCAL_PORT = 3072;

    /**
     * Set after the first System.loadLibrary call so later connects skip loading.
     */
    public static boolean JNI_Loaded = false;

	/**
	 * When non-null, IOCB.connect parses this as a ping timeout in seconds and pings the host
	 * before opening a socket, so it must be set before Connect.
	 */
	private String m_DriverParameters = null;
    
    /**
     * Returns IocbRead for read-mode messages and IocbWrite otherwise; on a shared handle both are
     * the same object. Instead of returning null it throws DriverException, for a null handle, a
     * handle not yet marked connected, or a missing IOCB.
     */
    public IOCB getIocb(TCPIPHANDLE TCPIPhandle, IMessage msg) {

        if (TCPIPhandle == null) {
            throw new DriverException("Handle NULL");
        }

        if (!TCPIPhandle.m_IsConnected) {
            throw new DriverException("Handle not connected");
        }

        if (msg.IsReadMode()) {
            if (TCPIPhandle.IocbRead == null) {
                throw new DriverException("Handle NULL read buffer");
            }
            return TCPIPhandle.IocbRead;
        } else {
            if (TCPIPhandle.IocbWrite == null) {
                throw new DriverException("Handle NULL write buffer");
            }
            return TCPIPhandle.IocbWrite;
        }
    }
    public String getDriverParameters() {
        return m_DriverParameters;
    }
	/**
	 * Writes the destination at offset 6 and registerCount + 1 big-endian at offsets 4 and 5, the
	 * +1 counting the destination byte itself. For example, registerCount 300 gives 301 = 0x012D,
	 * stored as 0x01 then 0x2D. readResponseHeader undoes the same +1 on replies.
	 */
	public void FillMBapHeader(
		byte destID,
		IOCB iocb,
		byte[] reqHeader,
		int registerCount) {
		if (iocb == null) {
			throw new DriverException("Handle not connected");
		} else {

			iocb.mbapHdr[iocb.MBAP_DEST_OFFSET] = destID;
			iocb.mbapHdr[iocb.MBAP_LEN_OFFSET] = (byte) ((registerCount + 1) >> 8); // msb
			iocb.mbapHdr[iocb.MBAP_LEN_OFFSET + 1] =
				(byte) (registerCount + 1); //lsb
		}

	}

	/**
	 * Each call builds a new handle. When shared, the second connect is skipped because both IOCBs
	 * are one object that is already connected. The work runs under the driver's monitor, so
	 * connects through one driver instance run one at a time.
	 */
	public Object Connect(
		boolean async,
        boolean shared,
        String address,
        short invokeID,
        byte destID,
        short protocol)
		throws DriverException {

        TCPIPHANDLE tcpiphandle =
			new TCPIPHANDLE(shared, async);
        
        synchronized (this) {
            if (cat.isDebugEnabled()) {
                cat.debug(
                    new StringBuffer("Connecting to '").append(address).append("'").toString());
            }
            try {
                // An already connected IOCB is kept as is, which is how a shared handle reuses a
                // defaultIocb opened by an earlier handle.
                if (!tcpiphandle.IocbRead.connected) {
                    tcpiphandle.IocbRead.connect(address,
                        tcpiphandle.IocbRead.MBAP_PORT,
                        invokeID,
                        protocol);
                }
                if (!tcpiphandle.IocbWrite.connected) {
                    tcpiphandle.IocbWrite.connect(address,
                        tcpiphandle.IocbWrite.MBAP_PORT,
                        invokeID,
                        protocol);
                }

                tcpiphandle.hostname = new String(address);
                // Taken from the read IOCB's socket; the info log below and Disconnect read it for
                // the host name.
                tcpiphandle.host =
                    tcpiphandle.IocbRead.socket.getInetAddress();
                // Set only after both IOCBs are connected; getIocb refuses the handle until then.
                tcpiphandle.m_IsConnected = true;
                tcpiphandle.destID = destID;

            } catch (Exception ex) {
                Disconnect(tcpiphandle);
                cat.error(new StringBuffer("unable to connect to :").append(address).toString());
                throw new DriverException(ex.getMessage());
            }

            if (cat.isInfoEnabled())
                cat.info(new StringBuffer("Successfully connected to '").append(tcpiphandle.host
                        .getHostName()).append("' <")
                    .append(tcpiphandle.host.getHostAddress()).append(">").toString());
        }       
        
        return tcpiphandle;
    }
	/**
	 * Closes both IOCBs and clears the flag. A second call does nothing because the flag is
	 * already false. On a shared handle this closes the defaultIocb that every other shared handle
	 * also uses.
	 */
	public void Disconnect(Object handle) {
        TCPIPHANDLE tcpiphandle = (TCPIPHANDLE) handle;

		if (tcpiphandle.m_IsConnected) {
			tcpiphandle.IocbRead.Disconnect();
			tcpiphandle.IocbWrite.Disconnect();
			tcpiphandle.m_IsConnected = false;
			if (cat.isDebugEnabled()) {
                cat.debug(
                    new StringBuffer("Disconnected from '").append(tcpiphandle.host
                        .getHostName()).append("'")
                        .toString());
			}
		}
	}
	/**
	 * Builds a new Message from the read IOCB's Skeleton, a Message made with MAX_MBP_MSGSIZE;
	 * address is not consulted.
	 */
	public IMessage getMessage(Object handle, String address) {

		return new Message(((TCPIPHANDLE) handle).IocbRead.Skeleton);
	}
	/**
	 * Fixed at 502; reset reconnects to this port.
	 */
	public int getPort() {
		return IOCB.MBAP_PORT;
	}
	public IDriver getThis() {
		return this;
	}
	public boolean isAsyncSupported(Object handle) throws DriverException {
		return true;
	}
	public boolean IsConnected(Object handle) {
		return ((TCPIPHANDLE) handle).m_IsConnected;
	}
	/**
	 * Default serialization; among this class's fields only m_DriverParameters is non-static, so
	 * it is the only one written and read.
	 */
	private void readObject(java.io.ObjectInputStream in)
		throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}
	/**
	 * Fills mbapRespHdr, then sets resplen to the length field minus one, the destination byte.
	 * For example, length bytes 0x01, 0xF4 give (1 << 8) | 0xF4 = 500, so resplen is 499. The &
	 * 0xFF on the low byte stops sign extension of values above 127.
	 */
	public int readResponseHeader(IOCB iocb_tcpip)
		throws IOException, NullPointerException, IndexOutOfBoundsException {

		// A single read call may return fewer bytes than asked for, so a header split across TCP
		// segments is read on until it is whole or the stream ends.
		int bytesread = 0;
		// Keeps the last read result so that -1, end of stream, can be told apart from a short
		// read once the loop stops.
		int n = 0;
		while (bytesread < iocb_tcpip.MBAP_HDRSIZE
			&& (n = iocb_tcpip.input.read(
				iocb_tcpip.mbapRespHdr,
				bytesread,
				iocb_tcpip.MBAP_HDRSIZE - bytesread)) > 0)
			bytesread += n;

		// mbapRespHdr.length equals MBAP_HDRSIZE, so this asks whether all 7 bytes arrived.
		if (bytesread != iocb_tcpip.mbapRespHdr.length) {
			if (n == -1) {
				throw new DriverException("EOFMBAP");
			} else {
				throw new DriverException(
					"IncompleteMBAP bytesread=" + bytesread);
			}
		} else {

			iocb_tcpip.resplen =
				(iocb_tcpip.mbapRespHdr[iocb_tcpip.MBAP_LEN_OFFSET] << 8
					| iocb_tcpip.mbapRespHdr[iocb_tcpip.MBAP_LEN_OFFSET + 1]
						& 0xFF)
					& 0xFFFF;

			// response Length include PDU type
			iocb_tcpip.resplen--;

			TraceReq(
				iocb_tcpip.mbapRespHdr,
				" MBAP RESP HDR:" + iocb_tcpip.resplen);
		}

		return bytesread;
	}
	public int readResponse(
		IOCB iocb_tcpip,
		byte[] response)
		throws IOException, NullPointerException, IndexOutOfBoundsException {

		// resplen must fit the caller's buffer. A length field of 0 gives resplen -1 and is
		// rejected here, as is any length larger than response.length.
		if (iocb_tcpip.resplen < 0 || iocb_tcpip.resplen > response.length) {
			throw new DriverException(
				"BAD RESPONSE LENGTH :" + iocb_tcpip.resplen);
		}

		// As with the header, the body is read on until it is whole; a stream ending before raises
		// DriverException and the caller disconnects the IOCB.
		int bytesread = 0;
		int n = 0;
		while (bytesread < iocb_tcpip.resplen
			&& (n = iocb_tcpip.input.read(response, bytesread, iocb_tcpip.resplen - bytesread)) > 0)
			bytesread += n;

		if (bytesread != iocb_tcpip.resplen) {
			if (n == -1) {
				throw new DriverException("EOF");
			} else {
				throw new DriverException(
					"BAD RESPONSE LENGTH :" + bytesread);
			}
		}

		// Logs the whole response array, not only the bytes read.
		TraceReq(response, "TCPIP Request received:");

		return bytesread;
	}
	/**
	 * Reads one reply without sending anything. The timeout argument is not consulted, so a read
	 * waits up to the 30-second socket timeout set in connect. The response length stored is body
	 * plus 7 header bytes; for example, resplen 8 stores 15.
	 */
	public void Receive(Object handle, IMessage msg, int timeout)
		throws DriverException {

		int byteread = -1;
		// Called before the try, so its DriverException reaches the caller without disconnecting
		// anything.
		IOCB iocb = getIocb((TCPIPHANDLE) handle, msg);

		try {

			if (handle == null) {
				throw new DriverException("Handle not connected");
			}
			// Locks the same monitor as Send, Query and SendReceive, and as IOCB's synchronized
			// connect and Disconnect, so one exchange on an IOCB cannot interleave with another.
			synchronized (iocb) {
				if (iocb.connected && iocb.socket != null) {
					// Read complete Response
					byteread = readResponseHeader(iocb);
					msg.setResponseLen(
						readResponse(iocb, msg.getResponse()) + byteread);
				} else { //if iocb->connected
					throw new DriverException("Iocb already disconnected");
				} //if iocb->connected

			}
		} catch (InterruptedIOException ucexc) {
			cat.error(new StringBuffer("Receive TCPIP Function InterruptedIOE : ").append(ucexc).toString());
			// Close the socket
			iocb.Disconnect();
			msg.setMsgError(
				new StringBuffer("Interrupted IOException:").append(ucexc.getMessage()).toString());
			throw new DriverException(
				new StringBuffer("Interrupted IOException:").append(ucexc.getMessage()).toString());

		} catch (java.io.IOException exc) {
			cat.error(new StringBuffer("Receive TCPIP Function ::").append(exc).toString());
			// Close the socket
			iocb.Disconnect();
			msg.setMsgError(new StringBuffer("IOException:").append(exc.getMessage()).toString());
			throw new DriverException(new StringBuffer("IOException:").append(exc.getMessage()).toString());
		} catch (Exception e) {
			if (e.getMessage() != null)
				msg.setMsgError(e.getMessage());
			else
				msg.setMsgError("unknown error");
			iocb.Disconnect();
			throw new DriverException(e.getMessage());
		}
	}
    /**
     * Reconnects to the handle's hostname on port 502, reusing the invokeID and protocolID of the
     * IOCB's last connect. The name lookup in the debug line runs only when debug is enabled.
     */
    protected void reset(IOCB iocb, String hostname) throws Exception{
        if (cat.isDebugEnabled()) {
            cat.debug(new StringBuffer("reset IOCB : ").append(
                    java.net.InetAddress.getByName(hostname).getHostAddress()).toString());
        }
        iocb.Disconnect();
        iocb.connect(
                hostname,
                getPort(),
                iocb.invokeID,
                iocb.protocolID);
	}
	/**
	 * Writes one framed request and returns the same handle without reading a reply; the reply is
	 * read later with Receive or Query on the IOCB chosen by the message's mode.
	 */
	public Object Send( Object handle,IMessage msg) {

		IOCB iocb = null;
		try {
			iocb = getIocb((TCPIPHANDLE) handle, msg);
			if (iocb == null) {
				throw new DriverException("Iocb NULL");
			} else {
				synchronized (iocb) {
					if (!iocb.connected || iocb.socket == null) {
						reset(iocb, ((TCPIPHANDLE) handle).hostname);
					}
					FillMBapHeader(
						((TCPIPHANDLE) handle).destID,
						iocb,
						msg.getRequest(),
						msg.getRequestLen());
					writeRequest(
						iocb,
						msg.getRequest(),
						msg.getRequestLen());

				} //synchronized


				return handle;
			}

		} catch (InterruptedIOException e) {
			cat.error(new StringBuffer("Send TCPIP Function  Interrupted IOException ").append(e).toString());
			// Close the socket
			iocb.Disconnect();
			msg.setMsgError(new StringBuffer("InterruptedIOException:").append(e.getMessage()).toString());
			throw new DriverException(new StringBuffer("InterruptedIOException:").append(e.getMessage()).toString());
		} catch (java.io.IOException e) {
			cat.error(new StringBuffer("Send TCPIP Function IOException ").append(e).toString());
			// Close the socket
			iocb.Disconnect();
			msg.setMsgError(new StringBuffer("IOException:").append(e.getMessage()).toString());
			throw new DriverException(new StringBuffer("IOException:").append(e.getMessage()).toString());
		} catch (Exception e) {
			if (e.getMessage() != null)
				msg.setMsgError(e.getMessage());
			else
				msg.setMsgError("unknown error");
			// iocb is still null when getIocb itself threw.
			if (iocb != null)
				iocb.Disconnect();
			throw new DriverException(e.getMessage());
		}
	}
	/**
	 * Polls for a reply: returns false when no byte is buffered, otherwise reads a full reply
	 * through Receive. Receive takes the same monitor again, which Java allows because monitors
	 * are reentrant.
	 */
	public boolean Query( Object handle,IMessage msg) {

		IOCB iocb = null;
		try {
			if (handle == null) {
				throw new DriverException("Handle not connected");
			}
			iocb = getIocb((TCPIPHANDLE) handle, msg);

			synchronized (iocb) {
				if (!iocb.connected || iocb.socket == null) {
					reset(iocb, ((TCPIPHANDLE) handle).hostname);
				}
				if (iocb.input == null) {
					throw new DriverException("null Input on query");
				}
				// A non-zero count only means part of a reply has arrived, so Receive may still
				// block for the rest until the socket timeout.
				if (iocb.input.available() == 0) {
					return false;
				}
				Receive( handle,msg, 0);
			}
			return true;
		} catch (InterruptedIOException e) {
			cat.error(new StringBuffer("Query TCPIP Function  Interrupted IOException ").append(e).toString());
			// Close the socket
			iocb.Disconnect();
			msg.setMsgError(new StringBuffer("InterruptedIOException:").append(e.getMessage()).toString());
			throw new DriverException(new StringBuffer("InterruptedIOException:").append(e.getMessage()).toString());
		} catch (java.io.IOException e) {
			cat.error(new StringBuffer("Query TCPIP function IOException : ").append(e).toString());
			iocb.Disconnect();
			throw new DriverException(new StringBuffer("IOException:").append(e.getMessage()).toString());
		} catch (Exception e) {
			if (e.getMessage() != null)
				msg.setMsgError(e.getMessage());
			else
				msg.setMsgError("unknown error");
			if (iocb != null)
				iocb.Disconnect();
			throw new DriverException(e.getMessage());
		}
	}
	/**
	 * Sends a request and reads its reply under one lock, so no other thread reads or writes that
	 * IOCB between the two steps. The response length stored is body plus header, as in Receive.
	 */
	public void SendReceive(
		Object handle,
		IMessage msg,
		int timeout)
		throws DriverException {

		IOCB iocb = null;
		try {

			if (handle == null) {
				throw new DriverException("Handle not connected");
			}
			iocb = getIocb((TCPIPHANDLE) handle, msg);
			// the error of an earlier exchange of this message is not this one's
			msg.setMsgError(null);
			
			synchronized (iocb) {
				if (!iocb.connected || iocb.socket == null) {
                    reset(iocb, ((TCPIPHANDLE) handle).hostname);
				} //if iocb->connected
                
                FillMBapHeader(
                    ((TCPIPHANDLE) handle).destID,
                    iocb,
                    msg.getRequest(),
                    msg.getRequestLen());
                writeRequest(
                    iocb,
                    msg.getRequest(),
                    msg.getRequestLen());

				// Read complete Response
				int byteread = readResponseHeader(iocb);

				msg.setResponseLen(
					readResponse(iocb, msg.getResponse()) + byteread);

			} //synchronized

		} catch (InterruptedIOException ucexc) {
			cat.error(new StringBuffer("SendReceive TCPIP Function  Interrupted IOException ").append(ucexc).toString());
			// Close the socket
			iocb.Disconnect();
			msg.setMsgError(new StringBuffer("IOException:").append(ucexc.getMessage()).toString());
			throw new DriverException(new StringBuffer("IOException:").append(ucexc.getMessage()).toString());

		} catch (java.io.IOException exc) {
			cat.error(new StringBuffer("SendReceive TCPIP Function IOException: ").append(exc).toString());
					exc.printStackTrace();
			// Close the socket
			iocb.Disconnect();
			throw new DriverException(new StringBuffer("IOException:").append(exc.getMessage()).toString());

		} catch (Exception e) {
			if (e.getMessage() != null)
				msg.setMsgError(e.getMessage());
			else
				msg.setMsgError("unknown error");
			if (iocb != null)
				iocb.Disconnect();
			throw new DriverException(e.getMessage());
		}

	}
	/**
	 * Read by IOCB.connect on each connect and reset, so a change applies from the next connection
	 * on.
	 */
	public void setDriverParameters(String pm_DriverParameters) {
		m_DriverParameters = pm_DriverParameters;
	}
	/**
	 * Starts at MAX_MBP_MSGSIZE, 256.
	 */
	public int getDatagramLength(Object handle, String address) {
		return ((TCPIPHANDLE) handle).DtgrLength;
	}
	public void UpdateHandle(Object handle, String address) throws DriverException {
	}
	/**
	 * Inner, not static, so connect can read the outer driver's m_DriverParameters. Holds one
	 * socket with its streams, the request header reused for every send, and the last reply
	 * header.
	 */
	public class IOCB {

    	/**
    	 * The header is 7 bytes: the protocol byte at offset 3, the length at offsets 4 and 5, and
    	 * the destination at offset 6.
    	 */
    	public static final int MBAP_HDRSIZE = 7;
        public static final int MAX_MBP_MSGSIZE = 256;
        public static final int MBAP_PORT = 502;
        public static final int MBAP_PROTOCOL_OFFSET = 3;
        public static final int MBAP_DEST_OFFSET = 6;
        public static final int MBAP_LEN_OFFSET = 4;

		/**
		 * Counters cleared on every connect; writeRequest updates only NbSend and LgSend.
		 */
		public long TimeSend = 0;
		public long TimeReceive = 0;
		public long NbSend = 0;
		public long NbReceive = 0;
		public int LgSend = 0;
		public int LgReceive = 0;
		public int Semaphore = 0;
		public String m_Stringaddress = null;
		public java.net.Socket socket = null;
		public boolean connected = false;
		public java.io.InputStream input = null;
		public java.io.OutputStream output = null;
		public IMessage Skeleton = null;
		/**
		 * Inserted between header and request by writeRequest; empty here, so it adds no bytes.
		 */
		public byte[] NetHdr = new byte[0];
		public byte[] mbapHdr = new byte[MBAP_HDRSIZE];
		public byte[] mbapRespHdr = new byte[MBAP_HDRSIZE];
		/**
		 * Set by readResponseHeader and read by readResponse, so the two must run in that order on
		 * the same IOCB.
		 */
		public int msglen;
		public int resplen;
        public short invokeID = 0;
        public short protocolID = 0;
		public short length = 0;
        public String hostname = null;
        /**
         * True lets the system pick the local port; false makes connect bind a port from
         * getLocalPort.
         */
        public boolean DefaultPort = false;

        /**
         * Every write stores zero, which the new array already holds, and offset 3 is written
         * twice. connect later fills the protocol byte; FillMBapHeader fills the length and
         * destination bytes.
         */
        public IOCB(boolean AsynchConnection) {
			int i = 0;

            DefaultPort = AsynchConnection;
            Skeleton = new Message(MAX_MBP_MSGSIZE);

			mbapHdr[i++] = 0;
			mbapHdr[i++] = 0;
			mbapHdr[i++] = 0;
			mbapHdr[MBAP_PROTOCOL_OFFSET] = 0;
			mbapHdr[i++] = 0;
			// reserved for Length
			mbapHdr[i++] = 0;
			// reserved for Length
			mbapHdr[i++] = 0;
		}
        /**
         * Each close is tried separately, so a failing one does not stop the rest. The finally
         * block clears the fields, which marks the IOCB for reconnection and makes a repeated call
         * harmless.
         */
        public synchronized void Disconnect() {
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e) {
			}
			try {
				if (output != null) {
					output.close();
				}
			} catch (Exception e) {
			}
			try {
				if (socket != null) {
					socket.close();
					if (cat.isDebugEnabled()) {
						cat.debug("Iocb disconnected:");
					}
				}

			} catch (java.io.IOException ex) {
                cat.error(new StringBuffer("Disconnect IOCB IO EXCEPTION: ").append(ex.getMessage()).toString());
			} catch (Exception ex) {
                cat.error(new StringBuffer("Disconnect IOCB EXCEPTION: ").append(ex.getMessage()).toString());
			} finally {
				connected = false;
				socket = null;
				input = null;
				output = null;
			}
			if (cat.isDebugEnabled()) {
				cat.debug("Iocb disconnected:");
			}
		}
		/**
		 * Get a local port in a random Range
		 */
		private int getLocalPort() {
			int retvalue = 0;
			int mod;
			java.util.Random rnd = new java.util.Random();
			// mod is 3072 - 1024 = 2048.
			mod = MAX_LOCAL_PORT - MIN_LOCAL_PORT;
			retvalue = rnd.nextInt();
			if (retvalue < 0)
				retvalue = -retvalue;

			// Only the first call uses the random number. For example, 5000 % 2048 = 904 gives
			// port 1928; later calls give 1929, 1930 and so on up to 3071, then 1024. The counter
			// is static, so all IOCBs draw from one sequence.
			if (clientPort == 0) {
				retvalue = retvalue % mod;
				clientPort = MIN_LOCAL_PORT + retvalue;
			} else {
				clientPort++;
			}
			if (clientPort >= MAX_LOCAL_PORT) {
				clientPort = MIN_LOCAL_PORT;
			}

			cat.debug( new StringBuffer("LOCAL PORT=").append(clientPort).toString());

			return clientPort;
		}
        /**
         * On success the socket, streams, protocol byte, invokeID and counters are set and
         * connected is true. On any failure those fields are cleared and a DriverException is
         * thrown.
         */
        public synchronized void connect(String address, int theport, short theinvokeID, short theprotocolID)
			throws com.prinofen.util.control.DriverException {
			try {

				if (cat.isDebugEnabled())
                    cat.debug(new StringBuffer("IOCB connect to ").append(address).toString());

				if ( m_DriverParameters != null ) {
					boolean checkReturn = true;
					// Parsing falls back to 3 seconds, and values below 3 are raised to 3. For
					// example, "10" gives 10, while "1" and "abc" both give 3.
					int timeOut = 3; // 3 seconds
					
					// Load JNI only the first time
					if ( !JNI_Loaded )
					{
						// A failed load raises UnsatisfiedLinkError, an Error, which passes both
						// catch clauses below and reaches the caller unwrapped.
						System.loadLibrary("JNI");
						if (cat.isDebugEnabled())
	                   			cat.debug(new StringBuffer("JNI for ping loaded : ").append(m_DriverParameters).append(" secs").toString());
						JNI_Loaded = true;
					}
					
					try {
						timeOut = Integer.parseInt( m_DriverParameters );
						if ( timeOut < 3)
							timeOut = 3;
					} catch(Exception ex) { }
					
					// Only the exact string "localhost" skips the ping; other names for the local
					// host are pinged.
					if ( !address.equals( "localhost" ) )
						checkReturn = ping( address, timeOut );
					
					if ( !checkReturn ) {
						throw new com.prinofen.util.control.DriverException("No ping reply from: " + address );						
					}
				}

				// Check the connection mode
                if (this.DefaultPort) {
					// The system assigns the local port here.
					socket =
						new java.net.Socket(
                                InetAddress.getByName(address),
                                theport);
				} else {
					// Binding an explicit local port; when the port is taken the next port is tried,
					// each port of the range at most once; any other failure (refused, unknown host)
					// ends the connect.
					for (int tries = MAX_LOCAL_PORT - MIN_LOCAL_PORT; socket == null; tries--) {
						int localPort = getLocalPort();
						try {
							socket = new java.net.Socket(
                                address,
									theport,
									null,
									localPort);
						} catch (java.net.BindException ex) {
							socket = null;
							cat.error(new StringBuffer("socket Bind Exception: ").append(ex).toString());
							// Try with Another port
							if (tries <= 1) throw ex;
						} catch (java.io.IOException ex) {
							socket = null; 
							cat.error(new StringBuffer("socket Bind IO Exception ").append(ex).toString());
							throw ex;
						} catch (Exception ex) {
							socket = null;
							cat.error(new StringBuffer("socket  Exception ").append(ex).toString());
							throw ex;
						}
					}

				}
				// Blocking reads give up after 30 seconds with SocketTimeoutException. TCP_NODELAY
				// sends each small request at once, and keep-alive lets a silent dead peer be
				// detected.
				socket.setSoTimeout(30000);
				socket.setKeepAlive(true);
				socket.setTcpNoDelay(true);
				input = socket.getInputStream();
				output = socket.getOutputStream();

                protocolID = theprotocolID;
                invokeID = theinvokeID;
                // Only the low byte of protocolID is stored; offset 2 stays zero. For example,
                // 0x0105 is stored as 0x05.
                mbapHdr[MBAP_PROTOCOL_OFFSET] = (byte) protocolID;

				connected = true;
				if (cat.isDebugEnabled()) {
					cat.debug(
						new StringBuffer("NEW IOCB : ").append(address).append( ":").append( theport).toString());
				}

				TimeSend = 0;
				TimeReceive = 0;
				NbSend = 0;
				NbReceive = 0;
				LgSend = 0;
				LgReceive = 0;

			} catch (java.io.IOException ex) {
				cat.error("IO SocketException initializing socket "+ ex);
				connected = false;
				socket = null;
				input = null;
				output = null;
				throw new com.prinofen.util.control.DriverException(ex.getMessage());
			} catch (Exception ex) {
				cat.error("SocketException initializing socket", ex);
				connected = false;
				socket = null;
				input = null;
				output = null;
				throw new com.prinofen.util.control.DriverException(ex.getMessage());
			}

		}
		/**
		 * Logs socket and streams only when debug is enabled.
		 */
		public void Trace() {
			if (cat.isDebugEnabled()) {
				cat.debug("Handle TRACE : ");
				cat.debug(new StringBuffer("             socket : ").append(socket).toString());
				cat.debug(new StringBuffer("             input  : ").append( input).toString());
				cat.debug(new StringBuffer("             output : ").append( output).toString());
			}
		}
	}
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {

		out.defaultWriteObject();
	}
	/**
	 * Copies header, NetHdr and request into one buffer and writes it with a single write and
	 * flush. For example, reqlen 6 with an empty NetHdr sends 13 bytes. msg must hold at least
	 * reqlen bytes.
	 */
	public void writeRequest(IOCB iocb, byte[] msg, int reqlen)
		throws java.io.IOException {

		byte[] tmp =
			new byte[iocb.MBAP_HDRSIZE + iocb.NetHdr.length + reqlen];

		if (!iocb.connected || iocb.socket == null)
			throw new com.prinofen.util.control.DriverException("Iocb not connected");

		OutputStream output = iocb.output;

		if (output == null) {
			throw new com.prinofen.util.control.DriverException("NULL output");
		}

		int i;
		// After these loops i is 7 and j is NetHdr.length, so the request bytes start at offset 7
		// + NetHdr.length.
		for (i = 0; i < IOCB.MBAP_HDRSIZE; i++)
			tmp[i] = iocb.mbapHdr[i];
			
		int j;
		for (j = 0; j < iocb.NetHdr.length; j++) {
			tmp[i + j] = iocb.NetHdr[j];
		}
			
		for (int k = 0; k < reqlen; k++)
			tmp[i + j + k] = msg[k];

		if (cat.isDebugEnabled()) {
			TraceReq(iocb.mbapHdr, "TCPIP  MBAP HDR sended:");
			TraceReq(iocb.NetHdr, "TCPIP  NET HDR sended:");
			// Logs the whole msg array, which may be longer than reqlen.
			TraceReq(msg, "TCPIP Request sended:");
		}

		output.write(
			tmp,
			0,
			reqlen + iocb.MBAP_HDRSIZE + iocb.NetHdr.length);
		output.flush();

		iocb.LgSend += reqlen + iocb.MBAP_HDRSIZE + iocb.NetHdr.length;
		iocb.NbSend++;

	}
	/**
	 * Does nothing unless debug is on and buffer is non-null. Each byte is written as a signed
	 * decimal followed by a comma; for example, bytes {0, -1} with "X" log "X::0,-1,".
	 */
	protected void TraceReq(byte[] buffer, String mess) {
		if (cat.isDebugEnabled()) {
			if (buffer != null) {
				String strReq = new String(mess + ":");
				for (int i = 0; i < buffer.length; i++) {
					strReq = new StringBuffer(strReq).append((int)buffer[i]).append(",").toString();
				}

				cat.debug(strReq);
			}
		}
	}
	/**
	 * One connection: pairs a read IOCB and a write IOCB for a host. The outer class reads and
	 * sets m_IsConnected directly.
	 */
	public class TCPIPHANDLE {

		public String hostname = null;
		public java.net.InetAddress host = null;
		public IOCB IocbRead = null;
		public IOCB IocbWrite = null;
		public int DtgrLength = IOCB.MAX_MBP_MSGSIZE;
		public byte destID = 0;
		private boolean m_IsConnected = false;

		public TCPIPHANDLE(boolean shared, boolean async) {

			// All shared handles use the single static defaultIocb, so the async flag of the first
			// shared handle decides DefaultPort for every shared handle.
			if (shared) {
				if (defaultIocb == null) {
					defaultIocb = new IOCB(async);
				}
				IocbWrite = defaultIocb;
				IocbRead = defaultIocb;
			} else {
				IocbRead = new IOCB(async);
				IocbWrite = new IOCB(async);
			}

		}

		public void Trace() {

			if (cat.isDebugEnabled()) {
				cat.debug(new StringBuffer(" TCPIP HANDLE host   : ").append(hostname ).toString());
				IocbRead.Trace();
				IocbWrite.Trace();
			}

		}
	}

   /**
    * Implemented in the library loaded as "JNI"; a false result makes connect fail with "No ping
    * reply".
    */
   public native boolean ping(String       hostname,
                               int TIMEOUTSECS) ;

}
