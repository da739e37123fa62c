/*
 * Checks that PathManager derives each install directory from the "path" entry of the base
 * bundle's properties file, that per-family OS driver paths fall back to a default unless a
 * preference overrides them, that paths convert between absolute and product-relative form, and
 * that no CCStudio 3 install is found. All tests share the PathManager.INSTANCE singleton, so the
 * driver test sets each override back before it ends.
 */
package com.ti.ccstudio.core.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.ccstudio.core.PathManager;
import com.ti.common.core.ICommonTypes.DeviceFamily;

import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** Install paths, OS driver paths, relative paths, the CCStudio 3 lookup. */
public class PathManagerTest {

    /**
     * One shared instance for every test, so any preference set through it outlives the test that
     * set it.
     */
    private final PathManager pm = PathManager.INSTANCE;

    @Test
    public void pathsDeriveFromTheBaseBundleProperties() throws Exception {
        // The expected layout is computed from the base bundle's own /properties entry rather than
        // from hard-coded paths.
        Bundle base = Platform.getBundle("com.ti.ccstudio.base");
        Properties properties = new Properties();
        try (InputStream in = base.getEntry("/properties").openStream()) {
            properties.load(in);
        }
        // Every other directory hangs off this one: for a path of /a/b/c the CCS base is /a/b and
        // the product dir is /a.
        IPath debugServer = new Path(properties.getProperty("path"));
        assertEquals(debugServer, pm.getDebugServerDir());
        // Besides returning the directory, the manager is expected to publish it as the
        // ccs.debugServerDir system property, compared here in string form.
        assertEquals(debugServer.toString(), System.getProperty("ccs.debugServerDir"));

        IPath ccsBase = debugServer.removeLastSegments(1);
        IPath product = ccsBase.removeLastSegments(1);
        // The system setup and OS driver directories both resolve to this bin/linux_ia32 folder,
        // so the test expects a Linux x86 layout.
        IPath bin = debugServer.append("bin/linux_ia32");
        assertEquals(ccsBase, pm.getCCSBaseDir());
        assertEquals(product, pm.getProductDir());
        assertEquals(product.append("tools/compiler"), pm.getCodegenDir());
        assertEquals(product.append("utils"), pm.getUtilsDir());
        assertEquals(debugServer.append("linux"), pm.getXPCOMRuntimeDir());
        assertEquals(bin, pm.getSystemSetupDir());
        assertEquals(bin, pm.getOSDriversDir());
        assertEquals(ccsBase.append("common/targetdb"), pm.getSystemSetupDatabaseDir());
        // The target database must really exist on disk, not just be computed.
        assertTrue(pm.getSystemSetupDatabaseDir().toFile().isDirectory());
        assertEquals(Platform.getStateLocation(base), pm.getSystemSetupUserDir());
    }

    @Test
    public void osDriverPathPreferenceOverridesTheDefaultDriver() {
        // The default driver for TMS470 is libLinuxDriver.so in the OS drivers directory.
        String driver = pm.getOSDriversDir().append("libLinuxDriver.so").toString();
        assertEquals(driver, pm.getOSDriverPath(DeviceFamily.TMS470));
        // C6000 has no default driver and yields an empty string, while an unknown or null family
        // yields null.
        assertEquals("", pm.getOSDriverPath(DeviceFamily.C6000));
        assertNull(pm.getOSDriverPath(DeviceFamily.UNKNOWN));
        assertNull(pm.getOSDriverPath(null));

        pm.setOSDriverPath(DeviceFamily.TMS470, "/opt/driver.so");
        assertEquals("/opt/driver.so", pm.getOSDriverPath(DeviceFamily.TMS470));
        // Setting null drops the override, so the default driver comes back.
        pm.setOSDriverPath(DeviceFamily.TMS470, null);
        assertEquals(driver, pm.getOSDriverPath(DeviceFamily.TMS470));

        pm.setOSDriverPath(DeviceFamily.C6000, "/opt/c6000.so");
        assertEquals("/opt/c6000.so", pm.getOSDriverPath(DeviceFamily.C6000));
        // Setting an empty string leaves nothing stored: the preferences service, asked with a
        // null default, returns null for the C6000 key.
        pm.setOSDriverPath(DeviceFamily.C6000, "");
        assertEquals("", pm.getOSDriverPath(DeviceFamily.C6000));
        assertNull(Platform.getPreferencesService().getString("com.ti.ccstudio.core",
                PathManager.composeOSDriverPreferenceKey(DeviceFamily.C6000), null, null));

        // A key built by composeOSDriverPreferenceKey must be recognised by isOSDriverPreference.
        assertTrue(PathManager.isOSDriverPreference(PathManager.composeOSDriverPreferenceKey(DeviceFamily.TMS470)));
    }

    @Test
    public void relativeAndAbsoluteAgainstTheProductDir() {
        // toRelative strips the product directory prefix and toAbsolute puts it back, so the two
        // round-trip for a path inside the product.
        String inside = pm.getProductDir().append("tools/x.txt").toString();
        assertEquals("tools/x.txt", pm.toRelative(inside));
        assertEquals(inside, pm.toAbsolute("tools/x.txt"));
        // A path outside the product directory comes back unchanged from both methods, and null
        // maps to null.
        assertEquals("/elsewhere/x.txt", pm.toRelative("/elsewhere/x.txt"));
        assertEquals("/elsewhere/x.txt", pm.toAbsolute("/elsewhere/x.txt"));
        assertNull(pm.toRelative(null));
        assertNull(pm.toAbsolute(null));
    }

    @Test
    public void noCCStudio3InstallOffWindows() {
        // Expects null, as the test's name states it is meant for a host that is not Windows.
        assertNull(pm.findCCStudio3InstallDir());
    }
}
