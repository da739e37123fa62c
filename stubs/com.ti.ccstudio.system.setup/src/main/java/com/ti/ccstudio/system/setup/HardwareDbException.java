/*
 * Stand-in for HardwareDbException of bundle com.ti.ccstudio.system.setup, another bundle of the
 * product that is not served anywhere.
 */
package com.ti.ccstudio.system.setup;

/**
 * Thrown when a configuration file or a description of the target database cannot be read.
 */
public class HardwareDbException extends Exception {

    private static final long serialVersionUID = 1L;

    public HardwareDbException(String message, Throwable cause) {
        super(message, cause);
    }
}
