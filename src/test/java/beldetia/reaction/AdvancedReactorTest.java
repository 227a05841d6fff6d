/*
 * Tests the reactor through small SMILES cases: product sets for each combination of template
 * matches, the single input reactor's result, standardizing, input errors and the licence refusal.
 * It also covers ReactorTask's rules for hydrogens, charges, unmapped atoms and aromatic bonds.
 * Expected products pass through smiles() so that both sides of an assertion are written the same
 * way.
 */
package beldetia.reaction;

import beldetia.reaction.util.SizeEstimate;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdvancedReactorTest {

    /**
     * C:1 trades its bond to the unmapped OH for one to N:3, a net hydrogen change of 0, while N:3
     * loses one hydrogen.
     */
    static final Molecule AMIDE = Molecule.fromSmiles("[C:1](=[O:2])[OH].[N:3]>>[C:1](=[O:2])[N:3]");
    static final Molecule ACID = Molecule.fromSmiles("CC(=O)O");

    static Molecule mol(final String smiles) {
        return Molecule.fromSmiles(smiles);
    }

    /**
     * Round-trips SMILES through Molecule so that an expected string is written the same way as
     * the results.
     */
    static String smiles(final String smiles) {
        return mol(smiles).toString();
    }

    static List<List<String>> strings(final List<? extends List<Molecule>> productSets) {
        return productSets.stream().map(set -> set.stream().map(Molecule::toString).toList()).toList();
    }

    /**
     * Reacts one molecule per SMILES string, in reactant order.
     */
    private static List<List<String>> reactAll(final Molecule reaction, final String... reactants)
            throws ReactionException {
        return strings(SingleInputAdvancedReactor.reactAll(
            Arrays.stream(reactants).map(AdvancedReactorTest::mol).toList(), new UnlicensedTestConfig(reaction)));
    }

    @Test
    void reactFirstAndReactAllGiveTheProductSets() throws ReactionException {
        final ReactorConfig config = new UnlicensedTestConfig(AMIDE);
        final Optional<AdvancedReactor.ProductSet> first =
            SingleInputAdvancedReactor.reactFirst(List.of(ACID, mol("NCCN")), config);
        assertEquals(List.of(smiles("CC(=O)NCCN")), strings(List.of(first.orElseThrow())).get(0));
        // NCCN has two nitrogens, each a match of [N:3], so two combinations give the same
        // product.
        assertEquals(List.of(List.of(smiles("CC(=O)NCCN")), List.of(smiles("CC(=O)NCCN"))),
            strings(SingleInputAdvancedReactor.reactAll(List.of(ACID, mol("NCCN")), config)));

        // Ethanol has no nitrogen, so the second reactant matches no template and nothing is
        // produced.
        assertEquals(Optional.empty(), SingleInputAdvancedReactor.reactFirst(List.of(ACID, mol("CCO")), config));
        assertEquals(List.of(), SingleInputAdvancedReactor.reactAll(List.of(ACID, mol("CCO")), config));
    }

    @Test
    void singleInputReactorHoldsOneResultWithEveryProductSet() throws ReactionException {
        final ReactorConfig config = new UnlicensedTestConfig(AMIDE);
        final AdvancedReactor reactor = new SingleInputAdvancedReactor(List.of(ACID, mol("CN")), config);
        // The single input set gives an exact size of 1.
        assertEquals(new SizeEstimate.ExactSize(1), reactor.size());
        assertEquals(OptionalDouble.of(1), reactor.estimateProgress());
        final List<AdvancedReactor.AdvancedReactorResult> results = reactor.toList();
        assertEquals(1, results.size());
        assertEquals(List.of(ACID.toString(), smiles("CN")),
            results.get(0).reactants().stream().map(Molecule::toString).toList());
        assertEquals(List.of(List.of(smiles("CNC(C)=O"))), strings(results.get(0).products()));
        assertThrows(IllegalStateException.class, reactor::iterator);

        final AdvancedReactor nothing = new SingleInputAdvancedReactor(List.of(ACID, mol("CCO")), config);
        // Ethanol matches no template, and the size is then 0.
        assertEquals(new SizeEstimate.ExactSize(0), nothing.size());
        assertFalse(nothing.iterator().hasNext());
    }

    @Test
    void theStandardizerPreparesTheReactants() throws ReactionException {
        final ReactorConfig config = new UnlicensedTestConfig(AMIDE);
        final List<Molecule> reactants = List.of(mol("CC(=O)O"), mol("C[NH3+]"));
        // The template N has charge 0 and charges are compared, so C[NH3+] matches nothing.
        assertEquals(List.of(), SingleInputAdvancedReactor.reactAll(reactants, config));
        // The test expects the neutralizing standardizer to make the amine match.
        config.setStandardizer(new Standardizer("neutralize"));
        assertEquals(List.of(List.of(smiles("CNC(C)=O"))), strings(SingleInputAdvancedReactor.reactAll(reactants, config)));
    }

    @Test
    void inputErrorsAreReported() {
        final ReactorConfig config = new UnlicensedTestConfig(AMIDE);
        assertEquals("Reaction is not set", assertThrows(ReactionException.class,
            () -> AdvancedReactor.singleInput().reactants(ACID, mol("CN")).start()).getMessage());
        assertEquals("Reactants are not set", assertThrows(ReactionException.class,
            () -> SingleInputAdvancedReactor.reactAll(null, config)).getMessage());
        assertEquals("Reactant is null. Index=1", assertThrows(ReactionException.class,
            () -> SingleInputAdvancedReactor.reactAll(Arrays.asList(ACID, null), config)).getMessage());
        assertEquals("Wrong number of reactants. Expected=2, actual=1", assertThrows(ReactionException.class,
            () -> SingleInputAdvancedReactor.reactFirst(List.of(ACID), config)).getMessage());
        // Map 3 appears only among the reactants, because the product's N is unmapped;
        // ImmutableReaction.of refuses this case.
        assertThrows(IllegalArgumentException.class,
            () -> AdvancedReactor.reactAll(mol("[C:1](=O)O.[N:3]>>[C:1](=O)N"), ACID, mol("CN")));
        assertThrows(IllegalArgumentException.class, () -> AdvancedReactor.singleInput().reaction(ACID));
    }

    @Test
    void everyPublicReactionCallIsRefusedWithoutALicence() {
        final ReactionException e = assertThrows(ReactionException.class,
            () -> AdvancedReactor.reactAll(AMIDE, ACID, mol("CN")));
        // This is the same prefix that ReactorConfig.checkLicense puts in its message.
        assertTrue(e.getMessage().startsWith("No license found"), e.getMessage());
    }

    @Test
    void eachCombinationOfTemplateMatchesGivesOneProductSetReactantZeroOutermost() throws ReactionException {
        // Two acid groups times two nitrogens give four product sets; the amine's two matches vary
        // fastest, because nextCombination advances the last reactant first.
        assertEquals(List.of(
                List.of(smiles("CC(CC(O)=O)C(=O)N(C)CCN")), List.of(smiles("CC(CC(O)=O)C(=O)NCCNC")),
                List.of(smiles("CC(CC(=O)N(C)CCN)C(O)=O")), List.of(smiles("CC(CC(=O)NCCNC)C(O)=O"))),
            reactAll(AMIDE, "OC(=O)C(C)CC(=O)O", "CNCCN"));
    }

    @Test
    void hydrogensFollowTheChangeOfBondOrders() throws ReactionException {
        // The nitrogen of a tertiary amine has no hydrogen to give for the new bond.
        assertEquals(List.of(), reactAll(AMIDE, "CC(=O)O", "CN(C)C"));
        // A lost bond gives a hydrogen back; each product is the fragment that holds its template.
        assertEquals(List.of(List.of(smiles("CC(=O)O"), smiles("CC"))),
            reactAll(mol("[C:1](=[O:2])[O:3][C:4]>>[C:1](=[O:2])[O:3].[C:4]"), "CC(=O)OCC"));
    }

    @Test
    void unmappedAtomsAreRemovedOrAddedAndMappedAtomsTakeTheProductCharge() throws ReactionException {
        // The ester's oxygen is matched without a map: it goes, with the methyl that hangs only on it.
        assertEquals(List.of(List.of(smiles("CNC(C)=O"))), reactAll(AMIDE, "CC(=O)OC", "CN"));
        // The unmapped [O-] is a new atom with the template's charge and hydrogens, taking the
        // place of the unmapped OH.
        assertEquals(List.of(List.of(smiles("CC(=O)[O-]"))),
            reactAll(mol("[C:1](=[O:2])[OH]>>[C:1](=[O:2])[O-]"), "CC(=O)O"));
        // The mapped N keeps its 2 hydrogens because no bond changes, and it takes charge +1 from
        // the product template.
        assertEquals(List.of(List.of(smiles("C[NH2+]"))), reactAll(mol("[N:1]>>[N+:1]"), "CN"));
    }

    @Test
    void anAromaticBondMatchesAnyAromaticBondAndEachDistinctSetOfMatchedAtomsCountsOnce() throws ReactionException {
        final List<String> phenol = List.of(smiles("Oc1ccccc1"));
        // Two ortho atoms, whatever their bond orders: two sets of atoms.
        assertEquals(List.of(phenol, phenol), reactAll(mol("Cl[c:1][c:2]>>O[c:1][c:2]"), "Clc1ccccc1"));
        // The ring matches twice, mirrored, on one set of atoms.
        assertEquals(List.of(phenol), reactAll(
            mol("Cl[c:1]1[c:2][c:3][c:4][c:5][c:6]1>>O[c:1]1[c:2][c:3][c:4][c:5][c:6]1"), "Clc1ccccc1"));
    }
}
