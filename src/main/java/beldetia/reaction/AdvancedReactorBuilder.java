package beldetia.reaction;

import beldetia.reaction.util.SizedIterator;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Builder class for {@link AdvancedReactor}.
 */
public abstract sealed class AdvancedReactorBuilder<S extends AdvancedReactorBuilder<S>>
        permits AdvancedReactorBuilder.ForSingleInput, AdvancedReactorBuilder.ForParallel {

    /**
     * These stay null unless set; buildConfig hands options to ReactorConfig as is.
     */
    private ReactorOptions options = null;
    private ImmutableReaction reaction = null;
    private Standardizer standardizer = null;
    private String licenseEnvironment = null;
    /**
     * Together with the sealed permits, this restricts subclasses to ForSingleInput and
     * ForParallel.
     */
    private AdvancedReactorBuilder() {}

    /**
     * @param rxmol The query
     * @see AdvancedReactor#reactAll(Molecule, ReactorOptions, List)
     */
    public final S reaction(final Molecule rxmol) {
        this.reaction = ImmutableReaction.of(rxmol);
        return self();
    }

    /**
     * @param reaction A parsed reaction query.
     * @see AdvancedReactor#reactAll(Molecule, ReactorOptions, List)
     */
    public final S reaction(final ImmutableReaction reaction) {
        this.reaction = reaction;
        return self();
    }

    /**
     * @param options Controls the process, does not affect the results. Must not be null.
     * @see AdvancedReactor#reactFirst(Molecule, ReactorOptions, List)
     */
    public final S options(final ReactorOptions options) {
        // Unlike the other setters, options rejects null.
        this.options = Objects.requireNonNull(options);
        return self();
    }

    /**
     * @param standardizer Same role as Reactor.setStandardizer this is just
     *                     a shortcut to allow to set it in one go with other Reactor configuration settings (above).
     * @see AdvancedReactor#reactFirst(Molecule, ReactorOptions, List)
     */
    public final S standardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
        return self();
    }

    /**
     * @param licenseEnvironment Applies a given environment for license check. If null then no environment is set.
     * @see AdvancedReactor#reactFirst(Molecule, ReactorOptions, List)
     */
    public final S licenseEnvironment(final String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
        return self();
    }

    /**
     * @return A fully configured instance of {@link AdvancedReactor}
     * @throws ReactionException If some invalid argument.
     */
    public abstract AdvancedReactor start() throws ReactionException;

    /**
     * Builds a new config on every call, so each start() or convenience call gets its own. The
     * reaction is the only required setting.
     */
    final ReactorConfig buildConfig() throws ReactionException {
        if (this.reaction == null) {
            throw new ReactionException("Reaction is not set");
        }
        final ReactorConfig config = new ReactorConfig(options);
        config.setReaction(this.reaction);
        config.setStandardizer(this.standardizer);
        // Without an explicit environment, the config keeps whatever ReactorConfig sets by
        // default.
        if (this.licenseEnvironment != null) {
            config.setLicenseEnvironment(this.licenseEnvironment);
        }
        return config;
    }

    abstract S self();

    /**
     * Also used by ConcurrentReactorProcessor. A null mode makes the switch throw a
     * NullPointerException.
     */
    static AdvancedReactor createConcurrentReactor(
        final List<? extends SizedIterator<Molecule>> reactantIterators,
        final AdvancedReactor.Mode mode, final ReactorConfig config
    ) throws ReactionException {

        return switch (mode) {
            case COMBINATORIAL -> new CombinatorialAdvancedReactor(reactantIterators, config);
            case SEQUENTIAL -> new SequentialAdvancedReactor(reactantIterators, config);
        };
    }

    public static final class ForSingleInput extends AdvancedReactorBuilder<ForSingleInput> {

        private List<Molecule> reactants = null;

        ForSingleInput() {}

        /**
         * @param reactants Any list of molecules. It is filtered according to the reaction pattern and also to
         *                  {@link #standardizer(Standardizer)} if it was enabled. The list is copied.
         */
        public ForSingleInput reactants(final List<Molecule> reactants) {
            // Takes a snapshot. A null list or a null molecule throws a NullPointerException.
            this.reactants = List.copyOf(reactants);
            return this;
        }

        /**
         * @see #reactants(List)
         */
        public ForSingleInput reactants(final Molecule... reactants) {
            return reactants(Arrays.asList(reactants));
        }

        @Override
        public AdvancedReactor start() throws ReactionException {
            final ReactorConfig config = buildConfig();
            return new SingleInputAdvancedReactor(reactants, config);
        }

        /**
         * Convenience method to immediately start, execute and collect the components from the Reactor for the first
         * occurrence of a reaction.
         * @see AdvancedReactor#reactFirst(Molecule, Molecule...)
         */
        public Optional<AdvancedReactor.ProductSet> reactFirst() throws ReactionException {
            return SingleInputAdvancedReactor.reactFirst(this.reactants, buildConfig());
        }

        /**
         * Convenience method to immediately start and execute the Reactor. Is immediately closed after collecting all the
         * data.
         * @see AdvancedReactor#reactAll(Molecule, Molecule...)
         */
        public List<AdvancedReactor.ProductSet> reactAll() throws ReactionException {
            return SingleInputAdvancedReactor.reactAll(this.reactants, buildConfig());
        }

        @Override
        ForSingleInput self() {
            return this;
        }
    }

    /**
     * Builder-class parameterizing the parallel enumeration.
     */
    public static final class ForParallel extends AdvancedReactorBuilder<ForParallel> {

        private final AdvancedReactor.Mode mode;
        /**
         * start() passes this list directly. The reactor copies the list but not the iterators, so
         * a second start() reads the same, possibly consumed, iterators.
         */
        private final List<SizedIterator<Molecule>> reactants = new ArrayList<>();

        ForParallel(final AdvancedReactor.Mode mode) {
            this.mode = mode;
        }

        @SafeVarargs
        public final ForParallel reactants(final SizedIterator<Molecule>... reactants) {
            return reactants(Arrays.asList(reactants));
        }

        public ForParallel reactants(final List<? extends SizedIterator<Molecule>> reactants) {
            Objects.requireNonNull(reactants);
            reactants.forEach(Objects::requireNonNull);
            // Replaces any earlier entries, including indexed ones, instead of appending.
            this.reactants.clear();
            this.reactants.addAll(reactants);
            return this;
        }

        public ForParallel reactants(final int index, final SizedIterator<Molecule> molecules) {
            // Ensure that the list can accept an entry at the given index, pad if necessary.
            if (this.reactants.size() <= index) {
                // Example: size 1 and index 3 add 3 nulls, giving size 4, and then slot 3 is set.
                // Slots left null are rejected by the reactor constructor with their index.
                this.reactants.addAll(Collections.nCopies(index + 1 - this.reactants.size(), null));
            }
            this.reactants.set(index, Objects.requireNonNull(molecules));
            return this;
        }

        public ForParallel reactants(final int index, final List<Molecule> molecules) {
            return reactants(index, SizedIterator.of(molecules));
        }

        public ForParallel reactants(final int index, final Molecule... molecules) {
            return reactants(index, SizedIterator.of(molecules));
        }

        @Override
        public AdvancedReactor start() throws ReactionException {
            return createConcurrentReactor(this.reactants, this.mode, this.buildConfig());
        }

        /**
         * Convenience method to immediately start, execute and collect the results from {@link AdvancedReactor}.
         */
        public List<AdvancedReactor.AdvancedReactorResult> reactAll() throws ReactionException {
            // try-with-resources closes the reactor even when collecting fails.
            try (final AdvancedReactor reactor = start()) {
                return reactor.toList();
            }
        }

        @Override
        ForParallel self() {
            return this;
        }
    }

}
