/*
 * Stand-in for the product's application, which is not rebuilt. It is a product class: the build
 * puts it into a jar in the installation's lib/ folder, where only the product class loader finds
 * it. It says that it started, with its arguments, its class loader and the license check.
 */
package com.zalnezo.util.boot;

import java.util.Arrays;

public class ApplicationBoot {

    private static Object lc;

    public static void setLc(Object licenseCheck) {
        lc = licenseCheck;
    }

    public static void main(String[] args) {
        System.out.println("ApplicationBoot stand-in started with arguments " + Arrays.toString(args)
                + ", class loader " + ApplicationBoot.class.getClassLoader() + ", license check " + lc);
    }
}
