package com.evnelor.nada.client;

/**
 * Thrown when a handshake exchange with a Router fails.
 */
public class HandshakeException extends RuntimeException
{
	/**
	 * Unchecked, so callers need not declare it.
	 */
	public HandshakeException() { super(); }
	public HandshakeException(String msg) { super(msg); }
}
