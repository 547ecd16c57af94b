/*
 * Writes timestamped log lines to a file on external storage and echoes each line to logcat. The
 * threshold is static and shared by every instance returned from getLogger, and nothing is written
 * until configure sets it. Each accepted message is formatted with LOG_PATTERN and appended by
 * opening, writing, flushing and closing the file. forceLogVisibility logs a final line and has
 * the media scanner index the log directory and file.
 */
package com.telmezo.ams.logging;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
	
	public enum LogLevel {
		DEBUG(1),
		INFO(2),
		WARN(3),
		ERROR(4);
		
		private int i;
		
		private LogLevel(int index) {
			i = index;
		}
		
		public int getIndex() {
			return i;
		}
	};
	
	private static final String LOG_PATTERN = "{0} - [{1}::{2}] - {3}";
	private static final String LOGS_DIRECTORY_PATH = Environment.getExternalStorageDirectory().getPath()+File.separator+"flipps"+File.separator;
	private static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,S", Locale.US);
	private static final String LOG_FILE_PATH = LOGS_DIRECTORY_PATH+File.separator+"application.log";
	/**
	 * Null, the initial value, disables all output.
	 */
	private static LogLevel rootLogLevel = null;
	
	private String className;
	
	/**
	 * mkdirs runs on every construction, so the directory exists before any write.
	 */
	private Logger(String className) {
		this.className = className;
		File fileDirectory = new File(LOGS_DIRECTORY_PATH);
		fileDirectory.mkdirs();
	}
	
	public static void configure(LogLevel rootLevel) {
		rootLogLevel = rootLevel;
	}
	
	public static Logger getLogger(Class<?> c) {
		return new Logger(c.getName());
	}
	
	public static void forceLogVisibility(Context context) {
		if (rootLogLevel != null) {
			getLogger(Logger.class).info("Shutting down application.");
			MediaScannerConnection.scanFile(context, new String[] { LOGS_DIRECTORY_PATH }, null, null);
		    MediaScannerConnection.scanFile(context, new String[] { LOG_FILE_PATH }, null, null);
		}
	}
	
	public void debug(String message) {
		log(message, LogLevel.DEBUG);
	}
	
	public void info(String message) {
		log(message, LogLevel.INFO);
	}
	
	public void warn(String message) {
		log(message, LogLevel.WARN);
	}
	
	public void error(String message) {
		log(message, LogLevel.ERROR);
	}
	
	private void log(String message, LogLevel level) {
		// A message passes when its index is at least the root's. With root WARN (3), DEBUG (1) is
		// dropped and ERROR (4) is written.
		if (rootLogLevel == null || rootLogLevel.getIndex() > level.getIndex()) return;

		String now;
		// SimpleDateFormat is not thread-safe, so the shared instance is locked while formatting.
		synchronized (DATE_TIME_FORMAT) {
			now = DATE_TIME_FORMAT.format(new Date());
		}
		String logMessage = MessageFormat.format(LOG_PATTERN, now, level.name(), className, message) + '\n';
		Log.i("Logger", "Logging message: "+logMessage + " / to file: " + LOG_FILE_PATH);
		OutputStreamWriter writer = null;
		try {
			// On failure the message goes to logcat only and is lost.
			FileOutputStream stream = new FileOutputStream(LOG_FILE_PATH, true);
			writer = new OutputStreamWriter(stream);
			writer.write(logMessage);
			writer.flush();
		} catch (IOException e) {
			Log.e("Logger", "Problem logging message: "+message, e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					// Ignore me.
				}
			}
		}
	}
}
