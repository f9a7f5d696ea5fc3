package net.fennetro.queueworker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;

public class DependencyExecutorTest {

    @Test
    public void runsJobsOfOneGuidInOrderAndOtherGuidsAlongside() throws Exception {
        DependencyExecutor executor = new DependencyExecutor();
        List<String> done = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch blockA = new CountDownLatch(1);
        CountDownLatch all = new CountDownLatch(4);
        executor.addJob(() -> { await(blockA); done.add("a1"); all.countDown(); }, "a");
        executor.addJob(() -> { throw new IllegalStateException("job fails"); }, "a");
        executor.addJob(() -> { done.add("a3"); all.countDown(); }, "a");
        executor.addJob(() -> { done.add("b1"); all.countDown(); blockA.countDown(); }, "b");
        executor.addJob(() -> { done.add("b2"); all.countDown(); }, "b");
        assertTrue(all.await(5, TimeUnit.SECONDS));
        assertTrue(done.indexOf("b1") < done.indexOf("a1"));
        assertTrue(done.indexOf("a1") < done.indexOf("a3"));
        assertTrue(done.indexOf("b1") < done.indexOf("b2"));
        executor.shutdown();
    }

    @Test(expected = RejectedExecutionException.class)
    public void rejectsWhenAllThreadsStayBusy() {
        DependencyExecutor executor = new DependencyExecutor(1, 1, 1, TimeUnit.SECONDS);
        CountDownLatch block = new CountDownLatch(1);
        try {
            executor.addJob(() -> await(block), "a");
            executor.addJob(() -> { }, "b", 20);
        } finally {
            block.countDown();
            executor.shutdown();
        }
    }

    @Test
    public void aJobWaitsForABusyThreadToFree() throws Exception {
        DependencyExecutor executor = new DependencyExecutor(1, 1, 1, TimeUnit.SECONDS);
        CountDownLatch done = new CountDownLatch(2);
        executor.addJob(() -> { LockSupport.parkNanos(100_000_000L); done.countDown(); }, "a");
        executor.addJob(done::countDown, "b", 3000);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        executor.shutdown();
    }

    @Test
    public void aRejectedGuidRunsItsJobsWhenTheNextOneComes() throws Exception {
        DependencyExecutor executor = new DependencyExecutor(2, 2, 1, TimeUnit.SECONDS);
        CountDownLatch block = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(2);
        executor.addJob(() -> await(block), "a");
        executor.addJob(() -> await(block), "c");
        try {
            executor.addJob(done::countDown, "b");
            fail("both threads are busy");
        } catch (RejectedExecutionException expected) {
        }
        block.countDown();
        executor.addJob(done::countDown, "b", 3000);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        executor.shutdown();
    }

    @Test
    public void aJobArrivingBeforeTheDoneCallbackKeepsItsWorker() throws Exception {
        CountDownLatch inCallback = new CountDownLatch(1);
        CountDownLatch goOn = new CountDownLatch(1);
        CountDownLatch callbackDone = new CountDownLatch(1);
        CountDownLatch secondRuns = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        DependencyExecutor executor = new DependencyExecutor() {
            @Override
            public void onRunningDone(DependencyWorker worker) {
                boolean first = inCallback.getCount() > 0;
                if (first) { inCallback.countDown(); await(goOn); }
                super.onRunningDone(worker);
                if (first) callbackDone.countDown();
            }
        };
        executor.addJob(() -> { }, "a");
        assertTrue(inCallback.await(5, TimeUnit.SECONDS)); // first job done, its callback held
        executor.addJob(() -> { secondRuns.countDown(); await(release); }, "a");
        assertTrue(secondRuns.await(5, TimeUnit.SECONDS));
        goOn.countDown();
        assertTrue(callbackDone.await(5, TimeUnit.SECONDS));
        // the worker running the second job stays registered, so a third job queues behind it
        assertEquals(1, executor.getNumWorkers());
        release.countDown();
        executor.shutdown();
    }

    static void await(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
