/*
 * Applies software updates at startup by reading an index file of "command:argument" lines from a
 * remote resource and carrying out each one against the install directory. checkUpdates runs the
 * work as a task on a new thread and waits for it, restoring and later saving proxy credentials
 * around processIndexFile. Each handler returns CONTINUE or RESTART, and the largest result is
 * kept in the static restart field, which checkUpdates turns into a RestartException. The handlers
 * share localDir, updateLog, task and the map of files to delete or exchange, so they only work
 * after processIndexFile has set these. On Windows, when a restart is needed, a batch script waits
 * for this process to end, then deletes or replaces locked files and relaunches the executable.
 */
package de.evbenia.startup.update;

import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.license.RestartException;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.persistence.entities.Auth;
import de.evbenia.persistence.entities.BufferingInputStream;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.process.NoConnectionException;
import de.evbenia.persistence.process.ZipPersistor;
import de.evbenia.startup.I18NKeys;
import de.evbenia.startup.SystemConfigManager;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.startup.persistence.state.StateManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

/**
 * Automatic updating process implementation. Processes update tasks described
 * by an index file.
 */
public class UpdateManager {

	/**
	 * Keys in the StateManager chapter that hold the update host, the proxy authority and the
	 * encrypted proxy credentials, so a proxy login is reused only for the same host.
	 */
	private static final String STATE_CHAPTER_KEY = "proxy";
	private static final String STATE_UPDATE_KEY = "url";
	private static final String STATE_PROXY_KEY = "proxy";
	private static final String STATE_AUTH_KEY = "auth";

	/**
	 * Staging directory under the install dir: exchangeFile downloads replacements here, and the
	 * batch script moves them into place and then removes the directory.
	 */
	private static final String TEMP_DIR = "exchange/";
	private static final String EXE_FILE = "evbenia.exe";
	/**
	 * Name of the script written into the install dir; its own closing message names it again so
	 * the user can rerun it.
	 */
	private static final String DELETE_BAT = "deleteAndExchangeFiles.bat";

	/**
	 * After processing the immediate restart is avoided and updates will
	 * be downloaded to the local persistence.
	 */
	public static final int CONTINUE = 0;
	
	/**
	 * Software is restarted when it is possible, e.g. in an idle stage.
	 */
	public static final int RESTART = 1;
	
	/**
	 * Software is shutdown after updating.
	 */
	public static final int EXIT = 2;

	// marker for an update: load java bytecode, jars or also properties, etc.
	// only load file if it doesn't exist yet unless marked by suffix 'force'
	
	/* Update line */

	private static final DateFormat formatter = 
			SimpleDateFormat.getDateTimeInstance(
					DateFormat.FULL, DateFormat.FULL);
	/**
	 * Flag that determines whether or not the software needs a restart after
	 * updating or if it can be updated without a restart.
	 */
	public static int restart;
	
	/**
	 * Set by processIndexFile before any handler runs; every relative path in the index resolves
	 * against it.
	 */
	private static File localDir;
	/**
	 * Appended to by writeToUpdateLog and read back by checkFileExistsLocally to decide whether a
	 * file was already loaded.
	 */
	private static Resource updateLog;
	/**
	 * Checked by checkUpdates after the task has finished; if it is non-null it is thrown before
	 * restart is looked at.
	 */
	private static RestartException ex = null;
	/**
	 * readFile and extractFile set progress messages on it, so they must only be called while this
	 * task runs.
	 */
	private static Task task;

	/**
	 * In Windows, files which are used currently cannot be replaced. To make sure 
	 * that we can really delete and replace files, we delete these files and
	 * replace them at the next start. For being able to do this, a
	 * bat-file is written with the commands to perform this update.
	 */
	private static Map<String, String> filesToDeleteOrExchange = new HashMap<>();

	
	
