/*
 * Drives an NFC-A tag that may also carry NDEF data. It reuses the NFCTypeA transceive and
 * response-flag machinery, and it forwards NDEF reads and writes to an NFCTypeNDEF instance.
 * onNewIntent should run first, so the base class resets the response flag and reports whether the
 * tag supports NFC-A. The write helpers then fill mNdef's record list and write it in one step.
 * Raw EEPROM writes go through commandsTransceive, whose flag state decides whether later calls
 * still reach the tag.
 */
package com.welsaza.library.nfc.tech.chip.sictag;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Build;

import com.welsaza.library.nfc.tech.chip.protocol.MFCLCommand;
import com.welsaza.library.nfc.tech.chip.protocol.NDEFHandler;
import com.welsaza.library.nfc.tech.mandatory.NFCTypeA;
import com.welsaza.library.nfc.tech.optional.NFCTypeNDEF;
import com.welsaza.library.utils.SICLog;

import java.io.IOException;

public class SIC43xx extends NFCTypeA implements NDEFHandler
{
    /**
     * Built in each constructor from the same Activity or Context that is passed to the base
     * class.
     */
    protected NFCTypeNDEF mNdef;

    public SIC43xx(Activity activity)
    {
        super(activity);
        mNdef = new NFCTypeNDEF(activity);
    }

    public SIC43xx(Context context)
    {
        super(context);
        mNdef = new NFCTypeNDEF(context);
    }

    @Override
    public boolean onNewIntent(Activity activity, Intent intent)
    {
        // The base call resets mResponseFlags to the empty flag 0x7C; the NDEF check only adds a
        // log line and never changes the result.
        if(super.onNewIntent(activity, intent))
        {
            if(mNdef.checkNDEFFormatable())
            {
                SICLog.i("onNewIntent", "NDEF Active");
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public byte[] autoTransceive(byte[] tx)
    {
        byte[] rx = super.autoTransceive(tx);
        // A transceiver failure (0x7E) is folded into the tag-lost flag (0x7D), so callers reading
        // getResponseFlags see one lost state for this chip.
        if(mResponseFlags == 0x7E)
        {
            mResponseFlags = 0x7D;
        }

        return rx;
    }

    @Override
    public boolean isSendCompleted()
    {
        // Unlike the base class, a NAK (0x0F) still counts as completed; only the flags 0x7D and
        // 0x7E make this false.
        return mResponseFlags != 0x7D && isTagAlive();
    }

    /** Sends three empty frames to the tag on a background thread. */
    @Override
    public void requestTag()
    {
        // Talks to mNfcA directly rather than through autoTransceive, so it neither waits on the
        // critical-state lock nor updates mResponseFlags; any failure is only logged.
        new Thread(new Runnable()
        {
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            @Override
            public void run()
            {
                try
                {
                    if( ! mNfcA.isConnected())
                    {
                        mNfcA.connect();
                    }
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        mNfcA.setTimeout(100);
                    }
                    mNfcA.transceive(new byte[]{});
                    mNfcA.transceive(new byte[]{});
                    mNfcA.transceive(new byte[]{});
                    mNfcA.close();
                }
                catch(Exception e)
                {
                    SICLog.i("requestTag", "Request Tag");
                }
            }
        }).start();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean writeNDEFDemoApplication()
    {
        boolean result = false;
        try
        {
            // Removes only the record at index 0, whereas writeSICApplication clears the whole
            // list. Below API 16 no MIME record is added, and below API 14 no application record,
            // so the write uses whatever records remain.
            mNdef.removeRecords(0);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                mNdef.addRecords(NdefRecord.createMime("sic:app/whac_a_mole", null));
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                mNdef.addRecords(NdefRecord.createApplicationRecord("com.welsaza.whac_a_mole"));
            }
            result = mNdef.writeNDEF();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean writeSICApplication(String Mime, String packageName)
    {
        boolean result = false;
        try
        {
            // Any exception from the record helpers or from writeNDEF is printed, and the method
            // then returns false.
            mNdef.clearRecords();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                mNdef.addRecords(NdefRecord.createMime(Mime, null));
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                mNdef.addRecords(NdefRecord.createApplicationRecord(packageName));
            }
            result = mNdef.writeNDEF();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    public void cleanNDEF()
    {
        byte[] tempWrite = {0x00, 0x00, 0x00, 0x00, 0x00};
        // Addresses 4 through 0x33 (48 writes) each get a 5-byte buffer whose first byte is the
        // address and whose other bytes are zero. Once a write marks the tag lost,
        // commandsTransceive's alive check skips the remaining writes.
        for(int i = 4; i<=0x33; i++)
        {
            tempWrite[0] = (byte)i;
            commandsTransceive(MFCLCommand.WRITE_EEPROM, tempWrite);
        }
        commandsTransceive(MFCLCommand.WRITE_EEPROM, new byte[]{});
    }

    public void writeOTP()
    {
        commandsTransceive(MFCLCommand.WRITE_EEPROM, new byte[]{});
        commandsTransceive(MFCLCommand.WRITE_EEPROM, new byte[]{});
    }

    /**
     * These NDEFHandler methods forward straight to mNdef, without touching the response flag or
     * the locks.
     */
    @Override
    public void addRecords(NdefRecord records)
    {
        mNdef.addRecords(records);
    }

    @Override
    public void removeRecords(int index)
    {
        mNdef.removeRecords(index);
    }

    @Override
    public boolean writeNDEFRecords() throws IOException, FormatException
    {
        return mNdef.writeNDEF();
    }

    @Override
    public int getNDEFSize()
    {
        return mNdef.getMaxSize();
    }

    @Override
    public String getNDEFFormat()
    {
        return mNdef.getType();
    }

    @Override
    public Boolean isNDEFWritable()
    {
        return mNdef.isWritable();
    }

    @Override
    public NdefMessage getCachedNdefMessage()
    {
        return mNdef.getCachedNdefMessage();
    }
}
