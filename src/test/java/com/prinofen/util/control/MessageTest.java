package com.prinofen.util.control;

import static org.junit.Assert.*;

import org.junit.Test;

public class MessageTest {

  /** A thread waiting for the end of the receive (update: false) or of the update (true). */
  private static Thread waiter(final Message msg, final boolean update) throws Exception {
    Thread t = new Thread() {
      public void run() {
        try {
          // With the time given, a waiter ends within 5 seconds either way.
          if (update) msg.waitUpdateEnding(5000); else msg.waitRcvEnding(5000);
        } catch (InterruptedException e) {
        }
      }
    };
    // The caller waits for TIMED_WAITING, so its signals come after the wait has begun.
    t.start();
    while (t.getState() != Thread.State.TIMED_WAITING) Thread.sleep(10);
    return t;
  }

  @Test
  public void eachWaiterEndsOnItsOwnAcknowledgementOnly() throws Exception {
    Message msg = new Message(8);
    // an acknowledged receive arms the update phase; the next receive is pending again
    msg.resetRcvPending();
    // Returns at once, the receive having just been acknowledged.
    msg.waitRcvEnding(0);
    Thread update = waiter(msg, true);
    Thread receive = waiter(msg, false);
    // Only the receive waiter may wake on this.
    msg.resetRcvPending();
    receive.join(2000);
    assertFalse("the receive waiter still sleeps", receive.isAlive());
    assertTrue("the update waiter ended before its acknowledgement", update.isAlive());
    msg.resetUpdatePending();
    update.join(2000);
    assertFalse(update.isAlive());

    // the time over without an acknowledgement is no end of the receive
    try {
      // A time out throws InterruptedException instead of returning.
      msg.waitRcvEnding(50);
      fail("returned as if the receive had ended");
    } catch (InterruptedException e) {
    }
  }
}