	/**
	 * Checks for available updates when enabled.
	 * 
	 * @throws RestartException
	 */
	public static void checkUpdates()
			throws RestartException {

		// The task logs every error itself and never rethrows, so checkUpdates learns the outcome
		// only through restart and ex.
		task = new Task(null, true) {
			@Override
			public void execute() {
				String url = SystemConfigManager.getDefault().getUpdateIndexUrl();
				// Returning here happens before processIndexFile resets restart, so restart keeps
				// its previous value (0, i.e. CONTINUE, on a first run).
				if (url == null || "".equals(url)) {
					// no update wanted/possible
					return;
				}
				url = url.trim();
				Resource res = InstallDirStructurePolicy.getDefault().getProtectedResource(url);

				StateManager stm = StateManager.getDefault();
				// Stored credentials are attached only when the stored host equals the lowercased
				// host of the index URL.
				if(stm.hasChapter(STATE_CHAPTER_KEY)){
					String savedUrl = stm.get(STATE_CHAPTER_KEY, STATE_UPDATE_KEY);
					String resUrl = res.host.getUrl().getHost().toLowerCase();
					// only restore authentification data on correct url
					if(savedUrl != null && savedUrl.equals(resUrl)){
						String authority = stm.get(STATE_CHAPTER_KEY, STATE_PROXY_KEY);
						if(authority != null){
							res.host.proxy = new Auth();
							res.host.proxy.setAuthority(authority);
							res.host.proxy.setEncrypted(stm.get(STATE_CHAPTER_KEY, STATE_AUTH_KEY));
						}
					}
				}
				try {
					processIndexFile(res);
					// Reached only if processing did not throw; a proxy Auth present now, whether
					// restored above or set while reading, is saved for the next run.
					if(res.host.proxy != null){
						// auth object not null -> proxy auth exists
						stm.add(STATE_CHAPTER_KEY, STATE_UPDATE_KEY, res.host.getUrl().getHost().toLowerCase());
						stm.add(STATE_CHAPTER_KEY, STATE_PROXY_KEY, res.host.proxy.getAuthority());
						stm.add(STATE_CHAPTER_KEY, STATE_AUTH_KEY, res.host.proxy.getEncrypted());
					}
				} catch (NoConnectionException e) {
					Logger.logInternalError(UpdateManager.class, 
							"Could not check for software updates. Continue with current version.", e);
				} catch (Throwable e) {
					Logger.logInternalError(UpdateManager.class, "Error during automatic software update.", e);
				}
			}
		};

		// runInNewThread followed by join makes the whole update synchronous for the caller.
		ExecutionEngine.runInNewThread(task);
		ExecutionEngine.join(task);
		
		// ex wins over restart; a CONTINUE result returns normally so startup goes on.
		if(ex != null){
			throw ex;
		} else if(restart == RESTART){
			Logger.logInternalError(UpdateManager.class, "Software was updated and will be restarted.", null);
			throw new RestartException(null); // no message
		} else if(restart == EXIT){
			// exception with user notification (default)
			throw new RestartException(I18NKeys.updateShutdown, null);
		}
	}
	
