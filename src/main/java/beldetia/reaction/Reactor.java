/*
 * Public holder of a ReactorConfig; setReaction parses and checks the reaction at once, so a
 * one-sided atom map fails here rather than at reaction time.
 */
package beldetia.reaction;

import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

/**
 * A reactor configured once with its reaction and standardizer, to be handed to
 * {@link ConcurrentReactorProcessor#setReactor(Reactor)}.
 */
public class Reactor {

    /**
     * The ReactorConfig constructor replaces the null options with default ReactorOptions.
     */
    private final ReactorConfig config = new ReactorConfig(null);

    public Reactor() {}

    /**
     * @param reaction The reaction query
     * @throws IllegalArgumentException When an atom map occurs on only one side of the reaction
     */
    public void setReaction(final Molecule reaction) {
        this.config.setReaction(ImmutableReaction.of(reaction));
    }

    /**
     * @param standardizer Applied to every reactant before it is matched; null for none.
     */
    public void setStandardizer(final Standardizer standardizer) {
        this.config.setStandardizer(standardizer);
    }

    ReactorConfig config() {
        return this.config;
    }
}
