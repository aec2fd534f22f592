/*
 * Exposes remote directories and files through a ResourceManager backed by one Apache HttpClient,
 * using HttpMkcol, HttpPropFind, HttpDelete, HttpMove, GET, PUT and POST requests. Each public
 * operation builds a request and passes it to execute, which records the calling thread's resource
 * and request so the redirect strategy and the newAuthAdded listener can find them, and retries
 * after a 401 once the host's credentials are updated. Responses pass through checkResponseErrors,
 * which turns missing, 404 and 300-and-above replies into exceptions. Directory listings from
 * getPropFindResponses are cached by directory relative path, and internalMkdir, delete and
 * sendContent patch that cache so it need not be fetched again.
 */
package de.evbenia.persistence.process.http;

import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.core.xml.XMLEncrypter;
import de.evbenia.persistence.entities.Auth;
import de.evbenia.persistence.entities.BufferingInputStream;
import de.evbenia.persistence.entities.BufferingOutputStream;
import de.evbenia.persistence.entities.Host;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.entities.http.HttpMkcol;
import de.evbenia.persistence.entities.http.HttpMove;
import de.evbenia.persistence.entities.http.HttpPropFind;
import de.evbenia.persistence.entities.http.RemoteResource;
import de.evbenia.persistence.entities.http.ResponseContainer;
import de.evbenia.persistence.process.NoConnectionException;
import de.evbenia.persistence.process.ResourceManager;
import de.evbenia.persistence.process.UserCanceledException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpResourceManager extends ResourceManager {

	private final static String OCTET_STREAM_TYPE = "application/octet-stream";
	/**
	 * Attempt count for execute's 401 loop, for getInputStream's and post's read retries, and for
	 * both the upload and read-back loops of sendContent; the failure messages spell out "3rd"
	 * separately.
	 */
	private static final int RETRIES = 3;

	public static final ChangeTrigger<Auth> requireCredentials = new ChangeTrigger<>();
	/**
	 * Static and shared by every instance; each instance's getCredentialsProvider adds a listener
	 * that hands a newly announced Auth to the host the announcing thread is currently executing
	 * against.
	 */
	public static final ChangeTrigger<Auth> newAuthAdded = new ChangeTrigger<>();

	/**
	 * execute collects one message per call in a StringBuilder and writes it here at debug level
	 * in its finally block, so a whole retry sequence appears as one entry.
	 */
	private final Log log = LogFactory.getLog("HTTPTrace");

	private RedirectStrategy redirectStrategy;
	private HttpCredentialsProvider credentialsProvider;

	public final CloseableHttpClient client;

	private HttpClientContext context;

	/**
	 * Keyed by thread and filled only while that thread is inside execute; the redirect strategy
	 * and the newAuthAdded listener run on the same thread and look up its resource here.
	 */
	private Map<Thread, Resource> resources = new HashMap<Thread, Resource>();
	/**
	 * The redirect strategy replaces the thread's entry with the redirected request, and execute
	 * reads it back before each attempt, so later attempts go straight to the new location.
	 */
	private Map<Thread, HttpUriRequest> requests = new HashMap<Thread, HttpUriRequest>();

	/**
	 * Maps a directory's relative path to the members last listed for it; for a directory made by
	 * internalMkdir the entry holds just that directory, as a listing includes the listed
	 * directory itself.
	 */
	Map<String, ResponseContainer> cache = new HashMap<String, ResponseContainer>();

	/**
	 * The client gets the extended redirect strategy here, but the shared HttpClientContext and
	 * credentials provider are only built on the first addAuth or execute.
	 */
	public HttpResourceManager() {
		this.client = HttpClients.custom()
				.setRedirectStrategy(getExtendedRedirectStrategy())
				.setUserAgent("EVBENIA-HttpClient/6.0")
				.build();
	}

	public static void enableProxy(final String url, final boolean select) {
	}

	@Override
	public void addAuth(final Auth auth) {
		// Builds the context first; the cast holds because createHttpContext installs the
		// HttpCredentialsProvider from getCredentialsProvider.
		createHttpContext();
		((HttpCredentialsProvider) context.getCredentialsProvider()).registerAuth(auth);
	}

	@Override
	public boolean createRootDir(final Resource res) throws IOException {
		return mkdirs(res);
	}

	@Override
	public boolean mkdirs(Resource res) throws IOException {
		// A file is widened to its directory; an existing directory ends the call early, and a
		// FileNotFoundException only means the check found nothing.
		try {
			if (!res.isDirectory())
				res = res.getDirectory();
			if (exists(res, true))
				return true;
		} catch (FileNotFoundException e) {
		}
		// Directories are made top-down, starting with the host's root resource.
		Resource iter = getRoot(res);
		// The host's own folder comes first, as it may not exist yet either. Where a folder above
		// it is missing too (409 Conflict), that one is made first, through the host one level up.
		boolean exist;
		try {
			exist = internalMkdir(iter);
		} catch (BadHttpResponseException e) {
			if (e.getStatusCode() != HttpStatus.SC_CONFLICT)
				throw e;
			// Drops the last character of the location, assumed to be "/", to get the folder above
			// the host; internalMkdir for the root is then tried once more and any second failure
			// propagates.
			String location = res.host.getLocation();
			Host up = createHost(FileUtil.getDirectory(location.substring(0, location.length() - 1)));
			if (res.host.auth != null)
				up.addAuth(res.host.auth);
			up.getRootResource().createResource(FileUtil.lastPathSegment(location) + "/").mkdirs();
			exist = internalMkdir(iter);
		}
		// When the target is the host root itself, the root step above was all that was needed.
		if (iter.equals(res))
			return exist;

		// Each path segment adds one level below the previous one; for "a/b/" the split gives "a"
		// and "b", making "a/" and then "a/b/". The result is true if any level existed or was
		// created.
		String path = getDirectoryPath(res);
		String[] split = path.split("/");
		for (int i = 0; i < split.length; i++) {
			String segment = split[i];
			iter = iter.createResource(segment + "/");
			exist |= internalMkdir(iter);
		}
		return exist;
	}

	/**
	 * Returns true when the directory already exists or the server answers 201; any other 2xx
	 * answer returns false, and 404 or 300-and-above answers throw through checkResponseErrors.
	 */
	private synchronized boolean internalMkdir(final Resource res) throws IOException {
		try {
			if (exists(res, true))
				return true;
		} catch (FileNotFoundException e) {
		}

		HttpMkcol request = new HttpMkcol(this.getFullPath(res));
		HttpResponse response = null;
		try {
			response = execute(request, res);
			if (response != null) {
				final int sc = response.getStatusLine().getStatusCode();
				if (sc == HttpStatus.SC_CREATED) {
					Resource parent = res.getParent();
					if (parent == null)
						parent = res.host.getRootResource();

					// After a 201 the parent's cached listing, if any, gains the new entry, and a
					// fresh listing for the new directory is cached so lookups need no server
					// round trip.
					ResponseContainer responses = this.cache.get(parent.getRelativePath());
					RemoteResource rres = new RemoteResource();
					rres.href = "/" + res.path;
					rres.lastModified = new Date();

					if (responses != null) responses.addMember(rres);

					responses = new ResponseContainer(res.host);
					responses.addMember(rres);
					this.cache.put(res.getRelativePath(), responses);

					return true;
				}
			}
			checkResponseErrors(res, response);
		} finally {
			// Consuming the entity frees the pooled connection whether the call returned, failed
			// or threw.
			if (response != null)
				EntityUtils.consume(response.getEntity());
		}
		return false;
	}

	@Override
	public boolean exists(final Resource res, final boolean force) throws IOException {
		// Existence is decided from the listing of the containing directory; the root is listed by
		// itself.
		Resource parent = res.isRoot() ? res : (res.isDirectory() ? res.getParent() : res.getDirectory());
		ResponseContainer responses = this.getPropFindResponses(parent, force);

		if (responses != null) {
			String resPath = res.getRelativePath();
			String hostPath = XMLEncrypter.unEscape(res.host.getPath());
			for (RemoteResource rres : responses.getMembers()) {
				// Hrefs carry the host path; with host path "/dav/" and href "/dav/a/b.txt" the
				// compared path is "a/b.txt".
				String relPath = rres.href.startsWith(hostPath) ? rres.href.substring(hostPath.length()) : rres.href;
				if (resPath.equals(relPath)) {
					// A match also copies the listed length and timestamp into res, with 0 when
					// the server gave no date.
					res.length = rres.length;
					res.lastModified = rres.lastModified != null ? rres.lastModified.getTime() : 0L;
					return true;
				}
			}
			return false;
		}
		// A null listing, for no response or a 404 on the directory, counts as not existing.
		return false;
	}

	@Override
	public boolean isEqual(final Resource res1, final Resource res2) {
		if (res1.host.equals(res2.host) && res1.path.equals(res2.path))
			return true;
		else
			return false;
	}

	@Override
	public synchronized void delete(final Resource res) throws IOException {
		boolean success = false;
		try {
			// A resource that is already gone needs no request; a FileNotFoundException from the
			// check is read the same way.
			success = !this.exists(res, true); // check if it is already deleted
		} catch (FileNotFoundException e) {
			success = true;
		}

		if (!success) {
			try {
				HttpDelete request = new HttpDelete(this.getFullPath(res));
				HttpResponse response = null;
				try {
					response = execute(request, res);
					checkResponseErrors(res, response);
					success = true;
				} catch (FileNotFoundException e) {
					success = true;
				} catch (BadHttpResponseException e) {
					// 404 and 409 count as deleted; any other error is rethrown only if a fresh
					// existence check still finds the resource.
					if (e.getStatusCode() == HttpStatus.SC_NOT_FOUND || e.getStatusCode() == HttpStatus.SC_CONFLICT)
						success = true;
					try {
						success |= !this.exists(res, true); // check if it is  already deleted
					} catch (IOException e1) {
					}
					if (!success)
						throw e;
				} finally {
					if (response != null)
						EntityUtils.consume(response.getEntity());
				}
			} catch (ClientProtocolException e) {
				// A ClientProtocolException leaves success false, so the cache below stays as it
				// is.
				e.printStackTrace();
			}
		}

		if (success) {
			Resource parent = res.isDirectory() ? res.getParent() : res.getDirectory();
			if (parent == null)
				parent = res.host.getRootResource();

			String relPath = parent.getRelativePath();
			ResponseContainer responses = this.cache.get(relPath);
			String resPath = res.getRelativePath();

			// Once the entry leaves the parent listing, every other cached listing whose key
			// starts with the parent path is dropped; with parent "a/" and deleted "a/b/", keys
			// "a/b/" and "a/c/" go while "a/" stays.
			if (responses != null && responses.removeMember(resPath)) {
				Iterator<String> it = this.cache.keySet().iterator();
				while (it.hasNext()) {
					String path = it.next();
					if (!path.equals(relPath) && path.startsWith(relPath))
						it.remove();
				}
			}
		}
	}

	@Override
	public synchronized void rename(final Resource res, String newName) throws IOException {
		HttpMove request = new HttpMove(this.getFullPath(res));

		// One trailing slash is ignored when checking, so "new/" and "new" both pass, but "x/new"
		// is refused.
		String pureName = newName.endsWith("/") ? newName.substring(0, newName.length() - 1) : newName;
		if (pureName.contains("/") || pureName.contains("\\"))
			throw new IOException("Cannot rename to another directory. Please use the move command.");

		if (!FileUtil.checkSuspectChars(pureName))
			throw new IOException(
					"Cannot rename, new name contains invalid characters: " + newName);

		// A directory's new name sits under its parent, a file's under its own directory; a root
		// directory has no parent and cannot be renamed.
		Resource parent = isDirectory(res) ? this.getParent(res) : this.createResource(res.host, this.getDirectoryPath(res));
		if (parent == null)
			throw new IOException("Cannot rename the root of a Host.");

		// Directories keep the trailing slash, so renaming "docs/old/" to "new" targets the
		// parent's full path plus "new/".
		if (this.isDirectory(res))
			newName = pureName + "/";

		Resource newRes = this.createResource(parent, newName);
		String newFull = this.getFullPath(newRes);

		request.setHeader("Destination", newFull);

		HttpResponse response = null;
		try {
			response = execute(request, res);
			checkResponseErrors(res, response);
		} finally {
			if (response != null)
				EntityUtils.consume(response.getEntity());
		}
		// Only the resource's path is updated after a successful move.
		res.path = this.getRelativePath(newRes);
	}

	@Override
	public List<Resource> members(final Resource res) throws IOException {
		if (!res.isDirectory())
			throw new IOException("Cannot get members from a file: " + res.getName());

		List<Resource> result = new ArrayList<Resource>();
		try {
			// Always fetches a fresh listing; a null listing yields an empty list.
			ResponseContainer responses = this.getPropFindResponses(res, true);
			if (responses != null) {
				List<RemoteResource> members = responses.getMembers();
				// A listing without even the directory itself is reported as a missing resource.
				if (members.isEmpty())
					throw new FileNotFoundException("Resource " + res.getName());

				// Iterate over members of the given directory.
				// But ignore the directory itself that is also a member.
				// This is why we compare paths.
				String resPath = res.getRelativePath();
				for (RemoteResource rres : members) {
					String hostPath = XMLEncrypter.unEscape(res.host.getPath());
					String relPath = rres.href.startsWith(hostPath) ? rres.href.substring(hostPath.length()) : rres.href;

					if (!resPath.equals(relPath)) {
						Resource member = this.createResource(this.getRoot(res), relPath);
						member.length = rres.length;
						member.lastModified = rres.lastModified != null ? rres.lastModified.getTime() : 0L;
						result.add(member);
					}
				}
			}
		} catch (UserCanceledException e) { }

		Collections.sort(result, new Comparator<Resource>() {

			@Override
			public int compare(final Resource o1, final Resource o2) {
				long l1 = o1.lastModified;
				long l2 = o2.lastModified;
				// Orders newest first: with times 200 and 100, l2 - l1 is negative for o1 = 200,
				// giving -1 so o1 comes first; entries without a date (0) end up last.
				return (l2 - l1) > 0L ? 1 : (l2 == l1 ? 0 : -1);
			}
		});

		return result;
	}

	@Override
	public long getSize(final Resource res) throws IOException {
		// Looks the resource up in its directory's listing; both a null listing and a missing
		// entry end in NoConnectionException.
		ResponseContainer responses = this.getPropFindResponses(res, true);
		if (responses != null) {
			String resPath = res.getRelativePath();
			for (RemoteResource rres : responses.getMembers()) {
				String hostPath = XMLEncrypter.unEscape(res.host.getPath());
				String relPath = rres.href.startsWith(hostPath) ? rres.href.substring(hostPath.length()) : rres.href;

				if (resPath.equals(relPath))
					return rres.length;
			}

		}
		throw new NoConnectionException(this.getFullPath(res));
	}

	@Override
	public Date getLastModified(final Resource res) throws IOException {
		String hostPath = XMLEncrypter.unEscape(res.host.getPath());
		String resPath = res.getRelativePath();
		ResponseContainer responses = this.getPropFindResponses(res, true);
		if (responses != null) {
			for (RemoteResource rres : responses.getMembers()) {
				String relPath = rres.href.startsWith(hostPath) ? rres.href.substring(hostPath.length()) : rres.href;
				// Can return null when the listing held no date for the matching entry.
				if (resPath.equals(relPath)) return rres.lastModified;
			}
		}
		throw new NoConnectionException(this.getFullPath(res));
	}

	@Override
	public void setLastModified(final Resource res, final Date date) {
		// not sending this to server
	}

	@Override
	public synchronized InputStream getInputStream(final Resource res) throws IOException {
		if (res.isDirectory())
			throw new IOException("Cannot get input stream from a directory: " + res.getName());

		HttpResponse response = null;
		InputStream is = null;
		BufferingInputStream bis = null;
		Exception ex = null;
		int i;

		// Only reading the body is retried; error statuses from checkResponseErrors leave the
		// method on the first attempt.
		loop: for (i = 1; i <= RETRIES; i++) {
			try {
				HttpGet request = new HttpGet(this.getFullPath(res));
				response = execute(request, res);
				checkResponseErrors(res, response);
				// A 204 breaks out with no stream, which ends in the last exception below because
				// i is still within RETRIES.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT)
					break loop;
				HttpEntity entity = response.getEntity();
				long length = entity.getContentLength();
				if (length > Integer.MAX_VALUE)
					throw new IOException("Cannot handle input larger than " + Integer.MAX_VALUE + " bytes");

				try {
					is = entity.getContent();
					// fill runs before the finally block consumes the entity, so the returned
					// stream is built from what fill read.
					bis = new BufferingInputStream(res).fill(is, (int) length);
					break loop;
				} catch (IOException e) {
					ex = e;
				} catch (IllegalStateException e) {
					ex = e;
				}
			} finally {
				if (response != null)
					EntityUtils.consume(response.getEntity());
			}
		}

		if (bis != null)
			return bis;

		// After three failed reads the loop ends with i at 4, and the last read error is attached
		// as the cause.
		if (i > RETRIES)
			throw new IOException("Loading of '" + res.getName() + "' failed even after 3rd trial.", ex);

		throw new IOException("Could not get input stream for " + this.getRelativePath(res));
	}

	@Override
	public synchronized void sendContent(final Resource res) throws IOException {
		BufferingOutputStream os = this.outPutStreams.get(res);
		// Only a non-empty buffered stream is uploaded; an empty one is silently skipped and a
		// missing one logged.
		if (os != null && os.size() != 0) {
			int i, j;
			HttpResponse response = null;

			this.mkdirs(res); // to ensure that parent folder exist
			for (i = 1; i <= RETRIES; i++) {
				try {
					HttpPut request = new HttpPut(this.getFullPath(res));
					request.setEntity(os.getHttpEntity());
					request.setHeader("Content-Type", OCTET_STREAM_TYPE);
					response = execute(request, res);
					// A 409 reply to the PUT is not raised here; the read-back below decides
					// whether the content arrived, while other error statuses propagate at once.
					if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_CONFLICT)
						checkResponseErrors(res, response);
				} finally {
					if (response != null)
						EntityUtils.consume(response.getEntity());
				}

				// read the content back to verify that it was stored completely
				for (j = 1; j <= RETRIES; j++) {
					try {
						BufferingInputStream bis = (BufferingInputStream) this.getInputStream(res);
						// Same size and same bytes finish the upload; same size with different
						// bytes reads again, and a different size leaves this loop to PUT once
						// more.
						if (bis.available() == os.size()) {
							if (os.checkSameBytes(bis)) {
								// The directory's cached listing, if present, gains the uploaded
								// entry, and the buffered stream is removed so it is not sent
								// again.
								ResponseContainer responses = this.cache.get(res.getDirectory().getRelativePath());
								if (responses != null) {
									RemoteResource rres = new RemoteResource();
									rres.href = "/" + res.path;
									rres.length = bis.available();
									rres.lastModified = new Date();
									responses.addMember(rres);
								}
								this.outPutStreams.remove(res);
								return;
							} else {
								continue;
							}
						} else {
							break;
						}
					} catch (IOException e) {
						try {
							// A failed read waits 2, 4 and then 6 seconds before the next
							// read-back.
							Thread.sleep(2000 * j);
						} catch (InterruptedException e1) {}
					}
				}
			}
			// Reached after three PUTs none of which read back identical bytes.
			throw new IOException("Saving of " + res.getName() + " failed even after 3rd trial.");
		}
		else if (os == null)
			Logger.logInternalError(this, "No output stream to send content of resource " + res + " " +
					" at " + SimpleDateFormat.getInstance().format(new Date()), null);
	}

	@Override
	public synchronized String post(final Resource res, final String xml) throws IOException {
		int i;
		HttpResponse response = null;
		InputStream is = null;
		BufferingOutputStream os = new BufferingOutputStream(res);

		os.write(StringUtil.toByteArray(xml));

		// A failure while reading the reply body repeats the whole POST; any other IOException
		// leaves at once.
		loop: for (i = 1; i <= RETRIES; i++) {
			BufferingInputStream bis = null;
			String content = null;
			try {
				HttpPost request = new HttpPost(this.getFullPath(res));
				request.setEntity(os.getHttpEntity());
				request.setHeader("Content-Type", OCTET_STREAM_TYPE);
				response = execute(request, res);
				if (response != null && response.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT) {
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					if (length > Integer.MAX_VALUE)
						throw new IOException("Cannot handle input larger than " + Integer.MAX_VALUE + " bytes");
					try {
						is = entity.getContent();
						bis = new BufferingInputStream(res).fill(is, (int) length);
					} catch (IOException e) {
						EntityUtils.consumeQuietly(entity);
						continue loop;
					} catch (IllegalStateException e) {
						EntityUtils.consumeQuietly(entity);
						continue loop;
					}
				}
				if (bis != null)
					content = FileUtil.read(bis);
				// As in sendContent, a 409 is not raised; the body read so far is returned
				// instead.
				if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_CONFLICT)
					checkResponseErrors(res, response);
				return content;
			} catch (IOException e) {
				if (e instanceof BadHttpResponseException)
					((BadHttpResponseException) e).reason = content;
				throw e;
			}
		}

		throw new IOException("PUT " + res.getName() + " failed even after 3rd trial.");
	}

	/**
	 * Codes below 300, including 204, pass; 300 and above become a BadHttpResponseException
	 * carrying the body text, except 404, which becomes a FileNotFoundException.
	 */
	private void checkResponseErrors(final Resource res, final HttpResponse response) throws IOException {
		if (response == null)
			throw new NoConnectionException(this.getFullPath(res));

		int sc = response.getStatusLine().getStatusCode();
		if (sc == HttpStatus.SC_NOT_FOUND)
			throw new FileNotFoundException(res.toString());

		if (sc >= HttpStatus.SC_MULTIPLE_CHOICES) {
			HttpEntity entity = response.getEntity();
			String msg = (entity != null) ? FileUtil.read(entity.getContent()) : "";
			throw new BadHttpResponseException(sc, msg);
		}
	}

	private synchronized ResponseContainer getPropFindResponses(final Resource res, final boolean force) throws IOException {
		// A directory is listed itself, a file through its directory, and a resource without one
		// through the host root.
		Resource parent = res.isDirectory() ? res : res.getDirectory();
		if (parent == null)
			parent = res.host.getRootResource();

		ResponseContainer responses = null;
		String resPath = parent.getRelativePath();
		// The cache is used only when not forced and an entry exists; a forced call always asks
		// the server and refreshes the entry.
		if (force || !this.cache.containsKey(resPath)) {
			HttpResponse response = null;
			try {
				HttpPropFind request = new HttpPropFind(this.getFullPath(parent));
				response = execute(request, parent);
				if (response == null)
					return null;
				checkResponseErrors(parent, response);
				responses = HttpPropFind.getResponses(response);
				// An empty result removes the entry rather than caching it, yet is still returned
				// to the caller.
				if (responses.isEmpty())
					this.cache.remove(resPath);
				else
					this.cache.put(resPath, responses);
			} catch (FileNotFoundException e) {
				// A 404 on the directory returns null, so callers treat it as no listing.
				return null;
			} finally {
				if (response != null)
					EntityUtils.consume(response.getEntity());
			}
			return responses;
		} else {
			responses = this.cache.get(resPath);
			return responses;
		}
	}

	/**
	 * Executes the given HTTP web request with the given resource and a
	 * fallback mechanism in case of problems.
	 * @param request The request to execute.
	 * @param res The resource the request targets.
	 * @return A HTTP web response or null.
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private CloseableHttpResponse execute(HttpUriRequest request, final Resource res) throws ClientProtocolException, IOException {
		// Registered before the request goes out, because the redirect strategy and the
		// newAuthAdded listener read these entries during client.execute.
		resources.put(Thread.currentThread(), res);
		requests.put(Thread.currentThread(), request);

		createHttpContext();

		StringBuilder msg = new StringBuilder();
		try {
			// Re-registered on every call, as the shared provider serves all hosts and the host's
			// Auth may have changed.
			if (res.host.auth != null) credentialsProvider.registerAuth(res.host.auth);

			CloseableHttpResponse response = null;
			// The loop only runs again after a 401 with updated credentials or after a
			// NoHttpResponseException.
			for (int i = 0; i < RETRIES; i++) {
				if (log.isDebugEnabled())
					msg.append(request.getRequestLine() + (i > 0 ? " " + (i + 1) + ". attempt" : ""));

				request = requests.get(Thread.currentThread());
				// An attempt without response (e.g. on a connection the server closed while the
				// user typed a password) must not hand on the previous, consumed one.
				response = null;
				Exception e = null;
				try {
					response = client.execute(request, context);
					int sc = response.getStatusLine().getStatusCode();
					if (log.isDebugEnabled()) msg.append(" --> status " + sc + StringUtil.CRLF);
					// The last refusal, and one without credentials to update, is returned
					// unconsumed, so that its error can be read.
					if (sc != HttpStatus.SC_UNAUTHORIZED || i == RETRIES - 1 || res.host.auth == null) {
						return response;
					}
					// Consumed before the user is asked, so that its connection is not held (and
					// closed by the server) meanwhile.
					EntityUtils.consume(response.getEntity());
					this.credentialsProvider.updateCredentials(res.host.auth);
					// The refused credentials left the context's authentication failed; reset, it
					// asks the provider for the new ones.
					context.getTargetAuthState().reset();
				} catch (NoHttpResponseException e1) {
				} catch (HttpHostConnectException e1) {
					e = e1;
					if (log.isDebugEnabled()) msg.append(e + StringUtil.CRLF);
				} catch (UnknownHostException e1) {
					e = e1;
					if (log.isDebugEnabled()) msg.append(e + StringUtil.CRLF);
				} catch (IllegalStateException e1) {
					if (log.isDebugEnabled()) msg.append(e1 + StringUtil.CRLF);
					// This IOException is then wrapped by the generic catch below as a
					// NoConnectionException.
					throw new IOException("Invalid web connection state.", e1);
				}
				if (e != null)
					throw e;
				if (response != null)
					EntityUtils.consume(response.getEntity());
			}
			// Reached only when the last attempt got no response, since every response on the last
			// attempt returns above; callers read null as no connection.
			return response;
		} catch (HttpHostConnectException e) {
			throw new NoConnectionException(e.getMessage());
		} catch (UnknownHostException e) {
			throw new NoConnectionException("unknown host: " + e.getMessage());
		} catch (SSLPeerUnverifiedException e) {
			throw new NoConnectionException("You need to open your Java security settings to allow peer certificates", e);
		} catch (UserCanceledException e) {
			throw e;
		} catch (Exception e) {
			if (log.isDebugEnabled()) msg.append(e + StringUtil.CRLF);
			throw new NoConnectionException("other error", e);
		} finally {
			if (log.isDebugEnabled())
				log.debug(msg.toString());

			// Cleared on every exit so a later redirect or listener call on this thread cannot see
			// a finished request.
			resources.remove(Thread.currentThread());
			requests.remove(Thread.currentThread());
		}
	}

	/**
	 * A redirect strategy which will ensure that the redirected URL is used
	 * everywhere in the host object. In addition it will
	 * update the credentials provider.
	 * @return A redirect strategy.
	 */
	private RedirectStrategy getExtendedRedirectStrategy() {
		if (this.redirectStrategy == null) {
			this.redirectStrategy = new DefaultRedirectStrategy() {

				@Override
				public HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
					URI uri = this.getLocationURI(request, response, context);
					URL url;
					try {
						Resource res = resources.get(Thread.currentThread());
						// strip the resource path to get the new base URL of the host
						String path = res.getRelativePath();
						String redirectPath = uri.getPath();
						if (redirectPath.endsWith(path))
							redirectPath = redirectPath.substring(0, redirectPath.length() - path.length());
						url = new URL(uri.getScheme() + "://" + uri.getHost() +
								(uri.getPort() >= 0 ? ":" + uri.getPort() : "") + redirectPath);
						res.host.changeURL(url);
						if (res.host.auth != null)
							credentialsProvider.registerAuth(res.host.auth);
					} catch (MalformedURLException e) { }

					String method = request.getRequestLine().getMethod();
					// A new request of the same method replaces the thread's entry in requests, so
					// execute's later attempts use it.
					HttpUriRequest redirectRequest = HttpRequestFactory.getRequest(method, uri.toString());
					requests.put(Thread.currentThread(), redirectRequest);
					return redirectRequest;
				}
			};
		}
		return this.redirectStrategy;
	}

	/**
	 * One context, and with it one credentials provider, is shared by all threads and hosts;
	 * execute needs this call first because it uses the credentialsProvider field directly.
	 */
	private void createHttpContext() {
		if (context == null) {
			context = HttpClientContext.create();
			context.setCredentialsProvider(getCredentialsProvider());
		}
	}

	private CredentialsProvider getCredentialsProvider() {
		if (this.credentialsProvider == null) {
			this.credentialsProvider = new HttpCredentialsProvider();

			// Runs on the thread that announces the Auth; only a thread inside execute has a
			// resource, and its host then keeps the previous Auth in oldAuth and is marked
			// changed.
			newAuthAdded.addListener(c -> {
				Auth auth = c.getData();
				Resource res = resources.get(Thread.currentThread());
				if (auth != null && res != null) {
					res.host.oldAuth = res.host.auth;
					res.host.auth = auth;
					res.host.isChanged = true;
				}
			});
		}
		return credentialsProvider;
	}

}
