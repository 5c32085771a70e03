package com.welsaza.library.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Small helpers shared by the library: toasts and byte conversions.
 */
public final class Tools {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * For example {0x0A, (byte) 0xB5} gives "0A B5".
     */
    public static String parseByteArrayToHexString(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            if (builder.length() > 0)
                builder.append(' ');
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    /**
     * The code followed by the data, as a command's frame: 0xB5 and {0x0B} give {0xB5, 0x0B}. Null
     * data gives null.
     */
    public static byte[] prependByte(byte code, byte[] data) {
        if (data == null)
            return null;
        byte[] buffer = new byte[data.length + 1];
        buffer[0] = code;
        System.arraycopy(data, 0, buffer, 1, data.length);
        return buffer;
    }

    /**
     * Big-endian bytes without the leading zero bytes, at least one: 0 gives {0x00}, 0x1234 gives
     * {0x12, 0x34}.
     */
    public static byte[] parseIntToByteArray(int value) {
        int length = 1;
        while (length < 4 && (value >>> (8 * length)) != 0)
            length++;
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++)
            data[i] = (byte) (value >>> (8 * (length - 1 - i)));
        return data;
    }

    /**
     * The four big-endian bytes of the value: 0xFF gives {0x00, 0x00, 0x00, 0xFF}.
     */
    public static byte[] parseFixIntToByteArray(int value) {
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }
}
