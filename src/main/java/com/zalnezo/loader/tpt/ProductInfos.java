package com.zalnezo.loader.tpt;

import com.zalnezo.util.windows.OSUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;

import org.apache.commons.lang3.SystemUtils;

/**
 * Product constants come from info.properties in this package and are fixed once the class is
 * initialized; the paths below are resolved lazily by init().
 */
@SuppressWarnings("JavadocReference")
public class ProductInfos {

    /** The name of the product. */
    public static final String PRODUCT_NAME;

    /**
     * The version of the product. <br/>
     * Use this version string only in authenticity checks, e.g. to check the
     * compatibility of a plugin with a certain version of TPT. <br/>
     * To know what version the currently running product binaries have,
     * determine the value of {@link #PRODUCT_VERSION_EXTRA}.
     *
     */
    public static final String PRODUCT_VERSION;

    /** The build number of the product. */
    public static final String PRODUCT_BUILDNUMBER;

    /** The year of this version of the product. */
    public static final String PRODUCT_YEAR;

    /**
     * Extra part to {@link #PRODUCT_VERSION} for the currently running product
     * binaries.
     *
     * @see ProductInfos#PRODUCT_VERSION
     */
    public static String PRODUCT_VERSION_EXTRA = "";

    /** The product support email address. */
    public static final String PRODUCT_SUPPORT_EMAIL_ADDRESS;

    /** The product support web page. */
    public static final String PRODUCT_SUPPORT_WEB_PAGE;

    @SuppressWarnings("ucd")
    private static final String PRODUCT_PLUGINS_PREFIX = "tptplugins";

    /**
     * Decides between console output and Swing dialogs, and whether the look and feel is set.
     */
    public static final boolean IS_LINUX_VERSION = SystemUtils.IS_OS_LINUX;

    public static final ImageIcon TPT_ICON;

    public static final ImageIcon TPT_LOGO;

