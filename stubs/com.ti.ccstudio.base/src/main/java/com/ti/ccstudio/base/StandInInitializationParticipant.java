/*
 * Stand-in for a plug-in of the product that takes part in its initialization: it calls back once
 * from a Job of its own, as a plug-in that has finished its start-up would.
 */
package com.ti.ccstudio.base;

import com.ti.ccstudio.core.internal.product.IProductInitializationParticipant;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class StandInInitializationParticipant implements IProductInitializationParticipant {

    public void runWhenReady(final Runnable r) {
        new Job("Stand-in start-up") { //$NON-NLS-1$
            protected IStatus run(IProgressMonitor monitor) {
                r.run();
                return Status.OK_STATUS;
            }
        }.schedule();
    }
}
