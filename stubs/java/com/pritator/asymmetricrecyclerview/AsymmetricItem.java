// Stand-in for the asymmetric grid library's AsymmetricItem (the served AsymmetricGridView 2.0.1
// has no RecyclerView variant): how many grid columns and rows one item's cell spans.
package com.pritator.asymmetricrecyclerview;

import android.os.Parcelable;

public interface AsymmetricItem extends Parcelable {
    int getColumnSpan();

    int getRowSpan();
}
