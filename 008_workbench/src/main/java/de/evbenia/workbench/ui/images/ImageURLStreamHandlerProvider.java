/*
 * Serves the image: URL scheme. Only that scheme gets a handler. Its connections do nothing on
 * connect. On getInputStream they look up the ImageManager component from the start-up environment
 * once, keep it per handler, and delegate to the manager, which opens the URL path in the image
 * location.
 */
package de.evbenia.workbench.ui.images;

import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownServiceException;
import java.net.spi.URLStreamHandlerProvider;

/**
 * Provide image access via {@code image:} protocol.
 */
public class ImageURLStreamHandlerProvider extends URLStreamHandlerProvider {

	public static final String PROTOCOL = "image";
	
	@Override public URLStreamHandler createURLStreamHandler(String protocol) {
		if (PROTOCOL.equals(protocol)) return new ImageURLStreamHandler();
		// Returning null leaves every other protocol to other providers or the built-in handlers.
		return null;
	}

	/**
	 * Class for handling the actual URL stream.
	 */
	public static class ImageURLStreamHandler extends URLStreamHandler {
		
		protected ImageManager mgr;
		
		public ImageURLStreamHandler() {
			
		}

		@Override protected URLConnection openConnection(URL url) throws IOException {
			return new URLConnection(url) {
				@Override public void connect() throws IOException {
				}
				
				@Override public InputStream getInputStream() throws IOException {
					// The lookup is deferred until the first read. Before any environment exists,
					// the read fails with UnknownServiceException.
					if (mgr == null) {
						Environment env = StartUpManager.getDefault().getEnv();
						if (env == null) throw new UnknownServiceException("ImageURLStreamHandler cannot be used before the repository where to get images from is defined.");
						mgr = (ImageManager) env.getComponent(ImageManager.class.getSimpleName());
					}
					// The result can be null when the resource cannot be opened.
					return mgr.getInputStream(url);
				}
			};

		}
	}
}
