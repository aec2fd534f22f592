/*
 * Runs the openLicenseDialog command, waits until a showing window holds the continue button,
 * clicks it by firing a mouse release, then waits for that window to close and checks the license
 * object. Every check of windows and controls runs on the FX thread through onFx, and waitFor
 * polls it.
 */
package de.evbenia.workbench.ui.view;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.license.ILicenseInfo;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * The license dialog, opened as the license check at start opens it. Needs a display (Xvfb).
 */
class LicenseDialogTest {

	@Test
	void continueClosesTheDialogAndKeepsTheLicense() throws Exception {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyRunning) {
			// toolkit started by an earlier test
		}
		// closing the only window must not end the toolkit
		Platform.setImplicitExit(false);
		FXRunner.setStarted(true);
		ContributionManager.getDefault().collectContributions();
		// Read before the dialog opens, so assertSame at the end proves the very same object is
		// still set.
		ILicenseInfo license = AccessControlObservables.license.get();

		CommandManager.getDefault().getCommandFor("openLicenseDialog").execute(null);
		// The command only queues the dialog's opening on the FX thread, so the button has to be
		// polled for.
		waitFor(() -> continueButton() != null);
		Button button = onFx(LicenseDialogTest::continueButton);
		// Kept now because the button can no longer be found once the dialog closes.
		Window dialog = button.getScene().getWindow();
		onFx(() -> {
			// a click: the button runs its command when the primary button is released unmoved
			Event.fireEvent(button, new MouseEvent(MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					false, false, false, false, false, false, false, false, false, true, null));
			return null;
		});
		waitFor(() -> !dialog.isShowing());
		assertSame(license, AccessControlObservables.license.get());
	}

	private static Button continueButton() {
		return Window.getWindows().stream().filter(Window::isShowing)
				.map(w -> (Button) w.getScene().lookup("#continueWithButton")).filter(b -> b != null)
				.findFirst().orElse(null);
	}

	/**
	 * Polls up to 200 times with 50 ms pauses, about ten seconds, then checks once more inside
	 * assertTrue so a timeout fails the test.
	 */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (onFx(condition::getAsBoolean))
				return;
			Thread.sleep(50);
		}
		assertTrue(onFx(condition::getAsBoolean));
	}

	/**
	 * Failures of the call complete the future exceptionally, so get rethrows them wrapped; a
	 * stuck FX thread ends in a timeout after 20 seconds.
	 */
	private static <T> T onFx(Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(20, TimeUnit.SECONDS);
	}
}
