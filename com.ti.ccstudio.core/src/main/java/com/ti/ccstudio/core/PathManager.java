package com.ti.ccstudio.core;

import com.ti.ccstudio.core.internal.IXPCOMRuntimeAdapter;
import com.ti.common.core.ICommonTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.osgi.framework.Bundle;

/**
 * Resolves the locations of the CCS installation directories and OS drivers.
 */
public class PathManager {
    /**
     * Drains a process output stream on its own thread so the child cannot block on a full pipe
     * while the caller waits for it.
     */
    private static class StreamReader extends Thread
    {
        private InputStream is;
        private StringWriter sw;
        
        public StreamReader(InputStream is) {
             this.is = is;
             sw = new StringWriter();
        }
        
        public void run() {
          int c;
          
          // Stops at end of stream; a read error ends the loop and keeps whatever text was read so
          // far.
          try {         
            while ((c = is.read()) != -1) sw.write(c);
          } catch (IOException e) { ; }
            
        }
        
        public String getResult() { return sw.toString(); }
    }
    
    /**
     * Singleton instance declared.
     */
    public static final PathManager INSTANCE = new PathManager();

    /**
     * Accelerator constant for defaulting string values.
     */
    private static final String           EMPTY_STRING = ""; //$NON-NLS-1$

    /**
     * Accelerator that maps ISA Family identifiers to native Win32 driver names..
     */
    private static final Map<String, String>    ISA_FAMILY_IDS_TO_OS_DRIVER_NAMES__WIN32 =
            new HashMap<String, String>();

    static {
        // Driver file name per ISA family ID for Windows; families missing here get an empty
        // default path.
        ISA_FAMILY_IDS_TO_OS_DRIVER_NAMES__WIN32.put(
                "TMS470", "LinuxDriver.dll"); //$NON-NLS-1$
    }

    /**
     * Accelerator that maps ISA Family identifiers to native Linux driver names.
     */
    private static final Map<String, String>    ISA_FAMILY_IDS_TO_OS_DRIVER_NAMES__LINUX =
            new HashMap<String, String>();

    static {
        // Same lookup for Linux, keyed by the family ID.
        ISA_FAMILY_IDS_TO_OS_DRIVER_NAMES__LINUX.put(
                "TMS470", "libLinuxDriver.so"); //$NON-NLS-1$
    }

    /**
     * Accelerator that allows access to this plugin's preference store.
     */
    private static IPreferencesService       preferences;
    
    static {
        // Read once at class load; this needs the Eclipse platform to be running before
        // PathManager is first touched.
        preferences = Platform.getPreferencesService();
    }

    private IPath          ccsInstallLocation;

    private IPath          ccsBaseDirLocation;
    
    private IPath          codegenDir;

    private IPath          utilsDir;

    private IPath          gnuToolsDir;

    private IPath          debugServerDir;

    private IPath          debugServerBinDir;

    private IPath          xpcomRuntimeDir;

    private IPath          systemSetupDir;

    private IPath          targetDBDir;

    private IPath          systemSetupUserDir;

    private IPath          osDriversDir;

    /**
     * Null until findCCStudio3InstallDir runs, then an empty path or the found directory, and
     * never looked up again.
     */
    private IPath          ccs3xInstallLocation;

