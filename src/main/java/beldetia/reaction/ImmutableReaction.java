/*
 * Reads a reaction's reactant and product templates once, as clones of the reaction's containers,
 * and refuses the reaction unless both sides use the same set of positive atom map numbers. The
 * lists keep the reaction's order, so reactant template i belongs to reactant i. ReactorConfig
 * builds its match patterns from the reactant templates. ReactorTask rebuilds products from both
 * lists and relies on every product map number having a reactant atom.
 */
package beldetia.reaction;

import beldetia.struc.Molecule;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IReaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A reaction read once into its reactant templates and product templates, in their order in the reaction. It never
 * changes afterwards.
 */
public final class ImmutableReaction {

    private final List<IAtomContainer> reactantTemplates;
    private final List<IAtomContainer> productTemplates;

    private ImmutableReaction(final List<IAtomContainer> reactantTemplates, final List<IAtomContainer> productTemplates) {
        this.reactantTemplates = reactantTemplates;
        this.productTemplates = productTemplates;
    }

    /**
     * @param reaction A reaction with atom maps
     * @throws IllegalArgumentException When the molecule holds no reaction, or when an atom map stands on only one
     *                                  side of the reaction.
     */
    public static ImmutableReaction of(final Molecule reaction) {
        final IReaction cdkReaction = reaction.getReaction();
        if (cdkReaction == null) {
            throw new IllegalArgumentException("Not a reaction: " + reaction);
        }
        final List<IAtomContainer> reactants = copyOf(cdkReaction.getReactants());
        final List<IAtomContainer> products = copyOf(cdkReaction.getProducts());
        final Set<Integer> reactantMaps = maps(reactants);
        final Set<Integer> productMaps = maps(products);
        // The sets compare map numbers only, so a number used twice on one side still passes;
        // reactant maps {1,2,3} against product maps {1,2} fail.
        if (!reactantMaps.equals(productMaps)) {
            throw new IllegalArgumentException("Atom map on one side of the reaction only. Reactant maps=" +
                reactantMaps + ", product maps=" + productMaps);
        }
        return new ImmutableReaction(reactants, products);
    }

    List<IAtomContainer> reactantTemplates() {
        return reactantTemplates;
    }

    List<IAtomContainer> productTemplates() {
        return productTemplates;
    }

    /**
     * Package-visible so that ReactorTask can take a working clone of each reactant; the checked
     * CloneNotSupportedException becomes an unchecked IllegalStateException.
     */
    static IAtomContainer copyOf(final IAtomContainer container) {
        try {
            return container.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<IAtomContainer> copyOf(final IAtomContainerSet containers) {
        final List<IAtomContainer> result = new ArrayList<>();
        for (final IAtomContainer container : containers.atomContainers()) {
            result.add(copyOf(container));
        }
        // An unmodifiable list, so callers of the accessors cannot add or remove templates.
        return List.copyOf(result);
    }

    private static Set<Integer> maps(final List<IAtomContainer> templates) {
        final Set<Integer> result = new TreeSet<>();
        for (final IAtomContainer template : templates) {
            for (final IAtom atom : template.atoms()) {
                // Map number 0 marks an unmapped atom, and such an atom never enters the set.
                if (atom.getMapIdx() > 0) {
                    result.add(atom.getMapIdx());
                }
            }
        }
        return result;
    }
}
