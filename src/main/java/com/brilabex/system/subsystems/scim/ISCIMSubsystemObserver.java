/*
 * Callbacks for the SCIM subsystem's start and stop; either one may throw ServletException.
 */
package com.brilabex.system.subsystems.scim;

import javax.servlet.ServletException;

public interface ISCIMSubsystemObserver {
	void onSCIMSubsystemStart() throws ServletException;
	void onSCIMSubsystemStop() throws ServletException;
}
