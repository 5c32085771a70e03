/*
 * Declares the NDEF side of a chip: editing a list of records, writing it to the tag, and reading
 * the tag's NDEF size, format, writability and cached message.
 */
package com.welsaza.library.nfc.tech.chip.protocol;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.io.IOException;

/**
 * The NDEF records of a chip's tag.
 */
public interface NDEFHandler
{
    void addRecords(NdefRecord records);

    void removeRecords(int index);

    boolean writeNDEFRecords() throws IOException, FormatException;

    int getNDEFSize();

    String getNDEFFormat();

    Boolean isNDEFWritable();

    NdefMessage getCachedNdefMessage();
}
