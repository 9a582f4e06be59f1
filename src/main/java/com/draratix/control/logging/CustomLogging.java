package com.draratix.control.logging;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/*
 * The CustomLogging class is a simple extension that sends log messages to
 * Firebase Crashlytics, and to the standard Android Log API when console debugging is enabled.
 */
public class CustomLogging {

  /**
   * Console output from logDebug and logError depends on this flag; Crashlytics always receives
   * the message.
   */
  private static Boolean enableConsoleDebug = false;

  public static void setUsernameInfo(String username) {
    FirebaseCrashlytics.getInstance().setUserId(username);
  }

  public static void logInfo(String tag, String message) {
    // Each Crashlytics line is prefixed with a level letter and the tag, for example "I |Login|
    // started".
    FirebaseCrashlytics.getInstance().log("I |" + tag + "| " + message);
    // Info messages reach the Android log regardless of enableConsoleDebug.
    Log.i(tag, message);
  }

  public static void logDebug(String tag, String message) {
    FirebaseCrashlytics.getInstance().log("D |" + tag + "| " + message);
    if (enableConsoleDebug) {
      Log.d(tag, message);
    }
  }

  public static void logError(String tag, String message) {
    FirebaseCrashlytics.getInstance().log("E |" + tag + "| " + message);
    if (enableConsoleDebug) {
      Log.e(tag,message);
    }
  }

  public static void logError(String tag, String message, Throwable tr) {
    FirebaseCrashlytics.getInstance().log("E |" + tag + "| " + message + " Thrown: " + tr.getLocalizedMessage());
    if (enableConsoleDebug) {
      Log.e(tag, message, tr);
    }
  }
}
