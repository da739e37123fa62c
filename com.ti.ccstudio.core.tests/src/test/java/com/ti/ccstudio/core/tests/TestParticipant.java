package com.ti.ccstudio.core.tests;

import com.ti.ccstudio.core.internal.product.IProductInitializationParticipant;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.Status;

/**
 * Initialization participant of the tests (fragment.xml): with the data "ready" it calls back at
 * once, else it keeps the call back in {@link #held} for the test to run; while {@link #failing} is
 * set it cannot be created.
 */
public class TestParticipant implements IProductInitializationParticipant, IExecutableExtension {

    /**
     * Static and shared by all tests, so each test must take out whatever it leaves here.
     */
    static final List<Runnable> held = new ArrayList<Runnable>();
    static boolean failing;
    private boolean ready;

    /**
     * Called by the registry on creation; throwing here makes that creation fail.
     */
    public void setInitializationData(IConfigurationElement config, String propertyName, Object data)
            throws CoreException {
        if (failing) {
            throw new CoreException(Status.error("test participant fails"));
        }
        ready = "ready".equals(data);
    }

    public void runWhenReady(Runnable r) {
        // A ready participant calls back on the caller's thread.
        if (ready) {
            r.run();
        } else {
            held.add(r);
        }
    }
}
