package com.welsaza.library.nfc.tech.chip.sic431x;

import com.welsaza.library.nfc.tech.chip.protocol.CommandsHandler;
import com.welsaza.library.utils.Tools;

/**
 * The SIC431x's own commands. Each frame is the command code followed by the data; the chip
 * answers a flags byte (0x1A acknowledges, 0x80 with error bits refuses), then the data.
 */
public enum Command implements CommandsHandler {
	/** Data: the register's address; the answer's data: its value. */
	READ_REGISTER_PAGE((byte) 0xB5),
	/** Data: the register's address and its new value. */
	WRITE_REGISTER_PAGE((byte) 0xB6),
	/** Data: the flags to clear, in the last byte. */
	CLEAR_FLAGS((byte) 0xB7),
	/** Transmits the data through the UART. */
	TXRU((byte) 0xB1),
	/** The answer's data: what the UART received. */
	RXUR((byte) 0xB2);

	private final byte code;

	Command(byte code) {
		this.code = code;
	}

	@Override
	public byte[] getBuffer(byte[] data) {
		return Tools.prependByte(code, data);
	}
}
