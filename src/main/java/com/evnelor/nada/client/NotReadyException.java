package com.evnelor.nada.client;

/**
 * Thrown when a required activity has not been performed first.
 */
public class NotReadyException extends RuntimeException
{
	/**
	 * Unchecked, so callers need not declare it.
	 */
	public NotReadyException() { super(); }
	public NotReadyException(String msg) { super(msg); }
}
