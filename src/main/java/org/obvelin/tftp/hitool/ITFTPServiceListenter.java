/*
 * Declares one callback that hands implementers a message string when invoked.
 */
package org.obvelin.tftp.hitool;

public interface ITFTPServiceListenter {
	void serviceStopped(String msg);

}
