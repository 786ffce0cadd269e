/*
 * Runs the installed loader jar in a child JVM with a temporary user.home and compares exit code
 * plus output against fixed strings. The tests show the loader refusing to start without
 * -XX:+DisableAttachMechanism or with the JMX remote property set. Once started, it creates an
 * MD5-named settings folder and, on the next start, reads the license.properties written there.
 */
package com.zalnezo.loader.tpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Starts the stand-in installation that the build lays out in target/install as its user would. */
class ReleaseIT {

    /**
     * Stderr is merged into stdout, and the result is "exitcode output", for example "255 " when
     * nothing is printed.
     */
    private static String run(File home, String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home));
        command.addAll(List.of(options));
        command.addAll(List.of("-jar", "target/install/bin/loader.jar"));
        Process loader = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The test fails if the child has not ended within 60 seconds; exitValue would otherwise
        // throw on a running process.
        assertTrue(loader.waitFor(60, TimeUnit.SECONDS));
        return loader.exitValue() + " " + new String(loader.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    @Test
    void insecureJvmIsRefused() throws Exception {
        // A fresh home per test means no settings or license file is left over from an earlier
        // run.
        File home = Files.createTempDirectory(Path.of("target"), "home").toFile().getAbsoluteFile();
        assertEquals("255 Refusing to start in insecure JVM configuration.", run(home));
        assertEquals("255 Refusing to start in insecure JVM configuration.",
                run(home, "-XX:+DisableAttachMechanism", "-Dcom.sun.management.jmxremote"));
    }

    @Test
    void releaseChecksTheLicenseForTheApplicationInLib() throws Exception {
        File home = Files.createTempDirectory(Path.of("target"), "home").toFile().getAbsoluteFile();
        // With no license file, the run exits with 255 and prints nothing, yet it still creates
        // the settings folder checked below.
        assertEquals("255 ", run(home, "-XX:+DisableAttachMechanism"));

        // The canonical path is hashed here, and the settings folder name is "install_" followed
        // by its MD5.
        File install = new File("target/install").getCanonicalFile();
        byte[] md5 = MessageDigest.getInstance("MD5").digest(install.getPath().getBytes());
        File settings = new File(home, "TPT/install_" + String.format("%032x", new BigInteger(1, md5)));
        assertTrue(settings.isDirectory());
        // The next run names this server address as the license path in its refusal.
        Files.writeString(new File(settings, "license.properties").toPath(), "licenseType=FlexLm\nserverAddress=27000@localhost\n");
        // the check asks for the version of the application class that lib/ serves
        assertEquals("255 No license for feature \"TPT\" version 61 in license path \"27000@localhost\""
                + " (FlexLm stand-in: it grants none).", run(home, "-XX:+DisableAttachMechanism"));
    }
}
