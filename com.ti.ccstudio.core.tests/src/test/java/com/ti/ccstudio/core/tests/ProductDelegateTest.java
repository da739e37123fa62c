/*
 * Tests CCSProductDelegate: how it recognises a CCS project and how runWhenReady holds runnables
 * until every initialization participant has called back, then runs them in order inside a job. It
 * also checks how settings persist and merge with a shared configuration file, and which install
 * paths the delegate reports. Participant behaviour is driven through the static held list and
 * failing flag of TestParticipant, which all tests share, so whatever one test changes there it
 * resets.
 */
package com.ti.ccstudio.core.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.ccstudio.core.PathManager;
import com.ti.ccstudio.core.internal.product.CCSProductDelegate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;

/** The product delegate. */
public class ProductDelegateTest {

    /**
     * Creates a project and a root-level file holding content; the create call forces the write.
     */
    private static IProject projectWith(String name, String file, String content) throws Exception {
        IProject project = TestProjects.create(name);
        project.getFile(file).create(new ByteArrayInputStream(content.getBytes()), true, null);
        return project;
    }

    @Test
    public void ccsProjectsAreRecognised() throws Exception {
        CCSProductDelegate delegate = new CCSProductDelegate();
        // A project carrying the CCS nature is handled.
        assertTrue(delegate.handlesProject(TestProjects.create("nature", "com.ti.ccstudio.core.ccsNature")));
        // A .ccsproject file counts only by size: 151 single-byte characters pass, 150 fail, so
        // more than 150 bytes are needed.
        assertTrue(CCSProductDelegate.isCCSProject(projectWith("long", ".ccsproject", "x".repeat(151))));
        assertFalse(CCSProductDelegate.isCCSProject(projectWith("short", ".ccsproject", "x".repeat(150))));
        // A .cdtbuild file passes when the projectType attribute names a TI build definition. In
        // the next case the same text only appears outside the attribute beside a gnu.exe type,
        // and it is rejected.
        assertTrue(CCSProductDelegate.isCCSProject(projectWith("cdt", ".cdtbuild",
                "<?xml version=\"1.0\"?>\n<project id=\"p\" projectType=\"com.ti.ccstudio.buildDefinitions.exe\">\n")));
        assertFalse(CCSProductDelegate.isCCSProject(projectWith("other", ".cdtbuild",
                "<project id=\"p\" projectType=\"gnu.exe\">\ncom.ti.ccstudio.buildDefinitions\n")));
        // Without the nature or either file, the project is not a CCS project.
        assertFalse(CCSProductDelegate.isCCSProject(TestProjects.create("plain")));
    }

    @Test
    public void runWhenReadyDefersUntilParticipantsCallBack() throws Exception {
        CCSProductDelegate delegate = new CCSProductDelegate();
        List<String> ran = new ArrayList<String>();
        // One-slot array so the lambda can store the job it ran in, since captured locals must be
        // effectively final.
        Job[] drain = new Job[1];
        // Counts down once per runnable, letting the test wait for both.
        CountDownLatch done = new CountDownLatch(2);
        for (String name : new String[] { "first", "second" }) {
            delegate.runWhenReady(() -> {
                drain[0] = Job.getJobManager().currentJob();
                ran.add(name);
                done.countDown();
            });
        }
        // The ready participant has called back; the held one has not, so nothing may run yet.
        while (!Job.getJobManager().isIdle()) {
            // Polls until the job manager is idle, so any job that could run the runnables has had
            // its chance before the emptiness check.
            Thread.sleep(10);
        }
        assertEquals(List.of(), ran);
        // Exactly one callback is held, from the participant that is not ready.
        assertEquals(1, TestParticipant.held.size());
        // Running the held callback releases the delegate, which then runs both queued runnables
        // in the order they were given.
        TestParticipant.held.remove(0).run();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("first", "second"), ran);
        // The runnables are expected to have run inside a job.
        assertNotNull(drain[0]);

        // Waiting for that job to end makes the delegate fully ready, after which runWhenReady
        // runs the runnable at once on the calling thread.
        drain[0].join();
        List<Thread> at = new ArrayList<Thread>();
        delegate.runWhenReady(() -> at.add(Thread.currentThread()));
        assertEquals(List.of(Thread.currentThread()), at);
    }

    @Test
    public void runWhenReadyRunsWhenNoParticipantCanBeCreated() throws Exception {
        // While failing is set, creating a participant throws, yet the delegate must still run the
        // runnable rather than wait forever.
        TestParticipant.failing = true;
        try {
            CountDownLatch done = new CountDownLatch(1);
            new CCSProductDelegate().runWhenReady(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } finally {
            TestParticipant.failing = false;
        }
    }

    @Test
    public void settingsPersistAndMergeWithTheSharedFile() throws Exception {
        // The shared settings file is configuration/ccs.properties under the install location,
        // with each value ending in ';'.
        File shared = new Path(Platform.getInstallLocation().getURL().getPath()).append("configuration").toFile();
        shared.mkdirs();
        Files.writeString(new File(shared, "ccs.properties").toPath(), "shared=s;\n");

        CCSProductDelegate delegate = new CCSProductDelegate();
        delegate.setSetting("user", Set.of("a"));
        delegate.setSetting("shared", Set.of("s", "u"));
        delegate.setSetting("gone", Set.of("g"));
        // Setting null removes the key.
        delegate.setSetting("gone", null);
        // getSetting returns the whole set, shared part included.
        assertEquals(Set.of("s", "u"), delegate.getSetting("shared"));
        delegate.persistSettings();

        // A fresh delegate rereads what persistSettings wrote, so the values must survive a round
        // trip through disk.
        CCSProductDelegate reread = new CCSProductDelegate();
        assertEquals(Set.of("a"), reread.getSetting("user"));
        assertEquals(Set.of("s", "u"), reread.getSetting("shared"));
        // A removed key reads back as an empty set, not null.
        assertTrue(reread.getSetting("gone").isEmpty());
        String stored = Files.readString(new File(new Path(Platform.getConfigurationLocation().getURL().getPath())
                .toFile(), "ccs.properties").toPath());
        // The user file holds only what the shared file lacks: shared s plus stored u gives back
        // {s, u}.
        assertTrue(stored.contains("shared=u;"));
    }

    @Test
    public void installLocationAndBaseRepositoryComeFromThePaths() {
        CCSProductDelegate delegate = new CCSProductDelegate();
        // The install location is the parent of the product directory.
        assertEquals(PathManager.INSTANCE.getProductDir().removeLastSegments(1), delegate.getInstallLocation());
        // The very same path object that PathManager returns is expected, not just an equal one.
        assertSame(PathManager.INSTANCE.getCCSBaseDir(), delegate.getBasePackageRepository());
    }
}
