/*
 * Starts the application. The default locale is set to English, release installs are checked for
 * required JVM flags, and the look and feel is applied. The arguments are then scanned for batch
 * mode. A class loader over the directories and jars collected by ProductInfos is built inside a
 * license loop and returned only after a check succeeds. That loader becomes the context class
 * loader on the event dispatch thread and the main thread, and ApplicationBoot.main is invoked
 * through it by reflection, so the application classes come from that loader.
 */
package com.zalnezo.loader.tpt;

import com.formdev.flatlaf.FlatLightLaf;
import com.zalnezo.loader.ZalnezoClassLoader;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

class TptLoader {

	/**
	 * Only ever used as a name string, so the class is resolved by the class loader built in
	 * initClassloader.
	 */
	private static final String APPLICATIONBOOT_CLASS = "com.zalnezo.util.boot.ApplicationBoot";

	public static void main(String[] argv)
		throws
		java.lang.ClassNotFoundException,
		java.lang.NoSuchMethodException,
		InvocationTargetException,
		java.lang.IllegalArgumentException,
		java.lang.IllegalAccessException,
		Exception
	{
		Locale.setDefault(Locale.ENGLISH);
		// Make sure no insecure JVM options are used
		if(ProductInfos.isRelease()) {
		    abortOnInsecureJvmConfiguration();
		}

		initLookAndFeel();
		boolean			commandMode = false;

		// Only an exact "--batchmode" argument counts, and argv is still passed unchanged to the
		// application.
		for (String element : argv)
		{
			if ("--batchmode".equals(element))
			{
				commandMode = true;
				break;
			}
		}

		final ZalnezoClassLoader	pcl = initClassloader(commandMode);

		// Runs later on the event dispatch thread, after which the pushed queue takes over
		// dispatching from the system queue.
		SwingUtilities.invokeLater(() -> {
		    Thread.currentThread().setContextClassLoader(pcl);
		    // Adds an application wide event queue.
                    Toolkit tk = Toolkit.getDefaultToolkit();
                    EventQueue eventQueue = new EventQueue();
                    tk.getSystemEventQueue().push(eventQueue);
		});

		startApplication(argv, pcl);
	}

    /**
     * Sets the FlatLaf light look and feel and disables D3D rendering, except
     * on Linux.
     */
    private static void initLookAndFeel() {
        if (!ProductInfos.IS_LINUX_VERSION) {
            try {
                UIManager.setLookAndFeel(new FlatLightLaf());
            } catch (UnsupportedLookAndFeelException e) {
                // keep the default look and feel
            }

            // Deactivate the D3D rendering.
            System.setProperty("sun.java2d.d3d", "false");

        }

    }

	/**
	 * Start continues only if "-XX:+DisableAttachMechanism" is among the JVM input arguments and
	 * "-Dcom.sun.management.jmxremote" is not. Each test compares whole arguments, ignoring case.
	 */
	private static void abortOnInsecureJvmConfiguration() {
		final List<String> arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
        final boolean remoteDebugging = arguments.stream().anyMatch(i-> "-Dcom.sun.management.jmxremote".equalsIgnoreCase(i));
        final boolean attachDetected = arguments.stream().anyMatch(i-> "-XX:+DisableAttachMechanism".equalsIgnoreCase(i));
        if(!attachDetected || remoteDebugging) {
            System.err.println("Refusing to start in insecure JVM configuration.");
            System.exit(-1);
        }
    }

	private static void startApplication(String[] argv, final ZalnezoClassLoader loader)
		throws
		ClassNotFoundException,
		NoSuchMethodException,
		IllegalAccessException,
		InvocationTargetException
	{
		Thread.currentThread().setContextClassLoader(loader);
		Class<?>	applicationBoot = loader.loadClass(APPLICATIONBOOT_CLASS);

		// The String[] argv is wrapped in an Object[] so that invoke passes it as the single
		// parameter instead of spreading its elements.
		Method		mainMethod = applicationBoot.getMethod("main", new Class[] { String[].class });

		mainMethod.invoke(null, new Object[] { argv });
	}

