/*
 * Connection-status callback that Client registers on the device client in startReceivingMessages;
 * it prints each new status with the reason for the change.
 */
package com.quavotro.client.callback;

import com.microsoft.azure.sdk.iot.device.IotHubConnectionStatusChangeCallback;
import com.microsoft.azure.sdk.iot.device.IotHubConnectionStatusChangeReason;
import com.microsoft.azure.sdk.iot.device.transport.IotHubConnectionStatus;

public class ConnectionStatusChangeCallback implements IotHubConnectionStatusChangeCallback {
	public void execute(IotHubConnectionStatus status, IotHubConnectionStatusChangeReason statusChangeReason, Throwable throwable, Object callbackContext) {
		System.out.println("Connection status: " + status + ", reason: " + statusChangeReason);
	}
}
