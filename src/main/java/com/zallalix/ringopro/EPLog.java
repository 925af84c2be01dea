package com.zallalix.ringopro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Wraps android.util.Log, prefixing every tag with "Ringo Pro: ". For four tags it also appends
 * the message to RingoLog.txt in the app's files directory, so the log can be emailed later.
 */
public class EPLog {
		
	private static final String logPrefix = "Ringo Pro: ";
	
	private static final String sLogFileName = "RingoLog.txt";
	private static final String sLogCatFileName = "LogCat.txt";
	private static final String sTempLogFileName = "TempRingoLog.txt";
	private static final String sTempLogCatFileName = "TempLogCat.txt";
	
	private static final int BUFFER_SIZE = 1024;
	private static final int MAX_LOG_FILE_LENGTH = 75000;
	private static final int WRITES_BEFORE_LOG_FILE_LENGTH_CHECK = 50;
	
	private static final String TAG = "EPLog";
	
	private static int sWritesSinceLogFileLengthCheck = 0;
	
	// The log file is kept in the app's private files directory.
	private static File sLogFileDir = null;
	
	/**
	 * Must run before file logging works. Until then every file write is skipped without notice,
	 * though logcat output still happens.
	 */
	public static void setLogFilePath(Context context)
	{
		sLogFileDir = context.getFilesDir();	
	}
	
	
	public static int d(String tag, String msg, Throwable tr)
	{
		LogToFileDependingOnTag(tag, msg);
		return Log.d(logPrefix+tag, msg, tr);
	}
	
	public static int d(String tag, String msg)
	{
		LogToFileDependingOnTag(tag, msg);
		return Log.d(logPrefix+tag, msg);
	}

	public static int e(String tag, String msg, Throwable tr)
	{
		LogToFileDependingOnTag(tag, msg);
		return Log.e(logPrefix+tag, msg, tr);
	}

	public static int e(String tag, String msg)
	{
		LogToFileDependingOnTag(tag, msg);
		return Log.e(logPrefix+tag, msg);
	}

	public static int i(String tag, String msg, Throwable tr)
	{
		LogToFileDependingOnTag(tag, msg);
		return Log.i(logPrefix+tag, msg, tr);
	}

	public static int i(String tag, String msg)
	{
		LogToFileDependingOnTag(tag, msg);
		return Log.i(logPrefix+tag, msg);
	}
	
	public static int w(String tag, String msg)
	{
		LogToFileDependingOnTag(tag, msg);
		return Log.w(logPrefix+tag, msg);
	}
	
	/**
	 * Only these four tags reach the file; all others go to logcat alone. The tag must not be
	 * null, since equals is called on it. Truncation runs before the write, so the new line goes
	 * into the shortened file.
	 */
	private static void LogToFileDependingOnTag(String tag, String msg)
	{
		if(tag.equals("FriendSettingsProvider") || (tag.equals("MediaWatchdogService")) || 
		   (tag.equals("MediaUsageTable") || (tag.equals("UtilsLosingTones")))) {
			truncateLogFileIfNeeded();
			writeMsgToLog(msg);
		}
	}
	
	// Shortens the log file by dropping its start once it has grown too long.
	private static void truncateLogFileIfNeeded()
	{
		if(sLogFileDir == null) {
			return;  // We've not yet been set up, so can't log.
		}
		
		// To reduce the overhead of checking the file length on every log, we only check it every 50 writes.
		if((sWritesSinceLogFileLengthCheck == 0) || (sWritesSinceLogFileLengthCheck >= WRITES_BEFORE_LOG_FILE_LENGTH_CHECK)) {
			// Checks happen on calls 1, 51, 101 and so on. The calls in between only bump the
			// counter.
			sWritesSinceLogFileLengthCheck = 1;
		}
		else {
			sWritesSinceLogFileLengthCheck++;
			return;
		}
		
		File logFile = new File(sLogFileDir, sLogFileName);
		if(logFile.exists() == false) {
			return;
		}
		
		long fileLength = logFile.length();
		
		// If the file is too long, then shorten it by cutting off the first part of the file - keeping the latter part.
		if(fileLength > MAX_LOG_FILE_LENGTH) {
			InputStream logFileInput = null;
			OutputStream logFileOutput = null;
			File tempLogFile = new File(sLogFileDir, sTempLogFileName);

			try {
				// We copy the latter part of the existing log to a temporary file.
				logFileInput = new FileInputStream(logFile);
				logFileOutput = new FileOutputStream(tempLogFile);
				
				// Because the limit is 75000, at least 25001 bytes are always skipped here. For an
				// 80000-byte file, 30000 bytes are skipped and 50000 copied. The cut can land
				// mid-line, so the first kept line may be partial.
				long remainingBytesToWrite = 50000; // Keep the last 50000 bytes of the log.
				long numSkippedBytes = fileLength - remainingBytesToWrite;
				logFileInput.skip(numSkippedBytes);

				byte [] writeBuffer = new byte[BUFFER_SIZE];
				int numRead;

				while ((numRead = logFileInput.read(writeBuffer, 0, BUFFER_SIZE)) != -1) {
					logFileOutput.write(writeBuffer, 0, numRead);
				}
				
				// Both streams are closed before the delete and rename so the temp file is
				// complete. The finally block closes them again, which closeQuietly tolerates.
				logFileInput.close();

				logFileOutput.flush();
				logFileOutput.close();
				
				logFile.delete();
				tempLogFile.renameTo(logFile);
			} catch (FileNotFoundException e) {
				// Can't log because we don't know where to log to.
				return;					
			}
			catch (Exception e) {
				// Can't log because we don't know where to log to.
				return;					
			} finally {
				closeQuietly(logFileInput);
				closeQuietly(logFileOutput);
			}
		}
	}
	

