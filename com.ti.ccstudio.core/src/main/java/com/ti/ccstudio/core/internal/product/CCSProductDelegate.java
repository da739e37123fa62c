/*
 * Decides whether a workspace project is a CCS project, reports install paths, and keeps a
 * multi-valued settings store backed by ccs.properties in the user configuration area and in the
 * install's shared configuration area. Both files are read once in the constructor. getSetting
 * merges shared values before user values, setSetting records only the user's values beyond the
 * shared set, and persistSettings writes the user file back under a file lock when something
 * changed. runWhenReady queues callers until every initialization participant from the extension
 * registry has signalled readiness, then a background job drains the queue.
 */
package com.ti.ccstudio.core.internal.product;

import com.ti.ccstudio.core.CCStudioPlugin;
import com.ti.ccstudio.core.PathManager;
import com.ti.common.core.internal.IProductDelegate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class CCSProductDelegate implements IProductDelegate
{
    /**
     * File name used for both the user and the shared settings file, each resolved inside its own
     * configuration directory.
     */
    private static final String FILE__CCS_PROPERTIES = "ccs.properties";
    
    /**
     * Set by the first deferred runWhenReady call and never cleared, so participants are asked at
     * most once.
     */
    private boolean isInitializing;
    /**
     * Set by the drain job once the deferred queue is empty; after that runWhenReady runs callers
     * directly on their own thread.
     */
    private boolean isInitialized;
    /**
     * Filled lazily from the extension registry by getInitializationParticipants and reused after
     * that.
     */
    private Set<IProductInitializationParticipant> initializationParticipants;
    /**
     * Waiters still outstanding; created in runWhenReady and emptied as each participant calls
     * back. Guarded by the delegate's monitor, since the set itself is not synchronized.
     */
    private Set<InitializationWaiter> initializationWaiters;
    /**
     * Runnables queued before initialization completes, run in insertion order by the drain job.
     * Guarded by the delegate's monitor.
     */
    private final List<Runnable> deferredRunnables = new LinkedList<Runnable>();
    /**
     * Values from the install-wide configuration area; only read, never written by
     * persistSettings. Left empty when both locations are the same path.
     */
    private final Properties sharedSettings;
    /**
     * User settings from the configuration area; the only values persistSettings writes. Changes
     * synchronize on this object.
     */
    private final Properties settings;
    /**
     * Set by each change made in setSetting and cleared only after a store that did not throw.
     */
    private boolean settings_dirty;
    
    /**
     * Stands for one pending readiness signal; its run method is the callback, and the run that
     * empties the set schedules the job that drains deferredRunnables.
     */
    private class InitializationWaiter implements Runnable
    {
        /**
         * Registers itself in initializationWaiters; callers hold the delegate's monitor, as both
         * uses in runWhenReady do.
         */
        public InitializationWaiter()
        {
            initializationWaiters.add(this);
        }
        
        public InitializationWaiter(final IProductInitializationParticipant participant)
        {
            // Added before the participant is asked, so one that is already ready and calls back at
            // once removes a waiter that is in the set.
            this();
            participant.runWhenReady(this);
        }
        
        @Override
        public void run()
        {
            // Participants may call back on any thread, so the removal and the emptiness check
            // happen under the delegate's monitor.
            synchronized (CCSProductDelegate.this)
            {
                initializationWaiters.remove(this);
                if (initializationWaiters.isEmpty())
                {
                    // All participants are done with initialization
                    // We can now run the deferred Runnables.  This might add
                    // some more stuff, so we need to loop
                    
                    Job j = new Job("Running deferred product operations")
                    {
                        @Override
                        protected IStatus run(IProgressMonitor monitor)
                        {
                            // Each pass snapshots the queue under the lock and runs the snapshot
                            // outside it, so a runnable can call runWhenReady, which still queues
                            // because isInitialized is false, without blocking on the monitor. The
                            // loop ends only when a pass finds the queue empty.
                            while (true)
                            {
                                final List<Runnable> deferredRunnables_copy = new LinkedList<Runnable>();
                                
                                synchronized (CCSProductDelegate.this)
                                {
                                    // Checking emptiness and setting isInitialized under one lock
                                    // means no runWhenReady call can queue a runnable after the
                                    // last pass and be left unrun.
                                    if (deferredRunnables.isEmpty())
                                    {
                                        // Done (no more deferred actions)
                                        isInitialized = true;
                                        break;
                                    }
                                    
                                    deferredRunnables_copy.addAll(deferredRunnables);
                                    deferredRunnables.clear();
                                }
                                
                                for (Runnable r : deferredRunnables_copy)
                                {
                                    r.run();
                                }
                            }
                            
                            return Status.OK_STATUS;
                        }
                    };
                    // A system job, so it is not shown to the user as a normal background task.
                    j.setSystem(true);
                    j.schedule();
                }
            }
        }
    }
    
    /**
     * Loads user settings first, then shared settings only when the install's configuration
     * directory differs from the user one; otherwise sharedSettings stays empty so the same file
     * is not counted twice.
     */
    public CCSProductDelegate()
    {
        final IPath configurationLocation = getConfigurationLocation();
        final IPath sharedConfigurationLocation = getSharedConfigurationLocation();
        
        this.settings = this.loadSettings(configurationLocation);
        
        if (!configurationLocation.equals(sharedConfigurationLocation))
        {
            sharedSettings = this.loadSettings(sharedConfigurationLocation);
        }
        else
        {
            sharedSettings = new Properties();
        }
    }
    
    /**
     * Tests in order: either of two project natures, then a .ccsproject file, then a .cdtbuild
     * file without a .cproject; the first test that applies decides. A CoreException, as hasNature
     * throws for a closed or missing project, yields false.
     */
    public static boolean isCCSProject(final IProject project)
    {
        try
        {
            // CCS projects are identified by their nature
            if (project.hasNature("com.ti.ccstudio.core.ccsNature"))
            {
                return true;
            }
            if (project.hasNature("com.ti.ccstudio.managedbuild.core.ccsNature"))
            {
                return true;
            }
            
            // When .ccsproject exists, its size alone decides and the .cdtbuild check is never
            // reached.
            IFile ccsProjectFile = project.getFile(".ccsproject");
            if (ccsProjectFile.exists())
            {
                //  TODO Use better mechanism that correctly reads ccsproject file
                if (ccsProjectFile.getLocation().toFile().length() > 150)
                {
                    return true;
                }
                return false;
            }
            
            IFile cdtBuildFile = project.getFile(".cdtbuild");
            IFile cProjectFile = project.getFile(".cproject");
            
            // Older projects that only have a .cdtbuild file
            if (cdtBuildFile.exists() && !cProjectFile.exists())
            {
                //  Read .cdtbuild file and identify CCS project
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(cdtBuildFile.getContents()));
                
                try
                {
                    // Only the first line containing "<project " matters: the result is whether
                    // that same line contains com.ti.ccstudio.buildDefinitions. With no such line
                    // the method falls through to false.
                    String line= in.readLine();
                    
                    while (line != null)
                    {
                        if (line.contains("<project "))
                        {
                            return line.contains("com.ti.ccstudio.buildDefinitions");
                        }
                        
                        line= in.readLine();
                    }
                }
                catch (IOException e)
                {
                    // Unable to read/parse .cdtbuild, odd
                    CCStudioPlugin.log(e);
                }
                finally
                {
                    if (in != null)
                    {
                        try
                        {
                            in.close();
                        }
                        catch (IOException e)
                        {
                        }
                    }
                }
            }
            
            // Not a CCS project
            return false;
        }
        catch (CoreException e)
        {
            // Not a CCS Project
            return false;
        }
    }

    /**
     * Parent of the product directory; for example, a product directory of /opt/x/ccs gives
     * /opt/x.
     */
    public IPath getInstallLocation()
    {
        return PathManager.INSTANCE.getProductDir().removeLastSegments(1);
    }
    
    public IPath getBasePackageRepository()
    {
        return PathManager.INSTANCE.getCCSBaseDir();
    }    

    public boolean handlesProject(IProject project)
    {
        return CCSProductDelegate.isCCSProject(project);
    }

    /**
     * Runs r at once on the caller's thread if initialization has finished; otherwise queues it,
     * and queued runnables later run on the drain job's thread in queue order.
     */
    public void runWhenReady(Runnable r)
    {
        boolean doRun = false;
        
        // This function is required to be thread-safe
        synchronized (this)
        {
            if (isInitialized)
            {
                // Can run immediately (but need to avoid synchronization
                // deadlock)
                doRun = true;
            }
            else
            {
                // Has to get run later
                deferredRunnables.add(r);
                
                // The first deferred request starts initialization once; later ones just queue. A
                // waiter of its own keeps the set from emptying while the participants are asked,
                // and finishing it schedules the job when there are none or all are already ready.
                if (!isInitializing)
                {
                    isInitializing = true;
                    initializationWaiters = new LinkedHashSet<InitializationWaiter>();
                    InitializationWaiter asking = new InitializationWaiter();
                    for (IProductInitializationParticipant participant : getInitializationParticipants())
                    {
                        // A participant that calls back at once on this thread re-enters the
                        // monitor already held here, which Java locks allow.
                        new InitializationWaiter(participant);
                    }
                    asking.run();
                }
            }
        }
        
        if (doRun)
        {
            r.run();
        }
    }
    
    /**
     * On the first call, builds the set by instantiating the class attribute of every
     * configuration element under the extension point. An element that fails to load is logged and
     * skipped. Synchronized, so the set is filled only once.
     */
    private synchronized Set<IProductInitializationParticipant> getInitializationParticipants()
    {
        if (initializationParticipants == null)
        {
            initializationParticipants = new LinkedHashSet<IProductInitializationParticipant>();
            
            IExtensionRegistry reg = Platform.getExtensionRegistry();
            IExtensionPoint ep = reg.getExtensionPoint("com.ti.ccstudio.core.productInitializationParticipants");
            
            for (IExtension e : ep.getExtensions())
            {
                for (IConfigurationElement elemParticipant : e.getConfigurationElements())
                {
                    try
                    {
                        initializationParticipants.add((IProductInitializationParticipant)elemParticipant.createExecutableExtension("class"));
                    }
                    catch (CoreException cx)
                    {
                        CCStudioPlugin.log(cx);
                    }
                }
            }
        }
        
        return initializationParticipants;
    }

    /**
     * Returns a new set with shared values first, then user values, duplicates dropped. A name
     * absent from both gives an empty set, never null. Example: shared "a;b;" and user "b;c;" give
     * [a, b, c].
     */
    public Set<String> getSetting(String name)
    {
        Set<String> value = new LinkedHashSet<String>();
        
        // Get shared value
        Set<String> sharedValue = decodeSetting(sharedSettings.getProperty(name));
        if (sharedValue != null)
        {
            value.addAll(sharedValue);
        }
        
        // Local value
        Set<String> userValue = decodeSetting(settings.getProperty(name));
        if (userValue != null)
        {
            value.addAll(userValue);
        }
        
        return value;
    }

    /**
     * Null removes the user entry, while shared values stay visible through getSetting. Otherwise
     * only values not already shared are stored. Example: shared [a] and value [a, b] store "b;".
     */
    public void setSetting(String name, Set<String> value)
    {
        synchronized (settings)
        {
            if (value == null && settings.containsKey(name))
            {
                // Remove any previous settings
                settings.remove(name);
                settings_dirty = true;
            }
            else if (value != null)
            {
                Set<String> value_trimmed = new LinkedHashSet<String>(value);
                
                // Pull out shared values (they would be redundant)
                Set<String> sharedValue = decodeSetting(sharedSettings.getProperty(name));
                if (sharedValue != null)
                {
                    value_trimmed.removeAll(sharedValue);
                }                
                
                // Only store non-removed values to prevent values from being indefinitely
                // promoted
                Set<String> userValue = decodeSetting(settings.getProperty(name));
                // userValue is null when no entry exists, so even an empty trimmed set is written
                // once as an empty string; a later identical call decodes that to an empty set,
                // compares equal and writes nothing.
                if (!value_trimmed.equals(userValue))
                {
                    settings.setProperty(name, encodeSetting(value_trimmed));
                    settings_dirty = true;
                }
            }
        }
    }
    
    /**
     * Opens ccs.properties in the given directory, creating an empty file if it is absent, and
     * reads it under a shared lock. Any failure is logged and returns whatever was loaded,
     * possibly nothing.
     */
    private static Properties loadSettings(final IPath configurationLocation)
    {
        final File configLocation = configurationLocation.toFile();
        final Properties settings = new Properties();
        InputStream in = null;
        
        try
        {
            File settingsFile = new File(configLocation, CCSProductDelegate.FILE__CCS_PROPERTIES);
            if (!settingsFile.exists())
            {
                settingsFile.createNewFile();
            }
            
            FileInputStream fis = new FileInputStream(settingsFile);
            in = new BufferedInputStream(fis);
            
            // Lock file for read
            FileChannel fc = fis.getChannel();
            // A shared lock from offset 0 over Long.MAX_VALUE bytes covers the whole file however
            // large it grows, so a writer's exclusive lock and this one exclude each other.
            FileLock fl = fc.lock(0, Long.MAX_VALUE, true);
            try
            {
                settings.load(in);
            }
            finally
            {
                fl.release();
            }
            
        }
        catch (Exception e)
        {
            CCStudioPlugin.log(e);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        
        return settings;
    }
    
    /**
     * Writes only the user settings, and only when dirty. If the store fails, the flag stays set
     * so a later call tries again.
     */
    public void persistSettings()
    {
        synchronized (settings)
        {
            if (!settings_dirty)
            {
                return;
            }
            
            final File configLocation = getConfigurationLocation().toFile();
            OutputStream out = null;
            
            try
            {
                File settingsFile = new File(configLocation, CCSProductDelegate.FILE__CCS_PROPERTIES);
                if (!settingsFile.exists())
                {
                    settingsFile.createNewFile();
                }
                
                FileOutputStream fos = new FileOutputStream(settingsFile);
                out = new BufferedOutputStream(fos);
    
                // Lock file for write
                FileChannel fc = fos.getChannel();
                // An exclusive lock over the whole file, matching the shared lock taken in
                // loadSettings.
                FileLock fl = fc.lock();
                try
                {
                    settings.store(out, null);
                    // Reached only when store returned normally, so a failed write keeps the
                    // settings marked dirty.
                    settings_dirty = false;
                }
                finally
                {
                    fl.release();
                }
            }
            catch (Exception e)
            {
                CCStudioPlugin.log(e);
            }
            finally
            {
                if (out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }
    
    private static IPath getConfigurationLocation()
    {
        // User settings live in the platform configuration area, converted here from its URL path.
        return Path.fromOSString(Platform.getConfigurationLocation().getURL().getPath());
    }
    
    private static IPath getSharedConfigurationLocation()
    {
        // The shared location is the configuration directory under the install location; for
        // example, install /opt/x/ gives /opt/x/configuration.
        return Path.fromOSString(Platform.getInstallLocation().getURL().getPath()).append("configuration");
    }
    
    /**
     * Each value is followed by ';', so [a, b] becomes "a;b;" and an empty set becomes the empty
     * string. To come back unchanged through decodeSetting, values must not contain ';' or leading
     * or trailing whitespace.
     */
    private static String encodeSetting(Set<String> value)
    {
        if (value == null)
        {
            return null;
        }
        
        StringBuilder sb = new StringBuilder();
        for (String s : value)
        {
            sb.append(s + ';');
        }
        
        return sb.toString();
    }
    
    /**
     * Splits on ';', trims each token and drops empty ones, so " a ; ;b" gives [a, b]. Null input
     * gives null, so callers can tell an absent key from an empty value.
     */
    private static Set<String> decodeSetting(String s)
    {
        if (s == null)
        {
            return null;
        }
        
        Set<String> value = new LinkedHashSet<String>();
        for (String token : s.split(";"))
        {
            token = token.trim();
            
            if (token.length() != 0)
            {
                value.add(token);
            }
        }
        
        return value;
    }
}
