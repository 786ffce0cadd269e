/*
 * Tests the product class loader against classes that the build places outside the test class
 * path. It loads them both from a class folder and from a jar and reads their class file version.
 * It also hands them to the loader's start method by reflection and checks the arguments and
 * loader that get printed.
 */
package com.zalnezo.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

class ZalnezoClassLoaderTest {

    /**
     * A class that the test class path lacks, so only the product loader can supply it.
     */
    private static final String APPLICATION_BOOT = "com.zalnezo.util.boot.ApplicationBoot";

    // laid out by the build before the tests: the application stand-in's classes and its jar in lib/
    private static final File CLASS_FOLDER = new File("target/application-classes");

    private static final File LIB_JAR = new File("target/install/lib/application.jar");

    @Test
    void servesClassesItsParentCannotSeeFromFoldersAndJars() throws Exception {
        // Confirms the parent cannot see the class, so a successful load below has to come from
        // the loader's own URLs.
        assertThrows(ClassNotFoundException.class, () -> Class.forName(APPLICATION_BOOT));
        for (ZalnezoClassLoader loader : List.of(new ZalnezoClassLoader(null, List.of(CLASS_FOLDER), List.of()),
                new ZalnezoClassLoader(null, List.of(), List.of(LIB_JAR)))) {
            assertSame(loader, loader.loadClass(APPLICATION_BOOT).getClassLoader());
            // Class file major version 61 corresponds to Java 17; a missing class has to give zero
            // or less.
            assertEquals(61, loader.getClassVersion(APPLICATION_BOOT)); // built for Java 17
            assertTrue(loader.getClassVersion("com.zalnezo.util.boot.Missing") <= 0);
        }
    }

    @Test
    void applicationStartsThroughTheProductLoaderWithTheArguments() throws Exception {
        ZalnezoClassLoader loader = new ZalnezoClassLoader(null, List.of(), List.of(LIB_JAR));
        // startApplication is not public, so the test reaches it by reflection.
        Method startApplication = Class.forName("com.zalnezo.loader.tpt.TptLoader")
                .getDeclaredMethod("startApplication", String[].class, ZalnezoClassLoader.class);
        startApplication.setAccessible(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Captures standard output, where the started class prints its arguments and its loader.
        System.setOut(new PrintStream(out, true));
        try {
            startApplication.invoke(null, new String[] { "--batchmode", "run.tpt" }, loader);
        } finally {
            System.setOut(stdout);
            // Resets the thread's context class loader to the test's own in case the start method
            // changed it.
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        }
        assertTrue(out.toString().startsWith("ApplicationBoot stand-in started with arguments [--batchmode, run.tpt],"
                + " class loader " + loader), out.toString());
    }
}
