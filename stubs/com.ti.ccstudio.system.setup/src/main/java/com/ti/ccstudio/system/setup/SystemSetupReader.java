/*
 * Stand-in for SystemSetupReader of bundle com.ti.ccstudio.system.setup, another bundle of the
 * product that is not served anywhere: the CPU and error report types that SystemSetupWriter hands
 * out.
 */
package com.ti.ccstudio.system.setup;

/**
 * Types read from a configuration file.
 */
public class SystemSetupReader {

    /**
     * A CPU of the board or device that a configuration file names.
     */
    public static class Cpu {
        private final String name;
        private final String device;

        public Cpu(String name, String device) {
            this.name = name;
            this.device = device;
        }

        public String getName() {
            return name;
        }

        public String getDevice() {
            return device;
        }
    }

    /**
     * A problem found in a configuration file.
     */
    public static class ErrorReport {
        private final String message;

        public ErrorReport(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