	/**
	 * Loops until a license check succeeds or the process exits. Each pass with license data
	 * builds a fresh loader and check thread, and each failed pass asks for new license data or
	 * terminates.
	 */
	private static ZalnezoClassLoader initClassloader(boolean commandMode)
	{
	    LicenseData licenseData = LicenseData.readProperties();
		String 		licenseInformationMessage = null;
		LicenseCheck licenseCheck = null;
		boolean         wasDialogBefore = false;
		while (true)
		{
			String 		errorMessage = null;
			if (licenseData != null) {

			    licenseCheck = licenseData.getLicenseCheck();

                List<File> directories = ProductInfos.getClasspathDirs();
                List<File> jarFiles = ProductInfos.getJarFiles();
                final ZalnezoClassLoader    pcl = new ZalnezoClassLoader(licenseCheck, directories, jarFiles);

                try {
                    LicenseCheckThread licenseCheckThread = new LicenseCheckThread(pcl, licenseCheck);
                    licenseCheckThread.start();
                    // Waits at most 60000 ms. If the thread is still alive, licenseCheck is set to
                    // null, so the denied-message step is skipped and the timeout text reaches the
                    // dialog.
                    licenseCheckThread.join(60000L);
                    if (licenseCheckThread.isAlive()) {
                        // Too slow.
                        licenseCheck = null;
                        errorMessage = "License check was interrupted after 60 secs. Please verify your license configuration.";
                        licenseCheckThread.interrupt();
                    }
                    else if (licenseCheckThread.checked) {
                        final LicenseCheck finalLicenseCheck = licenseCheck;
                        Runtime.getRuntime().addShutdownHook(new Thread() {
                            @Override
                            public void run() {
                                finalLicenseCheck.returnLicense(null);
                            }
                        });
                        return pcl;
                    }
                }
                catch (InterruptedException | RuntimeException e) {

                    // Failures while starting or joining the check thread end the process with
                    // exit code -1, after a console message on Linux or a dialog elsewhere.
                    if (ProductInfos.IS_LINUX_VERSION) {
                        System.err.println("Error loading " + ProductInfos.PRODUCT_NAME
                                + ". Probably your connection to the license server is corrupted");

                    }
                    else {
                        JOptionPane.showMessageDialog(null, "Error loading " + ProductInfos.PRODUCT_NAME
                                + ". Either your dongle is defect or"
                                + " your connection to the license server is corrupted", ProductInfos.PRODUCT_NAME
                                + " start error", JOptionPane.ERROR_MESSAGE, LoaderUtil.WARNING48);
                    }
                    System.exit(-1);
                }
			}
			// After a finished but unsuccessful check, a denied message from the check becomes the
			// dialog's information text.
			if(licenseCheck != null) {
                String licManMsg = licenseCheck.getLastDeniedMessage();
                if (licManMsg != null) {
                    errorMessage = "License required.";
                    licenseInformationMessage = licManMsg;
                }
            }
			/*
			 * So calling this with an empty errorMessage is ok and it is done to show at least a license dialog
			 * to hand in a key because right now there is none or an invalid one. This case will only happen if
			 * there is no error at all so far!
			 */
			if (!ProductInfos.IS_LINUX_VERSION)
			{
				if (!commandMode)
				{
					licenseData = LicenseDialog.showDialog(null, errorMessage, licenseInformationMessage);
				}
				else
				{
				    // From the second batch-mode pass on, a missing error is replaced by a generic
				    // text so the dialog never repeats silently.
				    if (wasDialogBefore && errorMessage == null) errorMessage = "License could not be approved. Please adjust your license setup."
;					licenseData = LicenseDialog.showDialog(null, "A license is required to start " + ProductInfos.PRODUCT_NAME + ".", errorMessage);
					wasDialogBefore = true;
				}

				// A null result ends the process. Otherwise the loop retries with the newly
				// entered license data.
				if (licenseData == null) System.exit(-1);

				// continue and check again
			}
			else
			{
				// No dialog is available on Linux, so any failed pass prints the information and
				// exits.
				if(licenseInformationMessage!= null) {
					System.err.println(licenseInformationMessage);
				}
				System.exit(-1);
			}
		}
	}

	/**
	 * Runs the license check on its own thread so the caller can bound it with join. After join
	 * returns, checked is visible to the joining thread.
	 */
	private static class LicenseCheckThread extends Thread
	{
		ZalnezoClassLoader	classLoader;
		LicenseCheck		  licenseCheck;
		boolean			 checked = false;

		public LicenseCheckThread(ZalnezoClassLoader newClassLoader, LicenseCheck newLicenseCheck)
		{
			super("LC-check");
			classLoader = newClassLoader;
			licenseCheck = newLicenseCheck;
		}

		@Override
		public void run()
		{
			try
			{
				// A version of 0 or less skips getLicense, so checked stays false.
				int version = classLoader.getClassVersion(APPLICATIONBOOT_CLASS);

				if (version > 0 && licenseCheck.getLicense(null, version))
				{
					Class<?>	applicationBoot = classLoader.loadClass(APPLICATIONBOOT_CLASS);

					Method		setLcMethod = applicationBoot.getMethod("setLc", new Class[] { Object.class });

					setLcMethod.invoke(null, new Object[] { licenseCheck });

					checked = true;
				}
			} catch (SecurityException | ReflectiveOperationException ex)
			{
				// Reflective or security failures leave checked false, which the main loop treats
				// as an unsuccessful check.
				checked = false;
			}
		}
	}
}
