/*
 * Drives a tag chip over NFC-A: it reads and writes the chip's register page, keeps copies of the
 * GPIO direction, mode and output registers (0x08, 0x09, 0x0A) in fields, configures and exchanges
 * data over the chip's UART, and decodes response flag bits and power status bits. Register and
 * data operations go through the inherited commandsTransceive or autoTransceive. The override of
 * checkDataReceived keeps a reply's payload, minus its leading flag byte, in a static buffer that
 * getDataReceiveWithoutFlags returns. When a tag arrives, onNewIntent clears the flag register and
 * loads the GPIO fields from the tag. If setUARTEnable(true) was called, it then sets up the UART
 * at 115200. The bit-setting GPIO methods rewrite whole registers from the fields, so the fields
 * must be synced first.
 */
package com.welsaza.library.nfc.tech.chip.sic431x;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.TagLostException;
import android.os.Build;

import com.welsaza.library.nfc.tech.chip.protocol.GPIOHandler;
import com.welsaza.library.nfc.tech.chip.protocol.UARTHandler;
import com.welsaza.library.nfc.tech.chip.sictag.SIC43xx;
import com.welsaza.library.nfc.tech.mandatory.NFCTypeA;
import com.welsaza.library.utils.Preconditions;
import com.welsaza.library.utils.SICLog;
import com.welsaza.library.utils.Tools;

public class SIC431x extends SIC43xx implements GPIOHandler, UARTHandler {

	public static final int MAX_SIZE_DATA_BL = 60;
	public static final int MAX_SIZE_PAYLOAD = 63;
	/**
	 * One byte more than the payload limit, so 64.
	 */
	public static final int MAX_SIZE_PACKET = (MAX_SIZE_PAYLOAD + 1);

	/**
	 * Static, so setUARTEnable on any instance decides whether onNewIntent of every instance runs
	 * initUART.
	 */
	private static boolean isUARTEnabled = false;

	/**
	 * Static as well: holds the last payload seen by checkDataReceived in any instance, and is
	 * reset to an empty array at the start of each check.
	 */
	private static byte[] mDataReceive;

	/**
	 * Cached copies of registers 0x08, 0x09, 0x0A and 0x0C. They start at zero and only syncGPIO
	 * refreshes them from the tag, for the first three only, so a bit edit made before a sync
	 * writes zeros into the register's other bits.
	 */
	private byte GPIO_Dir;
	private byte GPIO_Mode;
	private byte GPIO_Out;
	private byte GPIO_Pullup;

	/**
	 * UART settings are held here until initUART writes them; the setters alone send nothing.
	 */
	private int UART_BaudRate;
	private byte UART_StopBits;
	private byte UART_Parity;
	private byte UART_Mode;

	public SIC431x(Activity activity) {
		super(activity);
	}

	public SIC431x(Context context) {
		super(context);
	}

	public void setUARTEnable(boolean enable) {
		isUARTEnabled = enable;
	}

	@Override
	public boolean onNewIntent(Activity activity, Intent intent) {
		// Order matters: flags are cleared before the GPIO read, and each later step runs only
		// while isSendCompleted still holds, so a lost tag stops the sequence and the method
		// returns false.
		if (super.onNewIntent(activity, intent)) {
			clearFlagsRegister();

			// Sync GPIO
			if (isSendCompleted()) {
				syncGPIO();

				if (isSendCompleted() && isUARTEnabled == true)
					initUART();
			}

			return isSendCompleted();
		} else {
			return false;
		}
	}

