/*
 * Stand-in for the photo editor's brush drawing view, which is not served here: the app names it only in
 * BrushViewChangeListener, and nothing draws with it.
 */
package com.pritator.imageeditor.photoeditor;

import android.content.Context;
import android.view.View;

public class BrushDrawingView extends View {
    public BrushDrawingView(Context context) {
        super(context);
    }
}
