package com.tibco.util;

/**
 * Character helpers.
 */
public class StringUtilities
{
	/**
	 * @return true for space, tab, carriage return, line feed and form feed
	 */
	public static boolean isWhiteChar(char c)
	{
		return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f';
	}
}
