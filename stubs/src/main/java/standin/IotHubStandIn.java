/*
 * Stand-in for the Azure IoT Hub and the DataPorts platform behind it; not part of the product.
 * Devices connect over AMQPS (a Proton-J reactor on 127.0.0.1:5671, TLS with the key store that
 * stubs/start makes) and put a SAS token on the $cbs node; a token signed with a key from the
 * device registry that has not expired is answered 200 and gives that connection the device's
 * links, any other is answered 401. What a device sends on /devices/{id}/messages/events is
 * accepted and routed, its top-level keys capitalised, to the /devices/{id}/messages/devicebound
 * link of its destinationDataPort, held until that device is connected and has given credit. It
 * also creates the public "datafiles" blob container and serves the address book over HTTP.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.BlobContainerPublicAccessType;
import com.sun.net.httpserver.HttpServer;
import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.messaging.Accepted;
import org.apache.qpid.proton.amqp.messaging.AmqpValue;
import org.apache.qpid.proton.amqp.messaging.ApplicationProperties;
import org.apache.qpid.proton.amqp.messaging.Data;
import org.apache.qpid.proton.amqp.messaging.Properties;
import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.engine.BaseHandler;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Link;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.engine.SslDomain;
import org.apache.qpid.proton.message.Message;
import org.apache.qpid.proton.reactor.Reactor;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Forwards each device's message straight to another device's device-bound link. In Azure IoT Hub,
 * by contrast, device-to-cloud messages go to back-end services, and a device receives only
 * cloud-to-device messages that a service sends.
 */
public class IotHubStandIn extends BaseHandler {
	private java.util.Properties devices = new java.util.Properties();
	private SslDomain sslDomain = Proton.sslDomain();
	private Map<String, Deque<String>> held = new HashMap<>();
	private Map<String, Sender> devicebound = new HashMap<>();

	/**
	 * Arguments: device registry file, PKCS12 key store, its password, blob storage connection
	 * string, address-book HTTP port.
	 */
	public static void main(String[] args) throws Exception {
		IotHubStandIn hub = new IotHubStandIn();
		hub.devices.load(new FileInputStream(args[0]));
		char[] password = args[2].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(args[1]), password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);
		hub.sslDomain.init(SslDomain.Mode.SERVER);
		hub.sslDomain.setSslContext(sslContext);
		hub.sslDomain.setPeerAuthentication(SslDomain.VerifyMode.ANONYMOUS_PEER);

		CloudStorageAccount.parse(args[3]).createCloudBlobClient().getContainerReference("datafiles")
				.createIfNotExists(BlobContainerPublicAccessType.BLOB, null, null);

