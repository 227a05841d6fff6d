package beldetia.reaction;

import beldetia.common.util.AbstractIterator;
import beldetia.reaction.util.AsyncCompositeTask;
import beldetia.reaction.util.SizeEstimate;
import beldetia.reaction.util.SizedIterator;
import beldetia.struc.Molecule;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.TimeUnit;
import java.util.stream.StreamSupport;

/**
 * Internal class managing the common logic of Reactors supporting concurrency in hiding parts of the application.
 */
abstract class AbstractConcurrentAdvancedReactor implements AdvancedReactor {

    /**
     * Must be closable in order to safely stop concurrent operations.
     */
    private final AsyncCompositeTask<AsyncCompositeTask.AsyncIterator<AdvancedReactorResult>> mainTask;
    /**
     * Each thread that calls getThreadLocalConfig() gets its own threadsafeClone of one cached
     * copy, created on that thread's first call.
     */
    private final ThreadLocal<ReactorConfig> threadLocalConfig;
    /**
     * Set by the first iterator() call, so any later call throws instead of handing out a second
     * iterator over the same main task.
     */
    private boolean iteratorCreated;

    AbstractConcurrentAdvancedReactor(final List<? extends SizedIterator<Molecule>> reactants, final ReactorConfig config)
            throws ReactionException {

        // Verify that the iterator array is valid and freeze it. Defensive copying is required here since otherwise the
        // fields of the Builder instance which gets shared with multiple AdvancedReactors would be shared as well.
        config.checkLicense();
        // Nulls are checked first because List.copyOf below would reject them with a
        // NullPointerException that carries no index.
        for (int i=0; i<reactants.size(); i++) {
            if (reactants.get(i) == null) {
                throw new ReactionException("Reactant iterator is null. Index=" + i);
            }
        }
        // The list size must equal the reaction's reactant count; unused positions cannot be left
        // out.
        if (reactants.size() != config.getReactantCount()) {
            throw new ReactionException("Wrong number of reactants. Expected=" + config.getReactantCount() +
                ", actual=" + reactants.size());
        }
        final List<SizedIterator<Molecule>> copyOfReactants = List.copyOf(reactants);

        // Clone the config, then give each thread its own threadsafe copy of it
        final ReactorConfig copyOfConfig = config.clone();
        // Caching runs before the ThreadLocal is created, so every per-thread clone is taken from
        // the cached state.
        copyOfConfig.ensureDataIsCached();
        // withInitial is lazy: a thread gets its clone only when it first calls
        // getThreadLocalConfig().
        this.threadLocalConfig = ThreadLocal.withInitial(copyOfConfig::threadsafeClone);

        // The task captures the frozen copy of the reactants. launch is handed over as a supplier
        // rather than called here.
        this.mainTask = AsyncCompositeTask.of(config.getOptions().getParallelism(), () -> launch(copyOfReactants));

    }

    /**
     * Produces the asynchronous results for the frozen reactant list. A null element means nothing
     * is published for that input, and iterator() skips it.
     */
    abstract AsyncCompositeTask.AsyncIterator<AdvancedReactorResult> launch(final List<SizedIterator<Molecule>> reactantIterators);

    /**
     * The returned config belongs to the calling thread and must not be passed to other threads.
     */
    final ReactorConfig getThreadLocalConfig() {
        return this.threadLocalConfig.get();
    }

    /**
     * Can be called only once per reactor. Null results are filtered out, and reading to the end
     * closes the reactor.
     */
    @Override
    public final SizedIterator<AdvancedReactorResult> iterator() {
        if (this.iteratorCreated) {
            throw new IllegalStateException("Iterator already created.");
        } else {
            this.iteratorCreated = true;
        }
        // Hide iterator and close logic behind a parameterless iterator.
        final var iterator = this.mainTask.get();
        class Impl extends AbstractIterator<AdvancedReactorResult> implements SizedIterator<AdvancedReactorResult> {
            @Override
            public SizeEstimate size() {
                return iterator.size();
            }
            @Override
            protected AdvancedReactorResult computeNext() {
                while (iterator.hasNext()) {
                    final var result = iterator.next();
                    // Null means that task don't want to publish any results
                    if (result != null) {
                        return result;
                    }
                }
                // Closing on exhaustion releases the task even if the caller never calls close().
                AbstractConcurrentAdvancedReactor.this.close();
                return endOfData();
            }
        }
        return new Impl();

    }

    @Override
    public final OptionalDouble estimateProgress() {
        // mainTask.get() is used only once isDone() is true; until then no estimate is given.
        return this.mainTask.isDone() ? this.mainTask.get().progress() : OptionalDouble.empty();
    }

    @Override
    public SizeEstimate size() {
        // Size stays unknown until the main task is done.
        return this.mainTask.isDone() ? this.mainTask.get().size() : SizeEstimate.UnknownSize.UNKNOWN;
    }

    @Override
    public final void shutdownNow() {
        this.mainTask.shutdownNow();
    }

