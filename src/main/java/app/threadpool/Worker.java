package app.threadpool;

/**
 * Polls the pool's queue, waits on its monitor when empty, and runs each task outside that lock,
 * keeping idleCount as the live workers not running a task. It exits after a pass in which adjust
 * set stopped, its wait was interrupted or its interrupt flag is set.
 */
class Worker extends Thread
{
   Runnable task;
   final private ThreadPool pool;
   boolean stopped = false;
   
   Worker(ThreadPool pool) 
   {
       this.pool = pool;
       this.task = null;
       this.stopped = false;
   }
    
   public void run()
   {         
       synchronized (pool) { ++pool.idleCount; }
       while (true) 
       {
           synchronized (pool.queue) 
           {
               if(null==(task=(Runnable)pool.queue.poll())) 
               {
                   try 
                   {
                       pool.queue.wait();
                       // Polls again after waking; a null result, as when another worker took the
                       // task first, just repeats the loop.
                       task=(Runnable)pool.queue.poll();
                   } 
                   catch(InterruptedException e) 
                   {
                       stopped=true;
                   }
               }
           }
           if(task!=null) 
           {
              synchronized (pool) { --pool.idleCount; }
              try 
              {
                  // Catching Throwable keeps a failing task from ending the thread with idleCount
                  // left lowered.
                  task.run();
              } 
              catch(Throwable t) 
              {
                  System.err.println(decryptString(""));
                  t.printStackTrace();
              }
              synchronized (pool) { ++pool.idleCount; }
           }
           Thread.yield();
           // Catching InterruptedException clears the flag, so stopped records it; isInterrupted
           // covers interrupts arriving while a task runs.
           stopped=stopped||isInterrupted();
           if(stopped) break;
        }
        synchronized (pool) { --pool.idleCount; }
    }
    
    // XOR-decodes an obfuscated string with a repeating 5-char key
    private static String decryptString(String string) 
    {
      char[] ret = string.toCharArray();
      for (int i = 0, len = ret.length; i < len; i++) 
      {
        char s = ret[i];
        int key = 29;
        switch (i % 5) 
        {
          case 0: key = 23; break;
          case 1: key = 84; break;
          case 2: key = 107; break;
          case 3: key = 104; break;
        }
        ret[i] = (char)(s ^ key);
      }
      return new String(ret);
    }
}
