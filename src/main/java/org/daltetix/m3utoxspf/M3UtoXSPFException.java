package org.daltetix.m3utoxspf;

/**
 * Basic implementation of an exception for use in M3UtoXSPF instead of generic Exception.
 */
public class M3UtoXSPFException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Main prints the message alone on stderr, so keep it to one line.
	 */
	public M3UtoXSPFException(String error) {
		super(error);
	}
}
