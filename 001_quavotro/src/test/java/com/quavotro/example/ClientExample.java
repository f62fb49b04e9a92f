/*
 * Short example of the library: connects as one device, prints what arrives, prints the address
 * book, sends a file and a data-port query to another device, waits a few seconds and stops.
 * Arguments: deviceId sharedAccessKey destinationDataPort file
 */
package com.quavotro.example;

import com.quavotro.client.Client;
import com.quavotro.model.DataPort;
import com.quavotro.model.DataPortMessage;

import java.io.File;

public class ClientExample {
	public static void main(String[] args) throws Exception {
		Client client = new Client(args[0], args[1], false);
		client.addMessageReceivedHandler(message -> System.out.println("Received from " + message.getSourceDataPort()
				+ ": dataFile " + message.getDataFile() + ", searchQuery " + message.getSearchQuery()));
		client.startReceivingMessages();

		for (DataPort dataPort : client.getDataPortAddressBook()) {
			System.out.println("Data port: " + dataPort.getAddress());
		}

		client.sendDataPortContainer(new DataPortMessage(args[0], "Example", args[2], "nvt", "json", "0.1", args[3],
				new File(args[3]).getName(), ""));
		client.sendDatportQuery("ean", "42", new DataPortMessage(args[0], "Example", args[2], "nvt", "json", "0.1", "", "", ""));

		Thread.sleep(5000);
		client.stopReceivingMessages();
	}
}
