package net.fennetro.queueworker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parallel worker for objects which depend on a common identifier. <br>
 * <p/>
 * For the given id, all jobs are executed sequentially, assuring no parallel or concurrent access
 * for the same id.
 * <p/>
 * However, depending on the number of new IDs coming in, multiple IDs might be processed concurrently.
 * That means that jobs for two different IDs might be executed at the same time.
 * <p/>
 * When a new job comes in, it is added to the per-id queue and the worker is handed to the executor.
 * Every worker is processed by one thread. If the current execution is over, the executor
 * either does nothing or starts the worker again. If a job comes in while the worker is running, it is added
 * to the same per-id queue, but the worker is not handed to the executor again.
 */
public class DependencyExecutor {

    private static Logger log = LoggerFactory.getLogger(DependencyExecutor.class.getName());

    /**
     * Map which holds for every id a worker with its queue of tasks to be done.
     * <p/>
     * Only access directly if synchronized on the map itself!
     */
    private Map<String, DependencyWorker> map;

    /**
     * Executor responsible to execute the DependencyWorkers.
     */
    private ExecutorService executor;
    private int countExecutions;

    public DependencyExecutor(int corePoolSize, int maxPoolSize, long keepAliveTime, TimeUnit unit) {
        this.map = new HashMap<String, DependencyWorker>();
        // A SynchronousQueue stores no tasks. execute hands the worker to an idle thread or starts
        // a new one up to maxPoolSize. Beyond that it throws RejectedExecutionException, which the
        // timed enqueue retries.
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, unit,
                new SynchronousQueue<Runnable>());
        log.info("Started executor with max " + maxPoolSize + " threads");
    }

    public DependencyExecutor() {
        // Defaults: 2 core threads, at most 50, and threads above the core count end after 60 idle
        // seconds.
        this(2, 50, 60, TimeUnit.SECONDS);
    }

    /**
     * Callback from executed DependencyWorker from the executor, when the running worker is done.
     *
     * @param worker
     */
    public void onRunningDone(DependencyWorker worker) {
        // Order matters. An emptied worker is removed first, so the following enqueue finds no
        // worker and does nothing. A worker with jobs left is resubmitted for its next job. A
        // worker that a new job has resubmitted meanwhile is running again and stays.
        removeIfEmpty(worker);
        enqueue(worker.getGuid());
    }

    /**
     * @param worker
     */
    public void removeIfEmpty(DependencyWorker worker) {
        synchronized (map) {
            if (!worker.isRunning() && !worker.hasEntries() && map.get(worker.getGuid()) == worker) {
                map.remove(worker.getGuid());
            }
        }
    }

    /**
     * If a queue exists for the given GUID, the job is appended to it and executed after
     * the jobs queued before.
     *
     * @param runnable
     * @param guid
     */
    public void addJob(Runnable runnable, String guid) {
        // A maxWait of -1 means a single attempt: a rejection from the busy pool propagates at
        // once.
        addJob(runnable, guid, -1);
    }

    /**
     * Add and retry for the given time if the given executor (SynchronousQueue) is too busy.
     *
     * @param runnable
     * @param guid
     * @param maxWait  millis to wait for an empty thread, until timeout throws a RejectedExecutionException
     */
    public void addJob(Runnable runnable, String guid, long maxWait) {
        // Lookup, insert and enqueue share one lock on the map. removeIfEmpty therefore cannot
        // drop a worker between it being found here and it receiving the new job.
        synchronized (map) {
            DependencyWorker worker = map.get(guid);
            if (worker == null) {
                worker = new DependencyWorker(this, runnable, guid);
                map.put(guid, worker);
            }
            else {
                worker.addGpsData(runnable);
            }
            enqueue(guid, maxWait);
        }
    }

    /**
     * Make sure that all currently remaining DependencyWorkers are added to the pool (executor queue) again.
     */
    public void updateExecutorQueue() {
        synchronized (map) {
            for (Map.Entry<String, DependencyWorker> entry : map.entrySet()) {
                // Running workers are skipped by enqueue, so only idle ones are handed to the
                // pool.
                enqueue(entry.getValue().getGuid());
            }
        }
    }


    /**
     * Enqueue the dependency worker - if it does not run.
     * Does nothing if no such a worker exists.
     *
     * @param guid
     */
    public void enqueue(String guid) {
        synchronized (map) {
            DependencyWorker worker = map.get(guid);
            if (worker == null) return;  // do nothing!
            // Only put the worker into the queue if not in there yet !

            if (!worker.isRunning()) {
                // Marked running before execute, so a second job for the same guid arriving before
                // the thread starts does not submit the worker twice.
                worker.setRunning(true); // Should be safer, if set directly here, directly enqueue ...
                countExecutions++;
                try {
                    executor.execute(worker);
                } catch (RejectedExecutionException e) {
                    worker.setRunning(false);
                    throw e;
                }
            }
        }
    }

    /**
     * Retry until <tt>maxWait</tt> has been spent - if the thread pool is busy (maxPoolSize reached).
     *
     * @param guid
     * @param maxWait millis to wait
     */
    public void enqueue(String guid, long maxWait) {
        // Zero or negative maxWait falls back to the single-attempt enqueue.
        if (maxWait <= 0) {
            enqueue(guid);
            return;
        }

        long waited = 0L;
        synchronized (map) {
            DependencyWorker worker = map.get(guid);
            if (worker == null) return;  // do nothing!
            // Only put the worker into the queue if not in there yet !
            if (!worker.isRunning()) {
                worker.setRunning(true);
                countExecutions++;
                while (true) {
                    try {
                        executor.execute(worker);
                        break;
                    }
                    catch (RejectedExecutionException e) {
                        // Each rejection counts 5 ms. With maxWait 20 there are four sleeps, and
                        // the fifth rejection (waited 25) is rethrown.
                        waited += 5;
                        if (waited > maxWait) {
                            worker.setRunning(false);
                            throw e;
                        }
                        try {
                            // Releases the map lock while waiting, so finishing workers can free
                            // their threads.
                            map.wait(5);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }

        } // END SYNCHRONIZED
    }

    /**
     * Should never be shutdown during runtime, otherwise the system might behave strangely.
     */
    public void shutdown() {
        // Interrupts running workers, and afterwards the pool accepts no worker; later execute
        // calls throw RejectedExecutionException.
        executor.shutdownNow();
    }

    public void awaitTermination() {
        try {
            // Waits at most 10 seconds and returns whether or not all workers ended.
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts guids that still own a worker, whether running or waiting.
     */
    public int getNumWorkers() {
        synchronized (map) {
            return map.size();
        }
    }

    public int getCountExecutions() {
        return this.countExecutions;
    }
}
