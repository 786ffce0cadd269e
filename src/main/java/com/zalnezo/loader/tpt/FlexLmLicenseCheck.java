package com.zalnezo.loader.tpt;

import flexlm.FlexLm;

import java.util.Arrays;

/**
 * Checks out the product's feature from the FlexLm license manager, through a license server
 * ("port@host") or a license file (*.lic).
 */
class FlexLmLicenseCheck implements LicenseCheck {

    private final String licensePath;

    private String version;

    /** The client holding the checked out feature, or null. */
    private FlexLm granted = null;

    private String lastError = null;

    FlexLmLicenseCheck(String licensePath) {
        this.licensePath = licensePath;
    }

    @Override
    public LicType getLicType() {
        return LicType.FlexLm;
    }

    @Override
    public String getLicenseInformation() {
        return licensePath;
    }

    @Override
    public String getLastDeniedMessage() {
        return lastError;
    }

    @Override
    public boolean getLicense(byte[] user, int tptVersionNumber) {
        version = Integer.toString(tptVersionNumber);
        FlexLm flexLm = new FlexLm(licensePath);
        try {
            flexLm.checkout(ProductInfos.PRODUCT_NAME, version);
        } catch (FlexLm.LicenseException e) {
            lastError = e.getMessage();
            return false;
        }
        granted = flexLm;
        lastError = null;
        return true;
    }

    /** An option is granted where its feature can be checked out too. */
    @Override
    public String[] getOptions(byte[] user, String[] options) {
        return Arrays.stream(options).distinct().filter(option -> {
            try {
                granted.checkout(option, version);
                return true;
            } catch (FlexLm.LicenseException e) {
                return false;
            }
        }).toArray(String[]::new);
    }

    @Override
    public void returnLicense(byte[] user) {
        if (granted != null) {
            granted.checkin(ProductInfos.PRODUCT_NAME);
            granted = null;
        }
    }

    @Override
    public long heartbeat(byte[] user) {
        return granted != null ? 1000L : -1L;
    }

    @Override
    public boolean isComLicense() {
        return granted != null;
    }

    /** Classes served under a FlexLm license are not encrypted. */
    @Override
    public byte[] decrypt(byte[] encrypted) {
        return encrypted;
    }
}
