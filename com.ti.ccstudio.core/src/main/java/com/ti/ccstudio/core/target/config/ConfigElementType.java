package com.ti.ccstudio.core.target.config;

/**
 * Kinds of element in a system setup file tree. The last three are inserted only so that a view
 * can show them.
 */
public enum ConfigElementType {
	// This is the system setup file
	SYSTEM,
	
	// This is the connection group within the setup file
	CONNECTION,
	
	// This is the board group within the setup file
	BOARD,
	
	// This is either a connection setup file or device setup file
	DEVICE,
	
	// This is the isa or digital isa pin connection string
	ROUTER,
	
	// This is the subpath string for a connection
	SUBPATH,
	
	// Actual device 
	CPU,
	
	// This is a z-inserted device entry for viewing purposes only
	NON_DEBUG_CPU,
	
	// This is a z-inserted device entry for viewing purposes only
	BYPASSED_CPU,
	
	// This is a z-inserted device entry for viewing purposes only
	NO_DRIVER;
}
