/*
 * Stand-in for the FlexLm license manager's Java client, which cannot be had here. It has only
 * the calls that FlexLmLicenseCheck makes, and it refuses every checkout, naming the feature and
 * the license path.
 */
package flexlm;

public class FlexLm {

    private final String licensePath;

    /** @param licensePath "port@host" of a license server, or a license file */
    public FlexLm(String licensePath) {
        this.licensePath = licensePath;
    }

    public void checkout(String feature, String version) throws LicenseException {
        throw new LicenseException("No license for feature \"" + feature + "\" version " + version
                + " in license path \"" + licensePath + "\" (FlexLm stand-in: it grants none).");
    }

    public void checkin(String feature) {
    }

    public static class LicenseException extends Exception {

        public LicenseException(String message) {
            super(message);
        }
    }
}
