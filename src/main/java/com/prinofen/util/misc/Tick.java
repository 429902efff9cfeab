package com.prinofen.util.misc;

/**
 * Class Tick.java
 *         
 * Each Tick object represents one potential client of the TTimer.
 * It counts the ticks announced by the timer and not yet consumed by the client.
 */

public final class Tick {

  /**
   * Volatile only for visibility; every change goes through the synchronized methods.
   */
  private volatile int mNbTicks = 0;

  private int mExtraTicks = 0;

  /* 
   * This next field is the next entry in a list of listeners.
   * It is protected by the TTimer mutex.
   */
  public Tick next = null;

  /*
   * Multiplier of the TTimer base period at which this client is announced.
   */
  public int rate = 1;
  
  /**
   * used by the ticker thread to set the extra time check.
   */
  public synchronized void announceEx() {
    // we'll use a -1 to indicate an extra tick.  we can check for a -1, and know that
    // we should add some extra anyway.
    mNbTicks = -1;
    notify();
  }
  
  /**
   * used by the ticker thread to count one more tick.
   */
  public synchronized void announce() {
    mNbTicks++;
    notify();
  }

  /**
   * used by the reading thread to wait for the next tick.
   *
   * @throws Exception if interrupted while waiting
   * @return the number of ticks announced beyond the one being consumed.
   */
  public synchronized int waitFor() throws Exception {
    // A single wait with no loop, so a spurious wakeup returns with mNbTicks still 0, giving -1.
    if (mNbTicks == 0) wait();
    // With 3 pending ticks this returns 2; after announceEx, mNbTicks is -1, so it returns -2
    // without waiting.
    mExtraTicks = mNbTicks-1;
    mNbTicks = 0;
    return mExtraTicks;
  }
  

}
