/*
 * Draws the given texture onto a quad covering the whole viewport as a four-vertex triangle strip.
 * The result goes either into the supplied framebuffer or into whatever target is currently bound.
 * glSetup must run first, since it builds the shape and shader program that doOperation reuses on
 * every call.
 */
package ly.img.android.pesdk.backend.operator.preview;

import android.graphics.Matrix;
import android.opengl.GLES20;

import androidx.annotation.Nullable;

import ly.img.android.opengl.canvas.GlShape;
import ly.img.android.opengl.programs.GlProgramShapeDraw;
import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public class GlCameraDrawOperation extends GlScreenOperation {
  private Matrix matrix;
  private GlProgramShapeDraw shapeDrawProgram;

  /**
   * Corner positions as x, y pairs, copied into the position slots of coordinates on each draw.
   */
  private float[] shape = new float[8];
  private GlShape cameraShape;
  // Interleaved vertex data: x, y, u, v per corner
  private float[] coordinates = new float[]{
      -1, 1, 0, 0,
      -1, -1, 0, 1,
      1, 1, 1, 0,
      1, -1, 1, 1,
  };

  @Override
  protected void glSetup() {
    cameraShape = new GlShape(coordinates, false);
    shapeDrawProgram = new GlProgramShapeDraw();
  }

  @Override
  public void bindStateHandler(StateHandler stateHandler) {

  }

  @Nullable
  @Override
  public GlTexture doOperation(GlTexture texture, boolean toTexture, GlFrameBufferTexture resultBuffer) {
    if (toTexture)
      resultBuffer.startRecord();

    // Configures the program according to whether the incoming texture is an external texture,
    // before any vertices are bound.
    shapeDrawProgram.setProgramConfig(texture.isExternalTexture());

    shape[0] = -1;
    shape[1] = 1;
    shape[2] = -1;
    shape[3] = -1;
    shape[4] = 1;
    shape[5] = 1;
    shape[6] = 1;
    shape[7] = -1;

    // Each vertex takes four floats, so positions sit at offsets 0,1 / 4,5 / 8,9 / 12,13, while
    // the u, v values stay as initialised.
    coordinates[0] = shape[0];
    coordinates[1] = shape[1];
    coordinates[4] = shape[2];
    coordinates[5] = shape[3];
    coordinates[8] = shape[4];
    coordinates[9] = shape[5];
    coordinates[12] = shape[6];
    coordinates[13] = shape[7];

    cameraShape.updateVerticesData(coordinates);
    cameraShape.enable(shapeDrawProgram);
    shapeDrawProgram.setUniformImage(texture);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    cameraShape.disable();

    // Without a target buffer the draw went to the currently bound target, so there is no texture
    // to hand back and null is returned.
    if (toTexture) {
      resultBuffer.stopRecord();
      return resultBuffer;
    } else return null;
  }
}
