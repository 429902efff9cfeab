/*
 * Carries byte buffers over an LRMP reliable multicast session and hands received buffers to an
 * IChannelRemote. send splits a buffer into packets, each starting with a one-byte marker saying
 * whether it opens, continues or closes a multi-packet message, or holds the whole message. LRMP
 * calls processData for each packet, which finds or creates the sender's Reassembly; on a closing
 * or single-packet marker that object passes the joined buffer to remotePublish_OneWay.
 * processEvent drops a sender's partial state when its sequence fails or the sender leaves. If the
 * session could not be created, start, stop and flush do nothing.
 */
package com.zentevo.orb.space;

import inria.net.lrmp.Lrmp;
import inria.net.lrmp.LrmpEntity;
import inria.net.lrmp.LrmpErrorEvent;
import inria.net.lrmp.LrmpEventHandler;
import inria.net.lrmp.LrmpException;
import inria.net.lrmp.LrmpPacket;
import inria.net.lrmp.LrmpProfile;

import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Tis class represente the LRMP communication entity
 * The LRMP construction, configuration, transmission and reception are done here
 */
public class LrmpChannel
    implements LrmpEventHandler {

	private Lrmp lrmp;
	/**
	 * Flat list of pairs: each sender entity is followed directly by its Reassembly, so a sender
	 * at index i has its state at i + 1.
	 */
	private Vector listSender ;
	private IChannelRemote channel ;

	private static final byte START_SEQUENCE = 0x00 ;		// debut de sequence
	private static final byte IN_PROGRESS = 0x01 ;			// reception de sequence
	private static final byte END_SEQUENCE = 0x02 ;		// fin de seqquence
	private static final byte ONE_SEQUENCE = 0x03 ;		// un seul packet

	/**
	 * Bytes taken by the sequence marker at the start of each packet's data.
	 */
	private static final int HEADER_LEN = 1 ;

	private static final Category cat = Category.getInstance(LrmpChannel.class.getName());

	private Reassembly reassembly ;

	public LrmpChannel (IChannelRemote channel, String multicastGroup, int port, int ttl) {

		this.channel = channel;
		LrmpProfile profile = lrmpCreateProfile();
		this.listSender = new Vector(2) ;

		try
		{
			// If this fails the error is only logged and lrmp stays null; later sends then fail
			// inside send's catch and are logged there.
			lrmp = new Lrmp(multicastGroup, port, ttl, profile);
		}
		catch (LrmpException exp)
		{
			cat.error( new StringBuffer("LrmpChannel constructor Exception :").append(exp.toString()).toString());
		}
	}
	/**
	 * Create the LRMP profile
	 * le profil permet de specifier la fiabilite, l'ordre des packets debit reel,
	 * taille du buffet emission
	 * taille du buffer reception
	 */
	public LrmpProfile lrmpCreateProfile() {

		// Ordered delivery matters because Reassembly appends fragments in the order they arrive.
		LrmpProfile profile = new LrmpProfile();

		// Reliability
		profile.reliability = 3;
		// Order
		profile.ordered = true;
		profile.throughput = 3;
		profile.minRate = 32; // kbps
		profile.maxRate = 256; // kbps
		// Parameters
		profile.sendWindowSize = 64; // packets
		profile.rcvWindowSize = 64; // packets
		profile.rcvReportSelection = 1;

    // Registering this object as handler routes incoming packets to processData and session events
    // to processEvent; it must be set before the Lrmp is built from this profile.
    profile.setEventHandler(this);
    return profile;

	}

    /*
     * Every LRMP packet is daisy-chained with a packet beginning with one byte to identify the
     * number sequence.
     */

    public void send(byte [] buff) {
    	try
    	{
	        LrmpPacket packet;
	        byte [] packetBuffer;
	        int length = buff.length;
	        int sequencePart = buff.length;
	        int packetLen;
	        int offset = 0;
	        byte sequenceId;
	        boolean startSequence = true;
	        boolean endSequence = false;

	        // An empty buffer sends nothing, though flush still runs afterwards.
	        if (sequencePart <= 0) endSequence = true;
	        while (!endSequence)
	        {
	        	packet = new LrmpPacket();
	        	packetBuffer = packet.getDataBuffer(); // get the packet data buffer
	            packetLen = packet.getMaxDataLength();
	            offset = packet.getOffset() ;

	            // The rest fits together with its marker, so this packet ends the message: ONE if
	            // it is also the first, END otherwise.
	            if (packetLen >= sequencePart + HEADER_LEN)
	        	{
	            	if (startSequence == true)
	            		sequenceId = ONE_SEQUENCE ;
	            	else
	        		sequenceId = END_SEQUENCE ;

	            	endSequence = true;
	            	packetLen = sequencePart ;
	        	}
	            else
	            {
	            	if (startSequence == true)
	        		sequenceId = START_SEQUENCE ;
	            	else
	                sequenceId = IN_PROGRESS ;

	            	endSequence = false ;
	            	// Otherwise fill the packet, leaving one byte for the marker; e.g. with 1000
	            	// data bytes per packet, a 2500-byte buffer goes out as START 999, IN_PROGRESS
	            	// 999, END 502.
	            	packetLen = packetLen - HEADER_LEN ; // 1 byte is added in buffer
	            }

	            packetBuffer[offset] = sequenceId ;
	           	// length - sequencePart is the number of bytes already sent, so each fragment
	           	// resumes where the last one stopped.
	           	System.arraycopy(buff, length - sequencePart, packetBuffer, offset + HEADER_LEN, packetLen);
	            packet.setDataLength(packetLen+ HEADER_LEN) ; // add 1 byte for the sequenceId
	            lrmp.send(packet);

		        sequencePart = sequencePart - packetLen;
	            startSequence = false;
	        }
    	}
    	catch (Exception e)
    	{
    		cat.error( new StringBuffer("LrmpChannel Send Data :").append(e.toString()).toString());
    	}

        // Runs outside the try, so it is reached even when sending failed.
        flush();
    }

  /**
   * Process LRMP Data, Check if the Data is reliable.
   * Reliable data is reassembled per sender.
   *
   * @param packet LrmpPacket
   */
  public void processData(LrmpPacket packet) {
	  Reassembly re ;

	  // Unreliable packets are logged and dropped without touching any sender's state.
	  boolean reliable = packet.isReliable() ;
	  if (reliable == false)
	  {
		  cat.error("Process data -> unreliable packet");
	  }
	  else
	  {
	  	int index ;
	  	LrmpEntity sender = packet.getSource();
	  	if (this.listSender.contains(sender))
	  	{
	  		index = this.listSender.indexOf(sender) ;
	  		re = (Reassembly) listSender.elementAt(index+1) ;
	  	}
	  	else
	  	{
	  		// add the sender in the sender list.
	  		this.listSender.addElement(sender) ;
	  		re = new Reassembly(sender) ;
	  		this.listSender.addElement(re) ;
	  		index = this.listSender.indexOf(sender) ;
	  	}

	  	// If the stored state belongs to a sender with a different ID, the pair is removed and
	  	// this packet is dropped.
	  	if (re.sender.getID() != packet.getSource().getID())
	  	{ // process the error
	  		cat.error( "Process data -> Source ID error") ;
	  		Reassembly r = (Reassembly) this.listSender.elementAt(index+1) ;
			r.clean() ;
			this.listSender.removeElement(r);
			this.listSender.removeElement(sender);
	  	}
	  	else re.reassemblyData(packet);
	  }
  }

	/**
	 * Process LRMP event, serious network problem or Sender gone
	 * In error case, all reliable data is clean
	 */

	public void processEvent(int event, Object data) {
		// The event constants come from LrmpEventHandler; any other event is ignored.
		switch (event)
		{
			case UNRECOVERABLE_SEQUENCE_ERROR : // LRMP error
			{
				LrmpErrorEvent lee = (LrmpErrorEvent) data;
				if (listSender.contains(lee.source))
				{
					try
					{
						// all reassembly data are lost ==> big failure
						cat.error("ProcessEvent :Reception failure,serious network problem !!");
	        			// The sender's state sits right after it in the list; both are removed and
	        			// its partial fragments discarded. If any step fails, the whole list is
	        			// cleared, dropping every sender's state.
	        			int index = listSender.indexOf(lee.source) ;
						Reassembly re = (Reassembly) listSender.elementAt(index+1) ;
						listSender.removeElement(lee.source);
						listSender.removeElement(re);
						re.clean();
						re = null;
					}
					catch (Exception e)
					{
						this.listSender.removeAllElements();
					}

				}
				break ;
			}
			case END_OF_SEQUENCE : // sender gone
			{
				LrmpEntity sender = (LrmpEntity) data;
				if (listSender.contains(sender))
				{
					try
					{
						cat.error("ProcessEvent :Sender gone !!");
	        			int index = listSender.indexOf(sender) ;
						Reassembly re = (Reassembly) listSender.elementAt(index+1) ;
						listSender.removeElement(sender);
						listSender.removeElement(re);
						re.clean();
						re = null;
					}
					catch (Exception e)
					{
						this.listSender.removeAllElements();
					}

				}
				break ;
			}
		}
	}

	private void clean ()
	{
	}

	public void start ()
	{
		if (lrmp != null)
		lrmp.start() ;
	}

	public void stop () {
		if (lrmp != null)
		{
			// Packets still queued are flushed before the session stops.
			lrmp.flush() ;
			lrmp.stop() ;
			clean() ;
		}
	}

	public void flush () {
		if (lrmp != null)
			lrmp.flush() ;
	}

	/**
	 * Per-sender store of fragments for one multi-packet message at a time, filled by
	 * reassemblyData and emptied by clean.
	 */
	private class Reassembly {

		private Vector reassemblingStack ;
		private int lengthBufferReassembled ;
		private boolean isReassemblingInUse ;
		private LrmpEntity sender ;

		public Reassembly (LrmpEntity sender)
		{
			reassemblingStack = new Vector(1);
			lengthBufferReassembled = 0;
			isReassemblingInUse = false;
			this.sender = sender ;
		}

		void reassemblyData(LrmpPacket packet) {
       		byte [] packetBuffer = packet.getDataBuffer();
       		int index = packet.getOffset() ;
       		int lengthOfPacket = packet.getDataLength();

       		// Packets holding only the marker, or less, are ignored.
       		if (lengthOfPacket > HEADER_LEN) // a sequence must be longer than HEADER_LEN byte long
       		{
    			byte         sequenceId;
       			byte [] temp;
       			int fragmentLength;
       			lengthOfPacket = lengthOfPacket - HEADER_LEN;

       			try
       			{
	       			sequenceId  = packetBuffer[index];
	       			switch (sequenceId)
	       			{
	       				case START_SEQUENCE:
	       				{
	       					// start byte stream sequence
	       					this.isReassemblingInUse = true;
	       					index = index + HEADER_LEN ;

	       					// A START replaces the fragment list, so an unfinished earlier message
	       					// from this sender is discarded.
	       					reassemblingStack = new Vector(2) ;
	       					temp = new byte[lengthOfPacket];
	       					reassemblingStack.addElement(temp) ;
	       					System.arraycopy(packetBuffer, index, temp, 0, lengthOfPacket);

	       					lengthBufferReassembled = lengthOfPacket;
	       					break ;
	       				}
	       				case IN_PROGRESS:
	       				{
	       					// After clean the list is null, so continuation fragments arriving
	       					// before a new START are dropped.
	       					if (reassemblingStack != null)
	       					{
	       						index = index + HEADER_LEN ;
	       						temp = new byte[lengthOfPacket];
	       						reassemblingStack.addElement(temp) ;
	       						System.arraycopy(packetBuffer, index, temp, 0, lengthOfPacket);
	       						lengthBufferReassembled = lengthBufferReassembled + lengthOfPacket;
	       					}
	       					break ;
	       				}
	       				case END_SEQUENCE:
	       				{
	       					// END is acted on only after a START; a stray END is ignored.
	       					if (isReassemblingInUse)
	       					{
	       						index = index + HEADER_LEN ;
	       						temp = new byte[lengthOfPacket];
	       						reassemblingStack.addElement(temp) ;
	       						System.arraycopy(packetBuffer, index, temp, 0, lengthOfPacket);
	       						lengthBufferReassembled = lengthBufferReassembled + lengthOfPacket;

	       						fragmentLength = 0 ;
	       						int pos = 0 ;
	       						byte[] bufftemp ;
	       						// lengthBufferReassembled is the sum of all fragment lengths, so
	       						// fragments copied back to back fill the buffer exactly; e.g. 999
	       						// + 999 + 502 gives 2500.
	       						byte[]buffReassembled = new byte[lengthBufferReassembled] ;
	       						for (int i = 0 ; i < reassemblingStack.size() ; i++)
	       						{
	       							bufftemp = (byte[]) reassemblingStack.elementAt(i) ;
	       							fragmentLength = bufftemp.length ;
	       							System.arraycopy(bufftemp, 0, buffReassembled, pos, fragmentLength);
	       							pos = pos + fragmentLength;
	       						}
	       						// The joined buffer is delivered, then clean clears the state
	       						// ready for the next START.
	       						channel.remotePublish_OneWay(buffReassembled);
	       						// time to clean
	       						clean();
	       					}
	       					break ;
	       				}
	       				case ONE_SEQUENCE: // full buffer arrived
	       				{
	       					// A single-packet message is delivered at once and leaves any sequence
	       					// in progress untouched.
	       					index = index + HEADER_LEN ;
	       					byte[]buffReassembled = new byte[lengthOfPacket] ;
	       					System.arraycopy(packetBuffer, index, buffReassembled, 0, lengthOfPacket);
	       					channel.remotePublish_OneWay(buffReassembled);
	       					break ;
	       				}
	       			}
       			}
       			catch (Exception e)
       			{
       				cat.error( new StringBuffer("LrmpChannel receive data Exception:").append(e.toString()).toString());
       			}
       		}
		}

		private void clean()
		{
			// Acts only while a sequence is in progress; it resets the flag and drops the fragment
			// list, which IN_PROGRESS then treats as absent.
			if (this.isReassemblingInUse == true)
			{
				synchronized (reassemblingStack)
				{
					this.isReassemblingInUse = false;
					this.reassemblingStack.removeAllElements();
					this.reassemblingStack = null;
				}
			}
		}
	}
}
