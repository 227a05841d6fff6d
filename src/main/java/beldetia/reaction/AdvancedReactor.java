package beldetia.reaction;

import beldetia.reaction.util.SizeEstimate;
import beldetia.reaction.util.SizedIterator;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * A high-level class to allow iterating over multiple reactant inputs. Contains additional optimizations such as
 * combinatorial enumeration and input reactant filtering.
 * <p>
 *     Based on the implicit map index information this class is capable of distinguishing three different types of
 *     Reactant behaviour:
 *     <ul>
 *         <li>
 *             {@code fixed:} The Reactant doesn't participate in the reaction. It should be set to all
 *             products unmodified.
 *         </li>
 *         <li>
 *             {@code combinatorial:} All the molecules are needed from these Reactants in order to calculate
 *             the output. The Reactant may be matched multiple times in a single component.
 *         </li>
 *         <li>
 *             {@code sequential:} All the molecules from these Reactants are needed, but the Reactant cannot take
 *             more than one component of the reaction. As long as the reaction cannot match two atoms from different
 *             Reactants you may have multiple Reactants sequential simultaneously.
 *         </li>
 *     </ul>
 * </p>
 * <p>
 *     Note that if multiple Reactants are {@code sequential} simultaneously and both are needed for a certain
 *     component then it will be matched multiple times.
 * </p>
 */
public interface AdvancedReactor extends Iterable<AdvancedReactor.AdvancedReactorResult>, AutoCloseable {

    double DEFAULT_TOLERANCE = 1e-4;

    /**
     * Mode for exploring the reactant combinations
     */
    enum Mode {
        COMBINATORIAL,
        SEQUENTIAL;

        /**
         * These are the legacy MODE_SEQUENTIAL = 0 and MODE_COMBINATORIAL = 1 values. They differ
         * from ordinal(), where COMBINATORIAL is 0, so ordinal() cannot replace this mapping.
         */
        static Mode fromLegacyIntValue(final int intValue) {
            switch (intValue) {
                case ConcurrentReactorProcessor.MODE_SEQUENTIAL: return SEQUENTIAL;
                case ConcurrentReactorProcessor.MODE_COMBINATORIAL: return COMBINATORIAL;
                // Any value other than 0 or 1 is rejected.
                default: throw new IllegalArgumentException("Unknown int value: " + intValue);
            }
        }
    }

    /**
     * Result data structure returned from an {@link AdvancedReactor}
     */
    interface AdvancedReactorResult {

        /**
         * @return All the input reactants that are valid input for the {@link AdvancedReactor},
         *         preprocessed and standardized according to the {@link ReactorOptions} and
         *         {@link beldetia.standardizer.Standardizer}.
         */
        List<Molecule> reactants();

        /**
         * @return {@code true} if reactants failed any of the pre-processing steps such as matching or standardizing.
         */
        boolean isEmpty();

        /**
         * @return The products of the reaction for the {@link #reactants()}.
         */
        List<ProductSet> products();
    }

    /**
     * Data structure for a product set of a completed reaction.
     */
    interface ProductSet extends List<Molecule> {
    }

    /**
     * A lot shorter api than {@link AdvancedReactor#singleInput()} but does not allow using the extra functionality
     * of {@link AdvancedReactor}. It should be good enough for most purposes though.
     * @param reaction The reaction query
     * @param reactants Any reactants, if not matching to the reaction pattern of at least 1 component then ignored.
     * @return The reaction products and the states of the components for the first found reaction. If no reaction was
     *         found according to the query then {@link Optional#empty()} is returned.
     * @throws IllegalArgumentException When an atom map occurs for one reactant but it doesn't occur in any other reactant
     */
    static Optional<ProductSet> reactFirst(Molecule reaction, Molecule... reactants) throws ReactionException {
        // List.of throws a NullPointerException for a null array or a null molecule. A null
        // options value selects the defaults.
        return reactFirst(reaction, null, List.of(reactants));
    }

    /**
     * @param options Controls the process, does not affect the results. If null then default options are used.
     * @see #reactFirst(Molecule, Molecule...)
     */
    static Optional<ProductSet> reactFirst(Molecule reaction, ReactorOptions options, List<Molecule> reactants)
            throws ReactionException {
        // A new ReactorConfig is built for every call, so separate calls share no configuration.
        return SingleInputAdvancedReactor.reactFirst(reactants, new ReactorConfig(reaction, options));
    }

