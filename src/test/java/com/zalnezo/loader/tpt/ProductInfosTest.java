/*
 * Checks the fixed product facts, the install and per-user settings paths, temp directory creation
 * and file-resource lookup in ProductInfos, plus URL decoding in LoaderUtil. The expected settings
 * folder is rebuilt independently from user.home, the install folder's name and the MD5 of its
 * absolute path, so any change to that naming scheme fails the test. The resource test adds a
 * folder to the list that getClasspathDirs returns and takes it out again in finally, so other
 * lookups see the original folders.
 */
package com.zalnezo.loader.tpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProductInfosTest {

    @Test
    void productFactsAndDevelopmentInstall() {
        assertEquals("TPT", ProductInfos.PRODUCT_NAME);
        assertEquals("1.0", ProductInfos.PRODUCT_VERSION);
        assertTrue(ProductInfos.PRODUCT_SUPPORT_EMAIL_ADDRESS.contains("@"));
        assertTrue(ProductInfos.TPT_ICON.getIconWidth() > 0 && ProductInfos.TPT_LOGO.getIconWidth() > 0);
        assertFalse(ProductInfos.isRelease());
        // run from target/classes, the build tree is the project folder
        assertEquals(new File("").getAbsoluteFile(), ProductInfos.getInstallPath());
    }

    @Test
    void settingsFolderIsNamedAfterTheInstallFolderAndItsPathsMd5() throws Exception {
        File install = ProductInfos.getInstallPath();
        byte[] md5 = MessageDigest.getInstance("MD5").digest(install.getAbsolutePath().getBytes());
        File expected = new File(new File(System.getProperty("user.home"), "TPT"),
                install.getName() + "_" + String.format("%032x", new BigInteger(1, md5)));
        assertEquals(expected, ProductInfos.getUserSettingsPath());
        assertEquals(new File(expected, "license.key"), ProductInfos.getLicenseKeyFile());
        assertEquals(new File(expected, "temp"), ProductInfos.getTempDir());
    }

    @Test
    void tempDirectoryIsUniqueWithAsteriskAndFixedWithout() throws Exception {
        // The asterisk marks where a varying part goes; the result keeps the text before and after
        // it and sits directly in the temp dir.
        File unique = ProductInfos.createTempDirectory("run*.tmp");
        assertTrue(unique.getName().startsWith("run") && unique.getName().endsWith(".tmp"));
        assertTrue(unique.isDirectory());
        assertEquals(ProductInfos.getTempDir(), unique.getParentFile());

        File fixed = ProductInfos.createTempDirectory("fixed");
        assertTrue(fixed.isDirectory());
        // A name without an asterisk gives the same directory again, and the repeated call returns
        // it instead of failing because it exists.
        assertEquals(fixed, ProductInfos.createTempDirectory("fixed"));
    }

    @Test
    void fileResourcesAreFoundBelowEachClassFolder() throws Exception {
        // The folder is a real directory under target, so it can stand in the classpath list as a
        // class folder.
        File folder = Files.createTempDirectory(Path.of("target"), "classes").toFile();
        new File(folder, "META-INF").mkdir();
        File resource = new File(folder, "META-INF/x.txt");
        Files.writeString(resource.toPath(), "x");
        List<File> dirs = ProductInfos.getClasspathDirs();
        dirs.add(folder);
        try {
            // A leading slash is accepted, and a name that matches no file gives an empty list
            // rather than null.
            assertEquals(List.of(resource), ProductInfos.getFileResources("/META-INF/x.txt"));
            assertEquals(List.of(), ProductInfos.getFileResources("META-INF/y.txt"));
        } finally {
            dirs.remove(folder);
        }
    }

    @Test
    void urlFilesAreDecodedButPlusStays() {
        // %20 becomes a space while + is kept, unlike form decoding, which would turn + into a
        // space.
        assertEquals("/opt/my tools/a+b.jar", LoaderUtil.decodeUrlFile("/opt/my%20tools/a+b.jar"));
    }
}
