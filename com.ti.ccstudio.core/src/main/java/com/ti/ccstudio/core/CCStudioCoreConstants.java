/*
 * Holds the string identifiers of three error parsers, for COFF, assembler and linker, as shared
 * constants alongside those inherited from the common core constants class.
 */
package com.ti.ccstudio.core;

import com.ti.common.core.CommonCoreConstants;

/**
 * Constants used by the CCS Core plugin.
 */
public abstract class CCStudioCoreConstants extends CommonCoreConstants {
    public static final String ERROR_PARSER_ID__COFF
            = "com.ti.ccstudio.errorparser.CoffErrorParser"; //$NON-NLS-1$

    public static final String ERROR_PARSER_ID__ASM
            = "com.ti.ccstudio.errorparser.AsmErrorParser"; //$NON-NLS-1$

    public static final String ERROR_PARSER_ID__LNK
            = "com.ti.ccstudio.errorparser.LinkErrorParser"; //$NON-NLS-1$

}