    /**
     * A lot shorter api than {@link AdvancedReactor#singleInput()} but does not allow using the extra functionality
     * of {@link AdvancedReactor}. It should be good enough for most purposes though.
     * @param reaction The reaction query
     * @param reactants Any reactants, if not matching to the reaction pattern of at least 1 component then ignored.
     * @return All reaction products for the given molecule, or empty array if the molecule does not match reaction
     *         components.
     * @throws IllegalArgumentException When an atom map occurs for one reactant but it doesn't occur in any other reactant
     */
    static List<ProductSet> reactAll(Molecule reaction, Molecule... reactants) throws ReactionException {
        // Same null rules as reactFirst: List.of rejects null molecules, and null options selects
        // the defaults.
        return reactAll(reaction, null, List.of(reactants));
    }

    /**
     * @param options Controls the process, does not affect the results. If null then default options are used.
     * @see #reactAll(Molecule, Molecule...)
     */
    static List<ProductSet> reactAll(Molecule reaction, ReactorOptions options, List<Molecule> reactants)
            throws ReactionException {
        // A new config is built for each call, as in reactFirst.
        return SingleInputAdvancedReactor.reactAll(reactants, new ReactorConfig(reaction, options));
    }

    /**
     * Configure an {@link AdvancedReactor} with a single input of unknown size.
     * @see AdvancedReactorBuilder.ForSingleInput
     */
    static AdvancedReactorBuilder.ForSingleInput singleInput() {
        return new AdvancedReactorBuilder.ForSingleInput();
    }

    /**
     * Configure an {@link AdvancedReactor} with multiple {@link SizedIterator}.
     * @see AdvancedReactor#parallel(Mode)
     */
    static AdvancedReactorBuilder.ForParallel combinatorial() {
        // Shortcut for parallel(Mode.COMBINATORIAL).
        return parallel(Mode.COMBINATORIAL);
    }

    /**
     * Configure an {@link AdvancedReactor} with multiple {@link SizedIterator} passing the correct enum value.
     * @param mode Either {@link Mode#COMBINATORIAL} or {@link Mode#SEQUENTIAL}
     * @see AdvancedReactorBuilder.ForParallel
     */
    static AdvancedReactorBuilder.ForParallel parallel(Mode mode) {
        return new AdvancedReactorBuilder.ForParallel(mode);
    }

    /**
     * @return An estimate for input set coverage.
     */
    SizeEstimate size();

    /**
     * Yield results of the parallel enumeration.
     */
    @Override
    SizedIterator<AdvancedReactorResult> iterator();

    @Override
    default Spliterator<AdvancedReactorResult> spliterator() {
        // Each call asks for a new iterator(). Reactors built on AbstractConcurrentAdvancedReactor
        // allow only one, so iterator(), spliterator(), stream() and toList() can be used only
        // once between them. The SizedIterator's size is not passed on.
        return Spliterators.spliteratorUnknownSize(this.iterator(), Spliterator.ORDERED);
    }

    /**
     * @see #iterator()
     */
    default Stream<AdvancedReactorResult> stream() {
        // Sequential stream: results arrive in iterator order on the caller's thread.
        return StreamSupport.stream(spliterator(), false);
    }

    /**
     * Convenience method to eagerly execute the calculation and immediately collect all the results into a List.
     * @see #iterator()
     */
    default List<AdvancedReactorResult> toList() {
        // Drains the single iterator. For concurrent reactors, reaching the end also closes the
        // reactor.
        final var result = new ArrayList<AdvancedReactorResult>();
        final var iterator = this.iterator();
        while (iterator.hasNext()) {
            result.add(iterator.next());
        }
        return result;
    }

    /**
     * @return Empty when no progress estimate is available. A {@code double} between
     *         decimals 0 and 1 are returned otherwise, estimating the state of calculation.
     */
    OptionalDouble estimateProgress();

    /**
     * Attempts to stop all actively executing tasks. If more than one reactant group is submitted then some tasks
     * may still complete.
     * @see java.util.concurrent.ExecutorService#shutdownNow()
     */
    void shutdownNow();

    /**
     * <p>
     *     Can be called after reactions either completed or timed out to block the calling thread until everything was
     *     finished.
     * </p>
     * @see #shutdownNow()
     * @see java.util.concurrent.ExecutorService#awaitTermination(long, TimeUnit)
     */
    boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException;

    /**
     * Stops the execution. Have to call this method if not used a finalizing method.
     */
    @Override
    void close(); // Redeclared without checked exceptions

}
