/*
 * Callback for a chosen filter, with one overload for photo filters and one for video filter
 * types.
 */
package com.pritator.imageeditor.filters;

import com.pritator.imageeditor.photoeditor.PhotoFilter;
import com.pritator.videoeditor.videorecoder.FilterType;

public interface FilterListener {
    void onFilterSelected(PhotoFilter photoFilter);

    void onFilterSelected(FilterType filterType);
}
