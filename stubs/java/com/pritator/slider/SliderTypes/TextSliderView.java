// The app's additions to the served slider's slide types (com.daimajia.slider:library):
// the walkthrough slide. It shows the image, logo image, line image, title, short description and
// description in the set colours and line visibility, and a Skip control that calls the skip
// listener. The image is loaded by daimajia's bindEventAndShow.
package com.pritator.slider.SliderTypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritator.R;

public class TextSliderView extends BaseSliderView {

    public TextSliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.render_type_walkthrough, null);
        v.setBackgroundColor(mBackgroundColor);
        ((ImageView) v.findViewById(R.id.walkthrough_logo_image)).setImageResource(mLogoImage);
        ImageView line = (ImageView) v.findViewById(R.id.walkthrough_line_image);
        line.setImageResource(mLineImage);
        line.setBackgroundColor(mLineBackgroundColor);
        line.setVisibility(mLineVisibility);
        TextView title = (TextView) v.findViewById(R.id.walkthrough_title);
        title.setText(mTitle);
        title.setTextColor(mTextColor);
        TextView shortDescription = (TextView) v.findViewById(R.id.walkthrough_short_description);
        shortDescription.setText(mShortDescription);
        shortDescription.setTextColor(mTextColor);
        TextView description = (TextView) v.findViewById(R.id.walkthrough_description);
        description.setText(getDescription());
        description.setTextColor(mTextColor);
        TextView skip = (TextView) v.findViewById(R.id.walkthrough_skip);
        skip.setTextColor(mSkipColor);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnSkipClickListener != null) {
                    mOnSkipClickListener.onSkipClick();
                }
            }
        });
        bindEventAndShow(v, (ImageView) v.findViewById(R.id.walkthrough_image));
        return v;
    }
}
