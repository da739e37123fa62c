/*
 * Stand-in for the activator of bundle com.ti.ccstudio.system.setup, another bundle of the product
 * that is not served anywhere; its preferences hold the default target configuration file.
 */
package com.ti.ccstudio.system.setup;

import com.ti.common.core.BaseTIPlugin;

/**
 * The system setup plug-in.
 */
public class SystemSetupPlugin extends BaseTIPlugin {

    private static SystemSetupPlugin plugin;

    protected void singletonInit() {
        plugin = this;
    }

    protected void singletonDispose() {
        plugin = null;
    }

    public static SystemSetupPlugin getDefault() {
        return plugin;
    }
}
