package beldetia.reaction;

import beldetia.reaction.util.SizeEstimate;
import beldetia.reaction.util.SizedIterator;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.OptionalDouble;
import java.util.concurrent.TimeUnit;

import static beldetia.reaction.AdvancedReactorTest.AMIDE;
import static beldetia.reaction.AdvancedReactorTest.mol;
import static beldetia.reaction.AdvancedReactorTest.smiles;
import static beldetia.reaction.AdvancedReactorTest.strings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConcurrentReactorTest {

    private static final String[] ACIDS = {"CC(=O)O", "OC(=O)c1ccccc1"};

    private static List<Molecule> mols(final String... smiles) {
        return Arrays.stream(smiles).map(AdvancedReactorTest::mol).toList();
    }

    private static AdvancedReactor start(final AdvancedReactor.Mode mode, final String[]... reactants)
            throws ReactionException {
        final ReactorOptions options = new ReactorOptions();
        options.setParallelism(1);
        final ReactorConfig config = new UnlicensedTestConfig(options);
        config.setReaction(ImmutableReaction.of(AMIDE));
        return AdvancedReactorBuilder.createConcurrentReactor(
            Arrays.stream(reactants).map(r -> SizedIterator.of(mols(r))).toList(), mode, config);
    }

    private static MoleculeIterator feed(final String... smiles) {
        final Iterator<Molecule> molecules = mols(smiles).iterator();
        return new MoleculeIterator() {
            @Override
            public boolean hasNext() {
                return molecules.hasNext();
            }

            @Override
            public Molecule next() {
                return molecules.next();
            }
        };
    }

    private static ReactantSetEnumeration enumeration(final Molecule[]... reactantSets) {
        final Iterator<Molecule[]> sets = List.of(reactantSets).iterator();
        return new ReactantSetEnumeration() {
            @Override
            public boolean hasNext() {
                return sets.hasNext();
            }

            @Override
            public Molecule[] next() {
                return sets.next();
            }
        };
    }

    /**
     * Takes the reactor's reaction and standardizer into a config whose licence check does nothing.
     */
    private static final class UnlicensedTestReactor extends Reactor {
        @Override
        ReactorConfig config() {
            final ReactorConfig config = new UnlicensedTestConfig(new ReactorOptions());
            config.setReaction(super.config().getReaction());
            config.setStandardizer(super.config().getStandardizer());
            return config;
        }
    }

    private static ConcurrentReactorProcessor processor() {
        final Reactor reactor = new UnlicensedTestReactor();
        reactor.setReaction(AMIDE);
        reactor.setStandardizer(new Standardizer("neutralize"));
        final ConcurrentReactorProcessor processor = new ConcurrentReactorProcessor();
        processor.setReactor(reactor);
        return processor;
    }

    @Test
    void combinatorialEnumerationGivesOneResultPerMatchingCombination() throws Exception {
        final AdvancedReactor reactor = start(AdvancedReactor.Mode.COMBINATORIAL, ACIDS, new String[] {"CN", "CCN", "CCO"});
        final List<AdvancedReactor.AdvancedReactorResult> results = reactor.toList();

        assertEquals(List.of(
                List.of(List.of(smiles("CNC(C)=O"))), List.of(List.of(smiles("CCNC(C)=O"))),
                List.of(List.of(smiles("CNC(=O)c1ccccc1"))), List.of(List.of(smiles("CCNC(=O)c1ccccc1")))),
            results.stream().map(r -> strings(r.products())).toList());
        assertEquals(List.of(smiles("OC(=O)c1ccccc1"), smiles("CCN")),
            results.get(3).reactants().stream().map(Molecule::toString).toList());
        assertEquals(new SizeEstimate.EstimatedSize(4), reactor.size());
        assertEquals(OptionalDouble.of(1.0), reactor.estimateProgress());
        assertThrows(IllegalStateException.class, reactor::iterator);
        reactor.shutdownNow();
        assertTrue(reactor.awaitTermination(10, TimeUnit.SECONDS));
    }

    @Test
    void sequentialEnumerationStepsThroughEveryReactantAtOnce() throws ReactionException {
        final AdvancedReactor reactor = start(AdvancedReactor.Mode.SEQUENTIAL, ACIDS, new String[] {"CN", "CCO", "CCN"});
        final List<AdvancedReactor.AdvancedReactorResult> results = reactor.stream().toList();

        assertEquals(3, results.size());
        assertEquals(List.of(List.of(smiles("CNC(C)=O"))), strings(results.get(0).products()));
        assertTrue(results.get(1).isEmpty());
        assertEquals(List.of(List.of(smiles("CCNC(=O)c1ccccc1"))), strings(results.get(2).products()));
        reactor.close();
    }

    @Test
    void theProcessorHandsOneProductSetPerCall() throws Exception {
        final ConcurrentReactorProcessor processor = processor();
        processor.setReactantIterators(new MoleculeIterator[] {feed(ACIDS), feed("C[NH3+]", "CCO", "CCN")},
            ConcurrentReactorProcessor.MODE_COMBINATORIAL);
        processor.setWorkerThreadCount(1);
        assertEquals(-1, processor.getProgress());

        final List<String> seen = new ArrayList<>();
        for (Molecule[] products = processor.react(); products != null; products = processor.react()) {
            seen.add(products[0] + " from " + processor.getReactants()[1]);
        }
        final String methylamine = " from " + smiles("CN");
        final String ethylamine = " from " + smiles("CCN");
        assertEquals(List.of(smiles("CNC(C)=O") + methylamine, smiles("CCNC(C)=O") + ethylamine,
            smiles("CNC(=O)c1ccccc1") + methylamine, smiles("CCNC(=O)c1ccccc1") + ethylamine), seen);
        assertEquals(1.0, processor.getProgress());
        processor.cleanup(1000);
    }

    @Test
    void reactNextSkipsEmptyResultsAndAnEnumerationGivesTheSameAsSequentialIterators() throws Exception {
        final ConcurrentReactorProcessor fromIterators = processor();
        fromIterators.setReactantIterators(new MoleculeIterator[] {feed(ACIDS), feed("CN", "CCO")},
            ConcurrentReactorProcessor.MODE_SEQUENTIAL);
        final ConcurrentReactorProcessor fromEnumeration = processor();
        fromEnumeration.setReactantSetEnumerator(enumeration(new Molecule[] {mol("CC(=O)O"), mol("CN")},
            new Molecule[] {mol("OC(=O)c1ccccc1"), mol("CCO")}));

        for (ConcurrentReactorProcessor processor : List.of(fromIterators, fromEnumeration)) {
            assertEquals(List.of(List.of(smiles("CNC(C)=O"))),
                strings(processor.reactNext().stream().map(Arrays::asList).toList()));
            assertNull(processor.reactNext());
        }
    }

    @Test
    void processorSettingErrorsAreReported() {
        final ConcurrentReactorProcessor noReactor = new ConcurrentReactorProcessor();
        assertEquals("Reactor is not set.", assertThrows(ReactionException.class, noReactor::initialize).getMessage());
        assertEquals("Reactant iterators are not set.",
            assertThrows(ReactionException.class, processor()::initialize).getMessage());
        assertThrows(IllegalArgumentException.class,
            () -> processor().setReactantIterators(new MoleculeIterator[] {feed(ACIDS), feed("CN")}, 2));
        assertThrows(IllegalArgumentException.class, () -> processor().setReactantSetEnumerator(
            enumeration(new Molecule[] {mol("CC(=O)O"), mol("CN")}, new Molecule[] {mol("CC(=O)O")})));
    }

    @Test
    void theParallelBuilderEndsInTheLicenceRefusal() {
        assertTrue(assertThrows(ReactionException.class, () -> AdvancedReactor.combinatorial().reaction(AMIDE)
            .reactants(0, mol("CC(=O)O")).reactants(1, mol("CN")).reactAll()).getMessage().startsWith("No license found"));
    }
}
