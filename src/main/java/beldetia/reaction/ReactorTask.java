/*
 * Turns one list of reactants into product sets. On the first react() each reactant is
 * standardized and matched to its template, and a reactant with no match ends the task at once.
 * Each step then builds the products of the current combination of one match per reactant and
 * advances the combination like an odometer whose last digit is the last reactant. Products come
 * from editing a container of reactant clones: differing bonds are removed or added, unmapped
 * reactant atoms dropped, product-only atoms created and implicit hydrogens balanced by the change
 * in bond order.
 */
package beldetia.reaction;

import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.AtomContainer;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reacts one set of reactants: each combination of one template match per reactant gives one product set, reactant
 * 0's matches outermost.
 */
class ReactorTask {

    private final List<Reactant> reactants;
    private final ReactorConfig config;
    /**
     * Filled on the first react, with one entry per reactant up to the first one that failed.
     */
    private final List<Reactant.ThreadsafeReactant> preprocessed = new ArrayList<>();
    /**
     * The match of each reactant in the next combination; null until the first {@link #react()}.
     */
    private int[] indices;
    /**
     * Set once a reactant fails or once every combination has been produced.
     */
    private boolean done;

    ReactorTask(final List<Reactant> reactants, final ReactorConfig config) {
        this.reactants = reactants;
        this.config = config;
    }

    /**
     * @return The standardized molecule and its template matches, or null when it doesn't match template
     *         {@code index}.
     */
    static Reactant.ThreadsafeReactant preprocessReactant(final int index, final Molecule molecule,
            final ReactorConfig config) {
        final Standardizer standardizer = config.getStandardizer();
        final Molecule standardized = standardizer != null ? standardizer.standardize(molecule) : molecule;
        // uniqueAtoms keeps one match per distinct atom set; entry t of a match is the molecule's
        // atom index for template atom t.
        final int[][] matches = config.getPatterns().get(index)
            .matchAll(standardized.getAtomContainer()).uniqueAtoms().toArray();
        // Zero matches gives the failure value null, which OnDemandReactant caches.
        return matches.length == 0 ? null : new Reactant.ThreadsafeReactant(standardized, List.of(matches));
    }

    /**
     * @return Every product set of the reactants.
     */
    static List<AdvancedReactor.ProductSet> reactAll(final List<Reactant> reactants, final ReactorConfig config)
            throws ReactionException {
        final ReactorTask task = new ReactorTask(reactants, config);
        final List<AdvancedReactor.ProductSet> result = new ArrayList<>();
        // react returns null only when no combination is left, so null ends the loop; skipped
        // combinations never appear.
        for (var products = task.react(); products != null; products = task.react()) {
            result.add(products);
        }
        return result;
    }

    /**
     * @return The standardized reactants with all their product sets; an empty result when a reactant fails
     *         preprocessing; null when the reactants give no product.
     */
    static AdvancedReactor.AdvancedReactorResult reactAllAndWrap(final List<Reactant> reactants,
            final ReactorConfig config) throws ReactionException {
        final List<Molecule> standardized = new ArrayList<>();
        for (final Reactant reactant : reactants) {
            final Reactant.ThreadsafeReactant preprocessed = reactant.preprocessed();
            // A failed reactant gives a result with no reactants and no products. Null means
            // something else: every reactant matched, but no combination gave a product.
            if (preprocessed == null) {
                return new AdvancedReactorResultImpl(List.of(), List.of());
            }
            standardized.add(preprocessed.molecule());
        }
        final List<AdvancedReactor.ProductSet> products = reactAll(reactants, config);
        return products.isEmpty() ? null : new AdvancedReactorResultImpl(standardized, products);
    }

