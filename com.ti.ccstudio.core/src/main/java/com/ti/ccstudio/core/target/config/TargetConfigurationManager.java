package com.ti.ccstudio.core.target.config;

import com.ti.ccstudio.core.CCStudioPlugin;
import com.ti.ccstudio.core.PathManager;
import com.ti.ccstudio.system.setup.HardwareDbException;
import com.ti.ccstudio.system.setup.IFlatSystemSetupFile;
import com.ti.ccstudio.system.setup.SystemSetupPlugin;
import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.ccstudio.system.setup.SystemSetupWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * This class manages the creation and referencing of target configuration files.
 * 
 */
public class TargetConfigurationManager {

	/**
	 * Key of the project persistent property that holds the active configuration file as a path
	 * relative to the project.
	 */
	public static final QualifiedName PROJECT_TARGET_CONFIGURATION_ID = 
		new QualifiedName("com.ti.ccstudio.core", "activeTargetConfiguration");

	/**
	 * The preference to use for setting the default DSS target configuration file.
	 */
	public static final String DEFAULT_TARGET_CONFIG_FILE = "DEFAULT_CCS_TARGET_CONFIGURATION";

	/**
	 * The directory holding the target configurations shipped with CCS.
	 */
	public static final IPath DEFAULT_CONFIG_DIR = PathManager.INSTANCE
			.getCCSBaseDir().append("common/targetdb/configurations");

	/**
	 * Singleton instance
	 */
	public static TargetConfigurationManager INSTANCE = new TargetConfigurationManager();

	/**
	 * Returned for every empty result, so callers should treat the returned list as read-only.
	 */
	private static final ArrayList<SystemSetupReader.Cpu> NO_CPUS = new ArrayList<SystemSetupReader.Cpu>(0);
	/**
	 * A set, so a listener added twice is notified once. Access is guarded by this set's own
	 * monitor.
	 */
	private HashSet<ITargetConfigurationManagerListener> confFileListener = new HashSet<ITargetConfigurationManagerListener>();
	private boolean isInitialized;

	private TargetConfigurationManager() {
	}

	/**
	 * Initializes the target configuration manager. Sets the default target
	 * configuration file that DSS is to use. Repeated calls should be a noop.
	 */
	public synchronized void initialize() {
		// The method is synchronized, so only the first caller sets the DSS default; the flag is
		// set before that work runs.
		if (isInitialized) {
			return;
		}
		isInitialized = true;
		
		// Setup the DSS default config file
		setDSSTargetConfigFile(getDefaultConfigFile().toOSString());
	}

	public void addListener(ITargetConfigurationManagerListener listener) {
		synchronized (confFileListener) {
			this.confFileListener.add(listener);
		}
	}

	public void removeListener(ITargetConfigurationManagerListener listener) {
		synchronized (confFileListener) {
			this.confFileListener.remove(listener);
		}
	}

	/**
	 * Create a new target configuration file and make it the active one for
	 * the project.
	 * 
	 * 
	 * @param project
	 *            {@link IProject} to add new target configuration file to
	 * @param configFilePath
	 *            Relative path to this project where the file is supposed to
	 *            be created.
	 * @param connection
	 *            The connection to put into the new file
	 * @param boardOrDevice
	 *            The board or device to put into the new file
	 * @return true on success, otherwise false on failure
	 */
	public boolean createNewConfiguration(IProject project,
			IPath configFilePath, SystemSetupWriter.SetupItem connection, SystemSetupWriter.SetupItem boardOrDevice) {
		// Validate the project
		if (project == null || configFilePath == null
				|| configFilePath.isEmpty()) {
			// A null project or a null or empty path gives false and nothing is written.
			return false;
		}
		
		// configFilePath is resolved against the project location, for example project at /ws/p
		// plus cfg/a.ccxml gives /ws/p/cfg/a.ccxml.
		IPath absoluteConfigFilePath = project.getLocation().append(configFilePath);

		// Make sure the given config file does not already exist, return
		// success if it does.
		if(absoluteConfigFilePath.toFile().exists()) {
			// An existing file counts as success. It is not made active and listeners are not
			// told.
			return true;
		}

		// Parent folders are made first so the writer has a place to put the file.
		if (!absoluteConfigFilePath.toFile().getParentFile().exists()) {
			absoluteConfigFilePath.toFile().getParentFile().mkdirs();
		}
		
		// Create the file
		String error = CCStudioPlugin.getDefault().getSystemSetupWriter().createNewConfiguration(
				absoluteConfigFilePath.toString(), connection, boardOrDevice);

		// See if the creation succeeded
		if(error != null) {
			// The writer returns an error message on failure and null on success.
			CCStudioPlugin.log(error, null);
			return false;
		}

		// Set this config file as the active one for the project
		setActiveTargetConfigurationProperty(project, configFilePath.toString());

		// Synchronize the project with the generated file system changes
		try {
			// Refresh so the new file shows as a workspace resource. A failed refresh still
			// returns true, since the file and property are already in place.
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
		}

		return true;
	}

