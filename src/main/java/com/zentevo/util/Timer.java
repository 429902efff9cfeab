package com.zentevo.util;

/**
 * Timer measuring durations and deltas in milliseconds
 */
 

public final class Timer {

	
    /**
     * Start and end times
     */	
	private long start, end;
	
    /**
     * Previous time recorded
     */		
	private long previous = 0;
	
	/**
	 * Maximal delta between two consecutive delta
	 */
	public long maxDelta = 0;
	
	/**
	 * Minimal delta between two consecutive delta
	 */	
	public long minDelta = 10000;
	
	
	/**
	 * Constructor
	 */	
	public Timer(){
		this.reset();
	}
	
	/**
	 * Start Timer
	 */
	public void start(){
		this.start = System.currentTimeMillis();
		this.previous = start;
		this.maxDelta = 0;
		// minDelta starts at 10000 ms, so any first delta under 10 s replaces it.
		this.minDelta = 10000;
	}	

	public void end(){
		this.end = System.currentTimeMillis();
	}	
		
	/**
	 * Record the delta since the previous call and update min/max deltas
	 */	
	public void delta(){
		long t = System.currentTimeMillis();
		// If start() was never called, previous is 0 and the first delta is the whole epoch time,
		// which then becomes maxDelta.
		long delta = t - previous;
		this.previous = t;  
		if(delta > maxDelta){
			maxDelta = delta;
		}
		if(delta < minDelta){
			minDelta = delta;
		}
	}	
	
	/**
	 * Duration between start and end
	 */		
	public long duration(){
		return end - start;
	}	
	
	/**
	 * Only the timestamps are cleared; maxDelta and minDelta keep their values until start().
	 */
	public void reset(){
		this.start = 0;
		this.end = 0;
		this.previous = 0;
	}		

   public static void main (String [] args)
   {   
   		Timer timer = new Timer();
   		timer.start();
   		for(int i=0; i<80; i++){
   			System.out.print(".");
   		}
   		timer.end();
   		System.out.println("\n" + timer.duration());
	}

}
