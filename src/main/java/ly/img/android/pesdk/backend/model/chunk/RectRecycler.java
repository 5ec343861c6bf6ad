/*
 * Reuses Rect objects: obtain takes one from the pool, or makes one, and sets its edges; recycle
 * returns it. Both calls lock the class.
 */
package ly.img.android.pesdk.backend.model.chunk;

import android.graphics.Rect;

import java.util.ArrayDeque;

/**
 * A pool of {@link Rect}s.
 */
public class RectRecycler {
  private static final ArrayDeque<Rect> pool = new ArrayDeque<>();

  public static synchronized Rect obtain(int left, int top, int right, int bottom) {
    Rect rect = pool.poll();
    if (rect == null) {
      rect = new Rect();
    }
    rect.set(left, top, right, bottom);
    return rect;
  }

  public static synchronized void recycle(Rect rect) {
    pool.push(rect);
  }
}
