package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlTexture

class RoxLoadOperation {
    companion object {
        /**
         * The latest small camera frame, for whoever loads the picture next.
         */
        var previewTexture: GlTexture? = null
    }
}