	@Override
	public void requestTag() {
		// Runs off the calling thread, so it returns at once and reports nothing; any exception is
		// only printed.
		new Thread(new Runnable() {

			@Override
			@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			public void run() {
				// try to connect the tag.
				try {
					if (mNfcA.isConnected() == false) {
						mNfcA.connect();
					}

					// Setting timeout between MFCL and Controllers
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						// Timeout in milliseconds; NfcA.setTimeout needs API 14, hence the version
						// check.
						mNfcA.setTimeout(100);
					}

					mNfcA.transceive(new byte[] {});
					mNfcA.transceive(new byte[] {});
					mNfcA.transceive(new byte[] {});

					mNfcA.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public byte getPowerStatus() {
		// The reply's second byte is the status; a failed send or a short reply gives 0, which
		// makes every isPower* check false.
		byte[] data = new byte[] { (byte) 0xB5, (byte) 0x01 };

		data = autoTransceive(data);

		if (super.isSendCompleted() == true && data != null && data.length > 1) {
			return data[1];
		} else {
			return 0;
		}

	}

	/**
	 * 0x1A, named B_ACK in getFlagString, yields an empty string. A byte argument with its top bit
	 * set is sign-extended to a negative int, which matches the (byte) 0x80 mask; then labels for
	 * the set low bits are appended with '/' between them, 0x20 giving UART_FAIL. Without that bit
	 * the text comes from NFCTypeA.
	 */
	public static String getShortFlag(int flags) {
		String message = "";

		if (flags == 0x1A)
			return "";

		if ((flags & (byte) 0x80) == (byte) 0x80) {

			if ((flags & 0x01) == 0x01) {
				if (message != "")
					message += "/";
				message += "";
			}
			if ((flags & 0x02) == 0x02) {
				if (message != "")
					message += "/";
				message += "";
			}

			if ((flags & 0x04) == 0x04) {
				if (message != "")
					message += "/";
				message += "";
			}

			if ((flags & 0x08) == 0x08) {
				if (message != "")
					message += "/";
				message += "";
			}

			if ((flags & 0x10) == 0x10) {
				if (message != "")
					message += "/";
				message += "";
			}

			if ((flags & 0x20) == 0x20) {
				if (message != "")
					message += "/";
				message += "UART_FAIL";
			}
		} else {
			return NFCTypeA.getShortFlag(flags);
		}

		return message;
	}

	public static String getFlagString(int flag) {
		switch (flag) {
		case 0x01:
			return "Downlink FIFO Overflow. (DL_FIFO_OVF)";
		case 0x02:
			return "Uplink FIFO Empty. (UL_FIFO_EMP)";
		case 0x04:
			return "Uplink FIFO Overflow. (UL_FIFO_OVF)";
		case 0x08:
			return "Insufficient input RF power. (PWR_LOW)";
		case 0x10:
			return "Voltage on XVDD Drop. (XVDD_DROP)";
		case 0x20:
			return "UART is fail. (UART_FAIL)";
		// (byte) 0x80 is -128, so this case matches a negative int from a sign-extended byte, not
		// 128.
		case (byte) 0x80:
			return "Negative Acknowledge. (B_NAK)";
		case 0x1A:
			return "Positive acknowledge indicate operation is successful. (B_ACK)";
		default:
			return NFCTypeA.getFlagString(flag);
		}
	}

	/**
	 * Sends the address with READ_REGISTER_PAGE; the value is the reply's second byte. A missing
	 * or short reply returns 0, which cannot be told apart from a register holding 0.
	 */
	public byte readRegister(byte register) {
		byte[] data = commandsTransceive(Command.READ_REGISTER_PAGE,
				new byte[] { register });
		return (data != null && data.length > 1) ? data[1] : 0;
	}

	/**
	 * Reads several registers in one batch, one single-byte command per address. Returns null if
	 * the batch reply is null or any entry lacks a second byte, so callers get all values or none;
	 * with no addresses it returns an empty array.
	 */
	public byte[] readRegister(byte... registers) {
		byte[][] dataParse = new byte[registers.length][];
		byte[] data = new byte[registers.length];

		for (int i = 0; i < registers.length; i++) {
			dataParse[i] = new byte[] { registers[i] };
		}

		dataParse = commandsTransceive(Command.READ_REGISTER_PAGE,
				dataParse);

		for (int k = 0; k < registers.length; k++) {
			if (dataParse == null || dataParse[k] == null || dataParse[k].length < 2)
				return null;
			data[k] = dataParse[k][1];
		}
		return data;
	}

	public void writeRegister(byte register, byte data) {
		// Each inner array is an address followed by its value.
		writeRegister(new byte[][] { { register, data } });
	}

	public void writeRegister(byte[]... registers) {
		commandsTransceive(Command.WRITE_REGISTER_PAGE, registers);
	}

	public void writeRegisterWithException(byte register, byte data)
			throws TagLostException {
		writeRegisterWithException(new byte[][] { { register, data } });
	}

	public void writeRegisterWithException(byte[]... registers)
			throws TagLostException {
		// Success is judged only by isSendCompleted after the whole batch; a failure is raised as
		// TagLostException.
		writeRegister(registers);

		if (isSendCompleted() == false) {
			SICLog.e("SIC431x$configRegisterWithException", "Tag Lost Exception");
			throw new TagLostException();
		}
	}

	/**
	 * The int is cast to a byte, so only its low 8 bits are kept: 300 is stored as 44.
	 */
	public void setResponseTime(int milli) {
		writeRegister((byte) 0x03,
				(byte) milli);
	}

	public byte getResponseTime() {
		return readRegister((byte) 0x03);
	}

	public void clearFlagsRegister() {
		commandsTransceive(Command.CLEAR_FLAGS, Tools.parseFixIntToByteArray(0xff));
	}

	public byte[] receiveDataFromUART() {
		return commandsTransceive(Command.RXUR, Tools.parseIntToByteArray(0x00));
	}

	public byte[] sendDataViaUART(byte[] data) {
		return commandsTransceive(Command.TXRU, data);
	}

	public byte[][] sendDataViaUART(byte[]... data) {
		return commandsTransceive(Command.TXRU, data);
	}

	@Override
	public void syncGPIO() {
		try {
			// One batch read fills the three cached GPIO fields; the checks require at least three
			// bytes, and on any failure the fields keep their old values and only a log line is
			// written.
			byte[] gpio = readRegister((byte) 0x08,
					(byte) 0x09,
					(byte) 0x0A);

			Preconditions.checkNotNull(gpio);
			Preconditions.checkElementIndex(2, gpio.length);

			GPIO_Dir = gpio[0];
			GPIO_Mode = gpio[1];
			GPIO_Out = gpio[2];
		} catch (Exception e) {
			e.getStackTrace();
			SICLog.e("", "GPIO is not sync with register.");
		}

	}

	@Override
	public byte configGPIO(int register, int bit, int state) {
		byte mGPIO;
		switch (register) {
		case 0x08:
			setBitGPIODirection(bit, state);
			mGPIO = GPIO_Dir;
			break;

		case 0x09:
			setBitGPIOMode(bit, state);
			mGPIO = GPIO_Mode;
			break;

		case 0x0A:
			setBitGPIOOut(bit, state);
			mGPIO = GPIO_Out;
			break;

		default:
			SICLog.i("", "the address is incorrect.");
			mGPIO = 0x00;
			break;
		}

		return mGPIO;
	}

	@Override
	public byte getGPIODirection() {
		return GPIO_Dir;
	}

	@Override
	public void setGPIODirection(byte byteInput) {
		// The field changes before the write and stays changed even if the write fails, so the
		// cache can differ from the tag afterwards.
		GPIO_Dir = byteInput;
		writeRegister((byte) 0x08, byteInput);
	}

	@Override
	public void setBitGPIODirection(int bit, int ctrl) {
		// bit is a mask cast to a byte, not a pin index: 0x05 touches bits 0 and 2. ctrl 0 clears
		// those bits, any other value sets them, then the whole register is rewritten.
		byte setBit = (byte) bit;

		if (ctrl == 0) {
			GPIO_Dir &= ~setBit;
		} else {
			GPIO_Dir |= setBit;
		}

		writeRegister((byte) 0x08, GPIO_Dir);
	}

	@Override
	public byte getGPIOMode() {
		return GPIO_Mode;
	}

	@Override
	public void setGPIOMode(byte byteInput) {
		GPIO_Mode = byteInput;
		writeRegister((byte) 0x09, byteInput);
	}

	@Override
	public void setBitGPIOMode(int bit, int ctrl) {
		byte setBit = (byte) bit;
		if (ctrl == 0) {
			GPIO_Mode &= ~setBit;
		} else {
			GPIO_Mode |= setBit;
		}

		writeRegister((byte) 0x09, GPIO_Mode);
	}

	@Override
	public byte getGPIOOut() {
		return GPIO_Out;
	}

	@Override
	public void setGPIOOut(byte byteInput) {
		GPIO_Out = byteInput;
		writeRegister((byte) 0x0A, byteInput);
	}

	@Override
	public void setBitGPIOOut(int bit, int state) {
		byte setBit = (byte) bit;

		if (state == 0) {
			GPIO_Out &= ~setBit;
		} else {
			GPIO_Out |= setBit;
		}

		writeRegister((byte) 0x0A, GPIO_Out);
	}

	/**
	 * Reads register 0x0B fresh on each call, with no cache; returns null when the reply is null
	 * or has fewer than two bytes.
	 */
	public Byte getGPIOIn() {
		byte[] data = new byte[] { (byte) 0x0B };
		data = commandsTransceive(Command.READ_REGISTER_PAGE, data);

		try {
			Preconditions.checkElementIndex(1, data.length);
			data[0] = data[1];
		} catch (Exception e) {
			SICLog.e("", "Can not get GPIO input.");

			e.getStackTrace();
			return null;
		}

		return data[0];

	}

	public Byte getBitGPIOIn(int gpio) {
		byte[] data = new byte[] { (byte) 0x0B };
		data = commandsTransceive(Command.READ_REGISTER_PAGE, data);

		try {
			Preconditions.checkElementIndex(1, data.length);
			// Every bit in the mask must be set to return 1: with mask 0x03 and input 0x01 the
			// result is 0.
			if ((data[1] & gpio) == gpio)
				return 1;
			else
				return 0;
		} catch (Exception e) {
			SICLog.e("", "Can not get GPIO input.");

			e.getStackTrace();
			return null;
		}
	}

	/**
	 * Clears both the direction and mode bits, as opposed to setFunctionModeOutputDirection, which
	 * sets both; each call is a separate register write.
	 */
	public void setGPIOModeInputDirection(int gpioNum) {
		configGPIO(0x08, gpioNum,
				0);
		configGPIO(0x09, gpioNum,
				0);
	}

	public void setGPIOModeOutputDirection(int gpioNum) {
		configGPIO(0x08, gpioNum,
				1);
		configGPIO(0x09, gpioNum,
				0);

	}

	public void setFunctionModeInputDirection(int gpioNum) {
		configGPIO(0x08, gpioNum,
				0);
		configGPIO(0x09, gpioNum,
				1);

	}

	public void setFunctionModeOutputDirection(int gpioNum) {
		configGPIO(0x08, gpioNum,
				1);
		configGPIO(0x09, gpioNum,
				1);
	}

	public void setHighOutput(int gpioNum) {
		configGPIO(0x0A, gpioNum,
				1);

	}

	public void setLowOutput(int gpioNum) {
		configGPIO(0x0A, gpioNum,
				0);

	}

	/**
	 * Splits the mask by the cached output: with GPIO_Out 0x05 and mask 0x03, highBits 0x01 is
	 * cleared and lowBits 0x02 is set, giving 0x06 after two writes.
	 */
	public void setToggleOutput(int gpioNum) {
		byte highBits = (byte) (getGPIOOut() & gpioNum);
		byte lowBits = (byte) (gpioNum & (~(getGPIOOut() & gpioNum)));

		configGPIO(0x0A, highBits, 0);
		configGPIO(0x0A, lowBits,
				1);
	}

	/**
	 * Register 0x0C is never read back, so setBitGPIOPullup builds on this field alone.
	 */
	public void setGPIOPullup(byte byteInput) {
		GPIO_Pullup = byteInput;
		writeRegister((byte) 0x0C, byteInput);
	}

	public void setBitGPIOPullup(int bit, int state) {
		byte setBit = (byte) bit;

		if (state == 0) {
			GPIO_Pullup &= ~setBit;
		} else {
			GPIO_Pullup |= setBit;
		}

		writeRegister((byte) 0x0C, GPIO_Pullup);
	}

	@Override
	public void initUART() {
		initUART(115200);
	}

	/**
	 * Records the settings, computes the divider pair, then writes registers 0x04, 0x05, 0x06 and
	 * 0x09 in one batch. Worked: 115200 gives 1843200/115200 = 16, which is not above 48, so
	 * clkDiv 1 and div 16; 9600 gives 192, halved twice to 48, with clkDiv 4. A baud rate of 0
	 * throws ArithmeticException, which is swallowed like every other exception, TagLostException
	 * included, so the caller gets no signal.
	 */
	public void initUART(int baudRate) {
		int clkDiv, div;

		try {
			setUARTBaudRate(baudRate);
			setUARTStopBits((byte) 0x00);
			setUARTParity((byte) 0x00);
			setUARTMode((byte) 0x06);

			clkDiv = 1;

			div = (1843200 / UART_BaudRate);

			// Halve the divider until it fits, doubling the clock divider
			while (div > 48) {
				clkDiv = clkDiv << 1;
				div = div >> 1;
			}

			// UART_Mode is ORed into GPIO_Mode, changing the cache before the write; mode bits
			// already set there are never cleared here.
			writeRegisterWithException(new byte[] {
					(byte) 0x04,
					(byte) (UART_StopBits | UART_Parity) }, new byte[] {
					(byte) 0x05, (byte) clkDiv },
					new byte[] { (byte) 0x06,
							(byte) div }, new byte[] {
							(byte) 0x09,
							(GPIO_Mode |= UART_Mode) }, new byte[] {});
		} catch (Exception e) {
			if (e != null) {
				e.getStackTrace();
			}
		}
	}

	@Override
	public int getUARTBaudRate() {
		return UART_BaudRate;
	}

	@Override
	public void setUARTBaudRate(int baudRate) {
		UART_BaudRate = baudRate;
	}

	@Override
	public byte getUARTStopBits() {
		return UART_StopBits;
	}

	@Override
	public void setUARTStopBits(byte stopBits) {
		UART_StopBits = stopBits;
	}

	@Override
	public byte getUARTParity() {
		return UART_Parity;
	}

	@Override
	public void setUARTParity(byte parity) {
		UART_Parity = parity;
	}

	@Override
	public byte getUARTMode() {
		return UART_Mode;
	}

	@Override
	public void setUARTMode(byte mode) {
		UART_Mode = mode;
	}

	@Override
	public boolean isSendCompleted() {

		// Reports failure only when the flags equal 0x7D or the tag no longer answers; anything
		// else, NAK flags included, counts as completed.
		if (mResponseFlags == 0x7D
				|| isTagAlive() == false)
			return false;
		else
			return true;

	}
	
	@Override
	protected void checkDataReceived(byte[] dataReceive) {
		// Base handling runs first; the FIFO checks below then read mResponseFlags.
		super.checkDataReceived(dataReceive);
		int mCMDPreamble = 1;

		// Reset before any check, so a null reply, a one-byte reply or a flagged reply leaves an
		// empty payload rather than the previous one.
		mDataReceive = new byte[0];

		try {
			Preconditions.checkNotNull(dataReceive);

			if (dataReceive.length > mCMDPreamble) {

				if (isUplinkFIFOEmpty() != true
						&& isDownlinkFIFOOverflow() != true) {
					// Drops the single leading flag byte: a reply {flag, 0x41, 0x42} leaves {0x41,
					// 0x42}.
					mDataReceive = new byte[dataReceive.length
							- mCMDPreamble];

					if ((dataReceive.length - mCMDPreamble) != 0)
						System.arraycopy(dataReceive, mCMDPreamble,
								mDataReceive, 0, (dataReceive.length - mCMDPreamble));
				}

				SICLog.i("SIC431x$checkDataReceive",
						"Flag : " + getShortFlag(dataReceive[0]));
			}

		} catch (NullPointerException e) {
			// No response data.
		}

	}

	public byte[] getDataReceiveWithoutFlags() {
		return mDataReceive;
	}

	/**
	 * Needs the 0x80 bit, named B_NAK in getFlagString, together with the 0x01 bit, so 0x01 alone
	 * is false; the sibling checks follow the same pattern with their own bit.
	 */
	public boolean isDownlinkFIFOOverflow() {
		if ((mResponseFlags & (byte) 0x81) == (byte) 0x81)
			return true;
		else
			return false;
	}

	public boolean isUplinkFIFOEmpty() {
		if ((mResponseFlags & (byte) 0x82) == (byte) 0x82)
			return true;
		else
			return false;
	}

	public boolean isUplinkFIFOOverflow() {
		if ((mResponseFlags & (byte) 0x84) == (byte) 0x84)
			return true;
		else
			return false;
	}

	public boolean isInsufficientPowerToSourceLoad() {
		if ((mResponseFlags & (byte) 0x88) == (byte) 0x88)
			return true;
		else
			return false;
	}

	public boolean isVoltageOnXVddDrop() {
		if ((mResponseFlags & (byte) 0x90) == (byte) 0x90)
			return true;
		else
			return false;
	}

	public boolean isUARTFail() {
		if ((mResponseFlags & (byte) 0xA0) == (byte) 0xA0)
			return true;
		else
			return false;
	}

	public boolean isPowerSuperCapReady() {
		// Each isPower* check sends its own request, so checking all five costs five exchanges.
		if ((getPowerStatus() & 0x10) == 0x10) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isPowerUARTReady() {

		if ((getPowerStatus() & 0x08) == 0x08) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isPowerXVDDReady() {

		if ((getPowerStatus() & 0x04) == 0x04) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isPowerReady() {

		if ((getPowerStatus() & 0x02) == 0x02) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isPowerLDOOn() {

		if ((getPowerStatus() & 0x01) == 0x01) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Label lookup only; nothing is read from the tag. 0x02 has no label and returns the not-found
	 * text.
	 */
	public static String getDetailofRegisterPage(int address) {
		String details;

		switch (address) {
		case 0x00:
			details = "Register Address: UART Status";
			break;

		case 0x01:
			details = "Register Address: Power Status";
			break;

		case 0x03:
			details = "Register Address: TRxRU Response time";
			break;

		case 0x04:
			details = "Register Address: Byte Configuration";
			break;

		case 0x05:
			details = "Register Address: UART Clock Divider 1";
			break;

		case 0x06:
			details = "Register Address: UART Clock Divider 2";
			break;

		case 0x07:
			details = "Register Address: OSC Tuning";
			break;

		case 0x08:
			details = "Register Address: GPIO Direction";
			break;

		case 0x09:
			details = "Register Address: GPIO Mode";
			break;

		case 0x0A:
			details = "Register Address: GPIO Out";
			break;

		case 0x0B:
			details = "Register Address: GPIO In";
			break;

		case 0x0C:
			details = "Register Address: GPIO Pull-up";
			break;

		case 0x0D:
			details = "Register Address: Peripheral Config";
			break;

		case 0x0E:
			details = "Register Address: Peripheral Adjustment";
			break;

		default:
			details = "Register is not found!!";
		}

		return details;
	}

}
