package com.evnelor.nada.client;

import java.util.Date;

/**
 * An object that represents a globally accessible parameter
 * and its state, based on a single client's connection.
 * It can be used as a snapshot, to communicate a parameter's state
 * to a listener.
 */
public class RemoteParameterSnapshot {
	/**
	 * Describes a parameter whose type is not defined.
	 */
	public static final String PARAMETER_TYPE_UNDEFINED = "_";

	/**
	 * Describes a read-only numeric parameter.
	 */
	public static final String PARAMETER_TYPE_R_NUMBER = "n";

	/**
	 * Describes a read-only string parameter.
	 */
	public static final String PARAMETER_TYPE_R_STRING = "s";

	/**
	 * Describes a read-only boolean parameter.
	 */
	public static final String PARAMETER_TYPE_R_BIT = "b";

	/**
	 * Describes a writeable numeric parameter.
	 */
	public static final String PARAMETER_TYPE_W_NUMBER = "N";

	/**
	 * Describes a writeable string parameter.
	 */
	public static final String PARAMETER_TYPE_W_STRING = "S";

	/**
	 * Describes a writeable boolean parameter.
	 */
	public static final String PARAMETER_TYPE_W_BIT = "B";

	/**
	 * Describes the root entity as a parameter.
	 */
	static final String PARAMETER_NAME_ROOT_ENTITY = "";

	/**
	 * Separates different parameters in a hierarchy.
	 */
	static final String PARAMETER_NAME_DELIMETER = ".";

	/**
	 * The parameter type, encoded as one of the predefined constants above.
	 */
	private String type =  null;

	private String name = null;

	private String value = null;

	private String description =  null;

    /**
	 * true -- the parameter is visible to this client; false -- parameter is
	 * 'hidden' from this client
	 */
	private boolean readable;

	/**
	 * true -- the parameter is writeable by this client, otherwise
	 * <code>false</code>
	 */
	private boolean writeable;

	/**
	 * The number of listeners at time of this snapshot.
	 */
	private long listenerCount;

	/**
	 * Timestamp showing when some property of this snapshot was last updated.
	 */
	private Date timestamp;

	/**
	 * listenerCount and timestamp are not set here and stay 0 and null.
	 */
	RemoteParameterSnapshot(String pType, String pName, String pValue,
			String pDescription, boolean pReadable, boolean pWriteable) {
		type = pType;
		name = pName;
		value = pValue;
		description = pDescription;

		readable = pReadable;
		writeable = pWriteable;
	}

	/**
	 * Equality and hashCode use the name only, so two snapshots of one parameter with different
	 * values are equal. name must be non-null.
	 */
	public boolean equals(Object o) {
		if (o instanceof RemoteParameterSnapshot)
			return name.equals(((RemoteParameterSnapshot) o).getName());
		else
			return false;
	}

	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * Returns the name of the parameter in this snapshot.
	 *
	 * @return The name of this parameter.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the arbitrary, user-defined description of this type.
	 *
	 * @return The description of this parameter.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the current number of listeners for this parameter.
	 *
	 * @return The number of listeners.
	 */
	public long getListenerCount() {
		return listenerCount;
	}

	/**
	 * Returns the declared type of the parameter.
	 *
	 * @return The declared type, or {@code null} if the parameter is not
	 *         defined.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Indicates if the parameter can be set by this client.
	 *
	 * @return {@code true} if it is writeable by this client, otherwise
	 *         {@code false}
	 */
	public boolean isWriteable() {
		return writeable;
	}

	/**
	 * Indicates if the parameter is visible to this client.
	 *
	 * @return {@code true} if it is readable by this client, otherwise
	 *         {@code false}
	 */
	public boolean isReadable() {
		return readable;
	}

	/**
	 * Returns the value of the parameter as a string.
	 *
	 * @return The value.
	 */
	public String stringValue() {
		return getValue();
	}