	private static void processIndexFile(Resource indexFile) throws IOException {		
		String indexContent = "";
		// Any read failure, and a null result below, becomes a NoConnectionException, so
		// checkUpdates logs it as "could not check" rather than as an update error.
		try {
			indexContent = indexFile.read();
		} catch (Exception e) {
			throw new NoConnectionException(indexFile.toString(), e);
		}
		if (indexContent == null) {
			throw new NoConnectionException(indexFile.toString());
		}
		
		localDir = InstallDirStructurePolicy.getDefault().getInstallDir();
		
		// Checked once, before any command runs, so a read-only install fails without partial
		// changes.
		if (! localDir.canWrite()) {
			throw new IOException("Cannot save software updates into "+localDir+" \n"+
								  "Make sure it is not write protected.");
		}
		updateLog = InstallDirStructurePolicy.getDefault().getUpdateLog();

		String[] lines = indexContent.split("\n");
		// Each handler result is folded in with Math.max, so once RESTART is reached it stays:
		// CONTINUE, RESTART, CONTINUE gives RESTART.
		restart = CONTINUE;
		for (String line : lines) {
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			// e.g. load:/parser/JavaParser.java
			String[] command = line.split(":", 2);
			if ("load".equals(command[0])) {
				restart = Math.max(restart, readFile(indexFile.getRoot(), command[1]));
			} 
			
			else if ("extract".equals(command[0])) {
				restart = Math.max(restart, extractFile(indexFile.getRoot(), command[1]));
			} 
			
			else if ("exchange".equals(command[0])) {
				restart = Math.max(restart, exchangeLine(command[1]));
			} 
			
			else if ("exchangeText".equals(command[0])) {
				restart = Math.max(restart, exchangeText(command[1]));
			} 
			
			else if ("deleteFile".equals(command[0])) {
				restart = Math.max(restart, deleteFile(command[1]));
			} 
			
			else if ("deleteAllVersions".equals(command[0])) {
				// deleteAllVersions, deleteDir and move do not change restart.
				deleteAllVersions(command[1]);
			} 
			
			else if ("deleteDir".equals(command[0])) {
				if (FileUtil.deleteDir(new File(localDir, command[1]))) {
					writeToUpdateLog(command[1], "deleted");
				}
			} 
			
			else if ("move".equals(command[0])) {
				move(command[1]);
			} 
			
			else if ("exchangeFile".equals(command[0])) {
				restart = Math.max(restart, exchangeFile(indexFile.getRoot(), command[1]));
			}
		}

		// in windows files that are used cannot be overwritten
		if (restart == RESTART && SystemConfigManager.IS_WINDOWS) {
			// the commands are put into a batch file that waits until this process has ended
			File scriptFile = new File(localDir, DELETE_BAT);
			// The script is written only for a Windows restart; on other systems files were
			// already changed in place.
			FileWriter fileWriter = new FileWriter(scriptFile);
			PrintWriter printWriter = new PrintWriter(fileWriter);
			// The script polls tasklist for this PID once a second and falls through to :finish
			// only after this process has gone.
			long pid = ProcessHandle.current().pid();
			printWriter.println(":again");
			printWriter.println("tasklist /FI \"PID eq " + pid + "\" 2> NUL | find /I /N \"" + pid + "\" > NUL");
			printWriter.println("IF NOT \"%ERRORLEVEL%\"==\"0\" GOTO finish");
			printWriter.println("timeout /t 1");
			printWriter.println("goto again");
			printWriter.println(":finish");
			
			// For each queued file: delete it, force a nonzero errorlevel if it still exists, and
			// jump to keep_bat on failure; otherwise move the staged replacement in, when one was
			// recorded (a null value means delete only).
			for (String file : filesToDeleteOrExchange.keySet()) {
				printWriter.println("SET file=\"" + file + "\"");
				printWriter.println("DEL /F %file% 1> nul 2>&1");
				// sets an error level if the file still exists
				printWriter.println("if EXIST %file% (2> nul SET =) ELSE (1> nul ver)");
				printWriter.println("IF NOT \"%ERRORLEVEL%\"==\"0\" GOTO keep_bat");
				String downloadedFile = filesToDeleteOrExchange.get(file);
				if (downloadedFile != null) {
					printWriter.println("move \"" + downloadedFile + "\" \"" + file + "\"");
				}
			}
			
			// start again
			List<String> files = Arrays.asList(localDir.list());
			String exeCommand = null;
			for (String name : files) {
				if (name.startsWith("evbenia") && name.endsWith("exe")) {
					File exe = new File(localDir, name);
					if (exe.canExecute()) {
						try {
							exeCommand = exe.getCanonicalPath();
							if (exeCommand.contains(" ")) {
								exeCommand = "\"" + exeCommand + "\"";
							}
							break;
						} catch (IOException e) {
							// ignore
						}
					}
				}
			}
			
			if (exeCommand != null) { 
				printWriter.println("start /b \"\" " + exeCommand);
			}
			
			// remove temp dir
			File temp = new File(localDir, TEMP_DIR);
			if (temp.exists()) {
				printWriter.println("rmdir " + temp.getCanonicalPath() + " 1> nul 2>&1");
			}
			// On success the script deletes itself and exits here, so the keep_bat section runs
			// only through the GOTO from a failed delete.
			printWriter.println("start /b \"\" cmd /c del \"%~f0\"&exit /b");

			// print that file should be retried
			printWriter.println(":keep_bat");
			printWriter.println("ECHO .");
			printWriter.println("ECHO ACTION REQUIRED: Cleanup the problems (e.g. restart the computer) and run the file \"" 
						+ DELETE_BAT + "\" again");
			printWriter.println("ECHO .");
			printWriter.println("PAUSE");
			
			printWriter.close();
			
			// run the bat file and proceed
			String command = "cmd /c start \"Cleanup jars\" /MIN cmd /c " + scriptFile.getCanonicalPath();
			Runtime.getRuntime().exec(command);
		}		
	}
	
