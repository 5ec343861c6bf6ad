/*
 * Picks where a subclass draws. GlOperator sets toScreen for the last operation of an on-screen
 * render; the subclass then draws with a viewport of the stage size and no buffer. Otherwise the
 * subclass gets a result buffer of the stage size, made on first use and kept.
 */
package ly.img.android.pesdk.backend.operator.preview;

import android.opengl.GLES20;

import androidx.annotation.Nullable;

import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.opengl.textures.GlTexture;

/**
 * An operation that draws either into its result buffer or, as the last one, onto the screen.
 */
public abstract class GlScreenOperation extends GlOperation {
  boolean toScreen = false;
  private GlFrameBufferTexture resultBuffer;

  @Nullable
  public abstract GlTexture doOperation(GlTexture texture, boolean toTexture, GlFrameBufferTexture resultBuffer);

  @Nullable
  @Override
  public GlTexture doOperation(GlTexture texture) {
    if (toScreen) {
      GLES20.glViewport(0, 0, stageWidth, stageHeight);
      return doOperation(texture, false, null);
    }
    if (resultBuffer == null) {
      resultBuffer = new GlFrameBufferTexture(stageWidth, stageHeight);
    }
    return doOperation(texture, true, resultBuffer);
  }
}
