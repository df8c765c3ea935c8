package com.tibco.net.servlet;

import java.io.IOException;

/**
 * An exception, thrown when a part exceeds size restrictions.
 */
class PartTooBigException
  extends IOException
{
  /**
   * Extends IOException so it passes through the reading paths that declare IOException.
   */
  public PartTooBigException()
  {

  }
}
