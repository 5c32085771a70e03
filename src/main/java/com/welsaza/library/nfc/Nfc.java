/*
 * Wraps an NfcAdapter for one activity: the constructor gets the adapter through NfcWrapper and
 * opens the system settings if NFC is off. onResume() turns on foreground dispatch so tag intents
 * come to the activity, and onPause() turns it off. onCreate() and onNewIntent() pass an intent to
 * a TagHandlerThread, which reads the Tag and stores its technologies as a bit mask plus
 * per-technology handles in static fields. It then either sets exchange mode or calls disable(),
 * while the calling thread spins on the volatile mode field until either happens. The query
 * methods then read the last tag.
 */
package com.welsaza.library.nfc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcBarcode;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.provider.Settings;

import com.welsaza.library.utils.SICLog;
import com.welsaza.library.utils.Tools;

public class Nfc {

    /**
     * One bit per technology, OR-ed into mRFTechnology; a tag listing NfcA and MifareClassic gives
     * 0x0020 | 0x0002 = 0x0022.
     */
    protected final static int TAG_UNKNOWN = 0x0000;
    protected final static int TAG_ISO_DEP = 0x0001;
    protected final static int TAG_MIFARE_CLASSIC = 0x0002;
    protected final static int TAG_MIFARE_ULTRALIGHT = 0x0004;
    protected final static int TAG_NDEF = 0x0008;
    protected final static int TAG_NDEF_FORMATABLE = 0x0010;
    protected final static int TAG_NFC_A = 0x0020;
    protected final static int TAG_NFC_B = 0x0040;
    protected final static int TAG_NFC_BARCODE = 0x0080;
    protected final static int TAG_NFC_F = 0x0100;
    protected final static int TAG_NFC_V = 0x0200;

    /**
     * Ordered so disable() can test "resuming or resumed" with a single >= STATE_RESUMING
     * comparison.
     */
    final private static int STATE_PAUSED = 0;
    final private static int STATE_PAUSING = 1;
    final private static int STATE_RESUMING = 2;
    final private static int STATE_RESUMED = 3;

    /**
     * TAG_FINDING while a handler thread is reading an intent, EXCHANGE after a tag was stored,
     * PASSTHROUGH after disable().
     */
    private static final int MODE_PASSTHROUGH = 0;
    private static final int MODE_TAG_FINDING = 1;
    private static final int MODE_EXCHANGE = 2;
    /**
     * Static, so the mask describes the last tag handled by any instance, not just this one.
     */
    private static int mRFTechnology = 0;
    private final IntentFilter mIntentFilters[];
    private final String[][] mTechLists;
    private int mState = STATE_PAUSED;
    private Tag mTag;
    private NfcAdapter mNfcAdapter;
    /**
     * Volatile so the spin loops in onNewIntent() and isNfcTag() see the handler thread's write
     * and stop.
     */
    private volatile int mInterfaceMode = MODE_PASSTHROUGH;
    private Activity mActivity;
    private Context mContext;
    /**
     * Static handles shared by all instances; each is replaced only when a later tag lists the
     * same technology.
     */
    protected static IsoDep mIsoDep;
    protected static MifareClassic mMifareClassic;
    protected static MifareUltralight mMifareUltralight;
    protected static Ndef mNdef;
    protected static NdefFormatable mFormatable;
    protected static NfcA mNfcA;
    protected static NfcB mNfcB;
    protected static NfcBarcode mNfcBarcode;
    protected static NfcF mNfcF;
    protected static NfcV mNfcV;

    /**
     * Passes the application context to the main constructor, then keeps the activity for
     * disable() and installNfcHandler().
     */
    public Nfc(Activity activity) {
        this(activity.getApplicationContext(), null, null);
        mActivity = activity;
    }

