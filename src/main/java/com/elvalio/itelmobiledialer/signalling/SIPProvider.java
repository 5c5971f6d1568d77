/*
 * State is split between static volatile fields that screens read (registered, callState, balance)
 * and instance state used by three kinds of threads: callers, the receive loop, and the single
 * worker, which runs both the one-second tick and every queued send. restart has to come first,
 * because it makes the socket, receiver and worker that send and tick depend on; until then sends
 * are dropped. The tick compares its counter with due ticks set by requestConfig, register and
 * startHeartbeat to retry the lookup, refresh the REGISTER or send keep-alives. stop takes all of
 * it down again.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.CallInfo;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.ims.ImageUploader;
import com.elvalio.itelmobiledialer.media.MediaCodec;
import com.elvalio.itelmobiledialer.media.MediaSession;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.newMessaging.MessageProcessor;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallNotification;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.DeviceUtil;
import com.elvalio.itelmobiledialer.util.DurationFormatter;
import com.elvalio.itelmobiledialer.video.media.H263PlusMediaController;
import com.elvalio.itelmobiledialer.video.media.H264MediaController;
import com.elvalio.itelmobiledialer.video.media.MediaController;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The dialer's SIP side. It looks up the operator's configuration for the stored operator code,
 * then registers the account with the switch and keeps the registration (in heartbeat mode, only
 * the path to the switch) alive. All of it is SIP text over one UDP socket: one receive loop hands
 * each packet to dispatch, which picks the section by the request's method or the response's
 * CSeq method, and a call's RTP, on the same socket, to mediaCodec. Sends are queued to the
 * provider's worker thread, so callers on the main thread never block.
 *
 * Sections: lifecycle; transport; configuration lookup; registration and heartbeat; calls and
 * media; presence and subscriptions; instant messages and groups; SMS, sign-up and rate.
 */
public class SIPProvider {
	private static final String TAG = "SIPProvider";
	/**
	 * Used both to encode packets and to count Content-Length, so the length is in bytes, not
	 * characters.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/** Registration lifetime asked of the switch, in seconds. */
	private static final int EXPIRES = 300;

	/**
	 * Set by the first 200 to a REGISTER; cleared on an unregister, a refusal or stop. It decides
	 * whether a 200 runs the first-registration steps.
	 */
	public static volatile boolean registered;
	/** True once the switch has accepted a presence publish. */
	public static volatile boolean hasEtag;
	/** True once the operator's configuration is in. */
	public static volatile boolean initialized;
	/** True while call media runs. */
	public static volatile boolean mediaActive;
	/**
	 * Kept as the switch's text, replaced by updateBalance from REGISTER and SMS answers.
	 */
	public static volatile String balance = "0";
	public static volatile String currency = "";
	/**
	 * READY when idle, CALLING after startCall, RINGING for an incoming INVITE, _200_OK once
	 * connected; changed under callLock.
	 */
	public static volatile CallState callState = CallState.READY;
	/**
	 * stop clears it only while it still points at this provider's socket.
	 */
	public static volatile DatagramSocket udpSocket;
	/** Bytes of received audio; AudioPlayer adds each packet's. */
	public static volatile long receivedAudioBytes;
	public static boolean skipPhoneNumber;
	public static boolean signupEnabled;
	/**
	 * Static and shared: onConfigResponse resets and refills it under its own lock, and
	 * saveStunInfo serialises it.
	 */
	private static final StunInfo stunInfo = new StunInfo();

	/**
	 * Gets RTP from the receive loop while mediaActive, and plays the ringback.
	 */
	public MediaCodec mediaCodec = new MediaCodec(this);
	public MediaSession mediaSession = new MediaSession(this);
	/** 0 voice, anything else video. */
	public int callType;
	/** True while the phone's own line is off hook during a connected call. */
	public volatile boolean phoneOffHook;
	/** The SMS proxy; port 0 means no SMS. */
	public InetSocketAddress proxyAddress;
	public InetSocketAddress topUpServerAddress;
	public CallLogDatabase callLog;

	private final DialerService service;
	private final SharedPreferences prefs;
	private final Random random = new Random();
	/**
	 * One counter for every request the provider builds, so CSeq numbers keep rising across
	 * methods.
	 */
	private final AtomicInteger cseq = new AtomicInteger();
	/**
	 * Fixed for the provider's life, so every REGISTER, refresh and unregister belongs to one
	 * registration.
	 */
	private final String registerCallId;
	private volatile MessageProcessor messageProcessor;
	private volatile SubscriptionThread subscriptionThread;
	private volatile ScheduledExecutorService worker;
	/** This provider's socket; udpSocket shows it to the screens. */
	private volatile DatagramSocket socket;
	private Thread receiver;
	private volatile InetSocketAddress switchAddress;
	/**
	 * Until findLocalIp finds a route to the switch, Via, Contact and the SDP carry the loopback
	 * address.
	 */
	private volatile String localIp = "127.0.0.1";

	/** Worker ticks (one a second) and the ticks at which the next lookup, REGISTER and ping are due. */
	private volatile int ticks;
	/**
	 * nextRegisterTick starts at MAX_VALUE so the tick never registers before a REGISTER has set a
	 * due tick; a refusal or an unregister puts it back there to stop retries.
	 */
	private volatile int nextConfigTick, nextRegisterTick = Integer.MAX_VALUE, nextPingTick;
	/**
	 * True from restart until the first config answer; while true the tick only retries the
	 * lookup, so keep-alives and REGISTERs wait.
	 */
	private volatile boolean configPending;
	/**
	 * heartbeatAnswered is set by dispatch when a packet of bare line ends arrives.
	 */
	private volatile boolean heartbeat, heartbeatAnswered;
	/**
	 * Digest state from the last 401: realm, nonce, whether qop=auth was offered, and how many
	 * times the nonce has been used.
	 */
	private int registerExpires = EXPIRES;
	private String realm, nonce;
	private boolean qop;
	private int nonceCount;

	public SIPProvider(DialerService service) {
		this.service = service;
		// Holds config_server, switch_ip and switch_port, the presence settings and
		// user_busy_in_send_message.
		prefs = service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		callLog = CallLogDatabase.getInstance(service);
		registerCallId = tag() + "@" + tag();
	}

	public static StunInfo getStunInfo() {
		return stunInfo;
	}

	public Context getContext() {
		return service;
	}

	// ---------------------------------------------------------------- lifecycle

	/**
	 * Looks the configuration up again and registers once it is in. Safe to call often: the
	 * socket, the receive loop, the worker and the messaging threads are made only when missing.
	 */
	public synchronized void restart() {
		try {
			// After stop the socket is closed, so a new one is made; udpSocket shows it to the
			// screens.
			if (socket == null || socket.isClosed()) udpSocket = socket = new DatagramSocket();
		} catch (IOException e) {
			Log.e(TAG, "no UDP socket", e);
			// Without a socket nothing else starts; a later restart tries again.
			return;
		}
		// The receive loop ends when its socket closes, so after stop a new loop is started here
		// for the new socket.
		if (receiver == null || !receiver.isAlive()) {
			receiver = new Thread(receiveLoop, "SIPProvider receiver");
			receiver.start();
		}
		// stop sets worker to null, so a restart after stop makes a new executor and a new tick
		// schedule; one thread keeps sends in order and never runs them alongside a tick.
		if (worker == null) {
			worker = Executors.newSingleThreadScheduledExecutor();
			// With a fixed delay, a slow tick pushes later ticks back instead of bunching them, so
			// ticks count roughly seconds.
			worker.scheduleWithFixedDelay(tick, 1, 1, TimeUnit.SECONDS);
		}
		if (messageProcessor == null) messageProcessor = new MessageProcessor(service, this);
		if (subscriptionThread == null) subscriptionThread = new SubscriptionThread(this);
		// While registered the header keeps "Registered": the registration answer only announces a change.
		if (!registered) service.sendDisplayStatus(service.getStatusText(27));
		// Set before the request goes out, because onConfigResponse drops any answer that arrives
		// while it is false.
		configPending = true;
		requestConfig();
	}

