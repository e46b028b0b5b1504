package com.xj.anylogic.engine.presentation;

import java.awt.Image;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Images drawn by the model, read once per source and kept until the panel shows another object
 * (the panel clears the cache then).
 */
public class ImageCache {

	private final Map<Object, Image> images = new HashMap<Object, Image>();

	public ImageCache() {
	}

	/**
	 * Returns the image read from the given source (a {@link File}, a {@link URL} or a file path),
	 * or <code>null</code> if it cannot be read. A failed read is remembered as well.
	 */
	public synchronized Image get(Object source) {
		// This uses containsKey rather than a null result from get, so a failed read stored as
		// null is not retried.
		if (images.containsKey(source))
			return images.get(source);
		Image image = null;
		try {
			if (source instanceof URL)
				image = ImageIO.read((URL) source);
			else if (source instanceof File)
				image = ImageIO.read((File) source);
			else if (source != null)
				image = ImageIO.read(new File(source.toString()));
		} catch (Exception e) {
			// an unreadable image is drawn as missing
		}
		// A null source is stored as well, since HashMap allows a null key, and it always yields
		// null.
		images.put(source, image);
		return image;
	}

	/** Forgets all images. */
	public synchronized void clear() {
		images.clear();
	}
}
