/*
 * The license kinds that the settings file and the dialog choose from, stored by their names.
 */
package com.zalnezo.loader.tpt;

enum LicenseType {
    Dongle, FlexLm, FlexLmFile, ZalneZoLicenseServer
}
