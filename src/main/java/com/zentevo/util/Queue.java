package com.zentevo.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Category;

/**
* Queue implementation without using the Collection API.
* An element may itself be a Queue; size() counts the contents
* of such sub-queues.
*/
public class Queue implements Externalizable {

  private static final long serialVersionUID = 10000;
  private static final Category cat =
    Category.getInstance(Queue.class.getName());

  /**
   * Circular buffer: head is the next slot to read, tail the next slot to write, and count the
   * number of occupied slots.
   */
  Object[] table;
  int head = 0;
  int tail = 0;
  volatile int count = 0;
  boolean queueFull = false;


  /**
   * Leaves table null for readExternal to fill; any put or get before that throws
   * NullPointerException.
   */
  public Queue() {
  }


  public Queue(int size) {
    table = new Object[size];
  }


  /**
   * place an element on the queue. This method is synchronized and
   * waits if no room is available
   * @param elem The Object element to place on the queue.
   */
  public synchronized void put(Object elem) {
    while (count >= table.length) {
      try {
        queueFull = true;
        cat.debug("Queue(1) OVERFLOW, waiting free space");
        // Wakes a waiting getter before this thread blocks, since put and get share one monitor.
        notify();
        wait();
      }
      catch (InterruptedException e) {
        // When interrupted, the element is dropped without any error.
        return;
      }
    }
    table[tail] = elem;
    if (++tail >= table.length) {
      tail = 0;
    }
    count++;
  }


  /**
   * place an element on the queue. This method is synchronized and
   * doesn't wait if no room is available
   * @param elem The Object element to place on the queue.
   * @return true if the element has been taken if free space available,
   * false otherwise
   */
  public synchronized boolean putNoWait(Object elem) {
    if (count >= table.length) {
      // Logs only on the first lost message of a full stretch; a successful put resets this.
      if (! queueFull)
        cat.error("Queue is full, messages lost");
      queueFull = true;
      return false;
    }
    queueFull = false;
    table[tail] = elem;
    if (++tail >= table.length) {
      tail = 0;
    }
    count++;
    return true;
  }


  /**
   * place an element on the queue. This method is synchronized and
   * doesn't wait if no room is available for both elements
   * @param elem1 The first Object element to place on the queue.
   * @param elem2 The second Object element to place on the queue.
   * @return true if the elements have been taken if free space available,
   * false otherwise
   */
  public synchronized boolean putNoWait(Object elem1, Object elem2) {
    // Needs two free slots so the pair is never split.
    if (count >= table.length - 1)
      return false;

    putNoWait (elem1);
    putNoWait (elem2);
    return true;
  }


  /**
   * place an element on the queue. This method is synchronized and waits if no room is available
   * @param elem The Object element to place on the queue.
   * @param direction The direction the message must take.
   */
  public synchronized void put(Object elem, String direction ) {
    // Waits for two free slots so the element and its direction stay adjacent.
    while (count >= table.length-1) {
      try {
        cat.debug("Queue(2) full, waiting free space");
        notify();
        wait();
      }
      catch (InterruptedException e) {
        return;
      }
    }
    put (elem);
    put (direction);

    notify();
  }


  /**
   * Take an object off the queue. This method is synchronized and returns
   * null if no object is available
   * @return Object
   */
  public synchronized Object get() {

    if (count > 0) {

      Object o = table[head];

      Object elem = null;

      boolean needTakeObject = false;

      // An element that is a sub-queue is drained one item at a time and leaves this slot only
      // once it is empty.
      if (o instanceof Queue) {
        if (! ((Queue)o).isEmpty())
          elem = ((Queue)o).get();
        if (((Queue)o).isEmpty ())
          needTakeObject = true;
      }
      else {
        elem = o;
        needTakeObject = true;
      }

      if (needTakeObject) {
        table [head] = null; // remove reference so the GC can do its job ...
        if (++head >= table.length)
          head = 0;
        if (count >0)
          count--;
      }

      // Wakes a blocked producer once at least two slots are free, matching the two-slot wait in
      // put(elem, direction).
      if (count == table.length-2 || queueFull) {
        queueFull = false;
        cat.debug("notify free space");
        notify();
      }
      if (count == 0 && queueFull) {
        queueFull = false;
        cat.debug("notify Empty Queue space");
        notify();
      }
      return elem;
    }
    else {
      cat.error("Queue Underflow");
      return null;
    }
  }


  // Returns the number of elements inside every sub-Queue
  public int size() {
    int count = 0;
    Object o = null;

    for(int loop=0; loop < table.length; loop++) {
      o = table[loop];
      if(o != null)
        if(o instanceof Queue)
          count += ((Queue)o).size();
        else
          count++;
    }

    return count;
  }


  public boolean isEmpty () {
    // Counts occupied slots, so a slot holding an empty sub-queue still makes this false.
    if (count == 0) {
      return true;
    }
    return false;
  }


  // Empties this queue and any sub-queues.
  public synchronized void clear() {

    Object o = null;

    for(int loop = 0; loop < table.length; loop++) {

      o = table[loop];

      if(o instanceof Queue)
         ((Queue)o).clear();

      o = null;
      table[loop] = null;
    }

    queueFull = false;
    head = 0;
    tail = 0;
    count = 0;

    // notifyAll rather than notify, since several producers may be waiting for space.
    notifyAll();
  }


  // Used for debug
  public synchronized String toString() {

    StringBuffer msg = new StringBuffer ("Queue contents :\n");
    Object o = null;

    if(head < tail) {
      for(int loop = head; loop < tail; loop++) {

        o = table[loop];
        if(o instanceof Queue)
          ((Queue)o).toString();
        else
          msg.append(o.toString());

        msg.append("\n");
      }
    }
    else {
      // This wrapped branch bounds the loop by count rather than the table length.
      for(int loop = head; loop < count; loop++) {

        o = table[loop];
        if(o instanceof Queue)
          ((Queue)o).toString();
        else
          msg.append(o.toString());

        msg.append("\n");
      }
      for(int loop = 0; loop < tail ; loop++) {

        o = table[loop];
        if(o instanceof Queue)
          ((Queue)o).toString();
        else
            if (o!=null) msg.append(o.toString());
            else msg.append("object is null");


        msg.append("\n");
      }
    }
    return msg.toString();
  }



  /* (non-Javadoc)
   * @see java.io.Externalizable#readExternal(ObjectInput)
   */
  public synchronized void readExternal(ObjectInput in)
	 throws IOException
  {
	try{
		// The fields are read in exactly the order writeExternal writes them.
		head = in.readInt();
		tail = in.readInt();
		count = in.readInt();
		table = (Object[])in.readObject();
		} catch (ClassNotFoundException cnfe) {
	      System.out.println (cnfe);
		}
	}


  /* (non-Javadoc)
   * @see java.io.Externalizable#writeExternal(ObjectOutput)
   */
  public synchronized void writeExternal(ObjectOutput out)
	throws IOException
  {
	out.writeInt(head);
	out.writeInt(tail);
	out.writeInt(count);
	out.writeObject(table);
  }

}