    /**
     * Private constructor for singleton. All access is through <code>INSTANCE</code>.
     */
    private PathManager() {
        // Order matters below: the debug server directory is resolved first and every other path
        // is derived from it.
        try {
            // read the debug server path from the base plugin's properties file
            URL nativePluginUrl = null;
            Bundle bundle = Platform
                    .getBundle("com.ti.ccstudio.base");
            if (bundle != null) {
                // The properties file of the base bundle gives the default debug server directory
                // under its "path" key.
                URL tmp = bundle.getEntry("/properties");
                if (tmp != null) {
                    nativePluginUrl = FileLocator.resolve(tmp);
                }
            }
            if (nativePluginUrl != null) {
                Properties defaultProps = new Properties();
                FileInputStream in = new FileInputStream(nativePluginUrl.getPath());
                try {
                    defaultProps.load(in);
                } finally {
                    in.close();
                }
                String propString = defaultProps.getProperty("path");
                if ((propString != null) && (propString.length() > 0))
                    debugServerDir = new Path(propString);                
            }
        } catch (IOException e) {
            // An unreadable properties file aborts construction, which fails the class
            // initialisation of PathManager.
            throw new RuntimeException(e);
        }

        // e.g., D:/CCStudio_v3.1Alpha/DebugServer
        String debugServerDir_override = System.getProperty("ccs.debugServerDir"); //$NON-NLS-1$

        // A non-blank ccs.debugServerDir wins over the bundle property; blank or whitespace values
        // are ignored.
        if (debugServerDir_override != null && debugServerDir_override.trim().length() != 0) {
            debugServerDir = Path.fromOSString(debugServerDir_override).removeTrailingSeparator();
        }
        else {
        	if(debugServerDir == null){
        		// Without any source the path is empty, so every derived directory below ends up
        		// relative.
        		debugServerDir = new Path(EMPTY_STRING);
        	}
            
            // Written back so other code reading ccs.debugServerDir sees the value in use; an
            // override is left as given.
            System.setProperty("ccs.debugServerDir", debugServerDir.toString()); //$NON-NLS-1$
        }

        // parent of the debug server directory
        ccsBaseDirLocation = debugServerDir.removeLastSegments(1).removeTrailingSeparator();
        
        // parent of the CCS base directory, unless overridden
        ccsInstallLocation = ccsBaseDirLocation
                .removeLastSegments(1).removeTrailingSeparator();

        // A non-blank ccs.installImageDir replaces the default of two levels above the debug
        // server directory.
        String ccsInstallLocation_override = System.getProperty("ccs.installImageDir"); //$NON-NLS-1$

        if (ccsInstallLocation_override != null
                        && ccsInstallLocation_override.trim().length() != 0) {
            ccsInstallLocation = Path.fromOSString(ccsInstallLocation_override)
                    .removeTrailingSeparator();
        }

        // e.g., D:/CCStudio_v3.1Alpha/tools/compiler/
        codegenDir = ccsInstallLocation.append("tools/compiler");

        // e.g., D:/CCStudio_v3.1Alpha/utils/
        utilsDir = ccsInstallLocation.append("utils");

        // no GNU tools directory is configured
        gnuToolsDir = Path.EMPTY;

        // e.g., D:/CCStudio_v3.1Alpha/DebugServer/bin/win32
        debugServerBinDir = getDebugServerBinDirPath(debugServerDir);

        // e.g., D:/CCStudio_v3.1Alpha/DebugServer/win32
        xpcomRuntimeDir = getXPCOMRuntimeDirPath(debugServerDir);

        // explicit target database directory, if given
        String targetDBDir_override = System.getProperty("ccs.targetDBDir"); //$NON-NLS-1$

        // Left null when not given, which makes getSystemSetupDatabaseDir probe the default
        // locations.
        if (targetDBDir_override != null && targetDBDir_override.trim().length() != 0) {
            targetDBDir = Path.fromOSString(targetDBDir_override).removeTrailingSeparator();
        }

        // e.g., D:/CCStudio_v3.1Alpha/DebugServer/bin/win32
        systemSetupDir = debugServerBinDir;

        // e.g., D:/CCStudio_v3.1Alpha/DebugServer/bin/win32
        osDriversDir = debugServerBinDir;
    }
    
    /**
     * Has no body; calling it only loads the class and so runs the constructor.
     */
    public void initialize() {
       // calling this forces construction of the singleton
    }

