/*
 * Runs the whole reaction synchronously in the constructor and exposes at most one
 * AdvancedReactorResult through a one-shot iterator. reactFirst and reactAll both validate input
 * with checkInput, wrap the molecules as on-demand reactants and delegate to ReactorTask. Because
 * the work has finished before construction returns, progress, shutdown and termination report
 * completion at once.
 */
package beldetia.reaction;

import beldetia.reaction.util.SizeEstimate;
import beldetia.reaction.util.SizedIterator;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.concurrent.TimeUnit;

/**
 * Used when there is only one input for an advanced reaction. Does not use {@link ForkJoinPool}.
 *
 */
class SingleInputAdvancedReactor implements AdvancedReactor {
    /**
     * Not final because iterator() clears it after handing it out.
     */
    private SizedIterator<AdvancedReactorResult> iterator;
    private final SizeEstimate size;

    SingleInputAdvancedReactor(List<Molecule> originalReactants, ReactorConfig config) throws ReactionException {
        List<ProductSet> products = reactAll(originalReactants, config);
        // An empty product list yields no result, so the iterator is empty; otherwise one result
        // pairs the original reactants with every product set.
        ReactorTask.AdvancedReactorResultImpl result = products.isEmpty() ? null :
                new ReactorTask.AdvancedReactorResultImpl(originalReactants, products);
        this.iterator = result != null ?
                SizedIterator.of(result) :
                SizedIterator.of();
        // Matches the iterator contents exactly: 1 result or 0.
        this.size = new SizeEstimate.ExactSize(result != null ? 1 : 0);
    }

    /**
     * Performs the reaction and returns the first product set the reactor was able to assemble.
     */
    static Optional<ProductSet> reactFirst(List<Molecule> originalReactants, ReactorConfig config) throws ReactionException {
        checkInput(originalReactants, config);
        ReactorTask task = new ReactorTask(Reactant.OnDemandReactant.wrapAll(originalReactants, config), config);
        // A null from react() becomes an empty Optional.
        return Optional.ofNullable(task.react());
    }

    /**
     * Performs the reaction and returns all product sets produced by the reactor.
     */
    static List<ProductSet> reactAll(List<Molecule> originalReactants, ReactorConfig config) throws ReactionException {
        checkInput(originalReactants, config);
        return ReactorTask.reactAll(Reactant.OnDemandReactant.wrapAll(originalReactants, config), config);
    }

    private static void checkInput(List<Molecule> originalReactants, ReactorConfig config) throws ReactionException {
        // The configuration check runs before any input check, so its failure takes precedence.
        config.checkLicense();

        if (originalReactants == null) {
            throw new ReactionException("Reactants are not set");
        }
        // Reports the first null index, e.g. [a, null, b] gives Index=1; since the count check
        // follows, a null element is reported even when the count is also wrong.
        for (int i = 0 ; i < originalReactants.size() ; i++) {
            if (originalReactants.get(i) == null) {
                throw new ReactionException("Reactant is null. Index=" + i);
            }
        }
        if (originalReactants.size() != config.getReactantCount()) {
            throw new ReactionException("Wrong number of reactants."
                    + " Expected=" + config.getReactantCount()
                    + ", actual=" + originalReactants.size());
        }
    }

    @Override
    public OptionalDouble estimateProgress() {
        // All work was done in the constructor, so progress is complete.
        return OptionalDouble.of(1);
    }

    @Override
    public SizeEstimate size() {
        return size;
    }

    @Override
    public SizedIterator<AdvancedReactorResult> iterator() {
        // The iterator can be requested only once
        if (iterator == null) {
            throw new IllegalStateException("Iterator already created.");
        }
        SizedIterator<AdvancedReactorResult> it = iterator;
        // Clearing the field makes a second call throw instead of sharing a consumed iterator.
        iterator = null;
        return it;
    }

    @Override
    public void shutdownNow() {
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) {
        // Nothing runs in the background, so there is nothing to wait for.
        return true;
    }

    @Override
    public void close() {
    }
}
