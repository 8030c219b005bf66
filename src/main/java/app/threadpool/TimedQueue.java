/*
 * Circular FIFO array that stamps each item with its add time so getHeadAge can report how long
 * the oldest has waited; it doubles rather than overflowing, and its synchronized methods share
 * the monitor Worker waits on.
 */
package app.threadpool;

public class TimedQueue
{
  private static int DEFAULT_CAPACITY = 128;

  private Object[] items = null;
  private long[] times = null;
  private int capacity = 0;
  
  private int head = 0;
  private int tail = 0;
  private int count = 0;
   
  public TimedQueue() 
  {
      this(DEFAULT_CAPACITY);
  }

  public TimedQueue(int capacity) 
  {
    items = new Object[capacity];
    times = new long[capacity];
    this.capacity = capacity;
  }

  public synchronized void add(Object o) 
  {
    items[tail] = o;
    times[tail] = System.currentTimeMillis();
    if (++tail == capacity) 
      tail = 0;
    
    // Growing once count reaches capacity keeps a free slot for the next add; e.g. a fourth add at
    // capacity 4 grows to 8.
    if (++count == capacity)
      grow();
  }
  
  public synchronized Object poll() 
  {

     Object o=null;
     if (count > 0) 
     {
         o = items[head++]; count--;
         if (head == capacity) head = 0;
     }
     return o;
  }
  
  public synchronized long getHeadAge()
  {
      return (count == 0)?0:System.currentTimeMillis()-times[head];
  }
  
  public int size() 
  {
      return count;
  }
  
  private void grow () 
  {
    int newCapacity = capacity * 2;
    Object[] newItems = new Object[newCapacity];
    long[] newTimes = new long[newCapacity];
    // Called with head equal to tail; with capacity 4 and head 2, slots 2-3 move to 0-1 and slots
    // 0-1 to 2-3.
    int rCapacity = capacity - head;
    System.arraycopy(items, 0, newItems, rCapacity, head);
    System.arraycopy(items, head, newItems, 0, rCapacity);
    System.arraycopy(times, 0, newTimes, rCapacity, head);
    System.arraycopy(times, head, newTimes, 0, rCapacity);
    items = newItems;
    times = newTimes;
    head = 0;
    tail = count;
    capacity = newCapacity;
  }

}
