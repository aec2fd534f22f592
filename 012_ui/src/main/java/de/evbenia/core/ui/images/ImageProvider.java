package de.evbenia.core.ui.images;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;

/**
 * Loads the user interface images by name from the "images" resource folder and keeps them.
 */
public class ImageProvider {

	private static final String[] EXTENSIONS = { ".png", ".gif", ".jpg" };

	private static final Map<String, Image> images = new HashMap<>();

	/**
	 * @param name image name without folder and extension
	 * @return the image, or null if no resource has that name
	 */
	public static synchronized Image getImage(String name) {
		if (name == null)
			return null;
		if (images.containsKey(name))
			return images.get(name);
		Image image = null;
		for (String ext : EXTENSIONS) {
			URL url = ImageProvider.class.getClassLoader().getResource("images/" + name + ext);
			if (url != null) {
				try (InputStream in = url.openStream()) {
					image = new Image(in);
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		images.put(name, image);
		return image;
	}
}
