/*
 * Passes on the application context stored by IMGLY.init.
 */
package ly.img.android;

import android.content.Context;

public class PESDK {
  public static Context getAppContext() {
    return IMGLY.getAppContext();
  }
}
