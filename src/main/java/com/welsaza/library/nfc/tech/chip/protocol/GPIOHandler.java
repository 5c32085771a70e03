package com.welsaza.library.nfc.tech.chip.protocol;

/**
 * The GPIO registers of a chip: direction (0x08), mode (0x09) and out (0x0A), whole or per bit.
 */
public interface GPIOHandler
{
    /** Reads the registers into the cached values. */
    void syncGPIO();

    /** Sets the bits of one register to the state and answers the register's new value. */
    byte configGPIO(int register, int bit, int state);

    byte getGPIODirection();

    void setGPIODirection(byte byteInput);

    void setBitGPIODirection(int bit, int ctrl);

    byte getGPIOMode();

    void setGPIOMode(byte byteInput);

    void setBitGPIOMode(int bit, int ctrl);

    byte getGPIOOut();

    void setGPIOOut(byte byteInput);

    void setBitGPIOOut(int bit, int state);
}
