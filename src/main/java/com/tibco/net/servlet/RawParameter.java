package com.tibco.net.servlet;

import java.util.Map;

/**
 * Handles raw byte data for a form element. Also manages
 * decoding the data if someone requests it.
 */

class RawParameter
{
  public RawParameter(String contentType,
               byte[] content,
               Map contentTypeParams)
  {
    this.content = content;
    this.contentType = contentType;
    // Only text/ types consult the charset parameter; any other type, or text without a charset,
    // decodes as UTF-8.
    if (this.contentType != null
        && this.contentType.startsWith("text/")) {
      // Might have a charset param
      encoding = (String)contentTypeParams.get("charset");
    }
    if (encoding == null) {
      // Use default for form data
      encoding = "UTF-8";
    }
  }

  byte[] content;
  String contentType;
  String encoding;
}
