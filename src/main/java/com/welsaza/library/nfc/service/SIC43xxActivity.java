package com.welsaza.library.nfc.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welsaza.library.nfc.tech.chip.sic431x.SIC431x;
import com.welsaza.library.nfc.tech.chip.sictag.SIC43xx;

/**
 * Activity that owns the chip's object: it reads the tag that opened it, keeps foreground dispatch
 * on while it is resumed, and calls onTagDetected() for each tag that the chip's object accepts.
 */
public abstract class SIC43xxActivity extends Activity {

    public enum NFC_IC {
        SIC4310
    }

    protected SIC43xx mNfc;

    protected void onCreate(Bundle savedInstanceState, NFC_IC ic) {
        super.onCreate(savedInstanceState);
        switch (ic) {
            case SIC4310:
                mNfc = new SIC431x(this);
                break;
        }
        mNfc.onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mNfc.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mNfc.onPause(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mNfc.onNewIntent(this, intent)) {
            onTagDetected();
        }
    }

    /**
     * Called on the main thread when a touched tag has been read.
     */
    public abstract void onTagDetected();
}
