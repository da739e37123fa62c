/*
 * Declares an adaptable handle that exposes a configuration file's name and path location.
 */
package com.ti.ccstudio.core.target.config;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;

public interface ITargetConfigurationFile extends IAdaptable {
	public String getName();
	public IPath getLocation();
}
