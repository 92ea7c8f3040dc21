/*
 * Base for one HTTP exchange over a URLConnection. A subclass sets the connection parameters.
 * connect() then opens the output stream the first time it is called. The body goes out through
 * write and newline, readData fetches the reply, and disconnect closes the output stream. The pipe
 * helpers copy a stream or reader to its end in buffered chunks and flush, but close neither side.
 */
package com.quatadex.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URLConnection;

abstract public class AbstractRequest {
	
	/**
	 * Chunk size for both pipe variants; it is static and not final, so changing it affects every
	 * request.
	 */
	protected static int BUF_SIZE = 16384;

	protected URLConnection connection;
	protected OutputStream os;
	
	
	protected AbstractRequest(URLConnection connection) {
		this.connection = connection;
	}

	protected void pipe(InputStream is, OutputStream os) throws IOException {
		int n;
		byte[] buffer = new byte[ BUF_SIZE ];
		while ((n = is.read(buffer)) != -1) {
			os.write(buffer, 0, n);
		}
		os.flush();
	}

	protected void pipe(Reader reader, Writer writer) throws IOException {
		int n;
		char[] buffer = new char[ BUF_SIZE ];
		while ((n = reader.read(buffer)) != -1) {
			writer.write(buffer, 0, n);
		}
		writer.flush();
	}

	protected void  connect() throws IOException {
		if (os == null) {
			os = connection.getOutputStream();
		}
	}

	protected void write(String body) throws IOException {
		    os.write( body.getBytes());
	}

	protected void newline() throws IOException {
		    write("\r\n");
	}
	
	abstract public void setConnectionParams();

    abstract public boolean isValid();

    abstract public String readData() throws IOException;

    public void disconnect() throws IOException {
    	if(os!=null) {
    		os.close();
    	}
    }	
	
}
