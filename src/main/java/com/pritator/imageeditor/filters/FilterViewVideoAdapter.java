/*
 * Fills a RecyclerView with a fixed list of asset-image and video filter-type pairs, built once in
 * the constructor. Each row shows the decoded asset image and the type's name with underscores
 * turned into spaces. Tapping a row sends that row's FilterType to the listener given at
 * construction. Thumbnails are decoded again on every bind, with no caching.
 */
package com.pritator.imageeditor.filters;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pritator.R;
import com.pritator.videoeditor.videorecoder.FilterType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FilterViewVideoAdapter extends RecyclerView.Adapter<FilterViewVideoAdapter.ViewHolder> {

    /**
     * Row order is the order of this list; only setupVideoFilters adds to it, and nothing in the
     * class removes or reorders entries afterwards.
     */
    private List<Pair<String, FilterType>> mVideoPairList = new ArrayList<>();
    /**
     * Called from every row click without a null check, so it must be non-null by the time a row
     * is tapped.
     */
    private FilterListener mFilterListener;

    public FilterViewVideoAdapter(FilterListener listener) {
        mFilterListener = listener;
        setupVideoFilters();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_filter_view, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Pair data = mVideoPairList.get(position);
        // Decodes the asset on the binding thread each time the row is bound; a failed open gives
        // null, which leaves the image view empty.
        Bitmap bitmap = getBitmapFromAsset(holder.itemView.getContext(), (String) data.first);
        holder.mImageFilterView.setImageBitmap(bitmap);
        // The enum constant name becomes the label, so BILATERAL_BLUR shows as "BILATERAL BLUR".
        holder.mTxtFilterName.setText(((FilterType) data.second).name().replace("_", " "));
    }

    @Override
    public int getItemCount() {
        return mVideoPairList.size();
    }

    /**
     * Returns null when the asset cannot be opened, after printing the stack trace; BitmapFactory
     * also yields null for data it cannot decode.
     */
    private Bitmap getBitmapFromAsset(Context context, String strName) {
        AssetManager assetManager = context.getAssets();
        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * The order here fixes which FilterType each row position sends on click, so reordering
     * entries changes both labels and selections; DEFAULT is row 0.
     */
    private void setupVideoFilters() {
        mVideoPairList.add(new Pair<>("filters/original.jpg", FilterType.DEFAULT));
        mVideoPairList.add(new Pair<>("filters/auto_fix.webp", FilterType.BILATERAL_BLUR));
        mVideoPairList.add(new Pair<>("filters/brightness.webp", FilterType.BOX_BLUR));
        mVideoPairList.add(new Pair<>("filters/contrast.webp", FilterType.BRIGHTNESS));
        mVideoPairList.add(new Pair<>("filters/documentary.webp", FilterType.CONTRAST));
        mVideoPairList.add(new Pair<>("filters/dual_tone.webp", FilterType.EXPOSURE));
        mVideoPairList.add(new Pair<>("filters/fish_eye.webp", FilterType.FILTER_GROUP_SAMPLE));
        mVideoPairList.add(new Pair<>("filters/grain.webp", FilterType.GAMMA));
        mVideoPairList.add(new Pair<>("filters/gray_scale.webp", FilterType.GAUSSIAN_FILTER));
        mVideoPairList.add(new Pair<>("filters/lomish.webp", FilterType.GRAY_SCALE));
        mVideoPairList.add(new Pair<>("filters/negative.webp", FilterType.HAZE));
        mVideoPairList.add(new Pair<>("filters/posterize.webp", FilterType.HIGHLIGHT_SHADOW));
        mVideoPairList.add(new Pair<>("filters/saturate.webp", FilterType.HUE));
        mVideoPairList.add(new Pair<>("filters/sepia.webp", FilterType.INVERT));
        mVideoPairList.add(new Pair<>("filters/sharpen.webp", FilterType.LOOK_UP_TABLE_SAMPLE));
        mVideoPairList.add(new Pair<>("filters/temprature.webp", FilterType.LUMINANCE));
        mVideoPairList.add(new Pair<>("filters/tint.webp", FilterType.MONOCHROME));
        mVideoPairList.add(new Pair<>("filters/vignette.webp", FilterType.POSTERIZE));
        mVideoPairList.add(new Pair<>("filters/cross_process.webp", FilterType.RGB));
        mVideoPairList.add(new Pair<>("filters/b_n_w.webp", FilterType.SATURATION));
        mVideoPairList.add(new Pair<>("filters/flip_horizental.webp", FilterType.SEPIA));
        mVideoPairList.add(new Pair<>("filters/flip_vertical.webp", FilterType.SHARP));
        mVideoPairList.add(new Pair<>("filters/rotate.webp", FilterType.SOLARIZE));
        mVideoPairList.add(new Pair<>("filters/rotate.webp", FilterType.VIBRANCE));
        mVideoPairList.add(new Pair<>("filters/rotate.webp", FilterType.VIGNETTE));
        mVideoPairList.add(new Pair<>("filters/rotate.webp", FilterType.WEAK_PIXEL));
    }

    /**
     * Not static, so the click handler can reach the outer adapter's list and listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageFilterView;
        TextView mTxtFilterName;

        ViewHolder(View itemView) {
            super(itemView);
            mImageFilterView = itemView.findViewById(R.id.imgFilterView);
            mTxtFilterName = itemView.findViewById(R.id.txtFilterName);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the row's current layout position as an index into the list; this
                    // matches the adapter index because the list never changes after construction.
                    mFilterListener.onFilterSelected(
                            mVideoPairList.get(getLayoutPosition()).second);
                }
            });
        }
    }
}
