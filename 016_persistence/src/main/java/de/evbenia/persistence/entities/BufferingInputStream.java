package de.evbenia.persistence.entities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The whole content of a resource, read at once into memory, so the connection it came from can
 * be released before the content is used.
 */
public class BufferingInputStream extends ByteArrayInputStream {

	public final Resource resource;

	public BufferingInputStream(Resource resource) {
		super(new byte[0]);
		this.resource = resource;
	}

	/**
	 * Reads the given stream to its end into this buffer.
	 * 
	 * @param is the stream to read
	 * @param length the expected number of bytes, or a negative number if unknown
	 * @return this stream, positioned at the start of the content
	 * @throws IOException
	 */
	public BufferingInputStream fill(InputStream is, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 8192);
		byte[] chunk = new byte[8192];
		int len;
		while ((len = is.read(chunk)) != -1)
			out.write(chunk, 0, len);
		buf = out.toByteArray();
		pos = 0;
		mark = 0;
		count = buf.length;
		return this;
	}

	/**
	 * @return a copy of the whole content
	 */
	public byte[] getBuffer() {
		return Arrays.copyOf(buf, count);
	}
}
