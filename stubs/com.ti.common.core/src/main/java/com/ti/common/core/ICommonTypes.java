/*
 * Stand-in for ICommonTypes of bundle com.ti.common.core, another bundle of the product that is not
 * served anywhere: the device families that the OS driver settings are kept for.
 */
package com.ti.common.core;

/**
 * Types shared by the TI plug-ins.
 */
public interface ICommonTypes {

    /**
     * Device (ISA) families.
     */
    public enum DeviceFamily {
        UNKNOWN,
        TMS470,
        C6000;

        public String getId() {
            return name();
        }
    }
}
