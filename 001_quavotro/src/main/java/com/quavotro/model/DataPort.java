/*
 * One entry of the data-port address book; its address is the device id that a message's
 * destinationDataPort names.
 */
package com.quavotro.model;

public class DataPort {
	private String address;

	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}
}