    /**
     * @return The next product set, or null when there is none.
     */
    AdvancedReactor.ProductSet react() throws ReactionException {
        // Preprocessing runs on the first call only; the indices start at all zeros, which is the
        // first combination.
        if (this.indices == null) {
            this.indices = new int[this.reactants.size()];
            for (final Reactant reactant : this.reactants) {
                final Reactant.ThreadsafeReactant p = reactant.preprocessed();
                if (p == null) {
                    this.done = true;
                    // Skips the remaining reactants; done keeps the loop below from running with a
                    // short preprocessed list.
                    break;
                }
                this.preprocessed.add(p);
            }
        }
        while (!this.done) {
            final AdvancedReactor.ProductSet products = createProducts();
            // The combination advances before returning, so the next call starts at the following
            // one; a null product set just moves on to it.
            this.done = !nextCombination();
            if (products != null) {
                return products;
            }
        }
        return null;
    }

    private boolean nextCombination() {
        // Example with 2 and 3 matches: [0,2] becomes [1,0] because the last index wraps to 0 and
        // the first one rises; [1,2] wraps both and returns false.
        for (int i = this.indices.length - 1; i >= 0; i--) {
            if (++this.indices[i] < this.preprocessed.get(i).matches().size()) {
                return true;
            }
            this.indices[i] = 0;
        }
        return false;
    }

