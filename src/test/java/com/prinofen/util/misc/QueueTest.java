package com.prinofen.util.misc;

import static org.junit.Assert.*;

import org.junit.Test;

public class QueueTest {

  @Test
  public void keepsOrderAndDrainsNestedQueues() {
    Queue q = new Queue(3);
    Queue inner = new Queue(2);
    inner.put("b", "c");
    q.put("a");
    // The inner queue counts as one element, and its own elements come out in order.
    q.put(inner);
    assertEquals("a", q.get());
    assertEquals("b", q.get());
    assertEquals("c", q.get());
    // A drained queue returns null rather than waiting.
    assertNull(q.get());
  }

  @Test(timeout = 5000)
  public void pairPutWaitsForTwoFreeSlots() throws Exception {
    final Queue q = new Queue(2);
    q.put("a");
    Thread producer = new Thread() {
      public void run() {
        q.put("b", "c");
      }
    };
    producer.start();
    // The 200 ms wait shows that one free slot of two does not let the pair in.
    producer.join(200);
    assertTrue("put(e, f) must wait for two free slots", producer.isAlive());
    assertEquals("a", q.get());
    producer.join();
    assertEquals("b", q.get());
    assertEquals("c", q.get());
  }

  @Test(timeout = 5000)
  public void syncReturnsOnceAnElementIsPut() throws Exception {
    final Queue q = new Queue(2);
    Thread reader = new Thread() {
      public void run() {
        q.sync();
      }
    };
    reader.start();
    while (reader.getState() != Thread.State.WAITING) Thread.sleep(10);
    q.put("a");
    reader.join();
    assertEquals("a", q.get());
  }
}