	/**
	 * Return the full path to the default configuration file.
	 */
	public IPath getDefaultConfigFile() {
		return getDefaultConfigFile(SystemSetupPlugin.getDefault()
				.getPreferences());
	}

	/**
	 * Return the full path to the default DSS configuration file.
	 * 
	 * @param preferences
	 *            The preference store to look for the preference
	 */
	public IPath getDefaultConfigFile(IEclipsePreferences preferences) {
		// An unset preference gives an empty path rather than an absolute one.
		String path = preferences.get(DEFAULT_TARGET_CONFIG_FILE, "");
		if (path.length() == 0) {
			return new Path("");
		}
		// Stored values may be relative; PathManager turns them into absolute paths.
		return new Path(PathManager.INSTANCE.toAbsolute(path));
	}

	/**
	 * Sets the full path to the default configuration file.
	 */
	public void setDefaultConfigFilePath(IPath path) {
		setDefaultConfigFilePath(SystemSetupPlugin.getDefault()
				.getPreferences(), path);
	}

	/**
	 * Sets the full path to the default configuration file.
	 * <p>
	 * Also, let the DSS default configuration file be changed.
	 * 
	 * @param preferences
	 *            The preference store where the preference should be place.
	 * 
	 * @param path
	 *            Location of the default configuration file
	 */
	public void setDefaultConfigFilePath(IEclipsePreferences preferences,
			IPath path) {
		String pathStr = path.toOSString();
		preferences.put(DEFAULT_TARGET_CONFIG_FILE, pathStr);
		try {
			// A failed flush is ignored, since the value is already held in the in-memory
			// preferences.
			preferences.flush();
		} catch (BackingStoreException e) {
			// Ignore since we already put the default property in the run time
			e.printStackTrace();
		}
		// The system property changes before listeners hear of it. Listeners run while the set's
		// lock is held, so add and remove calls from other threads wait until all are notified.
		setDSSTargetConfigFile(pathStr);
		synchronized (confFileListener) {
			for (ITargetConfigurationManagerListener listener : confFileListener) {
				// Each listener is isolated so that one that throws does not stop the others from
				// being told.
				try {
					listener.defaultConfigFileChanged(path);
				} catch (Exception e) {
					// Assumes that this listener is not working.
				}
			}
		}
	}

	/**
	 * Notify all listeners that a file is renamed.
	 * 
	 * @param oldName
	 *            Old file path
	 * @param newName
	 *            New file path
	 */
	public void RenameFile(IPath oldName, IPath newName) {
		// Only notifies listeners. Nothing is moved on disk.
		synchronized (confFileListener) {
			for (ITargetConfigurationManagerListener listener : confFileListener) {
				try {
					listener.fileRenamed(oldName, newName);
				} catch (Exception e) {
					// Assumes that this listener is not working.
				}
			}
		}
	}

	/**
	 * Sets the DSSCORE library system default target configuration FILE
	 * (Shareable Resource File)
	 * 
	 */
	public void setDSSTargetConfigFile(String fullPath) {
		String toSet = fullPath;
		// Null means fall back to the default configuration file from preferences.
		if (toSet == null) {
			toSet = getDefaultConfigFile().toOSString();
		}
		System.setProperty(DEFAULT_TARGET_CONFIG_FILE, toSet.trim());
	}

