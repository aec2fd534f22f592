/*
 * Animates a task logo while the execution engine reports a message. bind finds the image view and
 * label in the pane. It waits for the pane's background so those images can become frames, and it
 * listens to ExecutionEngine.msg. Each message change starts an endless 300 ms timeline unless one
 * is running. Each tick shows the message text and the next frame. A tick that finds no message
 * restores the original image, clears the text and stops.
 */
package de.evbenia.workbench.ui.control;

import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.logging.II18nMsg;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

public class TaskImageController {

	private Pane root;
	private ImageView taskImage;
	private Label taskText;
	
	@SuppressWarnings("unchecked")
	public void bind(Pane taskLogo) {
		this.root = taskLogo;
		Node node = taskLogo.lookup("#task-image");
		if (node instanceof ImageView) taskImage = (ImageView)node;
		node = taskLogo.lookup("#task-text");
		if (node instanceof Label) {
			taskText = (Label)node;
			taskText.setText("");
		}
		// Only the first background change is used. collectImages removes this listener and keeps
		// only the fills, so the images serve as frames rather than as background.
		taskLogo.backgroundProperty().addListener(listener);
		ExecutionEngine.msg.addListener((o) -> {
			taskMsg = ((ObjectProperty<II18nMsg>)o).get();
			checkAndStartAnimation();
		});
	}
	
	InvalidationListener listener = (o) -> collectImages();
	
	private Timeline timeline;
	private II18nMsg taskMsg;
	private II18nMsg lastMsg;
	private Image orig;
	/**
	 * ctr is the index of the next frame. With three frames a tick shows index 0, 1, then 2, and
	 * wraps to 0 after index 2.
	 */
	private int ctr;
	
	private void collectImages() {
		Background background = root.getBackground();
		for (BackgroundImage img : background.getImages()) {
			animImages.add(img.getImage());
		}
		root.backgroundProperty().removeListener(listener);
		root.setBackground(new Background(background.getFills(), null));
	}

	private List<Image> animImages = new ArrayList<>();
	
	private synchronized void checkAndStartAnimation() {
		// At most one timeline runs at a time; later messages reach the running timeline through
		// taskMsg.
		if (timeline != null) return;

		timeline = new Timeline();
		timeline.setCycleCount(Timeline.INDEFINITE);
		EventHandler<ActionEvent> onFinished =  (ev) -> {
			II18nMsg currentMsg = taskMsg;
			if (currentMsg == null) {
				if (taskText != null)
					taskText.setText(""); //$NON-NLS-1$
				if (orig != null)
					taskImage.setImage(orig);
				timeline.stop();
				timeline = null;
			} else {
				// The view's image before the first animated tick is kept so it can be put back
				// once messages stop.
				if (orig == null && taskImage != null)
					orig = taskImage.getImage();
				// Identity comparison: the label is rewritten only when a different message object
				// arrives.
				if (currentMsg != lastMsg && taskText != null) {
					taskText.setText(currentMsg.getText());
					lastMsg = currentMsg;
				}
				if (taskImage != null && !animImages.isEmpty())
					taskImage.setImage(animImages.get(ctr++));
				if (ctr >= animImages.size()) ctr = 0;
			}
		};

		//@formatter:off
		Duration duration = Duration.millis(300.0);
		KeyFrame kf = new KeyFrame(duration, onFinished, null, null);
		//@formatter:on

		timeline.getKeyFrames().add(kf);
		timeline.play();
	}
}
