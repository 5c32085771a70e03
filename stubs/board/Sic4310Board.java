/*
 * Stand-in for the game's board, a device: a SIC4310 NFC chip on an NFC-A (NFC Forum Type 2) tag, four
 * LEDs on its GPIO pins 0-3 and four buttons on pins 4-7. It makes a real android.nfc.Tag whose tag
 * service (android.nfc.INfcTag) works out each answer from the frame and the board's own state.
 */
package board;

import android.nfc.ErrorCodes;
import android.nfc.FormatException;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public class Sic4310Board implements InvocationHandler {

    // Tag technologies, as android.nfc.tech.TagTechnology numbers them.
    private static final int NFC_A = 1;
    private static final int NDEF = 6;
    private static final int NDEF_FORMATABLE = 7;

    // Type 2 memory: pages 0-2 UID and lock bytes, page 3 the capability container, pages 4-51 data.
    private static final int PAGES = 52;
    private static final int FIRST_DATA_PAGE = 4;
    private static final int DATA_SIZE = (PAGES - FIRST_DATA_PAGE) * 4;
    private static final byte[] ACK = {0x0A};
    private static final byte[] NAK = {0x00};

    // The chip's answer flags.
    private static final int B_ACK = 0x1A;
    private static final int B_NAK = 0x80;
    private static final int DL_FIFO_OVF = 0x01;
    private static final int UL_FIFO_EMP = 0x02;
    private static final int FIFO_SIZE = 63;

    private static final int POWER_STATUS = 0x01;
    private static final int GPIO_DIR = 0x08;
    private static final int GPIO_MODE = 0x09;
    private static final int GPIO_OUT = 0x0A;
    private static final int GPIO_IN = 0x0B;

    private final byte[] id = {0x39, 0x10, 0x43, 0x10, 0x00, 0x00, 0x01};
    private final byte[] memory = new byte[PAGES * 4];
    private final byte[] registers = new byte[16];
    private final ByteArrayOutputStream uart = new ByteArrayOutputStream();
    private int errorFlags;
    private int heldButtons;
    private int compatibilityWritePage = -1;
    private int timeout;
    private boolean present = true;

    /** A writable board whose tag holds an empty NDEF message. */
    public Sic4310Board() {
        this(true, true);
    }

    /**
     * @param ndef     false for a blank tag, which Android offers as NdefFormatable
     * @param writable false for a tag whose capability container says read-only
     */
    public Sic4310Board(boolean ndef, boolean writable) {
        System.arraycopy(id, 0, memory, 0, id.length);
        if (ndef) {
            format();
            memory[15] = (byte) (writable ? 0x00 : 0x0F);
        }
    }

    /** The tag as Android discovers it when it is touched now. */
    public Tag tag() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x00);
        nfcA.putByteArray("atqa", new byte[]{0x44, 0x00});
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[]{INfcTag.class}, this);
        synchronized (this) {
            if (!isNdef()) {
                return new Tag(id, new int[]{NFC_A, NDEF_FORMATABLE}, new Bundle[]{nfcA, new Bundle()}, 1, 1, service);
            }
            Bundle ndef = new Bundle();
            ndef.putParcelable("ndefmsg", readNdef());
            ndef.putInt("ndefmaxlength", DATA_SIZE - 3);
            ndef.putInt("ndefcardstate", isWritable() ? 2 : 1);
            ndef.putInt("ndeftype", 2);
            return new Tag(id, new int[]{NFC_A, NDEF}, new Bundle[]{nfcA, ndef}, 1, 1, service);
        }
    }

    public synchronized void pressButton(int pin) {
        heldButtons |= 1 << pin;
    }

    public synchronized void releaseButton(int pin) {
        heldButtons &= ~(1 << pin);
    }

    /** The LED pins (bits 0-3) that GPIO drives low as outputs. */
    public synchronized int litLeds() {
        return registers[GPIO_DIR] & ~registers[GPIO_MODE] & ~registers[GPIO_OUT] & 0x0F;
    }

    /** Takes the tag out of the field: from now on every exchange answers as a lost tag. */
    public synchronized void takeAway() {
        present = false;
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "isTagUpToDate":
                return true;
            case "isPresent":
                return present;
            case "connect":
            case "reconnect":
                return present ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_DISCONNECT;
            case "setTimeout":
                timeout = (Integer) args[1];
                return ErrorCodes.SUCCESS;
            case "getTimeout":
                return timeout;
            case "getMaxTransceiveLength":
                return 253;
            case "transceive":
                if (!present)
                    return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
                byte[] answer = answer((byte[]) args[1]);
                return answer == null ? new TransceiveResult(TransceiveResult.RESULT_FAILURE, null)
                        : new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer);
            case "isNdef":
                return present && isNdef();
            case "ndefIsWritable":
                return isWritable();
            case "ndefRead":
                return present ? readNdef() : null;
            case "ndefWrite":
                return present ? writeNdef((NdefMessage) args[1]) : ErrorCodes.ERROR_IO;
            case "formatNdef":
                if (!present || isNdef())
                    return ErrorCodes.ERROR_IO;
                format();
                return ErrorCodes.SUCCESS;
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "Sic4310Board tag service";
        }
        Class<?> type = method.getReturnType();
        return type == boolean.class ? false : type == int.class ? 0 : null;
    }

    /** The answer to one raw frame; null where the reader gets no valid answer. */
    private byte[] answer(byte[] frame) {
        if (compatibilityWritePage >= 0) {
            // Second frame of a compatibility write: the tag writes its first four bytes.
            int page = compatibilityWritePage;
            compatibilityWritePage = -1;
            return frame.length == 16 ? writePage(page, frame, 0) : NAK;
        }
        if (frame.length == 0)
            return null;
        int page = frame.length > 1 ? frame[1] & 0xFF : -1;
        switch (frame[0] & 0xFF) {
            case 0x30: // READ: four pages, rolling over past the last
                if (frame.length != 2 || page >= PAGES)
                    return NAK;
                byte[] pages = new byte[16];
                for (int i = 0; i < 16; i++)
                    pages[i] = memory[(page * 4 + i) % memory.length];
                return pages;
            case 0xA2: // WRITE
                return frame.length == 6 ? writePage(page, frame, 2) : NAK;
            case 0xA0: // COMPATIBILITY WRITE, address frame
                if (frame.length != 2 || page < 3 || page >= PAGES)
                    return NAK;
                compatibilityWritePage = page;
                return ACK;
            case 0xB5: // READ REGISTER
                if (frame.length != 2 || page >= registers.length)
                    return chipAnswer(B_NAK);
                return new byte[]{chipFlags(), readRegister(page)};
            case 0xB6: // WRITE REGISTER
                if (frame.length != 3 || page >= registers.length)
                    return chipAnswer(B_NAK);
                registers[page] = frame[2];
                return chipAnswer(0);
            case 0xB7: // CLEAR FLAGS, those of the last byte
                if (frame.length > 1)
                    errorFlags &= ~frame[frame.length - 1];
                return chipAnswer(0);
            case 0xB1: // TXRU: the UART's TX is wired to its RX
                int length = frame.length - 1;
                if (uart.size() + length > FIFO_SIZE) {
                    errorFlags |= DL_FIFO_OVF;
                    length = FIFO_SIZE - uart.size();
                }
                uart.write(frame, 1, length);
                return chipAnswer(0);
            case 0xB2: // RXUR
                if (uart.size() == 0)
                    return chipAnswer(B_NAK | UL_FIFO_EMP);
                byte[] received = uart.toByteArray();
                uart.reset();
                byte[] data = new byte[received.length + 1];
                data[0] = chipFlags();
                System.arraycopy(received, 0, data, 1, received.length);
                return data;
            default:
                return null;
        }
    }

    private byte[] writePage(int page, byte[] frame, int from) {
        if (page < 3 || page >= PAGES || (page >= FIRST_DATA_PAGE && isNdef() && !isWritable()))
            return NAK;
        System.arraycopy(frame, from, memory, page * 4, 4);
        return ACK;
    }

    private byte chipFlags() {
        return (byte) (errorFlags == 0 ? B_ACK : B_NAK | errorFlags);
    }

    private byte[] chipAnswer(int flags) {
        return new byte[]{(byte) (flags == 0 ? chipFlags() : flags | errorFlags)};
    }

    private byte readRegister(int address) {
        switch (address) {
            case POWER_STATUS:
                // LDO on, power and XVDD ready; the UART is ready once its two pins are in function mode.
                return (byte) (0x07 | ((registers[GPIO_MODE] & 0x06) == 0x06 ? 0x08 : 0));
            case GPIO_IN:
                return (byte) ~heldButtons;
            default:
                return registers[address];
        }
    }

    private boolean isNdef() {
        return memory[12] == (byte) 0xE1;
    }

    private boolean isWritable() {
        return memory[15] == 0x00;
    }

    private void format() {
        memory[12] = (byte) 0xE1;
        memory[13] = 0x10;
        memory[14] = (byte) (DATA_SIZE / 8);
        memory[15] = 0x00;
        writeTlv(new byte[0]);
    }

    /** The NDEF message TLV at the start of the data pages, or null. */
    private NdefMessage readNdef() {
        int start = FIRST_DATA_PAGE * 4;
        int length = memory[start + 1] & 0xFF;
        if (memory[start] != 0x03 || length == 0 || length > DATA_SIZE - 3)
            return null;
        try {
            return new NdefMessage(Arrays.copyOfRange(memory, start + 2, start + 2 + length));
        } catch (FormatException e) {
            return null;
        }
    }

    private int writeNdef(NdefMessage message) {
        byte[] bytes = message.toByteArray();
        if (!isNdef() || !isWritable() || bytes.length > DATA_SIZE - 3)
            return ErrorCodes.ERROR_IO;
        writeTlv(bytes);
        return ErrorCodes.SUCCESS;
    }

    private void writeTlv(byte[] message) {
        int start = FIRST_DATA_PAGE * 4;
        memory[start] = 0x03;
        memory[start + 1] = (byte) message.length;
        System.arraycopy(message, 0, memory, start + 2, message.length);
        memory[start + 2 + message.length] = (byte) 0xFE;
    }
}
