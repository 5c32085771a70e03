/*
 * Covers the activity's content with a full-screen translucent dialog until an NFC tag is found.
 * show() hides the activity's content view, resets the tap counter and opens the dialog.
 * foundTag() starts the appear animation on the dialog's layout, dismisses the dialog and makes
 * the content visible again. Back finishes the activity, and five or more taps on the text call
 * foundTag() directly.
 */
package com.welsaza.demo.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsaza.library.utils.Tools;
import com.welsaza.whac_a_mole.R;

public class TouchTagDialog {
    private Activity mActivity;
    private Dialog dialog;
    private RelativeLayout layout;
    private TextView tv;
    /**
     * Counts taps on the text view since the last show() or construction.
     */
    private int skip;

    public TouchTagDialog(final Activity activity) {
        mActivity = activity;
        dialog = new Dialog(mActivity,
                android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dem_touch_tag);
        layout = dialog.findViewById(R.id.lay_relative);
        tv = dialog.findViewById(R.id.txt_sub_view);

        skip = 0;
        // Not cancelable, so the key listener below decides what Back does instead of the dialog
        // cancelling itself.
        dialog.setCancelable(false);

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    activity.finish();
                    dialog.dismiss();
                }
                // Returning true for every key code consumes all key events while the dialog is
                // shown, not only Back.
                return true;
            }
        });

        // Tapping the text five times skips the NFC detection.
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                skip++;
                // show() resets the counter. From the fifth tap on, every tap calls foundTag()
                // again.
                if (skip >= 5) {
                    Tools.showToast(mActivity,
                            "Enter to application without NFC detection.");
                    foundTag();
                }
            }
        });
    }

    public void foundTag() {
        if (dialog != null) {
            setAnime(R.anim.appear);
            dialog.dismiss();
            // Undoes the GONE set by show(), so the activity becomes visible once the dialog is
            // gone.
            mActivity.getWindow().getDecorView().findViewById(android.R.id.content).setVisibility(View.VISIBLE);
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void show() {
        skip = 0;
        // Hides the activity's own content so only the translucent dialog is visible behind
        // nothing.
        mActivity.getWindow().getDecorView().findViewById(android.R.id.content)
                .setVisibility(View.GONE);
        // The isShowing() guard keeps a repeated show() from opening the dialog twice; the counter
        // and visibility are still reset.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    protected void setAnime(final int anime) {
        // Posting through runOnUiThread lets callers use this from any thread; on the UI thread
        // the runnable runs at once.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Animation a = AnimationUtils.loadAnimation(mActivity
                        .getApplicationContext(), anime);

                layout.startAnimation(a);
            }
        });
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
