/*
 * Inflates a layout with an image and three labels into this frame, and keeps its own enabled,
 * selected and activated flags. Each setter updates one flag and then calls setTextLabels to
 * choose which labels show and what they say. When not activated, every label is hidden. When
 * enabled, labels 1 and 2 show start or stop text, depending on selection. When disabled, label 3
 * alone shows a status line. The getters return the stored flags, and isPending reports the state
 * that is disabled but selected.
 */
package com.draratix.control.controller.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratix.control.R;

public class CustomRecordButton extends FrameLayout {
    private ImageView button;
    private TextView label1, label2, label3;
    /**
     * Starts false, so until setEnabled(true) is called the labels show the disabled, not-selected
     * state, with label3 set to stream_btn_stopping.
     */
    private boolean mEnabled;
    private boolean mSelected;
    private boolean mActivated = true;

    public CustomRecordButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    public CustomRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomRecordButton(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.custom_record_layout, this);

        button = findViewById(R.id.record_image);
        label1 = findViewById(R.id.label1);
        label2 = findViewById(R.id.label2);
        label3 = findViewById(R.id.label3);

        // Must run after the findViewById calls because it dereferences all three labels.
        setTextLabels();
    }

    private void setTextLabels() {
        // Activation is checked first, so a deactivated button hides every label whatever the
        // other two flags are.
        if (!mActivated) {
            label1.setVisibility(GONE);
            label2.setVisibility(GONE);
            label3.setVisibility(GONE);
        } else if(mEnabled){
            if (mSelected) {
                label1.setVisibility(VISIBLE);
                label2.setVisibility(VISIBLE);
                label3.setVisibility(GONE);
                label1.setText(R.string.stream_btn_label1_stop);
                label2.setText(R.string.stream_btn_label2);
            } else {
                label1.setVisibility(VISIBLE);
                label2.setVisibility(VISIBLE);
                label3.setVisibility(GONE);
                label1.setText(R.string.stream_btn_label1_start);
                label2.setText(R.string.stream_btn_label2);
            }
        } else{

            if (mSelected) {
                label1.setVisibility(GONE);
                label2.setVisibility(GONE);
                label3.setVisibility(VISIBLE);
                label3.setText(R.string.stream_btn_connecting);
            }
            else{
                //Disabled and not selected: the stream is stopping
                label1.setVisibility(GONE);
                label2.setVisibility(GONE);
                label3.setVisibility(VISIBLE);
                label3.setText(R.string.stream_btn_stopping);
            }

        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        button.setEnabled(enabled);
        // Clicks on the frame are turned off while disabled, and the inner image gets the same
        // enabled state so its drawable matches.
        setClickable(enabled);
        mEnabled = enabled;
        setTextLabels();
    }

    @Override
    public void setSelected(boolean selected) {
        // super.setSelected is not called, so the frame's own selected state is left as is.
        // isSelected is overridden to return mSelected instead.
        button.setSelected(selected);
        mSelected = selected;
        setTextLabels();
    }

    @Override
    public void setActivated(boolean activated) {
        mActivated = activated;
        button.setActivated(activated);
        setTextLabels();
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public boolean isActivated() {
        return mActivated;
    }

    /**
     * True only when the button is disabled and selected, the same branch that shows
     * stream_btn_connecting.
     */
    public boolean isPending() {
        return !mEnabled && mSelected;
    }
}
