/*
 * Holds two static bitmap helpers. One crops a bitmap to the bounding box of its non-transparent
 * pixels, finding the left, top, right and bottom edges in that order, with each later scan
 * limited by the edges already found. The other copies the current GL framebuffer of a
 * GLSurfaceView into an ARGB_8888 bitmap, flipping the row order and swapping two colour bytes of
 * each pixel. It returns null if the read throws GLException.
 */
package com.pritator.imageeditor.photoeditor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

class BitmapUtil {

    /**
     * Example: a 10x10 bitmap whose only opaque pixels are (3,4) and (6,7) gives smallX 3, smallY
     * 4, largeX 6, largeY 7, so the crop is 4x4. If every pixel is transparent, the bounds keep
     * their full-image defaults.
     */
    static Bitmap removeTransparency(Bitmap bitmap) {
        int imgHeight = bitmap.getHeight();
        int imgWidth = bitmap.getWidth();

        int smallX = 0;
        int largeX = imgWidth - 1;
        int smallY = 0;
        int largeY = imgHeight - 1;

        int i, j;
        // Pixels are row-major, so column x of row y is at x + width * y.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        boolean isEmpty = true;

        // Scans column by column from the left, so the first hit gives the leftmost column holding
        // any non-transparent pixel.
        for (i = 0; i < bitmap.getWidth(); i++) {
            for (j = 0; j < bitmap.getHeight(); j++) {
                if (pixels[i + bitmap.getWidth() * j] != Color.TRANSPARENT) {
                    smallX = i;
                    isEmpty = false;
                    break;
                }
            }
            if (!isEmpty) {
                break;
            }
        }

        isEmpty = true;
        for (i = 0; i < bitmap.getHeight(); i++) {
            // Starting at smallX skips columns already known to be fully transparent.
            for (j = smallX; j < bitmap.getWidth(); j++) {
                if (pixels[j + bitmap.getWidth() * i] != Color.TRANSPARENT) {
                    smallY = i;
                    isEmpty = false;
                    break;
                }
            }
            if (!isEmpty) {
                break;
            }
        }

        isEmpty = true;
        // Scans columns from the right, stopping at smallX and checking rows only down to smallY.
        for (i = bitmap.getWidth() - 1; i >= smallX; i--) {
            for (j = bitmap.getHeight() - 1; j >= smallY; j--) {
                if (pixels[i + bitmap.getWidth() * j] != Color.TRANSPARENT) {
                    largeX = i;
                    isEmpty = false;
                    break;
                }
            }
            if (!isEmpty) {
                break;
            }
        }

        isEmpty = true;
        // Scans rows from the bottom inside the bounds found so far, so the first hit is the
        // lowest non-transparent row.
        for (i = bitmap.getHeight() - 1; i >= smallY; i--) {
            for (j = bitmap.getWidth() - 1; j >= smallX; j--) {
                if (pixels[j + bitmap.getWidth() * i] != Color.TRANSPARENT) {
                    largeY = i;
                    isEmpty = false;
                    break;
                }
            }
            if (!isEmpty) {
                break;
            }
        }
        return Bitmap.createBitmap(bitmap, smallX, smallY, largeX - smallX + 1, largeY - smallY + 1);
    }

    /**
     * Must run where gl's context is current, such as a GLSurfaceView renderer callback. The two
     * w*h int arrays can throw OutOfMemoryError for large views, and that error propagates to the
     * caller.
     */
    static Bitmap createBitmapFromGLSurface(GLSurfaceView view, GL10 gl)
            throws OutOfMemoryError {
        int w = view.getWidth();
        int h = view.getHeight();
        int bitmapBuffer[] = new int[w * h];
        int bitmapSource[] = new int[w * h];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);

        try {
            // GL returns rows starting from the bottom-left corner, so row 0 here is the bottom of
            // the image.
            gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
            // Flip rows vertically and swap the red and blue channels
            for (int i = 0; i < h; i++) {
                int offset1 = i * w;
                // Row i is written to row h-1-i; with h = 100, row 0 becomes row 99.
                int offset2 = (h - i - 1) * w;
                for (int j = 0; j < w; j++) {
                    int texturePixel = bitmapBuffer[offset1 + j];
                    // Swaps the byte in bits 16-23 with the byte in bits 0-7 and keeps the other
                    // two. For example, 0xFF0000FF becomes 0xFFFF0000.
                    int blue = (texturePixel >> 16) & 0xff;
                    int red = (texturePixel << 16) & 0x00ff0000;
                    int pixel = (texturePixel & 0xff00ff00) | red | blue;
                    bitmapSource[offset2 + j] = pixel;
                }
            }
        } catch (GLException e) {
            // Callers must handle a null result when the read fails.
            return null;
        }
        return Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888);
    }
}
