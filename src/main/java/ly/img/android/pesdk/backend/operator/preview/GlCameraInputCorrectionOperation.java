/*
 * Renders the camera frame with rotation and mirroring corrected, twice per call. The first draw
 * goes into a framebuffer sized to the camera preview, with the picture fitted centred inside 80
 * percent of the stage. The second goes into a small square texture that is published through
 * RoxLoadOperation as a preview. Both draws share one shader program and the same corrected
 * texture coordinates. Geometry is rebuilt only when rotation, aspect ratio or mirroring change,
 * which fields kept across calls track, and glSetup must run before doOperation.
 */
package ly.img.android.pesdk.backend.operator.preview;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;

import androidx.annotation.Nullable;

import ly.img.android.IMGLY;
import ly.img.android.PESDK;
import ly.img.android.acs.Camera;
import ly.img.android.acs.opengl.textures.GlCameraTexture;
import ly.img.android.opengl.canvas.GlShape;
import ly.img.android.opengl.programs.GlProgramShapeDraw;
import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.RectRecycler;
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation;

/**
 * Corrects rotation and mirroring of the camera input and renders a small preview texture of it.
 */
public class GlCameraInputCorrectionOperation extends GlOperation {
  /**
   * Reset source for textureCoords, so each recomputation starts from the unrotated corners
   * instead of compounding earlier transforms.
   */
  private static final float[] DEFAULT_TEXTURE_COORDINATES = {
      0, 0,
      0, 1,
      1, 0,
      1, 1,
  };
  private float[] shapeCoords = new float[]{
      -1, 1,
      -1, -1,
      1, 1,
      1, -1,
  };
  private float[] textureCoords = new float[]{
      0, 0,
      0, 1,
      1, 0,
      1, 1,
  };

  private GlShape cameraShape;
  private GlShape previewShape;
  private GlProgramShapeDraw shapeDrawProgram;

  private Camera camera;

  private Matrix correctionMatrix = new Matrix();
  private GlFrameBufferTexture frameBufferTexture;
  private GlFrameBufferTexture previewTexture;


  @Override
  protected void glSetup() {
    camera = Camera.getInstance(PESDK.getAppContext());
    cameraShape = new GlShape(GlShape.FILL_VIEWPORT_VERTICES_DATA, false);
    shapeDrawProgram = new GlProgramShapeDraw();

    previewShape = new GlShape(GlShape.FILL_VIEWPORT_VERTICES_DATA, false);

    // Created at stage size, but resized to the camera preview size on every draw.
    frameBufferTexture = new GlFrameBufferTexture(stageWidth, stageHeight);
    frameBufferTexture.setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);

    float density = IMGLY.getAppResource().getDisplayMetrics().density;
    // A square of 72 density-independent pixels, for example 216 by 216 pixels at density 3.
    previewTexture = new GlFrameBufferTexture(Math.round(density * 72), Math.round(density * 72));
    previewTexture.setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
  }


  @Override
  public void bindStateHandler(StateHandler stateHandler) {
  }

  /**
   * These start at values no real rotation or positive aspect can match, so the first call always
   * builds the geometry.
   */
  private int oldRotation = -1;
  private float oldAspect = -1;
  private boolean oldFlip = false;

  float cameraWidthFactor = 1;
  float cameraHeightFactor = 1;
  /**
   * The shape is fitted inside 80 percent of the stage width and height, which leaves a margin
   * around it.
   */
  float stageWidthFactor = 0.8f;
  float stageHeightFactor = 0.8f;

  @Nullable
  @Override
  public GlTexture doOperation(GlTexture texture) {

    Camera.Size previewSize = camera.getPreviewSize();
    int resultWidth = previewSize.width;
    int resultHeight = previewSize.height;

    frameBufferTexture.changeSize(resultWidth, resultHeight);
    frameBufferTexture.startRecord();

    if (texture instanceof GlCameraTexture)
      shapeDrawProgram.setUseDynamicInput(true);

    int rotation = camera.getRotation();
    float aspect = (float) resultWidth / resultHeight;
    boolean isFlip = camera.isPreviewMirrored();

    // Recompute geometry only when the camera orientation or size changed
    if (oldAspect != aspect || oldRotation != rotation || oldFlip != isFlip) {
      oldFlip = isFlip;
      oldAspect = aspect;
      oldRotation = rotation;

      System.arraycopy(DEFAULT_TEXTURE_COORDINATES, 0, textureCoords, 0, DEFAULT_TEXTURE_COORDINATES.length);
      correctionMatrix.reset();
      // Rotation and flip pivot on the texture centre 0.5, 0.5. For rotation 90 the corner 0, 0
      // becomes 1, 0, and the vertical flip for an unmirrored preview then maps it to 1, 1.
      correctionMatrix.postRotate(rotation, 0.5f, 0.5f);
      correctionMatrix.postScale(1, isFlip ? 1 : -1, 0.5f, 0.5f);
      correctionMatrix.mapPoints(textureCoords);

      // Fits the camera size, scaled by its factors, centred inside the reduced stage size, then
      // maps that relative rectangle into the OpenGL box from -1 to 1.
      RelativeRectFast shapeRect = RelativeRectFast.getRelativeRectCenterInside(resultWidth * cameraWidthFactor, resultHeight * cameraHeightFactor, stageWidth * stageWidthFactor, stageHeight * stageHeightFactor);
      Rect box = RectRecycler.obtain(-1, -1, 1, 1);
      MultiRect openGLRect = shapeRect.obtainMultiRect(box);
      // The box only serves as the mapping reference, so it goes back to the recycler once
      // openGLRect has been obtained.
      RectRecycler.recycle(box);

      // Vertices run left-bottom, left-top, right-bottom, right-top, the order the triangle strip
      // needs to cover the rectangle.
      shapeCoords[0] = openGLRect.getLeft();
      shapeCoords[1] = openGLRect.getBottom();
      shapeCoords[2] = openGLRect.getLeft();
      shapeCoords[3] = openGLRect.getTop();
      shapeCoords[4] = openGLRect.getRight();
      shapeCoords[5] = openGLRect.getBottom();
      shapeCoords[6] = openGLRect.getRight();
      shapeCoords[7] = openGLRect.getTop();
      openGLRect.recycle();
      cameraShape.updateVerticesData(shapeCoords, textureCoords);

      // The preview uses full-stage positions with the same corrected texture coordinates, so it
      // shows the whole frame in the same orientation.
      previewShape.updateVerticesData(GlShape.FILL_STAGE_VERTICES_CORDS, textureCoords);
    }

    cameraShape.enable(shapeDrawProgram);
    shapeDrawProgram.setUniformImage(texture);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    cameraShape.disable();

    // Recording of the main buffer ends before the preview buffer starts, so each draw lands in
    // its own target.
    frameBufferTexture.stopRecord();

    // draw preview
    previewTexture.startRecord();
    previewShape.enable(shapeDrawProgram);
    shapeDrawProgram.setUniformImage(texture);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    previewShape.disable();
    previewTexture.stopRecord();

    // Publishes the freshly drawn preview texture through the companion setter of
    // RoxLoadOperation.
    RoxLoadOperation.Companion.setPreviewTexture(previewTexture);

    // The corrected frame is the result; the preview leaves this method only through the setter
    // above.
    return frameBufferTexture;
  }
}
