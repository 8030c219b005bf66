/*
 * Runs tasks on daemon Worker threads that all take work from one shared TimedQueue. execute
 * queues a task, calls adjust to resize the pool, then wakes one worker waiting on the queue's
 * monitor. threadCount and idleCount are guarded by the pool's monitor. Shrinking pops the newest
 * worker and sets its stopped flag, which that worker reads only after its current loop pass.
 */
package app.threadpool;

import java.util.Stack;

/**
 * ThreadPool keeps a dynamic number of worker threads between a minimum
 * and a maximum size
 */
public class ThreadPool 
{
  private static final int DEFAULT_SIZE = 10;
  private static final int DEFAULT_MAX = 100;
  private static final long DEFAULT_IDLE = 2000L;
  
  TimedQueue queue = new TimedQueue();

  private int minSize = DEFAULT_SIZE;
  private int maxSize = DEFAULT_MAX;
  private long idleMillis = DEFAULT_IDLE;
  
  private int threadCount = 0;
  @SuppressWarnings("rawtypes")
private Stack threads = new Stack();

  /**
   * Workers alive but not running a task; raised and lowered by Worker.run.
   */
  int idleCount = 0;
  /**
   * Constructor creates a threadpool with the default size
   */
  public ThreadPool() 
  {
      this(DEFAULT_SIZE, DEFAULT_MAX, DEFAULT_IDLE);
  }
  
  /**
   * Constructor creates a threadpool with a specified MIN and MAX size and idle threshold
   */
  @SuppressWarnings("unchecked")
  public ThreadPool(int minSize, int maxSize, long idleMillis)
  {
    this.minSize = minSize;
    this.maxSize = maxSize;
    this.idleMillis = idleMillis;
    
    for (int i = 0; i < minSize; i++) 
    {
       Thread thread = new Worker(this);
       thread.setName(decryptString("")
          + String.valueOf(i));
       thread.setDaemon(true);
       threads.push(thread);
       threadCount++;
       thread.start();
    }
    
  }    

  @SuppressWarnings("unchecked")
  public synchronized void adjust()
  {
     // Adds one thread when queued tasks outnumber idle workers, e.g. 10 idle and 12 queued;
     // otherwise drops one past minSize plus two when the oldest task has waited under idleMillis,
     // as an empty queue (age 0) does.
     if (threadCount < maxSize && idleCount < queue.size()) 
     {
          Thread thread = new Worker(this);
          threadCount++;
          thread.setName(decryptString("") + String.valueOf(threadCount));
          thread.setDaemon(true);
          threads.push(thread);
          thread.start();
     } 
     else if (threadCount > minSize + 2 && queue.getHeadAge() < idleMillis)
     {
          Worker worker = (Worker)threads.pop();
          threadCount--;
          worker.stopped = true;
     }
  }
  
  public void execute(Runnable task) 
  {
    queue.add(task);
    
    adjust();
    
    // notify needs this monitor held, and coming after add means the woken worker's poll sees the
    // task.
    synchronized (queue) 
    {
        queue.notify();
    }
  }

  // XOR-decodes an obfuscated string with a repeating 5-char key
  private static String decryptString(String string) 
  {
    char[] ret = string.toCharArray();
    for (int i = 0, len = ret.length; i < len; i++) 
    {
      char s = ret[i];
      int key = 69;
      switch (i % 5) 
      {
        case 0: key = 93; break;
        case 1: key = 79; break;
        case 2: key = 94; break;
        case 3: key = 88; break;
      }
      ret[i] = (char)(s ^ key);
    }
    return new String(ret);
  }
  
}
