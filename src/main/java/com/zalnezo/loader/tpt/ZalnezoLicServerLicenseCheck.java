/*
 * Gets a license from an HTTP license server and answers later questions from the properties the
 * server sent back. getLicense must succeed before getOptions, since only a granted answer fills
 * the properties it reads; heartbeat, isComLicense and returnLicense act on the same state, and
 * returnLicense only forgets it locally without telling the server. Connection failures and
 * refusals both end in false, with lastError set for getLastDeniedMessage.
 */
package com.zalnezo.loader.tpt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Asks the license server hosted by ZalneZo for a license: one HTTP POST to /license with the
 * user name, the password's MD5 as hex and the version. The server grants with 200 and a
 * properties body (Options, a comma-separated list, and Commercial); any other answer is a
 * refusal whose body is the message.
 */
class ZalnezoLicServerLicenseCheck implements LicenseCheck {

    static final Charset charset = StandardCharsets.UTF_8;

    private static final int TIMEOUT_MILLIS = 20000;

    private final LicenseData data;

    private String lastError = null;

    /** What the server granted, or null. */
    private Properties granted = null;

    ZalnezoLicServerLicenseCheck(LicenseData data) {
        this.data = data;
    }

    @Override
    public LicType getLicType() {
        return LicType.ZalnezoLicServer;
    }

    @Override
    public String getLicenseInformation() {
        return data.userName + "@" + data.serverAddress;
    }

    @Override
    public String getLastDeniedMessage() {
        return lastError;
    }

    @Override
    public boolean getLicense(byte[] user, int tptVersionNumber) {
        // A port of zero or less is left out, so the URL uses HTTP's default port; e.g. host h
        // with port 8123 gives h:8123, and with 0 gives h.
        String server = data.serverAddress + (data.serverPort > 0 ? ":" + data.serverPort : "");
        try {
            URL url = new URL("http://" + server + "/license");
            Proxy proxy = proxy();
            HttpURLConnection con = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
            con.setConnectTimeout(TIMEOUT_MILLIS);
            con.setReadTimeout(TIMEOUT_MILLIS);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            // String.valueOf turns a null user name into the text null rather than throwing; the
            // password goes as the hex of its stored MD5, which is empty when none was set.
            String request = "user=" + URLEncoder.encode(String.valueOf(data.userName), charset)
                    + "&password=" + LoaderUtil.toXMLString(data.passWd) + "&version=" + tptVersionNumber;
            // The body is written and the stream closed before getResponseCode, which waits for
            // the server's answer.
            try (OutputStream out = con.getOutputStream()) {
                out.write(request.getBytes(charset));
            }
            int status = con.getResponseCode();
            // For error statuses the body comes from getErrorStream, which may be null when the
            // server sent no body; that case reads as empty text.
            InputStream in = status == HttpURLConnection.HTTP_OK ? con.getInputStream() : con.getErrorStream();
            String answer = in == null ? "" : new String(LoaderUtil.getBytes(in), charset).trim();
            if (status != HttpURLConnection.HTTP_OK) {
                // An empty refusal body gets a general message naming the server and the status,
                // e.g. "answered 403.".
                lastError = answer.isEmpty() ? "The license server " + server + " answered " + status + "." : answer;
                return false;
            }
            granted = new Properties();
            // Parses the granted answer as properties text.
            granted.load(new StringReader(answer));
            lastError = null;
            return true;
        } catch (IOException | IllegalArgumentException e) {
            lastError = "Could not connect to the license server " + server + ".\n" + LoaderUtil.toString(e);
            return false;
        }
    }

    /** The proxy of the settings, or null for the system's. */
    private Proxy proxy() {
        // The system proxy choice sets a JVM-wide property and returns null, so the caller opens
        // the connection without an explicit proxy.
        if ("Use system proxy".equals(data.proxyType)) {
            System.setProperty("java.net.useSystemProxies", "true");
            return null;
        }
        // proxyType must equal the enum name HTTP or SOCKS exactly; any other value, null
        // included, means a direct connection through NO_PROXY.
        if (Proxy.Type.HTTP.toString().equals(data.proxyType) || Proxy.Type.SOCKS.toString().equals(data.proxyType)) {
            return new Proxy(Proxy.Type.valueOf(data.proxyType), new InetSocketAddress(data.proxyAddress, data.proxyPort));
        }
        return Proxy.NO_PROXY;
    }

    @Override
    public String[] getOptions(byte[] user, String[] options) {
        // Needs a prior successful getLicense, since granted is read here without a null check;
        // the list is split on commas with surrounding blanks dropped, e.g. "A, B ,C" gives A, B
        // and C.
        List<String> grantedOptions = Arrays.asList(granted.getProperty("Options", "").split("\\s*,\\s*"));
        // Keeps the caller's order and drops requested options that were not granted, and
        // duplicates.
        return Arrays.stream(options).filter(grantedOptions::contains).distinct().toArray(String[]::new);
    }

    @Override
    public void returnLicense(byte[] user) {
        granted = null;
    }

    @Override
    public long heartbeat(byte[] user) {
        // A held license asks for the next heartbeat in 1000 ms; -1 tells the caller it is gone.
        return granted != null ? 1000L : -1L;
    }

    @Override
    public boolean isComLicense() {
        // Commercial counts only when its value is true in any case of letters; a missing key
        // gives false.
        return granted != null && Boolean.parseBoolean(granted.getProperty("Commercial"));
    }

    /** Classes served under a license server license are not encrypted. */
    @Override
    public byte[] decrypt(byte[] encrypted) {
        return encrypted;
    }
}
