package beldetia.util.iterator;

import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Stand-in for the molecule feed of the maker's structure toolkit, which cannot be had here: an iterator of molecules.
 */
public interface MoleculeIterator extends Iterator<Molecule> {
}
