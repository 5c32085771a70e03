/*
 * Drives SIC431x against a simulated SIC4310 board that each test touches before it starts and
 * takes away after it ends. Covers the tag memory through the Type 2 commands, register reads and
 * writes with their flags, the GPIO pins wired to LEDs and buttons, the UART loopback, and the
 * power status. Several checks read registers back or touch again to confirm that a value reached
 * the board and not just a cache.
 */
package com.welsaza.library.nfc.tech.chip.sic431x;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.nfc.TagLostException;
import android.nfc.tech.NfcA;

import com.welsaza.library.nfc.tech.chip.protocol.MFCLCommand;
import com.welsaza.library.nfc.tech.optional.NFCTypeNDEF;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import board.NfcHost;
import board.Sic4310Board;
import testutil.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class SIC431xTest {

    private final Sic4310Board board = new Sic4310Board();
    private Activity activity;
    private SIC431x sic;

    @Before
    public void touch() {
        NfcHost.switchOn(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sic = new SIC431x(activity);
        // Every test needs this touch to succeed, since each command goes to the tag delivered
        // here.
        assertTrue(sic.onNewIntent(activity, NfcHost.tagIntent(board)));
    }

    @After
    public void takeAway() {
        // UART is switched off before the board goes, so a test that enabled it leaves nothing
        // behind.
        sic.setUARTEnable(false);
        board.takeAway();
    }

    private byte[] page(int page) {
        // READ_EEPROM answers four pages from the address, and only the first page's four bytes
        // are kept.
        return Arrays.copyOf(sic.commandsTransceive(MFCLCommand.READ_EEPROM, new byte[]{(byte) page}), 4);
    }

    @Test
    public void writesAndCleansTheTagMemory() throws Exception {
        sic.addRecords(NFCTypeNDEF.createTextRecord("hi"));
        assertTrue(sic.writeNDEFRecords());
        // The touch is repeated so that page 4 is read from what was just written, and there it
        // starts with 0x03.
        sic.onNewIntent(activity, NfcHost.tagIntent(board));
        assertEquals(0x03, page(4)[0]);

        sic.cleanNDEF();
        for (int page = 4; page <= 51; page++)
            assertArrayEquals(new byte[4], page(page));
        // cleanNDEF zeroes pages 4 through 51, yet page 3 keeps the capability bytes that the tag
        // needs to stay NDEF formatted.
        assertArrayEquals(new byte[]{(byte) 0xE1, 0x10, 0x18, 0x00}, page(3));

        byte[] write = {6, 9, 8, 7, 6};
        assertArrayEquals(new byte[]{0x0A}, sic.commandsTransceive(MFCLCommand.COMPATIBILITY_WRITE_EEPROM, write));
        assertArrayEquals(new byte[]{9, 8, 7, 6}, page(6));
        // The first byte, 6, is the page and the next four are the data, which land on page 6. The
        // answer is 0x0A, and the caller's array comes back unchanged.
        assertArrayEquals(new byte[]{6, 9, 8, 7, 6}, write);
        sic.writeOTP();
        assertTrue(sic.isSendCompleted());

        // requestTag wakes the tag with a short timeout from a thread of its own.
        sic.requestTag();
        assertTrue(MainLooper.runUntil(() -> NfcA.get(board.tag()).getTimeout() == 100, 1000));
    }

    @Test
    public void readsAndWritesRegisters() throws Exception {
        sic.writeRegister((byte) 0x0D, (byte) 0x5A);
        sic.writeRegister(new byte[]{0x0E, 0x11}, new byte[]{0x07, 0x22});
        assertEquals(0x5A, sic.readRegister((byte) 0x0D));
        assertArrayEquals(new byte[]{0x11, 0x22}, sic.readRegister((byte) 0x0E, (byte) 0x07));
        // Both registers are read, but only the last answer's data, the value at 0x07, remains in
        // getDataReceiveWithoutFlags.
        assertArrayEquals(new byte[]{0x22}, sic.getDataReceiveWithoutFlags());
        sic.setResponseTime(100);
        assertEquals(100, sic.getResponseTime());
        sic.writeRegisterWithException((byte) 0x0D, (byte) 0x00);
        assertEquals(0x1A, sic.getResponseFlags());
        assertEquals("Positive acknowledge indicate operation is successful. (B_ACK)", SIC431x.getFlagString(0x1A));
        assertEquals("Register Address: GPIO In", SIC431x.getDetailofRegisterPage(0x0B));

        // The downlink FIFO overflows and stays flagged until the flags are cleared.
        sic.sendDataViaUART(new byte[64]);
        assertTrue(sic.isDownlinkFIFOOverflow());
        sic.readRegister((byte) 0x0D);
        assertTrue(sic.isDownlinkFIFOOverflow());
        assertEquals("Downlink FIFO Overflow. (DL_FIFO_OVF)", SIC431x.getFlagString(0x01));
        sic.clearFlagsRegister();
        assertFalse(sic.isDownlinkFIFOOverflow());

        board.takeAway();
        try {
            // Once the board is gone, the exception form throws TagLostException, while the plain
            // readRegister forms answer 0 and null.
            sic.writeRegisterWithException((byte) 0x0D, (byte) 0x01);
            fail();
        } catch (TagLostException expected) {
        }
        assertEquals("Tag lost", SIC431x.getShortFlag(sic.getResponseFlags()));
        assertEquals(0, sic.readRegister((byte) 0x0D));
        assertNull(sic.readRegister((byte) 0x0D, (byte) 0x0E));
    }

    @Test
    public void drivesTheLedsAndReadsTheButtons() {
        sic.setGPIOModeOutputDirection(0x0F);
        sic.setGPIOOut((byte) 0xFF);
        // Each LED is lit by a low output, so all high lights none. Traced: low bit 0 gives 0x01,
        // then toggling 0x03 raises bit 0 and lowers bit 1, giving 0x02.
        assertEquals(0, board.litLeds());
        sic.setLowOutput(0x01);
        assertEquals(0x01, board.litLeds());
        sic.setToggleOutput(0x03);
        assertEquals(0x02, board.litLeds());
        sic.setHighOutput(0x02);
        assertEquals(0, board.litLeds());
        sic.setBitGPIOOut(0x04, 0);
        sic.setBitGPIOMode(0x08, 1);
        sic.setGPIODirection((byte) 0x0F);
        // At this point out is 0xFF with bit 2 cleared, that is 0xFB, so only bit 2's LED, 0x04,
        // is lit.
        assertEquals(0x04, board.litLeds());
        sic.setGPIOPullup((byte) 0xF0);
        sic.setBitGPIOPullup(0x10, 0);

        board.pressButton(5);
        // Pressing button 5 clears bit 5 of GPIO In, giving 0xDF. getBitGPIOIn takes a bit mask,
        // so 0x20 reads 0 and 0x10 reads 1.
        assertEquals(Byte.valueOf((byte) 0xDF), sic.getGPIOIn());
        assertEquals(Byte.valueOf((byte) 0), sic.getBitGPIOIn(0x20));
        assertEquals(Byte.valueOf((byte) 1), sic.getBitGPIOIn(0x10));

        SIC431x other = new SIC431x(activity);
        // A second object touching the same board must read back the registers the first one
        // wrote: direction 0x0F, mode 0x08 and out 0xFB.
        other.onNewIntent(activity, NfcHost.tagIntent(board));
        assertEquals(0x0F, other.getGPIODirection());
        assertEquals(0x08, other.getGPIOMode());
        assertEquals((byte) 0xFB, other.getGPIOOut());
        // Clearing bits 0xF0 of direction 0x0F changes nothing, so the register's value is still
        // 0x0F.
        assertEquals(0x0F, other.configGPIO(0x08, 0xF0, 0));
        other.setFunctionModeInputDirection(0x01);
        other.setFunctionModeOutputDirection(0x02);
        // Mode 0x08 gains bit 0x01 as the input function and bit 0x02 as the output function,
        // giving 0x0B.
        assertEquals(0x0B, other.getGPIOMode());
        other.setGPIOMode((byte) 0x00);
        other.setGPIOModeInputDirection(0x0F);
        // With mode 0, putting bits 0x0F in input direction clears the direction register, so all
        // LEDs go dark.
        assertEquals(0, other.getGPIODirection());
        assertEquals(0, board.litLeds());
    }

    @Test
    public void initsTheUartAndLoopsDataBack() {
        sic.initUART(9600);
        // initUART(9600) must leave exactly these values in registers 0x04, 0x05, 0x06 and 0x09.
        assertArrayEquals(new byte[]{0x00, 0x04, 48, 0x06}, sic.readRegister((byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x09));
        assertEquals(9600, sic.getUARTBaudRate());
        sic.setBitGPIOMode(0x08, 1);
        // Setting bit 0x08 on mode 0x06 gives 0x0E.
        assertEquals(0x0E, sic.readRegister((byte) 0x09));

        sic.setUARTEnable(true);
        sic.onNewIntent(activity, NfcHost.tagIntent(board));
        // Enabling the UART changes registers 0x05 and 0x06, as a fresh touch reads them back.
        assertArrayEquals(new byte[]{0x01, 16}, sic.readRegister((byte) 0x05, (byte) 0x06));

        sic.sendDataViaUART(new byte[]{'h', 'i'});
        sic.sendDataViaUART(new byte[]{'!'}, new byte[]{'?'});
        // Both sends loop back in order, behind the 0x1A acknowledge byte.
        assertArrayEquals(new byte[]{0x1A, 'h', 'i', '!', '?'}, sic.receiveDataFromUART());
        assertArrayEquals(new byte[]{'h', 'i', '!', '?'}, sic.getDataReceiveWithoutFlags());

        // A second receive finds the FIFO drained, so the answer is 0x82 alone, that is the 0x80
        // refusal with the 0x02 uplink-empty bit.
        assertArrayEquals(new byte[]{(byte) 0x82}, sic.receiveDataFromUART());
        assertTrue(sic.isUplinkFIFOEmpty());
        assertEquals(0, sic.getDataReceiveWithoutFlags().length);
        assertEquals("Uplink FIFO Empty. (UL_FIFO_EMP)", SIC431x.getFlagString(0x02));
    }

    @Test
    public void readsThePowerStatus() {
        // A fresh board reports 0x07 with the LDO, ready and XVDD checks true. The UART check
        // turns true only after initUART().
        assertEquals(0x07, sic.getPowerStatus());
        assertTrue(sic.isPowerLDOOn());
        assertTrue(sic.isPowerReady());
        assertTrue(sic.isPowerXVDDReady());
        assertFalse(sic.isPowerUARTReady());
        assertFalse(sic.isPowerSuperCapReady());
        sic.initUART();
        assertTrue(sic.isPowerUARTReady());

        board.takeAway();
        // After the tag is lost, the power status reads 0 and GPIO In comes back null.
        assertEquals(0, sic.getPowerStatus());
        assertNull(sic.getGPIOIn());
    }
}
