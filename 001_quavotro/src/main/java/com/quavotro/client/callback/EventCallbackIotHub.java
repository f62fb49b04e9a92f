/*
 * Delivery-report callback that Client passes with each sendDataPortContainer; it prints the
 * status the IoT Hub gave the message.
 */
package com.quavotro.client.callback;

import com.microsoft.azure.sdk.iot.device.IotHubEventCallback;
import com.microsoft.azure.sdk.iot.device.IotHubStatusCode;

public class EventCallbackIotHub implements IotHubEventCallback {
	public void execute(IotHubStatusCode status, Object context) {
		System.out.println("IoT Hub responded to message with status: " + status);
	}
}
