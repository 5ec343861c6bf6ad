package ly.img.android.pesdk.backend.model.chunk;

import android.graphics.Rect;

/**
 * A rectangle whose edges are fractions of a container's width and height.
 */
public class RelativeRectFast {
  private final float left;
  private final float top;
  private final float right;
  private final float bottom;

  private RelativeRectFast(float left, float top, float right, float bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  /**
   * The content scaled to fit inside the container whole, keeping its aspect, and centred.
   */
  public static RelativeRectFast getRelativeRectCenterInside(float contentWidth, float contentHeight, float containerWidth, float containerHeight) {
    float scale = Math.min(containerWidth / contentWidth, containerHeight / contentHeight);
    float width = contentWidth * scale / containerWidth;
    float height = contentHeight * scale / containerHeight;
    return new RelativeRectFast((1 - width) / 2, (1 - height) / 2, (1 + width) / 2, (1 + height) / 2);
  }

  /**
   * @return this rectangle within the given one, from the pool.
   */
  public MultiRect obtainMultiRect(Rect rect) {
    return MultiRect.obtain(
        rect.left + left * rect.width(),
        rect.top + top * rect.height(),
        rect.left + right * rect.width(),
        rect.top + bottom * rect.height()
    );
  }
}