    /**
     * @return The product set of the current combination, or null when an atom would be left fewer than zero
     *         hydrogens.
     */
    private AdvancedReactor.ProductSet createProducts() {
        final ImmutableReaction reaction = this.config.getReaction();
        final IAtomContainer work = new AtomContainer();
        final Map<Integer, IAtom> mapped = new HashMap<>();
        final List<IAtom> unmapped = new ArrayList<>();
        // For each work atom: the bond orders lost minus the bond orders gained, added later to
        // its implicit hydrogen count.
        final Map<IAtom, Integer> hydrogenChange = new HashMap<>();
        // Bonds between mapped atoms that both sides of the reaction have alike are kept as they are.
        final Map<Set<Integer>, IBond> productBonds = new HashMap<>();
        for (final IAtomContainer template : reaction.productTemplates()) {
            for (final IBond bond : template.bonds()) {
                // A bond that touches an unmapped atom gets no key and so is never kept.
                final Set<Integer> pair = mapPair(bond);
                if (pair != null) {
                    productBonds.put(pair, bond);
                }
            }
        }
        final Set<Set<Integer>> keptBonds = new HashSet<>();

        for (int i = 0; i < this.preprocessed.size(); i++) {
            final IAtomContainer template = reaction.reactantTemplates().get(i);
            final int[] match = this.preprocessed.get(i).matches().get(this.indices[i]);
            // Reactant i's atoms start at this index in work; with acetic acid's 4 atoms first,
            // methylamine's N (match index 1) is work atom 5.
            final int offset = work.getAtomCount();
            work.add(ImmutableReaction.copyOf(this.preprocessed.get(i).molecule().getAtomContainer()));
            final IAtom[] atoms = new IAtom[match.length];
            for (int t = 0; t < match.length; t++) {
                atoms[t] = work.getAtom(offset + match[t]);
                final int map = template.getAtom(t).getMapIdx();
                if (map > 0) {
                    mapped.put(map, atoms[t]);
                } else {
                    unmapped.add(atoms[t]);
                }
            }
            for (final IBond bond : template.bonds()) {
                final Set<Integer> pair = mapPair(bond);
                final IBond productBond = productBonds.get(pair);
                // A bond is kept only when the product bond joins the same map numbers with the
                // same order and aromatic flag. A C=O on both sides is kept; a single bond that
                // becomes double is removed here and added again below.
                if (productBond != null && productBond.getOrder() == bond.getOrder() &&
                        productBond.isAromatic() == bond.isAromatic()) {
                    keptBonds.add(pair);
                    continue;
                }
                final IAtom begin = atoms[bond.getBegin().getIndex()];
                final IAtom end = atoms[bond.getEnd().getIndex()];
                // The order is read from the molecule's own bond, which removeBond returns; losing
                // a single bond adds 1 hydrogen to each end.
                final int order = work.removeBond(begin, end).getOrder().numeric();
                hydrogenChange.merge(begin, order, Integer::sum);
                hydrogenChange.merge(end, order, Integer::sum);
            }
        }
        // Removing an atom removes its bonds; what hangs only on it is left out of the products.
        unmapped.forEach(work::removeAtom);

        final List<IAtom> productAtoms = new ArrayList<>();
        for (final IAtomContainer template : reaction.productTemplates()) {
            final IAtom[] atoms = new IAtom[template.getAtomCount()];
            for (int t = 0; t < atoms.length; t++) {
                final IAtom templateAtom = template.getAtom(t);
                // Mapped atoms are the matched reactant atoms, present because
                // ImmutableReaction.of requires equal map sets; unmapped ones are new atoms with
                // the template's element and hydrogen count.
                atoms[t] = templateAtom.getMapIdx() > 0 ?
                    mapped.get(templateAtom.getMapIdx()) :
                    work.newAtom(templateAtom.getAtomicNumber(), templateAtom.getImplicitHydrogenCount());
                // Every product atom takes the product template's charge, mapped atoms included.
                atoms[t].setFormalCharge(templateAtom.getFormalCharge());
            }
            for (final IBond bond : template.bonds()) {
                if (keptBonds.contains(mapPair(bond))) {
                    continue;
                }
                final IAtom begin = atoms[bond.getBegin().getIndex()];
                final IAtom end = atoms[bond.getEnd().getIndex()];
                // Gaining a single bond costs each end 1 hydrogen, as the new C-N bond of an amide
                // does.
                work.newBond(begin, end, bond.getOrder()).setIsAromatic(bond.isAromatic());
                final int order = bond.getOrder().numeric();
                hydrogenChange.merge(begin, -order, Integer::sum);
                hydrogenChange.merge(end, -order, Integer::sum);
            }
            productAtoms.add(atoms[0]);
        }

        // Only mapped atoms are balanced; new atoms keep the template's hydrogens, and unmapped
        // atoms are already gone.
        for (final IAtom atom : mapped.values()) {
            final int hydrogens = atom.getImplicitHydrogenCount() + hydrogenChange.getOrDefault(atom, 0);
            if (hydrogens < 0) {
                // One negative count discards the whole combination; a tertiary amine N with 0
                // hydrogens that gains a bond would reach -1.
                return null;
            }
            atom.setImplicitHydrogenCount(hydrogens);
        }
        final List<Molecule> products = new ArrayList<>();
        // Leftover pieces, such as a methyl cut off along with an unmapped oxygen, hold no product
        // atom and are never returned.
        final var fragments = ConnectivityChecker.partitionIntoMolecules(work);
        for (final IAtom atom : productAtoms) {
            for (final IAtomContainer fragment : fragments.atomContainers()) {
                // Products follow product template order; two template atoms in one fragment add
                // that fragment twice.
                if (fragment.contains(atom)) {
                    products.add(new Molecule(fragment));
                }
            }
        }
        return new ProductSetImpl(products);
    }

    /**
     * @return The map numbers of the bond's atoms, or null unless both are mapped.
     */
    private static Set<Integer> mapPair(final IBond bond) {
        final int begin = bond.getBegin().getMapIdx();
        final int end = bond.getEnd().getMapIdx();
        // Set.of ignores direction, so a bond written A-B in one template and B-A in the other
        // gives the same key.
        return begin > 0 && end > 0 ? Set.of(begin, end) : null;
    }

    record AdvancedReactorResultImpl(List<Molecule> reactants, List<AdvancedReactor.ProductSet> products)
            implements AdvancedReactor.AdvancedReactorResult {

        @Override
        public boolean isEmpty() {
            return products.isEmpty();
        }
    }

    private static final class ProductSetImpl extends AbstractList<Molecule> implements AdvancedReactor.ProductSet {

        private final List<Molecule> products;

        private ProductSetImpl(final List<Molecule> products) {
            this.products = List.copyOf(products);
        }

        @Override
        public Molecule get(final int index) {
            return products.get(index);
        }

        @Override
        public int size() {
            return products.size();
        }
    }
}
