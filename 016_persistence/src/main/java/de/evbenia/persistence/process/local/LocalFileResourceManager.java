package de.evbenia.persistence.process.local;

import de.evbenia.core.utils.FileUtil;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.process.ResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Resources of a host with a file URL: the resource path is a path below the host's directory in
 * the file system. Streams are plain file streams.
 */
public class LocalFileResourceManager extends ResourceManager {

	private File getFile(final Resource res) {
		return new File(getFullPath(res));
	}

	/**
	 * The path in the file system, e.g. "/data/repo/main.jcmr" for the host "file:/data/" and the
	 * path "repo/main.jcmr".
	 */
	@Override
	public String getFullPath(final Resource res) {
		return res.host.getUrl().getPath() + res.path;
	}

	@Override
	public boolean isEqual(final Resource res1, final Resource res2) {
		return res1.host.equals(res2.host) && res1.path.equals(res2.path);
	}

	@Override
	public boolean createRootDir(final Resource res) throws IOException {
		return mkdirs(res);
	}

	/**
	 * Creates the directory of the resource with all missing parents.
	 */
	@Override
	public boolean mkdirs(final Resource res) throws IOException {
		File dir = getFile(getDirectory(res));
		return dir.isDirectory() || dir.mkdirs();
	}

	@Override
	public boolean exists(final Resource res, final boolean force) throws IOException {
		return getFile(res).exists();
	}

	/**
	 * Deletes the file, or the directory with all its content; a missing resource counts as
	 * deleted.
	 */
	@Override
	public void delete(final Resource res) throws IOException {
		File file = getFile(res);
		if (file.exists() && !FileUtil.deleteDir(file))
			throw new IOException("Cannot delete " + file);
	}

	/**
	 * Renames the resource within its directory; newName is a name without a path.
	 */
	@Override
	public void rename(final Resource res, final String newName) throws IOException {
		String pureName = newName.endsWith("/") ? newName.substring(0, newName.length() - 1) : newName;
		if (pureName.contains("/") || pureName.contains("\\"))
			throw new IOException("Cannot rename to another directory. Please use the move command.");

		Resource parent = isDirectory(res) ? getParent(res) : getDirectory(res);
		if (parent == null)
			throw new IOException("Cannot rename the root of a Host.");

		Resource newRes = createResource(parent, isDirectory(res) ? pureName + "/" : pureName);
		Files.move(getFile(res).toPath(), getFile(newRes).toPath(), StandardCopyOption.REPLACE_EXISTING);
		res.path = newRes.path;
	}

	/**
	 * Lists the files and directories in the directory, newest first; a missing directory has no
	 * members.
	 */
	@Override
	public List<Resource> members(final Resource res) throws IOException {
		if (!res.isDirectory())
			throw new IOException("Cannot get members from a file: " + res.getName());

		List<Resource> result = new ArrayList<Resource>();
		File[] files = getFile(res).listFiles();
		if (files == null)
			return result;
		for (File file : files) {
			Resource member = createResource(res, file.isDirectory() ? file.getName() + "/" : file.getName());
			member.length = file.length();
			member.lastModified = file.lastModified();
			result.add(member);
		}
		Collections.sort(result, Collections.reverseOrder());
		return result;
	}

	@Override
	public long getSize(final Resource res) throws IOException {
		File file = getFile(res);
		if (!file.exists())
			throw new FileNotFoundException(file.toString());
		return file.length();
	}

	@Override
	public Date getLastModified(final Resource res) throws IOException {
		File file = getFile(res);
		if (!file.exists())
			throw new FileNotFoundException(file.toString());
		return new Date(file.lastModified());
	}

	@Override
	public void setLastModified(final Resource res, final Date date) throws IOException {
		if (!getFile(res).setLastModified(date.getTime()))
			throw new IOException("Cannot set the modification date of " + res);
	}

	@Override
	public InputStream getInputStream(final Resource res) throws IOException {
		if (res.isDirectory())
			throw new IOException("Cannot get input stream from a directory: " + res.getName());
		return new FileInputStream(getFile(res));
	}

	/**
	 * Writes directly into the file; missing parent directories are created first.
	 */
	@Override
	public OutputStream getOutputStream(final Resource res) throws IOException {
		if (res.isDirectory())
			throw new IOException("Cannot write content to a directory path.");
		mkdirs(res);
		return new FileOutputStream(getFile(res));
	}
}