    /**
     * Returns the platform specific binary directory below the debug server directory.
     */
    private static IPath getDebugServerBinDirPath(IPath debugServerDir) {
        String os = Platform.getOS();
        String relativePath = "bin/" + os; //$NON-NLS-1$

        // On Linux the binary folder carries an architecture suffix, for example bin/linux_ia32;
        // other systems use bin/ plus the OS name.
        if (Platform.OS_LINUX.equals(os)) {
            relativePath += "_ia32"; //$NON-NLS-1$
        }

        return debugServerDir.append(relativePath);
    }

    /**
     * Returns the platform specific XPCOM runtime directory below the debug server directory.
     */
    private static IPath getXPCOMRuntimeDirPath(IPath debugServerDir) {
        String os = Platform.getOS();
        // Unlike the bin directory, this has no Linux suffix: it is the OS name directly under the
        // debug server directory.
        return debugServerDir.append(os);
    }

    /**
     * @return Returns the product install directory.
     */
    public IPath getProductDir() {
        return this.ccsInstallLocation;
    }

    /**
     * Common method used by CCS GUI and Studio to get the CCS base dir
     * (the parent of the debug server directory).
     */
    public IPath getCCSBaseDir() {
        return this.ccsBaseDirLocation;
    }
    
    /**
     * @return Returns the debugServerDir.
     */
    public IPath getDebugServerDir() {
        return this.debugServerDir;
    }

    /**
     * @return Returns the xpcomRuntimeDir.
     */
    public IPath getXPCOMRuntimeDir() {
        return this.xpcomRuntimeDir;
    }

    /**
     * @return Returns the systemSetupDir.
     */
    public IPath getSystemSetupDir() {
        return this.systemSetupDir;
    }

    /**
     * Returns the absolute path of the target database directory.
     */
    public IPath getSystemSetupDatabaseDir() {
        // An explicit ccs.targetDBDir is returned as is, without checking that it exists.
        if (this.targetDBDir != null) {
            return this.targetDBDir;
        }

        // First choice is three levels above the setup directory; if that folder is missing, the
        // second path is returned without any check.
        IPath targetDbPath = getSystemSetupDir().append(
                "../../../common/targetdb"); //$NON-NLS-1$

        if (!targetDbPath.toFile().isDirectory()) {
            targetDbPath = getSystemSetupDir().append(
                    "../../drivers/TargetDB"); //$NON-NLS-1$
        }

        return targetDbPath;
    }

    /**
     * Returns the absolute path of the system setup directory for the current
     * user. Uses <code>ccs.cacheroot/ti</code> if given, otherwise the XPCOM
     * application data directory, otherwise:
     * <ul>
     * <li>Win32: the system setup directory
     * <li>Linux: <code>HOME/ti</code>
     * </ul>
     */
    public IPath getSystemSetupUserDir() {
        // Cached after the first call, including a null result on systems that are neither Windows
        // nor Linux, which are then resolved again.
        if (this.systemSetupUserDir != null) {
            return this.systemSetupUserDir;
        }

        String os = Platform.getOS();
        IPath userDir = null;

        // ccs.cacheroot takes effect only if its ti subfolder exists or can be created; otherwise
        // the next source is tried.
        String explicit = System.getProperty("ccs.cacheroot"); //$NON-NLS-1$
        if (explicit != null) {
            try {
                userDir = new Path(explicit).append("ti"); //$NON-NLS-1$
                File dir = userDir.toFile();

                dir.mkdirs();

                if (!dir.exists()) {
                    userDir = null;
                }
            } catch (Exception ignore) {
                userDir = null;
            }
        }

        if (userDir == null) {
            // Asking for the adapter may search the extension registry, and needs the
            // CCStudioPlugin singleton to be registered.
            IXPCOMRuntimeAdapter xpcomAdapter = CCStudioPlugin.getDefault()
                    .getXPCOMRuntimeAdapter();

            if (xpcomAdapter != null) {
                userDir = xpcomAdapter.getApplicationDataDir();
            }
        }

        if (userDir == null) {
            if (Platform.OS_WIN32.equals(os)) {
                userDir = getSystemSetupDir();
            } else if (Platform.OS_LINUX.equals(os)) {
                // Linux fallback, for example a home of /home/u gives /home/u/ti.
                userDir = new Path(System.getProperty("user.home")) .append("ti"); //$NON-NLS-1$
            }
        }

        this.systemSetupUserDir = userDir;
        return userDir;
    }

