package com.welsaza.library.nfc.tech.chip.protocol;

import com.welsaza.library.utils.Tools;

import java.util.Arrays;

/**
 * The NFC Forum Type 2 tag commands on the tag's EEPROM pages.
 */
public enum MFCLCommand implements CommandsHandler
{
    /** Page address; the tag answers 16 bytes, four pages from that address. */
    READ_EEPROM((byte) 0x30),
    /** Page address, then four data bytes; the tag answers a 4-bit ACK or NAK. */
    WRITE_EEPROM((byte) 0xA2),
    /** Page address, then four data bytes, sent as the two frames below. */
    COMPATIBILITY_WRITE_EEPROM((byte) 0xA0),
    /** First frame of the compatibility write: the command and the page address. */
    COMPATIBILITY_WRITE_EEPROM_ADDRESS((byte) 0xA0)
    {
        @Override
        public byte[] getBuffer(byte[] data)
        {
            return data == null ? null : new byte[]{code, data[0]};
        }
    },
    /** Second frame of the compatibility write: 16 bytes, of which the tag writes the first four. */
    COMPATIBILITY_WRITE_EEPROM_DATA((byte) 0x00)
    {
        @Override
        public byte[] getBuffer(byte[] data)
        {
            return data == null ? null : Arrays.copyOf(data, 16);
        }
    };

    final byte code;

    MFCLCommand(byte code)
    {
        this.code = code;
    }

    /** The command code followed by the data. */
    @Override
    public byte[] getBuffer(byte[] data)
    {
        return Tools.prependByte(code, data);
    }
}
