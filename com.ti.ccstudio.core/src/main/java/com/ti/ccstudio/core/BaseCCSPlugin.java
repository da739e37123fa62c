package com.ti.ccstudio.core;

import com.ti.common.core.BaseTIPlugin;

import org.osgi.framework.BundleContext;

/**
 * Base class for plugins that are shipped with CCS but don't directly depend
 * on the <code>com.ti.ccstudio.core</code> plugin.
 */
public abstract class BaseCCSPlugin extends BaseTIPlugin {
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ti.common.core.BaseTIPlugin#internalStart(org.osgi.framework.BundleContext)
     */
    protected final void internalStart(BundleContext context) throws Exception {
        // Runs the static path setup before any subclass code, so every CCS plugin sees resolved
        // paths at start.
        initializeXPCOMRuntime();
    }
    
    /**
     * Touching PathManager.INSTANCE is what builds the path singleton; this call only forces that.
     */
    public static void initializeXPCOMRuntime() {
        PathManager.INSTANCE.initialize();    
    }
}
