package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.job.Job;
import com.xj.anylogic.engine.internal.job.JobRunner;
import com.xj.anylogic.engine.internal.support.ErrorReporter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

/**
 * The job of the CSV export: writes the results held by the shown object, one "name,value" line
 * per field declared by the model's classes (the engine's own classes are left out).
 */
final class ReadFileTask extends Job<Object> {

	private final Presentation presentation;
	private final File file;

	ReadFileTask(Presentation presentation, File file) {
		this.presentation = presentation;
		this.file = file;
	}

	@Override
	public final Object run(final JobRunner.JobTask task) {
		try {
			final Presentable presentable = presentation.getPanel().getPresentable();
			final String enginePackage = Engine.class.getPackage().getName();
			final String newline = System.lineSeparator();
			final Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
			try {
				synchronized (presentation.getExperiment().getEngine().mutexModelRead) {
					for (Class<?> cls = presentable.getClass(); cls != null && !cls.getName().startsWith(enginePackage + '.'); cls = cls.getSuperclass()) {
						for (Field field : cls.getDeclaredFields()) {
							if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
								continue;
							}
							final Object value;
							try {
								field.setAccessible(true);
								value = field.get(presentable);
							} catch (Exception e) {
								continue;
							}
							out.write(quote(field.getName()));
							out.write(',');
							out.write(quote(ErrorReporter.formatValue(value)));
							out.write(newline);
						}
					}
				}
			} finally {
				out.close();
			}
			return Boolean.TRUE;
		} catch (Throwable undeclared) {
			throw ReadFileTask.<RuntimeException>sneakyThrow(undeclared);
		}
	}

	// quotes a CSV cell that holds a separator, a quote or a line break
	private static String quote(String text) {
		if (text.indexOf(',') < 0 && text.indexOf('"') < 0 && text.indexOf('\n') < 0 && text.indexOf('\r') < 0) {
			return text;
		}
		return '"' + text.replace("\"", "\"\"") + '"';
	}

	// rethrows the given throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
