/*
 * Declares the readiness callback hook that product initialization waits on.
 */
package com.ti.ccstudio.core.internal.product;

public interface IProductInitializationParticipant
{
    void runWhenReady(Runnable r);
}
