package beldetia.reaction.util;

import beldetia.common.util.AbstractIterator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Recursive task that can perform parallel subtasks. A single top-level task is run, but that can have any amount
 * of subtasks. The parallelism of the pool running them is configurable.
 *
 * <p> Subtasks of a task executed in an AsyncCompositeTask can be launched using the static method {@link #forkSubtasks}.
 *
 * <p> Parallelism can be limited by the amount of data produced by a task. The size of the task's queue of finished
 * results can be configured. It is the user's responsibility to handle the produced data in a timely manner; never close
 * a task just because it's done, as its subtasks might be running in other threads.
 *
 * <p> {@code forkSubtasks} gets its results lazily, and it automatically launches the subtasks in groups of 10*parallelism.
 * Up to 2 groups can be forked ahead; another group is allowed each time a group's worth of inputs has been processed,
 * so it's advised to limit the result queue size.
 */
public final class AsyncCompositeTask<T> implements AutoCloseable {
    private static final System.Logger logger = System.getLogger(AsyncCompositeTask.class.getName());
    /**
     * Factor used to determine how many parallel subtasks are executed.
     */
    static final int GROUP_SIZE_MULTIPLIER = 10;

    private final int parallelism;
    private final ForkJoinPool pool;
    private ForkJoinTask<T> task;
    private T result;

    /**
     * Initializes a new task with parallelism set to the number of CPUs.
     *
     * @param <T> A type
     * @param callable The task
     * @return The parallel task
     */
    public static <T> AsyncCompositeTask<T> of(Callable<T> callable) {
        return new AsyncCompositeTask<>(0, callable);
    }

    /**
     * Initializes a new task with given parallelism.
     *
     * @param <T> A type
     * @param parallelism Parallelism of the pool ({@code 0} means use all available processor)
     * @param callable The task
     * @return The parallel task
     */
    public static <T> AsyncCompositeTask<T> of(int parallelism, Callable<T> callable) {
        return new AsyncCompositeTask<>(parallelism, callable);
    }

    private AsyncCompositeTask(int parallelism, Callable<T> callable) {
        // Zero or a negative value falls back to the number of available processors.
        this.parallelism = parallelism > 0 ? parallelism : Runtime.getRuntime().availableProcessors();
        this.task = ForkJoinTask.adapt(callable);
        // The factory hands this instance to each worker so that forkSubtasks can find it from
        // inside the pool. The last argument enables FIFO scheduling for forked tasks that are
        // never joined.
        pool = new ForkJoinPool(this.parallelism, forkJoinPool -> new WorkerThread(this, forkJoinPool), null, true);
        // The top-level task starts running as soon as the object is constructed.
        pool.submit(task);
    }

    /**
     * Interface for listening to changes in progress.
     */
    @FunctionalInterface
    public interface ProgressListener {
        /**
         * Called when processing of a single input is completed.
         *
         * @param processed Number of processed inputs
         * @param size Total size
         */
        void onProgress(long processed, SizeEstimate.InexactSize size);
    }

    /**
     * Divides the given input into subtasks then computes the subtasks in parallel and iterates over them in a lazy way,
     * one-by-one. The result iterator can block if there are no results available yet.
     *
     * <p>For each input DO NOT call {@code join()} to wait for the computation, because this may lead to deadlocks.
     *
     * <p>This method uses an unbounded result queue.
     *
     * @param input The input
     * @param function Function which transforms input to output.
     * @param <T> Type of input
     * @param <R> Type of output
     * @return Result iterator
     */
    public static <T,R> AsyncIterator<R> forkSubtasks(Iterator<T> input, ThrowingFunction<T, R> function) {
        return forkSubtasks(SizedIterator.withUnknownSize(input), Integer.MAX_VALUE, null, function);
    }

    /**
     * See {@link #forkSubtasks(Iterator, ThrowingFunction)}.
     *
     * @param input The input
     * @param function Function which transforms input to output.
     * @param <T> Type of input
     * @param <R> Type of output
     * @return Result iterator
     */
    public static <T,R> AsyncIterator<R> forkSubtasks(SizedIterator<T> input, ThrowingFunction<T, R> function) {
        return forkSubtasks(input, Integer.MAX_VALUE, null, function);
    }

    /**
     * Like {@link #forkSubtasks(Iterator, ThrowingFunction)}, but limits the number of queued result groups to avoid
     * memory and other resource errors.
     *
     * @param input The input
     * @param resultQueueSizeMultiplier Divided by {@link #GROUP_SIZE_MULTIPLIER} to get the number of queued result groups
     *                                  ({@link Integer#MAX_VALUE} means unbounded)
     * @param function Function which transforms input to output.
     * @param <T> Type of input
     * @param <R> Type of output
     * @return Result iterator
     */
    public static <T,R> AsyncIterator<R> forkSubtasks(Iterator<T> input, int resultQueueSizeMultiplier, ThrowingFunction<T, R> function) {
        return forkSubtasks(SizedIterator.withUnknownSize(input), resultQueueSizeMultiplier, null, function);
    }

    /**
     * See {@link #forkSubtasks(Iterator, int, ThrowingFunction)}.
     *
     * @param input The input
     * @param resultQueueSizeMultiplier Divided by {@link #GROUP_SIZE_MULTIPLIER} to get the number of queued result groups
     * @param function Function which transforms input to output.
     * @param <T> Type of input
     * @param <R> Type of output
     * @return Result iterator
     */
    public static <T,R> AsyncIterator<R> forkSubtasks(SizedIterator<T> input, int resultQueueSizeMultiplier, ThrowingFunction<T, R> function) {
        return forkSubtasks(input, resultQueueSizeMultiplier, null, function);
    }

    /**
     * See {@link #forkSubtasks(Iterator, int, ThrowingFunction)}.
     *
     * @param input The input
     * @param resultQueueSizeMultiplier Divided by {@link #GROUP_SIZE_MULTIPLIER} to get the number of queued result groups
     * @param progressListener Will be called when processing every single input is completed
     * @param function Function which transforms input to output.
     * @param <T> Type of input
     * @param <R> Type of output
     * @return Result iterator
     */
    public static <T,R> AsyncIterator<R> forkSubtasks(SizedIterator<T> input, int resultQueueSizeMultiplier, ProgressListener progressListener, ThrowingFunction<T, R> function) {
        // Only callable from a worker of a composite task: the group size needs its parallelism,
        // and the reader and subtasks are forked into its pool.
        AsyncCompositeTask<?> task = WorkerThread.currentCompositeTask();
        if (task == null) {
            throw new IllegalStateException("This method must be called from a task running in an " + AsyncCompositeTask.class.getSimpleName());
        }
        // For example, a parallelism of 8 gives groups of 80 inputs.
        int groupSize = task.parallelism * GROUP_SIZE_MULTIPLIER;
        // Integer.MAX_VALUE stays as the unbounded marker. Otherwise the multiplier is divided by
        // 10 and rounded, with at least 1. For example, 25 gives 3 groups and 4 gives 1.
        int groupQueueSize = resultQueueSizeMultiplier == Integer.MAX_VALUE ?
                Integer.MAX_VALUE :
                Math.max(1, Math.round(resultQueueSizeMultiplier / (GROUP_SIZE_MULTIPLIER / 1f)));
        return new LazySubtaskIterator<>(input, groupSize, groupQueueSize, progressListener, function);
    }

    @FunctionalInterface
    public interface ThrowingFunction<T,R> {
        R apply(T input) throws Exception;
    }

    /**
     * Thread started by custom {@link ForkJoinWorkerThreadFactory}, allows for {@link AsyncCompositeTask} retrieval.
     */
    private static final class WorkerThread extends ForkJoinWorkerThread {
        final AsyncCompositeTask<?> compositeTask;

        WorkerThread(AsyncCompositeTask<?> compositeTask, ForkJoinPool pool) {
            super(pool);
            this.compositeTask = compositeTask;
        }

        /**
         * @return this thread's corresponding {@link AsyncCompositeTask} if this method is called from a {@link WorkerThread},
         * {@code null} otherwise.
         */
        static AsyncCompositeTask<?> currentCompositeTask() {
            Thread t = currentThread();
            return t instanceof WorkerThread ? ((WorkerThread) t).compositeTask : null;
        }
    }

    /**
     * Tells if the top-level task is done. Its subtasks might still be running, so this method is for indication
     * purposes only and should be handled with care.
     *
     * @return {@code true} if the task is done.
     */
    public boolean isDone() {
        // A null task means get() has already joined it.
        return task == null || task.isDone();
    }

    /**
     * Waits for and returns the result of the task.
     *
     * @return The result
     */
    public T get() {
        // The first call joins and caches the result. Later calls return the cache and make
        // isDone() true.
        if (task != null) {
            result = task.join();
            task = null;
        }
        return result;
    }

    /**
     * Tries to stop all actively executing tasks and halt the processing of waiting tasks.
     *
     * <p>Do not call on active composite tasks, even if {@link #isDone()} returns {@code true} as it might have subtasks running.
     */
    public void shutdownNow() {
        pool.shutdownNow();
    }

    /**
     * Blocks until all running tasks have completed execution after a shutdown
     * request, or the timeout occurs, or the current thread is interrupted,
     * whichever happens first.
     *
     * @param timeout the maximum time to wait
     * @param unit    the time unit of the timeout argument
     * @return {@code true} if all running tasks have completed execution. Also returns {@code true} if this pool has already shut down.
     */
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return pool.awaitTermination(timeout, unit);
    }

    /**
     * Signals the fork-join pool that there are no more tasks to complete.
     * Check {@link #isDone()} for completion state.
     */
    @Override
    public void close() {
        pool.shutdown();
    }

    public interface AsyncIterator<T> extends SizedIterator<T> {
        /**
         * @return the number processed items so far
         */
        long processedCount();

        /**
         * @return the progress of the iteration, calculated from {@link #processedCount()} and {@link #size()}
         */
        default OptionalDouble progress() {
            return size().ratioOf(this::processedCount);
        }
    }

    /**
     * Iterates lazily collecting subtask results.
     *
     */
    private static final class LazySubtaskIterator<T, R> extends AbstractIterator<R> implements AsyncIterator<R> {
        /**
         * This is a sentinel compared by identity and never iterated, which is why its computeNext
         * throws.
         */
        private static final Iterator<?> NO_MORE_GROUPS_MARKER = new AbstractIterator<>() {
            @Override
            protected Object computeNext() {
                throw new UnsupportedOperationException();
            }
        };

        private final int groupSize;
        private final ThrowingFunction<T, R> function;
        private final AtomicReference<SizeEstimate.InexactSize> size;
        private final AtomicLong processedCount = new AtomicLong();
        private final ProgressListener progressListener;
        private final Semaphore groupsToFork;
        private final BlockingQueue<Iterator<R>> groups;
        /**
         * Starting empty makes the first computeNext take a group from the queue.
         */
        private Iterator<R> currentGroup = Collections.emptyIterator();

        private LazySubtaskIterator(SizedIterator<T> input, int groupSize, int groupQueueSize, ProgressListener progressListener, ThrowingFunction<T, R> function) {
            this.groupSize = groupSize;
            this.function = Objects.requireNonNull(function);
            this.groups = groupQueueSize == Integer.MAX_VALUE ?
                    new LinkedBlockingQueue<>() :
                    new ArrayBlockingQueue<>(groupQueueSize);
            this.progressListener = progressListener;
            // This is the initial estimate only; the reader refreshes it after each group it
            // reads.
            this.size = new AtomicReference<>(input.size().toEstimated());
            // Permit two groups to be forked ahead
            this.groupsToFork = new Semaphore(2);
            // The reader is forked into the current pool and runs alongside the consumer of this
            // iterator.
            new InputReader(Objects.requireNonNull(input)).fork();
        }

        @Override
        public long processedCount() {
            return processedCount.get();
        }

        @Override
        public SizeEstimate.InexactSize size() {
            return size.get();
        }

        @Override
        protected R computeNext() {
            try {
                while (!currentGroup.hasNext()) {
                    // This blocks until the reader puts a group or the marker. The marker is put
                    // after the reader's last group.
                    Iterator<R> g = groups.take();
                    if (g == NO_MORE_GROUPS_MARKER) {
                        // The marker is dropped here so it is never iterated.
                        currentGroup = Collections.emptyIterator();
                        return endOfData();
                    }
                    currentGroup = g;
                }
                return currentGroup.next();
            } catch (InterruptedException e) {
                // computeNext cannot throw checked exceptions, so the interrupt is wrapped.
                throw new RuntimeException(e);
            }
        }

        private void inputProcessed() {
            long processedCount = this.processedCount.incrementAndGet();
            // Failed reads and finished subtasks both count here. With a group size of 80, a
            // permit is released at 80, 160, and so on. Together with the two initial permits,
            // this lets the reader run at most two groups ahead of processing.
            if (processedCount % groupSize == 0) {
                // A group's worth of inputs is processed, allow forking the next group
                groupsToFork.release();
            }
            if (progressListener != null) {
                // This can be called concurrently from several worker threads.
                progressListener.onProgress(processedCount, size.get());
            }
        }

        /**
         * Calls {@link ForkJoinTask#join()} on tasks lazily.
         */
        private static <T> Iterator<T> joinLazily(Collection<? extends ForkJoinTask<T>> input) {
            // Tasks are joined in fork order, so the results keep the input order.
            Queue<ForkJoinTask<T>> queue = new ArrayDeque<>(input);
            return new AbstractIterator<>() {
                @Override
                protected T computeNext() {
                    while (!queue.isEmpty()) {
                        try {
                            return queue.poll().join();
                        } catch (Exception e) {
                            // A failed subtask is logged and skipped, so there can be fewer
                            // results than inputs.
                            logger.log(System.Logger.Level.INFO, "Exception during evaluation of parallel task", e);
                        }
                    }
                    return endOfData();
                }
            };
        }

        private final class InputReader extends RecursiveAction {
            private final SizedIterator<T> input;

            private InputReader(SizedIterator<T> input) {
                this.input = input;
            }

            @Override
            protected void compute() {
                boolean exactSize = false;
                List<Subtask> tasks;
                do {
                    // A permit is needed before each group is read. This bounds how far reading
                    // runs ahead of processing.
                    ForkJoinPoolUtil.safelyAcquire(groupsToFork);
                    tasks = new ArrayList<>();
                    for (int i = 0 ; i < groupSize && input.hasNext() ; i++) {
                        try {
                            tasks.add(new Subtask(input.next()));
                        } catch (Exception e) {
                            logger.log(System.Logger.Level.INFO, "Exception while reading input", e);
                            // A failed read still counts as processed, so permit releases and
                            // progress keep advancing.
                            inputProcessed();
                        }
                    }
                    // The size is re-read after each group until it becomes exact; after that it
                    // no longer changes.
                    if (!exactSize) {
                        SizeEstimate s = input.size();
                        if (s instanceof SizeEstimate.InexactSize inexact) {
                            size.set(inexact);
                        } else {
                            exactSize = true;
                            size.set(s.toEstimated());
                        }
                    }
                    if (!tasks.isEmpty()) {
                        // All tasks in the group are forked before anything joins them. Joining is
                        // left to the consumer.
                        tasks.forEach(ForkJoinTask::fork);
                        // Iteration is lazy
                        Iterator<R> nextGroup = joinLazily(tasks);
                        // With a bounded queue this waits while groupQueueSize groups are still
                        // unconsumed.
                        ForkJoinPoolUtil.safelyPut(groups, nextGroup);
                    }
                } while (input.hasNext());
                @SuppressWarnings("unchecked")
                Iterator<R> noMoreGroups = (Iterator<R>) NO_MORE_GROUPS_MARKER;
                // The marker is always put after every group, which is what ends the consumer's
                // loop.
                ForkJoinPoolUtil.safelyPut(groups, noMoreGroups);
            }
        }

        private final class Subtask extends RecursiveTask<R> {
            private T input;

            private Subtask(T input) {
                this.input = input;
            }

            @Override
            protected R compute() {
                try {
                    return function.apply(input);
                } catch (RuntimeException e) {
                    // Unchecked exceptions propagate as they are; joinLazily logs them and skips
                    // the result.
                    throw e;
                } catch (Exception e) {
                    // Checked exceptions are wrapped and passed on unhandled
                    throw new RuntimeException(e);
                } finally {
                    // Free the input so that it can be GCd
                    input = null;
                    // This is in finally, so a failing subtask still counts toward progress and
                    // permit release.
                    inputProcessed();
                }
            }
        }
    }
}
