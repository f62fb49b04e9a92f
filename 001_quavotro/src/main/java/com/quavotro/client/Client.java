/*
 * Connects one device to an Azure IoT Hub over AMQPS, sending and receiving DataPortMessage
 * objects as JSON. The constructor builds the DeviceClient, and the send methods and
 * startReceivingMessages rebuild it only while it is null. Before a send, a non-empty dataFile is
 * uploaded as a blob and replaced by the blob's public URL. Incoming messages go through the inner
 * callback, which decodes each one and passes it to every registered handler in the order they
 * were added.
 */
package com.quavotro.client;

import com.quavotro.client.callback.ConnectionStatusChangeCallback;
import com.quavotro.client.callback.DataPortMessageReceived;
import com.quavotro.client.callback.EventCallbackIotHub;
import com.quavotro.controller.DataPortApi;
import com.quavotro.model.DataPort;
import com.quavotro.model.DataPortMessage;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.microsoft.azure.sdk.iot.device.DeviceClient;
import com.microsoft.azure.sdk.iot.device.IotHubClientProtocol;
import com.microsoft.azure.sdk.iot.device.IotHubMessageResult;
import com.microsoft.azure.sdk.iot.device.Message;
import com.microsoft.azure.sdk.iot.device.MessageCallback;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Client {
	/**
	 * Parsed in uploadFile on every upload to reach the storage account that holds the datafiles
	 * container.
	 */
	private String csaConnectionString = System.getProperty("csaConnectionString", "DefaultEndpointsProtocol=https;AccountName=examplestorage;AccountKey=<STORAGE_ACCOUNT_KEY>;EndpointSuffix=core.windows.net");
	/**
	 * Prefix joined with the generated blob name to form the URL written back into an uploaded
	 * message.
	 */
	private String csaPublicBaseUrl = System.getProperty("csaPublicBaseUrl", "https://files.example/datafiles/");
	private String iotHubHostName = System.getProperty("iotHubHostName", "iot-hub.example");
	private String iotConnectionString;
	private DeviceClient iotDeviceClient;
	private boolean debug;

	private String deviceId;
	private String sharedAccessKey;

	/**
	 * Created with the Client and reused on each startReceivingMessages call, so its counter keeps
	 * running across those calls.
	 */
	private MessageCallbackIotHub msgCallback = new MessageCallbackIotHub();
	private EventCallbackIotHub eventCallback = new EventCallbackIotHub();

	/**
	 * Read on each incoming message, so a handler added after receiving has started still gets
	 * later messages.
	 */
	private List<DataPortMessageReceived> messageReceivedHandlers = new ArrayList<>();

	protected class MessageCallbackIotHub implements MessageCallback {
		private int counter = 0;

		public IotHubMessageResult execute(Message msg, Object context) {
			this.counter += 1;

			String json = new String(msg.getBytes(), Message.DEFAULT_IOTHUB_MESSAGE_CHARSET);
			if (debug) System.out.println(String.format("Received message %d: %s", this.counter, json));

			// Expects capitalised JSON keys, so "DataFile" maps to dataFile, while the send
			// methods write Gson's default lower-camel keys.
			Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
			DataPortMessage message = gson.fromJson(json, DataPortMessage.class);

			for (DataPortMessageReceived handler : messageReceivedHandlers) {
				handler.messageReceived(message);
			}

			return IotHubMessageResult.COMPLETE;
		}
	}

	public Client(String deviceId, String sharedAccessKey, boolean debug) {
		// Empty values only print a line; construction continues and createClient still runs with
		// them.
		if (deviceId.isEmpty() || sharedAccessKey.isEmpty()) {
			System.out.println("Missing properties");
		}

		this.deviceId = deviceId;
		this.sharedAccessKey = sharedAccessKey;

		this.debug = debug;

		createClient();
	}

	public void addMessageReceivedHandler(DataPortMessageReceived handler) {
		this.messageReceivedHandlers.add(handler);
	}

	public void startReceivingMessages() {
		if (this.iotDeviceClient == null) {
			createClient();
		}

		try {
			// The callback is attached before open so no message arrives without a decoder; the
			// client itself is passed as context, which the callback does not read.
			this.iotDeviceClient.setMessageCallback(this.msgCallback, this.iotDeviceClient);
			this.iotDeviceClient.registerConnectionStatusChangeCallback(new ConnectionStatusChangeCallback(), null);
			this.iotDeviceClient.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopReceivingMessages() {
		try {
			this.iotDeviceClient.closeNow();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendDataPortContainer(DataPortMessage dataportMsg) {
		try {
			if (this.iotDeviceClient == null) {
				createClient();
			}

			// A non-empty dataFile is treated as a local path; uploadFile changes and returns the
			// same message, or throws if the upload fails, in which case nothing is sent.
			if (!dataportMsg.getDataFile().isEmpty()) {
				dataportMsg = uploadFile(dataportMsg);
			}

			Gson gson = new Gson();
			String json = gson.toJson(dataportMsg);

			if (this.debug) System.out.println("Message body: " + json);

			Message msg = new Message(json.getBytes(Message.DEFAULT_IOTHUB_MESSAGE_CHARSET));
			// The message itself is passed as the context for eventCallback's delivery report.
			this.iotDeviceClient.sendEventAsync(msg, this.eventCallback, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendDatportQuery(String identifier, String value, DataPortMessage dataportMsg) {
		try {
			// For identifier "ean" and value "42" this yields { productdata(ean: "42") }.
			String dataportQuery = String.format("{ productdata(%s: \"%s\") }", identifier, value);

			// Overwrites the caller's searchQuery in place.
			dataportMsg.setSearchQuery(dataportQuery);

			if (this.iotDeviceClient == null) {
				createClient();
			}

			Gson gson = new Gson();
			String json = gson.toJson(dataportMsg);

			Message msg = new Message(json.getBytes(Message.DEFAULT_IOTHUB_MESSAGE_CHARSET));
			// No delivery callback or context is registered, so the outcome of this send is not
			// reported.
			this.iotDeviceClient.sendEventAsync(msg, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<DataPort> getDataPortAddressBook() {
		DataPortApi dataPortApi = new DataPortApi();

		return dataPortApi.getDataPorts();
	}

	private void createClient() {
		this.iotConnectionString = String.format("HostName=%s;DeviceId=%s;SharedAccessKey=%s", this.iotHubHostName,
				this.deviceId, this.sharedAccessKey);

		// the shared access key is masked in the debug output
		if (this.debug) System.out.println("Client will try to connect to this connectionString: "
				+ String.format("HostName=%s;DeviceId=%s;SharedAccessKey=***", this.iotHubHostName, this.deviceId));

		try {
			IotHubClientProtocol protocol = IotHubClientProtocol.AMQPS;

			if (this.debug) System.out.println("Start to create client with AMQPS protocol");

			// If this throws, iotDeviceClient keeps its previous value, so a first failure leaves
			// it null and the null checks in the other methods retry the build.
			this.iotDeviceClient = new DeviceClient(this.iotConnectionString, protocol);
			// A hub whose certificate is not under the SDK's built-in roots, such as a local one,
			// is trusted through the certificate file that this setting names.
			if (System.getProperty("iotHubCertificatePath") != null) {
				this.iotDeviceClient.setOption("SetCertificatePath", System.getProperty("iotHubCertificatePath"));
			}

			if (this.debug) System.out.println("Client created");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private DataPortMessage uploadFile(DataPortMessage dataportMsg) {
		try {
			CloudStorageAccount cloudStorageAccount = CloudStorageAccount.parse(this.csaConnectionString);
			CloudBlobClient cloudBlobClient = cloudStorageAccount.createCloudBlobClient();
			CloudBlobContainer cloudBlobContainer = cloudBlobClient.getContainerReference("datafiles");

			// building the file name that will be used
			// UUID for filename and extracting the suffix from the original filename
			UUID uuid = UUID.randomUUID();
			String fileExt = "";
			String originalFileName = dataportMsg.getOriginalFileName();
			// Index -1 means no dot and index 0 means a name such as ".cfg"; both leave fileExt
			// empty.
			if (originalFileName.lastIndexOf(".") != -1 && originalFileName.lastIndexOf(".") != 0) {
				fileExt = originalFileName.substring(originalFileName.lastIndexOf(".") + 1);
			}
			// For "report.csv" fileExt is "csv" and the name is a random UUID plus ".csv"; an
			// empty extension still keeps the trailing dot.
			String dataportsFileName = uuid + "." + fileExt;

			if (this.debug)
				System.out.println("Upload file: " + dataportMsg.getDataFile() + " as " + dataportsFileName);

			CloudBlockBlob cloudBlockBlob = cloudBlobContainer.getBlockBlobReference(dataportsFileName);
			cloudBlockBlob.uploadFromFile(dataportMsg.getDataFile());

			// Reached only after a successful upload, so dataFile switches from the local path to
			// the base URL followed by the UUID name.
			dataportMsg.setDataFile(this.csaPublicBaseUrl + dataportsFileName);
		} catch (Exception e) {
			// Receivers cannot download a local path, so the send stops here and prints this.
			throw new RuntimeException("Upload of " + dataportMsg.getDataFile() + " failed", e);
		}

		return dataportMsg;
	}
}
