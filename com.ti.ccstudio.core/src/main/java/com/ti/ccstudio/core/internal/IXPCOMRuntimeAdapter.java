package com.ti.ccstudio.core.internal;

import org.eclipse.core.runtime.IPath;

/**
 * Adapter to the XPCOM runtime, contributed through the xpcomRuntimeAdapter extension point.
 */
public interface IXPCOMRuntimeAdapter {
    /**
     * Returns the per-user application data directory, or null if there is none.
     */
    public IPath getApplicationDataDir();
}
