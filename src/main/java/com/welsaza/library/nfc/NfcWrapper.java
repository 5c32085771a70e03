package com.welsaza.library.nfc;

import android.content.Context;
import android.nfc.NfcAdapter;

/**
 * Gives Nfc the device's NfcAdapter; null where the device has no NFC.
 */
public class NfcWrapper {

    private static final NfcWrapper INSTANCE = new NfcWrapper();

    public static NfcWrapper getInstance() {
        return INSTANCE;
    }

    public NfcAdapter getAdapter(Context context) {
        return NfcAdapter.getDefaultAdapter(context);
    }
}
