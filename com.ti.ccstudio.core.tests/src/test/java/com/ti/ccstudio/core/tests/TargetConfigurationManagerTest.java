/*
 * Tests TargetConfigurationManager against a fresh workspace project per test. It covers creating
 * a configuration file and making it active, storing and publishing the default file, the fallback
 * to that default, and reading CPUs, errors and device properties through the target database. The
 * class itself is the listener: setUp registers it and tearDown removes it, and each event is
 * recorded as a string in heard so order and content can be asserted. The manager is a shared
 * singleton, so state such as the default file carries from one test to the next.
 */
package com.ti.ccstudio.core.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.ccstudio.core.PathManager;
import com.ti.ccstudio.core.target.config.TargetConfigurationManager;
import com.ti.ccstudio.core.target.config.TargetConfigurationManager.ITargetConfigurationManagerListener;
import com.ti.ccstudio.system.setup.SystemSetupPlugin;
import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Target configuration files. */
public class TargetConfigurationManagerTest implements ITargetConfigurationManagerListener {

    /**
     * The probe and dual-core descriptions must exist in the target database, since every created
     * configuration names them.
     */
    private static final SetupItem PROBE = new SetupItem("Probe", "connections/probe.xml");
    private static final SetupItem DEVICE = new SetupItem("DualCore", "devices/dual_core.xml");
    /**
     * The tests delete no project, so this counter makes each project name unique across tests:
     * targets1, targets2 and so on.
     */
    private static int projects;

    private final TargetConfigurationManager tcm = TargetConfigurationManager.INSTANCE;
    private final List<String> heard = new ArrayList<String>();
    private IProject project;

    /**
     * Records the new default file.
     */
    public void defaultConfigFileChanged(IPath newConfigFile) {
        heard.add("default " + newConfigFile);
    }

    /**
     * Records the project and its new active file.
     */
    public void activeConfigFileChanged(IProject p, IPath newConfigFile) {
        heard.add("active " + p.getName() + " " + newConfigFile);
    }

    /**
     * Records both names of a renamed file.
     */
    public void fileRenamed(IPath oldName, IPath newName) {
        heard.add("renamed " + oldName + " " + newName);
    }

    @BeforeEach
    public void setUp() throws Exception {
        // Pre-increment, so the first project is targets1.
        project = TestProjects.create("targets" + ++projects);
        tcm.addListener(this);
    }

    @AfterEach
    public void tearDown() {
        // Removing the listener keeps later tests from hearing events they did not cause.
        tcm.removeListener(this);
    }

    /**
     * The path is relative to the project, and the returned location is absolute.
     */
    private IPath createConfiguration() {
        assertTrue(tcm.createNewConfiguration(project, new Path("cfg/x.ccxml"), PROBE, DEVICE));
        return project.getLocation().append("cfg/x.ccxml");
    }

    @Test
    public void createNewConfigurationMakesTheActiveFile() {
        IPath file = createConfiguration();
        assertNotNull(project.findMember("cfg/x.ccxml"));
        assertEquals(file, tcm.getActiveTargetConfiguration(project));
        // The event reports the project-relative path, heard once.
        assertEquals(List.of("active " + project.getName() + " cfg/x.ccxml"), heard);

        heard.clear();
        // Creating the same file again still succeeds but raises no event, since the active file
        // is unchanged.
        assertTrue(tcm.createNewConfiguration(project, new Path("cfg/x.ccxml"), PROBE, DEVICE));
        assertEquals(List.of(), heard);

        // A null project, an empty path or a missing description each give false and write no
        // file.
        assertFalse(tcm.createNewConfiguration(null, new Path("cfg/y.ccxml"), PROBE, DEVICE));
        assertFalse(tcm.createNewConfiguration(project, Path.EMPTY, PROBE, DEVICE));
        assertFalse(tcm.createNewConfiguration(project, new Path("cfg/y.ccxml"), PROBE,
                new SetupItem("Missing", "devices/missing.xml")));
        assertFalse(project.getLocation().append("cfg/y.ccxml").toFile().exists());
    }

