package beldetia.struc;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Stand-in for the molecule class of the maker's structure toolkit, which cannot be had here. A molecule, or a
 * reaction, read from SMILES; the structure behind it is the CDK's.
 */
public final class Molecule {

    /**
     * The structure of a molecule, null for a reaction.
     */
    private final IAtomContainer atomContainer;
    /**
     * The reaction, null for a molecule.
     */
    private final IReaction reaction;

    public Molecule(final IAtomContainer atomContainer) {
        this(atomContainer, null);
    }

    private Molecule(final IAtomContainer atomContainer, final IReaction reaction) {
        this.atomContainer = atomContainer;
        this.reaction = reaction;
    }

    /**
     * @param smiles A molecule in SMILES, or a reaction in reaction SMILES when the text holds {@code >>}.
     * @throws IllegalArgumentException When the text isn't SMILES.
     */
    public static Molecule fromSmiles(final String smiles) {
        final SmilesParser parser = new SmilesParser(SilentChemObjectBuilder.getInstance());
        try {
            return smiles.contains(">>") ?
                new Molecule(null, parser.parseReactionSmiles(smiles)) :
                new Molecule(parser.parseSmiles(smiles), null);
        } catch (InvalidSmilesException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * @return The structure of this molecule, or null when this is a reaction.
     */
    public IAtomContainer getAtomContainer() {
        return atomContainer;
    }

    /**
     * @return The reaction, or null when this is a molecule.
     */
    public IReaction getReaction() {
        return reaction;
    }

    /**
     * @return Canonical SMILES, reaction SMILES for a reaction.
     */
    @Override
    public String toString() {
        final SmilesGenerator generator = new SmilesGenerator(SmiFlavor.Canonical);
        try {
            return reaction != null ? generator.create(reaction) : generator.create(atomContainer);
        } catch (CDKException e) {
            throw new IllegalStateException(e);
        }
    }
}
