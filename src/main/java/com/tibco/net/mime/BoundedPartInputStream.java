package com.tibco.net.mime;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream for a part delegates to its parent parts
 * input stream, but must ensure that it returns an end of stream
 * result when it parses the end of the part. It can accomplish
 * this by stopping when it finds the boundary.
 */

class BoundedPartInputStream
  extends InputStream
{
  /**
   * Rejects a null delegate up front, so later calls never fail on a missing stream.
   */
  BoundedPartInputStream(PartInputStream _partStream)
  {
    if (_partStream == null) {
      throw new IllegalArgumentException("No underlying stream to wrap");
    }
    partStream = _partStream;
  }

  public long skip(long numBytes)
    throws IOException
  {
    if (ended) return 0;
    else return partStream.skip(numBytes);
  }

  public int available()
    throws IOException
  {
    if (ended) return 0;
    else return partStream.available();
  }

  public void close()
    throws IOException
  {
    // a part read to its end is closed like any other
    partStream.close();
  }

  public synchronized void mark(int limit)
  {
    if (!ended) partStream.mark(limit);
  }

  public synchronized void reset()
    throws IOException
  {
    if (ended) {
      throw new EOFException();
    } else {
      partStream.reset();
    }
  }

  public boolean markSupported()
  {
    return partStream.markSupported();
  }

  public int read()
    throws IOException
    {
      if (!ended) {
        int ret =  partStream.read();
        // The ended flag latches at the first end of stream, so later read, skip and available
        // calls return end results without touching the delegate.
        if (ret == -1) {
          markEnded();
        }
        return (ret);
      } else {
        return (-1);
      }
    }

  /**
   * Ends this stream early; afterwards read returns -1 and skip and available return 0.
   */
  void markEnded()
  {
    ended = true;
  }

  // Members
  private PartInputStream partStream;
  private boolean ended;
}