    @Override
    public final boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return this.mainTask.awaitTermination(timeout, unit);
    }

    @Override
    public void close() {
        this.mainTask.close();
    }

    /**
     * Generic source of reactant sets used as input to reactor subtasks. Respects the following rules:
     * <ol>
     *     <li>Must fetch the first set of reactants, so if the reactant iterators are empty, or if one of them is empty
     *     then {@code hasNext()} should be immediately false.</li>
     *     <li>When calling {@code next()} the currently available reactant set should be returned in a new list.</li>
     *     <li>After the reactant set is returned, fetch or calculate the next one. If all combinations are produced
     *     then {@code hasNext} should be {@code false} here.</li>
     * </ol>
     */
    abstract static class AbstractReactantSetIterator<T> implements SizedIterator<List<T>> {

        /**
         * Stores all reactant alternatives of all reactants.
         * Number of lists here means the number of reactants
         */
        private final List<ReactantAlternatives<T>> reactants;
        /**
         * Taken from the caller's inputCount, not counted from the alternatives.
         */
        private final SizeEstimate size;
        /**
         * Maintains the current state of the iteration
         */
        private boolean hasNext;
        /**
         * Contains the current element
         */
        private final List<T> next;
        /**
         * Contains a current index for each reactant.
         * Size of this array means the number of reactants
         */
        private final int[] indices;

        /**
         * @param reactants All reactants with their enumerations.
         */
        AbstractReactantSetIterator(List<ReactantAlternatives<T>> reactants, long inputCount) {
            // The immutable copy means later changes to the caller's list cannot alter the
            // iteration. A null element throws here.
            reactants = List.copyOf(reactants);
            this.reactants = reactants;
            // With no reactants, or any reactant with no alternatives, there are no combinations.
            // indices and next stay null, so reactantCount() and next() must not be called.
            if (reactants.isEmpty() || reactants.stream().anyMatch(Collection::isEmpty)) {
                this.hasNext = false;
                this.indices = null;
                this.next = null;
            } else {
                this.hasNext = true;
                // All indices start at 0, matching the first alternative of each reactant put into
                // next.
                this.indices = new int[reactants.size()];
                this.next = new ArrayList<>(reactants.size());
                for (var r : reactants) {
                    this.next.add(r.get(0));
                }
            }
            this.size = new SizeEstimate.ExactSize(inputCount);
        }

        @Override
        public boolean hasNext() {
            return this.hasNext;
        }

        @Override
        public List<T> next() {
            // A copy is returned, so advancing afterwards does not change lists already handed
            // out.
            final var result = new ArrayList<>(this.next);
            // The iterator advances eagerly after the copy is made, so hasNext() already knows
            // whether another set exists.
            this.hasNext = tryAdvanceReactants();
            return result;
        }

        @Override
        public SizeEstimate size() {
            return this.size;
        }

        /**
         * @return The number of reactants in the iteration
         */
        final int reactantCount() {
            // Valid only when every reactant had at least one alternative; otherwise indices is
            // null.
            return this.indices.length;
        }

        /**
         * Updates this iterator for the following {@code next()} call.
         * @return {@code true} when the reactant set is ready to be provided. Otherwise, no more elements will be
         *         computed so {@code hasNext()} should be {@code false}.
         */
        abstract boolean tryAdvanceReactants();

        /**
         * Apply the next alternative for a single reactant.
         * May be called in a loop to simulate dependent digit incrementation.
         * @param reactant Zero based index of the reactant
         * @param circularMode When false then returns {@code false} immediately when the last alternative was reached.
         *                     This indicates that this specific reactant cannot be incremented anymore. When true then
         *                     returns {@code false} after alternative index is cycled back to the first one, indicating
         *                     that caller should increment a different reactant to produce any missing result.
         * @return {@code true} when no carry is originated from the dependent incrementation, meaning that further
         *         incrementations are NOT required to produce all combinations.
         */
        final boolean useNextAlternative(final int reactant, final boolean circularMode) {
            // Example with 3 alternatives at index 2: newIndex 3 equals size. In circular mode the
            // index resets to 0 and the method returns false (a carry). In non-circular mode it
            // returns false and leaves index and next unchanged.
            final ReactantAlternatives<T> alternatives = this.reactants.get(reactant);
            int newIndex = this.indices[reactant] + 1;
            final boolean reachedTheEnd = newIndex == alternatives.size();
            if (reachedTheEnd) {
                if (!circularMode) {
                    // Since we cannot advance this digit the iteration is done.
                    return false;
                }
                // Reset the index to prepare for the next combination
                newIndex = 0;
            }
            this.indices[reactant] = newIndex;
            // next is kept in step with indices so that next() can copy it directly.
            this.next.set(reactant, alternatives.get(newIndex));
            return !reachedTheEnd;
        }
    }

    /**
     * Stores an enumeration of molecule alternatives for a particular reactant.
     * Used by reactant set iterators to control and store the enumeration process.
     * Synchronization logic is externalized.
     */
    protected static final class ReactantAlternatives<T> extends AbstractList<T> {

        private final Object[] values;

        /**
         * The whole iterator is drained here, in order, with nulls dropped. Indices are therefore
         * positions among the non-null elements: [a, null, b] gives size 2 and get(1) == b.
         */
        ReactantAlternatives(final Iterator<T> iterator) {
            final var spliterator = Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED);
            this.values = StreamSupport.stream(spliterator, false)
                .filter(Objects::nonNull) // Skip missing elements
                .toArray();
        }

        @SuppressWarnings("unchecked") // We have to cast since generic array creation is not allowed.
        @Override
        public T get(int index) {
            // values only ever come from the Iterator<T> given to the constructor.
            return (T)values[index];
        }

        @Override
        public int size() {
            return values.length;
        }
    }
}
