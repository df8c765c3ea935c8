package com.tibco.net.mime;

/**
 * Used internally to store the line separator that will be used to
 * separate lines in text messages.
 */

class LineSeparator
{
  /**
   * Separator type codes; UNSET marks a separator whose type has not been recorded yet.
   */
  public static final int UNSET = -1;
  public static final int CR = 0;
  public static final int LF = 1;
  public static final int CRLF = 2;

  public LineSeparator(String separator)
  {
    this.separator = separator;
  }

  /**
   * Use this form when the type is known; the one-argument constructor leaves the type UNSET.
   */
  public LineSeparator(String separator, int separatorType)
  {
    this.separator = separator;
    this.separatorType = separatorType;
  }

  public String getSeparator()
  {
    return separator;
  }

  public int getSeparatorType()
  {
    return separatorType;
  }

  public void setSeparatorType(int type)
  {
    if (separatorType == UNSET)
      separatorType = type;
    else throw new IllegalStateException("Line separator has "
                                         + "already been set.");
  }

  private String separator = null;
  private int separatorType = UNSET;  // cr, lf. or crlf
}
