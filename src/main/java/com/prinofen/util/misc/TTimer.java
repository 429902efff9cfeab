package com.prinofen.util.misc;

import org.apache.log4j.Category;

/**
 * Task used to send alarms at regular intervals.  Listeners for these alarms can
 * sign up by using the addListener method.
 */


public final class TTimer extends Thread {

  static Category cat = Category.getInstance(TTimer.class.getName());

  private final int mTimerSleep;
  /**
   * mHead is a sentinel that is never announced; listeners start at mHead.next, and mLast is the
   * tail used for appending.
   */
  protected final Tick mHead = new Tick();
  protected Tick mLast = mHead;
  private long mTickCount = 0;
  private int mMaxRate = 0;


  /**
   * @param timerSleep The number of ms between the start of each dispatch of the alarm.
   */

  public TTimer(int timerSleep){
    super("TTimer");
    mTimerSleep = timerSleep;
  }

  /**
   * @return int the currently set period for the top level ticker.
   */
  public int getPeriod(){
    return mTimerSleep;
  }

  /**
   * @param listener a Tick to be added to the list.
   */
  public synchronized void addListener(Tick listener){
    // mMaxRate is the largest listener rate.
    if(mMaxRate < listener.rate)  mMaxRate = listener.rate;

    mLast.next = listener;
    mLast      = listener;
  }

  /**
   * @param listener a Tick to be added to the list.
   * @param rate an int which specifies the basic period multiplier for that client.
   */
  public synchronized void addListener(Tick listener, int rate){
    listener.rate = rate;
    if(mMaxRate < listener.rate)  mMaxRate = listener.rate;

    mLast.next = listener;
    mLast      = listener;
  }

  /**
   * @param tick a Tick to be deleted from the list.
   */
  public synchronized void removeListener(Tick tick){

    // the maximum is just recalculated from all the others.
    mMaxRate = 0;

    // to remove the tick, we have to traverse the list to find the tick,
    // since it is singly linked list.
    for(Tick entry = mHead; entry.next != null;){
      Tick aTick = entry.next;
      if (aTick == tick){
        entry.next = aTick.next;
        if(entry.next == null) mLast = entry;
        tick.next = null;
        break;
      } else {
        if(mMaxRate < aTick.rate)  mMaxRate = aTick.rate;
        entry = aTick;
      } // else check max rate.
    } // for

    // The first loop stops at the removed entry, so this pass recomputes the maximum over the
    // whole remaining list.
    for(Tick entry = mHead; entry.next != null;){
      Tick aTick = entry.next;
      if(mMaxRate < aTick.rate) mMaxRate = aTick.rate;
      entry = aTick;
    } // for all. Find max rate.
  } // remove listener.

  /**
   * Notifies all listeners that should get an event at this rate.
   */
  private void notifyListeners() {
    // notify the listeners
    Tick listener = mHead.next;
    while(listener != null){
      // A listener fires when the counter is a multiple of its rate: a rate-4 listener fires at
      // 4, 8, 12... whatever the other rates. A rate of 0 would divide by zero here.
      if(mTickCount == listener.rate ||
         (mTickCount > listener.rate && mTickCount % listener.rate == 0)){
        // time to send an event
        listener.announce();
      }
      listener = listener.next;
    } // while
  }

  public void run() {

    setPriority(MAX_PRIORITY);

    if (cat.isDebugEnabled()) {
      cat.debug("%> TTimer Task started");
    }

    /*
     * The tick counter counts the periods from 1 on; a long does not wrap in any run.
     */
    while(true){
      try {
        // Interruption does not stop the thread; finally still advances the counter and announces,
        // so the loop never ends.
        sleep(mTimerSleep);
      } catch(InterruptedException e){
        cat.error("TTimer class Interrupted Exception: "+e);
      } finally {
        // Count how many times undergone.
        ++mTickCount;

        notifyListeners();
      }
    } // while true.
  } // run

}
