/*
 * Defines how each reactant of a combination reaches its preprocessed form. OnDemandReactant wraps
 * one input molecule with its index. On the first call to preprocessed() it runs
 * ReactorTask.preprocessReactant and caches the outcome, null included. ThreadsafeReactant holds
 * that outcome, and createReactant hands it out again as a Reactant whose preprocessed() returns
 * it directly.
 */
package beldetia.reaction;

import beldetia.struc.Molecule;

import java.util.List;
import java.util.stream.IntStream;

/**
 * A reactant of one reaction. Preprocessing is the config's standardizer, if it has one, then matching the molecule
 * against the reactant template of its index.
 */
interface Reactant {

    /**
     * @return The preprocessed reactant, or null when the reactant failed preprocessing.
     */
    ThreadsafeReactant preprocessed() throws ReactionException;

    /**
     * A reactant that is preprocessed on its first use.
     */
    final class OnDemandReactant implements Reactant {

        private final int index;
        private final Molecule molecule;
        private final ReactorConfig config;
        /**
         * Kept apart from the cached value because null is a real outcome, meaning no template
         * match; without the flag a failed reactant would be preprocessed again on every call.
         */
        private boolean isPreprocessed;
        private ThreadsafeReactant preprocessed;

        private OnDemandReactant(final int index, final Molecule molecule, final ReactorConfig config) {
            this.index = index;
            this.molecule = molecule;
            this.config = config;
        }

        /**
         * @return One reactant per position of the list.
         */
        static List<Reactant> wrapAll(final List<Molecule> molecules, final ReactorConfig config) {
            // Index i ties molecules.get(i) to reactant template i.
            return IntStream.range(0, molecules.size())
                .<Reactant>mapToObj(i -> new OnDemandReactant(i, molecules.get(i), config))
                .toList();
        }

        @Override
        public ThreadsafeReactant preprocessed() throws ReactionException {
            if (!this.isPreprocessed) {
                this.preprocessed = ReactorTask.preprocessReactant(this.index, this.molecule, this.config);
                this.isPreprocessed = true;
            }
            return this.preprocessed;
        }
    }

    /**
     * A reactant preprocessed once: the standardized molecule and each distinct match of its reactant template, as
     * the molecule's atom index of each template atom. Read-only, so every combination it takes part in shares it.
     */
    record ThreadsafeReactant(Molecule molecule, List<int[]> matches) {

        /**
         * @return A reactant of its own for one combination.
         */
        Reactant createReactant() {
            // Every reactant created here returns this same instance and never preprocesses again.
            return () -> this;
        }
    }
}