	/**
	 * The argument is split on single spaces, so neither path may contain a space; with fewer than
	 * two parts nothing happens. The data is copied to the second path, the first stays in place,
	 * and I/O errors are ignored.
	 */
	private static void move(String name) {
		// move from-File to-File
		String[] args = name.split(" ");
		if (args.length < 2) {
			return;
		}
		try {
			InputStream in = new FileInputStream(new File(localDir, args[0]));
			OutputStream out = new FileOutputStream(new File(localDir, args[1]));
			FileUtil.copyData(out, in);
		} catch (IOException e) {
			// ignore
		}
	}
	
	/**
	 * Argument form is "path older yyyy-MM-dd". Without " older ", parts[1] throws and, like any
	 * failure here, is wrapped in an IOException that ends the index processing.
	 */
	private static int exchangeFile(Resource hostDir, String more) throws IOException {
		if (! SystemConfigManager.IS_WINDOWS) {
			// only needed for windows
			return CONTINUE;
		}
		String name = "";
		try {
			String[] parts = more.split(" older ");
			name = parts[0]; // filename, followed by an ISO date
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Date parsed = formatter.parse(parts[1].trim());
			long time = parsed.getTime();
			File localFile; File temp;
			String dir = localDir.toString() +'/'+FileUtil.getDirectory(name); 
			String fileName = FileUtil.getFileNameWithExtension(name);
			List<String> names = new LinkedList<>();
			localFile = new File(dir);
			localFile.mkdirs();
			// A request for evbenia.exe matches any evbenia*.exe file in the directory
			// (case-insensitive); any other name must match exactly.
			for (String cand : localFile.list()) {
				if (("evbenia.exe".equals(fileName) && cand.toLowerCase().startsWith("evbenia")
						&& cand.toLowerCase().endsWith(".exe"))
						|| cand.equals(fileName)) {
					names.add(cand);
				}
			}
			// With one match its real name is used; several matches without an exact one are an
			// error; with none the requested name is kept and the file is treated as new.
			if (names.size() == 1) {
				fileName = names.get(0);
			} else if (names.size() > 1 && ! names.contains(fileName)) {
				throw new IOException("Couldn''t load update; URL: " + name);
			}
			localFile = new File(dir, fileName);
			// Skips the download when the local file was modified on or after the given date.
			if (localFile.exists() && time <= localFile.lastModified()) {
				return CONTINUE;
			}
			// The new file is only staged in the exchange dir and mapped to the real path; the
			// batch script does the replacement after exit, hence RESTART.
			temp = new File(localDir, TEMP_DIR);
			temp.mkdir();
			temp = new File(temp, fileName);
			OutputStream out = new FileOutputStream(temp);
			Resource hostFile = hostDir.createResource(name);
			InputStream in = hostFile.getInputStream();
  			FileUtil.copyData(out, in);
   			out.close();
			filesToDeleteOrExchange.put(localFile.getCanonicalPath(), temp.getCanonicalPath());
			return RESTART;
		} catch (Exception e) {
			throw new IOException("Couldn''t load update; URL: " + name, e);
		}
	}
	
