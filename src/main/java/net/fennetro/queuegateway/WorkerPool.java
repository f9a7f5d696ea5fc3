package net.fennetro.queuegateway;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.zenviVex.util.Global;

/**
 * Threads for the remote clients: each remote client runs its sending loop in a thread of this
 * pool, so the pool grows with the number of remote clients.
 */
public class WorkerPool {
   private final ExecutorService executor;
   private final AtomicInteger threadCount = new AtomicInteger();

   public WorkerPool(Global glob) {
      this.executor = Executors.newCachedThreadPool(r -> new Thread(r, "QueueGatewayWorker-" + threadCount.incrementAndGet()));
   }

   /**
    * @throws InterruptedException if the pool is shut down
    */
   public void execute(Runnable command) throws InterruptedException {
      if (executor.isShutdown())
         throw new InterruptedException("WorkerPool is shut down");
      executor.execute(command);
   }

   /**
    * Interrupts the running workers.
    */
   public void shutdown() {
      executor.shutdownNow();
   }
}
