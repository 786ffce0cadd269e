package com.zalnezo.loader;

import com.zalnezo.loader.tpt.LicenseCheck;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.stream.Stream;

/**
 * The product class loader: serves the product's class folders and jars, with the loader's own
 * class loader as its parent. The license check is the one granted for the product; the classes
 * served here are not encrypted, so it decrypts none.
 */
public class ZalnezoClassLoader extends URLClassLoader {

    public ZalnezoClassLoader(LicenseCheck licenseCheck, List<File> directories, List<File> jarFiles) {
        super(Stream.concat(directories.stream(), jarFiles.stream()).map(ZalnezoClassLoader::toUrl).toArray(URL[]::new),
                ZalnezoClassLoader.class.getClassLoader());
    }

    private static URL toUrl(File file) {
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The class file version (major) of the class as this loader finds it, or -1 where it finds
     * none.
     */
    public int getClassVersion(String className) {
        URL classFile = getResource(className.replace('.', '/') + ".class");
        if (classFile == null) {
            return -1;
        }
        try (DataInputStream in = new DataInputStream(classFile.openStream())) {
            in.readInt(); // magic
            in.readUnsignedShort(); // minor version
            return in.readUnsignedShort();
        } catch (IOException e) {
            return -1;
        }
    }
}
