/*
 * Stand-in for BaseTIPlugin of bundle com.ti.common.core, another bundle of the product that is not
 * served anywhere: the start and stop sequence, status creation, logging and preferences that its
 * subclasses call.
 */
package com.ti.common.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.BundleContext;

/**
 * Base class of the TI plug-ins.
 */
public abstract class BaseTIPlugin extends Plugin {

    /**
     * Registers the singleton, then runs the internal start and the subclass start hooks.
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
        singletonInit();
        internalStart(context);
        doStart(context);
    }

    public void stop(BundleContext context) throws Exception {
        singletonDispose();
        super.stop(context);
    }

    protected abstract void singletonInit();

    protected abstract void singletonDispose();

    protected void internalStart(BundleContext context) throws Exception {
    }

    protected void doStart(BundleContext context) throws Exception {
    }

    protected IStatus doCreateStatus(int severity, int code, String msg, Throwable t) {
        return new Status(severity, getBundle().getSymbolicName(), code, msg, t);
    }

    protected void doLog(IStatus status) {
        getLog().log(status);
    }

    protected void doLog(Throwable t) {
        doLog(t.getMessage(), t);
    }

    protected void doLog(String message, Throwable t) {
        doLog(doCreateStatus(IStatus.ERROR, 0, message, t));
    }

    /**
     * Returns the instance preferences of this plug-in, the node named by its bundle's symbolic
     * name.
     */
    public IEclipsePreferences getPreferences() {
        return InstanceScope.INSTANCE.getNode(getBundle().getSymbolicName());
    }
}
