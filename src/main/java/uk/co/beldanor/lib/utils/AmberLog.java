/*
 * Mirrors Android logging: the v and d calls do nothing, while each i, w and e call goes to logcat
 * and is also appended as one line to a log file on external storage. File writes share one open
 * stream, one reusable StringBuilder and one date formatter held in static fields. The
 * synchronized writeToFile and logRotate guard that shared state on the class lock. When the file
 * grows past 5 MB it is rotated into numbered copies, keeping at most five older files besides the
 * current one.
 */
package uk.co.beldanor.lib.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AmberLog {

  /**
   * With the minimum at INFO, every level check in i, w and e passes. Raising it would silence
   * logcat output but not the file, because writeToFile is called outside each check.
   */
  private static final int sMinumumLogLevel = Log.INFO;
  /**
   * Stays open between writes; rotation sets it to null so that the next write opens a new file.
   */
  private static FileOutputStream fos = null;
  /**
   * SimpleDateFormat is not thread-safe, but it is used only inside the synchronized writeToFile.
   * The pattern gives minute precision and already ends in a tab.
   */
  private static DateFormat dtf = new SimpleDateFormat("[dd-MM-yyyy HH:mm]\t");
  private static File mFileLog = new File(Environment.getExternalStorageDirectory() + File.separator + "dmp_logcat.log");
  private static StringBuilder mSb = new StringBuilder();

  private static synchronized void logRotate() throws IOException {
    File f5 = new File(Environment.getExternalStorageDirectory() + File.separator + "dmp_logcat_5.log");
    File f4 = new File(Environment.getExternalStorageDirectory() + File.separator + "dmp_logcat_4.log");
    File f3 = new File(Environment.getExternalStorageDirectory() + File.separator + "dmp_logcat_3.log");
    File f2 = new File(Environment.getExternalStorageDirectory() + File.separator + "dmp_logcat_2.log");
    File f1 = new File(Environment.getExternalStorageDirectory() + File.separator + "dmp_logcat_1.log");

    // Files are shifted from the oldest down: _5 is deleted first and each file then moves up one
    // number, so every target name has already been freed when a file is renamed onto it.
    if (f5.exists()) {
      f5.delete();
    }
    if (f4.exists()) {
      f4.renameTo(f5);
    }
    if (f3.exists()) {
      f3.renameTo(f4);
    }
    if (f2.exists()) {
      f2.renameTo(f3);
    }
    if (f1.exists()) {
      f1.renameTo(f2);
    }
    if (f1.exists()) {
      f1.renameTo(f2);
    }
    // The stream is closed before the current file is renamed, so later writes cannot continue
    // into the file now named _1.
    if (fos != null) {
      fos.close();
      fos = null;
    }
    if (mFileLog.exists()) {
      mFileLog.renameTo(f1);
    }
  }

  private synchronized static void writeToFile(LogType pType, String tag, String msg, Throwable tr) {

    try {
      // The size is checked before writing, so the file can pass the 5,242,880-byte limit by one
      // entry; length() is 0 while the file does not exist yet.
      if (mFileLog.length() > (5 * 1024 * 1024)) {
        logRotate();
      }
      if (fos == null) {
        // Append mode keeps entries from earlier runs; after a rotation this call creates a fresh
        // file.
        fos = new FileOutputStream(mFileLog, true);
      }

      // An entry is the level letter, the timestamp, then the tag and the message, each after its
      // own tab. Because the date pattern already ends in a tab, two tabs separate the timestamp
      // from the tag, as in "W[...]\t\tTag\tmsg". A throwable adds its text and one indented line
      // per stack frame.
      mSb.append(pType.toString());
      mSb.append(dtf.format(new Date(System.currentTimeMillis())));
      if (tag != null) {
        mSb.append('\t').append(tag);
      }
      if (msg != null) {
        mSb.append('\t').append(msg);
      }
      if (tr != null) {
        mSb.append("\t").append(tr.toString()).append(':');
        for (StackTraceElement trace : tr.getStackTrace())
          mSb.append("\n\t").append(trace.toString());
      }

      mSb.append('\n');
      // getBytes encodes the entry in the platform default charset.
      fos.write(mSb.toString().getBytes());
      fos.flush();
      mSb.setLength(0); // Empty buffer
    } catch (IOException e) {
      // The failed message goes only to logcat, through the platform logger directly, so the
      // failure cannot recurse into writeToFile.
      android.util.Log.e("AmberLog.writeToFile", msg, e);
      mSb.setLength(0); // the failed entry is not written again with the next one
    }
  }

  /**
   * Each constant's name becomes the first character of a file entry.
   */
  enum LogType {
    V, D, I, W, E
  }

  // Verbose and debug logging are disabled
  public static void v(String msg) {
  }

  /**
   * ServerFacade logs its requests, responses and converted params through v and d, so none of
   * that output reaches logcat or the file.
   */
  public static void v(String tag, String msg) {
  }

  public static void v(String msg, Throwable tr) {
  }

  public static void v(String tag, String msg, Throwable tr) {
  }

  public static void d(String msg) {
  }

  public static void d(String tag, String msg) {
  }

  public static void d(String msg, Throwable tr) {
  }

  public static void d(String tag, String msg, Throwable tr) {
  }

  /**
   * A null tag is passed to logcat, and the file entry then has no tag column.
   */
  public static void i(String msg) {
    if (android.util.Log.INFO >= sMinumumLogLevel) {
      android.util.Log.i(null, msg);
    }
    writeToFile(LogType.I, null, msg, null);
  }

  public static void i(String tag, String msg) {
    if (android.util.Log.INFO >= sMinumumLogLevel) {
      android.util.Log.i(tag, msg);
    }
    writeToFile(LogType.I, tag, msg, null);
  }

  public static void i(String msg, Throwable tr) {
    if (android.util.Log.INFO >= sMinumumLogLevel) {
      android.util.Log.i(null, msg, tr);
    }
    writeToFile(LogType.I, null, msg, tr);
  }

  public static void i(String tag, String msg, Throwable tr) {
    if (android.util.Log.INFO >= sMinumumLogLevel) {
      android.util.Log.i(tag, msg, tr);
    }
    writeToFile(LogType.I, tag, msg, tr);
  }

  public static void w(String msg) {
    if (android.util.Log.WARN >= sMinumumLogLevel) {
      android.util.Log.w(null, msg);
    }
    writeToFile(LogType.W, null, msg, null);
  }

  public static void w(String tag, String msg) {
    if (android.util.Log.WARN >= sMinumumLogLevel) {
      android.util.Log.w(tag, msg);
    }
    writeToFile(LogType.W, tag, msg, null);
  }

  public static void w(String msg, Throwable tr) {
    if (android.util.Log.WARN >= sMinumumLogLevel) {
      android.util.Log.w(null, msg, tr);
    }
    writeToFile(LogType.W, null, msg, tr);
  }

  public static void w(String tag, String msg, Throwable tr) {
    if (android.util.Log.WARN >= sMinumumLogLevel) {
      android.util.Log.w(tag, msg, tr);
    }
    writeToFile(LogType.W, tag, msg, tr);
  }

  public static void e(String msg) {
    // Log here is the same imported android.util.Log class as in the fully qualified calls above.
    if (Log.ERROR >= sMinumumLogLevel) {
      android.util.Log.e(null, msg);
    }
    writeToFile(LogType.E, null, msg, null);
  }

  public static void e(String tag, String msg) {
    if (Log.ERROR >= sMinumumLogLevel) {
      android.util.Log.e(tag, msg);
    }
    writeToFile(LogType.E, tag, msg, null);
  }

  public static void e(String msg, Throwable tr) {
    if (Log.ERROR >= sMinumumLogLevel) {
      android.util.Log.e(null, msg, tr);
    }
    writeToFile(LogType.E, null, msg, tr);
  }

  public static void e(String tag, String msg, Throwable tr) {
    if (Log.ERROR >= sMinumumLogLevel) {
      android.util.Log.e(tag, msg, tr);
    }
    writeToFile(LogType.E, tag, msg, tr);
  }

}
