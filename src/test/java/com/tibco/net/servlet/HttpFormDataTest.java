/*
 * Posts hand-built multipart/form-data bodies to a servlet in embedded Jetty on a free loopback
 * port, and checks the request object that HttpFormDataHelper.checkForMultipartFormRequest
 * returns. Each test calls post, which stores a Check in a static slot and clears failure. The
 * servlet runs that Check on Jetty's thread and keeps anything thrown, and post rethrows it on the
 * test thread once the response arrives. Because check, failure and tooBig are shared statics,
 * posts must run one at a time.
 */
package com.tibco.net.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.tibco.util.RuntimeWrapException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A servlet in embedded Jetty reads multipart/form-data posts through the library.
 */
public class HttpFormDataTest
{
	/** What the servlet does with the request the library hands back. */
	interface Check
	{
		/**
		 * original is the request Jetty passed in. form is what the library returned, which may be
		 * the same object.
		 */
		void run(HttpServletRequest original, HttpServletRequest form) throws Exception;
	}

	static Server server;
	static String url;
	/**
	 * check and failure are volatile because the test thread writes check and reads failure, while
	 * Jetty's request thread does the opposite.
	 */
	static volatile Check check;
	static volatile Throwable failure;
	/**
	 * Synchronized because partTooBig adds names on the servlet thread while the test thread
	 * clears and reads the list.
	 */
	static final List tooBig = Collections.synchronizedList(new ArrayList());

	/** The calling servlet's own client: parts up to 4000 bytes. */
	static final HttpFormDataClient CLIENT = new HttpFormDataClient()
	{
		// The assertion checks that the fourth argument given to checkForMultipartFormRequest
		// reaches the client. A limit of 4000 admits the 3000-byte file and refuses the 5000-byte
		// part.
		public int getMaxSizeForIncomingFile(HttpFormDataServletRequest req, String parameterName, long partLength, Object clientData)
		{
			assertEquals("client data", clientData);
			return 4000;
		}

		public void partTooBig(String parameterName)
		{
			tooBig.add(parameterName);
		}
	};

	public static class FormServlet extends HttpServlet
	{
		/**
		 * Catching Throwable keeps assertion errors out of the HTTP exchange. The status is set to
		 * 200 after the catch, so post's status check passes and it can then rethrow the stored
		 * failure.
		 */
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
		{
			try
			{
				check.run(request, HttpFormDataHelper.checkForMultipartFormRequest(getServletContext(), request, CLIENT, "client data"));
			}
			catch (Throwable t)
			{
				failure = t;
			}
			response.setStatus(200);
		}
	}