	/**
	 * Returns RESTART only when the file existed. On Windows the deletion is deferred to the batch
	 * script, yet it is logged as deleted right away.
	 */
	private static int deleteFile(String path) {
		File file = new File(localDir, path);
		if (file.exists()) {
			if (SystemConfigManager.IS_WINDOWS) { // java cannot delete files that are used (e.g. written to file on classpath)
				filesToDeleteOrExchange.put(file.getAbsoluteFile().toString(), null);
			} else {
				file.delete();
			}
			writeToUpdateLog(path, "deleted");
			return RESTART;
		}
		return CONTINUE;
	}
	
	/**
	 * Every file in the directory whose name starts with the last path segment is marked with
	 * deleteOnExit, which the JVM applies on normal termination; restart is not affected.
	 */
	private static void deleteAllVersions(String path) {
		String directory = FileUtil.getDirectory(path);
		File dir = new File(localDir, directory);
		String start = FileUtil.lastPathSegment(path);
		if (dir.exists() && dir.isDirectory()) {
			for (String fileName : dir.list()) {
				if (fileName.startsWith(start)) {
					File file = new File(dir, fileName);
					file = file.getAbsoluteFile();
					file.deleteOnExit(); // some files are still used in windows
					writeToUpdateLog(directory + fileName, "all versions removed");
				}
			}
		}
	}
	
	/**
	 * Argument form is "path [force]"; any word after the path other than "force" is ignored.
	 */
	private static int readFile(Resource hostDir, String name) throws IOException {
		String [] args = name.split(" ");

		String relativePath = args[0];
		boolean force = args.length > 1 && "force".equals(args[1]);
		Resource hostFile = hostDir.createResource(relativePath);
		
		File dir = null;
		String directory = FileUtil.getDirectory(relativePath);
		if (! "".equals(directory)) {
			dir = new File(localDir, directory);
			dir.mkdirs();
			InstallDirStructurePolicy.checkWritable(dir);
		}
		
		task.setMsg(I18NKeys.updateInProgress);
		boolean same = writeFile(hostFile, relativePath, force);
		return same ? CONTINUE : RESTART;
	}
	
