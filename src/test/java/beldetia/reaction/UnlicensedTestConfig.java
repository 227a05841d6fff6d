package beldetia.reaction;

import beldetia.struc.Molecule;

/**
 * Test-only config whose licence check does nothing, so that tests begin behind the check.
 */
class UnlicensedTestConfig extends ReactorConfig {

    UnlicensedTestConfig(final Molecule reaction) {
        super(reaction, null);
    }

    UnlicensedTestConfig(final ReactorOptions options) {
        super(options);
    }

    @Override
    void checkLicense() {
    }
}
