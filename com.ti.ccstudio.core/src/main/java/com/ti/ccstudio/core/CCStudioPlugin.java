package com.ti.ccstudio.core;

import com.ti.ccstudio.core.internal.IXPCOMRuntimeAdapter;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.core.internal.CommonCorePlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleContext;

/**
 * Manages state of the XPCOM adapter, among other things that may be needed so other plugins build
 * only on top of "com.ti.ccstudio.core".
 */
public class CCStudioPlugin extends BaseCCSPlugin {

    /**
     * Simple name of the XPCOM runtime adapter extension point, relative to <code>PLUGIN_ID</code>.
     */
    private static final String        ID_EXTENSION_POINT_NAME = "xpcomRuntimeAdapter";

    /**
     * Plugin identifier for this plugin,
     */
    public static final String PLUGIN_ID = "com.ti.ccstudio.core"; //$NON-NLS-1$

    /**
     * Set in singletonInit and cleared in singletonDispose; null outside the plugin's active life.
     */
    private static CCStudioPlugin     plugin;

    /**
     * Created lazily by getXPCOMRuntimeAdapter; stays null if no extension supplies a usable
     * class.
     */
    private IXPCOMRuntimeAdapter      xpcomRuntimeAdapter;

    private SystemSetupWriter         systemSetupWriter;

    /**
     * A distinct String instance, not a literal, so this lock object is never shared with other
     * code that interns the same text.
     */
    private final String              lock_xpcomRuntimeAdapter = new String("xpcomRuntimeAdapter");

    /**
     * Separate lock so building the setup writer never waits on adapter lookup and the reverse.
     */
    private final String              lock_systemSetupWriter   = new String("systemSetupWriter");

    /**
     * Registers this instance as the singleton.
     * 
     * @see com.ti.common.core.BaseTIPlugin#singletonInit()
     */
    protected void singletonInit() {
        plugin = this;
    }

    /**
     * Clears the singleton instance.
     * 
     * @see com.ti.common.core.BaseTIPlugin#singletonDispose()
     */
    protected void singletonDispose() {
        plugin = null;
    }

    /**
     * Singleton accessor. Returns <code>null</code> if no instance is currently registered.
     * 
     * @return the only instance of this plugin class.
     */
    public static CCStudioPlugin getDefault() {
        // The static helpers below call this without a null check, so they only work while the
        // plugin is registered.
        return plugin;
    }

    /**
     * Plugin start hook. Publishes the development, test and clean mode flags as system
     * properties.
     * 
     * @param context
     *            per the plugin contract
     * @exception Exception
     *                per the plugin contract
     */
    protected void doStart(BundleContext context) throws Exception {
        // Mode flags are published as text "true" or "false" so code outside OSGi can read them as
        // plain system properties.
        System.setProperty("ccs.inDevelopmentMode", Boolean.toString(Platform.inDevelopmentMode())); //$NON-NLS-1$
        System.setProperty("ccs.inTestMode", Boolean.toString(CommonCorePlugin.inTestMode()));       //$NON-NLS-1$
        System.setProperty("ccs.inCleanMode", Boolean.toString(CommonCorePlugin.inCleanMode()));    //$NON-NLS-1$
    }

    /**
     * Gets the XPCOM runtime adapter instance.
     * 
     * @return instance of XPCOM runtime adapter class
     */
    public IXPCOMRuntimeAdapter getXPCOMRuntimeAdapter() {
        // Lookup and creation happen under the lock, so concurrent callers see at most one search
        // per null adapter.
        synchronized (lock_xpcomRuntimeAdapter) {
            if (this.xpcomRuntimeAdapter == null) {
                IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint(
                        PLUGIN_ID + "." + ID_EXTENSION_POINT_NAME);

                // Every configuration element of every extension is tried; each success overwrites
                // the previous one, so the last one created wins.
                for (IExtension e : ep.getExtensions()) {
                    for (IConfigurationElement delegateElement : e.getConfigurationElements()) {
                        try {
                            this.xpcomRuntimeAdapter = (IXPCOMRuntimeAdapter) delegateElement
                                    .createExecutableExtension("class"); //$NON-NLS-1$
                        } catch (CoreException cx) {
                            // A failing contribution is logged and skipped; the loop goes on with
                            // the rest.
                            log(cx);
                        }
                    }
                }
            }

            // May still be null when nothing could be created, and then the next call searches the
            // registry again.
            return this.xpcomRuntimeAdapter;
        }
    }

    /**
     * Returns the shared Setup Writer instance.
     * 
     * @return the shared Setup Writer instance.
     */
    public SystemSetupWriter getSystemSetupWriter() {
        // Built once under its own lock; both directories are read from PathManager at first use
        // only.
        synchronized (lock_systemSetupWriter) {
            if (this.systemSetupWriter == null) {
                this.systemSetupWriter = new SystemSetupWriter();
                // Database and user directories are fixed at creation; later changes to
                // PathManager values do not reach this writer.
                this.systemSetupWriter.setInstallDirectory(PathManager.INSTANCE
                        .getSystemSetupDatabaseDir().toString());
                this.systemSetupWriter.setUserDirectory(PathManager.INSTANCE
                        .getSystemSetupUserDir().toString());
            }

            return this.systemSetupWriter;
        }
    }

    /**
     * Utility method for creating status objects.
     * 
     * @param severity
     *            The severity; one of <code>OK</code>, <code>ERROR</code>, <code>INFO</code>,
     *            <code>WARNING</code>, or <code>CANCEL</code>.
     * @param code
     *            plugin specific status code
     * @param msg
     *            a human readable message, localized to the current locale
     * @param t
     *            a low-level exception, or <code>null</code> if not applicable
     * @return the new status object
     */
    public static IStatus createStatus(int severity, int code, String msg, Throwable t) {
        // Status objects are built through the registered instance, so this needs getDefault() to
        // be non-null.
        return getDefault().doCreateStatus(severity, code, msg, t);
    }

    /**
     * Utility method to log messages from this plugin.
     * 
     * @param status
     *            instance of <code>IStatus</code> to log
     */
    public static void log(IStatus status) {
        getDefault().doLog(status);
    }

    /**
     * Record an exception to the facility for this plugin.
     * 
     * @param t
     *            The exception to record.
     */
    public static void log(Throwable t) {
        getDefault().doLog(t);
    }

    /**
     * Record an exception to the facility for this plugin.
     * 
     * @param message
     *            Message preceding the exception trace record.
     * @param t
     *            The exception to record.
     */
    public static void log(String message, Throwable t) {
        getDefault().doLog(message, t);
    }
}
