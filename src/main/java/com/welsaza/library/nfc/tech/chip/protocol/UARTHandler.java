package com.welsaza.library.nfc.tech.chip.protocol;

/**
 * The UART of a chip.
 */
public interface UARTHandler
{
    /** Writes the settings below to the chip's registers. */
    void initUART();

    int getUARTBaudRate();

    void setUARTBaudRate(int baudRate);

    byte getUARTStopBits();

    void setUARTStopBits(byte stopBits);

    byte getUARTParity();

    void setUARTParity(byte parity);

    byte getUARTMode();

    void setUARTMode(byte mode);
}
