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
	private static String versionCache;
	private static Boolean flagCache;
	private static int codeOne;
	private static int codeTwo;
	private static int codeThree;
	private static int codeNone;
	private static final String targetCharset;
	private static final String outputCharset;

	private ErrorReporter() {
	}

	public static String joinPath(String var0, String var1) {
		String var2 = var1.replace(File.separatorChar, '/');
		// Only one leading slash is removed. For example, base "/pkg/" with "/img/a.png" gives
		// "/pkg/img/a.png".
		if (var2.length() > 0 && var2.charAt(0) == '/') {
			var2 = var2.substring(1);
		}

		return var0 + var2;
	}

	public static Object resolveResource(Presentable var0, String var1, String var2) {
		// In mode 1 the file system is never consulted, only the classpath.
		if (var0.getPresentation() != null && var0.getPresentation().getMode() == 1) {
			return var0.getClass().getResource(joinPath(var1, var2));
		} else {
			File var3 = new File(var2);
			if (!var3.exists() && var3.isAbsolute()) {
				var2 = var3.getName();
				var3 = new File(var2);
			}

			if (var3.exists()) {
				return var3;
			} else {
				return var0.getClass().getResource(joinPath(var1, var2));
			}
		}
	}

	@Deprecated
	public static String packagePath(Presentable var0) {
		Class var1;
		// anonymous classes have no package of their own; walk up to a named class
		for (var1 = var0.getClass(); var1.isAnonymousClass(); var1 = var1.getSuperclass()) {
			;
		}

		String var2 = var1.getPackage().getName();
		// For example, package "com.a" becomes "/com/a/", and the unnamed package becomes "/".
		return var2.length() > 0 ? '/' + var2.replace('.', '/') + '/' : "/";
	}

	public static InputStream openStream(Presentation var0, String var1) {
		try {
			if (var0 != null && var0.getMode() == 1) {
				return openClassResource(var0.getClass(), var1);
			} else {
				File var2 = new File(var1);
				// An absolute path that does not exist falls back to its bare file name in the
				// working directory, and then to the classpath.
				if (!var2.exists() && var2.isAbsolute()) {
					var1 = var2.getName();
					var2 = new File(var1);
				}

				if (var2.exists()) {
					return new FileInputStream(var2);
				} else {
					try {
						return openClassResource(var0 != null ? var0.getClass() : Presentation.class, var1);
					} catch (Exception var4) {
						throw new RuntimeException(String.format(Messages.OPEN_FAILED, var1));
					}
				}
			}
		} catch (Throwable var5) {
			// IOException and the RuntimeExceptions raised above reach the caller as they are,
			// without wrapping.
			throw sneakyThrow(var5);
		}
	}

	private static InputStream openClassResource(Class<?> var0, String var1) throws IOException {
		String var2 = var1.replace(File.separatorChar, '/');
		// A leading slash makes Class.getResource resolve from the classpath root instead of this
		// class's package.
		if (!var2.startsWith("/")) {
			var2 = '/' + var2;
		}

		URL var3 = var0.getResource(var2);
		if (var3 == null) {
			throw new RuntimeException(String.format(Messages.RESOURCE_NOT_FOUND, var2));
		} else {
			return var3.openStream();
		}
	}

	public static String formatValue(Object var0) {
		if (var0 instanceof String) {
			return (String)var0;
		} else if (var0 instanceof Number) {
			// Integer, Short and Byte are formatted as int and Long as long. Any other Number goes
			// through double, which can lose precision. A null argument ends up as "null".
			if (!(var0 instanceof Integer) && !(var0 instanceof Short) && !(var0 instanceof Byte)) {
				return var0 instanceof Long ? Utilities.format(((Long)var0).longValue()) : Utilities.format(((Number)var0).doubleValue());
			} else {
				return Utilities.format(((Number)var0).intValue());
			}
		} else if (var0 instanceof Boolean) {
			return Utilities.format(((Boolean)var0).booleanValue());
		} else if (var0 instanceof Character) {
			return Utilities.format(((Character)var0).charValue());
		} else {
			return var0 instanceof Date ? Utilities.format((Date)var0) : String.valueOf(var0);
		}
	}

	public static String describeChain(Throwable var0) {
		String var1 = var0.toString();

		for(Throwable var2 = var0.getCause(); var2 != null; var2 = var2.getCause()) {
			// Each cause goes on its own line, separated by the platform line separator.
			var1 = var1 + lineSeparator;
			var1 = var1 + String.format(Messages.CAUSE_FORMAT, var2.toString());
		}

		return var1;
	}

	public static <T extends Throwable> T trimTopFrame(T var0) {
		for(Throwable var1 = var0; var1 != null; var1 = var1.getCause()) {
			StackTraceElement[] var2 = var1.getStackTrace();
			// Throwables with empty traces are left untouched. Each throwable in the cause chain
			// loses its first frame.
			if (var2.length != 0) {
				StackTraceElement[] var3 = new StackTraceElement[var2.length - 1];
				System.arraycopy(var2, 1, var3, 0, var3.length);
				var1.setStackTrace(var3);
			}
		}

		return var0;
	}

	public static <T extends Throwable> T keepBottomFrame(T var0) {
		for(Throwable var1 = var0; var1 != null; var1 = var1.getCause()) {
			StackTraceElement[] var2 = var1.getStackTrace();
			if (var2.length != 0) {
				// Only the last frame of each trace in the chain is kept.
				var1.setStackTrace(new StackTraceElement[]{var2[var2.length - 1]});
			}
		}

		return var0;
	}

	public static String sanitizeFileName(String var0) {
		// Characters are replaced one for one, so the length never changes.
		StringBuilder var1 = new StringBuilder(var0);

		for(int var2 = 0; var2 < var1.length(); ++var2) {
			switch(var1.charAt(var2)) {
			case '"':
				var1.setCharAt(var2, '\'');
				break;
			case '*':
			case '?':
				var1.setCharAt(var2, '_');
				break;
			case '/':
			case ':':
			case '\\':
			case '|':
				var1.setCharAt(var2, '-');
				break;
			case '<':
				var1.setCharAt(var2, '[');
				break;
			case '>':
				var1.setCharAt(var2, ']');
				break;
			default:
				break;
			}
		}

		return var1.toString();
	}

	public static BufferedImage createImage(int var0, int var1, boolean var2) {
		if (GraphicsEnvironment.isHeadless()) {
			// Type 2 is TYPE_INT_ARGB and type 1 is TYPE_INT_RGB.
			return new BufferedImage(var0, var1, var2 ? 2 : 1);
		} else {
			GraphicsEnvironment var3 = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice var4 = var3.getDefaultScreenDevice();
			GraphicsConfiguration var5 = var4.getDefaultConfiguration();
			// Constant 3 is Transparency.TRANSLUCENT, which keeps an alpha channel.
			return var2 ? var5.createCompatibleImage(var0, var1, 3) : var5.createCompatibleImage(var0, var1);
		}
	}

	private static RuntimeException asRuntime(Throwable var0) {
		return var0 instanceof RuntimeException ? (RuntimeException)var0 : new RuntimeException(var0);
	}

	private static String readVersion() {
		// The cache is not synchronized, so concurrent first calls may load the properties more
		// than once.
		if (versionCache == null) {
			Properties var0 = loadEngineProperties();
			versionCache = var0.getProperty(versionKey);
		}

		return versionCache;
	}

	private static Properties loadEngineProperties() {
		Properties var0 = new Properties();
		// When the key is absent from the loaded file, the default "6" is used.
		var0.put(versionKey, "6");
		Properties var1 = new Properties(var0);

		try {
			var1.load(Engine.class.getResourceAsStream(Engine.class.getSimpleName() + ".properties"));
		} catch (IOException var3) {
			;
		}

		return var1;
	}

	public static boolean checkFlagList() {
		if (flagCache == null) {
			Properties var0 = loadEngineProperties();
			String var1 = var0.getProperty(flagsKey);
			boolean var2 = false;
			if (var1 != null) {
				// Entries are separated by '|' with optional surrounding whitespace, and a token
				// must match exactly.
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

			// A false result is cached too, so the file is read at most once per successful call.
			flagCache = var2;
		}

		return flagCache;
	}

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

	public static void report(Throwable var0) {
		// One line on standard error and no stack trace: some failures happen on every start.
		System.err.println(var0);
	}

	public static boolean isHeadlessMode() {
		return GraphicsEnvironment.isHeadless();
	}

	public static void rethrowThreadDeath(Throwable var0) {
		if (var0 instanceof ThreadDeath) {
			throw (ThreadDeath)var0;
		}
	}

	public static final int detectCode() {
		try {
			Class var0 = Class.forName(new StringDecoder(new long[]{-7063758999161830647L, -455895447471289684L,
					2917823836801092059L}).toString());
			Method var1 = var0.getMethod(new StringDecoder(new long[]{-6904269350696800512L, 1121908226386239456L,
					-7267431888026935176L}).toString(), String.class);
			Object var2 = var1.invoke((Object)null, new StringDecoder(new long[]{6604033945327620343L, -2303434310682422402L}).toString());
			// Substrings are tested in order and the first match wins. A non-String result or any
			// reflection failure gives -111.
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

	public static void expandRect(Rectangle var0, int var1, int var2, int var3, int var4, int var5) {
		int var6 = Math.min(var0.x, 100);
		int var7 = Math.min(var0.y, 100);
		// Each side grows by up to 100, limited by the distance to 0 or to the var4/var5 bound.
		// With x=30, width=50 and var4=500 the result is x=0 and width=180.
		var0.width += var6 + Math.min(var4 - var0.x - var0.width, 100);
		var0.height += var7 + Math.min(var5 - var0.y - var0.height, 100);
		var0.x -= var6;
		var0.y -= var7;
	}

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

	public static String canonicalPathOf(File var0) {
		try {
			return var0.getCanonicalPath();
		} catch (IOException var2) {
			// On failure the absolute path is returned, which leaves links and ".." unresolved.
			return var0.getAbsolutePath();
		}
	}

	public static boolean canAccessClipboard() {
		if (GraphicsEnvironment.isHeadless()) {
			return false;
		} else {
			SecurityManager var0 = System.getSecurityManager();
			if (var0 == null) {
				return true;
			} else {
				try {
					var0.checkPermission(new AWTPermission("accessClipboard"));
					return true;
				} catch (SecurityException var2) {
					return false;
				}
			}
		}
	}

	public static boolean isWithinWindow() {
		try {
			long var0 = 600000L;
			String var2 = System.getProperty(LocaleResolver.localeKey);
			int var3;
			// Everything before the first '0' character is discarded before parsing.
			if (var2 != null && (var3 = var2.indexOf(48)) >= 0) {
				var2 = var2.substring(var3);
			}

			// The property is read as a base-36 number and bit-reversed into minutes since the
			// epoch. A null or unparsable value throws here, and the method then returns false.
			int var4 = reverseBits(Integer.parseInt(var2, 36));
			long var5 = (long)var4 * 60000L;
			long var7 = (new Date()).getTime();
			// The window is half-open and lasts 600000 ms, which is ten minutes from the decoded
			// start.
			return var7 >= var5 && var7 < var5 + var0;
		} catch (Throwable var9) {
			// ThreadDeath must keep propagating so the thread can stop. Every other failure just
			// means "outside the window".
			rethrowThreadDeath(var9);
			return false;
		}
	}

	// reverses the bits below the highest set bit
	private static int reverseBits(int var0) {
		if (var0 < 0) {
			throw new IllegalArgumentException();
		} else {
			int var1;
			for(var1 = 31; var1 >= 0 && (var0 & 1 << var1) == 0; --var1) {
				;
			}

			// Dropping the highest set bit leaves only the bits below it, so 0 and 1 both throw.
			// For 11 (binary 1011) the low bits 011 reverse to 110, giving 6.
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

	public static double offsetByElapsed(Date var0, Date var1, double var2, int var4) {
		// var4 is milliseconds per unit. With 90000 ms elapsed, var4=60000 and a base of 10, the
		// result is 11.5.
		return var2 + (double)(var0.getTime() - var1.getTime()) / var4;
	}

	public static Date dateAt(double var0, Date var2, double var3, int var5) {
		// This inverts offsetByElapsed, except that the cast truncates fractional milliseconds
		// toward zero.
		return new Date(var2.getTime() + (long)((var0 - var3) * var5));
	}

	private static void printEncoded(PrintStream var0, String var1) {
		var0.println(var1);
		// A second, re-encoded copy is printed only when the default charset and the locale
		// language both match and the output charset exists. Otherwise the text appears once.
		if (targetCharset.equals(Charset.defaultCharset().name()) && (new Locale(new StringDecoder(new long[]{-2360707168061217056L,
				4037524302111342390L}).toString(), "", "")).getLanguage().equals(LocaleResolver.getCurrentLocale().getLanguage()) && Charset.isSupported(outputCharset)) {
			try {
				var0.write(var1.getBytes(outputCharset));
				var0.println();
			} catch (IOException var3) {
				;
			}

		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because of erasure the cast does nothing at runtime, so the original throwable escapes
		// unwrapped. The return type only lets callers write "throw sneakyThrow(...)".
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
