package com.zalnezo.loader.tpt;

/**
 * A license check of one license type. The loader asks for the license with getLicense, and the
 * product asks the granted check for its options, heartbeats and class decryption.
 */
public interface LicenseCheck {

    enum LicType {
        Dongle, FlexLm, ZalnezoLicServer
    }

    LicType getLicType();

    String getLicenseInformation();

    /** The reason of the last refusal, or null. */
    String getLastDeniedMessage();

    boolean getLicense(byte[] user, int tptVersionNumber);

    /** The options out of the given ones that the granted license covers. */
    String[] getOptions(byte[] user, String[] options);

    void returnLicense(byte[] user);

    /** Milliseconds until the next heartbeat is due, or -1 when the license is gone. */
    long heartbeat(byte[] user);

    boolean isComLicense();

    byte[] decrypt(byte[] encrypted);
}
