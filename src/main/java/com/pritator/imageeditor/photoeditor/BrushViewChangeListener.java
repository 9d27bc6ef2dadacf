/*
 * Callbacks for brush drawing views being added or removed, and for drawing starting and stopping.
 */
package com.pritator.imageeditor.photoeditor;

interface BrushViewChangeListener {

    void onViewAdd(BrushDrawingView brushDrawingView);

    void onViewRemoved(BrushDrawingView brushDrawingView);

    void onStartDrawing();

    void onStopDrawing();
}
