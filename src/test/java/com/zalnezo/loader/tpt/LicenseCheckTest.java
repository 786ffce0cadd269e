/*
 * Tests the license checks built from license settings: the check each type yields, the dongle
 * check's refusal, detection, heartbeat and decryption, the FlexLm refusals, and the license
 * server's refusals, both direct and through an HTTP proxy, and when nothing listens. The last
 * test starts the loader in a separate JVM and checks that it prints the refusal and exits.
 * Dongles are simulated through the matrix.dongles system property, which the after-each hook
 * clears so that no test sees another's dongles.
 */
package com.zalnezo.loader.tpt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import licserver.LicenseServer;

class LicenseCheckTest {

    @AfterEach
    void unplugDongles() {
        System.clearProperty("matrix.dongles");
    }

    /**
     * Fresh settings with only the type set; the other fields keep their defaults.
     */
    private static LicenseData data(LicenseType type) {
        LicenseData data = new LicenseData();
        data.licenseType = type;
        return data;
    }

    @Test
    void eachLicenseTypeGetsItsCheck() {
        assertInstanceOf(DongleLicenseCheck.class, data(LicenseType.Dongle).getLicenseCheck());
        LicenseData server = data(LicenseType.FlexLm);
        // Sets both paths so the two FlexLm types can be told apart by the information they
        // report.
        server.serverAddress = "27000@localhost";
        server.flexLmFile = "/opt/tpt.lic";
        assertEquals("27000@localhost", server.getLicenseCheck().getLicenseInformation());
        server.licenseType = LicenseType.FlexLmFile;
        assertEquals("/opt/tpt.lic", server.getLicenseCheck().getLicenseInformation());
        // Both FlexLm settings types map to the single FlexLm check type.
        assertEquals(LicenseCheck.LicType.FlexLm, server.getLicenseCheck().getLicType());
        assertEquals(LicenseCheck.LicType.ZalnezoLicServer,
                data(LicenseType.ZalneZoLicenseServer).getLicenseCheck().getLicType());
    }

    @Test
    void dongleCheckRefusesOnLinux() {
        LicenseCheck check = data(LicenseType.Dongle).getLicenseCheck();
        assertFalse(check.getLicense(null, 61));
        assertEquals("Dongle licenses are not supported for TPT running in LINUX.", check.getLastDeniedMessage());
    }

    @Test
    void dongleStandInIsFoundWatchedAndDecrypts() {
        assertEquals(-1, DongleLicenseCheck.dongleFound());
        // Two comma-separated serials, with blanks around them, count as two attached dongles.
        System.setProperty("matrix.dongles", "0, 4711");
        assertEquals(2, DongleLicenseCheck.dongleFound());

        DongleLicenseCheck check = new DongleLicenseCheck();
        // no serial was read at login, so no attached dongle matches it
        assertEquals(-1L, check.heartbeat(null));
        assertTrue(check.getLastDeniedMessage().startsWith("No dongle found."));

        byte[] plain = "class bytes".getBytes(StandardCharsets.UTF_8);
        // A clone is passed so that plain stays unchanged for the comparisons below even if
        // decrypt alters its argument; decrypting twice has to give back the input.
        byte[] encrypted = check.decrypt(plain.clone());
        assertNotEquals(new String(plain, StandardCharsets.UTF_8), new String(encrypted, StandardCharsets.UTF_8));
        assertArrayEquals(plain, check.decrypt(encrypted));

        // An empty property means no dongle is attached, and decrypt then returns null.
        System.setProperty("matrix.dongles", "");
        assertNull(check.decrypt(plain));
    }