	// Should only be called after truncateLogFileIfNeeded()
	private static void writeMsgToLog(String msg)
	{
		if(sLogFileDir == null) {
			return;  // We've not yet been set up, so can't log.
		}

		
		File logFile = new File(sLogFileDir, sLogFileName);
		FileWriter out = null;
		try {
			out = new FileWriter(logFile, true);
			Date currentTime = new Date(System.currentTimeMillis());
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

			String logMsg = String.format("%s - %s\r\n", fmt.format(currentTime), msg);
			out.write(logMsg);
			out.flush();
			out.close();
		} catch (IOException e) {
			// Can't log because we don't know where to log to.
			return;					
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * Accepts null and ignores close failures, so it can run in finally blocks after the stream
	 * was already closed or never opened.
	 */
	private static void closeQuietly(Closeable stream)
	{
		if(stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}


	/**
	 * False both when no message has been written yet and when setLogFilePath has not run.
	 */
	public static boolean mediaWatchdogLogPresent() {

		if(sLogFileDir == null) {
			return false;  // We've not yet been set up, so can't log.
		}

		File logFile = new File(sLogFileDir, sLogFileName);
		return logFile.exists();
	}

	/**
	 * Dumps the current logcat buffer into a temp file, then hands it to Utils.copyFileEnd for
	 * LogCat.txt. The -d flag makes logcat exit instead of following. Returns null only when the
	 * external files directory is unavailable or the temp file can't be created. A failed logcat
	 * run still yields a file holding whatever was read.
	 */
	static File copyLogcatToSDCard(Context context) {

		FileOutputStream out = null;
		BufferedReader reader = null;
		Process proc = null;

		File externalFilesDir = Utils.getExternalFilesDir(context, null);

		if(externalFilesDir == null) {
			return null;
		}

		File smallLogFile = null;

		File tempLogCatFile = new File(externalFilesDir, sTempLogCatFileName);
		try {
			tempLogCatFile.createNewFile();
		} catch (IOException e) {
			return smallLogFile;
		}

		try {
			out = new FileOutputStream(tempLogCatFile);
			
			String cmd = "logcat -v time -d";

			Runtime rt = Runtime.getRuntime();
			proc = rt.exec(cmd);
			
			reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			
			
			String line;
			String separator = System.getProperty("line.separator");
			
			// readLine strips line endings, so the platform separator is written back after each
			// line.
			while ((line = reader.readLine()) != null) {
				out.write(line.getBytes());
				out.write(separator.getBytes());
			}
			
		}
		catch (IOException e) {
		} finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			// Destroyed after reading so a logcat that hasn't exited is not left running.
			if(proc != null) {
				proc.destroy();
			}

		}
		
		// We only want a limited amount of the end of the LogCat copied to the SD card - or we may fill it!
		smallLogFile = new File(externalFilesDir, sLogCatFileName);
		// 1024 * 1024 = 1,048,576 bytes.
		Utils.copyFileEnd(tempLogCatFile, smallLogFile, 1024 * 1024);		// 1MB
		tempLogCatFile.delete();

		return smallLogFile;
	}


	// Prepend the report with useful info to help us diagnose what the user was doing.
	static File copyMediaLogToSDCard(Context context, File mediaWatchdogLog) {

		File externalFilesDir = Utils.getExternalFilesDir(context, null);
		if(externalFilesDir == null) {
			return null;
		}

		File logFileOut = new File(externalFilesDir, sLogFileName);
		InputStream logFileInput = null;
		OutputStream logFileOutput = null;

		try {

			logFileInput = new FileInputStream(mediaWatchdogLog);
			logFileOutput = new FileOutputStream(logFileOut);
			
			// Add info about the app.
			String versionString = context.getPackageName()+" Version " + Prefs.getVersionName(context) + " (build " + Prefs.getBuildNumber(context)+ ") \r\n";
			logFileOutput.write(versionString.getBytes());

			// Add info about the device and prefs
			String platformString = Utils.getPlatformDescription(context);
			logFileOutput.write(platformString.getBytes());
			String smsAppsString = Utils.installedSmsApps(context);
			logFileOutput.write(smsAppsString.getBytes());
			String prefsString = Prefs.logPrefsString(context);
			logFileOutput.write(prefsString.getBytes());

			// Add info about the user's history
			String history = "\nHistory: " + Prefs.mHistory.getHistoryText()+"\n\n";
			logFileOutput.write(history.getBytes());

			byte [] writeBuffer = new byte[BUFFER_SIZE];
			int numRead;

			while ((numRead = logFileInput.read(writeBuffer, 0, BUFFER_SIZE)) != -1) {
				logFileOutput.write(writeBuffer, 0, numRead);
			}

			logFileInput.close();
			logFileOutput.flush();
			logFileOutput.close();
		} catch (FileNotFoundException e) {
			// Can't log because we don't know where to log to.
			logFileOut = null;
		}
		catch (Exception e) {
			logFileOut = null;
		} finally {
			closeQuietly(logFileInput);
			closeQuietly(logFileOutput);
		}

		return logFileOut;
	}

	/**
	 * Emails the logs as attachments, with the user's problem text as the body. Each attachment is
	 * added only if its copy succeeded, so the message may go with one attachment or none.
	 */
	public static void sendLogFiles(Context context, String problem) {

		File smallLogFile = copyLogcatToSDCard(context);
		boolean mediaLogOK = false;
		File mediaWatchdogLog = null;
		File mediaLogExternal = null;

		// The private log is only sent when setLogFilePath has run and at least one message was
		// written.
		if(sLogFileDir != null) {
			mediaWatchdogLog = new File(sLogFileDir, sLogFileName);
			if(mediaWatchdogLog.exists()) {
				mediaLogOK = true;
			}
		}

		if(mediaLogOK) {
			mediaLogExternal = copyMediaLogToSDCard(context, mediaWatchdogLog);
		}

		Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"});
		i.putExtra(Intent.EXTRA_SUBJECT, "Ringo Pro Tone Log");
		i.putExtra(Intent.EXTRA_TEXT, problem);

		ArrayList<Uri> streams = new ArrayList<>();

		if(smallLogFile != null) {
			streams.add( Uri.fromFile(smallLogFile) );
		}
		if(mediaLogExternal != null) {
			streams.add( Uri.fromFile(mediaLogExternal));
		}

		i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);

		try {
			context.startActivity(i);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs cmd and waits for it to finish, returning its exit code, or -1 if starting or waiting
	 * throws.
	 */
	public static int blockingExec(String cmd) {

		int exitValue = -1;

		Process process = null;
		try {
			Runtime rt = Runtime.getRuntime();
			process = rt.exec(cmd);

			// Both output streams are drained on their own threads so the child can't stall on a
			// full pipe. The threads aren't joined, so their lines may print after this method
			// returns.
			StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR");            
			StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "OUTPUT");

			errorGobbler.start();
			outputGobbler.start();

			exitValue = process.waitFor();

			System.out.println("Process exitValue: " + exitValue);

		}
		catch(Throwable t){
			t.printStackTrace();
		}

		return exitValue;
	}

	/**
	 * Copies each line of a stream to System.out, prefixed with the type and ">", until end of
	 * stream.
	 */
	static class StreamGobbler extends Thread
	{
		InputStream is;
		String type;

		StreamGobbler(InputStream is, String type)
		{
			this.is = is;
			this.type = type;
		}

		@Override
		public void run()
		{
			try
			{
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line=null;
				while ( (line = br.readLine()) != null)
					System.out.println(type + ">" + line);    
			} catch (IOException ioe)
			{
				ioe.printStackTrace();  
			}
		}
	}
}
