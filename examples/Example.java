/*
 * Builds a two-part multipart/mixed MIME message into a byte array, parses it back and prints each
 * part's content type and decoded text, then does the same round trip for a two-record DIME
 * message. Output parts are made through MimeMessageFactory and attached with addPart. The whole
 * message is then written in a fixed order: output stream, headers, parts. Reading splits off the
 * header block with extractHeaders before parseMimeMessage walks the parts. Text becomes bytes and
 * back as ISO-8859-1, so the é stays a single byte both ways.
 */
import com.tibco.net.dime.DimeConstants;
import com.tibco.net.dime.DimeFactory;
import com.tibco.net.dime.DimeRecord;
import com.tibco.net.dime.impl.DefaultDimeMessage;
import com.tibco.net.dime.impl.DefaultDimeRecord;
import com.tibco.net.dime.impl.DimeInputStream;
import com.tibco.net.mime.MimeCodec;
import com.tibco.net.mime.MimeConstants;
import com.tibco.net.mime.MimeContainerInputPart;
import com.tibco.net.mime.MimeDataInputPart;
import com.tibco.net.mime.MimeMessageFactory;
import com.tibco.net.mime.MutableBodyMimePart;
import com.tibco.net.mime.OutputContainerMimePart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes a MIME message and a DIME message, then reads both back.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		// A multipart/mixed message with a text part and a base64 part.
		OutputContainerMimePart message = (OutputContainerMimePart) MimeMessageFactory.createOutputMimePart(null, "multipart/mixed");
		message.setBoundary(MimeCodec.generateBoundary(24));
		message.setVersion("1.0");
		addPart(message, "text/plain", null, "Hello, world");
		addPart(message, "application/octet-stream", "base64", "Base64 text, caf\u00e9");
		ByteArrayOutputStream mime = new ByteArrayOutputStream();
		// The stream has to be set first, because writeHeaders throws IllegalStateException
		// without one; headers then go out before writePart writes the delimited parts.
		message.setOutputStream(mime);
		message.writeHeaders();
		message.writePart();

		InputStream in = new ByteArrayInputStream(mime.toByteArray());
		// extractHeaders consumes only the header block, leaving the stream at the body that
		// parseMimeMessage reads next.
		Map headers = MimeCodec.extractHeaders(in);
		MimeContainerInputPart container = (MimeContainerInputPart) MimeMessageFactory.parseMimeMessage(headers, in, MimeConstants.LINESEP_UNKNOWN);
		// nextPart returns null once the closing delimiter is reached; the cast holds because
		// neither part is a container.
		for (MimeDataInputPart part; (part = (MimeDataInputPart) container.nextPart()) != null; )
			System.out.println("MIME part " + part.getHeaderString("content-type") + ": " + new String(part.getDecodedStream().readAllBytes(), "ISO-8859-1"));

		// A DIME message of two records.
		DefaultDimeMessage dime = new DefaultDimeMessage();
		dime.addRecord(record("text/plain", "greeting", "Hello, DIME"));
		dime.addRecord(record("application/octet-stream", "data", "Latin-1 bytes, caf\u00e9"));
		// DimeInputStream presents the message as its encoded bytes, which readAllBytes collects
		// for parsing.
		byte[] written = new DimeInputStream(dime).readAllBytes();
		for (Iterator i = DimeFactory.createMessage(new ByteArrayInputStream(written)).iterator(); i.hasNext(); )
		{
			DimeRecord rec = (DimeRecord) i.next();
			System.out.println("DIME record " + rec.getPayloadId() + " (" + rec.getPayloadType() + "): " + new String(rec.getPayload(), "ISO-8859-1"));
		}
	}

	static void addPart(OutputContainerMimePart parent, String type, String encoding, String content) throws Exception
	{
		MutableBodyMimePart part = (MutableBodyMimePart) MimeMessageFactory.createOutputMimePart(parent, type);
		part.setType(type);
		// A null encoding leaves the part's transfer encoding at whatever the factory set.
		if (encoding != null)
			part.setTransferEncoding(encoding);
		part.setContent(new ByteArrayInputStream(content.getBytes("ISO-8859-1")));
		parent.addPart(part);
	}

	static DimeRecord record(String type, String id, String payload) throws Exception
	{
		DefaultDimeRecord rec = new DefaultDimeRecord(type, id);
		// TYPE_MEDIA_TYPE marks the record's type string as a media type such as text/plain.
		rec.setPayloadTypeType(DimeConstants.TYPE_MEDIA_TYPE);
		rec.setPayload(payload.getBytes("ISO-8859-1"));
		return rec;
	}
}
