/*
 * Stand-in for IProductDelegate of bundle com.ti.common.core, another bundle of the product that is
 * not served anywhere: what the common core asks of the product it runs in.
 */
package com.ti.common.core.internal;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * The product the common core runs in.
 */
public interface IProductDelegate {

    public IPath getInstallLocation();

    public IPath getBasePackageRepository();

    public boolean handlesProject(IProject project);

    /**
     * Runs r once the product has finished its initialization.
     */
    public void runWhenReady(Runnable r);

    public Set<String> getSetting(String name);

    public void setSetting(String name, Set<String> value);

    public void persistSettings();
}
