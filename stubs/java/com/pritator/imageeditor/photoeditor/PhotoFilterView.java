// Stand-in for the photo editor's filter view (its OpenGL renderer is not rebuilt here): a plain
// ImageView that keeps the chosen PhotoFilter without drawing it, and hands back the bitmap it
// shows.
package com.pritator.imageeditor.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoFilterView extends AppCompatImageView {

    private PhotoFilter filterEffect = PhotoFilter.NONE;

    public PhotoFilterView(Context context) {
        super(context);
    }

    public PhotoFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilterEffect(PhotoFilter filterEffect) {
        this.filterEffect = filterEffect;
    }

    public PhotoFilter getFilterEffect() {
        return filterEffect;
    }

    /**
     * The image as shown, or null when there is none.
     */
    public Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        drawable.setBounds(bounds);
        return bitmap;
    }
}
