/*
 * Applies the colour matrix filter from FilterSettings to each frame of the preview chain. glSetup
 * makes a full-viewport quad, the colour matrix program and a result buffer of the stage size.
 * bindStateHandler fetches the settings, and doOperation draws the input through the matrix into
 * that buffer and returns the buffer.
 */
package ly.img.android.pesdk.backend.operator.preview;

import android.opengl.GLES20;

import androidx.annotation.Nullable;

import ly.img.android.opengl.canvas.GlShape;
import ly.img.android.opengl.programs.GlProgramColorMatrix;
import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.pesdk.backend.model.state.FilterSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * Draws its input through the colour matrix chosen in {@link FilterSettings}; with none chosen it
 * hands its input on unchanged.
 */
public class GlFilterOperation extends GlOperation {
  private FilterSettings filterSettings;
  private GlShape shape;
  private GlProgramColorMatrix colorMatrixProgram;
  private GlFrameBufferTexture resultTexture;

  @Override
  protected void glSetup() {
    shape = new GlShape(GlShape.FILL_VIEWPORT_VERTICES_DATA, true);
    colorMatrixProgram = new GlProgramColorMatrix();
    resultTexture = new GlFrameBufferTexture(stageWidth, stageHeight);
  }

  @Override
  public void bindStateHandler(StateHandler stateHandler) {
    filterSettings = stateHandler.getStateModel(FilterSettings.class);
  }

  @Nullable
  @Override
  public GlTexture doOperation(GlTexture texture) {
    float[] colorMatrix = filterSettings.getColorMatrix();
    if (colorMatrix == null) {
      // Returning the input itself lets the next operation read the frame unchanged, with nothing
      // drawn.
      return texture;
    }
    resultTexture.startRecord();
    // Must come before enable, which calls use and so picks the sampler2D or the external program.
    colorMatrixProgram.setProgramConfig(texture.isExternalTexture());
    shape.enable(colorMatrixProgram);
    colorMatrixProgram.setUniformImage(texture);
    colorMatrixProgram.setUniformColorMatrix(colorMatrix);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    shape.disable();
    resultTexture.stopRecord();
    return resultTexture;
  }
}