	/**
	 * Returns the value of the parameter as a boolean value.
	 *
	 * @return The value.
	 */
	public boolean booleanValue() throws NumberFormatException,
			ParameterTypeException {
		// String types follow Boolean parsing, where only "true" in any case is true. Numeric and
		// bit types are true when the value is at least 1, so "0.5" is false. Type "_" throws.
		if (type.equals("s") || type.equals("S"))
			return new Boolean(value).booleanValue();
		else if (type.equals("n") || type.equals("N") || type.equals("b")
				|| type.equals("B")) {
			double d = Double.parseDouble(value);
			return (d >= 1);
		} else
			throw new ParameterTypeException("Incompatible parameter type");
	}

	/**
	 * Returns the value of the parameter as a character value.
	 *
	 * @return The value.
	 */
	public char charValue() throws NumberFormatException,
			ParameterTypeException {
		// A string value must be exactly one character. A numeric value is rounded like intValue
		// and read as a character code, so "65.0" gives 'A'.
		if (type.equals("s") || type.equals("S")) {
			if (value.length() != 1)
				throw new ParameterTypeException("Incompatible parameter type");
			return value.charAt(0);
		} else if (type.equals("n") || type.equals("N") || type.equals("b")
				|| type.equals("B"))
			return (char) intValue();
		else
			throw new ParameterTypeException("Incompatible parameter type");
	}

	/**
	 * Returns the value of the parameter as a byte value.
	 *
	 * @return The value.
	 */
	public byte byteValue() throws NumberFormatException,
			ParameterTypeException {
		if (type.equals("n") || type.equals("N") || type.equals("b")
				|| type.equals("B")) {
            String s = value.trim();
            
			// Values with a decimal point are rounded before parsing.
			int p = s.indexOf(".");

			// Rounding goes half up: "2.5" gives 3 and "-2.5" gives -2. Results outside -128..127,
			// such as "200", throw NumberFormatException.
			if (p > -1) s = String.valueOf(Math.round(Double.parseDouble(s)));
			
			return Byte.parseByte(s);
		} else
			throw new ParameterTypeException("Incompatible parameter type");
	}

	/**
	 * Returns the value of the parameter as a double-precision floating-point
	 * value.
	 *
	 * @return The value.
	 */
	public double doubleValue() throws NumberFormatException,
			ParameterTypeException {
		if (type.equals("n") || type.equals("N") || type.equals("b")
				|| type.equals("B"))
			return Double.parseDouble(value);
		else
			throw new ParameterTypeException("Incompatible parameter type");
	}

	/**
	 * Returns the value of the parameter as a single-precision floating-point
	 * value.
	 *
	 * @return The value.
	 */
	public float floatValue() throws NumberFormatException,
			ParameterTypeException {
		if (type.equals("n") || type.equals("N") || type.equals("b")
				|| type.equals("B"))
			return Float.parseFloat(value);
		else
			throw new ParameterTypeException("Incompatible parameter type");
	}

	/**
	 * Returns the value of the parameter as a long integer.
	 *
	 * @return The value.
	 */
	public long longValue() throws NumberFormatException,
			ParameterTypeException {
		if (type.equals("n") || type.equals("N") || type.equals("b")
				|| type.equals("B")) {
            String s = value.trim();
            
			// Values with a decimal point are rounded before parsing.

			int p = s.indexOf(".");

			// Rounded the same way as byteValue, then parsed as a long.
			if (p > -1) s = String.valueOf(Math.round(Double.parseDouble(s)));
			
			return Long.parseLong(s);
		} else
			throw new ParameterTypeException("Incompatible parameter type");
	}

	/**
	 * Returns the value of the parameter as a short integer.
	 *
	 * @return The value.
	 */
	public short shortValue() throws NumberFormatException,
			ParameterTypeException {
		if (type.equals("n") || type.equals("N") || type.equals("b")
				|| type.equals("B")) {
            String s = value.trim();
            
			// Values with a decimal point are rounded before parsing.
			int p = s.indexOf(".");

			// Rounded the same way, then limited to the short range.
			if (p > -1) s = String.valueOf(Math.round(Double.parseDouble(s)));
			
			return Short.parseShort(s);
		} else
			throw new ParameterTypeException("Incompatible parameter type");
	}

