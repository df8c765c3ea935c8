package com.tibco.net.servlet;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Helper for servlet writers. Accepts a request. If it's a
 * multipart form data request, returns a wrapper equivalent of
 * the original.
 */

public class HttpFormDataHelper
{
  /**
   * Checks to see if the incoming request is a multipart form
   * data request. If it is, a wrapper class that simulates the
   * incoming request is returned.
   * @Param {HttpServletRequest} request the incoming request
   * @param {HttpFormDataClient} client the client can provide
   * additional information about how to process the incoming upload.
   * @param {Object} clientData this data will be passed to the
   * client callback methods.
   * @return {HttpServletRequest} the original request, or a wrapper
   * of it.
   */
  static public HttpServletRequest checkForMultipartFormRequest(ServletContext context,
                                                         HttpServletRequest request,
                                                         HttpFormDataClient client,
                                                         Object clientData)
  {
    HttpServletRequest wrapper = request;

    // Non-multipart requests come back unchanged, so callers can pass every request through here.
    if(isMultipartRequest(request))
      wrapper = new MultipartFormDataRequest(context, request, client, clientData);

    return(wrapper);
  }

  /**
   * Returns true if request is a multipart request.
   */

  static public boolean isMultipartRequest(HttpServletRequest request)
  {
    boolean isMultipart = false;

    String contentType = request.getContentType();
    // The prefix match ignores case and any trailing parameters such as the boundary. A missing
    // Content-Type header means the request is not multipart.
    if(contentType != null && contentType.toLowerCase().startsWith("multipart/form-data"))
    {
      isMultipart = true;
    }
    return(isMultipart);
  }

  /**
   * If an incoming request has a multipart/form-data content, the only
   * default headers which are present are the content-type and the content-length.
   * Authentication headers cannot be approximated using getUserPrincipal, etc. The
   * only way to get the Authorization header, for example, is to pull it out
   * of the original headers. This method provides that service.
   * @param {HttpServletRequest} request the incoming http request
   * @return {Map} a map with the key being the header name and the value being the value.
   */
  static public Map convertHeadersToMap(HttpServletRequest request)
  {
    Map headerMap = new HashMap();
    Enumeration headerNameEnum = request.getHeaderNames();
    while (headerNameEnum.hasMoreElements()) {
      String headerName = (String)headerNameEnum.nextElement();
      // Names are lowercased so map keys are uniform however the container spells them. Values are
      // then looked up by the lowercased name.
      headerName = headerName.toLowerCase();
      List headerValues = new ArrayList();
      Enumeration valEnum = request.getHeaders(headerName);
      while (valEnum.hasMoreElements()) {
        headerValues.add(valEnum.nextElement());
      }
      // Headers with no values are left out. One value is stored as a String and several as a
      // String[], so callers must check the value's type.
      if (headerValues.size() > 0) {
        if (headerValues.size() == 1) {
          headerMap.put(headerName, headerValues.get(0));
        } else {
          headerMap.put(headerName, headerValues.toArray(new String[headerValues.size()]));
        }
      }
    }
    return headerMap;
  }
}
