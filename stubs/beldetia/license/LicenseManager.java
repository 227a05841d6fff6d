package beldetia.license;

/**
 * Stand-in for the maker's licence manager, which cannot be had here. It always refuses: it holds no key, reads no
 * file or setting, and nothing makes it grant a licence.
 */
public final class LicenseManager {

    private LicenseManager() {}

    /**
     * @return Whether the product is licensed in the licence environment: never.
     */
    public static boolean isLicensed(final String product, final String licenseEnvironment) {
        return false;
    }
}
