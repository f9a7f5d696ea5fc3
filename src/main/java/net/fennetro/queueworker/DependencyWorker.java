package net.fennetro.queueworker;

import java.util.ArrayList;
import java.util.List;

/**
 * Class responsible to manage all tasks (waiting / currently running) for one GUID.
 * <p/>
 * One DependencyWorker is associated to one GUID. Each run executes the next queued task
 * and then reports back to the DependencyExecutor.
 */
public final class DependencyWorker implements Runnable {

    private String guid;
    private List<Runnable> queue;
    private DependencyExecutor manager;
    private boolean running;

    /**
     * The first job is queued at construction, so a new worker always starts with one entry.
     */
    public DependencyWorker(DependencyExecutor manager, Runnable runnable, String guid) {
        this.queue = new ArrayList<Runnable>();
        this.manager = manager;
        this.guid = guid;
        addGpsData(runnable);
    }

    /**
     * @return boolean true, if the per-GUID queue still contains work entries, otherwise false.
     */
    public boolean hasEntries() {
        synchronized (queue) {
            return queue.size() > 0;
        }
    }

    /**
     * Worker method, add new runnable.
     * Makes synchronized calls on this.queue.
     *
     * @param runnable
     */
    public void addGpsData(Runnable runnable) {
        synchronized (queue) {
            queue.add(runnable);
        }
    }

    /**
     * Method to run this Executor Runnable
     */
    public void run() {
        // Names the pool thread after the guid; the name stays on the thread after this run.
        Thread.currentThread().setName("DependencyExecutor-"+guid);
        
        // Usually started by the DependencyExecutor, which has set running already
        running = true;
        try {
            Runnable r = null;
            synchronized (queue) {
                // On an empty queue the early return still passes through finally, clearing
                // running and calling back.
                if (queue.size() == 0) return;

                // Only one job per run; the remaining jobs run through the resubmission in
                // onRunningDone.
                r = queue.remove(0);
            }
            if (r != null) r.run();
        }
        catch (Throwable e) {
            // A failing job is printed and swallowed, so later jobs for this guid still run.
            e.printStackTrace();
        }
        finally {
            // Cleared before the callback, so enqueue in onRunningDone sees the worker idle and
            // can resubmit it.
            running = false;
            manager.onRunningDone(this);
        }
    }

    public String getGuid() {
        return guid;
    }

    public String toString() {
        return getGuid();
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