	/**
	 * Returns true when nothing was written. Whether a file "exists" is judged from the update
	 * log, not the file system, so without force a logged file is never downloaded again. Only
	 * content from a BufferingInputStream or FileInputStream is handled; any other stream type is
	 * treated as unchanged.
	 */
	private static boolean writeFile(Resource hostFile, String relativePath, boolean force) throws IOException {
		boolean fileExistsLocally = checkFileExistsLocally(relativePath);
		if (! force && fileExistsLocally) {
			// version should exist
			return true;
		}

		boolean same = false;
		InputStream in = null;
		byte[] buffer = null;
		try {
			in = hostFile.getInputStream();
			if (in instanceof BufferingInputStream) {
				BufferingInputStream bin = (BufferingInputStream) in;
				buffer = bin.getBuffer();
			} else if (in instanceof FileInputStream) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				FileUtil.copyData(out, in);
				buffer = out.toByteArray();
			} else {
				return true;
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}
				
		File localFile = new File(localDir, relativePath);
		
		// skip if files equal
		if (buffer != null && fileExistsLocally) {
			try {
				InputStream lin = new BufferedInputStream(new FileInputStream(localFile));
				int len = lin.available();
				byte[] lBuffer = new byte[len];
				int offset = 0;
				do {
					int result = lin.read(lBuffer, offset, lBuffer.length - offset);
					if (result < 0) {
						break;
					}
					offset += result;
					len = lin.available();
					if (lBuffer.length - offset < len) {
						byte[] newBuffer = new byte[lBuffer.length - offset + len];
						System.arraycopy(lBuffer, 0, newBuffer, 0, lBuffer.length);
						lBuffer = newBuffer;
					}
				} while (len != 0);
				lin.close();
				same = Arrays.equals(buffer, lBuffer);
			} catch (FileNotFoundException e) {
			}
		} 
		
		if (! same) {
			// write file
			OutputStream out = null;
			out = new BufferedOutputStream(new FileOutputStream(localFile));
			out.write(buffer);
			out.close();
			
			String directory = FileUtil.getDirectory(relativePath);
			// A changed jar inside a subdirectory triggers cleanup of its older versions by name
			// prefix.
			if (! directory.equals(relativePath) && relativePath.endsWith("jar")) {
				removeOldVersions(directory, FileUtil.lastPathSegment(relativePath));
			}
			// Only a forced overwrite of a logged file is logged as "refreshed"; that line does
			// not contain "loaded", but earlier "loaded" lines still match.
			writeToUpdateLog(relativePath, force && fileExistsLocally ? "refreshed" : "loaded");
		}
		
		return same;
		
	}
	
	/**
	 * A log line matches when it contains both the path and "loaded" anywhere, so "lib/a.jar
	 * loaded - …" also matches the path "a.jar". An unreadable log counts as empty.
	 */
	private static boolean checkFileExistsLocally(String path) {
		String updates = "";
		try {
			updates = FileUtil.read(updateLog.getInputStream());
		} catch (IOException e) {
			// newly created update log
		} 
		for (String line : updates.split("\n")) {
			if (line.contains(path) && line.contains("loaded")) {
				// file is loaded/refresh without clear
				return true;
			}
		}
		return false;
	}
	
	/* Update archive */

	private static int extractFile(Resource hostDir, String name) throws IOException {
		String [] args = name.split(" ");

		String relativePath = args[0];
		boolean force = false;
		boolean clear = false; 
		for (int i = 1; i < args.length; i++) {
			force |= "force".equals(args[i]);
			clear |= "clear".equals(args[i]);
		}
		Resource hostFile = hostDir.createResource(relativePath);
		
		File dir = null;
		String directory = FileUtil.getDirectory(relativePath);
		if (! "".equals(directory)) {
			dir = new File(localDir, directory);
			dir.mkdirs();
			InstallDirStructurePolicy.checkWritable(dir);
		}
		
		task.setMsg(I18NKeys.updateInProgress);
		boolean same = writeDir(hostFile, relativePath, force, clear);
		return same ? CONTINUE : RESTART;
	}
	/* Shared: Update archive, update file */
	
