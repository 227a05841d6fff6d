package beldetia.reaction;

import beldetia.reaction.util.AsyncCompositeTask;
import beldetia.reaction.util.SizedIterator;
import beldetia.struc.Molecule;

import java.util.Collection;
import java.util.List;

/**
 * {@link AbstractConcurrentAdvancedReactor} that advances every reactant to its next alternative at the same time.
 */
class SequentialAdvancedReactor extends AbstractConcurrentAdvancedReactor {
    SequentialAdvancedReactor(List<? extends SizedIterator<Molecule>> reactants, ReactorConfig config) throws ReactionException {
        super(reactants, config);
    }

    @Override
    AsyncCompositeTask.AsyncIterator<AdvancedReactorResult> launch(List<SizedIterator<Molecule>> reactantIterators) {
        List<ReactantAlternatives<Molecule>> reactants = reactantIterators.stream()
                .map(ReactantAlternatives::new)
                .toList();
        // One step advances every reactant at once, so the step count is the largest alternative
        // count. For example, reactants with 3 and 5 alternatives give 5 steps. With no reactants
        // the count is 0.
        int inputCount = reactants.stream().mapToInt(Collection::size).max().orElse(0);
        return AsyncCompositeTask.forkSubtasks(
                new SequentialReactantSetIterator(reactants, inputCount),
                getThreadLocalConfig().getOptions().getResultQueueSizeMultiplier(),
                this::react);
    }

    /**
     * Task wrapper for executing a {@link ReactorTask} using the given reactant set.
     * The task will try to perform all available reactions.
     *
     * @return Represents the products of the reaction along with the reactants used.
     * @throws ReactionException if the reaction fails.
     */
    private AdvancedReactor.AdvancedReactorResult react(List<Molecule> reactantList) throws ReactionException {
        // react runs on pool worker threads, so the config is fetched on each call through
        // getThreadLocalConfig.
        ReactorConfig config = getThreadLocalConfig();
        List<Reactant> reactants = Reactant.OnDemandReactant.wrapAll(reactantList, config);
        return ReactorTask.reactAllAndWrap(reactants, config);
    }

    /**
     * Reactant set iterator that moves each reactant to its next alternative in every step.
     */
    private static final class SequentialReactantSetIterator extends AbstractReactantSetIterator<Molecule> {

        SequentialReactantSetIterator(List<ReactantAlternatives<Molecule>> reactants, long inputCount) {
            super(reactants, inputCount);
        }

        @Override
        boolean tryAdvanceReactants() {
            boolean anyUpdated = false;
            for (int i = 0, count = reactantCount(); i < count ; i++) {
                // The non-short-circuit |= still advances the later reactants after an earlier one
                // reports an update.
                anyUpdated |= useNextAlternative(i, false);
            }
            return anyUpdated;
        }
    }
}
