package com.zentevo.util;

import org.apache.log4j.Category;

/**
 * Wrapper to java.lang.Object.wait(), java.lang.Object.notify towards multithreading
 */

public final class TargetNotify
{
	/* Logging factility */
    private static final Category cat = Category.getInstance(TargetNotify.class.getName()) ;
    /**
     * One monitor object and one flag per index. Valid indices are 0 to N-1, and any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    private Object[] targets; 
	private boolean[] notified;
	
	/**
     * Constructor for a target array, N: number of threads
     * N target objects are created
     * 
     * @param N: Number of target threads
     */	
	public TargetNotify(int N) 
	{
		targets = new Object[N];
		notified = new boolean[N];
		for(int i=0; i<N; i++){
			targets[i] = new Object();
			notified[i] = false;
		}
	}

	/**
     * Wrapper to java.lang.Object.wait(...)
     * 
     * @param n: Thread Nb
     * @param timeout: if wait() reaches the timeout, wait is given back
     */	
	public boolean wait(int n, long timeout)
	{
		synchronized(targets[n]){
			try{
				// Wait for notify
				notified[n] = false;
				targets[n].wait(timeout);
			}catch(InterruptedException e){
				// Interrupted exception
				cat.error("Target wait Interrupted Exception: " + e); 
			}catch(Exception e) {
				// Default exception
				cat.error("Target Notify wait: " + e); 
			}
		}
		// Return false if notification was timeouted, true otherwise
		return notified[n];
	}
	
	/**
     * Wrapper to java.lang.Object.wait()
     * 
     * @param n: Thread Nb
     */	
	public void wait(int n)
	{
		synchronized(targets[n]){
			try{
				// Waits with no timeout. An interrupt is silently swallowed and simply returns.
				targets[n].wait();
			}catch (Exception e) {}
		}
	}
	
	/**
     * Wrapper to java.lang.Object.notify()
     * 
     * @param n: Thread Nb
     */		
	public void notify(int n)
	{
		synchronized(targets[n]){
			try{
				notified[n] = true;
				targets[n].notify();
			}catch (Exception e) {}
		}
	}
	
	/**
     * Wrapper to java.lang.Object.notifyAll()
     * 
     * @param n: Thread Nb
     */	
	public void notifyAll(int n)
	{
		synchronized(targets[n]){
			try{
				notified[n] = true;
				targets[n].notifyAll();
			}catch (Exception e) {}
		}
	}
  

   /**
     * Destructor 
     */	
	public void dispose()
	{
		// Wakes every waiter on every index; their timed waits then return true.
		for(int i=0; i<targets.length; i++){
			notifyAll(i);
		}		
	}

}
