/*
 * Source of reactant sets, asked hasNext before each next; every set holds one molecule per
 * reactant, in reactant order.
 */
package beldetia.reaction;

import beldetia.struc.Molecule;

/**
 * Enumerates reactant sets, one molecule per reactant each.
 * @see ConcurrentReactorProcessor#setReactantSetEnumerator(ReactantSetEnumeration)
 */
public interface ReactantSetEnumeration {

    boolean hasNext();

    /**
     * @return The next reactant set: one molecule per reactant, in reactant order.
     */
    Molecule[] next();
}
