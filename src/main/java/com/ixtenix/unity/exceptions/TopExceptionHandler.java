/*
 * Records crashes to a text file and offers the record to the user at the next start. Construction
 * reads any earlier trace file and shows it in a dialog, then installs this handler as the
 * process-wide default and keeps the previous default. On a crash, uncaughtException writes the
 * exception, its direct cause and device and firmware details to that file, then passes the crash
 * to the previous handler. The dialog's buttons delete the file, keep it to be shown again, or
 * rename it and hand it, with an app log, to ActionUtils as email attachments.
 */
package com.ixtenix.unity.exceptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.unity.AppVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

	public static final String TAG = TopExceptionHandler.class.getName();

	/**
	 * checkAndShowStackTrace looks only for this name, so a trace file that has been renamed is
	 * not shown again.
	 */
	private static final String TRACE_FILE = "O7stacktrace.txt";

	private static final String email = "dev-team@studio.example";
	private static final float fontSize = 10;

	/**
	 * The handler that was the default before this one was installed; every crash is passed on to
	 * it after the report is written.
	 */
	private Thread.UncaughtExceptionHandler defaultUEH;

	protected final Activity activity;

	private final String pathToStackTraceFile;
	/**
	 * The recipient handed to the email action; it stays null unless setPredefinedMail is called
	 * before the user presses Send log.
	 */
	private String predefinedMail;

	public TopExceptionHandler(Activity activity) {
		this.activity = activity;
		// This must be set before checkAndShowStackTrace below, which reads it; it is built once,
		// e.g. <external storage>/Android/data/<package>/O7stacktrace.txt.
		this.pathToStackTraceFile = getPathToApplicationDir() + TopExceptionHandler.TRACE_FILE;

		// When AppVersion.RC is true, nothing is shown and the handler is not installed, so
		// crashes go straight to the existing default.
		if (!AppVersion.RC) {
			// A trace left by an earlier crash is shown before the new handler takes over, once
			// per start for as long as the file exists.
			checkAndShowStackTrace();

			if (defaultUEH == null) {
				this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
			}

			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	public void setPredefinedMail(String mail) {
		predefinedMail = mail;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		e.getMessage();
		// The report begins with the exception's toString, followed by one line per stack frame,
		// each indented by four spaces.
		StringBuffer report = new StringBuffer();
		report.append(e.toString() + "\n");

		StackTraceElement[] arr = e.getStackTrace();
		for (int i = 0; i < arr.length; i++) {
			report.append("    " + arr[i].toString() + "\n");
		}
		report.append("\n\n");

		// Only the direct cause is added; causes of the cause are not followed.
		Throwable cause = e.getCause();
		if (cause != null) {
			report.append("--------- Cause ---------\n");
			report.append(cause.toString() + "\n\n");
			arr = cause.getStackTrace();
			for (int i = 0; i < arr.length; i++) {
				report.append("    " + arr[i].toString() + "\n");
			}
			report.append("-------------------------------\n\n");
		}

		// The timestamp uses the device's default time zone and locale.
		report.append("--------- Device ---------\n")
		.append("Brand: " + Build.BRAND + "\n")
		.append("Device: " + Build.DEVICE + "\n")
		.append("Model: " + Build.MODEL + "\n")
		.append("Id: " + Build.ID + "\n")
		.append("Product: " + Build.PRODUCT + "\n")
		.append("\n\n")
		.append("--------- Firmware ---------\n")
		.append("SDK: " + Build.VERSION.SDK_INT + "\n")
		.append("Release: " + Build.VERSION.RELEASE + "\n")
		.append("Incremental: " + Build.VERSION.INCREMENTAL + "\n")
		.append("Time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\n")
		.append("-------------------------------\n\n");


		FileOutputStream stream = null;
		try {
			// The file is opened without append, so it replaces any earlier trace and only the
			// latest crash is kept.
			stream = new FileOutputStream(getPathToStackTraceFile());
			stream.write(report.toString().getBytes());
			stream.flush();
			stream.close();
		} catch (IOException ioe) {
			// If the write fails, no report is left, but the crash is still passed on below.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		// This runs only after the file has been written and closed, so the report is complete
		// before the previous handler takes over.
		defaultUEH.uncaughtException(t, e);
	}

	/**
	 * The text appears in a scrollable, non-wrapping TextView inside a cancellable dialog; a null
	 * report gives an empty view.
	 */
	public void showStackTrace(final StringBuffer report) {			
		TextView traceDetails = new TextView(activity);
		traceDetails.setTextSize(fontSize);
		traceDetails.setMovementMethod(ScrollingMovementMethod.getInstance());
		traceDetails.setHorizontallyScrolling(true);
		traceDetails.setVerticalScrollBarEnabled(true);
		if (report != null) {			
			traceDetails.setText(report.toString());
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setView(traceDetails);
		alert.setCancelable(true);
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();			
			}		
		});
		alert.setNegativeButton("Delete log", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Deleting the file stops the dialog from appearing on later starts.
				new File(getPathToStackTraceFile()).delete();
				dialog.dismiss();
			}
		});
		alert.setPositiveButton("Send log", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sendStackTraceToDevByEmail(report);				
				dialog.dismiss();
			}
		});
		// The file is left in place, so the same dialog appears on the next construction.
		alert.setNeutralButton("Keep log", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.show();
	
	}


	/**
	 * The trace file is renamed before it is handed over, so the next start no longer finds it
	 * under TRACE_FILE.
	 */
	private void sendStackTraceToDevByEmail(StringBuffer report) {		
		File errorTraceFile = new File(getPathToStackTraceFile());
		File appLogFile = new File(getPathToApplicationDir(), "files/O7AppLog.txt");		
		File errorTraceFileRenamed = new File(getPathToApplicationDir(),"O7stacktrace-1.txt");
		// If the rename fails, a toast says so and the original file is attached instead, so it
		// will also be shown again on the next start.
		if (!errorTraceFile.renameTo(errorTraceFileRenamed)) {
			Toast.makeText(activity, "There was a problem with renaming " + TopExceptionHandler.TRACE_FILE, Toast.LENGTH_LONG).show();
			errorTraceFileRenamed = errorTraceFile;
		}

		// Both paths are passed, whether or not the app log file exists.
		final String[] pathArray = {
			errorTraceFileRenamed.getAbsolutePath(), 
			appLogFile.getAbsolutePath(), 
		};

		// The subject carries the package name and the body is empty.
		ActionUtils.sendEmailWithFileAttachments(
				this.activity, 
				this.predefinedMail,  
				"Error report: " + activity.getPackageName(), 
				"", 
				pathArray, 0);
	}

	/**
	 * The file is read line by line, with a newline restored after each line, and the text is
	 * passed to showStackTrace. If there is no file, nothing happens, and any exception while
	 * reading or showing is ignored.
	 */
	public void checkAndShowStackTrace() {
		File file = new File(getPathToStackTraceFile());
		if (file.exists()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				StringBuffer stringBuffer = new StringBuffer();
				String line = reader.readLine();
				while (line != null) {
					stringBuffer.append(line + "\n");
					line = reader.readLine();
				}
				showStackTrace(stringBuffer);
			} catch (Exception e) {
				// nothing to do here really, no stacktrace anyway..				
			}
		}
	}

	private String getPathToStackTraceFile(){
		return pathToStackTraceFile;
	}

	/**
	 * The path ends with a slash, so a file name can be appended directly.
	 */
	private String getPathToApplicationDir(){
		return Environment.getExternalStorageDirectory()
				+ "/Android/data/"
				+ activity.getPackageName() + "/";
	}
}
