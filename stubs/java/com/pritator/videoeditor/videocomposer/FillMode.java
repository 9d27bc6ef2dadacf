// Stand-in for the GPU video composer's FillMode (see GPUMp4Composer).
package com.pritator.videoeditor.videocomposer;

public enum FillMode {
    PRESERVE_ASPECT_CROP
}