	private static boolean writeDir(Resource hostFile, String relativePath, boolean force, boolean clear)
			throws IOException {
		
		// The zip is first downloaded through writeFile; if it is already logged or unchanged,
		// nothing is extracted.
		if (writeFile(hostFile, relativePath, force)) {
			// nothing to do
			return true;
		}
		File localZipFile = new File(localDir, relativePath);
		
		// zip file
		String dirName = FileUtil.getDirectory(relativePath);
		String zipName = FileUtil.getFileName(relativePath);
		
		// 'evbenia_update_20120912.zip' -> 'evbenia/'
		int pos = zipName.indexOf('_');
		// Without an underscore the name from getFileName is used unchanged as the target, without
		// the directory prefix.
		if (pos >= 0) {
			zipName = dirName + zipName.substring(0, pos) + "/";
		}
		File baseDir = new File(localDir, zipName);
		if (clear) {
			FileUtil.deleteDir(baseDir);
		}
		
		// read zip 
		ZipPersistor pers = new ZipPersistor();
		pers.populate(new ZipInputStream(new FileInputStream(localZipFile)));
		String basePath = baseDir.getCanonicalPath() + File.separator;
		for (String name : pers.getEntryNames()) {
			InputStream in = pers.getAsInputStream(name);
			// Entries whose stream reports nothing available are skipped as directories; this also
			// skips empty files.
			if (in.available() == 0) {
				// directory
				continue;
			}
			
			File entryFile = new File(baseDir, name);
			// Comparing canonical paths rejects entries such as "../x" that would land outside the
			// base directory.
			if (! entryFile.getCanonicalPath().startsWith(basePath)) {
				throw new IOException("Archive entry outside of target directory: " + name);
			}
			String directory = FileUtil.getDirectory(entryFile.toString());
			if (! "".equals(directory)) {
				new File(directory).mkdirs();
			}
			
			// write file
			OutputStream out = null;
			out = new BufferedOutputStream(new FileOutputStream(entryFile));
			FileUtil.copyData(out, in);
			out.close();
		}
		
		// The zip is removed after extraction, but its "loaded" log line remains, so later runs
		// skip it unless forced.
		localZipFile.delete();
		writeToUpdateLog(zipName, clear ? "cleared and extracted" : "extracted");
		
		// Returning false means something was extracted, which extractFile maps to RESTART.
		return false;
	}
	
	private static void writeToUpdateLog(String name, String action) {
		try {
			// Each entry is "name action - full date and time" ending in CRLF; a failed append is
			// ignored.
			updateLog.append(name + " " + action + " - " + formatter.format(new Date())+ "\r\n");
		} catch (IOException e) {
			// ignore
		}
	}

	private static void removeOldVersions(String directory, String name) throws IOException {
		// e.g. lib:evbenia_utils_20121105.jar -> delete evbenia_*.jar
		// check if new version is existing
		if (! name.contains("_")) {
			// Cleanup runs only for underscore-named files that now exist in the directory, so a
			// failed write never removes the old versions.
			return;
		}
		File dir = new File(localDir, directory); // /lib
		if (! dir.exists() || ! dir.isDirectory()) {
			return;
		}
		if (! new File(dir, name).exists()) { // /lib/evbenia_utils_20121105.jar
			return;
		}
		String [] args = name.split("_");
		// The prefix is only the text before the first underscore, so every other file sharing it
		// is removed, including different libraries with the same first segment. Sorting only
		// affects the order of the log lines.
		String start = args[0] + "_"; // 'evbenia_'
		String[] files = dir.list();
		Arrays.sort(files);
		for (String fileName : files) {
			if (fileName.startsWith(start) && ! name.equals(fileName)) {
				File file = new File(dir, fileName);
				// delete in windows only possible after restart
				if (SystemConfigManager.IS_WINDOWS) {
					filesToDeleteOrExchange.put(file.getCanonicalPath(), null);
				} else {
					file.delete();
				}
				writeToUpdateLog(directory + fileName, "old version removed");
			}
		}
	}
	
	
	