    @Test
    public void defaultConfigFileIsStoredAndPublished() {
        // initialize publishes the stored default as a system property; the second call with
        // /second.ccxml must leave /first.ccxml in place.
        SystemSetupPlugin.getDefault().getPreferences().put(TargetConfigurationManager.DEFAULT_TARGET_CONFIG_FILE, "/first.ccxml");
        tcm.initialize();
        SystemSetupPlugin.getDefault().getPreferences().put(TargetConfigurationManager.DEFAULT_TARGET_CONFIG_FILE, "/second.ccxml");
        tcm.initialize();
        assertEquals("/first.ccxml", System.getProperty(TargetConfigurationManager.DEFAULT_TARGET_CONFIG_FILE));

        IPath file = new Path("/configs/default.ccxml");
        // Setting the default stores it, publishes its OS string and notifies listeners once.
        tcm.setDefaultConfigFilePath(file);
        assertEquals(file, tcm.getDefaultConfigFile());
        assertEquals(file.toOSString(), System.getProperty(TargetConfigurationManager.DEFAULT_TARGET_CONFIG_FILE));
        assertEquals(List.of("default " + file), heard);

        // A relative default is resolved against the product directory.
        tcm.setDefaultConfigFilePath(new Path("configs/relative.ccxml"));
        assertEquals(PathManager.INSTANCE.getProductDir().append("configs/relative.ccxml"), tcm.getDefaultConfigFile());
    }

    @Test
    public void activeConfigurationFallsBackToTheDefault() {
        IPath defaultFile = new Path("/configs/default.ccxml");
        tcm.setDefaultConfigFilePath(defaultFile);
        // With no active configuration the project falls back to the default file.
        assertEquals(defaultFile, tcm.getTargetConfigurationLocation(project));

        IPath file = createConfiguration();
        // Once a configuration exists, the active file wins over the default.
        assertEquals(file, tcm.getTargetConfigurationLocation(project));
        assertTrue(tcm.isTargetConfigurationPathExist(project, file.toString()));
        // A path to a file the project does not have gives false.
        assertFalse(tcm.isTargetConfigurationPathExist(project, project.getLocation().append("cfg/none.ccxml").toString()));
    }

    @Test
    public void configurationIsReadThroughTheTargetDatabase() throws Exception {
        String file = createConfiguration().toString();
        // CPUs come back in description order: Core_0, then Core_1.
        ArrayList<SystemSetupReader.Cpu> cpus = tcm.getTargets(file);
        assertEquals(2, cpus.size());
        assertEquals("Core_0", cpus.get(0).getName());
        assertEquals("Core_1", cpus.get(1).getName());
        // A null file gives an empty list rather than an exception.
        assertTrue(tcm.getTargets(null).isEmpty());

        ArrayList<SystemSetupReader.ErrorReport> errors = new ArrayList<SystemSetupReader.ErrorReport>();
        // Reports are appended to errors; a valid file adds none.
        assertTrue(tcm.isValidSystemSetupFile(file, errors));
        assertTrue(errors.isEmpty());
        File broken = project.getLocation().append("broken.ccxml").toFile();
        // The broken file has no connection and names a missing device description, giving two
        // reports.
        Files.writeString(broken.toPath(), "<configuration><device name=\"D\" description=\"devices/none.xml\"/></configuration>");
        assertFalse(tcm.isValidSystemSetupFile(broken.toString(), errors));
        assertEquals(2, errors.size());

        // Each map holds the shared partnum and family plus that CPU's own clock, 180 for Core_0
        // and 16 for Core_1.
        assertEquals(Map.of("partnum", "DUALCORE01", "family", "TMS470", "clock", "180"),
                tcm.getDeviceProperties(file, cpus.get(0)));
        assertEquals(Map.of("partnum", "DUALCORE01", "family", "TMS470", "clock", "16"),
                tcm.getDeviceProperties(file, cpus.get(1)));

        // Renaming notifies listeners with the old and new paths, checked as the latest event.
        tcm.RenameFile(new Path("/a.ccxml"), new Path("/b.ccxml"));
        assertEquals("renamed /a.ccxml /b.ccxml", heard.get(heard.size() - 1));
    }
}
