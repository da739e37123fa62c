/*
 * Stand-in for CommonCorePlugin of bundle com.ti.common.core, another bundle of the product that is
 * not served anywhere: the run modes that the plug-ins built on it publish.
 */
package com.ti.common.core.internal;

/**
 * Run modes of the platform.
 */
public class CommonCorePlugin {

    /**
     * True when the system property <code>com.ti.common.core.testMode</code> is "true".
     */
    public static boolean inTestMode() {
        return Boolean.getBoolean("com.ti.common.core.testMode"); //$NON-NLS-1$
    }

    /**
     * True when Equinox was started clean (<code>-clean</code>, system property
     * <code>osgi.clean</code>).
     */
    public static boolean inCleanMode() {
        return Boolean.getBoolean("osgi.clean"); //$NON-NLS-1$
    }
}