    @Test
    void flexLmChecksGiveTheManagersRefusal() {
        LicenseData server = data(LicenseType.FlexLm);
        server.serverAddress = "27000@localhost";
        LicenseCheck check = server.getLicenseCheck();
        // The refusal names the feature, the version and the license path, so the version passed
        // here shows up in it.
        assertFalse(check.getLicense(null, 61));
        assertEquals("No license for feature \"TPT\" version 61 in license path \"27000@localhost\""
                + " (FlexLm stand-in: it grants none).", check.getLastDeniedMessage());
        assertEquals(-1L, check.heartbeat(null));

        LicenseData file = data(LicenseType.FlexLmFile);
        file.flexLmFile = "/opt/tpt.lic";
        check = file.getLicenseCheck();
        // The file variant reports its file path where the other shows port@host.
        assertFalse(check.getLicense(null, 62));
        assertTrue(check.getLastDeniedMessage().contains("version 62 in license path \"/opt/tpt.lic\""));
    }

    @Test
    void licenseServerRefusalComesBackDirectAndThroughProxy() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        HttpServer server = LicenseServer.start(0);
        try {
            LicenseData data = data(LicenseType.ZalneZoLicenseServer);
            data.serverAddress = "127.0.0.1";
            data.serverPort = server.getAddress().getPort();
            data.userName = "alice";
            // A proxy type that is neither the system choice nor HTTP or SOCKS means a direct
            // connection.
            data.proxyType = "<None>";
            LicenseCheck check = data.getLicenseCheck();
            assertFalse(check.getLicense(null, 61));
            assertEquals("License refused: user \"alice\" has no license for version 61"
                    + " (license server stand-in: it grants none).", check.getLastDeniedMessage());

            // the proxy forwards to the server it names: the stand-in answers any name itself
            data.serverAddress = "license.invalid";
            data.proxyType = "HTTP";
            data.proxyAddress = "127.0.0.1";
            // The proxy port is the server's port, so the proxy connection reaches the local
            // server.
            data.proxyPort = data.serverPort;
            data.userName = "bob";
            check = data.getLicenseCheck();
            assertFalse(check.getLicense(null, 62));
            assertTrue(check.getLastDeniedMessage().startsWith("License refused: user \"bob\" has no license for version 62"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void licenseServerOutOfReachIsReported() throws Exception {
        // Starting and then stopping a server gives a port that was free a moment ago, so nothing
        // should be listening there during the request.
        HttpServer server = LicenseServer.start(0);
        int port = server.getAddress().getPort();
        server.stop(0);
        LicenseData data = data(LicenseType.ZalneZoLicenseServer);
        data.serverAddress = "127.0.0.1";
        data.serverPort = port;
        LicenseCheck check = data.getLicenseCheck();
        assertFalse(check.getLicense(null, 61));
        // The message joins the connection text, a newline, and the exception's class and message.
        assertEquals("Could not connect to the license server 127.0.0.1:" + port
                + ".\n[java.net.ConnectException] Connection refused", check.getLastDeniedMessage());
    }

    @Test
    void loaderPrintsTheRefusalAndEnds() throws Exception {
        File settings = new File(ProductInfos.getUserSettingsPath(), "license.properties");
        try {
            // Dongle settings make the loader refuse here without any dialog.
            Files.writeString(settings.toPath(), "licenseType=Dongle\n");
            // the build tree has no product class folders: the application stand-in's classes stand in
            String classPath = System.getProperty("java.class.path") + File.pathSeparator + "target/application-classes";
            // The loader runs in its own JVM with the same user home, so it reads the settings
            // file written above; its errors go into the same stream as its output.
            Process loader = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-Duser.home=" + System.getProperty("user.home"), "-XX:+DisableAttachMechanism",
                    "-cp", classPath, TptLoader.class.getName(), "--batchmode")
                    .redirectErrorStream(true).start();
            assertTrue(loader.waitFor(60, TimeUnit.SECONDS));
            // The loader has to end within 60 seconds with exit value 255 and print only the
            // refusal.
            assertEquals(255, loader.exitValue());
            assertEquals("Dongle licenses are not supported for TPT running in LINUX.",
                    new String(loader.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
        } finally {
            // Removes the settings so later tests start without them.
            settings.delete();
        }
    }
}
