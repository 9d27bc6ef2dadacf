// Stand-in for the asymmetric grid library's AGVRecyclerViewAdapter (see AsymmetricItem): the
// app's adapter of grid cells, which also tells each cell's span. Its ViewHolder is
// RecyclerView's, named here so that Kotlin can write AGVRecyclerViewAdapter.ViewHolder.
package com.pritator.asymmetricrecyclerview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AGVRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public abstract AsymmetricItem getItem(int position);

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
