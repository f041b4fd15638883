/*
 * Checked exception for an unknown parameter type or an incompatible value conversion.
 */
package com.evnelor.nada.client;

public class ParameterTypeException extends Exception
{
	public ParameterTypeException() { super(); }
	public ParameterTypeException(String msg) { super(msg); }
}
