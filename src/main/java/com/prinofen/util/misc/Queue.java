package com.prinofen.util.misc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Category;

/**
 * 		Queue data structure
 */

public class Queue implements Externalizable {

  private final static long serialVersionUID = 10000L;

  private static final Category cat = Category.getInstance(Queue.class.getName());

  Object[] table;

  int head  = 0;
  int tail  = 0;

  volatile int count = 0;

  private boolean queueFull = false;

  public Queue(){}

  /**
   * The array length is the fixed capacity; the no-argument constructor leaves table null, so it
   * only suits readExternal, which assigns it.
   */
  public Queue(int length) {
    table = new Object[length];
  }

  /*
   * add an element at the end of the Queue
   */
  public synchronized void put(Object e) {
    // Loops rather than testing once because a woken thread may find the space already taken.
    // notify wakes a waiting reader before this thread blocks.
    while(count >= table.length){
      try{
	queueFull = true;
	cat.debug("Queue(1) OVERFLOW, waiting free space");
	notify();
	wait();
      }catch(InterruptedException ie){
	// On interrupt the element is dropped without being stored and the caller is not told.
	return;
      }
    }
    table[tail] = e;
    if (++tail == table.length)
      tail = 0;
    cat.debug("notify new element");
    count++;
    notify();
  }

  /*
    add two elements at the end of the Queue, waiting until there is room for both
  */
  public synchronized void put(Object e, Object f) {    
    // Needs two free slots so both puts below succeed without blocking between them; with capacity
    // 8 it waits while count is 7 or more.
    while(count >= (table.length - 1)){
      try{
	cat.debug("Queue(2) full, waiting free space");
	notify();
	wait();
      }catch(InterruptedException ie){
	return;
      }
    }

    put(e);
    put(f);
    // One notify after both elements so a waiting thread sees the pair together.
    notify();
  }

  /*
   * Return first element of queue, remove it from queue
   */
  public synchronized Object get() {
    if (count > 0) {
      Object object = table[head];
      Object returnObject = null;
      
      // checks to see if the element is actually another queue
      boolean removeObject = false;
      // A nested Queue stays in its slot and yields one of its own elements per call; the slot is
      // released only once the inner queue is empty.
      if(object instanceof Queue){
            
	if(((Queue)object).size() != 0)
	  returnObject = ((Queue)object).get();
	  
	if(((Queue)object).size() == 0)
	  removeObject = true;
	  
      }else{
	returnObject = object;
	removeObject = true;
      }
      

      if(removeObject){
	table[head] = null;
	if (++head == table.length)
	  head = 0;
	
	if(count > 0)
	  count--;
      }
	  
      // Wakes one waiter when two slots are free, enough for a pair put, or when a single put
      // reported overflow.
      if(count == table.length - 2 || queueFull){
	queueFull = false;	
	cat.debug("notify free space");
	notify();
      }
      if(count == 0 && queueFull){
	queueFull = false;	
	cat.debug("notify Empty Queue space");
	notify();
      }
      return returnObject;
    }

    // An empty queue returns null, the same value as a stored null element or an empty nested
    // queue.
    cat.error("Queue Underflow");
    return null;
  }
	
  /*
   * When queue is empty, wait for an object to be put in the queue
   */	
  public synchronized void sync(){
    // This only waits; it removes nothing, so the caller still has to call get.
    while(count <= 0){
      try{
	wait();
      }catch(InterruptedException ie){
	return;
      }
    }
  }

  /*
   * Returns the current size of the queue
   */
  public int size(){
    // Read without the lock; count is volatile so the value is current, but it can change right
    // after.
    return count;
  }


  /*
   * Returns whether or not the queue is empty
   */
  public boolean isEmpty(){
    if(count == 0)
      return true;

    return false;    
  }

  /*
   * reset queue to empty state
   */  
  public synchronized void clear(){
    Object o = null;
    // Nested queues are emptied too, releasing any threads blocked on them.
    for(int i = 0; i < table.length; i++){
      o = table[i];
      if(o instanceof Queue)
	((Queue)o).clear();
      
      table[i] = null;
    }

    queueFull = false;
    head  = 0;
    tail  = 0;
    count = 0;
    // notifyAll rather than notify, since several writers may be waiting for space.
    notifyAll();
  }
 
  /*
   * String representation of queue content
   */
  public synchronized String toString(){
    StringBuffer sb = new StringBuffer("Queue contents :\n");
    if(head < tail){
      for(int i = head; i < tail; i++){
	Object o = table[i];
	if(o instanceof Queue){
	  o.toString();
	}else
	  sb.append(o.toString());
	sb.append("\n");
      }
    }else{
      for(int i = head; i < count; i++){
	Object o = table[i];
	if(o instanceof Queue){
	  o.toString();
	}else
	  sb.append(o.toString());
	sb.append("\n");
      }
      for(int i = 0; i < tail; i++){
	Object o = table[i];
	if(o instanceof Queue){
	  o.toString();
	}else if(o != null){
	  sb.append(o.toString());
	}else{
	  sb.append("object is null");
	}
	sb.append("\n");
      }
    }

    return sb.toString();
  }

  public synchronized void readExternal(ObjectInput in) throws IOException{
    try{
       // Field order must match writeExternal.
       head = in.readInt();
       tail = in.readInt();
       count = in.readInt();
       table = (Object[])in.readObject();
    }catch(ClassNotFoundException e){
     System.out.println(e);
    }
  }

  public synchronized void writeExternal(ObjectOutput out) throws IOException{
    out.writeInt(head);
    out.writeInt(tail);
    out.writeInt(count);
    out.writeObject(table);
  }
}
