/*
 * Stand-in for the HORB ORB library: the pool of worker threads that serve client connections.
 */
package horb.orb;

import java.util.Vector;

/**
 * Worker threads of a server. Each connection holds its worker until it ends, so when every
 * worker is busy another one is started; the first max workers are started at once.
 */
public class ThreadPool {

    private Vector queue = new Vector();
    private int idle = 0;
    private int count = 0;
    private boolean stopped = false;

    /**
     * Starts the pool with max waiting workers.
     */
    public ThreadPool(int max) {
        synchronized (this) {
            for (int i = 0; i < max; i++) {
                startThread();
            }
        }
    }

    private void startThread() {
        count++;
        HORBThread t = new HORBThread("HORBThread-" + count, this);
        t.start();
    }

    /**
     * Queues a task for the next free worker, starting one if none is free.
     */
    public synchronized void putRunnable(Runnable r) {
        if (stopped) {
            throw new HORBException("thread pool stopped");
        }
        queue.addElement(r);
        if (queue.size() > idle) {
            startThread();
        }
        notify();
    }

    /**
     * Waits for the next task.
     *
     * @return the task, or null once the pool is stopped or the worker is interrupted
     */
    public synchronized Runnable getNextRunnable() {
        while (queue.isEmpty() && !stopped) {
            idle++;
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            } finally {
                idle--;
            }
        }
        if (stopped) {
            return null;
        }
        return (Runnable) queue.remove(0);
    }

    /**
     * Stops the pool: waiting workers end, busy ones end after their task.
     */
    public synchronized void stopThreads() {
        stopped = true;
        queue.removeAllElements();
        notifyAll();
    }

    /**
     * Tells the calling worker whether its pool still runs.
     */
    public static boolean isContinue() {
        Thread t = Thread.currentThread();
        if (t instanceof HORBThread) {
            ThreadPool pool = ((HORBThread) t).getThreadPool();
            synchronized (pool) {
                return !pool.stopped;
            }
        }
        return false;
    }
}
