package ru.pelraro.mrgservice;

import android.os.Bundle;

/**
 * The log of the purchase steps.
 */
public class MRGSPayLog {

  public static void log(String where, String text) {
    MRGSLog.vp(where + ": " + text);
  }

  /**
   * Renders the extras of a bundle as {key=value, ...}.
   */
  public static String convert(Bundle bundle) {
    if (bundle == null) {
      return "(null)";
    }
    StringBuilder text = new StringBuilder("{");
    for (String key : bundle.keySet()) {
      if (text.length() > 1) {
        text.append(", ");
      }
      text.append(key).append('=').append(bundle.get(key));
    }
    return text.append('}').toString();
  }
}
