/*
 * Runs a worker of the HORB thread pool: it takes Runnables from its pool one by one and runs
 * each, dropping any exception, until ThreadPool.isContinue returns false. getRunnable exposes the
 * current task, which lets HORBServer find the RequestServer on this thread.
 */
package horb.orb;

/**
 *  Worker thread of the HORB thread pool
 */

public class HORBThread extends Thread{
    private static int newCount = 0;
    private ThreadPool threadPool;
    private Runnable task;
    private int threadCount;

    HORBThread(String name, ThreadPool pool)
    {
        super(name);
        threadPool = pool;
    	this.setDaemon(true);
        this.setPriority(HORBServer.getHORBPriority());
        newCount++;
        threadCount = newCount; 
    }

    public ThreadPool getThreadPool()
    {
        return threadPool;
    }

    Runnable getRunnable()
    {
      return task;
    }
    /*
     * Runs queued tasks until the pool stops
     */
    public void run(){
    	boolean isWorking = true;
        while (isWorking) {
        	task = threadPool.getNextRunnable();
            if (task != null) {
            	try {
            		task.run();
            	} catch(Exception e) {
            	}
            }
        	isWorking = ThreadPool.isContinue();
        }
    }
}
