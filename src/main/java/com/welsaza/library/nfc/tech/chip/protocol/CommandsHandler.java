package com.welsaza.library.nfc.tech.chip.protocol;

/**
 * A command of the tag: turns the command's data into the frame that NFCTypeA.commandsTransceive
 * sends.
 */
public interface CommandsHandler
{
    /**
     * @param data the command's data, may be empty
     * @return the frame to send, or null where no frame can be made of the data
     */
    byte[] getBuffer(byte[] data);
}
