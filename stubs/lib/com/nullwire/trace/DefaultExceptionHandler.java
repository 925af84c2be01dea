/*
 * Part of the small working replacement for com.nullwire.trace (see
 * ExceptionHandler): records throwables as ".stacktrace" files in the folder
 * ExceptionHandler.register() set, then hands uncaught ones to the handler
 * that was there before.
 */
package com.nullwire.trace;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

	static File sTraceDir;
	private static int sCount;

	private final Thread.UncaughtExceptionHandler mPrevious;

	DefaultExceptionHandler(Thread.UncaughtExceptionHandler previous) {
		mPrevious = previous;
	}

	public void uncaughtException(Thread thread, Throwable e) {
		recordException(e);
		if (mPrevious != null) {
			mPrevious.uncaughtException(thread, e);
		}
	}

	public static synchronized void recordException(Throwable e) {
		if (sTraceDir == null) {
			return;
		}
		File trace = new File(sTraceDir, System.currentTimeMillis() + "-" + (sCount++) + ".stacktrace");
		try {
			PrintWriter out = new PrintWriter(new FileWriter(trace));
			e.printStackTrace(out);
			out.close();
		} catch (IOException ignored) {
			// nowhere to record it
		}
	}
}