	/**
	 * Form is "file key=value[ restart]". For "a/b.properties x.y=1 restart" the key is "x.y=" (it
	 * includes '='), the 8-character " restart" suffix is stripped to leave "x.y=1", and RESTART
	 * is returned. If there is no space, substring throws and the swallowed exception leaves
	 * CONTINUE.
	 */
	private static int exchangeLine(String name) {
		int rstrt = CONTINUE;
		try {
			// e.g. de/evbenia/config/EvbeniaConfig.properties evbenia.features=
			// [file][space][key]=[value]{ restart}
			int pos = name.indexOf(" ");
			String relativePath = name.substring(0, pos);
			String newEntry = name.substring(pos + 1);
			pos = newEntry.indexOf("=");
			String key = newEntry.substring(0, pos + 1);
			if (newEntry.endsWith(" restart")) {
				rstrt = RESTART;
				newEntry = newEntry.substring(0, newEntry.length() - 8);
			}
			
			String content = "";
			try {
				content = FileUtil.read(new FileInputStream(new File(localDir, relativePath)));
			} catch (IOException e) {
			}
			String[] lines = content.split("\n");
			StringBuilder sb = new StringBuilder();
			boolean done = false;
			for (String line : lines) {
				if (line.endsWith("\r")) {
					line = line.substring(0, line.length() - 1);
				}
				// Only the first line starting with the key is replaced. An identical line returns
				// CONTINUE without writing, even when restart was requested.
				if (!done && line.startsWith(key)) {
					if (line.equals(newEntry)) {
						return CONTINUE; // already done
					}
					sb.append(newEntry);
					done = true;
				} else {
					sb.append(line);
				}
				sb.append(StringUtil.CRLF);
			}
			if (!done) {
				sb.append(StringUtil.CRLF);
				sb.append(newEntry);
				sb.append(StringUtil.CRLF);
			}
			File dir = null;
			String directory = FileUtil.getDirectory(relativePath);
			if (! "".equals(directory)) {
				dir = new File(localDir, directory);
				dir.mkdirs();
			}
			FileUtil.write(new FileWriter(new File(localDir, relativePath)), sb.toString());
		} catch (Exception e) {
		}
		return rstrt;		
	}

	/**
	 * Form is "file regex replacement[ restart]". The regex is bounded by spaces, so it cannot
	 * contain one; the replacement may.
	 */
	private static int exchangeText(String name) {
		int rstrt = CONTINUE;
		try {
			// e.g. de/evbenia/config/EvbeniaConfig.properties (\d+\.\d+\..*) 2
			// [file] [regex] [replacement]
			int pos = name.indexOf(" ");
			String relativePath = name.substring(0, pos);
			int pos2 = name.indexOf(" ", pos + 1);
			String regex = name.substring(pos + 1, pos2);
			String replacement = name.substring(pos2 + 1);

			if (replacement.endsWith(" restart")) {
				rstrt = RESTART;
				replacement = replacement.substring(0, replacement.length() - 8);
			}
			
			String content = "";
			try {
				content = FileUtil.read(new FileInputStream(new File(localDir, relativePath)));
			} catch (IOException e) {
			}
			String[] lines = content.split("\n");
			StringBuilder sb = new StringBuilder();
			boolean done = false;
			// Only capture group 1 of the first matching line is replaced: regex "v=(\d+)" with
			// replacement "2" turns "v=1" into "v=2". A regex without a group makes m.start(1)
			// throw, which is swallowed.
			Pattern pattern = Pattern.compile(regex);
			for (String line : lines) {
				if (line.endsWith("\r")) {
					line = line.substring(0, line.length() - 1);
				}
				
				Matcher m = pattern.matcher(line);
				if (!done && m.find()) {
					// append the string before the regex group, then the replacement and then the string after the regex group
					String newEntry = line.substring(0, m.start(1)) + replacement + line.substring(m.end(1));
					if (line.equals(newEntry)) {
						return CONTINUE; // already done
					}
					sb.append(newEntry);
					done = true;
				} else {
					sb.append(line);
				}
				sb.append(StringUtil.CRLF);
			}
			// Unlike exchangeLine, nothing is appended when no line matches, but the file is still
			// rewritten with CRLF line ends.
			File dir = null;
			String directory = FileUtil.getDirectory(relativePath);
			if (! "".equals(directory)) {
				dir = new File(localDir, directory);
				dir.mkdirs();
			}
			FileUtil.write(new FileWriter(new File(localDir, relativePath)), sb.toString());
			return rstrt;
		} catch (Exception e) {
		}
		// Reached after a swallowed exception; returns RESTART if the " restart" suffix had
		// already been parsed.
		return rstrt;
	}
	
}
