package beldetia.reaction;

import beldetia.reaction.util.AsyncCompositeTask;
import beldetia.reaction.util.SizedIterator;
import beldetia.struc.Molecule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

class CombinatorialAdvancedReactor extends AbstractConcurrentAdvancedReactor {

    CombinatorialAdvancedReactor(List<? extends SizedIterator<Molecule>> reactants, ReactorConfig config)
            throws ReactionException {
        super(reactants, config);
    }

    @Override
    AsyncCompositeTask.AsyncIterator<AdvancedReactorResult> launch(List<SizedIterator<Molecule>> reactantIterators) {
        // Every reactant's iterator is fully preprocessed and stored before any combination is
        // formed.
        final List<ReactantAlternatives<Reactant.ThreadsafeReactant>> reactants =
            preprocessReactant(new ArrayDeque<>(reactantIterators));
        // Number of all combinations; overflow is not checked.
        final long inputCount = reactants.stream().mapToLong(List::size).reduce(1L, (a, b) -> a * b);
        return AsyncCompositeTask.forkSubtasks(new CombinatorialReactantSetIterator(reactants, inputCount),
            getThreadLocalConfig().getOptions().getResultQueueSizeMultiplier(),
            this::react);
    }

    private List<ReactantAlternatives<Reactant.ThreadsafeReactant>> preprocessReactant(
            final Queue<SizedIterator<Molecule>> iterators) {
        final var result = new ArrayList<ReactantAlternatives<Reactant.ThreadsafeReactant>>();
        // Queue order gives the reactant index: the i-th removed iterator is reactant i.
        for (int i = 0; !iterators.isEmpty(); i++) {
            result.add(preprocessReactant(i, iterators.remove()));
        }
        return result;
    }

    private ReactantAlternatives<Reactant.ThreadsafeReactant> preprocessReactant(int index, SizedIterator<Molecule> iterator) {
        return new ReactantAlternatives<>(AsyncCompositeTask.forkSubtasks(iterator, Integer.MAX_VALUE,
            mol -> preprocessReactant(index, mol)));
    }

    private Reactant.ThreadsafeReactant preprocessReactant(int index, Molecule reactant) throws ReactionException {
        return ReactorTask.preprocessReactant(index, reactant, getThreadLocalConfig());
    }

    private AdvancedReactorResult react(final List<Reactant.ThreadsafeReactant> reactantList) throws ReactionException {
        // One preprocessed alternative takes part in many combinations, so each combination
        // creates its own Reactant objects.
        final List<Reactant> reactants = reactantList.stream().map(Reactant.ThreadsafeReactant::createReactant).toList();
        return ReactorTask.reactAllAndWrap(reactants, getThreadLocalConfig());
    }

    private static final class CombinatorialReactantSetIterator extends
            AbstractReactantSetIterator<Reactant.ThreadsafeReactant> {
        CombinatorialReactantSetIterator(final List<ReactantAlternatives<Reactant.ThreadsafeReactant>> reactants,
                long inputCount) {
            super(reactants, inputCount);
        }

        @Override
        boolean tryAdvanceReactants() {
            // Want to increment here, as if simulating incrementation of digits of a number. If carry is produced then
            // the next digit is incremented.
            for (int i = reactantCount() - 1; i >= 0; i--) {
                if (useNextAlternative(i, true)) {
                    return true;
                }
            }
            // Every digit wrapped around, so all combinations have been produced.
            return false;
        }
    }
}
