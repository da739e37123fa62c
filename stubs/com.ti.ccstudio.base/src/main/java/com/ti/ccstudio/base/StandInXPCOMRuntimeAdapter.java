/*
 * Stand-in for the XPCOM runtime adapter that the product contributes; the XPCOM runtime is not
 * rebuilt. Its application data dir is this bundle's state location.
 */
package com.ti.ccstudio.base;

import com.ti.ccstudio.core.internal.IXPCOMRuntimeAdapter;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.FrameworkUtil;

public class StandInXPCOMRuntimeAdapter implements IXPCOMRuntimeAdapter {

    public IPath getApplicationDataDir() {
        return Platform.getStateLocation(FrameworkUtil.getBundle(getClass()));
    }
}
