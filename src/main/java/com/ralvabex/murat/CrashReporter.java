/*
 * Saves a text report of an uncaught exception to a file in app-private storage and offers to
 * email it on a later start. install puts a handler in front of the current default
 * uncaught-exception handler. On a crash that handler writes the report and then passes the
 * exception on to the earlier handler. offerReportEmail, given a live activity, looks for a
 * non-empty report and shows a dialog: Send shares the file through a FileProvider content URI to
 * an email app, and Dismiss deletes it. The one report file at a fixed path is the only state
 * shared between the crashing run and the next one.
 */
package com.ralvabex.murat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

abstract class CrashReporter
{
	private static final String CRASH_DIR_NAME = "crash";
	private static final String CRASH_FILE_NAME = "pending_crash_report.txt";
	private static final String TAG = "CrashReporter";
	private static final String SUPPORT_EMAIL = "support@ralvabex.example";

	/**
	 * Wraps whichever handler was the default at install time, so the app's usual crash behaviour
	 * still runs after the report is written.
	 */
	private static final class ReportingExceptionHandler implements Thread.UncaughtExceptionHandler
	{

		/**
		 * install passes the application context here, so the process-wide handler does not hold
		 * on to an activity.
		 */
		private final Context appContext;
		private final Thread.UncaughtExceptionHandler defaultHandler;

		private ReportingExceptionHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler)
		{
			this.appContext = context;
			this.defaultHandler = defaultHandler;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable throwable)
		{
			// Any failure while writing the report, even an Error, is caught here, so the code
			// below still hands the original exception to the earlier handler.
			try
			{
				if (throwable != null)
					reportCrash(appContext, thread, throwable);
			}
			catch (Throwable reportingError)
			{
				Log.e(TAG, "Crash reporter failed while handling uncaught exception", reportingError);
			}

			// With no earlier handler to pass to, the process ends with exit status 2.
			if (defaultHandler != null)
				defaultHandler.uncaughtException(thread, throwable);
			else
				System.exit(2);
		}
	}

	/**
	 * The App line repeats the same version text that writeReportFile puts into the report itself.
	 */
	private static String buildEmailBody()
	{
		String body = "Crash report is attached as a file.\n\n";
		body = body + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n";
		body = body + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n";
		body = body + "App: 2.2 (4)";
		return body;
	}

	private static String buildEmailSubject()
	{
		return "RalvaBex crash report - " + Build.MANUFACTURER + " " + Build.MODEL;
	}

	private static void deleteReportFile(Context context)
	{
		File file = getReportFile(context);
		if (file.exists())
			file.delete();
	}

	/**
	 * Resolves crash/pending_crash_report.txt under the app's files directory. Every call creates
	 * the crash directory if it is missing, including the existence check in offerReportEmail. The
	 * file itself is not created here.
	 */
	private static File getReportFile(Context context)
	{
		File dir = new File(context.getFilesDir(), CRASH_DIR_NAME);
		if (!dir.exists())
			dir.mkdirs();
		return new File(dir, CRASH_FILE_NAME);
	}

	/**
	 * A null context returns at once. A second call does nothing because an installed
	 * ReportingExceptionHandler is recognised by its type, which keeps the handler from wrapping
	 * itself.
	 */
	static void install(Context context)
	{
		if (context == null)
			return;

		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (currentHandler instanceof ReportingExceptionHandler)
			return;

		Thread.setDefaultUncaughtExceptionHandler(new ReportingExceptionHandler(context.getApplicationContext(), currentHandler));
	}

	/**
	 * The dialog and which arguments go unused; these adapters only let the button lambdas reach
	 * sendReportEmail and deleteReportFile.
	 */
	private static void onSendClicked(Activity activity, File file, DialogInterface dialog, int which)
	{
		sendReportEmail(activity, file);
	}

	private static void onDismissClicked(Activity activity, DialogInterface dialog, int which)
	{
		deleteReportFile(activity);
	}

	/**
	 * Shows the dialog only for an activity that is not finishing and only when the report exists
	 * and is non-empty. Cancelling the dialog neither sends nor deletes, so the same report is
	 * offered again on the next call.
	 */
	static void offerReportEmail(final Activity activity)
	{
		if (activity == null || activity.isFinishing())
			return;

		final File file = getReportFile(activity);
		if (!file.exists() || file.length() == 0)
			return;

		new AlertDialog.Builder(activity).setTitle("Crash report available").setMessage("The app appears to have crashed previously. Do you want to email the crash report now?").setPositiveButton("Send", (dialog, which) -> onSendClicked(activity, file, dialog, which)).setNegativeButton("Dismiss", (dialog, which) -> onDismissClicked(activity, dialog, which)).setCancelable(true).show();
	}

	private static void sendReportEmail(Activity activity, File file)
	{
		try
		{
			// The authority must match a FileProvider declared for the app, and the file must lie
			// in one of its configured paths. Otherwise getUriForFile throws, and the generic
			// catch below logs it and shows a toast.
			Uri uri = FileProvider.getUriForFile(activity, "com.ralvabex.murat.fileprovider", file);
			Intent intent = new Intent(Intent.ACTION_SEND);
			// The message/rfc822 type narrows the chooser to apps that handle email. The read
			// grant lets the chosen app open the content URI without any file permission.
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{SUPPORT_EMAIL});
			intent.putExtra(Intent.EXTRA_SUBJECT, buildEmailSubject());
			intent.putExtra(Intent.EXTRA_TEXT, buildEmailBody());
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The file stays, as the mail app reads it only once the user picks it. Dismiss deletes
			// it, and a new crash overwrites it.
			activity.startActivity(Intent.createChooser(intent, "Send crash report"));
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(activity, "No email app found", Toast.LENGTH_LONG).show();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to prepare crash report email", e);
			Toast.makeText(activity, "Could not prepare crash report email", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the whole report in memory first, then writes it once as UTF-8. The stream opens in
	 * overwrite mode, so an earlier pending report is replaced.
	 */
	private static void writeReportFile(Context context, Thread thread, Throwable throwable)
	{
		File file = getReportFile(context);
		// Locale.US keeps the digits and separators fixed whatever the device locale is; the time
		// itself is device local time.
		String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		StringWriter stackTraceWriter = new StringWriter();
		throwable.printStackTrace(new PrintWriter(stackTraceWriter));
		String stackTrace = stackTraceWriter.toString();
		StringBuilder builder = new StringBuilder();
		builder.append("Time: ").append(timestamp).append('\n');
		// A null thread is recorded as unknown rather than causing a failure.
		builder.append("Thread: ").append(thread != null ? thread.getName() : "unknown").append('\n');
		builder.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append('\n');
		builder.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
		builder.append("App: ").append("2.2").append(" (").append(4).append(")\n\n");
		builder.append("Stacktrace:\n").append(stackTrace);

		// The writer stays null if opening the stream throws, so finally closes only a writer that
		// exists. Write errors are logged and not rethrown, since this code runs inside the crash
		// handler.
		OutputStreamWriter writer = null;
		try
		{
			writer = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8);
			writer.write(builder.toString());
			writer.flush();
		}
		catch (IOException e)
		{
			Log.e(TAG, "Failed to write crash report", e);
		}
		finally
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	/**
	 * Called by the handler. Being package-private, it can also record a caught throwable
	 * directly, which then replaces any pending report.
	 */
	static void reportCrash(Context context, Thread thread, Throwable throwable)
	{
		writeReportFile(context, thread, throwable);
	}
}