    /**
     * @return Returns the codegenDir.
     */
    public IPath getCodegenDir() {
        return this.codegenDir;
    }

    /**
     * @return Returns the utilsDir.
     */
    public IPath getUtilsDir() {
        return this.utilsDir;
    }

    /**
     * @return Returns the gnuToolsDir. 
     */
    public IPath getGNUToolsDir() {
        return this.gnuToolsDir;
    }

    /**
     * @return Returns the osDriversDir.
     */
    public IPath getOSDriversDir() {
        return this.osDriversDir;
    }

    /**
     * Looks up the location of a CCStudio 3.x installation in the Windows
     * registry. Returns <code>null</code> on other platforms and an empty path
     * if none was found.
     */
    public IPath findCCStudio3InstallDir() {
        if (!Platform.OS_WIN32.equals(Platform.getOS())) {
            return null;
        }

        // Runs the registry query once; Path.EMPTY is stored first so a failed lookup is
        // remembered as empty, not retried.
        if (this.ccs3xInstallLocation == null) {
            this.ccs3xInstallLocation = Path.EMPTY;
            String command = "reg query \"HKCR\\CLSID\\{DE4FA3E7-B47F-11D1-B009-0040055C1953}\\LocalServer32\" /ve"; //$NON-NLS-1$
            try
            {
              Process proc = Runtime.getRuntime().exec(command);
              StreamReader sr = new StreamReader(proc.getInputStream());
              sr.start();
              // Waits for the process and then for the reader, so the whole output is collected
              // before parsing.
              proc.waitFor();
              sr.join();
              
              String result = sr.getResult();
              int i = result.indexOf("REG_SZ");
              if (i != -1) {
                // The value follows the REG_SZ type marker on the same output; missing marker
                // yields an empty result.
                result = result.substring(i + "REG_SZ".length()).trim();
              } else {
                result = EMPTY_STRING;
              }
              if (result.endsWith("cc_app.exe")) {
                File file = new File(result);
                IPath path = Path.fromOSString(file.getAbsolutePath());
                // Three segments are stripped from the executable path, so only a path ending in
                // cc_app.exe counts as a hit.
                path = path.removeLastSegments(3);
                if (path.isAbsolute()) {
                  ccs3xInstallLocation = path;
                }
              }
              
            } catch (Exception e) {
              // Any failure of the query leaves the stored empty path.
              ; 
            }
        }

        return this.ccs3xInstallLocation;
    }

    /**
     * Returns the OS driver path for the given device family: the user
     * preference if set, otherwise the default driver location.
     * 
     * @return the path, or null for a null or unknown family
     */
    public String getOSDriverPath(ICommonTypes.DeviceFamily family) {
        // Null and UNKNOWN families have no preference key and return null before any lookup.
        if (family == null || family == ICommonTypes.DeviceFamily.UNKNOWN) {
            return null;
        }

        // A stored preference wins; only when none exists is the default driver location computed.
        String path = preferences.getString(CCStudioPlugin.PLUGIN_ID,
                composeOSDriverPreferenceKey(family), null, null);

        if (path == null) {
            path = findDefaultOSDriverPath(family);
        }

        return path;
    }

    /**
     * @param family
     * @param path
     *            or null to remove the user setting
     */
    public void setOSDriverPath(ICommonTypes.DeviceFamily family, String path) {
        // A value equal to the default is not stored, so the preference holds only real user
        // overrides and later default changes take effect.
        if (path != null && !path.equals(findDefaultOSDriverPath(family))) {
            CCStudioPlugin.getDefault().getPreferences().put(
                    composeOSDriverPreferenceKey(family), path.toString());
        } else {
            CCStudioPlugin.getDefault().getPreferences().remove(
                    composeOSDriverPreferenceKey(family));
        }
    }