		List<Map<String, String>> addressBook = new ArrayList<>();
		for (String deviceId : new TreeSet<>(hub.devices.stringPropertyNames())) {
			addressBook.add(Map.of("address", deviceId));
		}
		byte[] addressBookJson = new Gson().toJson(addressBook).getBytes(UTF_8);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[4])), 0);
		http.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, addressBookJson.length);
			exchange.getResponseBody().write(addressBookJson);
			exchange.close();
		});
		http.start();

		Reactor reactor = Proton.reactor();
		reactor.acceptor("127.0.0.1", 5671, hub);
		reactor.run();
	}

	@Override
	public void onConnectionBound(Event event) {
		event.getTransport().ssl(sslDomain);
	}

	@Override
	public void onConnectionRemoteOpen(Event event) {
		// The devices whose tokens this connection has put.
		event.getConnection().setContext(new HashSet<String>());
		event.getConnection().open();
	}

	@Override
	public void onSessionRemoteOpen(Event event) {
		event.getSession().open();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onLinkRemoteOpen(Event event) {
		Link link = event.getLink();
		link.setSource(link.getRemoteSource());
		link.setTarget(link.getRemoteTarget());
		String address = link instanceof Sender ? link.getRemoteSource().getAddress() : link.getRemoteTarget().getAddress();
		// "/devices/{id}/messages/events" and "/devices/{id}/messages/devicebound"
		String[] path = address.split("/");
		Set<String> authorised = (Set<String>) link.getSession().getConnection().getContext();
		link.open();
		if (address.equals("$cbs") && link instanceof Sender) {
			link.getSession().setContext(link);
		} else if (address.equals("$cbs") || path.length == 5 && authorised.contains(path[2]) && path[4].equals("events")) {
			((Receiver) link).flow(100);
		} else if (path.length == 5 && authorised.contains(path[2]) && path[4].equals("devicebound")) {
			link.setContext(path[2]);
			devicebound.put(path[2], (Sender) link);
		} else {
			link.setCondition(new ErrorCondition(Symbol.valueOf("amqp:unauthorized-access"), "Not authorised for " + address));
			link.close();
		}
	}

	@Override
	public void onLinkFlow(Event event) {
		if (event.getLink().getContext() != null) deliver((String) event.getLink().getContext());
	}

	@Override
	public void onLinkRemoteClose(Event event) {
		devicebound.remove(event.getLink().getContext(), event.getLink());
		event.getLink().close();
	}

	@Override
	public void onSessionRemoteClose(Event event) {
		event.getSession().close();
	}

	@Override
	public void onConnectionRemoteClose(Event event) {
		event.getConnection().close();
	}

	@Override
	public void onTransportClosed(Event event) {
		devicebound.values().removeIf(sender -> sender.getSession().getConnection() == event.getConnection());
	}

	@Override
	public void onDelivery(Event event) {
		Delivery delivery = event.getDelivery();
		if (event.getLink() instanceof Sender) {
			// The device's outcome is not looked at, and the message has already left the queue,
			// so an abandoned or rejected message is lost. IoT Hub, by contrast, puts an abandoned
			// cloud-to-device message back in the queue for redelivery.
			if (delivery.remotelySettled()) delivery.settle();
			return;
		}
		if (delivery.isPartial()) return;
		Receiver receiver = (Receiver) event.getLink();
		byte[] bytes = new byte[delivery.pending()];
		receiver.recv(bytes, 0, bytes.length);
		receiver.advance();
		receiver.flow(1);
		delivery.disposition(Accepted.getInstance());
		delivery.settle();
		Message message = Proton.message();
		message.decode(bytes, 0, bytes.length);
		if (receiver.getRemoteTarget().getAddress().equals("$cbs")) {
			putToken(receiver, message);
		} else {
			Binary body = ((Data) message.getBody()).getValue();
			route(new String(body.getArray(), body.getArrayOffset(), body.getLength(), UTF_8));
		}
	}

	/**
	 * Checks a token "SharedAccessSignature sr={resource}&sig={signature}&se={expiry}" against the
	 * registry and answers on the $cbs sender of the same session.
	 */
	@SuppressWarnings("unchecked")
	private void putToken(Receiver receiver, Message request) {
		Map<String, String> token = new HashMap<>();
		String text = (String) ((AmqpValue) request.getBody()).getValue();
		for (String field : text.substring(text.indexOf(' ') + 1).split("&")) {
			token.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
		}
		String resource = URLDecoder.decode(token.get("sr"), UTF_8);
		String deviceId = resource.substring(resource.lastIndexOf('/') + 1);
		int status = 401;
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(Base64.getDecoder().decode(devices.getProperty(deviceId, "")), "HmacSHA256"));
			byte[] signature = mac.doFinal((token.get("sr") + "\n" + token.get("se")).getBytes(UTF_8));
			if (devices.containsKey(deviceId) && Long.parseLong(token.get("se")) > System.currentTimeMillis() / 1000
					&& MessageDigest.isEqual(signature, Base64.getDecoder().decode(URLDecoder.decode(token.get("sig"), UTF_8)))) {
				status = 200;
				((Set<String>) receiver.getSession().getConnection().getContext()).add(deviceId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("put-token for " + deviceId + ": " + status);
		Message reply = Proton.message();
		Properties properties = new Properties();
		properties.setCorrelationId(request.getMessageId());
		reply.setProperties(properties);
		reply.setApplicationProperties(new ApplicationProperties(Map.<String, Object>of("status-code", status,
				"status-description", status == 200 ? "OK" : "Unauthorized")));
		send((Sender) receiver.getSession().getContext(), reply);
	}

	private void route(String json) {
		JsonObject sent = JsonParser.parseString(json).getAsJsonObject();
		JsonObject routed = new JsonObject();
		for (Map.Entry<String, JsonElement> entry : sent.entrySet()) {
			routed.add(Character.toUpperCase(entry.getKey().charAt(0)) + entry.getKey().substring(1), entry.getValue());
		}
		String destination = sent.has("destinationDataPort") ? sent.get("destinationDataPort").getAsString() : "";
		if (!devices.containsKey(destination)) {
			System.out.println("Dropped, unknown destination: " + json);
			return;
		}
		// Held messages live only in memory, with no limit and no expiry. IoT Hub's
		// cloud-to-device queue, by contrast, is bounded per device, and its messages expire after
		// a time to live.
		held.computeIfAbsent(destination, key -> new ArrayDeque<>()).add(routed.toString());
		deliver(destination);
	}

	private void deliver(String deviceId) {
		Sender sender = devicebound.get(deviceId);
		Deque<String> queue = held.getOrDefault(deviceId, new ArrayDeque<>());
		while (sender != null && sender.getCredit() > 0 && !queue.isEmpty()) {
			Message message = Proton.message();
			message.setBody(new Data(new Binary(queue.poll().getBytes(UTF_8))));
			send(sender, message);
		}
	}

	private void send(Sender sender, Message message) {
		byte[] buffer = new byte[256 * 1024];
		int length = message.encode(buffer, 0, buffer.length);
		sender.delivery(UUID.randomUUID().toString().getBytes(UTF_8));
		sender.send(buffer, 0, length);
		sender.advance();
	}
}
