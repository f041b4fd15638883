package com.evnelor.nada.client;

/**
 * Thrown when a method is related to a parameter that the client is not currently listening for.
 */
public class NotListeningToParameterException extends RuntimeException
{
	/**
	 * Unchecked, so callers need not declare it.
	 */
	public NotListeningToParameterException() { super(); }
	public NotListeningToParameterException(String msg) { super(msg); }
}
