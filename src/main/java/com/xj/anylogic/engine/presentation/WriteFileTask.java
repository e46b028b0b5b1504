package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.job.Job;
import com.xj.anylogic.engine.internal.job.JobRunner;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * The job of the picture export: writes the panel's model picture to the file, in the image format
 * named by the file's extension (PNG when no image writer knows the extension).
 */
final class WriteFileTask extends Job<Object> {

	private final Presentation presentation;
	private final File file;

	WriteFileTask(Presentation presentation, File file) {
		this.presentation = presentation;
		this.file = file;
	}

	@Override
	public final Object run(final JobRunner.JobTask task) {
		try {
			final BufferedImage image = presentation.getPanel().getBufferedImage();
			if (image == null) {
				throw new IllegalStateException(Messages.pictureNotAvailable);
			}

			// the copy is taken under the model read lock, which the renderer holds while drawing
			final BufferedImage picture = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			synchronized (presentation.getExperiment().getEngine().mutexModelRead) {
				final Graphics2D g = picture.createGraphics();
				g.drawImage(image, 0, 0, null);
				g.dispose();
			}

			final String name = file.getName();
			String format = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
			if (!ImageIO.getImageWritersBySuffix(format).hasNext()) {
				format = "png";
			}
			if (!ImageIO.write(picture, format, file)) {
				ImageIO.write(picture, "png", file);
			}
			return Boolean.TRUE;
		} catch (Throwable undeclared) {
			throw WriteFileTask.<RuntimeException>sneakyThrow(undeclared);
		}
	}

	// rethrows the given throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
