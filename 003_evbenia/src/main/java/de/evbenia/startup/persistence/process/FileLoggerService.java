/*
 * Appends logged messages at or above logLevel to an error log resource, and on stop hands that
 * log and other leftover error logs on as dated files named after the user. start sets the debug
 * level and registers a listener on Logger.message. Each qualifying message is written by reading
 * the whole existing log and rewriting it with the new text appended. stop locks the same log
 * resource and copies it to the error upload directory with the license serial number, or to the
 * logs location without it when no upload directory exists. It then deletes the log, copies each
 * other errors.log in its directory onward and deletes those files too.
 */
package de.evbenia.startup.persistence.process;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.accessControl.UserNameHelper;
import de.evbenia.core.license.ILicenseInfo;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.services.IApplicationService;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.SystemConfigManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Prepares access for an error log file that helps support in case of
 * startup problems.
 */
public class FileLoggerService implements IApplicationService {

	/**
	 * Full date-time format used for separator headers and the creation line of uploaded files.
	 */
	private static final DateFormat formatter = SimpleDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
	/**
	 * Timestamp to the second that makes each uploaded file name distinct.
	 */
	private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Minimum severity written to the file; it is public and static, so a change applies to every
	 * instance.
	 */
	public static int logLevel = Message.ERROR;
	private Resource logFile;
	/**
	 * Time in ms when the last separator header was printed, which lets bursts of messages share
	 * one header.
	 */
	private long lastTime = 0;
	
	/*
	 * (non-Javadoc)
	 * @see de.evbenia.core.services.IApplicationService#isMandatory()
	 */
	@Override
	public boolean isMandatory() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see de.evbenia.core.services.IApplicationService#start()
	 */
	@Override
	public void start() {
		Logger.setDebugLevel(SystemConfigManager.getDefault().getDebugLevel());
		logFile = InstallDirStructurePolicy.getDefault().getErrorLog();
		Logger.message.addListener((o, w, n) -> {
			Message msg = n;
			if (logFile != null && msg.severity >= logLevel) {
				// Locking logFile serializes the read-then-rewrite so concurrent messages cannot
				// drop each other's text; stop locks the same object.
				synchronized (logFile) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					final PrintStream streamOut = new PrintStream(bos);
					long time = new Date().getTime();
					// A header is printed only after more than one second, e.g. with lastTime
					// 10000, a message at 10800 gets none and one at 11001 gets one.
					if(time > lastTime + 1000){
						streamOut.println("---"+Logger.BUILD_ID+"---------------------------------------------------------------- "+formatter.format(new Date())+" --------\n");
						lastTime = time;
					}
					Logger.printDetails(streamOut, msg);
					
					ByteArrayOutputStream existing = new ByteArrayOutputStream();
					
					InputStream in = null;
					// A missing or unreadable log leaves existing empty, so the rewrite starts a
					// fresh file holding only the new message.
					try{
						in = logFile.getInputStream();
						FileUtil.copyData(existing, in);
					} catch(IOException ioe){
						// no bytes written...
					} finally{
						try{
							if(in!=null)
								in.close();
						} catch(IOException ioe){};
					}
					// Rewrites the whole file with the old content first and the new message
					// second; write errors are ignored.
					try(OutputStream logOut = logFile.getOutputStream()){
					logOut.write(existing.toByteArray());
					logOut.write(bos.toByteArray());
					} catch(IOException ioe){};
				}
			}
		});
		
		Logger.debug(this, "service started");
	}

	/*
	 * (non-Javadoc)
	 * @see de.evbenia.core.services.IApplicationService#stop()
	 */
	@Override
	public void stop() {
		try {
			// When false, nothing is copied for the current log, but the cleanup of other
			// errors.log files below may still run.
			boolean success = logFile != null && logFile.exists();
			
			// Transfer the new created file to /errors - this is mostly about the log in case of start of up errors.
			Resource dir = InstallDirStructurePolicy.getDefault().getErrorUploadDir();
			Environment env = StartUpManager.getDefault().getEnv();
			
			if (success) {
				synchronized (logFile) {
					if (dir != null) {
						// this is the normal scenario behaviour.
						writeLogFile(dir, logFile, true);
					} else {
						// This might fail with unsupported Url if dir == null
						if (env == null) {
							return;
						}
						
						dir = env.policy.getLogsLocation();
						if (dir != null) {
							writeLogFile(dir, logFile, false);
						}
					}
				}
			}
			
			// From here on, dir is the logs location whenever an environment exists, even if the
			// upload directory was used above.
			if (env != null) {
				dir = env.policy.getLogsLocation();
			}
			
			if (dir != null) {
				// Scans the log's own directory; the current log is deleted, and every other file
				// ending in errors.log is copied with a serial number and then deleted.
				List<Resource> others = logFile.getDirectory().members();
				// regular events only add text to this file, hence this is no problem.
				for (Resource resource : others) {
					
					if(resource.equals(logFile)){
						resource.delete();
					} else{
						if (resource.getRelativePath().endsWith("errors.log")) {
							writeLogFile(dir, resource, true);
							resource.delete();
							// Thread.sleep delays the thread, so that the differences in timestamp to file creation are different.
							try{
								Thread.sleep(1000);
							} catch(InterruptedException e){}
						}
					}
				}
			}
		} catch (Throwable e) {
			// Any failure, runtime errors included, is logged rather than thrown from stop.
			Logger.logInternalError(this, "Cannot transfer the error log file to the server", e);
		}
	}
	
	/**
	 * Creates prefix_yyyyMMddHHmmss.log in uploadDir and writes a creation line. A second line
	 * gives the serial number (when requested and readable), prefix, version, build, OS, Java
	 * version and repository name, and the log's content follows.
	 */
	private void writeLogFile(final Resource uploadDir, final Resource logFile, final boolean withSerialNumber) throws IOException {
		String prefix = "";
		
		String sn = null;
		if (withSerialNumber) {
			try {
				sn = ((ILicenseInfo)AccessControlObservables.license.get()).getSerialNumber();
			} catch (Exception e) {
			}
		}
		
		Environment env = StartUpManager.getDefault().getEnv();
		// A missing environment or a blank user id falls back to the name from UserNameHelper.
		if (env == null || env.policy.userId == null || "".equals(env.policy.userId.trim())) {
			prefix = UserNameHelper.getUserName();
		} else {
			prefix = env.policy.userId;
		}
		
		String logfile = prefix+"_"+fileNameFormat.format(new Date())+"."+"log";
		Resource file = uploadDir.createResource(logfile);
		
		try (OutputStream output = file.getOutputStream()) {
		PrintStream printer = new PrintStream(output);
		printer.println("EVBENIA Error log created: "+formatter.format(new Date()));
		printer.println((sn==null?"":sn+", ")+prefix+", "+
				"Version: "+Logger.VERSION+"  Build: "+Logger.BUILD_ID+", "
				+System.getProperty("os.name")+", "+System.getProperty("java.version")+
				", Repository: "+(env==null?"none":env.policy.repository.getFileName()));
		
		// The log's bytes follow the header lines in the same output stream, which the outer try
		// closes.
		try (InputStream input = logFile.getInputStream()) {
			FileUtil.copyData(output, input);
		}
		}
	}
}
