/*
 * Wraps two blocking calls, a semaphore acquire and a queue put, as ManagedBlockers. managedBlock
 * asks isReleasable first and calls block only while it answers false, so the non-blocking form is
 * always tried first. An interrupt becomes an unchecked exception after the thread's flag is
 * restored.
 */
package beldetia.reaction.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Semaphore;

/**
 * Blocking calls for {@link ForkJoinPool} workers. They wait through {@link ForkJoinPool#managedBlock}, so that the
 * pool can start another worker to run the forked tasks while the caller waits.
 */
final class ForkJoinPoolUtil {

    private ForkJoinPoolUtil() {}

    /**
     * Acquires a permit of the semaphore.
     * @throws RuntimeException When the wait is interrupted; the interrupt flag is set again.
     */
    static void safelyAcquire(final Semaphore semaphore) {
        managedBlock(new ForkJoinPool.ManagedBlocker() {
            @Override
            public boolean block() throws InterruptedException {
                semaphore.acquire();
                return true;
            }

            @Override
            public boolean isReleasable() {
                // A true answer means the permit is already taken, so block must not acquire a
                // second one.
                return semaphore.tryAcquire();
            }
        });
    }

    /**
     * Puts the element into the queue, waiting for room if necessary.
     * @throws RuntimeException When the wait is interrupted; the interrupt flag is set again.
     */
    static <E> void safelyPut(final BlockingQueue<E> queue, final E element) {
        managedBlock(new ForkJoinPool.ManagedBlocker() {
            @Override
            public boolean block() throws InterruptedException {
                queue.put(element);
                return true;
            }

            @Override
            public boolean isReleasable() {
                // Likewise, true means the element is already queued, so it is never put twice.
                return queue.offer(element);
            }
        });
    }

    private static void managedBlock(final ForkJoinPool.ManagedBlocker blocker) {
        try {
            ForkJoinPool.managedBlock(blocker);
        } catch (InterruptedException e) {
            // Catching the exception cleared the flag; setting it again lets callers further up
            // still see the interrupt.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }
}