	@BeforeClass
	public static void start() throws Exception
	{
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 lets the OS pick a free port, and getLocalPort reads it back after start.
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new FormServlet()), "/form");
		server.setHandler(context);
		server.start();
		url = "http://127.0.0.1:" + connector.getLocalPort() + "/form";
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	/**
	 * Each part is the delimiter, its header lines, a blank line, the raw value and CRLF, and the
	 * closing delimiter follows the last part. For one header "H" and value "x" it gives
	 * "--f0rm\r\nH\r\n\r\nx\r\n--f0rm--\r\n". headerBlocks needs at least values.length entries.
	 */
	static byte[] form(String[] headerBlocks, byte[][] values) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < values.length; i++)
		{
			body.write(("--f0rm\r\n" + headerBlocks[i] + "\r\n\r\n").getBytes("ISO-8859-1"));
			body.write(values[i]);
			body.write("\r\n".getBytes("ISO-8859-1"));
		}
		body.write("--f0rm--\r\n".getBytes("ISO-8859-1"));
		return body.toByteArray();
	}

	static void post(String contentType, byte[] body, Check servletCheck) throws Throwable
	{
		// Clearing failure before connecting stops an earlier test's error from being rethrown
		// here.
		check = servletCheck;
		failure = null;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		// The header is sent twice so the header map has a repeated name to turn into an array.
		connection.addRequestProperty("X-Repeat", "one");
		connection.addRequestProperty("X-Repeat", "two");
		OutputStream out = connection.getOutputStream();
		out.write(body);
		out.close();
		// getResponseCode waits for the servlet to finish, so failure has been set by the time it
		// is read.
		assertEquals(200, connection.getResponseCode());
		if (failure != null)
			throw failure;
	}

	static String disposition(String name)
	{
		return "Content-Disposition: form-data; name=\"" + name + "\"";
	}

	@Test
	public void formFieldsBecomeParameters() throws Throwable
	{
		final byte[] file = new byte[3000];
		// The (byte) cast wraps i*7 modulo 256, which gives a varied, non-zero pattern that would
		// show any corruption.
		for (int i = 0; i < file.length; i++)
			file[i] = (byte) (i * 7);
		String[] headers = { disposition("a"), disposition("a"), disposition("b"),
			disposition("latin") + "\r\nContent-Type: text/plain; charset=ISO-8859-1",
			disposition("file") + "; filename=\"f.bin\"\r\nContent-Type: application/octet-stream" };
		// The b part sends UTF-8 bytes with no charset header, and latin's bytes match its
		// declared ISO-8859-1.
		byte[][] values = { "1".getBytes("UTF-8"), "2".getBytes("UTF-8"), "gr\u00fc\u00df \u20ac".getBytes("UTF-8"),
			"caf\u00e9".getBytes("ISO-8859-1"), file };
		post("multipart/form-data; boundary=f0rm", form(headers, values), new Check()
		{
			public void run(HttpServletRequest original, HttpServletRequest request) throws Exception
			{
				HttpFormDataServletRequest form = (HttpFormDataServletRequest) request;
				List names = Collections.list(form.getParameterNames());
				Collections.sort(names);
				assertEquals("[a, b, file, latin]", names.toString());
				assertArrayEquals(new String[] { "1", "2" }, form.getParameterValues("a"));
				assertEquals("gr\u00fc\u00df \u20ac", form.getParameter("b"));
				assertEquals("caf\u00e9", form.getParameter("latin"));
				assertEquals("ISO-8859-1", form.getRawParameterEncoding("latin", 0));
				form.getParameterValues("file");
				assertArrayEquals(file, form.getRawParameterValue("file", 0));
				assertEquals("application/octet-stream", form.getRawParameterContentType("file", 0));
				// The file part declares no charset, and the test expects UTF-8 to be reported.
				assertEquals("UTF-8", form.getRawParameterEncoding("file", 0));
				assertEquals("1", form.getParameter("a"));
				assertEquals(2, form.getRawParameterValueCount("a"));
				assertEquals(0, form.getRawParameterValueCount("missing"));
				// Only value bytes count, with no headers or boundaries: 1+1 for the two a values,
				// 10 UTF-8 bytes for b, 4 for café and 3000 for the file, giving 3016.
				assertEquals(1 + 1 + values[2].length + 4 + file.length, form.getTotalSizeOfRawParameters());

				// Keys are lowercase. A repeated header maps to a String[] in send order, while a
				// single header maps to a String.
				Map headers = HttpFormDataHelper.convertHeadersToMap(original);
				assertEquals("multipart/form-data; boundary=f0rm", headers.get("content-type"));
				assertArrayEquals(new String[] { "one", "two" }, (String[]) headers.get("x-repeat"));
			}
		});
	}

	@Test
	public void partOverTheLimitIsRefused() throws Throwable
	{
		tooBig.clear();
		String[] headers = { disposition("small"), disposition("big") };
		byte[][] values = { "ok".getBytes("UTF-8"), new byte[5000] };
		post("multipart/form-data; boundary=f0rm", form(headers, values), new Check()
		{
			public void run(HttpServletRequest original, HttpServletRequest form) throws Exception
			{
				try
				{
					// The test expects even the within-limit small field to throw, as a
					// RuntimeWrapException caused by PartTooBigException.
					form.getParameter("small");
					fail("part over the limit");
				}
				catch (RuntimeWrapException e)
				{
					assertEquals(PartTooBigException.class, e.getCause().getClass());
				}
			}
		});
		// By the time post returns, partTooBig has been called exactly once, for big.
		assertEquals("[big]", tooBig.toString());
	}

	@Test
	public void otherRequestsPassAndNamelessPartsFail() throws Throwable
	{
		// A urlencoded body is not multipart, so the helper returns the original request and the
		// container parses x=1 itself.
		post("application/x-www-form-urlencoded", "x=1".getBytes("US-ASCII"), new Check()
		{
			public void run(HttpServletRequest original, HttpServletRequest form)
			{
				assertSame(original, form);
				assertEquals("1", form.getParameter("x"));
			}
		});
		// This part has a filename but no name, and the first call to getParameterNames is
		// expected to throw IllegalArgumentException.
		String[] headers = { "Content-Disposition: form-data; filename=\"x\"" };
		post("multipart/form-data; boundary=f0rm", form(headers, new byte[][] { new byte[1] }), new Check()
		{
			public void run(HttpServletRequest original, HttpServletRequest form)
			{
				try
				{
					form.getParameterNames();
					fail("part without a name");
				}
				catch (IllegalArgumentException expected)
				{
				}
			}
		});
	}
}
