/*
 * Base for backends that give Resource handles their behaviour. Static factories turn URL strings
 * into a Host for the directory plus a relative path, and the path helpers derive name, directory
 * and parent from that path string alone, with a trailing "/" or an empty path marking a
 * directory. Storage operations throw IOException until a subclass overrides them, and read,
 * append and write are built on getInputStream and getOutputStream. Output streams are cached per
 * resource in a map, so they rely on Resource.equals and hashCode.
 */
package de.evbenia.persistence.process;

import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.xml.XMLEncrypter;
import de.evbenia.persistence.entities.Auth;
import de.evbenia.persistence.entities.BufferingOutputStream;
import de.evbenia.persistence.entities.Host;
import de.evbenia.persistence.entities.Resource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ResourceManager {

	public static final String FS = "/";

	/**
	 * One BufferingOutputStream per resource, found again through Resource.equals and hashCode on
	 * later getOutputStream calls; nothing here removes entries.
	 */
	protected Map<Resource, BufferingOutputStream> outPutStreams = new HashMap<Resource, BufferingOutputStream>();

	public static Resource createResource(String url) {
		url = FileUtil.normalize(url);
		// we don't know if url just points to a directory 
		// before we filtered the host or the last path segment
		int dpos = url.indexOf("//");
		int pos = url.lastIndexOf("/");
		// directory has no lastPathSegment in its path if there is no separator or the last one belongs to "//"
		String dir = (pos < 0 || pos == dpos+1) ? url : FileUtil.getDirectory(url);
		// if directory path equals url, then url is a directory
		String name = url.equals(dir) ? "" : FileUtil.lastPathSegment(url);
		try {
			return ResourceManager.createResource(createHost(dir), name);
		} catch (MalformedURLException e) {
			// A directory part that cannot form a URL yields null instead of an exception, so
			// callers must check for it.
			return null;
		}
	}
	
	public static Host createHost(String urlStr) throws MalformedURLException {
		return new Host(createDirURL(urlStr));
	}
	
	public static URL createDirURL(String urlStr) throws MalformedURLException {
		if (urlStr == null)
			throw new MalformedURLException("URL must not be null");
		urlStr = FileUtil.normalize(urlStr);
		if (!urlStr.endsWith("/"))
			urlStr = urlStr + "/";
		// A string that starts with a drive letter and a colon, or one with no colon at all, is a
		// local path; anything else is parsed as a URL with its own scheme.
		if ((urlStr.length() > 2 && Character.isLetter(urlStr.charAt(0)) && ':' == urlStr.charAt(1)) || !urlStr.contains(":")) {
			File file = new File(urlStr);
			String path = file.getAbsolutePath();
			// getAbsolutePath drops the trailing separator, so slashify puts it back; e.g. "data/"
			// resolves against the working directory to a file URL ending in "data/".
			return new URL("file", "", slashify(path, true));
		}
		else
			return new URL(urlStr);
	}
	


	/**
	 * Turns platform separators into "/", adds a leading slash except before a drive letter, and
	 * ends directories with "/"; on Windows "C:\a\b" becomes "C:/a/b/".
	 */
	private static String slashify(final String path, final boolean isDirectory) {
		String p = path;
		if (File.separatorChar != '/')
			p = p.replace(File.separatorChar, '/');
		// paths starting with a drive letter get no leading slash
		if (!p.startsWith("/") && (!(p.length() > 2 && Character.isLetter(p.charAt(0)) && ':' == p.charAt(1)))) {
			p = "/" + p;
		}
		if (!p.endsWith("/") && isDirectory)
			p = p + "/";
		return p;
	}

	/**
	 * Resource paths are relative to the host, so a leading slash is stripped and a null string
	 * becomes the root's empty path.
	 */
	public static Resource createResource(Host host, String urlStr) {
		if (host == null) {
			throw new NullPointerException("Need a host to create a resource");
		}
		if (urlStr == null) {
			urlStr = "";
		}
		urlStr = FileUtil.normalize(urlStr);
		if (urlStr.startsWith("/")) {
			urlStr = urlStr.substring(1);
		}
		return new Resource(host, urlStr);
	}
	
	public void addAuth(Auth auth) {
	}

	/**
	 * For a directory the trailing slash is cut first, so "a/b/" gives "b" and "a/b.txt" gives
	 * "b.txt"; the root gives "".
	 */
	public String getName(Resource res) {
		String path = res.path;
		if (isDirectory(res)) {
			int pos = path.lastIndexOf("/");
			if (pos > 0)
				path = path.substring(0, pos);
		}
		int pos = path.lastIndexOf("/");
		return path.substring(pos + 1);
	}
	
	public String getDirectoryPath(Resource res) {
		if (isDirectory(res))
			return res.path;
		// A file's directory keeps its trailing slash, e.g. "a/b.txt" gives "a/"; a file directly
		// under the root gives "", the root.
		int pos = res.path.lastIndexOf("/");
		if (pos > 0)
			return res.path.substring(0, pos + 1);
		return "";
	}
	
	public String getFullPath(Resource res) {
		// After escaping, spaces are also encoded as "%20".
		return XMLEncrypter.escape(new StringBuilder().append(res.host.getLocation()).append(res.path).toString()).replaceAll(" ", "%20");
	}
	
	public String getRelativePath(Resource res) {
		return res.path;
	}
	
	public boolean isDirectory(Resource res) {
		if (res.path.isEmpty() || res.path.endsWith("/"))
			return true;
		else
			return false;
	}
	
	public abstract boolean isEqual(Resource res, Resource o);

	public Resource getRoot(Resource res) {
		return new Resource(res.host, "");
	}
	
	public Resource getParent(Resource res) {
		// Example: "a/b/c.txt" and "a/b/" both give "a/", "a/" gives the root, and the root itself
		// has no parent and yields null.
		String path = getDirectoryPath(res);
		if (path.isEmpty())
			return null;
		path = path.substring(0, path.length() - 1);
		int pos = path.lastIndexOf("/");
		path = pos > 0 ? path.substring(0, pos + 1) : "";
		return new Resource(res.host, path);
	}
	
	public Resource getDirectory(Resource res) {
		if (isDirectory(res))
			return res;
		String path = getDirectoryPath(res);
		return new Resource(res.host, path);
	}

	public Resource createResource(Resource res, String relativePath) {
		// The new path is resolved against this resource's directory, with the first character of
		// the normalized relative path dropped.
		return new Resource(res.host, getDirectoryPath(res) + FileUtil.normalizePath(relativePath).substring(1));
	}

	public boolean createRootDir(Resource res) throws IOException {
		throw new IOException("createRootDir() is not implemented");
	}

	public boolean mkdirs(Resource res) throws IOException{
		throw new IOException("mkdirs() is not implemented");
	}

	public boolean exists(Resource res, boolean force) throws IOException {
		throw new IOException("exists() is not implemented");
	}
	
	public boolean exists(Resource res) throws IOException {
		// Subclasses only need to override the two-argument form; this one passes force as false.
		return exists(res, false);
	}
	
	public void delete(Resource res) throws IOException {
		throw new IOException("delete() is not implemented");
	}

	public void rename(Resource res, String newName) throws IOException{
		throw new IOException("rename() is not implemented");
	}

	public List<Resource> members(Resource res) throws IOException{
		throw new IOException("members() is not implemented");
	}

	public long getSize(Resource res) throws IOException{
		throw new IOException("getSize() is not implemented");
	}

	public Date getLastModified(Resource res) throws IOException{
		throw new IOException("getLastModified() is not implemented");
	}

	public void setLastModified(Resource res, Date date) throws IOException {
		throw new IOException("setLastModified() is not implemented");
	}

	public InputStream getInputStream(final Resource res) throws IOException{
		throw new IOException("getInputStream() is not implemented");
	}
	
	/**
	 * sends a request to the resource; not supported unless overridden
	 * @return the response
	 * @throws IOException
	 */
	public String post(final Resource resource, final String request) throws IOException{
		throw new IOException("put() is not implemented");
	}
	
	public OutputStream getOutputStream(final Resource res) throws IOException{
		// Directories cannot take content; a repeated call for an equal resource returns the same
		// cached stream.
		if (res.isDirectory())
			throw new IOException("Cannot write content to a directory path.");
		BufferingOutputStream os = outPutStreams.get(res);
		if (os == null) {
			os = new BufferingOutputStream(res);
			outPutStreams.put(res, os);
		}
		return os;
	}

	/**
	 * not supported unless overridden
	 * @param resource
	 * @throws IOException
	 */
	public void sendContent(Resource resource) throws IOException{
		throw new IOException("sendContent() is not implemented");
	}

	public String read(Resource res) throws IOException {
		InputStream stream = null;
		try {
			stream = getInputStream(res);
		} catch (FileNotFoundException e) {
			return null;
		}

		// Decodes with the platform default charset in 8 KB chunks, the same encoding write uses.
		Reader aReader = new InputStreamReader(stream);
		StringBuffer aString = new StringBuffer();
		int size = 1024 * 8;
		char[] chars = new char[size];
		int len;
		try {
			while ((len = aReader.read(chars)) != -1)
				aString.append(chars, 0, len);
		} finally {
			aReader.close();
		}
		return aString.toString();
	}
	
	/**
	 * convenience method to add text to the end of the resource
	 * @param res
	 * @param text
	 * @throws IOException
	 */
	public void append(Resource res, String text) throws IOException {
		StringBuilder content = new StringBuilder();
		// Read-modify-write: the whole content is rewritten, with a missing resource treated as
		// empty.
		String old = this.read(res);
		if (old != null) {
			content.append(old);
		}
		content.append(text);
		write(res, content.toString());
	}

	/**
	 * just write some text in the file, replacing whatever was in there before
	 * 
	 * @param res
	 * @param text
	 * @throws IOException
	 */
	public void write(Resource res, String text) throws IOException {
		OutputStream out = null; 
		out = getOutputStream(res);
		// Closing the writer also closes the output stream obtained from getOutputStream.
		Writer writer = new OutputStreamWriter(out);
		writer.append(text);
		writer.flush();
		writer.close();
	}
}
