package ly.img.android.pesdk.backend.operator.preview;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * Runs its operations in order for one stage size, each one's result being the next one's input.
 */
public class GlOperator {
  private final StateHandler stateHandler;
  private final int stageWidth;
  private final int stageHeight;
  private final ArrayList<GlOperation> operations = new ArrayList<>();

  public GlOperator(StateHandler stateHandler, int stageWidth, int stageHeight) {
    this.stateHandler = stateHandler;
    this.stageWidth = stageWidth;
    this.stageHeight = stageHeight;
  }

  public int getStageWidth() {
    return stageWidth;
  }

  public int getStageHeight() {
    return stageHeight;
  }

  /**
   * Builds the operations in the given order; call it on the GL thread.
   */
  @SafeVarargs
  public final void setGlOperation(Class<? extends GlOperation>... operationClasses) {
    for (Class<? extends GlOperation> operationClass : operationClasses) {
      GlOperation operation;
      try {
        operation = operationClass.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalArgumentException(e);
      }
      operation.stageWidth = stageWidth;
      operation.stageHeight = stageHeight;
      operation.bindStateHandler(stateHandler);
      operation.glSetup();
      operations.add(operation);
    }
  }

  /**
   * @return the last result, or null when the last operation drew onto the screen.
   */
  @Nullable
  public GlTexture render(GlTexture texture, boolean toScreen) {
    GlTexture result = texture;
    for (int i = 0; i < operations.size(); i++) {
      GlOperation operation = operations.get(i);
      if (operation instanceof GlScreenOperation) {
        ((GlScreenOperation) operation).toScreen = toScreen && i == operations.size() - 1;
      }
      GlTexture output = operation.doOperation(result);
      if (output != null) {
        result = output;
      }
    }
    return toScreen ? null : result;
  }

  public void release() {
    operations.clear();
  }
}
