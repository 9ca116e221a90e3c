// Stand-in for the VMS backend (cannot be had here); test sources, started in-process by the tests and the start example.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import standin.VmsStandIn.Account;
import standin.VmsStandIn.Camera;
import standin.VmsStandIn.Event;
import standin.VmsStandIn.Face;
import standin.VmsStandIn.Person;
import standin.VmsStandIn.Push;
import tr.com.obbetec.core.util.CipherHelper;

/**
 * Stand-in for the VMS backend's HTTPS side: the API on www.vms-host.example (form posts answered
 * with the XML envelope core.util.ResponseParser reads, always HTTP 200, the session in the
 * JSESSIONID cookie), the tunnelVersion resource (setting_up in plain text, hello encrypted with
 * core.util.CipherHelper), detections on www.vms.example, and the media hosts: generated images,
 * uploaded clips, the push-to-talk audio URI, the password page.
 */
final class Api implements HttpHandler {
	static final String[] TYPES = {"FACE", "MOTION", "FOREGROUND_MOTION", "AUDIO_PEAK", "SENSOR_CHANGE",
			"ILLUMINATION_CHANGE", "GLOBAL_MOTION", "TEMPERATURE", "HUMIDITY", "AIR_QUALITY"};
	static final String NOTIFY_ALL = "MOTION,FACE,AUDIO_PEAK";
	static byte[] jpeg, png;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if (VmsStandIn.silent) {
			ex.close();
			return;
		}
		try {
			String path = ex.getRequestURI().getPath();
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
			if (path.endsWith("/audio")) {
				ptt(ex, host, path);
				return;
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			VmsStandIn.requests.add(host + " " + path + " " + body);
			if (path.startsWith("/vms/mobile/") || path.startsWith("/vms/seam/resource/")) {
				String reply;
				synchronized (VmsStandIn.class) {
					reply = api(ex, path.substring(path.lastIndexOf('/') + 1), path, body);
				}
				send(ex, "text/xml", reply.getBytes(StandardCharsets.UTF_8));
			} else if (host.equals("portal.example")) {
				send(ex, "text/html", "<html><body>Password reset</body></html>".getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/vms/clips/")) {
				Event e = event(Long.parseLong(path.replaceAll("\\D", "")));
				send(ex, "video/mp4", e == null || e.clip == null ? new byte[0] : Files.readAllBytes(e.clip.toPath()));
			} else {
				send(ex, path.endsWith(".png") ? "image/png" : "image/jpeg", image(path.endsWith(".png") ? "png" : "jpg"));
			}
		} catch (Exception e) {
			send(ex, "text/xml", new Xml("-1").end().getBytes(StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Push-to-talk: the chunked PCM the viewer streams to a camera's audio URI, kept until it ends or breaks off. */
	static void ptt(HttpExchange ex, String host, String path) throws IOException {
		String[] parts = path.split("/");
		Camera c = VmsStandIn.camera(parts[parts.length - 2]);
		int n = 0;
		try (InputStream in = ex.getRequestBody()) {
			byte[] buf = new byte[4096];
			for (int r; (r = in.read(buf)) > 0; n += r)
				if (c != null)
					synchronized (c.pttAudio) {
						c.pttAudio.write(buf, 0, r);
					}
		} catch (IOException | RuntimeException e) {
			// the viewer let go of the button and aborted the post (mid-chunk: the chunk header does not parse)
		}
		VmsStandIn.requests.add(host + " " + path + " <" + n + " bytes>");
		send(ex, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
	}

	static synchronized byte[] image(String format) throws IOException {
		if (jpeg == null) {
			BufferedImage img = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 12; y++)
				for (int x = 0; x < 16; x++)
					img.setRGB(x, y, 0x3070A0 + x * 8);
			ByteArrayOutputStream jpegOut = new ByteArrayOutputStream(), pngOut = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", jpegOut);
			ImageIO.write(img, "png", pngOut);
			jpeg = jpegOut.toByteArray();
			png = pngOut.toByteArray();
		}
		return format.equals("png") ? png : jpeg;
	}

	static Map<String, String> form(String body) {
		Map<String, String> p = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	static String session(HttpExchange ex) {
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		if (cookies != null)
			for (String c : cookies.split(";\\s*"))
				if (c.startsWith("JSESSIONID="))
					return c.substring(11);
		return null;
	}

	static Account user(HttpExchange ex) {
		Long id = VmsStandIn.sessions.get(session(ex));
		if (id != null)
			for (Account a : VmsStandIn.accounts.values())
				if (a.id == id)
					return a;
		return null;
	}

	/** Starts a session: its cookie goes back on every later request. */
	static Xml signedIn(HttpExchange ex, Account a, boolean withEmail) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		VmsStandIn.sessions.put(sid, a.id);
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/; Secure; HttpOnly");
		Xml x = new Xml("success");
		if (withEmail)
			x.value(a.email);
		return x.value(token(a.id));
	}

	/** The user id as the app decodes it: Base64 of decimal(id * 61) and 8 more characters. */
	static String token(long id) {
		String s = (id * 61) + UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.US_ASCII));
	}

	static String api(HttpExchange ex, String name, String path, String body) throws Exception {
		if (name.equals("tunnelVersion"))
			return tunnel(ex, body);
		Map<String, String> p = form(body);
		switch (name) {
		case "login":
			return login(ex, p);
		case "signup":
			return signup(ex, p);
		case "version":
			return new Xml("success").value(Integer.parseInt(p.get("version")) < VmsStandIn.requiredVersion ? "mandatory" : "none").end();
		case "isloggedin":
			return user(ex) == null ? "" : new Xml("success").end();
		case "face":
			return new Xml("success").end();
		}
		if (path.startsWith("/vms/seam/resource/detection/")) {
			Camera c = VmsStandIn.camera(name);
			if (c == null)
				return new Xml("-5").end();
			VmsStandIn.addEvent(name, Long.parseLong(p.get("Message").substring(3)) * 1000, "MOTION");
			return new Xml("success").end();
		}
		Account a = user(ex);
		if (a == null)
			return new Xml("-2").end();
		switch (name) {
		case "logout":
			VmsStandIn.sessions.remove(session(ex));
			VmsStandIn.pushes.removeIf(push -> push.regId.equals(p.get("regId")));
			return new Xml("success").end();
		case "deviceregister":
			return deviceRegister(a, p);
		case "register":
			return register(a, p);
		case "streamlist":
			return streamList(a, p);
		case "startstreaming":
			return startStreaming(a, p);
		case "stopstreaming":
			Camera live = p.get("type").equals("s") ? camera(a, Long.parseLong(p.get("id"))) : null;
			if (live != null)
				live.streaming = false;
			return new Xml("success").end();
		case "openstream":
		case "closestream":
			return openClose(a, name.equals("closestream"), p);
		case "camerarequest":
			return cameraRequest(a, p);
		case "camerainfo":
			Camera c = camera(a, p.get("serial"));
			if (c == null)
				return new Xml("-5").end();
			c.name = p.get("name");
			return new Xml("success").end();
		case "advancedNotificationSettingsAction":
			return notificationSettings(a, p);
		case "eventlist":
			return eventList(a, p);
		case "eventcount":
			return eventCount(a, p);
		case "info":
			Event e = event(a, Long.parseLong(p.get("eid")));
			return new Xml("success").value(e == null ? "0" : String.valueOf(e.camera.id)).end();
		case "lastseenpersonlist":
		case "personFaceList":
			return faceList(a, p);
		case "labeledpersonlist":
			return labeledPersons(a);
		case "labelperson":
			return labelPerson(a, p);
		}
		return new Xml("-1").end();
	}

	static String login(HttpExchange ex, Map<String, String> p) {
		boolean social = p.containsKey("socialPlatform");
		Account a = social ? social(p) : VmsStandIn.accounts.get(p.get("uname"));
		if (a == null || !social && (a.password == null || !a.password.equals(p.get("pass"))))
			return new Xml("-3").end();
		if (!a.verified)
			return new Xml("-16").end();
		return signedIn(ex, a, true).end();
	}

	static Account social(Map<String, String> p) {
		return VmsStandIn.accounts.get(p.get("socialPlatform") + ":" + p.get("oneTimeCode"));
	}

	/** Plain sign-up makes an account to log in with; social sign-up makes one keyed by the sign-in token and signs it in. */
	static String signup(HttpExchange ex, Map<String, String> p) {
		if (p.containsKey("socialPlatform")) {
			Account a = social(p);
			if (a == null) {
				a = VmsStandIn.addAccount(p.get("socialPlatform") + ":" + p.get("oneTimeCode"), null, true);
				a.socialKey = a.email;
			}
			return signedIn(ex, a, true).end();
		}
		if (VmsStandIn.accounts.containsKey(p.get("email")))
			return new Xml("-14").end();
		Account a = VmsStandIn.addAccount(p.get("email"), p.get("pass"), VmsStandIn.signupsVerified);
		a.name = p.get("name");
		a.surname = p.get("surname");
		return new Xml("success").value(token(a.id)).end();
	}

	/** A phone registering as a camera: the same device id keeps its serial. */
	static String deviceRegister(Account a, Map<String, String> p) {
		Camera c = null;
		for (Camera x : VmsStandIn.cameras.values())
			if (x.ownerId == a.id && x.deviceId.equals(p.get("deviceid")))
				c = x;
		if (c == null) {
			String serial = UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
			c = VmsStandIn.addCamera(a.email, serial, p.get("model"));
			c.setup = false;
			c.deviceId = p.get("deviceid");
		}
		c.macId = p.get("macid");
		c.model = p.get("model");
		c.osVersion = p.get("osversion");
		c.hasFlash = Boolean.parseBoolean(p.get("hasflash"));
		c.hasFace = Boolean.parseBoolean(p.get("hasface"));
		return new Xml("success").value(c.serial).end();
	}

	static String register(Account a, Map<String, String> p) {
		Push push = null;
		for (Push x : VmsStandIn.pushes)
			if (x.regId.equals(p.get("regId")))
				push = x;
		if (push == null) {
			push = new Push();
			push.id = VmsStandIn.nextId();
			push.regId = p.get("regId");
			VmsStandIn.pushes.add(push);
		}
		push.ownerId = a.id;
		push.name = p.get("name");
		push.type = p.get("type");
		push.appName = p.get("appname");
		return new Xml("success").end();
	}

	static Camera camera(Account a, String serial) {
		Camera c = VmsStandIn.cameras.get(serial);
		return c != null && c.ownerId == a.id ? c : null;
	}

	static Camera camera(Account a, long id) {
		for (Camera c : VmsStandIn.cameras.values())
			if (c.id == id && c.ownerId == a.id)
				return c;
		return null;
	}

	static Event event(long id) {
		for (Event e : VmsStandIn.events)
			if (e.id == id)
				return e;
		return null;
	}

	static Event event(Account a, long id) {
		Event e = event(id);
		return e != null && e.camera.ownerId == a.id ? e : null;
	}

	static long lastEvent(Camera c) {
		long last = 0;
		for (Event e : VmsStandIn.events)
			if (e.camera == c)
				last = Math.max(last, e.start);
		return last;
	}

	static String streamList(Account a, Map<String, String> p) {
		Xml x = new Xml("success");
		for (Camera c : VmsStandIn.cameras.values()) {
			if (c.ownerId != a.id || p.containsKey("serial") && !c.serial.equals(p.get("serial"))
					|| p.containsKey("stream") && !String.valueOf(c.id).equals(p.get("stream")))
				continue;
			if (c.closed && c.closedUntil > 0 && c.closedUntil < System.currentTimeMillis())
				c.closed = false;
			boolean online = c.isOnline();
			x.open("camera").tag("recordId", c.id).tag("title", c.name).tag("serial", c.serial).tag("type", "s")
					.tag("snapshotUri", "snapshots/camera-" + c.serial + ".jpg").tag("cameraModel", c.model)
					.tag("platform", c.platform).tag("online", online).tag("closed", c.closed).tag("setup", c.setup)
					.tag("status", c.closed ? "closed" : online ? "online" : "offline")
					.tag("flashOn", c.hasFlash).tag("faceDetected", c.hasFace).tag("nightVision", c.nightVision)
					.tag("videoQuality", c.videoQuality).tag("motionEnabled", c.motion)
					.tag("motionSensitivity", c.motionSensitivity).tag("audioEnabled", c.audio)
					.tag("audioSensitivity", c.audioSensitivity).tag("faceEnabled", c.face)
					.tag("notificationEnabled", !VmsStandIn.pushes(a.email).isEmpty());
			if (p.containsKey("printnewestevent_ts"))
				x.tag("lastEventTime", lastEvent(c));
			x.close("camera");
		}
		return x.end();
	}

	/** Live stream of a camera (type s) or the clip of an event (type e), on the media host. */
	static String startStreaming(Account a, Map<String, String> p) {
		long id = Long.parseLong(p.get("id"));
		String media = "https://" + VmsStandIn.MEDIA_HOST + "/vms/";
		if (p.get("type").equals("s")) {
			Camera c = camera(a, id);
			if (c == null)
				return new Xml("-5").end();
			if (c.closed)
				return new Xml("-9").end();
			c.streaming = true;
			return new Xml("success").open("recording").tag("recordId", c.id).tag("type", "s").tag("serial", c.serial)
					.tag("title", c.name).tag("playlistUri", p.get("client") + "://" + VmsStandIn.MEDIA_HOST + "/live/" + c.serial)
					.tag("audioUri", "http://" + VmsStandIn.MEDIA_HOST + "/vms/live/" + c.serial + "/audio").close("recording").end();
		}
		Event e = event(a, id);
		if (e == null)
			return new Xml("-5").end();
		return new Xml("success").open("recording").tag("recordId", e.id).tag("type", "e").tag("serial", e.camera.serial)
				.tag("playlistUri", media + "clips/" + e.id + ".mp4").tag("startTime", e.start).tag("endTime", e.end)
				.close("recording").end();
	}

	/** closestream's duration is in hours, 0 = until opened again. */
	static String openClose(Account a, boolean close, Map<String, String> p) {
		Camera c = camera(a, Long.parseLong(p.get("id")));
		if (c == null)
			return new Xml("-5").end();
		c.closed = close;
		long hours = close ? Long.parseLong(p.get("duration")) : 0;
		c.closedUntil = hours > 0 ? System.currentTimeMillis() + hours * 3600000L : 0;
		return new Xml("success").end();
	}

	static String cameraRequest(Account a, Map<String, String> p) {
		Camera c = camera(a, p.get("serial"));
		if (c == null)
			return new Xml("-5").end();
		String value = p.get("value");
		boolean on = value.equals("true");
		int sensitivity = p.containsKey("sensitivity") ? Integer.parseInt(p.get("sensitivity")) : 0;
		switch (p.get("action")) {
		case "video_quality":
			c.videoQuality = Integer.parseInt(value);
			break;
		case "night_vision":
			c.nightVision = Integer.parseInt(value);
			break;
		case "face_detection":
			c.face = on;
			break;
		case "motion_detection":
			c.motion = on;
			c.motionSensitivity = sensitivity;
			break;
		case "audio_detection":
			c.audio = on;
			c.audioSensitivity = sensitivity;
			break;
		default:
			return new Xml("-8").end();
		}
		return new Xml("success").end();
	}

	/** The e-mail row (id = the account id) and one row per registered phone, for one camera. */
	static String notificationSettings(Account a, Map<String, String> p) {
		Camera c = camera(a, p.get("serial"));
		if (c == null)
			return new Xml("-5").end();
		String key = a.id + ":" + c.serial;
		if (p.get("action").equals("update")) {
			long id = Long.parseLong(p.get("id"));
			if (!p.containsKey("notificationtypes") && id == a.id) {
				VmsStandIn.emailNotify.put(key, Boolean.parseBoolean(p.get("value")));
				return new Xml("success").end();
			}
			for (Push push : VmsStandIn.pushes)
				if (push.id == id && push.ownerId == a.id && p.containsKey("notificationtypes")) {
					push.types.put(c.serial, p.get("notificationtypes").replaceFirst("^,", ""));
					return new Xml("success").end();
				}
			return new Xml("-5").end();
		}
		Xml x = new Xml("success");
		x.open("pushSubscription").tag("subscriptionId", a.id).tag("type", "EMAIL").tag("name", a.email)
				.tag("enabled", VmsStandIn.emailNotify.getOrDefault(key, false)).tag("removable", false).close("pushSubscription");
		for (Push push : VmsStandIn.pushes)
			if (push.ownerId == a.id)
				x.open("pushSubscription").tag("subscriptionId", push.id).tag("type", push.type).tag("name", push.name)
						.tag("enabled", true).tag("notificationTypes", push.types.getOrDefault(c.serial, NOTIFY_ALL))
						.tag("appId", push.regId).tag("appName", push.appName).tag("removable", true)
						.tag("deviceSet", push.regId.equals(p.get("regId"))).close("pushSubscription");
		return x.end();
	}

	/** The user's events (of one camera if serial is given), from from_ts on, newest first. */
	static List<Event> events(Account a, Map<String, String> p) {
		long from = p.containsKey("from_ts") ? Long.parseLong(p.get("from_ts")) : Long.MIN_VALUE;
		long to = p.containsKey("to_ts") ? Long.parseLong(p.get("to_ts")) : Long.MAX_VALUE;
		List<Event> list = new ArrayList<>();
		for (Event e : VmsStandIn.events)
			if (e.camera.ownerId == a.id && (!p.containsKey("serial") || e.camera.serial.equals(p.get("serial")))
					&& e.start >= from && e.start <= to)
				list.add(e);
		list.sort(Comparator.comparingLong((Event e) -> e.start).reversed());
		return list;
	}

	static <T> List<T> page(List<T> list, int page, int size) {
		return list.subList(Math.min(list.size(), page * size), Math.min(list.size(), (page + 1) * size));
	}

	static String eventList(Account a, Map<String, String> p) {
		Xml x = new Xml("success");
		for (Event e : page(events(a, p), Integer.parseInt(p.get("page")), 10))
			x.open("recording").tag("recordId", e.id).tag("type", "e").tag("serial", e.camera.serial)
					.tag("title", e.camera.name).tag("startTime", e.start).tag("endTime", e.end)
					.tag("events", String.join(",", e.types)).tag("personName", e.personName)
					.tag("faceDetected", e.types.contains("FACE")).tag("snapshotUri", "snapshots/event-" + e.id + ".jpg")
					.close("recording");
		return x.end();
	}

	static String eventCount(Account a, Map<String, String> p) {
		List<Event> list = events(a, p);
		Xml x = new Xml("success").open("eventCount").tag("total", list.size());
		for (String type : TYPES) {
			int n = 0;
			for (Event e : list)
				if (e.types.contains(type))
					n++;
			x.tag(type, n);
		}
		return x.close("eventCount").end();
	}

	static Person person(Account a, Long id) {
		for (Person person : VmsStandIn.persons)
			if (id != null && person.id == id && person.ownerId == a.id)
				return person;
		return null;
	}

	/** lastseenpersonlist (page, serial) or personFaceList (personid): faces, newest first, size (30) a page. */
	static String faceList(Account a, Map<String, String> p) {
		List<Face> list = new ArrayList<>();
		for (Face f : VmsStandIn.faces)
			if (f.camera.ownerId == a.id && (!p.containsKey("serial") || f.camera.serial.equals(p.get("serial")))
					&& (!p.containsKey("personid") || String.valueOf(f.personId).equals(p.get("personid"))))
				list.add(f);
		list.sort(Comparator.comparingLong((Face f) -> f.time).reversed());
		int size = p.containsKey("size") ? Integer.parseInt(p.get("size")) : 30;
		Xml x = new Xml("success");
		for (Face f : page(list, p.containsKey("page") ? Integer.parseInt(p.get("page")) : 0, size)) {
			Person person = person(a, f.personId);
			x.open("personEvent").tag("recordId", f.id).tag("type", "f").tag("serial", f.camera.serial)
					.tag("snapshotUri", "snapshots/face-" + f.id + ".jpg").tag("startTime", f.time).tag("hidden", f.hidden);
			if (f.eventId != null)
				x.tag("eventId", f.eventId);
			if (person != null)
				x.tag("personId", person.id).tag("title", person.name).tag("personName", person.name);
			x.close("personEvent");
		}
		return x.end();
	}

	static String labeledPersons(Account a) {
		Xml x = new Xml("success");
		for (Person person : VmsStandIn.persons)
			if (person.ownerId == a.id)
				x.open("personEvent").tag("recordId", person.id).tag("personId", person.id).tag("type", "f")
						.tag("title", person.name).tag("personName", person.name)
						.tag("snapshotUri", "snapshots/person-" + person.id + ".jpg").close("personEvent");
		return x.end();
	}

	/** label: the faces become that person (a new one when personid is empty); forget: they lose it; notaface: hidden. */
	static String labelPerson(Account a, Map<String, String> p) {
		String action = p.get("action");
		Person person = p.get("personid").isEmpty() ? null : person(a, Long.parseLong(p.get("personid")));
		if (action.equals("label") && person == null) {
			person = new Person();
			person.id = VmsStandIn.nextId();
			person.ownerId = a.id;
			VmsStandIn.persons.add(person);
		}
		if (action.equals("label") && !p.get("personname").isEmpty())
			person.name = p.get("personname");
		for (String id : p.get("personlogid").split(","))
			for (Face f : VmsStandIn.faces)
				if (!id.isEmpty() && f.id == Long.parseLong(id) && f.camera.ownerId == a.id) {
					f.personId = action.equals("label") ? Long.valueOf(person.id) : action.equals("forget") ? null : f.personId;
					f.hidden |= action.equals("notaface");
					Event e = f.eventId == null ? null : event(f.eventId);
					if (e != null)
						e.personName = f.personId == null ? "" : person.name;
				}
		return new Xml("success").end();
	}

	/** tunnelVersion: setting_up (plain text, with the session) and hello / mobroxy_restarted (encrypted, no session). */
	static String tunnel(HttpExchange ex, String body) throws Exception {
		CipherHelper cipher = new CipherHelper();
		boolean enc = body.startsWith("enc=");
		Map<String, String> p = form(enc ? cipher.decrypt(body.substring(4)) : body);
		VmsStandIn.requests.add("tunnelVersion " + p);
		Camera c = VmsStandIn.camera(p.get("key"));
		if (p.get("action").equals("setting_up")) {
			Account a = user(ex);
			if (c == null || a == null || c.ownerId != a.id)
				return "not_registered";
			String[] v4 = p.get("value4").split(":", 3);
			if (v4.length == 3)
				c.name = v4[2];
			c.localIp = p.get("value2");
			boolean first = !c.setup;
			c.setup = !c.setupHeld;
			return first ? "welcome|" + c.serial : "end_setup|" + c.serial;
		}
		String reply = "unknown";
		if (c != null) {
			c.lastSeen = System.currentTimeMillis();
			c.localIp = p.get("value2");
			if (p.get("action").equals("mobroxy_restarted"))
				c.restartRequested = false;
			reply = c.restartRequested ? "restart_mobroxy" : "ok";
		}
		return enc ? cipher.encrypt(reply) : reply;
	}

	/** The reply envelope. */
	static final class Xml {
		final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");

		Xml(String status) {
			tag("status", status);
		}

		Xml value(Object v) {
			return tag("value", v);
		}

		Xml open(String name) {
			sb.append('<').append(name).append('>');
			return this;
		}

		Xml close(String name) {
			sb.append("</").append(name).append('>');
			return this;
		}

		Xml tag(String name, Object v) {
			String s = String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			return open(name).append(s).close(name);
		}

		private Xml append(String s) {
			sb.append(s);
			return this;
		}

		String end() {
			return sb.append("</response>").toString();
		}
	}
}
