package com.tibco.net.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * In addition to the normal servlet stuff, this
 * simply adds a method that makes the raw POST
 * data available to code in a servlet.
 */

public interface HttpFormDataServletRequest extends HttpServletRequest
{
  /**
   * Returns the total size of the raw  content for all the parameters.
   */
  public int getTotalSizeOfRawParameters();

  /**
   * Returns the number of values for the given
   * parameter (almost always 1). Returns 0 if the parameter doesn't exist.
   */
  public int getRawParameterValueCount(String paramName);

  /**
   * Returns a byte array for the raw content of the parameter.
   * Return null if the parameter doesn't exist.
   */
  public byte[] getRawParameterValue(String paramName, int index);

  /**
   * Returns the HTTP content type of the parameter, which may be
   * null if not available.
   */
  public String getRawParameterContentType(String paramName, int index);

  /**
   * Returns the HTTP content encoding of the parameter, which may be
   * null if not available.
   */
  public String getRawParameterEncoding(String paramName, int index);
}