	/**
	 * Stops everything the provider runs, a call going on first. With unregister, a REGISTER with
	 * lifetime 0 goes out first.
	 */
	public void stop(boolean unregister) {
		// endCall needs the socket and the worker to queue its CANCEL or BYE, so it runs before
		// they go.
		endCall();
		configPending = false;
		heartbeat = false;
		// register does nothing unless initialized, so the unregister has to be queued before
		// initialized is cleared and before the worker shuts down.
		if (unregister) register(0);
		registered = false;
		initialized = false;
		if (subscriptionThread != null) subscriptionThread.stopSending();
		subscriptionThread = null;
		if (messageProcessor != null) messageProcessor.stopProcessor();
		messageProcessor = null;
		// Swapped out first, so a send from another thread sees null and drops its packet instead
		// of meeting a shut-down executor.
		ScheduledExecutorService w = worker;
		worker = null;
		if (w != null) {
			// shutdown still runs the sends already queued, such as the BYE and the unregister;
			// waiting up to 1 s before closing the socket gives them time.
			w.shutdown();
			try {
				w.awaitTermination(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Log.w(TAG, "stop interrupted");
			}
		}
		DatagramSocket s = socket;
		if (s != null) s.close();
		if (udpSocket == s) udpSocket = null;
	}

	/**
	 * Called by the subscription sender whenever nothing is left to send: keeps the contacts the
	 * subscriptions were sent for.
	 */
	public void saveLastContacts() {
		service.saveLastContacts();
	}

	/**
	 * Finds the local address the switch is reached from again, and re-registers with it.
	 */
	public void refreshLocalAddress() {
		findLocalIp();
		if (registered) register(registerExpires);
	}

	private void findLocalIp() {
		InetSocketAddress target = switchAddress;
		if (target == null) return;
		DatagramSocket probe = null;
		try {
			probe = new DatagramSocket();
			// Connecting a UDP socket sends nothing, but it makes the system choose a route, so
			// its local address is the interface the switch is reached through. Without a switch
			// address, or when connect fails, localIp keeps its last value.
			probe.connect(target);
			localIp = probe.getLocalAddress().getHostAddress();
		} catch (IOException e) {
			Log.w(TAG, "no route to " + target);
		} finally {
			if (probe != null) probe.close();
		}
	}

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			try {
				// Only the worker thread increments ticks; other threads only read it to set due
				// ticks.
				ticks++;
				// Order of precedence: a pending lookup holds back everything else; in heartbeat
				// mode only keep-alives go out, one every 15 ticks, and no REGISTER.
				if (configPending) {
					if (ticks >= nextConfigTick) requestConfig();
				} else if (heartbeat) {
					if (ticks >= nextPingTick) {
						nextPingTick = ticks + 15;
						// CRLFCRLF keep-alive to the switch; dispatch notes the bare CRLF answer.
						send("\r\n\r\n");
					}
				} else if (ticks >= nextRegisterTick) {
					// Covers both the refresh at half the granted lifetime and the retry of an
					// unanswered REGISTER 5 ticks later.
					register(registerExpires);
				}
			} catch (RuntimeException e) {
				Log.e(TAG, "tick", e);
			}
		}
	};

	// ---------------------------------------------------------------- transport

	private final Runnable receiveLoop = new Runnable() {
		@Override
		public void run() {
			// Holds the socket it started with; after stop closes it the loop ends, even if
			// restart has made a new one.
			DatagramSocket socket = SIPProvider.this.socket;
			// One buffer is reused for every receive, so mediaCodec.receive gets bytes that the
			// next packet overwrites.
			byte[] buffer = new byte[8192];
			while (socket != null && !socket.isClosed()) {
				try {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					// RTP version 2 sets the top two bits of the first byte to 10, so 0x80 or 0x90
					// passes the mask; SIP text starts with a letter, CR or LF, whose top bits are
					// 01 or 00.
					if ((buffer[0] & 0xC0) == 0x80) {
						// Outside a call, RTP is dropped.
						if (mediaActive) mediaCodec.receive(buffer, 0, packet.getLength());
						continue;
					}
					dispatch(new ByteArray(buffer, packet.getLength()), (InetSocketAddress) packet.getSocketAddress());
				} catch (IOException e) {
					// Closing the socket in stop makes receive throw; that exception is not
					// logged, and the while condition then ends the loop.
					if (!socket.isClosed()) Log.e(TAG, "receive", e);
				} catch (RuntimeException e) {
					// A malformed packet, such as a status code that is not a number, is logged
					// and the loop goes on.
					Log.e(TAG, "dispatch", e);
				}
			}
		}
	};

	/**
	 * Hands a packet to its section: a request by its method (code 0), a response by its CSeq
	 * method and status code. A packet of bare line ends answers a keep-alive.
	 */
	private void dispatch(ByteArray pkt, InetSocketAddress from) {
		String text = pkt.toString();
		// For example "\r\n", the switch's answer to a keep-alive.
		if (text.trim().length() == 0) {
			heartbeatAnswered = true;
			return;
		}
		int end = text.indexOf('\r');
		String firstLine = end < 0 ? text : text.substring(0, end);
		String method;
		int code = 0;
		if (firstLine.startsWith("SIP/2.0 ")) {
			// "SIP/2.0 401 Unauthorized" gives 401; a response is routed by the last word of its
			// CSeq, so "CSeq: 7 REGISTER" gives REGISTER.
			code = Integer.parseInt(firstLine.substring(8, 11));
			String[] cseqParts = header(pkt, "CSeq: ").split(" ");
			method = cseqParts[cseqParts.length - 1];
		} else {
			// "INVITE sip:... SIP/2.0" gives INVITE; a line with no space gives "", which falls to
			// default.
			method = firstLine.substring(0, Math.max(0, firstLine.indexOf(' ')));
		}
		switch (method) {
			case "OPTIONS":
				// Only answers count; an incoming OPTIONS request is ignored.
				if (code != 0) onConfigResponse(code, text);
				break;
			case "REGISTER":
				if (code != 0) onRegisterResponse(code, pkt);
				break;
			case "ACK":
				// Ends a call's INVITE or a message's 200; each section passes over the other's Call-IDs.
				onMessagePacket(method, code, pkt, from);
			case "INVITE":
			case "BYE":
			case "CANCEL":
			case "INFO":
				onCallPacket(method, code, pkt, from);
				break;
			case "PUBLISH":
			case "SUBSCRIBE":
			case "NOTIFY":
				onPresencePacket(method, code, pkt, from);
				break;
			case "MESSAGE":
				onMessagePacket(method, code, pkt, from);
				break;
			// SMS, SIGNUP, RATE and any other method; onServicePacket keeps only final answers.
			default:
				onServicePacket(method, code, pkt, from);
		}
	}

	/**
	 * Queues the packet to the switch.
	 */
	void send(String packet) {
		// Before the config answer switchAddress is null, and the packet is dropped.
		send(packet, switchAddress);
	}

	/**
	 * Queues the packet for the worker thread, which sends it.
	 */
	void send(String packet, final InetSocketAddress to) {
		// Local copies, so a concurrent stop cannot null them between the check and the use.
		final DatagramSocket socket = this.socket;
		ScheduledExecutorService w = worker;
		if (socket == null || w == null || to == null) {
			Log.w(TAG, "not started, packet dropped");
			return;
		}
		// Encoded on the caller's thread; the worker only does the socket send.
		final byte[] bytes = packet.getBytes(UTF8);
		try {
			w.execute(new Runnable() {
				@Override
				public void run() {
					try {
						socket.send(new DatagramPacket(bytes, bytes.length, to));
					} catch (IOException e) {
						Log.w(TAG, "send to " + to + " failed", e);
					}
				}
			});
		} catch (RejectedExecutionException e) {
			Log.w(TAG, "stopped, packet dropped");
		}
	}

	private static String hostOf(InetSocketAddress address) {
		// The numeric address and port joined by a colon, used in request URIs and in From and To.
		return address.getAddress().getHostAddress() + ":" + address.getPort();
	}

	/**
	 * Starts a request to the switch: request line, Via, Max-Forwards, From (the account), To,
	 * Call-ID and CSeq. The caller adds its own headers and ends it with finish.
	 */
	StringBuilder request(String method, String toUser, String callId) {
		return request(method, toUser, callId, switchAddress);
	}

	private StringBuilder request(String method, String toUser, String callId, InetSocketAddress target) {
		String host = hostOf(target);
		// With no account yet, as before a sign-up, requests go out as "anonymous".
		String user = getUserName().length() == 0 ? "anonymous" : getUserName();
		StringBuilder sb = new StringBuilder();
		sb.append(method).append(" sip:").append(toUser).append('@').append(host).append(" SIP/2.0\r\n");
		// Reads the socket's port without a null check, so this needs the socket made by restart.
		sb.append("Via: SIP/2.0/UDP ").append(localIp).append(':').append(socket.getLocalPort())
				.append(";branch=z9hG4bK").append(tag()).append(";rport\r\n");
		sb.append("Max-Forwards: 70\r\n");
		// Every request gets a fresh From tag and, below, a fresh CSeq number.
		sb.append("From: <sip:").append(user).append('@').append(host).append(">;tag=").append(tag()).append("\r\n");
		sb.append("To: <sip:").append(toUser).append('@').append(host).append(">\r\n");
		sb.append("Call-ID: ").append(callId).append("\r\n");
		sb.append("CSeq: ").append(cseq.incrementAndGet()).append(' ').append(method).append("\r\n");
		return sb;
	}

	/**
	 * Ends a packet: Content-Length as the last header, the blank line, then the body.
	 */
	static String finish(StringBuilder sb, String body) {
		// Counts UTF-8 bytes, not characters: the body "héllo" gives Content-Length 6.
		return sb.append("Content-Length: ").append(body.getBytes(UTF8).length).append("\r\n\r\n").append(body).toString();
	}

	/**
	 * A header's value up to the line end, trimmed, or "" when absent.
	 */
	static String header(ByteArray pkt, String name) {
		ByteArray value = new ByteArray(64);
		pkt.getStrValueUptoSlashR(name, value, 1000);
		// Trimmed, so "Expires:  300 " reads as "300" and a header holding only spaces reads as
		// absent.
		return value.toString().trim();
	}

	/**
	 * A parameter of a header value (name="value" or name=value), or "".
	 */
	static String param(String value, String name) {
		// The start or [ ,;] before the name keeps "cnonce" from matching "nonce": param("Digest
		// realm=\"sw\", nonce=\"ab12\"", "nonce") gives ab12.
		Matcher m = Pattern.compile("(?:^|[ ,;])" + name + "=\"?([^\",;]*)").matcher(value);
		return m.find() ? m.group(1) : "";
	}

	private String tag() {
		// Clearing the sign bit leaves 63 random bits, so the hex has at most 16 digits and its
		// length varies, because leading zeros are dropped.
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	/**
	 * Appends unique characters to a tag or branch.
	 */
	public void appendUniqueSuffix(ByteArray buf) {
		buf.append(tag());
	}

	// ---------------------------------------------------------------- configuration lookup

	/**
	 * The configuration server, "host:port" from the setting config_server.
	 */
	private InetSocketAddress configServer() {
		String setting = prefs.getString("config_server", service.getString(R.string.config_server));
		// Split at the last colon, so "host:5060" gives the host and port 5060; a value with no
		// colon, or with a port that is not a number, throws.
		int colon = setting.lastIndexOf(':');
		return new InetSocketAddress(setting.substring(0, colon), Integer.parseInt(setting.substring(colon + 1)));
	}

	/**
	 * Asks the configuration server for the operator code's configuration (OPTIONS with
	 * X-Operator-Code). Resent every 3 s until answered.
	 */
	private void requestConfig() {
		String code = service.getOpCode();
		// Falls back to the primary operator code when none is stored.
		if (code.length() == 0) code = service.getPrimaryOpcode();
		// Set before sending, so the tick resends 3 ticks later unless an answer clears
		// configPending first.
		nextConfigTick = ticks + 3;
		InetSocketAddress server = configServer();
		// Each try gets a fresh Call-ID; dispatch routes the answer by the CSeq method alone, so
		// an answer to any try is taken.
		StringBuilder sb = request("OPTIONS", "config", tag(), server);
		sb.append("X-Operator-Code: ").append(code).append("\r\n");
		send(finish(sb, ""), server);
	}

	/**
	 * 200 carries the configuration as "name=value" lines naming StunInfo's fields; anything else
	 * means the code names no operator, and the user is asked for one.
	 */
	private void onConfigResponse(int code, String text) {
		// Only the first answer while pending counts; late answers to earlier tries are dropped.
		if (!configPending) return;
		// Cleared first, so a refusal also stops the retries; the lookup starts again only through
		// restart.
		configPending = false;
		if (code != 200) {
			service.sendDisplayStatus(service.getStatusText(5));
			service.requestOperator();
			return;
		}
		// Reset before refilling, so fields this answer leaves out do not keep an earlier
		// operator's values.
		synchronized (stunInfo) {
			stunInfo.reset();
			// The body starts after the first blank line; a line such as "switchPort=5060" sets
			// that field.
			for (String line : text.substring(text.indexOf("\r\n\r\n") + 4).split("\r?\n")) applyConfigLine(line);
		}
		skipPhoneNumber = stunInfo.skipPhoneNumber;
		saveStunInfo();
		String host = stunInfo.switchIp;
		switchAddress = new InetSocketAddress(host, stunInfo.switchPort);
		// An empty SMS proxy or top-up IP means the switch's own host.
		proxyAddress = new InetSocketAddress(stunInfo.smsProxyIp.length() == 0 ? host : stunInfo.smsProxyIp, stunInfo.smsProxyPort);
		topUpServerAddress = new InetSocketAddress(stunInfo.topUpServerIp.length() == 0 ? host : stunInfo.topUpServerIp, stunInfo.mobileTopUpServerPort);
		prefs.edit().putString("switch_ip", host).putString("switch_port", String.valueOf(stunInfo.switchPort)).commit();
		// The route to the new switch is found before the REGISTER, so Via and Contact carry the
		// right local address.
		findLocalIp();

		service.setOperatorName(stunInfo.operatorName);
		service.sendOperatorWebsite();
		service.saveAccessIfEmpty(stunInfo.defaultAccessNumber);
		initialized = true;
		service.registerAccount();
		// In heartbeat mode the REGISTER waits for stopHeartbeat or stopSignup; register itself
		// also does nothing without credentials.
		if (!heartbeat) register(EXPIRES);
	}

	/**
	 * Sets the StunInfo field a "name=value" line names. Lists are comma-separated; unknown names
	 * are skipped.
	 */
	private static void applyConfigLine(String line) {
		int eq = line.indexOf('=');
		// Skips lines with no "=" or with nothing before it, such as blank lines.
		if (eq <= 0) return;
		String value = line.substring(eq + 1).trim();
		try {
			// Class.getField finds only public fields, so a missing or non-public name throws and
			// the line is skipped.
			Field field = StunInfo.class.getField(line.substring(0, eq).trim());
			Class<?> type = field.getType();
			// "1" or "true" in any case sets the field to true; anything else sets it to false.
			if (type == boolean.class) field.setBoolean(stunInfo, value.equals("1") || value.equalsIgnoreCase("true"));
			else if (type == int.class) field.setInt(stunInfo, Integer.parseInt(value));
			else if (type == ByteArray.class) field.set(stunInfo, new ByteArray(value));
			else if (type == ArrayList.class) field.set(stunInfo, new ArrayList<String>(value.length() == 0 ? new ArrayList<String>() : Arrays.asList(value.split(","))));
			else field.set(stunInfo, value);
		} catch (Exception e) {
			Log.w(TAG, "configuration line skipped: " + line);
		}
	}

	/**
	 * Keeps the configuration in STUN_INFO.txt, where the Options screen reads it.
	 */
	private void saveStunInfo() {
		try {
			// Written with ObjectOutputStream despite the .txt name, so it has to be read back
			// with ObjectInputStream; a StunInfo that cannot be serialised makes writeObject throw
			// an IOException, which is logged here.
			ObjectOutputStream out = new ObjectOutputStream(service.openFileOutput("STUN_INFO.txt", Context.MODE_PRIVATE));
			out.writeObject(stunInfo);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "STUN_INFO.txt not written", e);
		}
	}

	// ---------------------------------------------------------------- registration and heartbeat

	private boolean hasCredentials() {
		return service.getUsername().length() != 0 && service.getPassword().length() != 0;
	}

	/**
	 * Sends a REGISTER for the stored account with the given lifetime (0 unregisters), with the
	 * digest answer to the switch's last challenge and the push id. Resent after 5 s unanswered.
	 */
	private synchronized void register(int expires) {
		// Before the config is in, or without both username and password, nothing is sent.
		if (!initialized || !hasCredentials()) return;
		// Kept so the tick's retry or refresh uses the same lifetime, and so the 200 can tell
		// whether it answers an unregister.
		registerExpires = expires;
		// If no answer comes, the tick resends after 5 ticks; a 200 moves this to half the granted
		// lifetime.
		nextRegisterTick = ticks + 5;
		if (!registered && expires != 0) {
			service.sendDisplayStatus(service.getStatusText(1));
			service.sendRegistrationImage(false);
		}
		String user = service.getUsername();
		String uri = "sip:" + user + "@" + hostOf(switchAddress);
		StringBuilder sb = request("REGISTER", user, registerCallId);
		sb.append("Contact: <sip:").append(user).append('@').append(localIp).append(':').append(socket.getLocalPort()).append(">\r\n");
		sb.append("Expires: ").append(expires).append("\r\n");
		String pushId = service.getGcmRegistrationId();
		if (pushId.length() != 0) sb.append("X-Push-Id: ").append(pushId).append("\r\n");
		// With no challenge yet, the first REGISTER goes out without Authorization, which draws
		// the switch's 401.
		if (nonce != null) {
			// nc counts uses of the nonce as 8 hex digits: the first REGISTER after a challenge
			// sends 00000001, and a refresh under the same nonce sends 00000002.
			String nc = String.format("%08x", ++nonceCount);
			// A fresh cnonce for each request, and only under qop; without one, digest uses the
			// short form.
			String cnonce = qop ? tag() : null;
			sb.append("Authorization: Digest username=\"").append(user).append("\", realm=\"").append(realm)
					.append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append("\", response=\"")
					.append(digest(user, realm, service.getPassword(), "REGISTER", uri, nonce, nc, cnonce))
					.append("\", algorithm=MD5");
			if (qop) sb.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
			sb.append("\r\n");
		}
		send(finish(sb, ""));
	}

	/**
	 * 401 is answered with the digest; 200 registers (or, for lifetime 0, unregisters) and brings
	 * the balance; a refusal is an invalid login, not retried until the credentials change.
	 */
	private synchronized void onRegisterResponse(int code, ByteArray pkt) {
		// Provisional answers leave the 5-tick retry in place.
		if (code < 200) return;
		if (code == 401) {
			String challenge = header(pkt, "WWW-Authenticate: ");
			String challengeNonce = param(challenge, "nonce");
			// A 401 carrying a nonce already answered means the digest was refused, so it falls
			// through to the refusal below; a new nonce is answered at once.
			if (!challengeNonce.equals(nonce)) {
				realm = param(challenge, "realm");
				nonce = challengeNonce;
				qop = param(challenge, "qop").contains("auth");
				// Reset, so the first use of the new nonce sends nc 00000001.
				nonceCount = 0;
				register(registerExpires);
				return;
			}
		} else if (code == 200) {
			// A 200 to an unregister schedules no refresh.
			if (registerExpires == 0) {
				registered = false;
				nextRegisterTick = Integer.MAX_VALUE;
				return;
			}
			String expires = header(pkt, "Expires: ");
			// Refresh at half the granted lifetime, but no sooner than 5 ticks: Expires 300 gives
			// 150, Expires 8 gives 5; without the header, the lifetime asked for is used.
			nextRegisterTick = ticks + Math.max(5, (expires.length() == 0 ? registerExpires : Integer.parseInt(expires)) / 2);
			// Only the first 200 after being unregistered runs the start-up steps; refreshes only
			// update the balance.
			boolean wasRegistered = registered;
			registered = true;
			// A 200 also ends heartbeat mode.
			heartbeat = false;
			if (!wasRegistered) {
				service.sendRegistrationImage(true);
				service.sendDisplayStatus(service.getStatusText(3));
				service.registerAccountExplicitly();
				startMessaging();
				sendPresence(prefs.getString("presence_status", "available"), prefs.getString("presence_note", ""));
				service.requestTopUp();
			}
			updateBalance(pkt);
			return;
		}
		// Any other final answer, such as 403, a repeated 401 or a 5xx, marks the account
		// unregistered and stops retries until register is called again.
		registered = false;
		nextRegisterTick = Integer.MAX_VALUE;
		service.sendRegistrationImage(false);
		service.sendDisplayStatus(service.getStatusText(7));
	}

	/**
	 * Starts the subscription sender and the message queue built by restart, once registered.
	 */
	private void startMessaging() {
		SubscriptionThread s = subscriptionThread;
		// A thread can start only once, so the NEW check stops a re-registration from throwing
		// IllegalThreadStateException; only stop followed by restart makes a fresh thread.
		if (s != null && s.getState() == Thread.State.NEW) s.start();
		MessageProcessor p = messageProcessor;
		if (p != null) p.startProcessor();
	}

	/**
	 * Takes the balance and currency the switch reports (X-Balance, X-Currency) and shows them.
	 */
	void updateBalance(ByteArray pkt) {
		String value = header(pkt, "X-Balance: ");
		// Packets without X-Balance leave both balance and currency as they were.
		if (value.length() == 0) return;
		balance = value;
		currency = header(pkt, "X-Currency: ");
		service.sendBalanceUpdate(service.getStatusText(21) + balance + " " + currency);
	}

	/**
	 * The RFC 2617 digest response with MD5: the qop=auth form when there is a cnonce, else the
	 * RFC 2069 form.
	 */
	static String digest(String user, String realm, String password, String method, String uri, String nonce, String nc, String cnonce) {
		// HA1 is MD5 of user:realm:password and HA2 is MD5 of method:uri; register passes a null
		// cnonce when the challenge offered no qop.
		String ha1 = md5(user + ":" + realm + ":" + password);
		String ha2 = md5(method + ":" + uri);
		return md5(cnonce == null ? ha1 + ":" + nonce + ":" + ha2 : ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			// Each byte becomes two lowercase hex digits, so the result always has 32 characters;
			// the byte -1 gives "ff".
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(UTF8))) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			// Every Java platform has to provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sends a registration with that lifetime now; 0 unregisters.
	 */
	public void sendRegistration(int expires) {
		register(expires);
	}

	/**
	 * Starts normal registration with the credentials just stored (after sign-up, login, a
	 * password change or the options screen).
	 */
	public void stopSignup() {
		heartbeat = false;
		register(EXPIRES);
	}

	/**
	 * Keeps the path to the switch open with keep-alives (CRLFCRLF, answered by CRLF) instead of
	 * registering, during a pause or a sign-up.
	 */
	public void startHeartbeat() {
		heartbeat = true;
		// Cleared so isHeartbeatReady waits for an answer in this round.
		heartbeatAnswered = false;
		// Due at once, so the first keep-alive goes out on the next tick.
		nextPingTick = ticks;
	}

	/**
	 * Leaves heartbeat mode and registers again.
	 */
	public void stopHeartbeat() {
		heartbeat = false;
		register(EXPIRES);
	}

	public boolean isHeartbeatAlive() {
		// The worker exists only between restart and stop.
		return heartbeat && worker != null;
	}

	/**
	 * The switch answers the keep-alives and there is an account to register.
	 */
	public boolean isHeartbeatReady() {
		return heartbeat && heartbeatAnswered && hasCredentials();
	}

	/**
	 * Registration waits on a sign-up: there is no account yet.
	 */
	public boolean isHeartbeatPaused() {
		return heartbeat && !hasCredentials();
	}

	// ---------------------------------------------------------------- calls and media

	/**
	 * The one call's dialog: its Call-ID, the number at the other end, this end's and the other
	 * end's From/To values, the request URI, the INVITE's Via and CSeq, and for an incoming call
	 * the INVITE. callLock keeps the callers' threads and the receive loop in turn.
	 */
	private final Object callLock = new Object();
	private String callId, callNumber, callLocal, callRemote, callUri, callVia, callInvite;
	private int callCSeq, videoCodec;
	private boolean callIncoming;
	private long callStartedAt, callConnectedAt;
	/**
	 * Runs on the worker; cancelled in endCallSession.
	 */
	private ScheduledFuture<?> callTimer;

	/**
	 * Calls the number: an INVITE offering G.729 and DTMF events on the provider's socket, and for
	 * a video call (callType not 0) video on a port of its own. An empty number, a call already
	 * going on or an unknown switch is ignored.
	 */
	public void startCall(ByteArray number) {
		synchronized (callLock) {
			InetSocketAddress target = switchAddress;
			// Checked and changed under callLock, so an incoming INVITE on the receive loop cannot
			// take the line at the same moment.
			if (number.isEmpty() || callState != CallState.READY || target == null || socket == null) return;
			String host = hostOf(target);
			callState = CallState.CALLING;
			callIncoming = false;
			callNumber = number.toString();
			callId = tag() + "@" + localIp;
			callLocal = "<sip:" + getUserName() + "@" + host + ">;tag=" + tag();
			callRemote = "<sip:" + callNumber + "@" + host + ">";
			callUri = "sip:" + callNumber + "@" + host;
			// The INVITE's Via and CSeq are kept because CANCEL and a non-2xx ACK have to reuse
			// its branch and number; a BYE gets its own.
			callVia = "SIP/2.0/UDP " + localIp + ":" + socket.getLocalPort() + ";branch=z9hG4bK" + tag() + ";rport";
			callCSeq = cseq.incrementAndGet();
			callStartedAt = System.currentTimeMillis();
			callConnectedAt = 0;
			if (callType != 0) {
				videoCodec = VIDEO_CODECS[0];
				// Picked before sdp() reads it, because the video line offers this port.
				MediaController.localPort = freePort();
			}
			send(finish(callRequest("INVITE", callCSeq, callVia).append("Contact: <sip:").append(getUserName()).append('@')
					.append(localIp).append(':').append(socket.getLocalPort()).append(">\r\nContent-Type: application/sdp\r\n"), sdp()));
			service.sendCallStatus(service.getStatusText(8));
		}
	}

	/**
	 * Rejects a ringing call (603, logged as missed), cancels a dialling one or hangs up a
	 * connected one.
	 */
	public void endCall() {
		synchronized (callLock) {
			if (callState == CallState.RINGING) {
				// A ringing call gets 603 to the stored INVITE and is logged as missed; a dialling
				// call is cancelled and logged as outgoing without waiting for the CANCEL's
				// answer; in READY nothing happens.
				send(response(callInvite, 603, "Decline", "", ""));
				endCallSession(2);
			} else if (callState == CallState.CALLING) {
				send(finish(callRequest("CANCEL", callCSeq, callVia), ""));
				endCallSession(0);
			} else if (callState == CallState._200_OK) {
				// A BYE is a new transaction in the dialog, so it takes a new CSeq number and
				// branch.
				send(finish(callRequest("BYE", cseq.incrementAndGet(), "SIP/2.0/UDP " + localIp + ":" + socket.getLocalPort()
						+ ";branch=z9hG4bK" + tag() + ";rport"), ""));
				endCallSession(callIncoming ? 1 : 0);
			}
		}
	}

	/**
	 * 0 idle, 1 while an incoming call rings, 2 in any other call.
	 */
	public int getCallSessionState() {
		return callState == CallState.READY ? 0 : callState == CallState.RINGING ? 1 : 2;
	}

	/**
	 * Answers the ringing call.
	 */
	public void answerCall() {
		synchronized (callLock) {
			if (callState != CallState.RINGING) return;
			// The 200 copies the INVITE's Via, From, Call-ID and CSeq and puts callLocal in To, so
			// its tag matches later requests; for video it names only the codec chosen from the
			// offer.
			send(response(callInvite, 200, "OK", "Contact: <sip:" + getUserName() + "@" + localIp + ":" + socket.getLocalPort()
					+ ">\r\nContent-Type: application/sdp\r\n", sdp()));
			// connect finds the other end's media address in the stored INVITE's SDP.
			connect(callInvite);
		}
	}

	/**
	 * The video codec of the call: 264, 263 or 2631998.
	 */
	public int getVideoCodec() {
		return videoCodec;
	}

	/**
	 * INVITE, ACK, BYE, CANCEL and INFO, both ways, for the one call.
	 */
	private void onCallPacket(String method, int code, ByteArray pkt, InetSocketAddress from) {
		String text = pkt.toString();
		String id = header(pkt, "Call-ID: ");
		synchronized (callLock) {
			// Whether the packet belongs to the call going on.
			boolean current = callState != CallState.READY && id.equals(callId);
			if (code == 0 && method.equals("INVITE")) {
				// A repeated INVITE of the ringing call is ignored; its 180 has already gone.
				if (current) return;
				if (callState != CallState.READY) {
					// A second call while one is going on gets 486 at its source, and the current
					// call's fields are left alone.
					send(response(text, 486, "Busy Here", "", ""), from);
					return;
				}
				callState = CallState.RINGING;
				callIncoming = true;
				callInvite = text;
				callId = id;
				// To of the INVITE plus this end's own new tag; From is kept whole as the remote
				// side.
				callLocal = header(pkt, "To: ") + ";tag=" + tag();
				callRemote = header(pkt, "From: ");
				// A From such as "<sip:12345@host>;tag=x" gives callUri "sip:12345@host" and
				// callNumber "12345"; with no match both are empty.
				Matcher m = Pattern.compile("<(sip:([^@>;]*)@[^>]*)>").matcher(callRemote);
				boolean found = m.find();
				callUri = found ? m.group(1) : "";
				callNumber = found ? m.group(2) : "";
				callStartedAt = System.currentTimeMillis();
				callConnectedAt = 0;
				send(response(text, 180, "Ringing", "", ""), from);
				// 0 means the offer has no usable video, so the call is voice and the 200's SDP
				// carries no video line.
				videoCodec = videoCodec(text);
				callType = videoCodec == 0 ? 0 : 1;
				if (videoCodec == 0) {
					service.startCallFrame("incoming", callNumber);
				} else {
					MediaController.localPort = freePort();
					service.startVideoActivity("incoming", callNumber, videoCodec + "");
				}
			} else if (!current) {
				return;
			} else if (code == 0 && (method.equals("BYE") || method.equals("CANCEL"))) {
				// The BYE or CANCEL gets its own 200; a ringing call's INVITE also gets 487, and
				// the call is logged as missed.
				send(response(text, 200, "OK", "", ""), from);
				if (callState == CallState.RINGING) {
					send(response(callInvite, 487, "Request Terminated", "", ""), from);
					service.sendStopDialogue();
					endCallSession(2);
				} else {
					endCallSession(callIncoming ? 1 : 0);
				}
			} else if (code == 180 && method.equals("INVITE") && !callIncoming) {
				// Ringback plays only while still dialling; a late 180 does nothing.
				if (callState == CallState.CALLING) mediaCodec.startRingback();
			} else if (code >= 200 && method.equals("INVITE") && !callIncoming) {
				// Taken from the answer, so it carries the other end's tag for the ACK and a later
				// BYE; every final answer is ACKed.
				callRemote = header(pkt, "To: ");
				send(finish(callRequest("ACK", callCSeq, callVia), ""));
				if (code < 300) {
					// A repeated 200 after connect is ACKed again but does not reconnect.
					if (callState == CallState.CALLING) connect(text);
					return;
				}
				// 486 Busy Here or 600 Busy Everywhere tells the user; any final answer from 300
				// up ends the call, logged as outgoing.
				if (code == 486 || code == 600) sendUserBusy();
				endCallSession(0);
			}
		}
	}

	/**
	 * A request of the call's dialog: request line, Via, From, To, Call-ID and CSeq; the caller
	 * adds its headers and ends it with finish.
	 */
	private StringBuilder callRequest(String method, int number, String via) {
		StringBuilder sb = new StringBuilder();
		// Built only from stored dialog values, so startCall or an incoming INVITE has to have set
		// them first.
		sb.append(method).append(' ').append(callUri).append(" SIP/2.0\r\nVia: ").append(via).append("\r\nMax-Forwards: 70\r\n");
		sb.append("From: ").append(callLocal).append("\r\nTo: ").append(callRemote).append("\r\nCall-ID: ").append(callId);
		sb.append("\r\nCSeq: ").append(number).append(' ').append(method).append("\r\n");
		return sb;
	}

	/**
	 * The response to a request of the call: its Via, From, To (with the call's own tag), Call-ID
	 * and CSeq lines, then the extra header lines, Content-Length and the body.
	 */
	private String response(String request, int status, String reason, String extra, String body) {
		StringBuilder sb = new StringBuilder("SIP/2.0 ").append(status).append(' ').append(reason).append("\r\n");
		// Only the header part, up to the blank line, is copied, in the request's order.
		for (String line : request.substring(0, request.indexOf("\r\n\r\n")).split("\r\n")) {
			// For an incoming call To gets this end's tag; otherwise the request's To is kept as
			// it was.
			if (line.startsWith("To:")) sb.append("To: ").append(callIncoming ? callLocal : line.substring(3).trim()).append("\r\n");
			else if (line.startsWith("Via:") || line.startsWith("From:") || line.startsWith("Call-ID:") || line.startsWith("CSeq:")) sb.append(line).append("\r\n");
		}
		return finish(sb.append(extra), body);
	}

	/**
	 * The call's audio: G.729 (payload type 18) and DTMF events (101) on the provider's socket;
	 * for a video call also its video.
	 */
	private String sdp() {
		// Audio uses the signalling socket's own port, which is why the receive loop has to
		// separate RTP from SIP; annexb=yes allows G.729 silence suppression, and events 0-15 are
		// the DTMF keys.
		return "v=0\r\no=" + getUserName() + " 1 1 IN IP4 " + localIp + "\r\ns=call\r\nc=IN IP4 " + localIp + "\r\nt=0 0\r\nm=audio "
				+ socket.getLocalPort() + " RTP/AVP 18 101\r\na=rtpmap:18 G729/8000\r\na=fmtp:18 annexb=yes\r\n"
				+ "a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\n" + (callType == 0 ? "" : videoSdp());
	}

	/** The video codecs by preference: their ids, RTP payload types and encoding names. */
	private static final int[] VIDEO_CODECS = {264, 2631998, 263};
	/**
	 * The three arrays line up by index; index 0 is offered first and is the one a new outgoing
	 * call starts with; 34 is H.263's static payload type.
	 */
	private static final int[] VIDEO_PAYLOAD_TYPES = {H264MediaController.PAYLOAD_TYPE, H263PlusMediaController.PAYLOAD_TYPE, 34};
	private static final String[] VIDEO_NAMES = {"H264", "H263-1998", "H263"};

	/**
	 * The call's video on the video port: an offer names every codec, an answer the one taken.
	 * H.264 goes in packetization mode 1 (FU-A).
	 */
	private String videoSdp() {
		StringBuilder m = new StringBuilder("m=video ").append(MediaController.localPort).append(" RTP/AVP");
		StringBuilder a = new StringBuilder();
		for (int i = 0; i < VIDEO_CODECS.length; i++) {
			// An offer lists all three in order of preference; an answer lists only the codec
			// taken from the offer.
			if (callIncoming && VIDEO_CODECS[i] != videoCodec) continue;
			m.append(' ').append(VIDEO_PAYLOAD_TYPES[i]);
			a.append("a=rtpmap:").append(VIDEO_PAYLOAD_TYPES[i]).append(' ').append(VIDEO_NAMES[i]).append("/90000\r\n");
			// Index 0 is H.264.
			if (i == 0) a.append("a=fmtp:").append(VIDEO_PAYLOAD_TYPES[i]).append(" packetization-mode=1\r\n");
		}
		return m.append("\r\n").append(a).toString();
	}

	/**
	 * The first codec of the SDP's video line that this end has; 0 when there is none or the
	 * line's port is 0.
	 */
	private static int videoCodec(String sdp) {
		Matcher m = Pattern.compile("m=video (\\d+) RTP/AVP([ \\d]*)").matcher(sdp);
		// Port 0 on the video line means the other end declines video.
		if (!m.find() || m.group(1).equals("0")) return 0;
		// Walks the offer's payload types in their own order, so the other end's preference wins:
		// "m=video 5000 RTP/AVP 34 96" with no rtpmap for 34 gives H263, that is 263.
		for (String type : m.group(2).trim().split(" ")) {
			Matcher rtpmap = Pattern.compile("a=rtpmap:" + type + " ([^/\\s]+)").matcher(sdp);
			// The static type 34 may come without an rtpmap; any other type without one is
			// skipped.
			String name = rtpmap.find() ? rtpmap.group(1) : type.equals("34") ? "H263" : "";
			for (int i = 0; i < VIDEO_NAMES.length; i++) {
				if (VIDEO_NAMES[i].equalsIgnoreCase(name)) return VIDEO_CODECS[i];
			}
		}
		return 0;
	}

	/**
	 * A free local port for the call's video, which the video call screen opens.
	 */
	private static int freePort() {
		try {
			// Binds an ephemeral port and releases it at once, so the video screen can bind it; 0
			// if no socket can be made.
			DatagramSocket probe = new DatagramSocket();
			int port = probe.getLocalPort();
			probe.close();
			return port;
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * The call is answered: media starts towards the address in the other end's SDP, the call
	 * screen shows "connected", and the duration ticks once a second. When the SDP takes a video
	 * codec of a video call, the video screens hear which.
	 */
	private void connect(String packet) {
		// Takes the first c= and m=audio lines; a session-level c= comes before the media lines.
		Matcher address = Pattern.compile("c=IN IP4 (\\S+)").matcher(packet);
		Matcher port = Pattern.compile("m=audio (\\d+)").matcher(packet);
		// Callers hold callLock.
		mediaCodec.stopRingback();
		callState = CallState._200_OK;
		callConnectedAt = System.currentTimeMillis();
		service.sendCallStatus(service.getStatusText(4));
		// Without an address and an audio port the call still counts as connected, just without
		// media.
		if (address.find() && port.find()) {
			mediaActive = true;
			service.setAudioMode(true);
			mediaCodec.start();
			mediaSession.start(new InetSocketAddress(address.group(1), Integer.parseInt(port.group(1))));
			Matcher video = Pattern.compile("m=video (\\d+)").matcher(packet);
			// For an outgoing call the codec is read again from the answer; a voice call never
			// changes it.
			if (callType != 0 && (videoCodec = videoCodec(packet)) != 0 && video.find()) {
				// Video goes to the audio host, at the port of the m=video line.
				MediaController.remoteAddress = new InetSocketAddress(address.group(1), Integer.parseInt(video.group(1)));
				service.sendVideoAccept(videoCodec);
			}
		}
		final long connectedAt = callConnectedAt;
		ScheduledExecutorService w = worker;
		// After stop there is no worker, so no duration is shown.
		if (w == null) return;
		callTimer = w.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// Worked out from the wall clock on each run, so a late run still shows the right
				// time; 61.9 s shows as 61 s.
				service.sendDisplayDuration(DurationFormatter.formatDuration((System.currentTimeMillis() - connectedAt) / 1000).toString());
			}
		}, 0, 1, TimeUnit.SECONDS);
	}

	/**
	 * Ends the call: media and the duration stop, the call log gets the call (0 outgoing, 1
	 * incoming, 2 missed; whole seconds connected), a missed call is notified, and the call
	 * screen closes.
	 */
	private void endCallSession(int type) {
		mediaCodec.stopRingback();
		// cancel(false) lets an update already running finish.
		if (callTimer != null) callTimer.cancel(false);
		callTimer = null;
		// Media is stopped only if connect started it.
		if (mediaActive) {
			mediaSession.stop();
			mediaCodec.stop();
		}
		mediaActive = false;
		callState = CallState.READY;
		service.resetAudio();
		CallInfo call = new CallInfo();
		call.number = callNumber;
		call.time = callStartedAt;
		call.type = type;
		// Whole seconds from connect: 61.9 s gives 61; a call that never connected gives 0.
		call.duration = callConnectedAt == 0 ? 0 : (System.currentTimeMillis() - callConnectedAt) / 1000;
		callLog.addCallLog(call);
		if (type == 2) CallNotification.getInstance(service).showMissedCall(callNumber);
		service.onCallEnded();
	}

	/**
	 * The number called is busy: the chat screen says so when the call was started from it,
	 * otherwise the dial pad.
	 */
	private void sendUserBusy() {
		// The preference picks the chat screen or the dial pad as the one that hears it.
		Intent intent = prefs.getBoolean("user_busy_in_send_message", false)
				? new Intent("com.elvalio.itelmobiledialer.messageintent").putExtra("user_busy_display", "")
				: new Intent("com.elvalio.dialer.dialpad_intent_filter").putExtra("com.elvalio.itelmobiledialer.message.user_busy", "");
		LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
	}

	// ---------------------------------------------------------------- presence and subscriptions

	/** The presence words by the number the lists show them as: 1 available, 2 busy, 3 away, 4 offline. */
	private static final List<String> PRESENCE = Arrays.asList("", "available", "busy", "away", "closed");

	/**
	 * Publishes the account's presence (available, busy, away or closed) with a note: a PUBLISH
	 * with the word in X-Presence and the note as its body. The switch's entity tag in the 200
	 * sets hasEtag.
	 */
	public void sendPresence(String status, String note) {
		// Every publish has a new Call-ID and no SIP-If-Match, so each one is a fresh publication.
		StringBuilder sb = request("PUBLISH", getUserName(), tag());
		sb.append("Event: presence\r\nExpires: 3600\r\nX-Presence: ").append(status).append("\r\nContent-Type: text/plain; charset=UTF-8\r\n");
		send(finish(sb, note));
	}

	/**
	 * Publishes presence "closed" before a pause.
	 */
	public void publishClosedPresence() {
		// Before the config is in there is no switch address, so nothing is sent.
		if (initialized) sendPresence("closed", "");
	}

	/**
	 * Queues a subscription (type 0) or unsubscription (type 1) of the number.
	 */
	public void updateSubscription(String number, int type) {
		SubscriptionThread s = subscriptionThread;
		if (s != null) s.addSubscription(type, number);
	}

	/**
	 * Sends one subscription batch: a SUBSCRIBE whose body is the value, with Expires 0 for an
	 * unsubscription. Its Call-ID starts with the key, and the 200 to it calls
	 * subscriptionThread.removeSubscription(key).
	 */
	void sendSubscription(String value, int type, int key) {
		// The Call-ID is "key-tag", such as "7-3fa9c2"; onPresencePacket reads the key back from
		// before the first "-".
		StringBuilder sb = request("SUBSCRIBE", getUserName(), key + "-" + tag());
		sb.append("Event: presence\r\nExpires: ").append(type == 0 ? 3600 : 0).append("\r\nContent-Type: text/plain; charset=UTF-8\r\n");
		send(finish(sb, value));
	}

	/**
	 * A NOTIFY tells a watched number's presence word (X-Presence), note (the body), picture hash
	 * (X-Picture-Hash) and whether it is an app user (X-App-User: 1); it is answered 200. An app
	 * user becomes a friend with that status; for the account's own number only the picture
	 * counts. The 200s to PUBLISH and SUBSCRIBE are the acknowledgements.
	 */
	private void onPresencePacket(String method, int code, ByteArray pkt, InetSocketAddress from) {
		if (code == 0 && method.equals("NOTIFY")) {
			StringBuilder sb = new StringBuilder("SIP/2.0 200 OK\r\n");
			// The 200 is built from the NOTIFY's own headers, each value trimmed, and sent back to
			// its source.
			for (String name : new String[] {"Via: ", "From: ", "To: ", "Call-ID: ", "CSeq: "}) sb.append(name).append(header(pkt, name)).append("\r\n");
			send(finish(sb, ""), from);
			// "<sip:12345@host>;tag=x" gives "12345".
			String number = userOf(header(pkt, "From: "));
			String hash = header(pkt, "X-Picture-Hash: ");
			if (number.equals(getUserName())) {
				if (hash.length() != 0) service.downloadProfilePicIfChanged(hash);
			} else if (header(pkt, "X-App-User: ").equals("1")) {
				service.addContact(number);
				int state = PRESENCE.indexOf(header(pkt, "X-Presence: "));
				// A word not in PRESENCE shows as 4.
				service.updateStatus(number, state > 0 ? state : 4, body(pkt));
				if (hash.length() != 0) service.downloadContactPic(number, hash);
			}
		} else if (code >= 200 && code < 300 && method.equals("PUBLISH")) {
			// Every 2xx to a PUBLISH sets the flag again, so a 200 without SIP-ETag clears it.
			hasEtag = header(pkt, "SIP-ETag: ").length() != 0;
		} else if (code >= 200 && code < 300 && method.equals("SUBSCRIBE")) {
			String callId = header(pkt, "Call-ID: ");
			SubscriptionThread s = subscriptionThread;
			// Call-IDs with no "-" after their first character are ignored.
			if (s != null && callId.indexOf('-') > 0) s.removeSubscription(Integer.parseInt(callId.substring(0, callId.indexOf('-'))));
		}
	}

	/**
	 * The user part of a From or To value: USER in "<sip:USER@host>".
	 */
	private static String userOf(String value) {
		int start = value.indexOf("sip:") + 4, end = value.indexOf('@', start);
		// With no "sip:" indexOf gives -1, so start is 3 and fails the check; a value without "@"
		// after it also gives "".
		return start < 4 || end < 0 ? "" : value.substring(start, end);
	}

	/**
	 * A packet's body as text: what follows the blank line.
	 */
	private static String body(ByteArray pkt) {
		String text = pkt.toString();
		int start = text.indexOf("\r\n\r\n");
		return start < 0 ? "" : text.substring(start + 4);
	}

	// ---------------------------------------------------------------- instant messages and groups

	/** The text a file message is stored and sent as, before its path. */
	private static final String FILE = "[file]:";

	/**
	 * The account's own number.
	 */
	public String getUserName() {
		return service.getUsername();
	}

	/**
	 * What outgoing messages keep as their toTag: nothing, as a request outside a dialog carries
	 * no To tag.
	 */
	public String getOutgoingToTag() {
		return "";
	}

	/**
	 * Sends the packet the message's type calls for; called every 160 ms per unfinished message.
	 * A message or group request is a MESSAGE (a group request names its MessageStatus in
	 * X-GroupStatus), a received one is answered 200 OK, and IM_ACK_SEND is an ACK.
	 */
	public void sendMessage(Message m) {
		InetSocketAddress target = switchAddress;
		// Before the config is in, or before restart, nothing is sent.
		if (target == null || socket == null) return;
		String host = hostOf(target);
		Message.MessageType type = m.msgType;
		// These types answer an incoming request: a 200 OK with that request's Call-ID and CSeq.
		boolean answer = type == Message.MessageType.IM_RECEIVE || type == Message.MessageType.IM_GROUP_SUBSCRIBE_RECV
				|| type == Message.MessageType.IM_GROUP_UPDATE_RECV;
		String method = type == Message.MessageType.IM_ACK_SEND ? "ACK" : "MESSAGE";
		StringBuilder sb = new StringBuilder(answer ? "SIP/2.0 200 OK" : method + " sip:" + m.getUser() + "@" + host + " SIP/2.0");
		// The branch comes from the message, so resends of one message stay one transaction.
		sb.append("\r\nVia: SIP/2.0/UDP ").append(localIp).append(':').append(socket.getLocalPort()).append(";branch=").append(m.getBranch()).append(";rport\r\n");
		sb.append("From: <sip:").append(m.getFromUser()).append('@').append(host).append(">;tag=").append(m.getFromTag()).append("\r\n");
		sb.append("To: <sip:").append(m.getUser()).append('@').append(host).append('>');
		if (m.getToTag().length() != 0) sb.append(";tag=").append(m.getToTag());
		sb.append("\r\nCall-ID: ").append(m.callID).append("\r\nCSeq: ").append(m.getSequenceNumber()).append(' ').append(method).append("\r\n");
		// Answers and ACKs end after CSeq, with an empty body.
		if (answer || type == Message.MessageType.IM_ACK_SEND) {
			send(finish(sb, ""));
			return;
		}
		sb.append("Max-Forwards: 70\r\nTimestamp: ").append(m.getTimeStamp()).append("\r\n");
		if (m.getGroupId().length() != 0) sb.append("X-GroupID: ").append(m.getGroupId()).append("\r\n");
		// Every type other than plain text carries the group's status, name and members.
		if (type != Message.MessageType.IM_SEND) {
			sb.append("X-GroupStatus: ").append(m.getMsgStatus()).append("\r\nSubject: ").append(m.getGroupName())
					.append("\r\nX-Members: ").append(m.getGroupMembers()).append("\r\n");
		}
		if (m.multiPart) sb.append("X-iTelMultiPartIM: ").append(m.multiPartNumber).append("\r\n");
		sb.append("Content-Type: text/plain; charset=UTF-8\r\n");
		send(finish(sb, m.msgContent));
	}

	/**
	 * Sets the stored outgoing message's status (100, 200 or 404) by call id.
	 */
	public void setMessageStatus(String callId, short code, boolean isGroup) {
		callLog.updateMessageStatus(callId, code);
	}

	/**
	 * Stores a received message. A file message ("[file]:" and the sender's path) is stored with
	 * a path of this device's, as receiving (1000), while the file is fetched from the switch;
	 * without a media folder to fetch it into, it is stored as it came.
	 */
	public void dispatchMessage(String callId, Message m) {
		// Plain text, or a file message with no media folder, is stored as it came.
		if (!m.msgContent.startsWith(FILE) || ImageUploader.getMediaFile(service, null) == null) {
			service.storeIncomingMessage(callId, m);
			return;
		}
		File target = new File(ImageUploader.getMediaFile(service, null).getParentFile(),
				m.getTimeStamp() + "_" + new File(m.msgContent.substring(FILE.length())).getName());
		m.msgContent = FILE + target.getPath();
		service.storeIncomingMessage(callId, m);
		// Receiving until transferFile sets 200 or 404.
		callLog.updateMessageStatus(callId, 1000);
		// Fetched under the message's call id, which is the id the sender put it under.
		transferFile(callId, fileUrl(m.callID), target, false);
	}

	/**
	 * Stores a message sent; a file message's file goes to the switch under the message's call id.
	 */
	public void dispatchMessageTo(Message m, String fullText) {
		service.storeOutgoingMessage(m, fullText);
		// The sender's own path, taken from after "[file]:".
		if (fullText.startsWith(FILE)) transferFile(m.getCallID(), fileUrl(m.getCallID()), new File(fullText.substring(FILE.length())), true);
	}

	/**
	 * Where the switch keeps the file of the message with this call id (HTTP on the switch's
	 * address).
	 */
	private URL fileUrl(String callId) {
		try {
			// The switch's SIP host and port, the path /files/ and the call id;
			// MalformedURLException is an IOException.
			return new URL("http://" + hostOf(switchAddress) + "/files/" + callId);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Puts the file to the URL, or gets it from there (waiting up to 30 s for the sender's put),
	 * on a thread of its own. A failure sets the message's status to 404; a file received sets
	 * it to 200.
	 */
	private void transferFile(final String callId, final URL url, final File file, final boolean put) {
		new Thread("file transfer") {
			@Override
			public void run() {
				try {
					for (int tries = 0; ; tries++) {
						HttpURLConnection c = (HttpURLConnection) url.openConnection();
						if (put) {
							c.setRequestMethod("PUT");
							c.setDoOutput(true);
							// Sends the file's size as Content-Length and streams it without
							// holding it all in memory.
							c.setFixedLengthStreamingMode(file.length());
							copy(new FileInputStream(file), c.getOutputStream());
						}
						int code = c.getResponseCode();
						if (code == 200) {
							// A finished put sets no status here.
							if (put) return;
							copy(c.getInputStream(), new FileOutputStream(file));
							callLog.updateMessageStatus(callId, 200);
							return;
						}
						// A get answered 404 means the sender's put has not arrived yet, so it is
						// tried again every 500 ms, 61 tries in all (about 30 s); any other code,
						// or any failed put, ends with status 404.
						if (put || code != 404 || tries == 60) throw new IOException(url + ": " + code);
						Thread.sleep(500);
					}
				} catch (Exception e) {
					Log.w(TAG, "file transfer failed", e);
					callLog.updateMessageStatus(callId, 404);
				}
			}
		}.start();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// Stops at the end of the stream, where read returns -1.
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		in.close();
		out.close();
	}

	/**
	 * My group was created (adminFlag 1) or I was added to one (0), which I have joined.
	 */
	public void onGroupJoined(String fromUser, String callId, String groupId, String groupName, String members, int adminFlag) {
		service.broadcastGroupCreated(fromUser, callId, groupId, groupName, members, adminFlag);
		// With flag 0 the account joined someone else's group, and the service is told so.
		if (adminFlag == 0) service.sendGroupJoined(groupId);
	}

	/**
	 * The answer to a group query.
	 */
	public void onGroupInfo(String callId, String groupId, String groupName, String members, int isAdmin) {
		service.broadcastGroupUpdate(callId, groupId, groupName, members, isAdmin, 0);
	}

	/**
	 * A new group name, mine accepted or another member's.
	 */
	public void handleGroupNameChange(Message m) {
		String groupId = m.getGroupId();
		// Only the name changes; the stored members, joined with ";", and the remove permission
		// are written back as they were.
		callLog.updateGroup(m.callID, groupId, m.getGroupName(), DurationFormatter.join(";", callLog.getGroupMembers(groupId)),
				callLog.getRemovePermission(groupId), 0);
		groupNotice(m, 13, 14, 0);
		service.sendGroupNameUpdate(groupId);
	}

	/**
	 * Members added, by me or another member.
	 */
	public void handleGroupMembersAdded(Message m) {
		List<String> members = new ArrayList<String>(Arrays.asList(callLog.getGroupMembers(m.getGroupId())));
		for (String member : m.getGroupMembers().split(";")) {
			// Adds each new number once, and never the account's own number.
			if (!members.contains(member) && !member.equals(getUserName())) members.add(member);
		}
		updateGroupMembers(m, members);
		groupNotice(m, 15, 12, 23);
	}

	/**
	 * Members removed, by me or the group's admin; my own number removed by me is my leaving, by
	 * the admin my removal.
	 */
	public void handleGroupMembersUpdate(Message m) {
		List<String> removed = Arrays.asList(m.getGroupMembers().split(";"));
		List<String> members = new ArrayList<String>(Arrays.asList(callLog.getGroupMembers(m.getGroupId())));
		// removeAll drops every listed number, including repeats.
		members.removeAll(removed);
		updateGroupMembers(m, members);
		if (!removed.contains(getUserName())) {
			groupNotice(m, 19, 20, 26);
		} else {
			groupNotice(m, 17, 16, 24);
			if (!m.getFromUser().equals(getUserName())) service.sendGroupLeft(m.getGroupId());
		}
	}

	/**
	 * A member has left the group.
	 */
	public void handleGroupDeleted(Message m) {
		List<String> members = new ArrayList<String>(Arrays.asList(callLog.getGroupMembers(m.getGroupId())));
		// List.remove(Object) drops only the first match.
		members.remove(m.getFromUser());
		updateGroupMembers(m, members);
		groupNotice(m, 18, 18, 25);
	}

	private void updateGroupMembers(Message m, List<String> members) {
		String groupId = m.getGroupId();
		// Keeps the stored name; only the members change.
		callLog.updateGroup(m.callID, groupId, callLog.getGroupName(groupId), DurationFormatter.join(";", members.toArray(new String[0])),
				callLog.getRemovePermission(groupId), 0);
		service.sendGroupMembersUpdate(groupId);
	}

	/**
	 * Writes the status text (mine for my own change, others' for another member's) as a notice
	 * in the group's chat; another member's change also shows the notification text, unless 0.
	 */
	private void groupNotice(Message m, int mine, int others, int notification) {
		boolean fromMe = m.getFromUser().equals(getUserName());
		callLog.insertGroupNotice(m.callID, m.getGroupId(), service.getStatusText(fromMe ? mine : others));
		if (!fromMe && notification != 0) service.showMessageNotification(m.getFromUser(), service.getStatusText(notification), m.getGroupId());
	}

	public void sendInstantMessage(String toOrGroupId, String text, boolean isGroup) {
		// Needs the message processor made by restart; after stop it is null.
		messageProcessor.sendText(toOrGroupId, text, System.currentTimeMillis(), isGroup);
	}

	/**
	 * Asks the switch for a group of the ";"-joined members, with me as its admin. The switch
	 * names the group's id in its 200.
	 */
	public void createGroup(String members, String groupName) {
		messageProcessor.enqueueNewMessage("group", groupName, "", members, Message.MessageStatus.IM_GROUP_CREATE,
				Message.MessageType.IM_GROUP_SUBSCRIBE_SEND);
	}

	public void updateGroupSubject(String groupId, String newName) {
		messageProcessor.enqueueNewMessage(groupId, newName, groupId, "", Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE,
				Message.MessageType.IM_GROUP_UPDATE_SEND);
	}

	public void addGroupMember(String groupId, String members) {
		messageProcessor.enqueueNewMessage(groupId, "", groupId, members, Message.MessageStatus.IM_GROUP_UPDATE_ADD,
				Message.MessageType.IM_GROUP_UPDATE_SEND);
	}

	/**
	 * Removes members; the account's own number leaves the group.
	 */
	public void removeGroupMember(String groupId, String members) {
		messageProcessor.enqueueNewMessage(groupId, "", groupId, members, Message.MessageStatus.IM_GROUP_UPDATE_REMOVE,
				Message.MessageType.IM_GROUP_UPDATE_SEND);
	}

	/**
	 * Asks the switch for a group's name, members and admin.
	 */
	public void queryGroupInfo(String groupId) {
		messageProcessor.enqueueNewMessage(groupId, "", groupId, "", Message.MessageStatus.IM_GROUP_QUERY,
				Message.MessageType.IM_GROUP_UPDATE_SEND);
	}

	/**
	 * MESSAGE and ACK, both ways: each is given to the message queue with the type (and, for a
	 * group request, the status) it stands for. 100 is the switch's Trying, 200 the recipient's
	 * answer (or the switch's, to a group request), anything else from 300 up a failure.
	 */
	private void onMessagePacket(String method, int code, ByteArray pkt, InetSocketAddress from) {
		MessageProcessor p = messageProcessor;
		if (p == null) return;
		// "CSeq: 12 MESSAGE" gives 12, which is passed as both sequence arguments.
		int sequence = Integer.parseInt(header(pkt, "CSeq: ").split(" ")[0]);
		Message.MessageStatus status = null;
		Message.MessageType type;
		if (code != 0) {
			// 1xx is Trying, 2xx OK, and anything from 300 up is a failure: 486 gives
			// IM_404_NOT_FOUND.
			type = code < 200 ? Message.MessageType.IM_100_TRYING : code < 300 ? Message.MessageType.IM_200_OK_RECV : Message.MessageType.IM_404_NOT_FOUND;
		} else if (method.equals("ACK")) {
			type = Message.MessageType.IM_ACK_RECV;
		} else if (header(pkt, "X-GroupStatus: ").length() == 0) {
			type = Message.MessageType.IM_RECEIVE;
		} else {
			// valueOf needs the constant's exact name, such as IM_GROUP_CREATE; an unknown name
			// throws, and the receive loop drops the packet.
			status = Message.MessageStatus.valueOf(header(pkt, "X-GroupStatus: "));
			// Create and leave are subscribe-type; every other group status is an update.
			type = status == Message.MessageStatus.IM_GROUP_CREATE || status == Message.MessageStatus.IM_GROUP_LEAVE
					? Message.MessageType.IM_GROUP_SUBSCRIBE_RECV : Message.MessageType.IM_GROUP_UPDATE_RECV;
		}
		p.parseIncomingMessage(pkt, "", sequence, sequence, type, status);
	}

	// ---------------------------------------------------------------- SMS, sign-up and rate
	// An SMS request to the number goes to the SMS proxy with the text as body; the answer (200
	// sent, anything else failed) brings the new balance. SIGNUP to the phone number carries
	// X-Signup (100 request, 101 PIN check with X-Pin, 102 "call me with the PIN"), which the answer
	// repeats; a 200 to 100 may carry X-Pin and X-Username. RATE to the number is answered 200 with
	// X-Rate, the rate per minute, or 404 when the number has none.

	/** The stored SMS waiting for the proxy's answer, by Call-ID. */
	private final java.util.Map<String, Long> pendingSms = new java.util.concurrent.ConcurrentHashMap<String, Long>();

	/**
	 * Stores the SMS as pending and sends it to the SMS proxy; the answer sets its status and the
	 * balance.
	 */
	public void startSmsSend(String number, String text) {
		String callId = tag();
		pendingSms.put(callId, callLog.insertSms(number, text, 2));
		// Goes to the SMS proxy, not the switch, so the request line and From name the proxy's
		// address.
		StringBuilder sb = request("SMS", number, callId, proxyAddress);
		sb.append("Content-Type: text/plain;charset=UTF-8\r\n");
		send(finish(sb, text), proxyAddress);
	}

	/**
	 * 100 requests a sign-up of the stored phone number, 101 checks the PIN, 102 asks for a call
	 * that speaks the PIN. Without a stored number (sign-up by the phone's own text) the request
	 * carries the device id that the text carried, by which the switch knows the phone.
	 */
	public void sendSignupPacket(int type, String pin) {
		StringBuilder sb = request("SIGNUP", service.getPhone(), tag());
		sb.append("X-Signup: ").append(type).append("\r\n");
		if (pin != null) sb.append("X-Pin: ").append(pin).append("\r\n");
		// The device id is sent only when no phone number is stored.
		if (service.getPhone().length() == 0) sb.append("X-Imei: ").append(DeviceUtil.getImei(service)).append("\r\n");
		send(finish(sb, ""));
	}

	/**
	 * Asks the rate of the dialled number.
	 */
	public void sendDialedNumber(String number) {
		// The answer comes back through onServicePacket as a rate broadcast.
		send(finish(request("RATE", number, tag()), ""));
	}

	/**
	 * The answers to SMS, SIGNUP and RATE. A sign-up request acknowledged shows as onSmsAck, a
	 * PIN in it as savePin; the PIN accepted (it becomes the password) starts registration.
	 */
	private void onServicePacket(String method, int code, ByteArray pkt, InetSocketAddress from) {
		if (code < 200) return;
		if (method.equals("SMS")) {
			Long id = pendingSms.remove(header(pkt, "Call-ID: "));
			if (id == null) return;
			// 200 stores 0 and anything else 1; since the first answer removes the entry, repeats
			// and unknown Call-IDs are dropped above.
			callLog.updateSmsStatus(id, code == 200 ? 0 : 1);
			updateBalance(pkt);
		} else if (method.equals("SIGNUP")) {
			String type = header(pkt, "X-Signup: ");
			// All sign-up answers share the method, so the repeated X-Signup tells which request
			// this one answers.
			if (type.equals("100") && code == 200) {
				service.onSmsAck();
				String pin = header(pkt, "X-Pin: ");
				if (pin.length() != 0) service.savePin(header(pkt, "X-Username: "), pin);
			} else if (type.equals("101") && code == 200) {
				service.onSignupSuccess();
				// An account already registered is not registered again.
				if (!registered) stopSignup();
			} else if (type.equals("101")) {
				service.onSignupFailed();
			}
		} else if (method.equals("RATE")) {
			// 404, or any other final answer, shows the "undefined" string.
			service.sendRateDurationBroadcast(code == 200 ? header(pkt, "X-Rate: ") : service.getString(R.string.undefined));
		}
	}
}
