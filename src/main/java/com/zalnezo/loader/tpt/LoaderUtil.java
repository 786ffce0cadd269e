/*
 * Static helpers for the loader: reading streams, exception text, warning dialogs, hex conversion
 * of byte arrays for the settings file and the license request, and decoding of file URL paths.
 */
package com.zalnezo.loader.tpt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

final class LoaderUtil {

    /**
     * Loaded once when the class initializes; the image has to sit next to this class as a
     * resource.
     */
    static final ImageIcon WARNING48 = new ImageIcon(LoaderUtil.class.getResource("warning48.png"));

    private LoaderUtil() {
    }

    /** Reads all bytes of the stream and closes it. */
    static byte[] getBytes(InputStream is) throws IOException {
        // A try on an existing variable closes the stream even when reading fails.
        try (is) {
            return is.readAllBytes();
        }
    }

    /** "[class name] message" */
    static String toString(Throwable t) {
        return "[" + t.getClass().getName() + "] " + t.getMessage();
    }

    static File getDongleLicenseFile() {
        return ProductInfos.getLicenseKeyFile();
    }

    static void showWarning(String message, Throwable t) {
        showWarning(ProductInfos.PRODUCT_NAME + " warning", message + "\n\n" + toString(t));
    }

    static void showWarning(String title, String message) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.WARNING_MESSAGE, WARNING48);
    }

    /** The bytes as hex text, two lower case digits each. */
    static String toXMLString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF makes a negative byte print as two digits, e.g. -1 gives ff.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    static byte[] fromXMLString(String hex) {
        // Reads two digits per byte, so with an odd length the last digit is ignored, and a
        // non-hex digit throws NumberFormatException; e.g. "0aff" gives {10, -1}.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The path of a file URL with its %XX escapes decoded; '+' stays '+'. */
    static String decodeUrlFile(String urlFile) {
        // URLDecoder turns '+' into a space, so '+' is first escaped as %2B, which decodes back to
        // '+'; e.g. a+b%20c becomes "a+b c".
        return URLDecoder.decode(urlFile.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