    static {
        // A failed read ends class initialization, so no later caller sees a half-filled set of
        // constants.
        Properties prop = new Properties();
        try {
            // If info.properties is missing, Properties.load throws on the null stream, and that
            // also fails class initialization.
            prop.load(ProductInfos.class.getResourceAsStream("info.properties"));
            PRODUCT_VERSION = prop.getProperty("PRODUCT_VERSION");
            PRODUCT_BUILDNUMBER = prop.getProperty("PRODUCT_BUILDNUMBER");
            PRODUCT_YEAR = prop.getProperty("PRODUCT_YEAR");
            PRODUCT_NAME = prop.getProperty("PRODUCT_NAME");
            PRODUCT_SUPPORT_EMAIL_ADDRESS = prop
                    .getProperty("PRODUCT_SUPPORT_EMAIL_ADDRESS");
            PRODUCT_SUPPORT_WEB_PAGE = prop
                    .getProperty("PRODUCT_SUPPORT_WEB_PAGE");

            // Icon paths are resolved relative to LicenseDialog's package, not through the context
            // class loader.
            TPT_ICON = new ImageIcon(
                    LicenseDialog.class.getResource(prop.getProperty("PRODUCT_ICON")));
            TPT_LOGO = new ImageIcon(
                    LicenseDialog.class.getResource(prop.getProperty("PRODUCT_LOGO")));

        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Set only at the very end of init(), after the root path has passed its checks.
     */
    @SuppressWarnings("ucd")
    private static boolean     initialized    = false;

    private static boolean     isrelease      = false;

    private static boolean     isHeadlessMode = false;

    private static File        tptRootPath    = null;

    /**
     * Filled once by init() and handed out as the live list, with no copy.
     */
    private static List<File>  classpathDirs  = new ArrayList<>();

    private static List<File>  jarFiles       = new ArrayList<>();

    private static List<String> pluginList    = new ArrayList<>();

    private static File        userSettingsRootPath = null;

    private static File        tempDir        = null;

    private static File        configDir      = null;


    /**
     * Retrieves the install path of the product. The install path corresponds
     * to the folder that is shown in <b>Help -> About</b> in TPT.
     */
    public static File getInstallPath() throws RuntimeException {
        init();
        return tptRootPath;
    }

    /**
     * Returns the classpath dirs, but only on development machines (not when
     * run via installer)! No public use!
     */
    /* package */ static List<File> getClasspathDirs() {
        init();
        return classpathDirs;
    }

    /**
     * Like the other getters, this hands out the shared list that the class loader is built from.
     */
    static List<File> getJarFiles() {
        init();
        return jarFiles;
    }

    /**
     * Returns a list of plugin identifiers that is the names of the plugin
     * sub-folders. Don't add or remove entries to the returned list !
     */
    public static List<String> getAllInstalledPluginNames() {
        init();
        return pluginList;
    }

    /**
     * Indicates if current running situation ist release or development stage.
     */
    @SuppressWarnings("ucd")
    public static boolean isRelease() throws RuntimeException {
        init();
        return isrelease;
    }

    /**
     * @return the settings and configuration root folder for the currently
     *         logged on Windows user.
     */
    public static synchronized File getUserSettingsPath() {
        if (userSettingsRootPath == null) {
            /*
             * folder 0: Determine local app data folder.
             */
            File localAppData = OSUtils.getLocalAppDataFolderLocation(true);
            assert localAppData != null;

            /*
             * folder 1: product name, folder 2: install folder name with MD5
             * of the install path.
             */
            File productFolder = getInstallPath();
            String productFolderPath = productFolder.getAbsolutePath();

            String productFolderMd5;
            String md5DirName;
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                // getBytes() uses the platform default charset, so the folder name depends on both
                // the path and that charset.
                byte[] digest = messageDigest
                        .digest(productFolderPath.getBytes());
                productFolderMd5 = LoaderUtil.toXMLString(digest);
                // Example: an install in "C:\tools\X" gives "X_" followed by the encoded digest.
                // Two installs with the same folder name still get separate settings folders.
                md5DirName = String.format("%s_%s", productFolder.getName(), productFolderMd5);
            } catch (NoSuchAlgorithmException nsae) {
                throw new RuntimeException("JRE Error.\n"
                        + "Please contact the support.\n"
                        + PRODUCT_SUPPORT_EMAIL_ADDRESS + ".\n" + "["
                        + nsae.getClass().getName() + "] "
                        + nsae.getMessage());
            }
            File userSettingsPath = new File(
                    new File(localAppData, PRODUCT_NAME), md5DirName);
            // An existing directory is reused. Otherwise mkdirs must succeed, or the cache stays
            // null and the next call tries again.
            if (!userSettingsPath.isDirectory()
                    && !userSettingsPath.mkdirs()) {
                throw new RuntimeException("Could not create " + PRODUCT_NAME
                        + " settings directory: "
                        + userSettingsPath.getAbsolutePath());
            }
            userSettingsRootPath = userSettingsPath;
        }

        return userSettingsRootPath;
    }

    public static synchronized File getLicenseKeyFile() {
        return new File(getUserSettingsPath(), "license.key");
    }

    public static synchronized void setConfigDir(File cDir) {
        ProductInfos.configDir = cDir;
    }

    /**
     * setConfigDir must be called first. Without assertions enabled, this can return null.
     */
    public static synchronized File getConfigDir() {
        assert configDir != null;
        return configDir;
    }

    public static synchronized File getTempDir() throws IOException {
        // Lives below the per-install settings folder, so each install has its own temp area.
        if (tempDir == null) {
            /*
             * The temp dir is placed in the user settings path.
             */

            File tempDirsPath = new File(getUserSettingsPath(), "temp");
            if (!tempDirsPath.isDirectory() && !tempDirsPath.mkdirs()) {
                throw new IOException("Could not create " + PRODUCT_NAME
                        + " temp directory " + tempDirsPath.getAbsolutePath());
            }

            tempDir = tempDirsPath;
        }
        return tempDir;
    }

    public static File createTempDirectory(String dirName) throws IOException {
        // A name with '*' is split at the first asterisk into prefix and suffix, e.g. "run*.tmp"
        // gives "run" and ".tmp". File.createTempFile rejects prefixes shorter than three
        // characters.
        int asteriskIdx = dirName.indexOf('*');
        if (asteriskIdx >= 0) {
            File answer = File.createTempFile(dirName.substring(0, asteriskIdx),
                    dirName.substring(asteriskIdx + 1), getTempDir());
            // createTempFile reserves a unique name; the file is replaced by a directory.
            if (!answer.delete() || !answer.mkdir()) {
                throw new IOException("Could not create directory " + answer);
            }
            return answer;
        } else {
            // Without '*', the fixed name is reused if it exists. It must be a directory, and only
            // one level is created.
            File answer = new File(getTempDir(), dirName);
            if (!answer.exists()) {
                if (!answer.mkdir()) {
                    throw new IOException("Could not create directory "
                            + answer);
                }
            }
            if (!answer.isDirectory()) {
                throw new IOException(
                        "Path does not refer to a directory " + answer);
            }
            return answer;
        }
    }

    /**
     * Synchronized, so concurrent first calls fill the lists only once. A jar URL means an
     * installed product, and a plain file URL means class files in a build tree.
     */
    private static synchronized void init() throws RuntimeException {
        /*
         * Already initialized.
         */
        if (initialized) {
            return;
        }

        String classFileName = ProductInfos.class.getSimpleName() + ".class";

        URL classFile = ProductInfos.class.getResource(classFileName);

        if (classFile == null) {
            throw new RuntimeException(
                    "resource \"" + classFileName + "\" not found.")
;        }

        String protocol = classFile.getProtocol();
        if (protocol.equalsIgnoreCase("jar")) {
            initRelease(classFile);
        } else if (protocol.equals("file")) {
            initDev(classFile);
        } else {
            // Any other class source, for example a remote URL, cannot be mapped to an install
            // directory.
            throw new RuntimeException("protocol type of \"" + classFile
                    + "\" not supported");
        }

        /*
         * Check install path.
         */
        if (!tptRootPath.exists()) {
            throw new RuntimeException(
                    "root path \"" + tptRootPath + "\" does not exist.");
        }
        if (!tptRootPath.isDirectory()) {
            throw new RuntimeException(
                    "root path \"" + tptRootPath + "\" is not a directory.")
;        }

        initialized = true;
    }

    private static void initRelease(URL resource) {
        isrelease = true;

        // For "jar:file:/x/bin/a.jar!/com/...", getFile() returns "file:/x/bin/a.jar!/com/...".
        // The last "!/" separates the jar from the entry.
        URL jarUrl; String jarFileName = resource.getFile();

        try {
            /*
             * Remove jar location from file URL.
             *
             * File URL:
             * "file:/D:/workspace/TPT/temp/installs70tmp/build/unpackliberal/x86_w32/classes/test.jar!/com/zalnezo/mcfg/core/mcfgParamSet.class"
             * -> "file:/D:/workspace/TPT/temp/installs70tmp/build/unpackliberal/x86_w32/classes/test.jar" ->
             * "/D:/workspace/TPT/temp/installs70tmp/build/unpackliberal/x86_w32/classes/test.jar"
             */
            int excIndex = jarFileName.lastIndexOf("!/");
            if (excIndex < 0) {
                throw new RuntimeException(
                        "malformed resource url \"" + jarFileName + "\".");
            }
            jarFileName = jarFileName.substring(0, excIndex);
            jarUrl = new URL(jarFileName);

        } catch (MalformedURLException e) {
            throw new RuntimeException("file extraction of jar file \""
                    + jarFileName + "\" failed.");
        }

        /*
         * Parse jar URL.
         */
        String urlProtocol = jarUrl.getProtocol();
        if (!urlProtocol.equalsIgnoreCase("file")) {
            throw new RuntimeException(
                    "embedded url in \"" + jarUrl + "\" is not a file protocol.")
;        }
        String jarFile = jarUrl.getFile();

        /*
         * Decode all special characters in the URL like file%20name ==>
         * file name.
         */
        jarFile = LoaderUtil.decodeUrlFile(jarFile);

        /*
         * Find jar file.
         */
        File jarNativeFile = new File(jarFile);
        if (!jarNativeFile.exists()) {
            throw new RuntimeException(
                    "jar file \"" + jarUrl + "\" does not exist.")
;        }

        // The install root is fixed as the parent of "bin". A jar anywhere else refuses to start.
        File binDir = normalize(jarNativeFile.getParentFile())
;        if (!binDir.getName().equalsIgnoreCase("bin")) {
            throw new RuntimeException(
                    "jar file \"" + jarUrl + "\" must be located in \"bin\" subfolder of the "
                            + PRODUCT_NAME + " installation")
;        }
        File produktDir = normalize(binDir.getParentFile())
;        tptRootPath = produktDir;

        /*
         * Handle all Plugins
         */
        // handle plugins
        File pluginDir = new File(produktDir, PRODUCT_PLUGINS_PREFIX)
;        if (!pluginDir.isDirectory()) {
            throw new RuntimeException("No plugins directory found")
;        }
        for (File f : listFiles(pluginDir)) {
            if (f.isDirectory()) {
                // Each subfolder name is a plugin id, and the jars in its lib and tools folders go
                // onto the class path.
                pluginList.add(f.getName())
;                addJarsFromLibAndToolsSubdirs(f); // handling
                // lib and tools
                // for each
                // plugin
            }
        }
        // Sorted so the plugin order does not depend on the order the file system lists entries
        // in.
        Collections.sort(pluginList);

        /*
         * Base lib jar files.
         */
        File libDir = new File(produktDir, "lib");
        if (!libDir.exists()) {
            throw new RuntimeException(
                    "lib directory \"" + libDir + "\" does not exist.")
;        }
        for (File libFile : listFiles(libDir)) {
            if (libFile.getName().endsWith(".jar") && libFile.isFile()) {
                addJarFile(libFile);
            }
        }
        // The only class path directory in a release is the install root. Everything else comes
        // from jars.
        classpathDirs.add(tptRootPath);
    }

    private static void initDev(URL resource) {
        isrelease = false;

        /*
         * Decode all special characters in the URL like file%20name ==> file
         * name.
         */
        String classFile = resource.getFile();

        String classFileLocation = LoaderUtil.decodeUrlFile(classFile);

        /*
         * Find settings root path.
         */
        File nativeClassFile = new File(classFileLocation);
        if (!nativeClassFile.exists()) {
            throw new RuntimeException(
                    "class file \"" + resource + "\" does not exist.")
;        }

        /*
         * Remove elements of the class resource to the path.
         */
        File temp = nativeClassFile;
        // One step up per package level plus three. For "com.zalnezo.loader.tpt.ProductInfos" (4
        // dots) that is 7 steps: 5 reach the directory that holds "com", and the root is two
        // levels above it.
        int numOfParentsToRemove = 3 + ProductInfos.class.getName()
                .replaceAll("[^.]", "").length();

        while (numOfParentsToRemove > 0) {
            temp = temp.getParentFile();
            numOfParentsToRemove--;
        }
        ProductInfos.tptRootPath = temp;

        /*
         * Find the binc folders:
         */
        for (File f : listFiles(tptRootPath))
        {
            String name = f.getName();
            // Only top-level "tpt-*" folders and "native" are searched for binc output and
            // installs4* or resource folders.
            if (f.isDirectory() && (name.matches("tpt-.*") || name.equals("native")))
            {
                File binc = new File(f, "binc");
                if (binc.isDirectory())
                {
                    classpathDirs.add(binc);
                    // load plugins in binc
                    File probPluginDir = new File(binc, PRODUCT_PLUGINS_PREFIX)
;                    if (probPluginDir.isDirectory()) {
                        for (File g : listFiles(probPluginDir)) {
                            if (g.isDirectory()) {
                                // The same plugin id can show up under several binc folders, but
                                // it is listed once.
                                if (!pluginList.contains(g.getName())) {
                                    pluginList.add(g.getName())
;                                }
                                addJarsFromLibAndToolsSubdirs(g); // handling
                                // lib and tools for each
                                // plugin
                            }
                        }
                    }
                }

                for (File res: listFiles(f))
                {
                    boolean isInstalls = res.getName().startsWith("installs4");
                    boolean isResource = res.getName().equals("resource");
                    if (isInstalls || isResource)
                    {
                        if (res.isDirectory())
                        {
                            classpathDirs.add(res);
                        }
                        else
                        {
                            // A file named like an installs4 or resource folder stops startup
                            // instead of being skipped.
                            throw new RuntimeException("Resource " + res + " is not a directory");
                        }
                    }
                    if (isInstalls)
                    {
                        File probPluginDir2 = new File(res, PRODUCT_PLUGINS_PREFIX)
;                        if (probPluginDir2.exists()) {
                            // Plugins under installs4* contribute jars but are not added to the
                            // plugin id list.
                            for (File g : listFiles(probPluginDir2)) {
                                if (g.isDirectory()) {
                                    addJarsFromLibAndToolsSubdirs(g); // handling
                                    // lib
                                    // and
                                    // tools
                                    // for
                                    // each
                                    // plugin
                                }
                            }

                        }
                        // lib
                        File probLibDir = new File(res, "lib");
                        if (probLibDir.exists()) {
                            for (File jarFile : listFiles(probLibDir)) {
                                if (jarFile.getName().endsWith(".jar") && jarFile.isFile()) {
                                    addJarFile(jarFile);
                                }
                            }

                        }
                    }
                }
            }
        }

        Collections.sort(pluginList);

        // The optional sibling "<root>-doc" folder adds its installs4* folders. If it is missing,
        // listFiles returns an empty array.
        File docResources = new File(tptRootPath.getParentFile(),
                tptRootPath.getName() + "-doc")
;        for (File f : listFiles(docResources)) {
            if (f.getName().startsWith("installs4") && f.isDirectory()) {
                classpathDirs.add(f);
            }
        }
    }

    /**
     * Returns all file resources with the given name. Usually returns a single
     * file if existing, but may contain multiple files, e.g. for service
     * definitions using the name META-INF/services/service.name in the product
     * and jars. Entries with non-matching file paths are silently discarded, not
     * causing an error.
     *
     * @param resourceId
     *            full resource path, e.g. "META-INF/services/service.name" or
     *            "com/zalnezo/abc/Example.xml"
     * @return modifiable list of matching files
     */
    public static List<File> getFileResources(String resourceId) {
        List<File> answer = new ArrayList<File>();
        init();
        // A leading '/' is dropped so the id resolves below each base directory instead of as an
        // absolute path.
        if (resourceId.startsWith("/")) {
            resourceId = resourceId.substring(1);
        }
        for (File baseDir: classpathDirs)
        {
            File resource = new File(baseDir, resourceId);
            if (resource.exists()) {
                answer.add(resource);
            }
        }
        return answer;
    }

    /**
     * Normalizes a possibly relative path with respect to the current working
     * directory.
     * 
     * @param someDir
     *            A path.
     * @return A file object for the given normalized path.
     */
    private static File normalize(File someDir) {
        File answer;
        try {
            // Canonicalization resolves "..", symbolic links and case. If that fails, the absolute
            // path is used instead.
            answer = someDir.getCanonicalFile();
        } catch (IOException e) {
            answer = someDir.getAbsoluteFile();

        }
        return answer;
    }

    private static void addJarsFromLibAndToolsSubdirs(File probPluginPath) {
        addJarsFromLibAndToolsSubdirsImpl(new File(probPluginPath, "lib"));
        addJarsFromLibAndToolsSubdirsImpl(new File(probPluginPath, "tools"));
    }

    private static void addJarsFromLibAndToolsSubdirsImpl(File libOrToolsDir) {
        // Walks subfolders of any depth. A missing lib or tools folder yields nothing.
        for (File aFileOrFolder : listFiles(libOrToolsDir)) {
            // also iterate into subfolders
            if (aFileOrFolder.isDirectory()) {
                addJarsFromLibAndToolsSubdirsImpl(aFileOrFolder);
            } else if (aFileOrFolder.isFile() && aFileOrFolder.getName().endsWith(".jar")) {
                addJarFile(aFileOrFolder);
            }
        }
    }

    private static boolean addJarFile(File jarFile) {
        return jarFiles.add(jarFile);
    }

    private static File[] listFiles(File dir) {
        // listFiles returns null for a missing folder, a non-directory or an I/O error. The empty
        // array lets callers loop without checks.
        File[] files = dir.listFiles();
        return (files == null ? new File[0] : files);
    }

    /**
     * Keeps whether TPT is start in command line mode, e.g. via running
     * TPT_GUI.bat &quot;script(abc)&quot;
     * <P>
     * <B>Attention:</B> does NOT indicate true headless operation, e.g. on a
     * server via VNC by using <code>-Djava.awt.headless=true</code>!!!
     */
    public static boolean isHeadlessMode() {
        return isHeadlessMode;
    }

    /**
     * @param headless
     *            whether TPT runs in command line mode
     * @see #isHeadlessMode()
     */
    public static void setHeadlessMode(boolean headless)
    {
        isHeadlessMode = headless;
    }

}
