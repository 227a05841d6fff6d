/*
 * Bundles what one reaction run reads: the checked reaction, the options, an optional standardizer
 * and the licence environment. It also holds match patterns built lazily from the reactant
 * templates. Setting a new reaction drops the patterns, so they are rebuilt from the new
 * templates. Each worker gets a clone that shares the reaction, standardizer and patterns but owns
 * its options, so ensureDataIsCached should run before cloning; otherwise every clone builds its
 * own patterns.
 */
package beldetia.reaction;

import beldetia.license.LicenseManager;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;

import java.util.List;

/**
 * Everything a reaction needs: the reaction, the options, the standardizer and the licence environment.
 */
class ReactorConfig implements Cloneable {

    /**
     * The product whose licence is checked.
     */
    private static final String PRODUCT = "Reactor";

    private ImmutableReaction reaction;
    private ReactorOptions options;
    private Standardizer standardizer;
    private String licenseEnvironment;
    /**
     * The match pattern of each reactant template, built on first use. Clones share it read-only.
     */
    private List<Pattern> patterns;

    /**
     * ImmutableReaction.of throws IllegalArgumentException for a molecule that is not a reaction
     * or for a one-sided atom map.
     */
    ReactorConfig(final Molecule reaction, final ReactorOptions options) {
        this(options);
        setReaction(ImmutableReaction.of(reaction));
    }

    ReactorConfig(final ReactorOptions options) {
        this.options = options != null ? options : new ReactorOptions();
    }

    void setReaction(final ImmutableReaction reaction) {
        this.reaction = reaction;
        // Patterns built from the previous reaction's templates would match against the wrong
        // templates.
        this.patterns = null;
    }

    void setStandardizer(final Standardizer standardizer) {
        this.standardizer = standardizer;
    }

    void setLicenseEnvironment(final String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
    }

    ReactorOptions getOptions() {
        return options;
    }

    ImmutableReaction getReaction() {
        return reaction;
    }

    Standardizer getStandardizer() {
        return standardizer;
    }

    int getReactantCount() {
        // A reaction must be set first.
        return reaction.reactantTemplates().size();
    }

    /**
     * @throws ReactionException Unless the product is licensed in the licence environment.
     */
    void checkLicense() throws ReactionException {
        if (!LicenseManager.isLicensed(PRODUCT, licenseEnvironment)) {
            throw new ReactionException("No license found for " + PRODUCT);
        }
    }

    /**
     * The reactant templates as substructure queries: element, formal charge, aromaticity and bond order
     * are compared, an aromatic bond matching any aromatic bond; hydrogens are not.
     */
    List<Pattern> getPatterns() {
        if (this.patterns == null) {
            // Pattern i matches reactant i; for example, the template [N:3] matches every
            // aliphatic nitrogen of formal charge 0, whatever its hydrogens.
            this.patterns = reaction.reactantTemplates().stream()
                .map(template -> Pattern.findSubstructure(QueryAtomContainer.create(template,
                    Expr.Type.ALIPHATIC_ELEMENT, Expr.Type.AROMATIC_ELEMENT, Expr.Type.FORMAL_CHARGE,
                    Expr.Type.ALIPHATIC_ORDER)))
                .toList();
        }
        return this.patterns;
    }

    /**
     * Builds now what is otherwise built on first use, so that clones share it.
     */
    void ensureDataIsCached() {
        getPatterns();
    }

    /**
     * @return A clone for one worker thread. Every cached part is read-only, so it shares them all.
     */
    ReactorConfig threadsafeClone() {
        return clone();
    }

    /**
     * @return A copy with its own {@link ReactorOptions}.
     */
    @Override
    public ReactorConfig clone() {
        try {
            // super.clone copies fields by reference, so the reaction, standardizer, licence
            // environment and patterns list are shared. Only options are replaced by a copy, so a
            // change to one worker's parallelism leaves the others alone.
            final ReactorConfig copy = (ReactorConfig) super.clone();
            copy.options = this.options.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            // Unreachable, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
