/*
 * Small working replacement for the android-remote-stacktrace library
 * (com.nullwire.trace), which no registry serves. register() remembers the
 * app's files folder and installs DefaultExceptionHandler, which writes each
 * uncaught exception as a stack-trace file there before handing it on.
 */
package com.nullwire.trace;

import android.content.Context;

public final class ExceptionHandler {

	private ExceptionHandler() {
	}

	public static void register(Context context) {
		register(context, true);
	}

	// the flag asked the original library to look for earlier traces to send; none are sent here
	public static void register(Context context, boolean searchForTraces) {
		DefaultExceptionHandler.sTraceDir = context.getFilesDir();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (!(current instanceof DefaultExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(current));
		}
	}
}