    public Nfc(Context context) {
        this(context, null, null);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public Nfc(Context context, IntentFilter[] filters, String[][] techLists) {
        mContext = context;
        mIntentFilters = filters;
        mTechLists = techLists;

        // Without a wrapper instance the adapter stays null and every adapter-guarded call below
        // is skipped.
        if (NfcWrapper.getInstance() != null) {
            setNfcAdapter(NfcWrapper.getInstance().getAdapter(mContext));
        }

        if (getNfcAdapter() == null) {
            SICLog.i("NFC$", "Nfc implementation not available.");
        } else if (!getNfcAdapter().isEnabled()) {
            // Adapter present but switched off: asks the user to enable it in settings.
            Tools.showToast(mContext, "Please activate NFC and press Back to return to the application!");
            // Settings.ACTION_NFC_SETTINGS only exists from Jelly Bean, so older devices get the
            // wireless settings screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                // FLAG_ACTIVITY_NEW_TASK is needed because mContext may be an application context,
                // not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else {
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }
    }

    public boolean onCreate(Activity activity) {
        // Handles the launching intent; the normal launch intent carries no tag, so the handler
        // thread takes the disable() branch.
        return onNewIntent(activity, activity.getIntent());
    }

    public void onResume(Activity activity) {
        this.mActivity = activity;
        // Set before installing the handler so a disable() created during this call reads
        // "resuming" and still disables dispatch.
        mState = STATE_RESUMING;
        if (getNfcAdapter() != null) {
            synchronized (this) {
                installNfcHandler();
            }
        }
        mState = STATE_RESUMED;
    }

    public void onPause(Activity activity) {
        mActivity = activity;
        mState = STATE_PAUSING;
        if (getNfcAdapter() != null) {
            synchronized (this) {
                getNfcAdapter().disableForegroundDispatch(mActivity);
            }
        }
        mState = STATE_PAUSED;
    }

    public boolean onNewIntent(Activity activity, Intent intent) {
        this.mActivity = activity;
        // Set before the thread starts so the loop below cannot see the old mode and return early.
        mInterfaceMode = MODE_TAG_FINDING;
        new TagHandlerThread(intent).start();
        // Busy-wait until the handler thread has processed the intent.
        while (mInterfaceMode == MODE_TAG_FINDING) ;
        // True regardless of whether a tag was found; isNfcTag() tells which.
        return true;
    }

    /**
     * Check if this device is connected with a NFC tag.
     *
     * @return true if NFC Tag is given, false if not.
     */
    public boolean isNfcTag() {
        while (mInterfaceMode == MODE_TAG_FINDING) ;
        // Waits out any running handler thread first, then reports whether it stored a tag.
        return (mTag == null) ? false : true;
    }

    /**
     * Get UID of the RFID Tag.
     *
     * @return The Unique ID of RFID Tag.
     */
    public byte[] getUID() {
        // Needs a stored tag: with mTag null, as after an intent without a tag, this throws
        // NullPointerException. getTechList() has the same precondition.
        return mTag.getId();
    }

    /**
     * Get the technologies supported by the tag.
     *
     * @return Return list of technology names of the tag.
     */
    public String[] getTechList() {
        return mTag.getTechList();
    }

    /**
     * Get the script of tag technology.
     *
     * @return technology script.
     */
    public String getRFTechnologyScript() {
        // Tests bits 0x001 up to 0x800 (0x1000 ends the loop) and returns the text for the lowest
        // set bit. For mask 0x0022, bit 0x1 gives 0 and matches no case, and bit 0x2 matches
        // MIFARE Classic. A mask of 0 falls through to the last return.
        for (int technology = 1; technology < 0xFFF; technology <<= 1) {
            switch (mRFTechnology & technology) {
                case TAG_ISO_DEP:
                    return "Provides access to ISO-DEP (ISO 14443-4) properties and I/O operations on a Tag.";
                case TAG_MIFARE_CLASSIC:
                    return "Provides access to MIFARE Classic properties and I/O operations on a Tag.";
                case TAG_MIFARE_ULTRALIGHT:
                    return "Provides access to MIFARE Ultralight properties and I/O operations on a Tag.";
                case TAG_NDEF:
                    return "Provides access to NDEF content and operations on a Tag.";
                case TAG_NDEF_FORMATABLE:
                    return "Provide access to NDEF format operations on a Tag.";
                case TAG_NFC_A:
                    return "Provides access to NFC-A (ISO 14443-3A) properties and I/O operations on a Tag.";
                case TAG_NFC_B:
                    return "Provides access to NFC-B (ISO 14443-3B) properties and I/O operations on a Tag.";
                case TAG_NFC_BARCODE:
                    return "Provides access to tags containing just a barcode.";
                case TAG_NFC_F:
                    return "Provides access to NFC-F (JIS 6319-4) properties and I/O operations on a Tag.";
                case TAG_NFC_V:
                    return "Provides access to NFC-V (ISO 15693) properties and I/O operations on a Tag.";
            }
        }
        return "Unsupported tag technology.";
    }

    /**
     * @return Return bit mask of the RF technologies of the last tag.
     */
    public int getRFTechnology() {
        return mRFTechnology;
    }

    /**
     * Runs on the handler thread after mTag is set. For each technology name in the tag's list it
     * fetches the matching handle with get(mTag) and sets the bit only if the handle is non-null.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void setRFTechnology() {
        // Cleared so no bits from the previous tag remain, nor the NDEF handles that NFCTypeNDEF
        // chooses between. Other handles from earlier tags stay set until another tag overwrites them.
        mRFTechnology = TAG_UNKNOWN;
        mNdef = null;
        mFormatable = null;
        String[] techList = mTag.getTechList();
        for (String tech : techList) {
            if (tech.equals(IsoDep.class.getName())) {
                mIsoDep = IsoDep.get(mTag);
                if (mIsoDep != null)
                    mRFTechnology |= TAG_ISO_DEP;
            } else if (tech.equals(MifareClassic.class.getName())) {
                mMifareClassic = MifareClassic.get(mTag);
                if (mMifareClassic != null)
                    mRFTechnology |= TAG_MIFARE_CLASSIC;
            } else if (tech.equals(MifareUltralight.class.getName())) {
                mMifareUltralight = MifareUltralight.get(mTag);
                if (mMifareUltralight != null)
                    mRFTechnology |= TAG_MIFARE_ULTRALIGHT;
            } else if (tech.equals(Ndef.class.getName())) {
                mNdef = Ndef.get(mTag);
                if (mNdef != null)
                    mRFTechnology |= TAG_NDEF;
            } else if (tech.equals(NdefFormatable.class.getName())) {
                mFormatable = NdefFormatable.get(mTag);
                if (mFormatable != null)
                    mRFTechnology |= TAG_NDEF_FORMATABLE;
            } else if (tech.equals(NfcA.class.getName())) {
                mNfcA = NfcA.get(mTag);
                if (mNfcA != null)
                    mRFTechnology |= TAG_NFC_A;
            } else if (tech.equals(NfcB.class.getName())) {
                mNfcB = NfcB.get(mTag);
                if (mNfcB != null)
                    mRFTechnology |= TAG_NFC_B;
            } else if (tech.equals(NfcF.class.getName())) {
                mNfcF = NfcF.get(mTag);
                if (mNfcF != null)
                    mRFTechnology |= TAG_NFC_F;
            } else if (tech.equals(NfcV.class.getName())) {
                mNfcV = NfcV.get(mTag);
                if (mNfcV != null)
                    mRFTechnology |= TAG_NFC_V;
            }

            // NfcBarcode exists only from API 17, so it is checked apart from the chain above,
            // behind an SDK check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (tech.equals(NfcBarcode.class.getName())) {
                    mNfcBarcode = NfcBarcode.get(mTag);
                    if (mNfcBarcode != null)
                        mRFTechnology |= TAG_NFC_BARCODE;
                }
            }
        }
    }

    public void disable() {
        // Read now, before the caller is released: posted from onCreate, the runnable runs after
        // onResume, and must not turn off the dispatch that onResume turned on.
        final boolean resuming = mState >= STATE_RESUMING;
        // PASSTHROUGH ends any spin loop waiting on TAG_FINDING before the posted work runs.
        mInterfaceMode = MODE_PASSTHROUGH;
        // disable() is called from the handler thread, so the adapter call is posted to the UI
        // thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    try {
                        // Only disables dispatch if called while resuming or resumed. A missing
                        // adapter throws here and shows the toast instead.
                        if (resuming || getNfcAdapter() == null) {
                            getNfcAdapter().disableForegroundDispatch(mActivity);
                        }
                    } catch (IllegalStateException e) {
                        return;
                    } catch (NullPointerException e) {
                        Tools.showToast(mActivity, "Your phone is not support a NFC Technology.");
                        return;
                    }
                }
            }
        });
    }

    /**
     * Install tag handler to Operating System. Called from onResume().
     */
    private void installNfcHandler() {
        // Let the system deliver NFC Intent.
        Intent intent = new Intent(mActivity, mActivity.getClass());
        // SINGLE_TOP lets a tag intent reach the running activity through onNewIntent instead of
        // starting a new instance when it is on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT replaces the pending intent made by an earlier resume with this one.
        PendingIntent pendingIntent = PendingIntent.getActivity(mActivity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // With the one-argument constructors both filters and tech lists are null, which makes
        // foreground dispatch deliver every discovered tag.
        getNfcAdapter().enableForegroundDispatch(mActivity, pendingIntent, mIntentFilters, mTechLists);
    }

    public NfcAdapter getNfcAdapter() {
        return mNfcAdapter;
    }

    public void setNfcAdapter(NfcAdapter mNfcAdapter) {
        // A null adapter makes onResume(), onPause() and disable() take their no-adapter paths.
        this.mNfcAdapter = mNfcAdapter;
    }

    /**
     * Reads the tag off the calling thread and ends its wait by leaving MODE_TAG_FINDING on both
     * branches.
     */
    private class TagHandlerThread extends Thread {
        final Intent mmIntent;

        TagHandlerThread(Intent intent) {
            mmIntent = intent;
        }

        @Override
        public void run() {
            // Null when the intent does not come from a tag discovery.
            mTag = mmIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            if (mTag != null) {
                setRFTechnology();
                // Set only after setRFTechnology() returns, so a caller released from the wait
                // sees the complete mask and handles.
                mInterfaceMode = MODE_EXCHANGE;
            } else
                disable();
        }
    }


}
