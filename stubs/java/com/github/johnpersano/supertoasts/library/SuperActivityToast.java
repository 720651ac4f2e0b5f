// Stand-in for SuperToasts (com.github.johnpersano.supertoasts.library), which is not served on
// Maven Central: only the members this app calls.
package com.github.johnpersano.supertoasts.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A notice bar laid over the bottom of an activity's content view: a text, plus a button
 * (TYPE_BUTTON) or a progress indicator (TYPE_PROGRESS_CIRCLE, TYPE_PROGRESS_BAR). It goes away
 * after its duration, on dismiss(), on a button tap, or when the next notice of the same activity
 * is shown.
 */
public class SuperActivityToast {
    public interface OnButtonClickListener {
        void onClick(View view, int token);
    }

    private static final List<SuperActivityToast> showing = new ArrayList<SuperActivityToast>();

    private final Activity activity;
    private final Style style;
    private final LinearLayout layout;
    private final TextView textView;
    private Button button;
    private ProgressBar progressBar;

    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private SuperActivityToast(Activity activity, Style style, int type) {
        this.activity = activity;
        this.style = style;
        int pad = dp(12);
        layout = new LinearLayout(activity);
        layout.setOrientation(type == Style.TYPE_PROGRESS_BAR ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        if (type == Style.TYPE_PROGRESS_CIRCLE) {
            progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
            layout.addView(progressBar);
        }
        textView = new TextView(activity);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(pad, 0, pad, 0);
        if (type == Style.TYPE_PROGRESS_BAR) {
            layout.addView(textView);
            progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(true);
            layout.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else
            layout.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (type == Style.TYPE_BUTTON) {
            button = new Button(activity);
            button.setTextColor(Color.WHITE);
            button.setBackgroundColor(Color.TRANSPARENT);
            layout.addView(button);
        }
    }

    /** context must be the Activity whose content view shows the notice. */
    public static SuperActivityToast create(Context context, Style style, int type) {
        return new SuperActivityToast((Activity) context, style, type);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setDuration(int duration) {
        style.duration = duration;
    }

    public void setColor(int color) {
        style.color = color;
    }

    public void setFrame(int frame) {
        style.frame = frame;
    }

    public void setAnimations(int animations) {
        style.animations = animations;
    }

    public void setButtonText(String text) {
        if (button != null)
            button.setText(text);
    }

    public void setButtonIconResource(int resId) {
        if (button != null)
            button.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public void setProgressBarColor(int color) {
        if (progressBar != null)
            progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** A tap on the button calls listener with token and dismisses the notice. */
    public void setOnButtonClickListener(String tag, final int token, final OnButtonClickListener listener) {
        if (button == null)
            return;
        button.setTag(tag);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(view, token);
                dismiss();
            }
        });
    }

    public void show() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (SuperActivityToast other : new ArrayList<SuperActivityToast>(showing))
            if (other.activity == activity)
                other.dismiss();
        boolean kitkat = style.frame == Style.FRAME_KITKAT;
        GradientDrawable background = new GradientDrawable();
        background.setColor(style.color);
        background.setCornerRadius(kitkat ? 0 : dp(4));
        layout.setBackground(background);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(kitkat ? ViewGroup.LayoutParams.MATCH_PARENT
                : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        if (!kitkat)
            params.setMargins(dp(16), dp(16), dp(16), dp(24));
        content.addView(layout, params);
        showing.add(this);
        if (style.animations == Style.ANIMATIONS_FLY)
            layout.setTranslationX(-activity.getResources().getDisplayMetrics().widthPixels);
        else if (style.animations == Style.ANIMATIONS_SCALE || style.animations == Style.ANIMATIONS_POP) {
            float from = style.animations == Style.ANIMATIONS_POP ? 0f : 0.9f;
            layout.setScaleX(from);
            layout.setScaleY(from);
            layout.setAlpha(0f);
        }
        layout.animate().translationX(0f).scaleX(1f).scaleY(1f).alpha(1f).setDuration(250).start();
        layout.postDelayed(hide, style.duration);
    }

    /**
     * Removes the notice from its parent straight away, with no exit animation, unlike
     * SuperToasts, which plays a hide animation before taking the view away.
     */
    public void dismiss() {
        layout.removeCallbacks(hide);
        showing.remove(this);
        ViewGroup parent = (ViewGroup) layout.getParent();
        if (parent != null)
            parent.removeView(layout);
    }

    /** Saves the texts of the notices on screen under "SuperActivityToasts". */
    public static void onSaveState(Bundle bundle) {
        ArrayList<String> texts = new ArrayList<String>();
        for (SuperActivityToast toast : showing)
            texts.add(toast.textView.getText().toString());
        bundle.putStringArrayList("SuperActivityToasts", texts);
    }

    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
}