	/**
	 * Return the list of cpu's (and devices) contained within the given
	 * configuration file.
	 */
	public ArrayList<SystemSetupReader.Cpu> getTargets(String configFile) {
		// A null file, a read failure or a null result all give the shared empty list.
		if (configFile == null) {
			return NO_CPUS;
		}

		// Get the cpus from the setup writer
		try {
			ArrayList<SystemSetupReader.Cpu> listofCpus = CCStudioPlugin.getDefault().getSystemSetupWriter()
					.getListOfCpus(configFile, true);
			if (listofCpus != null) {
				return listofCpus;
			}
		} catch (HardwareDbException e) {
		}
		return NO_CPUS;
	}
	
	/**
	 * Found errors are appended to errors, which is not cleared and may be null. A null file or a
	 * read failure gives false and leaves errors untouched. A null result from the writer counts
	 * as valid.
	 */
	public boolean isValidSystemSetupFile(String configFile,ArrayList<SystemSetupReader.ErrorReport> errors){
		if (configFile == null) {
			return false;
		}
		try {
			ArrayList<SystemSetupReader.ErrorReport> found = CCStudioPlugin.getDefault().getSystemSetupWriter().getErrorMessages(configFile);
			// Hand the errors back to the caller
			if (errors != null && found != null) {
				errors.addAll(found);
			}
			if (found != null && found.size() > 0) {
				return false;
			}
			return true;
		} catch (HardwareDbException e) {
			return false;
		}
	}

	/**
	 * Sets the persistent property in the given project under the key
	 * {@link #PROJECT_TARGET_CONFIGURATION_ID} to the given value.
	 * 
	 * @param project
	 * @param persistentPath
	 */
	public void setActiveTargetConfigurationProperty(IProject project,
			String persistentPath) {
		try {
			// An unchanged value returns early, so listeners hear only of real changes. A null
			// value never matches and is always stored.
			if(persistentPath != null
					&&persistentPath.equals(getActiveTargetConfigurationProperty(project))) {
				return;
			}
			
			// Set the value in the persistent store.
			project.setPersistentProperty(
					PROJECT_TARGET_CONFIGURATION_ID, persistentPath);
			
			// Notify listeners that the property changed
			synchronized (confFileListener) {
				for (ITargetConfigurationManagerListener listener : 
					confFileListener) {
					try {
						listener.activeConfigFileChanged(project, 
								Path.fromOSString(persistentPath));
					} catch (Exception e) {
						// Assumes that this listener is not working.
					}
				}
			}

		} catch (CoreException e) {
			CCStudioPlugin.log(e);
		}
	}

	/**
	 * Returns the string value (if any) associated with the key
	 * {@link #PROJECT_TARGET_CONFIGURATION_ID} in the persistent property map
	 * for the project
	 * 
	 */
	public String getActiveTargetConfigurationProperty(IProject project) {
		// A CoreException, as for a closed or missing project, reads as no property.
		try {
			return project
					.getPersistentProperty(PROJECT_TARGET_CONFIGURATION_ID);
		} catch (CoreException e) {
			return null;
		}
	}

	/**
	 * Checks if the path specified by pathStr exists in the workspace either as
	 * a resource, or on the file system.
	 * 
	 * @param project
	 *            The project in context.
	 * @param pathStr
	 *            The path as String.
	 * 
	 * @return True if the path specified by pathStr exists in the workspace
	 *         either as a resource, or on the file system. False otherwise.
	 */
	public boolean isTargetConfigurationPathExist(IProject project,
			String pathStr) {

		String physicalPath = getPhysicalPath(project, pathStr);
		if (pathStr != null && pathStr.length() != 0 
				&& new File(physicalPath).exists())
			return true;

		return false;
	}

	/**
	 * Check if the pathString is virtual path of a resource in the project. If
	 * it is retrieve the physical path on the file system and return it.
	 * Otherwise return the pathString as it is.
	 * 
	 * @param pathStr
	 *            The path of the file as String.
	 * 
	 * @return physical path on the file system
	 */
	private static String getPhysicalPath(IProject project, String pathStr) {

		if (project == null || pathStr == null)
			return pathStr;

		IPath projectPath = project.getLocation();
		IPath path = new Path(pathStr);

		// If the specified path is part of this project, then convert path to
		// physical location.
		if (projectPath.isPrefixOf(path)) {
			String projectLocation = projectPath.toString();
			String filePathString = path.toString();
			String physicalString = filePathString.substring(projectLocation
					.length());
			IResource targetConfiguration = project.findMember(physicalString);

			if (targetConfiguration != null)
				return targetConfiguration.getLocation().toString();
		}

		return pathStr;
	}
	
