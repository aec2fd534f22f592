package de.evbenia.persistence.entities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Collects the content written for a resource in memory; closing the stream hands it to the
 * resource's manager, which sends it in one piece.
 */
public class BufferingOutputStream extends ByteArrayOutputStream {

	public final Resource resource;

	public BufferingOutputStream(Resource resource) {
		this.resource = resource;
	}

	/**
	 * @return the collected content as the body of a request
	 */
	public HttpEntity getHttpEntity() {
		return new ByteArrayEntity(buf, 0, count);
	}

	/**
	 * @return true if the given stream holds exactly the collected content
	 */
	public boolean checkSameBytes(BufferingInputStream bis) {
		return Arrays.equals(toByteArray(), bis.getBuffer());
	}

	/**
	 * Sends the collected content to the resource.
	 */
	@Override
	public void close() throws IOException {
		resource.host.getManager().sendContent(resource);
	}
}
