/*
 * Holds the license settings the user chose and keeps them as a properties file in the user
 * settings folder, one key per field. readProperties rebuilds an instance from that file or gives
 * null, and saveProperties writes the fields back, leaving out null strings. getLicenseCheck turns
 * the chosen license type into the matching check; both FlexLm types share one check class and
 * differ only in the path they pass to it.
 */
package com.zalnezo.loader.tpt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The user's license settings, kept as license.properties in the settings folder with one key per
 * field.
 */
class LicenseData {

    private static final String FILE_NAME = "license.properties";

    /**
     * Dongle is the type of a fresh instance, and also what readProperties uses when the file has
     * no licenseType key.
     */
    LicenseType licenseType = LicenseType.Dongle;

    /** FlexLm "port@host", or the ZalneZo license server's host. */
    String serverAddress = "license-server.example";

    String flexLmFile;

    int serverPort;

    String userName;

    /** MD5 of the password; empty when there is none. */
    byte[] passWd = new byte[0];

    String proxyAddress;

    int proxyPort;

    String proxyType;

    /** The settings saved before, or null where there are none. */
    static LicenseData readProperties() {
        File file = new File(ProductInfos.getUserSettingsPath(), FILE_NAME);
        // A missing file, or a folder under that name, gives null, so the caller treats it as no
        // settings yet.
        if (!file.isFile()) {
            return null;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
            LicenseData data = new LicenseData();
            // valueOf throws IllegalArgumentException on an unknown type name, and parseInt throws
            // NumberFormatException, a subclass of it, on a non-numeric port; both end in the
            // catch below and give null.
            data.licenseType = LicenseType.valueOf(p.getProperty("licenseType", data.licenseType.name()));
            data.serverAddress = p.getProperty("serverAddress");
            data.flexLmFile = p.getProperty("flexLmFile");
            data.serverPort = Integer.parseInt(p.getProperty("serverPort", "0"));
            data.userName = p.getProperty("userName");
            // A missing passWd key reads as empty hex text and so as an empty array.
            data.passWd = LoaderUtil.fromXMLString(p.getProperty("passWd", ""));
            data.proxyAddress = p.getProperty("proxyAddress");
            data.proxyPort = Integer.parseInt(p.getProperty("proxyPort", "0"));
            data.proxyType = p.getProperty("proxyType");
            return data;
        } catch (IOException | IllegalArgumentException e) {
            // An unreadable file counts as none.
            return null;
        }
    }

    void saveProperties() {
        Properties p = new Properties();
        p.setProperty("licenseType", licenseType.name());
        setIfNotNull(p, "serverAddress", serverAddress);
        setIfNotNull(p, "flexLmFile", flexLmFile);
        p.setProperty("serverPort", Integer.toString(serverPort));
        setIfNotNull(p, "userName", userName);
        // passWd is written on every save, as hex, so an empty password saves as an empty value.
        p.setProperty("passWd", LoaderUtil.toXMLString(passWd));
        setIfNotNull(p, "proxyAddress", proxyAddress);
        p.setProperty("proxyPort", Integer.toString(proxyPort));
        setIfNotNull(p, "proxyType", proxyType);
        File file = new File(ProductInfos.getUserSettingsPath(), FILE_NAME);
        // A failed write shows a warning dialog rather than throwing, so the caller carries on
        // with the settings held in memory.
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, ProductInfos.PRODUCT_NAME + " license settings");
        } catch (IOException e) {
            LoaderUtil.showWarning("Could not save the license settings to " + file, e);
        }
    }

    private static void setIfNotNull(Properties p, String key, String value) {
        if (value != null) {
            p.setProperty(key, value);
        }
    }

    /**
     * FlexLm passes serverAddress (a port@host) and FlexLmFile passes flexLmFile to the same check
     * class; Dongle reaches the default branch.
     */
    LicenseCheck getLicenseCheck() {
        switch (licenseType) {
            case FlexLm:
                return new FlexLmLicenseCheck(serverAddress);
            case FlexLmFile:
                return new FlexLmLicenseCheck(flexLmFile);
            case ZalneZoLicenseServer:
                return new ZalnezoLicServerLicenseCheck(this);
            default:
                return new DongleLicenseCheck();
        }
    }
}
