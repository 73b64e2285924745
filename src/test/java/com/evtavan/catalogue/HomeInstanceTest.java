/*
 * Checks how Home.getInstance chooses its class. A catalogue.properties resource under
 * com/evtavan/catalogue wins over the system property named after Home's class, and that property
 * wins over the HomeBase default. The choice is made once per loaded Home class, so homeClassWith
 * loads the project classes again through a new class loader for every case. The system property
 * is changed between those loads.
 */
package com.evtavan.catalogue;

import static org.junit.Assert.assertEquals;

import com.evtavan.catalogue.impl.HomeBase;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Home.getInstance() picks its class once per loaded Home class, so each case loads Home afresh.
 */
public class HomeInstanceTest {

    /** A deployment's own Home. */
    public static class ShopHome extends HomeBase {
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Loads this project's classes anew, with the given folder first on the classpath. */
    private static String homeClassWith(File extraClasspath) throws Exception {
        // The parent refuses every com.evtavan. class, which makes the URLClassLoader load them
        // itself instead of handing back the already loaded Home.
        ClassLoader withoutProjectClasses = new ClassLoader(HomeInstanceTest.class.getClassLoader()) {
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("com.evtavan.")) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        };
        // The extra folder comes first, so its catalogue.properties is the one found. The other
        // two entries are where Home and this test class, which holds ShopHome, were loaded from.
        URL[] classpath = new URL[] {extraClasspath.toURI().toURL(),
                Home.class.getProtectionDomain().getCodeSource().getLocation(),
                HomeInstanceTest.class.getProtectionDomain().getCodeSource().getLocation()};
        ClassLoader loader = new URLClassLoader(classpath, withoutProjectClasses);
        // Compares by class name, because a class from the new loader is never equal to this
        // loader's ShopHome.class.
        return loader.loadClass(Home.class.getName()).getMethod("getInstance").invoke(null).getClass().getName();
    }

    @Test
    public void choosesPropertiesFileThenSystemPropertyThenHomeBase() throws Exception {
        File withProperties = folder.newFolder();
        File catalogueDir = new File(withProperties, "com/evtavan/catalogue");
        catalogueDir.mkdirs();
        FileWriter properties = new FileWriter(new File(catalogueDir, "catalogue.properties"));
        properties.write(Home.class.getName() + "=" + ShopHome.class.getName() + "\n");
        properties.close();
        File without = folder.newFolder();

        System.setProperty(Home.class.getName(), HomeBase.class.getName());
        // The system property names HomeBase, yet the properties file wins with ShopHome.
        assertEquals(ShopHome.class.getName(), homeClassWith(withProperties));
        System.setProperty(Home.class.getName(), ShopHome.class.getName());
        assertEquals(ShopHome.class.getName(), homeClassWith(without));
        System.clearProperty(Home.class.getName());
        assertEquals(HomeBase.class.getName(), homeClassWith(without));
    }
}
