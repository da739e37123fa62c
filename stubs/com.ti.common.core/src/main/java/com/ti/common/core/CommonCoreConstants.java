/*
 * Stand-in for CommonCoreConstants of bundle com.ti.common.core, another bundle of the product that
 * is not served anywhere; the constants of the plug-ins built on it extend it.
 */
package com.ti.common.core;

/**
 * Constants shared by the TI plug-ins.
 */
public abstract class CommonCoreConstants {
}
