package beldetia.reaction.util;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AsyncCompositeTaskTest {

    private static List<Integer> range(final int count) {
        return IntStream.range(0, count).boxed().toList();
    }

    private static <T> List<T> drain(final AsyncCompositeTask<? extends AsyncCompositeTask.AsyncIterator<T>> task) {
        final List<T> result = new ArrayList<>();
        task.get().forEachRemaining(result::add);
        return result;
    }

    @Test
    void resultsComeBackInInputOrderFromThePoolAndFailingItemsAreSkipped() throws InterruptedException {
        final Set<Boolean> onPoolWorker = ConcurrentHashMap.newKeySet();
        final var task = AsyncCompositeTask.of(2, () -> AsyncCompositeTask.forkSubtasks(SizedIterator.of(range(50)), 10,
            null, (Integer i) -> {
                onPoolWorker.add(Thread.currentThread() instanceof ForkJoinWorkerThread);
                if (i == 7) {
                    throw new Exception("failing item");
                }
                return i * 2;
            }));

        final List<Integer> results = drain(task);

        assertEquals(range(50).stream().filter(i -> i != 7).map(i -> i * 2).toList(), results);
        assertEquals(Set.of(true), onPoolWorker);
        assertTrue(task.isDone());
        task.close();
        assertTrue(task.awaitTermination(10, TimeUnit.SECONDS));
    }

    @Test
    void aFailedReadInsideAGroupDoesNotEndTheInput() {
        final Iterator<Integer> numbers = range(50).iterator();
        final Iterator<Integer> failingOnce = new Iterator<>() {
            @Override
            public boolean hasNext() {
                return numbers.hasNext();
            }

            @Override
            public Integer next() {
                final Integer next = numbers.next();
                if (next == 5) {
                    throw new IllegalStateException("unreadable input");
                }
                return next;
            }
        };
        try (var task = AsyncCompositeTask.of(2, () -> AsyncCompositeTask.forkSubtasks(
                SizedIterator.withUnknownSize(failingOnce), 10, (Integer i) -> i))) {
            assertEquals(range(50).stream().filter(i -> i != 5).toList(), drain(task));
            assertEquals(50, task.get().processedCount());
        }
    }

    @Test
    void progressOfAKnownSizeReachesOneAndTheListenerHearsOfEveryItem() {
        final Set<Long> heard = ConcurrentHashMap.newKeySet();
        try (var task = AsyncCompositeTask.of(2, () -> AsyncCompositeTask.forkSubtasks(SizedIterator.of(range(30)), 10,
                (processed, size) -> heard.add(processed), (Integer i) -> i))) {
            drain(task);
            assertEquals(OptionalDouble.of(1.0), task.get().progress());
        }
        assertEquals(LongStream.rangeClosed(1, 30).boxed().collect(Collectors.toSet()), heard);
    }

    @Test
    void parallelismOneWithABoundedResultQueueFinishes() {
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            try (var task = AsyncCompositeTask.of(1, () ->
                    AsyncCompositeTask.forkSubtasks(SizedIterator.of(range(35)), 10, (Integer i) -> i))) {
                assertEquals(range(35), drain(task));
            }
        });
    }

    @Test
    void forkSubtasksOutsideACompositeTaskIsRejected() {
        assertThrows(IllegalStateException.class,
            () -> AsyncCompositeTask.forkSubtasks(SizedIterator.of(1, 2), (Integer i) -> i));
    }
}
