package ly.img.android;

import android.content.Context;
import android.content.res.Resources;

/**
 * Holds the application context for the library's parts that have none of their own.
 */
public class IMGLY {
  private static Context appContext;

  /**
   * Stores the application context; call it once, before the first camera preview is created.
   */
  public static void init(Context context) {
    appContext = context.getApplicationContext();
  }

  public static Context getAppContext() {
    return appContext;
  }

  public static Resources getAppResource() {
    return appContext.getResources();
  }
}
