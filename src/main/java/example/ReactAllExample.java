/*
 * Runs the amide reaction on one acid and one amine and prints every product set, reporting a
 * refused reaction instead of failing.
 */
package example;

import beldetia.reaction.AdvancedReactor;
import beldetia.reaction.ReactionException;
import beldetia.struc.Molecule;

/**
 * Forms the amide of acetic acid and methylamine, as a user of the library would.
 */
public class ReactAllExample {

    public static void main(final String[] args) {
        // Maps 1 to 3 stand on both sides; the unmapped OH is dropped and N:3 gains a bond to C:1.
        final Molecule reaction = Molecule.fromSmiles("[C:1](=[O:2])[OH].[N:3]>>[C:1](=[O:2])[N:3]");
        try {
            for (final AdvancedReactor.ProductSet products :
                    AdvancedReactor.reactAll(reaction, Molecule.fromSmiles("CC(=O)O"), Molecule.fromSmiles("CN"))) {
                System.out.println("Products: " + products);
            }
        } catch (ReactionException e) {
            System.out.println("Reaction refused: " + e.getMessage());
        }
    }
}
