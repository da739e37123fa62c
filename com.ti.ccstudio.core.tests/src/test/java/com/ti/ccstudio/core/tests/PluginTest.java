/*
 * Exercises the CCStudioPlugin activator in a running platform. Starting the bundle is expected to
 * set the singleton and publish mode system properties, and stopping it clears the singleton. The
 * tests also check that the contributed XPCOM runtime adapter is the base bundle's class and that
 * one shared system setup writer finds descriptions in the user directory. Finally, createStatus
 * and the log helpers must report under the plug-in id.
 */
package com.ti.ccstudio.core.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ti.ccstudio.core.CCStudioPlugin;
import com.ti.ccstudio.core.PathManager;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.core.internal.CommonCorePlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** Start and stop, the XPCOM adapter, the setup writer, status and log. */
public class PluginTest {

    @Test
    public void startPublishesModesAndStopClearsSingleton() throws Exception {
        // The platform has already started the bundle before any test runs.
        Bundle bundle = Platform.getBundle(CCStudioPlugin.PLUGIN_ID);
        assertEquals(Bundle.ACTIVE, bundle.getState());
        assertNotNull(CCStudioPlugin.getDefault());
        // Each mode is published as the string "true" or "false"; test mode is expected to be
        // "true" in this run.
        assertEquals(Boolean.toString(Platform.inDevelopmentMode()), System.getProperty("ccs.inDevelopmentMode"));
        assertEquals("true", System.getProperty("ccs.inTestMode"));
        assertEquals(Boolean.toString(CommonCorePlugin.inCleanMode()), System.getProperty("ccs.inCleanMode"));

        // Stopping must clear the singleton; the bundle is restarted in finally so a failed
        // assertion cannot leave it stopped for the other tests sharing the platform.
        bundle.stop();
        try {
            assertNull(CCStudioPlugin.getDefault());
        } finally {
            bundle.start();
        }
        assertNotNull(CCStudioPlugin.getDefault());
    }

    @Test
    public void xpcomAdapterIsTheContributedOne() {
        // The adapter must be the base bundle's class, matched by its fully qualified name.
        assertEquals("com.ti.ccstudio.base.StandInXPCOMRuntimeAdapter",
                CCStudioPlugin.getDefault().getXPCOMRuntimeAdapter().getClass().getName());
    }

    @Test
    public void setupWriterIsSharedAndFindsDescriptionsInTheUserDir() throws Exception {
        SystemSetupWriter writer = CCStudioPlugin.getDefault().getSystemSetupWriter();
        // Each call hands out the same writer instance.
        assertSame(writer, CCStudioPlugin.getDefault().getSystemSetupWriter());

        // The device description goes into devices/ under the system setup user directory; the
        // writer looks a description up in the target database directory first and then there.
        File userDevice = PathManager.INSTANCE.getSystemSetupUserDir().append("devices/user.xml").toFile();
        userDevice.getParentFile().mkdirs();
        Files.writeString(userDevice.toPath(), "<device><cpu name=\"C\"/></device>");
        File config = File.createTempFile("writer", ".ccxml");
        // Null means success, so the probe description must be found and the user device
        // description reached through the user directory.
        assertNull(writer.createNewConfiguration(config.toString(),
                new SystemSetupWriter.SetupItem("Probe", "connections/probe.xml"),
                new SystemSetupWriter.SetupItem("User", "devices/user.xml")));
        // Reading the file back resolves devices/user.xml again and lists its single CPU, C.
        assertEquals("C", writer.getListOfCpus(config.toString(), true).get(0).getName());
    }

    @Test
    public void statusAndLogReachThePlatformLog() {
        // createStatus stamps the plug-in id onto the status and keeps the given severity and
        // message.
        IStatus status = CCStudioPlugin.createStatus(IStatus.WARNING, 7, "careful", null);
        assertEquals(CCStudioPlugin.PLUGIN_ID, status.getPlugin());
        assertEquals(IStatus.WARNING, status.getSeverity());
        assertEquals("careful", status.getMessage());

        List<String> logged = new ArrayList<String>();
        // Records plugin id and message for each status that reaches the platform log.
        ILogListener listener = (s, plugin) -> logged.add(s.getPlugin() + ":" + s.getMessage());
        Platform.addLogListener(listener);
        try {
            // Three overloads are covered: a ready status, a bare throwable whose message becomes
            // the status message, and a message with a throwable.
            CCStudioPlugin.log(new Status(IStatus.INFO, CCStudioPlugin.PLUGIN_ID, "one"));
            CCStudioPlugin.log(new IllegalStateException("two"));
            CCStudioPlugin.log("three", new IllegalStateException());
        } finally {
            // Removed in finally so the listener does not keep collecting in later tests.
            Platform.removeLogListener(listener);
        }
        // Entries must arrive synchronously and in call order, each under the plug-in id.
        assertEquals(List.of("com.ti.ccstudio.core:one", "com.ti.ccstudio.core:two", "com.ti.ccstudio.core:three"),
                logged);
    }
}
