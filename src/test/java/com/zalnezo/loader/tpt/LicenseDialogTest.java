/*
 * Drives the real license dialog on a display. Each test opens it on a background thread as the
 * loader would, waits until its window shows, acts on its components through the Swing event
 * thread and reads the settings the dialog returns. Private fields are reached by reflection by
 * name, so renaming them in the dialog breaks these tests. The settings file, the license key file
 * and the simulated dongles are removed before and after each test so that no run leaks into
 * another.
 */
package com.zalnezo.loader.tpt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Opens real windows: needs a display (Xvfb). */
class LicenseDialogTest {

    private static final File SETTINGS = new File(ProductInfos.getUserSettingsPath(), "license.properties");

    /**
     * What the open dialog returns; showDialog blocks until the dialog closes, so it runs
     * asynchronously and completes this future when it returns.
     */
    private CompletableFuture<LicenseData> result;

    @BeforeEach
    @AfterEach
    void noSettings() {
        SETTINGS.delete();
        ProductInfos.getLicenseKeyFile().delete();
        System.clearProperty("matrix.dongles");
    }

    /** Opens the dialog as the loader does, and returns it once it shows. */
    private LicenseDialog open() throws Exception {
        // supplyAsync keeps the blocking call off the test thread, which then polls for the
        // window.
        result = CompletableFuture.supplyAsync(() -> LicenseDialog.showDialog(null, "A license is required to start TPT.", null));
        return (LicenseDialog) waitForWindow(window -> window instanceof LicenseDialog);
    }

    private static Window waitForWindow(Predicate<Window> wanted) throws InterruptedException {
        // Polls every 100 ms for up to 100 rounds, about ten seconds, before failing.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && wanted.test(window)) {
                    return window;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the window does not show");
    }

    private LicenseData close(Runnable action) throws Exception {
        // Runs the action on the event thread, then waits up to ten seconds for showDialog to
        // return.
        SwingUtilities.invokeAndWait(action);
        return result.get(10, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(LicenseDialog dialog, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = LicenseDialog.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(dialog);
    }

    private static void type(LicenseDialog dialog, String fieldName, String text) throws Exception {
        JTextField textField = field(dialog, fieldName);
        // Text is set on the event thread, as Swing components require.
        SwingUtilities.invokeAndWait(() -> textField.setText(text));
    }

    @Test
    void settingsMakeTheRoundTripThroughTheDialog() throws Exception {
        LicenseData data = new LicenseData();
        data.licenseType = LicenseType.ZalneZoLicenseServer;
        data.serverAddress = "127.0.0.1";
        data.serverPort = 8123;
        data.userName = "alice";
        // The stored password is the MD5 of its text, in the form the dialog produces.
        data.passWd = LicenseDialog.toMD5Byte("secret".getBytes(StandardCharsets.UTF_8));
        data.proxyType = "HTTP";
        data.proxyAddress = "proxy.example";
        data.proxyPort = 3128;
        // Saved first so that the dialog opens with these values.
        data.saveProperties();

        LicenseDialog dialog = open();
        // A stored password shows as nine asterisks rather than its text.
        assertEquals("*********", this.<JTextField>field(dialog, "ptPasswdField").getText());
        LicenseData shown = close(dialog::okAction);
        // The settings the dialog returns and the file saved on OK both have to match what was
        // written.
        for (LicenseData read : new LicenseData[] { shown, LicenseData.readProperties() }) {
            assertEquals(LicenseType.ZalneZoLicenseServer, read.licenseType);
            assertEquals(Arrays.asList("127.0.0.1", 8123, "alice", "HTTP", "proxy.example", 3128),
                    Arrays.asList(read.serverAddress, read.serverPort, read.userName, read.proxyType, read.proxyAddress, read.proxyPort));
            assertArrayEquals(data.passWd, read.passWd);
        }
    }

    @Test
    void newPasswordIsStoredAsMd5AndLettersInAPortAsZero() throws Exception {
        LicenseDialog dialog = open();
        type(dialog, "ptPasswdField", "secret");
        // A port with letters in it is taken as 0.
        type(dialog, "ptPortField", "80a");
        LicenseData data = close(dialog::okAction);
        assertArrayEquals(LicenseDialog.toMD5Byte("secret".getBytes(StandardCharsets.UTF_8)), data.passWd);
        // An MD5 digest is 16 bytes.
        assertEquals(16, data.passWd.length);
        assertEquals(0, data.serverPort);

        LicenseDialog again = open();
        type(again, "ptPasswdField", "");
        // Clearing the password field saves no password, as an empty array.
        assertEquals(0, close(again::okAction).passWd.length);
    }

    @Test
    void aClickedTileShowsItsCardAndCancelOrClosingReturnsNull() throws Exception {
        LicenseDialog dialog = open();
        JTextField flexLmFileField = field(dialog, "flexLmFileField");
        LicenseTypeButton tile = field(dialog, "btnFlexLmFile");
        // A synthetic mouse press at (5, 5) triggers the tile's selection listener as a real click
        // would.
        SwingUtilities.invokeAndWait(() -> tile.dispatchEvent(
                new MouseEvent(tile, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
        assertEquals(LicenseType.FlexLmFile, dialog.getSelectedButton().getType());
        // The FlexLm file field shows only once the dialog has switched to that type's card.
        assertTrue(flexLmFileField.isShowing());
        // Cancel returns null.
        assertNull(close(dialog::cancelAction));

        LicenseDialog closed = open();
        // Closing the window also returns null, and nothing was saved.
        assertNull(close(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING))));
        assertNull(LicenseData.readProperties());
    }

    @Test
    void importedKeyFileIsAppendedToLicenseKey() throws Exception {
        // An existing key file whose contents have to stay ahead of the imported key.
        Files.writeString(ProductInfos.getLicenseKeyFile().toPath(), "SerNr=1, Signature=00\n");
        File keyFile = File.createTempFile("import", ".key");
        Files.writeString(keyFile.toPath(), "SerNr=4711, Signature=ab\n");

        LicenseDialog dialog = open();
        SwingUtilities.invokeLater(dialog::addLicenseAction);
        // The file chooser is the second dialog that shows, and its content pane holds the chooser
        // as its first component.
        JDialog chooserDialog = (JDialog) waitForWindow(window -> window instanceof JDialog && window != dialog);
        JFileChooser chooser = (JFileChooser) chooserDialog.getContentPane().getComponent(0);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(keyFile);
            chooser.approveSelection();
        });
        // Importing a key closes the dialog with the dongle type selected.
        assertEquals(LicenseType.Dongle, result.get(10, TimeUnit.SECONDS).licenseType);
        // The imported text is appended after a blank line.
        assertEquals("SerNr=1, Signature=00\n\nSerNr=4711, Signature=ab\n",
                Files.readString(ProductInfos.getLicenseKeyFile().toPath()));
    }

    @Test
    void dongleStatusShowsTheSerialAndAPluggedDongleConfirms() throws Exception {
        LicenseDialog dialog = open();
        JLabel dongleLabel = field(dialog, "dongleLabel");
        // Gives the dialog time to update its dongle status while none is attached.
        Thread.sleep(1500);
        assertTrue(dongleLabel.getText().contains("no dongle detected"));
        // Attaching a simulated dongle with serial 4711 makes the dialog close by itself with the
        // dongle type.
        System.setProperty("matrix.dongles", "4711");
        LicenseData data = result.get(10, TimeUnit.SECONDS);
        assertEquals(LicenseType.Dongle, data.licenseType);
        assertTrue(dongleLabel.getText().contains("4711"));
    }
}
