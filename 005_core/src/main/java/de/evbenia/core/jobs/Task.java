package de.evbenia.core.jobs;

import de.evbenia.core.I18NKeys;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;

import java.util.Stack;

/**
 * This is the representation of a task. It's calculation is executed when
 * it is passed to the ExecutionEngine.
 * 
 */
public abstract class Task implements Runnable {

	// titles for progeress
	private II18nMsg title;
	/**
	 * The current state of this task's progress. Intended to be monitored by
	 * the nearest control able to show this information.
	 */
	public II18nMsg msg;
	public boolean longLasting;
	private int size = 1;
	private int count;
	private int stepLevel;

	private Stack<II18nMsg> outerTitles = new Stack<II18nMsg>();
	private Stack<Integer> outerCount = new Stack<Integer>();
	private Stack<Integer> outerSize = new Stack<Integer>();

	public long delay = 0;

	public Task() {}

	public Task(II18nMsg name, boolean longLasting) {
		setMsg(name != null ? name : null);
		this.longLasting = longLasting;
	}

	/**
	 * Calls the execute method after the optional delay and reports start
	 * and end to the ExecutionEngine. This is more or less the
	 * Runnable.run method, but doesn't require the method to be final.
	 */
	public final void run() {
		// The sleep comes before taskStarted, so the task stays in scheduledTasks during its
		// delay.
		if (delay > 0) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e1) {
				// nothing
			}
		}
		try {
			ExecutionEngine.taskStarted(this);
			execute();
		} catch (Throwable e) {
			ExecutionEngine.handleException(e);
		} finally {
			// In finally, so joiners are woken and the busy message updated even when execute
			// throws.
			ExecutionEngine.taskFinished(this);
		}
	}

	/**
	 * This abstract method is the analog to overriding Runnable.run(). <br>
	 * When this thread is longlasting it can use startProgressTask to initiate
	 * a progress interval and step counters to update the user communication.
	 */
	public abstract void execute();

	/**
	 * replaces the message busyinfo string.
	 */
	public void setMsg(II18nMsg msg) {
		// Null is ignored and the previous message stays.
		if (msg != null) {
			this.msg = msg;
			ExecutionEngine.taskTextChanged(this);
		}
	}

	/**
	 * defines a new progress task interval.
	 * 
	 * @param msg
	 * @param size
	 */
	public void startProgressTask(II18nMsg msg, int size) {
		// A size of 0 becomes 1, so count/size never divides by zero.
		if (size == 0)
			size = 1;
		if (outerTitles.isEmpty()) {
			if (title == null)
				title = this.msg;
			// -1 makes the first step always report, even at 0%.
			stepLevel = -1;
		}
		outerTitles.push(title);
		outerCount.push(count);
		outerSize.push(this.size);
		if (msg != null) {
			title = msg;
			this.msg = msg;
		}
		// Nested intervals multiply. Example: at step 1 of 4, an inner size of 10 gives size 40
		// and count 10, and ten inner steps reach 20/40 = 50%.
		this.size *= size;
		count *= size;

		ExecutionEngine.taskTextChanged(this);
	}

	/**
	 * increases progress by one.
	 */
	public void stepProgress() {
		stepProgress(null);
	}

	/**
	 * increases progress by one.
	 */
	public void stepProgress(String name) {
		count++;
		int step = (int) (100.0 * count / size);
		if (step != stepLevel) {
			stepLevel = step;
			// Steps beyond the declared size (over 100%) produce no message.
			if (stepLevel <= 100) {
				msg = new I18NMessage(I18NKeys.stepText,title,step,name);
				ExecutionEngine.taskTextChanged(this);
			}
		}
	}

	/**
	 * resets progress counter and the name of the task to that of the outer
	 * progress interval.
	 */
	public void finishProgress() {
		if (!outerTitles.isEmpty()) {
			title = outerTitles.pop();
			msg = title;
			// Restores the outer count. Example: back to 1 of 4, and the next outer step reports
			// 50%.
			count = outerCount.pop();
			size = outerSize.pop();
		}
		ExecutionEngine.taskTextChanged(this);
	}

	/**
	 * resets progress counter and the name of the task to the start of the
	 * outermost progress interval.
	 */
	public void resetProgress() {
		// title and stepLevel are kept.
		outerTitles.clear();
		outerCount.clear();
		outerSize.clear();
		count = 0;
		size = 1;
	}

	public String toString() {
		return "Task: " + msg;
	}

}