    /**
     * Returns null on unsupported systems, empty text for a family with no known driver or a
     * missing file, otherwise the driver file path.
     */
    private String findDefaultOSDriverPath(ICommonTypes.DeviceFamily family) {
        Map<String, String> lookupTable = null;

        if (Platform.OS_WIN32.equals(Platform.getOS())) {
            lookupTable = ISA_FAMILY_IDS_TO_OS_DRIVER_NAMES__WIN32;
        } else if (Platform.OS_LINUX.equals(Platform.getOS())) {
            lookupTable = ISA_FAMILY_IDS_TO_OS_DRIVER_NAMES__LINUX;
        }

        if (lookupTable != null) {
            String driverName = lookupTable.get(family.getId());

            if (driverName == null) {
                return EMPTY_STRING;
            }

            File file = new File(getOSDriversDir().append(driverName).toString());

            if (!file.isFile()) {
                return EMPTY_STRING;
            }

            // Path is given in platform-neutral form with forward slashes.
            return Path.fromOSString(file.getPath()).toString();
        }

        return null;
    }

    /**
     * Converts the indicated path string to a relative path value based on the
     * product install directory root. If the path is already relative or is
     * NULL, is simply return.
     * 
     * @param pathString
     * @return relative path string
     */
    public String toRelative(String pathString) {
        return toRelative(pathString, getProductDir());
    }

    /**
     * Converts the indicated path string to a relative path value based on the
     * given reference. If the path is already relative or is NULL, is simply
     * return.
     * 
     * @param pathString
     * @param referenceDir
     * @return relative path string
     */
    public static String toRelative(String pathString, IPath referenceDir) {
        // Null passes through, and a relative or empty path is returned as normalised text.
        if (pathString == null) {
            return null;
        }

        IPath path = new Path(pathString);

        if (path.isAbsolute() && !path.isEmpty()) {
            URI valueURI = path.toFile().toURI();
            URI referenceDirURI = referenceDir.toFile().toURI();

            // Both paths become file URIs; relativize returns the value unchanged when it is not
            // below the reference directory.
            return referenceDirURI.relativize(valueURI).getPath();
        }

        return path.toString();
    }

    /**
     * Converts the indicated path string to an absolute path value based on the
     * product install directory root. If the path string is already absolute or
     * is NULL, it is simply returned.
     * 
     * @param pathString
     * @return absolute path string
     */
    public String toAbsolute(String pathString) {
        return toAbsolute(pathString, getProductDir());
    }

    /**
     * Converts the indicated path string to an absolute path value based on the
     * given reference. If the path string is already absolute or is NULL, it is
     * simply returned.
     * 
     * @param pathString
     * @param referenceDir
     * @return absolute path string
     */
    public static String toAbsolute(String pathString, IPath referenceDir) {
        if (pathString == null) {
            return null;
        }

        IPath path = new Path(pathString);

        // Empty paths and absolute paths are returned unchanged; only a non-empty relative path is
        // joined to the reference.
        if (!path.isAbsolute() && !path.isEmpty()) {
            return referenceDir.append(path).toString();
        }

        return path.toString();
    }

    /**
     * @param family
     * @return a name for the indicated device family suitable for persisted
     *         preference storage
     */
    public static String composeOSDriverPreferenceKey(
 ICommonTypes.DeviceFamily family) {
        // Example: a family with ID TMS470 gives the key OSDriverPreferences.TMS470.path.
        return MessageFormat.format("OSDriverPreferences.{0}.path", family //$NON-NLS-1$
                .getId());
    }

    /**
     * @param preferenceKey
     * @return whether the key names an OS driver path preference
     */
    public static boolean isOSDriverPreference(String preferenceKey) {
        // Matches any key made by composeOSDriverPreferenceKey; a null key throws.
        return preferenceKey
              .startsWith("OSDriverPreferences."); //$NON-NLS-1$
    }
}
