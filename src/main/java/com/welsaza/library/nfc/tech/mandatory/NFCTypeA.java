package com.welsaza.library.nfc.tech.mandatory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.TagLostException;

import com.welsaza.library.nfc.Nfc;
import com.welsaza.library.nfc.tech.chip.protocol.CommandsHandler;
import com.welsaza.library.nfc.tech.chip.protocol.MFCLCommand;
import com.welsaza.library.utils.Preconditions;
import com.welsaza.library.utils.SICLog;
import com.welsaza.library.utils.Tools;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class NFCTypeA extends Nfc
{
    protected byte mResponseFlags = 0x7C;

    private int mTimeout = 500;

    private static final AtomicBoolean mCriticalState = new AtomicBoolean();

    private static final AtomicBoolean mLongTermCriticalState = new AtomicBoolean();

    protected static boolean mE2Response;

    private static byte[][] mRawTransmission;

    private static byte[][] mRawReceive;

    public NFCTypeA(Activity activity)
    {
        super(activity);
    }

    public NFCTypeA(Context context)
    {
        super(context);
    }

    @Override
    public boolean onNewIntent(Activity activity, Intent intent)
    {
        mResponseFlags = 0x7C;
        super.onNewIntent(activity, intent);
        return ((getRFTechnology() & TAG_NFC_A) == TAG_NFC_A);
    }

    /**
     * Check if tag is alive.
     * @return the boolean
     */
    public boolean isTagAlive()
    {
        try
        {
            mNfcA.isConnected();
            return mResponseFlags != 0x7E && mResponseFlags != 0x7D;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /** Sends a single 0xB0 frame with a short timeout on a background thread. */
    public void requestTag()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                int timeout = getTimeout();
                setTimeout(100);
                autoTransceive(new byte[]{(byte)0xB0});
                setTimeout(timeout);
            }
        }).start();
    }

    /**
     * Transceive   -   The basic function of the transmit byte array for the use of the original library.
     * @param data the data
     * @return the byte[]
     * @throws IOException the iO exception
     */
    public byte[] transceive(byte[] data) throws IOException
    {
        return mNfcA.transceive(data);
    }

    /**
     * Auto Transceive Enhance   -   One time transmit one byte array with the status of ACK or Exception.
     * @param Tx the tx
     * @return the byte[]
     */
    public byte[] autoTransceive(byte[] Tx)
    {
        while( ! mCriticalState.compareAndSet(false, true))
        {
            /* Wait for last communicate done. The critical state will release. */
        }

        mRawTransmission = new byte[1][];
        mRawTransmission[0] = Tx;

        mRawReceive = new byte[1][];
        mRawReceive[0] = null;

        try
        {
            connect();
            mRawReceive[0] = mNfcA.transceive(mRawTransmission[0]);
        }
        catch(Exception e)
        {
            if(e.getMessage() != null)
            {
                SICLog.e("TypeA$autoTransceive", e.getMessage());
                if (e.getMessage().contains("Transceive failed"))
                {
                    mResponseFlags = 0x7E;
                }
                else
                {
                    mResponseFlags = 0x7D;
                }
            }
            else
            {
                mResponseFlags = 0x7D;
            }
        }

        byte[] Rx = mRawReceive[0];
        mCriticalState.set(false);

        return Rx;
    }

    /**
     * Auto Transceive Enhance   -   One time transmit multiple byte array with the status of ACK or Exception.
     * @param multiTx the multiTx
     * @return the byte[][]
     */
    public byte[][] autoTransceive(byte[]... multiTx)
    {
        while( ! mCriticalState.compareAndSet(false, true))
        {
            /* Wait for last communicate done. The critical state will release. */
        }

        mRawTransmission = multiTx;

        mRawReceive = new byte[multiTx.length][1];

        byte[][] Rx = new byte[multiTx.length][];
        try
        {
            int index = 0;
            connect();
            for (byte[] tx : multiTx)
            {
                Rx[index] = mNfcA.transceive(tx);
                index++;
            }
        }
        catch(Exception e)
        {
            if(e.getMessage() != null)
            {
                SICLog.e("TypeA$autoTransceive", e.getMessage());
                if (e.getMessage().contains("Transceive failed"))
                {
                    mResponseFlags = 0x7E;
                }
                else
                {
                    mResponseFlags = 0x7D;
                }
            }
            else
            {
                mResponseFlags = 0x7D;
            }
        }

        mCriticalState.set(false);

        return Rx;
    }

    /**
     * Connect to the Tag.
     * @throws IOException the iO exception
     * @throws NullPointerException the null pointer exception
     */
    public void connect() throws IOException, NullPointerException
    {
        try
        {
            if( ! mNfcA.isConnected())
            {
                mNfcA.connect();
                mNfcA.setTimeout(mTimeout);
            }
        }
        catch(IOException e)
        {
            throw new IOException();
        }
        catch(NullPointerException e)
        {
            throw new NullPointerException();
        }
    }

    /**
     * Close.
     * @throws IOException the iO exception
     * @throws NullPointerException the null pointer exception
     */
    public void close() throws IOException, NullPointerException
    {
        try
        {
            if(mNfcA.isConnected())
            {
                mNfcA.close();
            }
        }
        catch(IOException e)
        {
            throw new IOException();
        }
        catch(NullPointerException e)
        {
            throw new NullPointerException();
        }
    }

    /**
     * Commands transmit and receive   -   One time transmit byte array with the status of ACK or Exception.
     * @param command the command
     * @param data the data
     * @return the byte[]
     */
    public byte[] commandsTransceive(CommandsHandler command, byte[] data)
    {
        while( ! mLongTermCriticalState.compareAndSet(false, true))
        {
            /* Wait for last communicate done. The critical state will release. */
        }
        byte[] Tx = command.getBuffer(data);
        byte[] Rx = null;

        if( ! isTagAlive())
        {
            SICLog.e("TypeA$commandsTransceive", "Block data transmission");
        }
        else if(Tx == null)
        {
            SICLog.i("TypeA$commandsTransceive", "Please check data input.");
        }
        else
        {
            cleanFlags();
            mE2Response = false;
            SICLog.i("TypeA$commandsTransceive", "Buffer (" + Tx.length + ") : " + Tools.parseByteArrayToHexString(Tx));
            try
            {
                if(command.equals(MFCLCommand.COMPATIBILITY_WRITE_EEPROM))
                {
                    mE2Response = true;

                    byte[] Tx1 = MFCLCommand.COMPATIBILITY_WRITE_EEPROM_ADDRESS.getBuffer(data);

                    // Shifted on a copy, so the caller's array stays as it was given.
                    data = data.clone();
                    System.arraycopy(data, 1, data, 0, data.length - 1);

                    byte[] Tx2 = MFCLCommand.COMPATIBILITY_WRITE_EEPROM_DATA.getBuffer(data);

                    Rx = autoTransceive(Tx1, Tx2)[1];
                }
                else if(command.equals(MFCLCommand.WRITE_EEPROM))
                {
                    mE2Response = true;
                    Rx = autoTransceive(Tx);
                }
                else if(command.equals(MFCLCommand.READ_EEPROM))
                {
                    mE2Response = true;
                    Rx = autoTransceive(Tx);
                }
                else
                {
                    Rx = autoTransceive(Tx);
                }
                checkDataReceived(Rx);
            }
            catch(Exception e)
            {
                mResponseFlags = 0x7D;
                SICLog.e("TypeA$commandsTransceive", "NFC communicate exception.");
            }
        }
        mLongTermCriticalState.set(false);
        return Rx;
    }

    /**
     * Commands transmit and receive - One time transmit multiple byte array with the status of ACK or Exception.
     * @param command the command
     * @param multiData the multiData
     * @return the byte[][]
     */
    public byte[][] commandsTransceive(CommandsHandler command, byte[]... multiData)
    {
        byte[][] Rx = null;
        byte[][] Tx = new byte[multiData.length][];
        while( ! mLongTermCriticalState.compareAndSet(false, true))
        {
            /* Wait for last communicate done. The critical state will release. */
        }
        if( ! isTagAlive())
        {
            SICLog.e("TypeA$commandsTransceive", "Block data transmission");
            mLongTermCriticalState.set(false);
        }
        else if(Tx.length == 0)
        {
            SICLog.i("TypeA$commandsTransceive", "Please check data input.");
            mLongTermCriticalState.set(false);
        }
        else
        {
            int step = 0;
            for(byte[] data : multiData)
            {
                Tx[step] = command.getBuffer(data);
                SICLog.i("TypeA$commandsTransceive", "Buffer (" + Tx.length + ") : " + Tools.parseByteArrayToHexString(Tx[step]));
                step++;
            }

            /* Reset receive state. */
            cleanFlags();
            mE2Response = false;
            try
            {
                if(command.equals(MFCLCommand.COMPATIBILITY_WRITE_EEPROM))
                {
                    mE2Response = true;

                    Rx = autoTransceive(MFCLCommand.COMPATIBILITY_WRITE_EEPROM_ADDRESS.getBuffer(multiData[0]),
                                        MFCLCommand.COMPATIBILITY_WRITE_EEPROM_DATA.getBuffer(multiData[1]));
                }
                else if(command.equals(MFCLCommand.WRITE_EEPROM))
                {
                    mE2Response = true;
                    Rx = autoTransceive(Tx);
                }
                else if(command.equals(MFCLCommand.READ_EEPROM))
                {
                    mE2Response = true;
                    Rx = autoTransceive(Tx);
                }
                else
                {
                    Rx = autoTransceive(Tx);
                }
                checkDataReceived(Rx);
            }
            catch(Exception e)
            {
                mResponseFlags = 0x7D;
                SICLog.e("TypeA$commandsTransceive", "NFC communicate exception.");
            }
            mLongTermCriticalState.set(false);
        }
        return Rx;
    }

    /**
     * Commands transceive with warning.
     * @param command the command
     * @param data the data
     * @return the byte[]
     * @throws TagLostException the tag lost exception
     */
    public byte[] commandsTransceiveWithException(CommandsHandler command, byte[] data) throws TagLostException
    {
        byte[] Rx = commandsTransceive(command, data);
        if( ! isSendCompleted())
        {
            throw new TagLostException();
        }
        return Rx;
    }

    /**
     * Commands transceive with warning.
     * @param command the command
     * @param multiData the multiData
     * @return the byte[][]
     * @throws TagLostException the tag lost exception
     */
    public byte[][] commandsTransceiveWithException(CommandsHandler command, byte[]... multiData) throws TagLostException
    {
        byte[][] Rx = commandsTransceive(command, multiData);
        if( ! isSendCompleted())
        {
            throw new TagLostException();
        }
        return Rx;
    }

    protected boolean checkCriticalState()
    {
        return mCriticalState.get() | mLongTermCriticalState.get();
    }

    /**
     * Set Data Received Response Flags.
     * @param data the data
     */
    protected void checkDataReceived(byte[] data)
    {
        try
        {
            Preconditions.checkNotNull(data);
            if (mE2Response)
            {
                mResponseFlags = 0x7F;
                mE2Response = false;
            }
            else if(data.length != 0)
            {
                mResponseFlags = data[0];
                SICLog.i("TypeA$nfcCommunicate", "Receive (" + data.length + ")" + " : " + Tools.parseByteArrayToHexString(data));
            }
            else
            {
                mResponseFlags = 0x7D;
            }
        }
        catch(NullPointerException e)
        {
            SICLog.e("TypeA$checkDataReceived", "Data receive is null pointer exception.");
        }
        if(mResponseFlags == 0x7C)
        {
            mResponseFlags = 0x7E;
        }
    }

    /**
     * Set Data Received Response Flags.
     * @param multiData the multiData
     */
    private void checkDataReceived(byte[]... multiData)
    {
        for(byte[] data : multiData)
        {
            checkDataReceived(data);
        }
    }

    /**
     * Clean type a flags.
     */
    public void cleanFlags()
    {
        mResponseFlags = 0x7C;
    }

    /**
     * Is send completed.
     * @return the boolean
     */
    public boolean isSendCompleted()
    {
        return mResponseFlags != 0x0F && isTagAlive();
    }

    /**
     * Sets timeout.
     * @param timeout the timeout
     */
    public void setTimeout(int timeout)
    {
        mTimeout = timeout;
    }

    /**
     * Gets answer to request to request type A, called Atqa.
     * @return the byte [ ]
     */
    public byte[] getAtqa() { return mNfcA.getAtqa(); }

    /**
     * Gets maximum transceive length type A.
     * @return the max transceive length
     */
    public int getMaxTransceiveLength()
    {
        return mNfcA.getMaxTransceiveLength();
    }

    /**
     * Gets response sak flags.
     * @return the sak
     */
    public short getSak()
    {
        return mNfcA.getSak();
    }

    /**
     * Gets timeout.
     * @return the timeout
     */
    public int getTimeout()
    {
        return mTimeout;
    }

    /**
     * Gets response flags.
     * @return the response flags
     */
    public byte getResponseFlags()
    {
        return mResponseFlags;
    }

    /**
     * Get flag string
     * @return the string
     */
    public static String getFlagString(int flag)
    {
        String string;
        switch(flag)
        {
            case 0x0A : string = "Positive acknowledge indicate operation is successful. (ACK)"; break;
            case 0x0F : string = "Negative acknowledge indicate accessing address is out of range or accessed block is locked. " +
                                 " (NAK)"; break;
            case 0x7C : string = "Empty flag. (Programmable)"; break;
            case 0x7D : string = "Tag was lost flag. (Programmable)"; break;
            case 0x7E : string = "The transceiver has some problem. (Programmable)"; break;
            case 0x7F : string = "4 bit response was ACK or NAK flag. (Programmable)"; break;
            default   : string = "Unknown Flag"; break;
        }
        return string;
    }

    /**
     * Get flag short string
     * @return the string
     */
    public static String getShortFlag(int flag)
    {
        String string;
        switch(flag)
        {
            case 0x0A : string = ""; break;
            case 0x0F : string = ""; break;
            case 0x7C : string = "CLEAN"; break;
            case 0x7D : string = "Tag lost"; break;
            case 0x7E : string = "Exception"; break;
            default   : string = " - "; break;
        }
        return string;
    }
}
