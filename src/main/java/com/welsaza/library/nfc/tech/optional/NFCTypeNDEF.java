package com.welsaza.library.nfc.tech.optional;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Build;

import com.welsaza.library.nfc.Nfc;
import com.welsaza.library.utils.Preconditions;
import com.welsaza.library.utils.SICLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 *  You can store information on a tag with or without NDEF format.<br/>
 *  这个类用来处理存储带NDEF格式的标签.<br/>
 *  - You need to check NDEF format first.<br/>
 *  - 当检测到标签时，你应该先检查NDEF格式.<br/>
 */
public class NFCTypeNDEF extends Nfc {

    /**
     * List of records<br/>
     */
    private NdefRecord[] records = new NdefRecord[0]; 

    /**
     *  Number of records<br/>
     */
    private int recordCount = 0; 

    /**
     * Maximum NDEF message size of the tag<br/>
     */
    private int mMaxSize;

    /**
     * The NDEF type of this tag<br/>
     * 标记类型
     */
    private String mType;

    /**
     * true if the tag can be written<br/>
     */
    private boolean mWritable;

    public NFCTypeNDEF(Activity context){
        super(context);
    }

    /**
     * Check if a tag support NDEF format<br/>
     * 检测NDEF格式<br/>
     */
    @Override
    public boolean onNewIntent(Activity context,Intent intent) {
        super.onNewIntent(context, intent);
        return checkNDEFFormatable();
    }
    
    public NFCTypeNDEF(Context context){
        super(context);
    }

    /**
     * Check if a tag support NDEF format<br/>
     * 检测NDEF格式<br/>
     */
    public boolean checkNDEFFormatable(){
        if((getRFTechnology() & TAG_NDEF) == TAG_NDEF || (getRFTechnology() & TAG_NDEF_FORMATABLE) == TAG_NDEF_FORMATABLE){
            if(mNdef!=null){
                mType = mNdef.getType();
                mMaxSize = mNdef.getMaxSize();
                mWritable = mNdef.isWritable();
            }
        } else{
            // Not support
            return false;
        }

        return true;
    }

    /**
     * Builds an NDEF text Record with the language code "en".
     *
     * @param text is the String you want to write into the Tag.
     */
    public static NdefRecord createTextRecord(String text) throws UnsupportedEncodingException {
        // Payload layout is status byte, language code, then text. For "hi" that is 5 bytes: 2,
        // 'e', 'n', 'h', 'i'.
        byte[] textBytes = text.getBytes();
        String langtemp ="en";   //"en" for english etc.
        byte[] langBytes = langtemp.getBytes("US-ASCII");

        int langLength =  langBytes.length;
        int textLength = textBytes.length;
        byte[] payload = new byte[1 + langLength + textLength];

        // set status byte (see NDEF spec for actual bits)
        payload[0] = (byte) langLength;

        // copy langbytes and textbytes into payload
        System.arraycopy(langBytes, 0, payload, 1,              langLength);
        System.arraycopy(textBytes, 0, payload, 1 + langLength, textLength);

        NdefRecord recordText = new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
                NdefRecord.RTD_TEXT,  new byte[0], payload);

