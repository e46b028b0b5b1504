/*
 * Static helpers for the engine. They locate and open model resources from the file system or the
 * classpath, format values and exception chains for messages, and trim stack traces. They also
 * build images suited to the screen and convert between dates and model time. Further methods read
 * settings from the engine's property resources and from system properties; the version and
 * flag-list results are cached in static fields after the first load. The keys and tokens these
 * methods compare against are built once in the static initializer, which runs before any of the
 * static methods.
 */
package com.xj.anylogic.engine.internal.support;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.presentation.Presentation;

import java.awt.AWTPermission;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public final class ErrorReporter {
	private static final String versionKey;
	private static String resourceKey;
	private static final String flagsKey;
	private static final String flagToken;
	public static final String keyName;
	public static final String lineSeparator;
	/**
	 * Header of snapshot and saved experiment files, followed by the {@link SnapshotVersion}.
	 */
	public static final String SNAPSHOT_HEADER = "Simulation snapshot ";
	/**
	 * Null until readVersion first loads the properties; after that it is returned without
	 * reloading.
	 */
	private static String versionCache;
	/**
	 * Null until checkFlagList first runs; boxed so that null can mean "not computed yet",
	 * distinct from false.
	 */
	private static Boolean flagCache;
	private static int codeOne;
	private static int codeTwo;
	private static int codeThree;
	private static int codeNone;
	private static final String targetCharset;
	private static final String outputCharset;

	private ErrorReporter() {
	}

	/**
	 * Strips only one leading slash, so basePath should end with '/', as packagePath results do.
	 * Example: base "/com/foo/" and "\img\a.png" on Windows give "/com/foo/img/a.png".
	 */
	public static String joinPath(String basePath, String path) {
		String relativePath = path.replace(File.separatorChar, '/');
		if (relativePath.length() > 0 && relativePath.charAt(0) == '/') {
			relativePath = relativePath.substring(1);
		}

		return basePath + relativePath;
	}

	/**
	 * Returns a File when one exists on disk, otherwise the classpath URL, or null if getResource
	 * finds nothing; callers must handle both types and null.
	 */
	public static Object resolveResource(Presentable presentable, String basePath, String path) {
		// In applet mode the file system is never consulted, only the classpath.
		if (presentable.getPresentation() != null && presentable.getPresentation().getMode() == Presentation.MODE_APPLET) {
			return presentable.getClass().getResource(joinPath(basePath, path));
		} else {
			File file = new File(path);
			// A missing absolute path falls back to its bare file name, resolved against the
			// working directory.
			if (!file.exists() && file.isAbsolute()) {
				path = file.getName();
				file = new File(path);
			}

			if (file.exists()) {
				return file;
			} else {
				return presentable.getClass().getResource(joinPath(basePath, path));
			}
		}
	}

	@Deprecated
	public static String packagePath(Presentable presentable) {
		Class type;
		// anonymous classes have no package of their own; walk up to a named class
		for (type = presentable.getClass(); type.isAnonymousClass(); type = type.getSuperclass()) {
			;
		}

		String packageName = type.getPackage().getName();
		return packageName.length() > 0 ? '/' + packageName.replace('.', '/') + '/' : "/";
	}

	/**
	 * Same lookup order as resolveResource, but it opens a stream. Any failure is rethrown
	 * unchanged through sneakyThrow, including checked IOExceptions, which this method does not
	 * declare.
	 */
	public static InputStream openStream(Presentation presentation, String path) {
		try {
			if (presentation != null && presentation.getMode() == Presentation.MODE_APPLET) {
				return openClassResource(presentation.getClass(), path);
			} else {
				File file = new File(path);
				if (!file.exists() && file.isAbsolute()) {
					path = file.getName();
					file = new File(path);
				}

				if (file.exists()) {
					return new FileInputStream(file);
				} else {
					try {
						return openClassResource(presentation != null ? presentation.getClass() : Presentation.class, path);
					} catch (Exception e) {
						// The classpath error is replaced by one naming the path, and the original
						// cause is not attached.
						throw new RuntimeException(String.format(Messages.OPEN_FAILED, path));
					}
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Forces an absolute classpath name so that lookup starts at the classpath root, not at the
	 * package of type.
	 */
	private static InputStream openClassResource(Class<?> type, String path) throws IOException {
		String resourcePath = path.replace(File.separatorChar, '/');
		if (!resourcePath.startsWith("/")) {
			resourcePath = '/' + resourcePath;
		}

		URL url = type.getResource(resourcePath);
		if (url == null) {
			throw new RuntimeException(String.format(Messages.RESOURCE_NOT_FOUND, resourcePath));
		} else {
			return url.openStream();
		}
	}

	/**
	 * Integer, Short and Byte are formatted as int and Long as long; every other Number goes
	 * through double. A null value becomes "null" via String.valueOf.
	 */
	public static String formatValue(Object value) {
		if (value instanceof String) {
			return (String)value;
		} else if (value instanceof Number) {
			if (!(value instanceof Integer) && !(value instanceof Short) && !(value instanceof Byte)) {
				return value instanceof Long ? Utilities.format(((Long)value).longValue()) : Utilities.format(((Number)value).doubleValue());
			} else {
				return Utilities.format(((Number)value).intValue());
			}
		} else if (value instanceof Boolean) {
			return Utilities.format(((Boolean)value).booleanValue());
		} else if (value instanceof Character) {
			return Utilities.format(((Character)value).charValue());
		} else {
			return value instanceof Date ? Utilities.format((Date)value) : String.valueOf(value);
		}
	}

	/**
	 * Each cause is appended on its own line in CAUSE_FORMAT, from the nearest cause to the root.
	 */
	public static String describeChain(Throwable throwable) {
		String text = throwable.toString();

		for(Throwable cause = throwable.getCause(); cause != null; cause = cause.getCause()) {
			text = text + lineSeparator;
			text = text + String.format(Messages.CAUSE_FORMAT, cause.toString());
		}

		return text;
	}

	/**
	 * Drops the first, innermost frame of every throwable in the cause chain, so a trace of 3
	 * frames becomes 2. Empty traces are left as they are.
	 */
	public static <T extends Throwable> T trimTopFrame(T throwable) {
		for(Throwable current = throwable; current != null; current = current.getCause()) {
			StackTraceElement[] trace = current.getStackTrace();
			if (trace.length != 0) {
				StackTraceElement[] trimmed = new StackTraceElement[trace.length - 1];
				System.arraycopy(trace, 1, trimmed, 0, trimmed.length);
				current.setStackTrace(trimmed);
			}
		}

		return throwable;
	}

	/**
	 * Keeps only the last, outermost frame of each throwable in the chain.
	 */
	public static <T extends Throwable> T keepBottomFrame(T throwable) {
		for(Throwable current = throwable; current != null; current = current.getCause()) {
			StackTraceElement[] trace = current.getStackTrace();
			if (trace.length != 0) {
				current.setStackTrace(new StackTraceElement[]{trace[trace.length - 1]});
			}
		}

		return throwable;
	}

	/**
	 * Maps characters that file systems reject to look-alikes and keeps the length unchanged. For
	 * example, "a:b?c" becomes "a-b_c".
	 */
	public static String sanitizeFileName(String name) {
		StringBuilder chars = new StringBuilder(name);

		for(int i = 0; i < chars.length(); ++i) {
			switch(chars.charAt(i)) {
			case '"':
				chars.setCharAt(i, '\'');
				break;
			case '*':
			case '?':
				chars.setCharAt(i, '_');
				break;
			case '/':
			case ':':
			case '\\':
			case '|':
				chars.setCharAt(i, '-');
				break;
			case '<':
				chars.setCharAt(i, '[');
				break;
			case '>':
				chars.setCharAt(i, ']');
				break;
			default:
				break;
			}
		}

		return chars.toString();
	}

	public static BufferedImage createImage(int width, int height, boolean alpha) {
		// Without a display there is no screen configuration, so a plain in-memory image is used.
		if (GraphicsEnvironment.isHeadless()) {
			return new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		} else {
			GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice device = environment.getDefaultScreenDevice();
			GraphicsConfiguration configuration = device.getDefaultConfiguration();
			// TRANSLUCENT keeps an alpha channel.
			return alpha ? configuration.createCompatibleImage(width, height, Transparency.TRANSLUCENT) : configuration.createCompatibleImage(width, height);
		}
	}

	/**
	 * Wraps only checked throwables; a RuntimeException is returned as it is.
	 */
	private static RuntimeException asRuntime(Throwable throwable) {
		return throwable instanceof RuntimeException ? (RuntimeException)throwable : new RuntimeException(throwable);
	}

	private static String readVersion() {
		if (versionCache == null) {
			Properties var0 = loadEngineProperties();
			versionCache = var0.getProperty(versionKey);
		}

		return versionCache;
	}

	/**
	 * The version key defaults to "6" when the resource lacks it. IOExceptions while loading are
	 * ignored, leaving only the defaults.
	 */
	private static Properties loadEngineProperties() {
		Properties var0 = new Properties();
		var0.put(versionKey, "6");
		Properties var1 = new Properties(var0);

		try {
			var1.load(Engine.class.getResourceAsStream(Engine.class.getSimpleName() + ".properties"));
		} catch (IOException var3) {
			;
		}

		return var1;
	}

	/**
	 * The property is split on '|' with optional surrounding spaces, so "a | b|c" yields a, b and
	 * c. The result is true only if one token equals flagToken exactly.
	 */
	public static boolean checkFlagList() {
		if (flagCache == null) {
			Properties var0 = loadEngineProperties();
			String var1 = var0.getProperty(flagsKey);
			boolean var2 = false;
			if (var1 != null) {
				String[] var3 = var1.split("\\s*\\|\\s*");
				String[] var4 = var3;
				int var5 = var3.length;

				for(int var6 = 0; var6 < var5; ++var6) {
					String var7 = var4[var6];
					if (flagToken.equals(var7)) {
						var2 = true;
						break;
					}
				}
			}

			flagCache = var2;
		}

		return flagCache;
	}

	/**
	 * Returns null when the resource or the key is absent. The stream is closed in finally even if
	 * loading fails.
	 */
	private static String loadResourceProperty() {
		Properties var0 = new Properties();

		try {
			InputStream var1 = Engine.class.getResourceAsStream(new StringDecoder(new long[]{3529873880786437635L, -7238812618493870436L,
					-7644394044463086917L}).toString());
			if (var1 != null) {
				try {
					var0.load(var1);
				} finally {
					var1.close();
				}
			}
		} catch (IOException var10) {
			;
		}

		return var0.getProperty(resourceKey);
	}

	public static void report(Throwable throwable) {
		// One line on standard error and no stack trace: some failures happen on every start.
		System.err.println(throwable);
	}

	public static boolean isHeadlessMode() {
		return GraphicsEnvironment.isHeadless();
	}

	public static void rethrowThreadDeath(Throwable throwable) {
		if (throwable instanceof ThreadDeath) {
			throw (ThreadDeath)throwable;
		}
	}

	/**
	 * Calls a static String-taking method by reflection and tests its String result for substrings
	 * in order, so the first match wins. Any reflective failure or non-String result gives -111.
	 */
	public static final int detectCode() {
		try {
			Class var0 = Class.forName(new StringDecoder(new long[]{-7063758999161830647L, -455895447471289684L,
					2917823836801092059L}).toString());
			Method var1 = var0.getMethod(new StringDecoder(new long[]{-6904269350696800512L, 1121908226386239456L,
					-7267431888026935176L}).toString(), String.class);
			Object var2 = var1.invoke((Object)null, new StringDecoder(new long[]{6604033945327620343L, -2303434310682422402L}).toString());
			if (var2 instanceof String) {
				String var3 = (String)var2;
				if (var3.contains(new StringDecoder(new long[]{1499480631254680784L, 5921840102386512079L}).toString())) {
					return 123;
				}

				if (var3.contains(new StringDecoder(new long[]{-4720187656974237802L, -8780596664885618119L}).toString())) {
					return 789;
				}

				if (var3.contains(new StringDecoder(new long[]{136224819114246067L, 1907315905289609261L}).toString())) {
					return 456;
				}

				return -111;
			}
		} catch (Exception var4) {
			;
		}

		return -111;
	}

	/**
	 * Mutates rect in place; the margin and the two following parameters do not enter the
	 * computation.
	 */
	public static void expandRect(Rectangle rect, int margin, int unused1, int unused2, int areaWidth, int areaHeight) {
		int leftGrowth = Math.min(rect.x, 100);
		int topGrowth = Math.min(rect.y, 100);
		// Each side grows by up to 100, limited by the distance to 0 or to the areaWidth/areaHeight
		// bound. With x=30, width=50 and areaWidth=500 the result is x=0 and width=180.
		rect.width += leftGrowth + Math.min(areaWidth - rect.x - rect.width, 100);
		rect.height += topGrowth + Math.min(areaHeight - rect.y - rect.height, 100);
		rect.x -= leftGrowth;
		rect.y -= topGrowth;
	}

	/**
	 * Compares with equals on the fixed value, so an unset property yields false. Any throwable
	 * also yields false.
	 */
	public static boolean matchesProperty() {
		try {
			String var0 = new StringDecoder(new long[]{9186283652446999077L, -1099244421735703182L}).toString();
			String var1 = System.getProperty(new StringDecoder(new long[]{6143020130257469987L, -8480321072974337664L,
					-1013346900073161549L}).toString());
			return var0.equals(var1);
		} catch (Throwable var2) {
			return false;
		}
	}

	public static String canonicalPathOf(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

	public static boolean canAccessClipboard() {
		if (GraphicsEnvironment.isHeadless()) {
			return false;
		} else {
			SecurityManager securityManager = System.getSecurityManager();
			if (securityManager == null) {
				return true;
			} else {
				try {
					securityManager.checkPermission(new AWTPermission("accessClipboard"));
					return true;
				} catch (SecurityException e) {
					return false;
				}
			}
		}
	}

	/**
	 * Parses the property value in base 36, reverses its bits and reads the result as minutes
	 * since the epoch. It returns true only during the 600000 ms (ten minutes) after that instant.
	 * A missing or unparsable value ends in the catch and gives false.
	 */
	public static boolean isWithinWindow() {
		try {
			long var0 = 600000L;
			String var2 = System.getProperty(LocaleResolver.localeKey);
			int var3;
			// Any prefix before the first character with code 48 is dropped before parsing.
			if (var2 != null && (var3 = var2.indexOf(48)) >= 0) {
				var2 = var2.substring(var3);
			}

			int var4 = reverseBits(Integer.parseInt(var2, 36));
			long var5 = (long)var4 * 60000L;
			long var7 = (new Date()).getTime();
			return var7 >= var5 && var7 < var5 + var0;
		} catch (Throwable var9) {
			// Lets a ThreadDeath stop the thread instead of being turned into false.
			rethrowThreadDeath(var9);
			return false;
		}
	}

	// reverses the bits below the highest set bit
	private static int reverseBits(int var0) {
		// Example: 6 is 110 in binary; the bits below the top one are 10, and reversing them gives
		// 1. Inputs 0 and 1 have no such bits and throw.
		if (var0 < 0) {
			throw new IllegalArgumentException();
		} else {
			int var1;
			for(var1 = 31; var1 >= 0 && (var0 & 1 << var1) == 0; --var1) {
				;
			}

			if (--var1 < 0) {
				throw new IllegalArgumentException();
			} else {
				int var2 = 0;

				for(int var3 = 0; var3 <= var1; ++var3) {
					var2 |= (var0 >> var1 - var3 & 1) << var3;
				}

				return var2;
			}
		}
	}

	public static double offsetByElapsed(Date date, Date startDate, double startTime, int unitMillis) {
		// unitMillis is milliseconds per unit. With 90000 ms elapsed, unitMillis=60000 and a base of
		// 10, the result is 11.5.
		return startTime + (double)(date.getTime() - startDate.getTime()) / unitMillis;
	}

	/**
	 * Inverse of offsetByElapsed: with time 11.5, start time 10 and unitMillis 60000, the result
	 * is 90000 ms after startDate. The cast to long truncates fractional milliseconds toward zero.
	 */
	public static Date dateAt(double time, Date startDate, double startTime, int unitMillis) {
		return new Date(startDate.getTime() + (long)((time - startTime) * unitMillis));
	}

	/**
	 * Always prints the text once. A second copy, written as raw bytes in outputCharset, follows
	 * only when the default charset name is targetCharset, the current locale's language matches a
	 * fixed language and outputCharset is supported.
	 */
	private static void printEncoded(PrintStream out, String text) {
		out.println(text);
		if (targetCharset.equals(Charset.defaultCharset().name()) && (new Locale(new StringDecoder(new long[]{-2360707168061217056L,
				4037524302111342390L}).toString(), "", "")).getLanguage().equals(LocaleResolver.getCurrentLocale().getLanguage()) && Charset.isSupported(outputCharset)) {
			try {
				out.write(text.getBytes(outputCharset));
				out.println();
			} catch (IOException e) {
				;
			}

		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as an unchecked type at each call site, so a checked throwable leaves
		// without a throws clause. The return type only lets callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}

	static {
		versionKey = new StringDecoder(new long[]{-94372696568853885L, -5046797047838922763L}).toString();
		resourceKey = new StringDecoder(new long[]{-2587110595732315160L, 5936341007866702657L, 1962501636980298812L}).toString();
		flagsKey = new StringDecoder(new long[]{-8509221665467919026L, 7876484448348384539L, 2822673122086576572L}).toString();
		flagToken = new StringDecoder(new long[]{-5151983689156694638L, 8858438058560787695L}).toString();
		keyName = new StringDecoder(new long[]{1335725035118611547L, 9218908525370909901L, -6112199866420826355L,
				-8656245710048942165L}).toString();
		lineSeparator = System.getProperty(new StringDecoder(new long[]{-6129682569223820590L, -7354182668235726746L,
				2851951661950460423L}).toString());
		// Resets both caches so that the first readVersion and checkFlagList calls load the
		// properties.
		versionCache = null;
		flagCache = null;
		codeOne = 123;
		codeTwo = 456;
		codeThree = 789;
		codeNone = -111;
		targetCharset = new StringDecoder(new long[]{-2278864674061957054L, -5177356598613344868L,
				304254217370427445L}).toString();
		outputCharset = new StringDecoder(new long[]{-5468746867457485266L, -4700974423597456163L}).toString();
	}
}
