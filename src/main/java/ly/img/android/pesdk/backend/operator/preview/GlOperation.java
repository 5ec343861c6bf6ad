package ly.img.android.pesdk.backend.operator.preview;

import androidx.annotation.Nullable;

import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * One render step of a {@link GlOperator}, for a stage of its size.
 */
public abstract class GlOperation {
  protected int stageWidth;
  protected int stageHeight;

  /**
   * Creates the GL resources; runs on the GL thread before the first {@link #doOperation}.
   */
  protected abstract void glSetup();

  public abstract void bindStateHandler(StateHandler stateHandler);

  /**
   * @return the result, the next operation's input, or null to hand the input on.
   */
  @Nullable
  public abstract GlTexture doOperation(GlTexture texture);
}
