// Stand-in for the Glide face-detection transformation's detector (face detection is not served
// here): starting and releasing it does nothing, and no image is cropped to a face.
package com.pritator.glide_face_transformation;

import android.content.Context;

public final class GlideFaceDetector {

    private GlideFaceDetector() {
    }

    public static void initialize(Context context) {
    }

    public static void releaseDetector() {
    }
}
