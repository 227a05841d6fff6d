package beldetia.standardizer;

import beldetia.struc.Molecule;

import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;

import java.util.List;

/**
 * Stand-in for the standardizer of the maker's structure toolkit, which cannot be had here. Knows two actions:
 * {@code neutralize}, a charged atom that can take or give a hydrogen becomes neutral, and {@code keeplargest}, only
 * the largest fragment is kept.
 */
public final class Standardizer {

    private static final String NEUTRALIZE = "neutralize";
    private static final String KEEP_LARGEST = "keeplargest";

    private final List<String> actions;

    /**
     * @param actions Actions separated by {@code ..}, applied in order.
     * @throws IllegalArgumentException When an action is unknown.
     */
    public Standardizer(final String actions) {
        this.actions = List.of(actions.split("\\.\\."));
        for (final String action : this.actions) {
            if (!action.equals(NEUTRALIZE) && !action.equals(KEEP_LARGEST)) {
                throw new IllegalArgumentException("Unknown standardizer action: " + action);
            }
        }
    }

    /**
     * @return The standardized copy of the molecule; the molecule itself is left as it was.
     */
    public Molecule standardize(final Molecule molecule) {
        IAtomContainer container;
        try {
            container = molecule.getAtomContainer().clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        for (final String action : actions) {
            if (action.equals(NEUTRALIZE)) {
                for (final IAtom atom : container.atoms()) {
                    neutralize(atom);
                }
            } else {
                IAtomContainer largest = null;
                for (final IAtomContainer fragment : ConnectivityChecker.partitionIntoMolecules(container).atomContainers()) {
                    if (largest == null || fragment.getAtomCount() > largest.getAtomCount()) {
                        largest = fragment;
                    }
                }
                container = largest;
            }
        }
        return new Molecule(container);
    }

    /**
     * A positive atom gives a hydrogen as long as it has one, a negative atom takes one.
     */
    private static void neutralize(final IAtom atom) {
        final int charge = atom.getFormalCharge();
        final int hydrogens = atom.getImplicitHydrogenCount();
        final int change = charge > 0 ? -Math.min(charge, hydrogens) : -charge;
        atom.setFormalCharge(charge + change);
        atom.setImplicitHydrogenCount(hydrogens + change);
    }
}
