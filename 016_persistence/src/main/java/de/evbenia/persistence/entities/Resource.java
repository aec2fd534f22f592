/*
 * Represents a file or directory as a host plus a path relative to that host's location, with an
 * empty path meaning the root. Nearly every method delegates to host.getManager() and passes the
 * resource itself, so naming, existence checks, listing, streams and text I/O all depend on which
 * manager the host supplies. Equality is also decided by that manager, while hashCode combines
 * host and path and compareTo orders by the cached lastModified field.
 */
package de.evbenia.persistence.entities;

import de.evbenia.persistence.process.local.LocalFileResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class Resource implements Comparable<Resource> {
	public final Host host;
	public String path;
	/**
	 * Transient, so Java serialization and serializers that honor the modifier skip it; nothing in
	 * this class reads or sets it.
	 */
	public transient boolean initialized;
	public long length;
	/**
	 * Cached value that compareTo orders by; this class never sets it, so it stays 0 until other
	 * code fills it in.
	 */
	public long lastModified;
	
	public Resource(Host host, String path) {
		this.host = host;
		this.path = path;
	}
	public String getName() {
		return host.getManager().getName(this);
	}
	
	public String getDirectoryPath() {
		return host.getManager().getDirectoryPath(this);
	}
	
	public String getFullPath() {
		return host.getManager().getFullPath(this);
	}
	
	public String getRelativePath() {
		return host.getManager().getRelativePath(this);
	}
	
	public boolean isDirectory() {
		return host.getManager().isDirectory(this);
	}
	
	public boolean isLocalResource() {
		// True only when the host's manager is a LocalFileResourceManager or a subclass of it.
		return host.getManager() instanceof LocalFileResourceManager;
	}
	
	public Resource getRoot() {
		return host.getManager().getRoot(this);
	}
	
	public boolean isRoot() {
		// The root is recognised purely by an empty path, the same form ResourceManager.getRoot
		// builds.
		return "".equals(path);
	}
	
	public Resource getParent() {
		return host.getManager().getParent(this);
	}
	
	public Resource getDirectory() {
		return host.getManager().getDirectory(this);
	}
	
	public Resource createResource(String url) {
		return host.getManager().createResource(this, url);
	}
	
	public boolean createRootDir() throws IOException {
		return host.getManager().createRootDir(this);
	}
	
	public boolean mkdirs() throws IOException {
		return host.getManager().mkdirs(this);
	}
	
	public boolean exists(boolean force) throws IOException {
		return host.getManager().exists(this);
	}
	
	public boolean exists() throws IOException {
		return host.getManager().exists(this);
	}
	
	public void delete() throws IOException {
		host.getManager().delete(this);
	}
	
	public void rename(String newRelativePath) throws IOException {
		host.getManager().rename(this, newRelativePath);
	}
	
	public List<Resource> members() throws IOException {
		return host.getManager().members(this);
	}
	
	public long getSize() throws IOException {
		return host.getManager().getSize(this);
	}
	
	public Date getLastModified() throws IOException {
		return host.getManager().getLastModified(this);
	}
	
	public void setLastModified(Date date) throws IOException {
		host.getManager().setLastModified(this, date);
	}
	
	public InputStream getInputStream() throws IOException {
		return host.getManager().getInputStream(this);
	}
	
	public OutputStream getOutputStream() throws IOException {
		return host.getManager().getOutputStream(this);
	}
	
	public String post(String request) throws IOException {
		return host.getManager().post(this, request);
	}
	
	public String read() throws IOException {
		return host.getManager().read(this);
	}
	
	public void append(String text) throws IOException {
		host.getManager().append(this, text);
	}

	public void write(String text) throws IOException {
		host.getManager().write(this, text);
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append(host.getLocation()).append(path.toString()).toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Resource))
			return false;
		// Without a host no manager can be asked, so two host-less resources count as equal
		// whatever their paths, and a host-less resource is never equal to one that has a host.
		if (host == null) {
			if (((Resource)obj).host == null) 
				return true;
			else
				return false;
		}
		return host.getManager().isEqual(this, (Resource) obj);
	}
	
	@Override
	public int hashCode() {
		// Sum of host and path hashes, with 0 for a null path, and 0 without a host since all such
		// resources are equal; resources used as map keys must keep this in line with the manager's equality.
		return host == null ? 0 : host.hashCode() + (path == null ? 0 : path.hashCode());
	}

	@Override
	public int compareTo(Resource o) {
		// Oldest first; resources with the same lastModified compare as 0 even when their paths
		// differ.
		return Long.compare(lastModified, o.lastModified);
	}

}
