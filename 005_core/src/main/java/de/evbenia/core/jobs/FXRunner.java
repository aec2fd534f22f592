package de.evbenia.core.jobs;

import de.evbenia.core.logging.Logger;
import de.evbenia.core.services.IErrorListener;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

public class FXRunner {

	public static final int NONE = 0;
	public static final int FX_DIRECT = 1;
	/**
	 * run(Runnable, int) treats any value other than NONE and FX_DIRECT as delayed.
	 */
	public static final int FX_DELAYED = 3;

	
	public static IErrorListener errorListener;
	
	private static boolean started = false;

	public static boolean forUnitTests =false;
	
	public static boolean isServer = false;
	
	public static void setStarted(boolean started) {
		List<Tripple> replay;
		synchronized (waiting) {
			FXRunner.started = started;
			replay = new LinkedList<Tripple>(waiting);
		}
		if (started){
			// Calls made before the start are replayed in their original order with their wait and
			// exit flags.
			for (Tripple t:replay)
				run (t.r,t.wait,t.exit);
		}
	}

	private static List<Tripple> waiting = new LinkedList<Tripple>(); 
	
	/**
	 * Executes the Runnable r: with NONE it is executed immediately, with
	 * FX_DIRECT it is executed on the FX thread and waited for, otherwise it
	 * is queued as later FX thread invocation.
	 * 
	 * @param r
	 * @param inFxThread
	 */
	public static void run(Runnable r, int inFxThread) {
		if (inFxThread == NONE)
			r.run();
		else if (inFxThread == FX_DIRECT)
			run(r);
		else
			runLater(r);
	}

	/**
	 * Ensures that the runnable is executed on fx thread. if the
	 * thread actually is not fx thread a runAndWait is performed. If FX 
	 * is not started yet, the runnable is queued until it is started. 
	 * @param r
	 */
	public static void run(Runnable r) {
		// In unit tests the runnable runs on the caller thread, with no FX and no queue.
		if (forUnitTests)
			r.run();
		else         
			run(r,true,false);
		
	}
	
	/**
	 * Runs the given runnable in the FX thread if it is in it already and later
	 * in the FX thread if not.
	 * 
	 * @param r
	 */
	public static void runUIorLater(Runnable r) {
		// On the FX thread this runs inline. Elsewhere it is queued without waiting.
		run(r,Platform.isFxApplicationThread(),false);
	}
	
	/**
	 * Often runnables are contained in utility classes and for some software decomposition 
	 * reasons cannot be changed easily. If they must be executed on the fx thread, they 
	 * produce a error if they are called directly. in this case this method catches the 
	 * error, executes the Runnable later on FX-thread
	 * @param r
	 */
	public static void tryOrRunUILater(Runnable r){
		// The handler claims errors on this thread whose message starts with "Not on FX", queues r
		// for the FX thread and reports them as handled.
		Thread caller = Thread.currentThread();
		Logger.catcher = (t,e) -> { 
			boolean eaten = t == caller && e.getMessage() != null && e.getMessage().startsWith("Not on FX");
			if (eaten)
				runLater(r);
			return eaten;
		};
		try {
			r.run();
		} finally {
			Logger.catcher = null;
		}
	}

	/**
	 * Executes the runnable later
	 * 
	 * @param r
	 */
	public static void runLater(Runnable r) {
		run(r,false,false);
	}

	/**
	 * Executes the runnable and, if exit is set, does a shutdown of application if exception occurs.
	 * @param r
	 * @param wait
	 * @param exit 
	 */
	public static void run(Runnable r, boolean wait, boolean exit) {
		if (queueIfNotStarted(r,wait,exit))
			return;
		else {
			Runner runnable = null;
			try {
				// Runs inline on a server, or when a waiting call is already on the FX thread.
				// Exceptions then reach the catch below directly.
				if (isServer || (wait && Platform.isFxApplicationThread()))
					r.run();
				else {
					// Queued runs (later = true) log their own errors because no caller waits for
					// them.
					runnable = getRunnable(r,!wait,exit);
					if (wait)
						runAndWait(runnable);
					else
						Platform.runLater(runnable);
				}
			} catch (Exception e) {
				checkEmergencyClose(e,exit,!wait);
				throw new RuntimeException(e);
			}
			// A waiting caller gets the error captured on the FX thread. After runLater the queued
			// run has typically not happened yet.
			if (runnable!=null){
				if (runnable.e instanceof RuntimeException)
					throw (RuntimeException) runnable.e;
				else if (runnable.e != null)
					throw new RuntimeException(runnable.e);
			}
		}
	}
	
	private static boolean queueIfNotStarted(Runnable r, boolean wait, boolean exit) {
		synchronized (waiting) {
			if (started)
				return false;
			waiting.add(new Tripple(r,wait,exit));
			return true;
		}
	}

	private static class Tripple{
		
		Runnable r;
		boolean wait;
		boolean exit;
		public Tripple(Runnable r, boolean wait, boolean exit) {
			super();
			this.r = r;
			this.wait = wait;
			this.exit = exit;
		}
		
	}

	private static Runner getRunnable(Runnable r,final boolean later,final boolean exit) {
		return new Runner(r,later,exit);
	}
	
	private static class Runner implements Runnable{

		private Runnable r;
		private boolean later;
		private boolean exit;
		private Throwable e;

		public Runner(Runnable r, boolean later, boolean exit) {
			super();
			this.r = r;
			this.later = later;
			this.exit = exit;
		}

		@Override
		public void run() {
			try {
				r.run();
			} catch (Throwable e) {
				checkEmergencyClose(e,exit,later);
				this.e=e;
			}
		}
		
	}

	private static void checkEmergencyClose(Throwable t,boolean exit,boolean later) {
		if (later)
			Logger.logInternalError(FXRunner.class,
					"Problem running the application.", t);
		// && binds tighter, so this closes when exit is set or the FX toolkit has exited.
		// Resetting started makes later calls queue instead.
		if (errorListener != null
				&& (exit || t instanceof IllegalStateException
						&& "Toolkit has exited".equals(t.getMessage()))) {
			started = false;
			errorListener.emergencyClose(false);
		}
	}

	private static void runAndWait(Runnable action) {
	    if (action == null)
	        throw new NullPointerException("action");

	    if (Platform.isFxApplicationThread()) {
	        action.run();            
	        return;
	    }

	    final CountDownLatch doneLatch = new CountDownLatch(1);
	    Platform.runLater(() -> {
	        try {
	            action.run();
	        } finally {
	            // Counted down in finally so the waiting thread is released even if action throws.
	            doneLatch.countDown();
	        }
	    });

	    // An interrupt does not end the wait early; it is kept for the caller once the action is done.
	    boolean interrupted = false;
	    while (doneLatch.getCount() > 0)
	        try {
	            doneLatch.await();
	        } catch (InterruptedException e) {
	            interrupted = true;
	        }
	    if (interrupted)
	        Thread.currentThread().interrupt();
	}
}
