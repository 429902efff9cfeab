package com.zentevo.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class QueueTest {

  @Test
  public void keepsOrderAndDrainsNestedQueues() {
    Queue q = new Queue(4);
    Queue inner = new Queue(3);
    inner.put("b");
    inner.put("c");
    q.put("a");
    q.put(inner);
    q.put("d");
    // size counts the items of the nested queue: a, b, c and d give 4 from three puts.
    assertEquals(4, q.size());
    assertEquals("a", q.get());
    assertEquals("b", q.get());
    assertEquals("c", q.get());
    assertEquals("d", q.get());
    assertTrue(q.isEmpty());
    // get on an empty queue returns null instead of waiting.
    assertNull(q.get());
  }

  @Test
  public void putNoWaitRefusesWhenFull() {
    Queue q = new Queue(2);
    assertTrue(q.putNoWait("a"));
    // Two items with only one slot free are refused together, so neither goes in.
    assertFalse(q.putNoWait("b", "c"));
    assertTrue(q.putNoWait("b"));
    assertFalse(q.putNoWait("c"));
    assertEquals("a", q.get());
    assertTrue(q.putNoWait("c"));
  }

  @Test(timeout = 5000)
  public void putBlocksUntilAGetMakesRoom() throws Exception {
    final Queue q = new Queue(1);
    q.put("a");
    Thread producer = new Thread() {
      public void run() {
        q.put("b");
      }
    };
    producer.start();
    producer.join(200);
    assertTrue("put must wait while the queue is full", producer.isAlive());
    assertEquals("a", q.get());
    producer.join();
    assertEquals("b", q.get());
  }
}
