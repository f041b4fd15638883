package com.evnelor.nada.client;

/**
 * An object that represents a discrete instruction to an entity
 * to set the value of a parameter or get info about
 * one or more parameters, based on an underlying parameter snapshot.
 */
final class MessageStatement {
	/**
	 * Separates different statements in a message.
	 */
	static final String STATEMENT_LIST_DELIMETER = ";";

	/**
	 * Indicates parameter(s) with no specific instruction
	 * (i.e. the name of a parameter by itself).
	 */
	static final String PARAMETER_OPERATOR_NONE = "";
	
	/**
	 * Indicates a statement that sets a parameter to a specific value.
	 */
	static final String PARAMETER_OPERATOR_DIRECT_ASSIGNMENT = "=";
	
	/**
	 * Indicates a statement that changes the type of a parameter.
	 */
	static final String PARAMETER_OPERATOR_TYPE_CHANGE = "\"";


	/**
	 * Defaults to the bare-name form, type followed by name.
	 */
	private String op = MessageStatement.PARAMETER_OPERATOR_NONE;
	
	private String paramType;

	private String paramName;

	private String paramValue;

	private String paramDescription;

	static final String PARAMETER_OPERATOR_DESCRIBE = "?";

	/**
	 * Creates a parameter statement from component parts.
	 */
	MessageStatement(String operator, RemoteParameterSnapshot paramSnapshot)
			throws MessageException {
		// A null operator is accepted and stored as the bare-name form.
		if (MessageStatement.checkOperator(operator)) {
			if (operator == null)
				op = MessageStatement.PARAMETER_OPERATOR_NONE;
			else
				op = operator;

			paramType = paramSnapshot.getType();
			paramName = paramSnapshot.getName();
			paramDescription = paramSnapshot.getDescription();
			paramValue = paramSnapshot.getValue();
		} else
			throw new MessageException("Illegal operator");
	}

	/**
	 * Creates a parameter statement from a string.
	 */
	MessageStatement(String strStatement) throws MessageException,
			ParameterTypeException {
		// Format: one type character, the name, then optionally "=value" or "?description".
		// "Nspeed=3" gives type N, name speed, value "3.0".
		String type;

		try {
			type = strStatement.substring(0, 1);
		} catch (IndexOutOfBoundsException ioobe) {
			throw new MessageException("Syntax error: Missing parameter type");
		}

		if (RemoteParameterSnapshot.checkType(type)) {
			paramType = type;

			// Searching from index 1 keeps the type character out of the operator search. '=' is
			// tested first, so "Sa?b=c" is an assignment named "a?b".
			int p1 = strStatement.indexOf(
					MessageStatement.PARAMETER_OPERATOR_DIRECT_ASSIGNMENT, 1);
			int p2 = strStatement.indexOf(MessageStatement.PARAMETER_OPERATOR_DESCRIBE, 1);

			if (p1 >= 1) {
				paramName = strStatement.substring(1, p1);

				op = MessageStatement.PARAMETER_OPERATOR_DIRECT_ASSIGNMENT;
				try {
					// An empty value after '=' is still cast. For numbers it becomes "0", and for
					// strings "".
					paramValue = RemoteParameterSnapshot.typeCast(paramType,
							strStatement.substring(p1 + 1));
				} catch (IndexOutOfBoundsException iobe) {
					paramValue = RemoteParameterSnapshot.typeCast(paramType,
							null);
				} catch (ParameterTypeException pte) {
					throw new MessageException("Syntax error: "
							+ pte.getLocalizedMessage());
				}
			} else if (p2 >= 1) {
				paramName = strStatement.substring(1, p2);
				
				op = MessageStatement.PARAMETER_OPERATOR_DESCRIBE;
				try {
					paramDescription = strStatement.substring(p2 + 1);
				} catch (IndexOutOfBoundsException iobe) {
					paramDescription = null;
				}
			} else {
				paramName = strStatement.substring(1);
			}
		} else {
			// An unknown type character throws ParameterTypeException rather than
			// MessageException.
			throw new ParameterTypeException(
					"Syntax error: Invalid parameter type (" + type + ")");
		}
	}

	/**
	 * Produces the same text that the string constructor parses. Any other operator, such as the
	 * type change, is followed by the value.
	 */
	public String toString() {
		if (op != null) {
			if (op.equals(MessageStatement.PARAMETER_OPERATOR_NONE))
				return paramType + paramName;
			else if (op.equals(MessageStatement.PARAMETER_OPERATOR_DESCRIBE))
				return paramType + paramName + op + paramDescription;
			else
				return paramType + paramName + op + paramValue;
		}
		
		return paramType + paramName + "<null>" + paramValue;
	}

	String getParameterType() {
		return paramType;
	}

	String getParameterName() {
		return paramName;
	}

	String getParameterDescription() {
		return paramDescription;
	}
	
	String getOperator() {
		return op;
	}

	String getParameterValue() {
		return paramValue;
	}

	static boolean checkOperator(String operator) {
		return operator == null || operator.equals(MessageStatement.PARAMETER_OPERATOR_NONE) || operator.equals(PARAMETER_OPERATOR_DIRECT_ASSIGNMENT) || operator.equals(PARAMETER_OPERATOR_TYPE_CHANGE) || operator.equals(PARAMETER_OPERATOR_DESCRIBE);
	}
}