	/**
	 * Returns the active system setup file location
	 * @param project
	 * @return location of the active system setup file, default Location if no active file
	 */
	public IPath getTargetConfigurationLocation(IProject project){
		// Falls back to the default when there is no property, or the project or file is not
		// accessible. The default itself is empty if no preference is set.
		IPath activeConfigFile = getActiveTargetConfiguration(project);
		if (!activeConfigFile.isEmpty())
			return activeConfigFile;

		return getDefaultConfigFile();
	}
	/**
	 * Returns the IPath of the file pointed to by the persistent property
	 * {@link #PROJECT_TARGET_CONFIGURATION_ID}. If no such property exists, an
	 * empty Path is returned.
	 * 
	 * @param project
	 * @return
	 */
	public IPath getActiveTargetConfiguration(IProject project) {
		if (project != null && project.isAccessible()) {
			String property = getActiveTargetConfigurationProperty(project);
			if (property != null && property.length() > 0) {
				// The stored property is project-relative and must name an existing, accessible
				// member.
				IResource resource = project.findMember(new Path(property));
				if (resource != null && resource.isAccessible()) {
					return resource.getLocation();
				}
			}
		}
		return new Path("");
	}

	/**
	 * Get the map (pair of property name and value) defined in the device
	 * section of the System Setup File,.
	 * 
	 * @param targetConfigurationFilePath
	 *            The path of the system setup file to use
	 * @param cpu
	 *            The target cpu in the system setup file
	 * @return map from defined device section in the system setup file, or NULL
	 *         if the file could not be opened.
	 */
	public Map<String, String> getDeviceProperties(
			String targetConfigurationFilePath, SystemSetupReader.Cpu cpu) {

		IFlatSystemSetupFile flatFile = getFlatSystemSetupFile(targetConfigurationFilePath);

		if (flatFile == null)
			return null;

		// Order matters: later puts override earlier ones. A cpu property beats a device property
		// with the same key, and either may replace partnum. The map is null only when the file
		// cannot be opened.
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("partnum", flatFile.getPartNumber());
		Map<String, String> deviceProperties = flatFile
				.getDeviceProperties(cpu);

		if (deviceProperties != null)
			properties.putAll(deviceProperties);

		Map<String, String> cpuProperties = flatFile.getCpuProperties(cpu);
		if (cpuProperties != null)
			properties.putAll(cpuProperties);

		return properties;
	}

	/**
	 * Get the flat system setup file of the given target configuration file.
	 * 
	 * @param targetConfigurationFilePath
	 *            The path of the system setup file to use
	 * @return A IFlatSystemSetupFile for the requested location. Null if any
	 *         error occurred.
	 */
	public IFlatSystemSetupFile getFlatSystemSetupFile(
			String targetConfigurationFilePath) {

		if (targetConfigurationFilePath == null)
			return null;

		// Calls that lock the same writer instance are serialised with this open.
		synchronized (CCStudioPlugin.getDefault().getSystemSetupWriter()) {

			// Normalize the path separators

			if (targetConfigurationFilePath != null) {
				// Separators are normalized, for example C:\cfg\a.ccxml becomes C:/cfg/a.ccxml on
				// Windows.
				targetConfigurationFilePath = new Path(
						targetConfigurationFilePath).toString();
			}

			try { // open the flat system setup file to get the properties from.
				return CCStudioPlugin.getDefault().getSystemSetupWriter()
						.openFlatSystemSetupFile(targetConfigurationFilePath);

			} catch (HardwareDbException e) {
			}
		}
		return null;
	}

	/**
	 * Interface for all listener to this manager
	 */
	public interface ITargetConfigurationManagerListener {
		/**
		 * Method to call on the listeners when the default config file is
		 * updated.
		 * 
		 * @param newConfigFile
		 */
		public void defaultConfigFileChanged(IPath newConfigFile);

		/**
		 * Method to call on the listeners when the configuration file
		 * referenced by a project is changed.
		 * 
		 * @param project
		 * @param newConfigFile
		 */
		public void activeConfigFileChanged(IProject project,
				IPath newConfigFile);

		/**
		 * Method to call on the listeners when a file is renamed.
		 * 
		 * @param oldName
		 *            old name of the file
		 * @param newName
		 *            new name of the file
		 */

		public void fileRenamed(IPath oldName, IPath newName);
	}
}
