/*
 * Runs queued Runnables on a fixed set of worker threads that are all started in the constructor.
 * The threads share one FIFO list, and every access to it is guarded by that list's own monitor.
 * execute appends a task and wakes one waiting worker. Each worker blocks while the list is empty,
 * takes the head and logs it, then runs the task after leaving the lock, so the other workers can
 * fetch tasks in the meantime.
 */
package com.obriNia.android.system;

import android.util.Log;

import com.talvirex.kjava.net.ENOCommServ;

import java.util.LinkedList;

public class WorkQueue {
	
	private final int nThreads;  
    private final PoolWorker[] threads;  
    private final LinkedList<Runnable> queue;  
      
    public WorkQueue(int nThreads)  
    {  
        this.nThreads = nThreads;  
        queue = new LinkedList<Runnable>();  
        threads = new PoolWorker[nThreads];  
          
        for (int i=0; i<this.nThreads; i++) {  
            threads[i] = new PoolWorker();  
            threads[i].start();  
        }  
    }  
          
    public void execute(Runnable r) {  
        synchronized(queue) 
        {  
            queue.addLast(r);  
            // notify wakes only one waiting worker, which is enough because only one task was
            // added.
            queue.notify();  
        }  
    }  
      
    private class PoolWorker extends Thread {  
        public void run() {  
            Runnable r=null;  
              
            while (true) {  
                synchronized(queue) {  
                    // The wait sits in a loop because another worker may take the item first, and
                    // because a wakeup does not guarantee the list is non-empty.
                    while (queue.isEmpty()) {  
                        try 
                        {  
                            queue.wait();  
                        }  
                        catch (InterruptedException ignored)  
                        {  
                        }  
                    }  
                    r = queue.removeFirst();  
                    // This cast requires every queued task to be an ENOCommServ; it runs inside
                    // the lock and outside the try below.
                    Log.i("Pool", this.getName() + "is fetching " + ((ENOCommServ)r).getCmdStr());
                }
                
                try{
                	Log.i("Pool", this.getName() + "is sending request...");
                	// Exceptions from the task are caught here, so the worker goes back to its
                	// loop for the next item.
                	r.run();
                	
                } catch (Exception e) 
                {  
                        
                }  

            }  
        }  
    }  

}
