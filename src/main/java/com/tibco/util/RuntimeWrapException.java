package com.tibco.util;

/**
 * An unchecked exception that carries a checked one as its cause.
 */
public class RuntimeWrapException extends RuntimeException
{
	public RuntimeWrapException(Throwable cause)
	{
		super(cause);
	}

	public RuntimeWrapException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
