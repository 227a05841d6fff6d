package beldetia.reaction;

import beldetia.reaction.util.SizedIterator;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

import com.beldetia.common.annotations.PublicApi;
import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * <p>
 * Additional parameters:
 * <ul>
 * <li>workerThreadCount controls how many threads should process the given reactant source</li>
 * </ul>
 * </p>
 *
 * <p>
 * Supports giving reactants in two different ways:
 * <ol>
 *     <li>Array of iterators, where array index corresponds to the index of the reactant</li>
 *     <li>A reactant set enumeration returning one molecule for each reactant at a time</li>
 * </ol>
 * </p>
 *
 * <p>
 * Two enumeration modes are supported:
 * <ol>
 *     <li>
 *         Combinatorial: All the molecules are needed from these reactants in order to calculate the output.
 *         The reactant may be matched multiple times in a single component.
 *     </li>
 *     <li>
 *         Sequential: All the molecules from these MOLECULAR GROUPS are needed, but they cannot take more than one
 *         component of the reactions.
 *     </li>
 * </ol>
 * <br/>
 * Configuration parameters are usable only during initialization. Initialization can be skipped, in that case will be
 * done on the first {@link #react()} call.
 * </p>
 *
 * <p>
 * There are two different reaction methods:
 * <ol>
 *     <li>Can be used for dynamic processing of buffered data.</li>
 *     <li>Can be used for bulk processing of results.</li>
 * </ol>
 * </p>
 */
@PublicApi
public class ConcurrentReactorProcessor {

    /** Sequential enumeration mode. */
    public static final int MODE_SEQUENTIAL = 0;

    /** Combinatorial enumeration mode. */
    public static final int MODE_COMBINATORIAL = 1;

    private ReactorConfig config = null;
    private List<SizedIterator<Molecule>> reactantIterators = null;
    private AdvancedReactor.Mode mode = null;

    private AdvancedReactor advancedReactor = null;
    private Iterator<AdvancedReactor.AdvancedReactorResult> iterator = null;
    private Integer workerThreadCount = null;
    private AdvancedReactor.AdvancedReactorResult currentResult = null;
    private Queue<List<Molecule>> currentQueue = null;

    // ---------------------------------------------------------------------------------------------
    // Setter methods
    // ---------------------------------------------------------------------------------------------

    /**
     * Gets the required information about the given Reactor to perform the reaction.
     * Can be called only once.
     * @param reactor A preconfigured reactor instance to take the reaction definition and related settings from
     *                (eg. strict stereo checking)
     */
    public void setReactor(Reactor reactor) {
        // The reactor's config is cloned, so later changes to the Reactor do not reach this
        // processor. A thread count set earlier is applied now, so the two setters may be called
        // in either order.
        this.config = reactor.config().clone();
        if (this.workerThreadCount != null) {
            this.config.getOptions().setParallelism(this.workerThreadCount);
        }
    }

    /**
     * Sets the reactant feeds.
     * Can be called only once.
     * @param reactantIterators
     * @param mode Possible modes: {@link #MODE_COMBINATORIAL}, {@link #MODE_SEQUENTIAL}.
     */
    public void setReactantIterators(MoleculeIterator[] reactantIterators, int mode)
            throws ReactionException, IOException {
        // The wrapping is done now, but the molecules are only read once processing starts. Array
        // position is the reactant index.
        this.reactantIterators = Arrays.stream(reactantIterators)
            .map(SizedIterator::withUnknownSize)
            .toList();
        this.mode = AdvancedReactor.Mode.fromLegacyIntValue(mode);
    }

    /**
     * Sets the reactant feeds. Can be called only once. The caching parameters are ignored.
     * @param reactantIterators
     * @param mode This parameter controls the enumeration mode of the iterators.
     *             Possible modes: {@link #MODE_COMBINATORIAL}, {@link #MODE_SEQUENTIAL}.
     * @param cacheFormat ignored
     * @param reservedMemorySize ignored
     * @param ignoreError ignored
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public void setReactantIterators(MoleculeIterator[] reactantIterators, int mode, String cacheFormat,
            double reservedMemorySize, boolean ignoreError) throws ReactionException, IOException {
        this.setReactantIterators(reactantIterators, mode);
    }

    /**
     * Configures the reactants with reactant enumeration. Can be called only once.
     * @param e
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public void setReactantSetEnumerator(final ReactantSetEnumeration e) {
        // An empty enumeration yields zero reactants. The reactor constructor then checks that
        // against the reaction's reactant count.
        if (!e.hasNext()) {
            this.reactantIterators = List.of();
            this.mode = AdvancedReactor.Mode.SEQUENTIAL;
            return;
        }
        // The first array fixes the reactant count, and each column becomes one reactant's list.
        // Example: [a1,b1] and [a2,b2] give reactant 0 = [a1,a2] and reactant 1 = [b1,b2].
        final List<Stream.Builder<Molecule>> streamBuilders =
            Arrays.stream(e.next()).map(mol -> Stream.<Molecule>builder().add(mol)).toList();
        while (e.hasNext()) {
            final Molecule[] next = e.next();
            if (next.length != streamBuilders.size()) {
                throw new IllegalArgumentException("Different sized arrays returned by " +
                    ReactantSetEnumeration.class.getName());
            } else {
                for (int i = 0; i < next.length; i++) {
                    streamBuilders.get(i).add(next[i]);
                }
            }
        }
        // The whole enumeration is held in memory before any reaction runs.
        this.reactantIterators = streamBuilders.stream()
            .map(b -> b.build().collect(Collectors.toList()))
            .map(SizedIterator::of)
            .collect(Collectors.toList());

        this.mode = AdvancedReactor.Mode.SEQUENTIAL;
    }

    /**
     * This method may be called optionally to perform the initialization steps of the processor.
     * Configuration parameters are usable only during initialization.
     *
     * @throws ReactionException when some setting/parameter is missing.
     */
    public void initialize() throws ReactionException {
        // Repeated calls do nothing. The reactor copies the reactant list and clones the config,
        // so setters called after this point do not affect it.
        if (this.advancedReactor != null) {
            return;
        }
        if (this.config == null) {
            throw new ReactionException("Reactor is not set.");
        }
        if (this.reactantIterators == null) {
            throw new ReactionException("Reactant iterators are not set.");
        }
        this.advancedReactor =
            AdvancedReactorBuilder.createConcurrentReactor(this.reactantIterators, this.mode, this.config);
        // The reactor allows only one iterator, and this processor keeps it as the sole consumer.
        this.iterator = this.advancedReactor.iterator();
    }

    // ---------------------------------------------------------------------------------------------
    // Reaction methods - Thin wrapper around AdvancedReactor methods
    // ---------------------------------------------------------------------------------------------

    /**
     * Returns the next product set, calculating the next reaction when the product sets of the previous one were
     * all returned.
     *
     * @return products of the next reaction that is matching the reactant pattern, or null when there are no more
     * @throws ReactionException if initialization fails
     */
    public Molecule[] react() throws ReactionException {
        // Product sets of one result are handed out one per call. The next result is fetched only
        // when the queue is empty.
        if (this.currentQueue == null || this.currentQueue.isEmpty()) {
            readNextResult();
            if (this.currentResult == null) {
                return null;
            }
            this.currentQueue = new ArrayDeque<>(this.currentResult.products());
        }
        return this.currentQueue.remove().toArray(new Molecule[0]);
    }

    /**
     * Calculates the next reaction.
     * @return all product sets of the next reaction, or null when there are no more
     */
    public List<Molecule[]> reactNext() throws ReactionException {
        // readNextResult clears currentQueue, so any product sets still queued from react() are
        // dropped.
        readNextResult();
        if (currentResult == null) {
            return null;
        }
        return this.currentResult.products().stream()
            .map(p -> p.toArray(new Molecule[0]))
            .collect(Collectors.toList());
    }

    private void readNextResult() throws ReactionException {
        this.initialize();
        // Results that failed preprocessing are skipped. At the end the reactor is closed and
        // currentResult becomes null, which both react methods report as null.
        do {
            this.currentQueue = null;
            if (!this.iterator.hasNext()) {
                this.advancedReactor.close();
                this.currentResult = null;
                return;
            }
            this.currentResult = this.iterator.next();
            // Skip results whose reactants failed the preprocessing.
        } while (this.currentResult.isEmpty());
    }

    /**
     * In case of concurrent processor gets the reactant(s) of the reaction related to the last reaction result.
     *
     * @return the reactants related to the product
     */
    public Molecule[] getReactants() {
        // Refers to the last fetched result. Returns null before the first fetch and after the
        // end.
        return this.currentResult == null ? null : this.currentResult.reactants().toArray(new Molecule[0]);
    }

    /**
     * Sets the number of the threads used to process the reactant source.
     * To use full capacity of the processor it should be equal to the number of available threads.
     *
     * @param workerThreadCount
     */
    public void setWorkerThreadCount(int workerThreadCount) {
        // The value is also stored, so that a later setReactor applies it. After initialize() it
        // no longer affects the running reactor.
        this.workerThreadCount = workerThreadCount;
        if (this.config != null) {
            this.config.getOptions().setParallelism(workerThreadCount);
        }
    }

    public double getProgress() {
        // Returns -1 before initialization or when no estimate exists; otherwise a value between 0
        // and 1.
        return this.advancedReactor != null ? this.advancedReactor.estimateProgress().orElse(-1d) : -1;
    }

    /**
     * Stops the processing and waits for the running tasks to finish.
     * @param joinTimeout in milliseconds.
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     */
    public void cleanup(final long joinTimeout) throws InterruptedException, ExecutionException, TimeoutException {
        if (this.advancedReactor != null) {
            this.advancedReactor.shutdownNow();
            // Returns once the timeout passes whether or not all tasks finished; the boolean
            // result is not checked.
            this.advancedReactor.awaitTermination(joinTimeout, TimeUnit.MILLISECONDS);
        }
    }

}
