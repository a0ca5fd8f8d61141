package com.lanvebex.elorn.ngcwmf;

/**
 * WMF loggers (static and output to stderr via <code>System.err.printf</code>)
 */
public abstract class WmfLogger {
	public static final int ERROR = 1;
	public static final int UNSUPPORTED = 2;
	public static final int UNINMPLETED = 4;
	public static final int ALL = 0xFFFFFFFF;
	
	/**
	 * 0x3 enables ERROR and UNSUPPORTED. UNINMPLETED (4) stays silent unless added.
	 */
	public static int mask = 0x3;
	
	/**
	 * Types are bit flags matched against mask.
	 */
	public static void log(int type, String format, Object... args) {
		if ((mask & type) != 0) System.err.printf(format, args);
	}
}
