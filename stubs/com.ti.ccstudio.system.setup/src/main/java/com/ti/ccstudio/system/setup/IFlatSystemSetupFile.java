/*
 * Stand-in for IFlatSystemSetupFile of bundle com.ti.ccstudio.system.setup, another bundle of the
 * product that is not served anywhere.
 */
package com.ti.ccstudio.system.setup;

import java.util.Map;

/**
 * An opened configuration file, read through the description of its board or device.
 */
public interface IFlatSystemSetupFile {

    public String getPartNumber();

    public Map<String, String> getDeviceProperties(SystemSetupReader.Cpu cpu);

    public Map<String, String> getCpuProperties(SystemSetupReader.Cpu cpu);
}