	/**
	 * Returns the value of the parameter as a 32-bit integer.
	 *
	 * @return The value.
	 */
	public int intValue() throws NumberFormatException, ParameterTypeException {
		if (type.equals("n") || type.equals("N") || type.equals("b")
				|| type.equals("B")) {
            String s = value.trim();
            
			// Values with a decimal point are rounded before parsing.
			int p = s.indexOf(".");

			// Rounded the same way, then limited to the int range.
			if (p > -1) s = String.valueOf(Math.round(Double.parseDouble(s)));
			
			return Integer.parseInt(s);
		} else
			throw new ParameterTypeException("Incompatible parameter type");
	}

	/**
	 * Returns the value of the parameter as a string.
	 *
	 * @return The value.
	 */
	public String getValue() {
		return value;
	}

	static String getFullyQualifiedParameterName(String controllerLabel,
			String paramName) {
		// Joins the controller label and the parameter name with '.'.
		return new String(PARAMETER_NAME_ROOT_ENTITY + controllerLabel + PARAMETER_NAME_DELIMETER
				+ paramName);
	}

	/**
	 * Returns the pre-defined parameter names available to all subscribers.
	 *
	 * @return A comma-delimeted list of reserved parameter names.
	 */
	static String getReservedNames() {
		// Returns a fixed list.
		return "sys, nada";
	}

	/**
	 * Indicates whether the given paramater type is an actual defined type.
	 *
	 * @param paramType The type string to examine.
	 * @return {@code true} if this string holds a valid type, otherwise {@code false}.
	 */
	static boolean checkType(String paramType) {
		// The match is case-sensitive: "n" is a read-only number and "N" a writeable one. A null
		// type throws.
		return paramType
				.equals(RemoteParameterSnapshot.PARAMETER_TYPE_UNDEFINED)
				|| paramType
						.equals(RemoteParameterSnapshot.PARAMETER_TYPE_R_NUMBER)
				|| paramType
						.equals(RemoteParameterSnapshot.PARAMETER_TYPE_R_STRING)
				|| paramType
						.equals(RemoteParameterSnapshot.PARAMETER_TYPE_R_BIT)
				|| paramType
						.equals(RemoteParameterSnapshot.PARAMETER_TYPE_W_NUMBER)
				|| paramType
						.equals(RemoteParameterSnapshot.PARAMETER_TYPE_W_STRING)
				|| paramType
						.equals(RemoteParameterSnapshot.PARAMETER_TYPE_W_BIT);
	}

	/**
	 * Converts a given string to its corresponding internal representation,
	 * based on the given type.
	 *
	 * @param paramType The type of the parameter (and value string) to process.
	 * @return The parameter's value, possibly changed.
	 * @throws ParameterTypeException
	 */
	static String typeCast(String paramType, String paramValue)
		throws ParameterTypeException
	{
		// Numbers are normalized through double, so "3" becomes "3.0", and unparsable or null
		// input becomes "0".
		if (paramType.equals(RemoteParameterSnapshot.PARAMETER_TYPE_R_NUMBER)
				|| paramType
						.equals(RemoteParameterSnapshot.PARAMETER_TYPE_W_NUMBER)) {
			try {
				return String.valueOf(Double.parseDouble(paramValue));
			} catch (NumberFormatException nfe) {
				return "0";
			} catch (java.lang.NullPointerException npe) {
				return "0";
			}

		} else if (paramType
				.equals(RemoteParameterSnapshot.PARAMETER_TYPE_UNDEFINED)
				|| paramType.equals(RemoteParameterSnapshot.PARAMETER_TYPE_R_STRING)
				|| paramType
						.equals(RemoteParameterSnapshot.PARAMETER_TYPE_W_STRING)) {
			// A null string value becomes the empty string.
			if (paramValue != null)

				return paramValue;

			return "";
		} else if (paramType.equals(RemoteParameterSnapshot.PARAMETER_TYPE_R_BIT)
				|| paramType
						.equals(RemoteParameterSnapshot.PARAMETER_TYPE_W_BIT)) {
			// Bits are stored as "0" or "1". Null, "false" or "0" in any case give "0", and
			// anything else gives "1", so "0.0" gives "1".
			if (paramValue == null || paramValue.equalsIgnoreCase("false")
					|| paramValue.equalsIgnoreCase("0"))
				return "0";
			else
				return "1";
		}

		// Any type outside the seven known codes throws.
		throw new ParameterTypeException("Illegal parameter type");
	}
}
