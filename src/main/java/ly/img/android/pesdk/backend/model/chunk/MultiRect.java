package ly.img.android.pesdk.backend.model.chunk;

import java.util.ArrayDeque;

/**
 * A rectangle with float edges, taken from a pool by {@link #obtain} and handed back by {@link #recycle}.
 */
public class MultiRect {
  private static final ArrayDeque<MultiRect> pool = new ArrayDeque<>();
  private float left;
  private float top;
  private float right;
  private float bottom;

  public static synchronized MultiRect obtain(float left, float top, float right, float bottom) {
    MultiRect rect = pool.poll();
    if (rect == null) {
      rect = new MultiRect();
    }
    rect.left = left;
    rect.top = top;
    rect.right = right;
    rect.bottom = bottom;
    return rect;
  }

  public float getLeft() {
    return left;
  }

  public float getTop() {
    return top;
  }

  public float getRight() {
    return right;
  }

  public float getBottom() {
    return bottom;
  }

  public void recycle() {
    synchronized (MultiRect.class) {
      pool.push(this);
    }
  }
}