        return recordText;
    }
    
    /**
     * Builds an NDEF Record containing a byte array.
     *
     * @param data is the byte array you want to write into the Tag.
     */
    public static NdefRecord createDataRecord(byte[] data) throws FormatException {
		return new NdefRecord(data);
    }

    /**
     * Builds an NDEF Record containing a package name.
     *
     * @param packageName is the package name you want to write into the Tag.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static NdefRecord createAppRecord(String packageName) {

        return NdefRecord.createApplicationRecord(packageName);

    }

    /**
     * Builds an NDEF Record containing a Uri string.
     *
     * @param strUri is the url you want to write into the Tag.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static NdefRecord createURIRecord(String strUri) {
    	
    	return NdefRecord.createUri(strUri);

    }

    /**
     * Append a record<br/>
     * 添加记录
     */
    public void addRecords(NdefRecord records){
        // Each append copies into an array exactly one longer, so records.length always equals
        // recordCount and insertion order is kept.
        NdefRecord tmpRecords[] = new NdefRecord[recordCount];
        System.arraycopy(this.records, 0, tmpRecords, 0, recordCount);
        this.records = new NdefRecord[recordCount+1];
        System.arraycopy(tmpRecords, 0, this.records, 0, recordCount);
        this.records[recordCount] = records;
        recordCount+=1;
    }

    public void removeRecords(int position){

        try{
            // Any exception here or in the copies is logged and swallowed. The list stays
            // unchanged because records is only replaced at the end.
            Preconditions.checkElementIndex(position,recordCount);
            // The list is split around position, then rejoined. With 3 records and position 1,
            // entries 0 and 2 are kept.
            NdefRecord tmpRecordsBefore[] = new NdefRecord[position];
            NdefRecord tmpRecordsAfter[] = new NdefRecord[recordCount-(1+position)];

            if(position>0) System.arraycopy(this.records, 0       , tmpRecordsBefore, 0 ,position);
            if((recordCount-(1+position))>0) System.arraycopy(this.records, 1+position, tmpRecordsAfter, 0,recordCount-(1+position));

            this.records = new NdefRecord[recordCount-1];
            if(position>0) System.arraycopy(tmpRecordsBefore, 0, this.records, 0                     ,position);
            if((recordCount-(1+position))>0) System.arraycopy(tmpRecordsAfter, 0, this.records, position      ,recordCount-(1+position));

            recordCount-=1;

        } catch (Exception e){
        	SICLog.e("NFCTypeNDEF$removeRecords",e.getMessage());
        }

    }

    public void clearRecords(){
        recordCount = 0;
        this.records = new NdefRecord[recordCount];
    }
    
    /**
     * Write the records we set to the tag<br/>
     * 将记录写入标签中保存.
     */
    public boolean writeNDEF() throws IOException, FormatException {

        try {
            // Every failure below, including the rethrown format error, leaves as a bare
            // IOException. The logged text is the only record of the cause.
            NdefMessage message = new NdefMessage(records);
            if(mNdef!=null){
                // Closing first makes isConnected false, so connect always opens a fresh
                // connection.
                mNdef.close();

                if (!mNdef.isConnected()) {
                    mNdef.connect();
                }

                // This uses the value cached by checkNDEFFormatable. If that was never called it
                // is false and nothing is written.
                if (!mWritable) {
                	SICLog.i("NFCTypeNDEF", "Read-only tag.");
                    mNdef.close();
                    return false;
                }

                // Size is checked against a live getMaxSize, not the cached mMaxSize.
                int size = message.toByteArray().length;
                if (mNdef.getMaxSize() < size) {
                	SICLog.i("NFCTypeNDEF", "Tag doesn't have enough free space.");
                    mNdef.close();
                    return false;
                }

                mNdef.writeNdefMessage(message);

                SICLog.i("NFCTypeNDEF", "Tag written successfully.");
                mNdef.close();
                return true;

            }else if(mFormatable != null){
                try {
                    mFormatable.connect();
                    mFormatable.format(message);
                    SICLog.i("NFCTypeNDEF", "Tag written successfully!");
                    mFormatable.close();      
                    return true;
                } catch (IOException e) {
                    SICLog.e("NFCTypeNDEF", "Unable to format tag to NDEF.");
                    mFormatable.close();
                    throw new IOException();
                }
            }else{
            	SICLog.i("NFCTypeNDEF", "Tag doesn't appear to support NDEF format.");
                return false;
            }

        } catch (Exception e) {
        	SICLog.e("NFCTypeNDEF", "Failed to write tag" + e.toString());
            if (mNdef != null) mNdef.close();
            throw new IOException();
        }

    }

    /**
     * Q: How to obtain the maximum payload size of an NFC tag?<br/>
     * A: You can use the {@link android.nfc.tech.Ndef#getMaxSize()} to query some tag technology classes for the maximum size of the NDEF data supported by the tag.
     * To perform the query, you must first obtain a {@link android.nfc.tech.Ndef} instance for the discovered Tag,
     * then call the {@link android.nfc.tech.Ndef#connect()} method to establish a connection with the tag.
     * Once connected, you can call {@link android.nfc.tech.Ndef#getMaxSize()} to retrieve the maximum buffer size available to store an NDEF message on the tag.
     * After querying the maximum size, you should call the {@link android.nfc.tech.Ndef#close()} method to close our connection to the tag.
     * {@code
     * 		Ndef ndef_tag = Ndef.get(tag);
     * 		ndef_tag.connect();
     * 		int max_size = ndef_tag.getMaxSize();
     * }
     * @return the max size of the tag
     */
    public int getMaxSize(){
        // Cached by checkNDEFFormatable; this is 0 until an NDEF tag has been checked.
        return mMaxSize;
    }

    public String getType(){
        return mType;
    }
    
    /**
     * Cached value, boxed; false until an NDEF tag has been checked.
     */
    public Boolean isWritable() {
        return mWritable;
    }
    
    /**
     * Get Cached Ndef Message<br/>
     * 读取缓存的Ndef数据，但不连接.<br/>
     *
     */
    public NdefMessage getCachedNdefMessage(){
        // Null unless the discovered tag is an NDEF tag.
        return mNdef == null ? null : mNdef.getCachedNdefMessage();
    }
    
}
