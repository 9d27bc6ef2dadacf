// Stand-in for the asymmetric grid library's AsymmetricRecyclerView (see AsymmetricItem): a
// RecyclerView, laid out with a vertical LinearLayoutManager, whose rows AsymmetricRecyclerViewAdapter
// fills with cells of the requested number of square columns (set before the adapter). Its
// OnScrollListener is RecyclerView's, named here so that Kotlin can write
// AsymmetricRecyclerView.OnScrollListener.
package com.pritator.asymmetricrecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class AsymmetricRecyclerView extends RecyclerView {

    private int requestedColumnCount = 2;

    public AsymmetricRecyclerView(Context context) {
        super(context);
    }

    public AsymmetricRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getRequestedColumnCount() {
        return requestedColumnCount;
    }

    public void setRequestedColumnCount(int requestedColumnCount) {
        this.requestedColumnCount = requestedColumnCount;
    }

    public abstract static class OnScrollListener extends RecyclerView.OnScrollListener {
    }
}
