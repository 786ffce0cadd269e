/*
 * Licenses the product against a hardware dongle through the native Matrix library and a signed
 * license file. getLicense hashes the Matrix DLL and the Matrix class with MD5 and reads the
 * dongle serial number with a key offset by that hash. checkDongleLic then opens the license file,
 * and checkLicenseLines keeps the lines whose DSA signature, serial, version and expiry all fit;
 * getOptions later searches those lines. heartbeat re-reads the dongles with the same offset to
 * confirm the serial is still present, and decrypt runs data through the first dongle found.
 * Native calls synchronize on Matrix.class, and expiry checks use a time fetched once per run over
 * SNTP.
 */
package com.zalnezo.loader.tpt;

import com.zalnezo.util.windows.WinUtils;

import de.matrixlock.Matrix;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

class DongleLicenseCheck
implements LicenseCheck {
    /**
     * Serial read from the dongle by getLicense; -1 means none was read yet, which
     * setDefaultErrorMessage uses to choose its text. Once positive it stays set, so a later
     * getLicense skips the read loop.
     */
    private int serNr = -1;
    private boolean commercial = false;
    /**
     * Twice the signed byte sum of the MD5 fingerprint, added to the read key; heartbeat reuses
     * it, so getLicense must run first.
     */
    private int digestSum = 0;
    private String lastError = null;
    /**
     * Accepted license lines, null until checkLicenseLines succeeds.
     */
    private String[] licenseLines = null;
    private static int dongleKey;
    /**
     * Scratch buffer reused by getBytes across decrypt calls; it only grows, never shrinks.
     */
    private byte[] buffer = new byte[204800];
    private static final int BUFFER_INCREMENT = 10240;
    /**
     * Trusted current time, fetched once per JVM and shared by all instances; null until a dated
     * license line is checked.
     */
    private static volatile Date today;

    static {
        // The native library must be loaded before any Matrix call in this class runs.
        loadMatrixDll();
        dongleKey = 364;
        today = null;
    }

    static void loadMatrixDll() {
        if (!ProductInfos.IS_LINUX_VERSION) {
            WinUtils.loadDll("bin/matrix64.dll");
        }
    }

    public DongleLicenseCheck() {
    }

    @Override
    public LicenseCheck.LicType getLicType() {
        return LicenseCheck.LicType.Dongle;
    }

    @Override
    public String getLicenseInformation() {
        return Integer.toString(this.serNr);
    }

    @Override
    public String getLastDeniedMessage() {
        return this.lastError;
    }

    @Override
    public boolean getLicense(byte[] user, int tptVersionNumber) {
        if (ProductInfos.IS_LINUX_VERSION) {
            this.lastError = "Dongle licenses are not supported for TPT running in LINUX.";
            return false;
        }
        try {
            if (Matrix.Dongle_Count((short)85) == 0) {
                return false;
            }
            InputStream is = null;
            byte[] bytes;
            // The DLL is looked up on the class path first, then under the install directory;
            // without either the license is refused.
            URL url = ClassLoader.getSystemResource("bin/matrix64.dll");
            if (url == null) {
                File matrixDLL = new File(ProductInfos.getInstallPath(), "bin/matrix64.dll");
                is = matrixDLL.isFile() ? new FileInputStream(matrixDLL) : null;
                if (is == null) {
                    return false;
                }
                bytes = LoaderUtil.getBytes(is);
            } else {
                is = url.openStream();
                bytes = LoaderUtil.getBytes(is);
            }
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(bytes);
            url = ClassLoader.getSystemResource("de/matrixlock/Matrix.class");
            is = url.openStream();
            md5.update(LoaderUtil.getBytes(is));
            byte[] digest = md5.digest();
            // Bytes are signed, so the sum can be negative; for a sum of -40 digestSum becomes -80
            // and the key passed is 3884516 - 80.
            this.digestSum = 0;
            for (byte b : digest) {
                this.digestSum += (int)b;
            }
            this.digestSum *= 2;
            int key = 3884516;
            int descriptor = 85;
            synchronized (Matrix.class) {
                int i;
                int dongleCount = Matrix.Dongle_Count((short)descriptor);
                // Tries slots 1..count and stops at the first non-negative serial; a result of 0
                // still fails the check below.
                for (i = 0; i < dongleCount && this.serNr < 0; ++i) {
                    this.serNr = Matrix.Dongle_ReadSerNr(key + this.digestSum, (short)(i + 1), (short)descriptor);
                }
                if (this.serNr <= 0) {
                    return false;
                }
            }
        }
        catch (IOException e) {
            // empty catch block
        }
        catch (NoSuchAlgorithmException e) {
            JOptionPane.showMessageDialog(null, "Java Runtime Environment error.\nPlease contact the support.\n\n" + ProductInfos.PRODUCT_SUPPORT_EMAIL_ADDRESS + ".\n\n" + LoaderUtil.toString(e), "JRE error ...", JOptionPane.ERROR_MESSAGE, LoaderUtil.WARNING48);
            System.exit(-1);
        }
        // Only a dongle serial that some signed line names can pass here.
        boolean res = this.checkDongleLic(tptVersionNumber, this.serNr);
        if (!res && this.lastError == null) {
            this.lastError = "Please add a license file.";
        }
        return res;
    }

    /**
     * Must be called only after getLicense succeeded, since licenseLines is null before that. An
     * option is returned when any accepted line contains "OptionName=" plus its name; the set
     * drops duplicates and does not keep input order.
     */
    @Override
    public String[] getOptions(byte[] user, String[] options) {
        Set<String> result = new HashSet<String>();
        for (String option : options) {
            boolean found = false;
            for (int i = 0; !found && i < this.licenseLines.length; ++i) {
                if (this.licenseLines[i].indexOf("OptionName=" + option) == -1) continue;
                result.add(option);
                found = true;
            }
        }
        return result.toArray(new String[result.size()]);
    }

    @Override
    public void returnLicense(byte[] user) {
    }

    /**
     * Returns 1000 while a dongle with the licensed serial is still attached, otherwise -1 after
     * setting the not-found message.
     */
    @Override
    public long heartbeat(byte[] user) {
        synchronized (Matrix.class) {
            this.lastError = null;
            short dongleCount = Matrix.Dongle_Count((short)85);
            for (short i = 0; i < dongleCount; ++i) {
                int key = 3884516;
                short descriptor = 85;
                int serNr2 = Matrix.Dongle_ReadSerNr(key + this.digestSum, (short)(i + 1), descriptor);
                if (serNr2 != this.serNr) continue;
                return 1000L;
            }
            this.setDefaultErrorMessage();
            return -1L;
        }
    }

    @Override
    public boolean isComLicense() {
        return this.commercial;
    }

    /**
     * Returns the 1-based slot of the first dongle with a valid serial number, or -1 if there is none.
     */
    public static short dongleFound() {
        synchronized (Matrix.class) {
            int key = dongleKey + 3884124;
            short i;
            int descriptor = 85;
            short dongleCount = Matrix.Dongle_Count((short)descriptor);
            // The empty loop body is deliberate: the condition advances i past every slot whose
            // serial reads as zero or less.
            for (i = 0; i < dongleCount && Matrix.Dongle_ReadSerNr(key, (short)(i + 1), (short)descriptor) <= 0; ++i) {
            }
            // i equal to the count means no slot answered.
            return i == dongleCount ? -1 : (short)(i + 1);
        }
    }

    private void setDefaultErrorMessage() {
        if (this.serNr == -1) {
            this.lastError = "No dongle found.\nPlease connect a " + ProductInfos.PRODUCT_NAME + " dongle to your PC.";
        } else {
            this.lastError = "Dongle not found.\nThe " + ProductInfos.PRODUCT_NAME + " dongle with the serial-no. " + this.serNr + " could not be found!\n" + "Please insert the dongle.";
        }
    }

    /**
     * Decrypts the array in place and returns the same array. On any caught exception it is
     * returned unchanged, and null is returned only when no dongle is found.
     */
    @Override
    public byte[] decrypt(byte[] encrypted) {
        short i = DongleLicenseCheck.dongleFound();
        if (i < 0) {
            this.setDefaultErrorMessage();
            return null;
        }
        try {
            InputStream is = null;
            // Stays -1 when neither DLL location exists; the MD5 update then throws
            // IllegalArgumentException, which the RuntimeException catch absorbs.
            int length = -1;
            URL url = ClassLoader.getSystemResource("bin/matrix64.dll");
            if (url == null) {
                File matrixDLL = new File(ProductInfos.getInstallPath(), "bin/matrix64.dll");
                is = matrixDLL.isFile() ? new FileInputStream(matrixDLL) : null;
                if (is != null) {
                    length = this.getBytes(is);
                }
            } else {
                is = url.openStream();
                length = this.getBytes(is);
            }
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(this.buffer, 0, length);
            url = ClassLoader.getSystemResource("de/matrixlock/Matrix.class");
            is = url.openStream();
            length = this.getBytes(is);
            md5.update(this.buffer, 0, length);
            byte[] unwrapedCheckSum = md5.digest();
            byte[] checkSum = new byte[]{-5, 15, -124, -99, 71, -114, -33, -59, 116, -47, -12, -97, 22, -10, -103, -3, 55};
            int helpKey = 986;
            // Each of the 16 digest bytes that equals its adjusted table byte raises helpKey by
            // one, so the key depends on how many bytes match.
            for (int i2 = 0; i2 < unwrapedCheckSum.length; ++i2) {
                checkSum[i2] = (byte)(checkSum[i2] - checkSum[16]);
                if (unwrapedCheckSum[i2] != checkSum[i2]) continue;
                ++helpKey;
            }
            // The key is helpKey * 3884 + 488.
            int key = helpKey * 3884;
            int descriptor = 85;
            key += 488;
            synchronized (Matrix.class) {
                Matrix.Dongle_DecryptByte(key, encrypted, encrypted.length, i, (short)descriptor);
            }
        }
        catch (RuntimeException ex_) {
            ex_.printStackTrace();
        }
        catch (IOException ex_) {
            ex_.printStackTrace();
        }
        catch (NoSuchAlgorithmException ex_) {
            ex_.printStackTrace();
        }
        return encrypted;
    }

    /**
     * Reads the whole stream into buffer and returns the byte count; the data is valid only in
     * buffer[0, count) until the next call.
     */
    private int getBytes(InputStream is) throws IOException {
        // Clears the interrupt flag so interruptible reads proceed; the flag is restored in the
        // finally block if it was set or a read was interrupted.
        boolean interrupted = Thread.interrupted();
        try {
            // Grows to available() up front when that exceeds the current size, saving
            // step-by-step growth.
            if (this.buffer.length < is.available()) {
                this.buffer = new byte[is.available()];
            }
            int off = 0;
            int len = 0;
            try {
                len = is.read(this.buffer);
                if (len >= 0) {
                    off = len;
                }
            }
            catch (InterruptedIOException ex) {
                Thread.interrupted();
                interrupted = true;
            }
            while (len != -1) {
                // Keeps at least 10240 free bytes before each read. For example, with a
                // 204800-byte buffer and off at 200000, it grows to 215040.
                if (off > this.buffer.length - 10240) {
                    byte[] newbuffer = new byte[this.buffer.length + 10240];
                    System.arraycopy(this.buffer, 0, newbuffer, 0, this.buffer.length);
                    this.buffer = newbuffer;
                }
                try {
                    len = 0;
                    len = is.read(this.buffer, off, this.buffer.length - off);
                }
                catch (InterruptedIOException ex) {
                    Thread.interrupted();
                    interrupted = true;
                }
                // A read interrupted with len left at 0 just retries; only -1 ends the loop.
                if (len == -1) continue;
                off += len;
            }
            int n = off;
            return n;
        }
        finally {
            try {
                is.close();
            }
            catch (InterruptedIOException ex) {
                interrupted = true;
            }
            catch (IOException ex) {
                // empty catch block
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Uses the configured license file, falling back to license_default.key in the install
     * directory. Returns true when a line is accepted, and otherwise leaves a reason in lastError.
     */
    private boolean checkDongleLic(int tptVersionNumber, int serNr1) {
        String licFileName = "";
        File fConfig = LoaderUtil.getDongleLicenseFile();
        File fDefault = null;
        if (!fConfig.isFile()) {
            fDefault = new File(ProductInfos.getInstallPath(), "license_default.key");
            if (!fDefault.isFile()) {
                this.lastError = "No " + ProductInfos.PRODUCT_NAME + " license file found.\n\n" + "Please specify your " + ProductInfos.PRODUCT_NAME + " license file.\n" + "A copy of this file will be saved permanently in your " + ProductInfos.PRODUCT_NAME + " settings directory.";
                return false;
            }
        }
        try {
            // The path text is only for messages, so a failure to resolve it leaves it empty.
            File f = fDefault == null ? fConfig : fDefault;
            try {
                licFileName = "(" + f.getCanonicalPath() + ") ";
            }
            catch (IOException ex) {
                licFileName = "(" + f.getAbsolutePath() + ") ";
            }
        }
        catch (RuntimeException ex) {
            // empty catch block
        }
        try {
            // The labeled block lets a failed check fall through to the shared no-license message
            // after the reader is closed.
            readLicense : {
                PublicKey publicKey = DongleLicenseCheck.getPublicKey();
                Signature signature = Signature.getInstance("DSA");
                BufferedReader br = new BufferedReader(new FileReader(fDefault == null ? fConfig : fDefault));
                try {
                    if (this.checkLicenseLines(tptVersionNumber, serNr1, publicKey, signature, br)) {
                        boolean bl = true;
                        return bl;
                    }
                    break readLicense;
                }
                finally {
                    try {
                        br.close();
                    }
                    catch (IOException | RuntimeException ex) {
                        // empty catch block
                    }
                }
            }
        }
        catch (IOException ex) {
            // A read failure ends the process instead of returning false.
            LoaderUtil.showWarning(new StringBuilder().append("I/O error reading license file.\n").append(licFileName).toString(), ex);
            System.exit(-1);
        }
        catch (NoSuchAlgorithmException | ClassNotFoundException | InvalidKeyException | SignatureException | ParseException | RuntimeException ex) {
            // Bad signatures, key or date formats, and lines without a signature field all land
            // here and offer to delete the file.
            DongleLicenseCheck.licenseFileErrorHandling(licFileName, fDefault == null ? fConfig : fDefault);
            this.lastError = "Please add a license to the license file";
        }
        if (this.lastError == null) {
            this.lastError = "No license for your dongle or version found";
        }
        return false;
    }

    /**
     * In the dialog, option type 0 is yes/no and message type 0 is an error; 0 as the answer means
     * yes. Deleting whichever file was used (not only the configured one) returns quietly on
     * success; if deletion fails it schedules deletion on exit and ends the process.
     */
    private static void licenseFileErrorHandling(String licFileName, File fConfig) {
        try {
            if (0 == JOptionPane.showConfirmDialog(null, "System error checking " + ProductInfos.PRODUCT_NAME + " license.\n\n" + "Please contact the support.\n\n" + ProductInfos.PRODUCT_SUPPORT_EMAIL_ADDRESS + "\n\n" + "Potential reason: The license file '" + licFileName + "' stored in your configuration is corrupt.\n" + "If you delete this file, you can provide a new license file.\n\n" + "Do you want to delete the license file?\n", "Error checking " + ProductInfos.PRODUCT_NAME + " license ...", 0, 0, LoaderUtil.WARNING48) && !fConfig.delete()) {
                fConfig.deleteOnExit();
                JOptionPane.showMessageDialog(null, new StringBuilder().append("The license file '").append(licFileName).append("' could not be deleted.\n").append("Please delete the file and restart ").append(ProductInfos.PRODUCT_NAME).append(".").toString(), "File I/O error ...", 0, LoaderUtil.WARNING48);
                System.exit(-1);
            }
        }
        catch (RuntimeException rte) {
            // empty catch block
        }
    }

    /**
     * Each line has the form "field=value,...,Signature=<encoded bytes>". The signature covers the
     * trimmed text before "Signature=" in ISO-8859-1, so the fields must come first.
     */
    private boolean checkLicenseLines(int tptVersionNumber, int serNr, PublicKey publicKey, Signature signature, BufferedReader br) throws IOException, InvalidKeyException, SignatureException, ParseException {
        Charset encoding = Charset.forName("ISO-8859-1");
        boolean foundExpiredLic = false;
        Set<String> validLicenses = new HashSet<String>();
        while (br.ready()) {
            int end;
            String line = br.readLine();
            if (line == null) {
                line = "";
            }
            // Blank lines are skipped before any signature parsing.
            if ((line = line.trim()).length() <= 0) continue;
            signature.initVerify(publicKey);
            // Without the marker, pos is 9 and end is -1, so the substring call throws and the
            // caller treats the file as corrupt.
            int pos = line.indexOf("Signature=") + 10;
            byte[] sigBytes = LoaderUtil.fromXMLString(line.substring(pos, end = line.length()).trim());
            int newPos = pos - 10;
            end = newPos;
            String licLinePart = line.substring(0, end).trim();
            signature.update(licLinePart.getBytes(encoding));
            // Lines with a bad signature are ignored rather than rejected.
            if (!signature.verify(sigBytes)) continue;
            int serNrFromLic = -1;
            int tptVersionFromLic = -1;
            boolean isCommercial = true;
            Date validUntilFromLic = null;
            StringTokenizer fields = new StringTokenizer(licLinePart, ",", false);
            while (fields.hasMoreTokens()) {
                String field = fields.nextToken().trim();
                if (field.startsWith("SerNr=")) {
                    serNrFromLic = Integer.parseInt(field.substring(6));
                    continue;
                }
                if (field.startsWith("TPTVersionNumber=")) {
                    tptVersionFromLic = Integer.parseInt(field.substring(17));
                    continue;
                }
                if (field.startsWith("ValidUntil=")) {
                    Date d = new SimpleDateFormat("dd.MM.yy").parse(field.substring(11));
                    // The parsed date is midnight at the start of that day, and adding 86400000 ms
                    // (one day) keeps the license valid through the whole named day.
                    validUntilFromLic = new Date(d.getTime() + 86400000L);
                    continue;
                }
                // Any field starting with IsEvalLicense marks the line as an evaluation license,
                // whatever its value.
                if (!field.startsWith("IsEvalLicense")) continue;
                isCommercial = false;
            }
            // A line licensed for a higher version number also covers lower ones.
            if (serNrFromLic != serNr || tptVersionFromLic < tptVersionNumber) continue;
            // The time server is queried only when a matching line has an expiry date, and only
            // once.
            if (validUntilFromLic != null && DongleLicenseCheck.today == null) {
                DongleLicenseCheck.today = DongleLicenseCheck.getTimeFromTimeServer();
            }
            if (validUntilFromLic != null && validUntilFromLic.before(today)) {
                foundExpiredLic = true;
                continue;
            }
            validLicenses.add(line);
            // One commercial line among the accepted ones makes the whole license commercial.
            this.commercial = this.commercial || isCommercial;
        }
        if (!validLicenses.isEmpty()) {
            this.licenseLines = validLicenses.toArray(new String[validLicenses.size()]);
            return true;
        }
        // An expired match is reported only when no other line is valid.
        if (foundExpiredLic) {
            this.lastError = "The license expired";
        }
        return false;
    }

    private static PublicKey getPublicKey() throws IOException, ClassNotFoundException {
        // serialized java.security.KeyRep of the DSA public key that verifies the license lines
        byte[] buffer = new byte[]{ /* PUBLIC_KEY_BYTES */ };
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        ObjectInputStream ois = new ObjectInputStream(bais);
        // A missing class during deserialization surfaces as ClassNotFoundException, which
        // checkDongleLic handles as a license error.
        PublicKey publicKey = (PublicKey)ois.readObject();
        ois.close();
        return publicKey;
    }

    /**
     * Returns the later of the local clock and the time from an NTP server. On timeout (3 s) or
     * any error it returns the local clock, so the result is never earlier than local time.
     */
    private static Date getTimeFromTimeServer() {
        long time = System.currentTimeMillis();
        try (DatagramSocket socket = new DatagramSocket();){
            socket.setSoTimeout(3000);
            InetAddress address = InetAddress.getByName("de.pool.ntp.org");
            byte[] buf = new byte[48];
            // 27 is 0x1B: leap indicator 0, version 3, mode 3 (client), per the NTP header layout.
            buf[0] = 27;
            int i = 1;
            while (i < 16) {
                buf[i] = 0;
                ++i;
            }
            DongleLicenseCheck.encodeTimestamp(buf, 16, 0.0);
            DongleLicenseCheck.encodeTimestamp(buf, 24, 0.0);
            DongleLicenseCheck.encodeTimestamp(buf, 32, 0.0);
            // NTP counts seconds from 1900; 2208988800 is the number of seconds from then to the
            // Unix epoch.
            DongleLicenseCheck.encodeTimestamp(buf, 40, (double)System.currentTimeMillis() / 1000.0 + 2208988800.0);
            DatagramPacket packet = new DatagramPacket(buf, buf.length, address, 123);
            socket.send(packet);
            DatagramPacket responsePacket = new DatagramPacket(buf, buf.length);
            socket.receive(responsePacket);
            byte[] responseData = responsePacket.getData();
            // The answer overwrites buf, since the response packet shares the request's array.
            time = Math.max(time, DongleLicenseCheck.getTransTime(responseData));
        }
        catch (RuntimeException | IOException throwable) {
            // empty catch block
        }
        return new Date(time);
    }

    /**
     * Writes an NTP 64-bit timestamp big-endian: exponents 24 down to -32 give 4 bytes of whole
     * seconds, then 4 bytes of fraction. For 1.5, byte 3 becomes 1 and byte 4 becomes 128.
     */
    private static void encodeTimestamp(byte[] buf, int pos, double value) {
        for (int i = 0; i < 8; ++i) {
            double d = Math.pow(2.0, (3 - i) * 8);
            buf[pos + i] = (byte)(value / d);
            value -= (double)(DongleLicenseCheck.unsignedByteToShort(buf[pos + i]) * d);
        }
        buf[7] = (byte)(Math.random() * 255.0);
    }

    /**
     * Returns the byte read as unsigned, so -1 becomes 255 and 5 stays 5.
     */
    private static short unsignedByteToShort(byte b) {
        if ((b & 0x80) == 128) {
            return (short)(128 + (b & 127));
        }
        return b;
    }

    /**
     * Decodes the 8-byte timestamp at offset 32 of the response, the server receive timestamp in
     * the NTP layout, into Unix milliseconds.
     */
    private static long getTransTime(byte[] buf) {
        double d = 0.0;
        for (int i = 0; i < 8; ++i) {
            d += (double)DongleLicenseCheck.unsignedByteToShort(buf[32 + i]) * Math.pow(2.0, (3 - i) * 8);
        }
        // An all-zero timestamp yields 0, so the caller's Math.max keeps the local time.
        if (d == 0.0) {
            return 0L;
        }
        return (long)((d - 2208988800.0) * 1000.0);
    }
}
