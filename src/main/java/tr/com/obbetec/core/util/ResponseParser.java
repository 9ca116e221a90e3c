package tr.com.obbetec.core.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import tr.com.obbetec.core.model.Camera2;
import tr.com.obbetec.core.model.PersonEvent;
import tr.com.obbetec.core.model.PushSubscription;
import tr.com.obbetec.core.model.Recording;

/**
 * Reads the XML replies of the VMS server. Every reply is one envelope:
 * <pre>
 * &lt;response&gt;&lt;status&gt;success&lt;/status&gt;&lt;value&gt;...&lt;/value&gt;... records ...&lt;/response&gt;
 * </pre>
 * status is "success" or a negative code ("-14", "-16", ...). Kinds 0, 7, 8, 11 and 17 return the
 * strings [status, value, value, ...] in document order (login: [status, email, token], signup:
 * [status, token], info: [status, stream id]). The other kinds return records, each an element
 * whose children are named after the model's fields and hold text (booleans true/false, times in
 * epoch ms); a missing child keeps the model's default:
 * <ul>
 * <li>1, 15: &lt;camera&gt; = Camera2 (Recording's fields plus online, closed, setup,
 * notificationEnabled, platform, status)</li>
 * <li>2, 3: &lt;recording&gt; = Recording (recordId, title, snapshotUri, startTime, endTime,
 * seekPosition, lastEventTime, playlistUri, audioUri, type, recordTimeText, serial, events as a
 * comma list of VmsClient.EventType names, cameraModel, videoQuality, nightVision, flipMode,
 * motionSensitivity, audioSensitivity, notReadyToPlay, motionEnabled, audioEnabled, faceEnabled,
 * faceDetected, flashOn, personName)</li>
 * <li>14: &lt;eventCount&gt; with &lt;total&gt; and one child per EventType name, as a Map with the
 * total under the null key</li>
 * <li>16: &lt;pushSubscription&gt; (subscriptionId, type EMAIL|ANDROID|IOS, name, enabled,
 * notificationTypes, appId, appName, removable, deviceSet)</li>
 * <li>18: &lt;personEvent&gt; (Recording's fields plus personId, eventId, hidden)</li>
 * </ul>
 * A null reply gives null for the string kinds and an empty list for the others.
 */
public class ResponseParser
{
	public static List parseResponse(String response, int type)
	{
		// These kinds give plain strings. Every other kind gives a list of records.
		boolean strings = type == 0 || type == 7 || type == 8 || type == 11 || type == 17;
		if (response == null)
			return strings ? null : new ArrayList();
		List result = new ArrayList();
		Element root = null;
		try
		{
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(response))).getDocumentElement();
		}
		catch (Exception e)
		{
			// Parsing goes on with a null root. String kinds still return [""], and record kinds
			// return an empty list.
			Logger.logError("ResponseParser", "Unreadable response: " + response);
		}
		if (strings)
		{
			String status = root == null ? null : text(root, "status");
			// The status entry is never null, so callers can call get(0).equals directly.
			result.add(status == null ? "" : status);
			// getElementsByTagName searches all descendants, so every value element anywhere in
			// the reply counts, in document order.
			NodeList values = root == null ? null : root.getElementsByTagName("value");
			for (int i = 0; values != null && i < values.getLength(); i++)
				result.add(values.item(i).getTextContent());
			// Kind 17 always returns at least two entries, with null as the second when no value
			// came, so get(1) does not throw.
			if (type == 17 && result.size() < 2)
				result.add(null);
			return result;
		}
		if (root == null)
			return result;
		// A bad field (non-numeric text or an unknown enum name) ends the whole parse. Records
		// added before it stay in the result.
		try
		{
			switch (type)
			{
			case 1:
			case 15:
				for (Element e : records(root, "camera"))
				{
					Camera2 camera = new Camera2();
					readRecording(e, camera);
					String v;
					if ((v = text(e, "online")) != null)
						camera.setOnline(Boolean.parseBoolean(v));
					if ((v = text(e, "closed")) != null)
						camera.setClosed(Boolean.parseBoolean(v));
					if ((v = text(e, "setup")) != null)
						camera.setSetup(Boolean.parseBoolean(v));
					if ((v = text(e, "notificationEnabled")) != null)
						camera.setNotificationEnabled(Boolean.parseBoolean(v));
					if ((v = text(e, "platform")) != null)
						camera.setPlatform(v);
					if ((v = text(e, "status")) != null)
						camera.setStatus(v);
					result.add(camera);
				}
				break;
			case 2:
			case 3:
				for (Element e : records(root, "recording"))
				{
					Recording recording = new Recording();
					readRecording(e, recording);
					result.add(recording);
				}
				break;
			case 14:
				for (Element e : records(root, "eventCount"))
				{
					Map<VmsClient.EventType, Integer> counts = new HashMap<VmsClient.EventType, Integer>();
					String v = text(e, "total");
					// The total goes under the null key, which HashMap allows. Every EventType
					// gets an entry, with 0 when its child is missing.
					counts.put(null, v == null ? 0 : Integer.parseInt(v));
					for (VmsClient.EventType eventType : VmsClient.EventType.values())
					{
						// Child names must match the enum constant names exactly.
						v = text(e, eventType.name());
						counts.put(eventType, v == null ? 0 : Integer.parseInt(v));
					}
					result.add(counts);
				}
				break;
			case 16:
				for (Element e : records(root, "pushSubscription"))
				{
					PushSubscription subscription = new PushSubscription();
					String v;
					if ((v = text(e, "subscriptionId")) != null)
						subscription.setSubscriptionId(Long.valueOf(v));
					if ((v = text(e, "type")) != null)
						subscription.setType(PushSubscription.PushType.valueOf(v));
					if ((v = text(e, "name")) != null)
						subscription.setName(v);
					if ((v = text(e, "enabled")) != null)
						subscription.setEnabled(Boolean.valueOf(v));
					if ((v = text(e, "notificationTypes")) != null)
						subscription.setNotificationTypes(v);
					if ((v = text(e, "appId")) != null)
						subscription.setAppId(v);
					if ((v = text(e, "appName")) != null)
						subscription.setAppName(v);
					if ((v = text(e, "removable")) != null)
						subscription.setRemovable(Boolean.valueOf(v));
					if ((v = text(e, "deviceSet")) != null)
						subscription.setDeviceSet(Boolean.valueOf(v));
					result.add(subscription);
				}
				break;
			case 18:
				for (Element e : records(root, "personEvent"))
				{
					PersonEvent person = new PersonEvent();
					readRecording(e, person);
					String v;
					if ((v = text(e, "personId")) != null)
						person.setPersonId(Long.valueOf(v));
					if ((v = text(e, "eventId")) != null)
						person.setEventId(Long.valueOf(v));
					if ((v = text(e, "hidden")) != null)
						person.setHidden(Boolean.parseBoolean(v));
					result.add(person);
				}
				break;
			}
		}
		catch (Exception e)
		{
			Logger.logException(e);
		}
		return result;
	}

	private static void readRecording(Element e, Recording r)
	{
		String v;
		if ((v = text(e, "recordId")) != null)
			r.setRecordId(Long.parseLong(v));
		// The title child sets the name.
		if ((v = text(e, "title")) != null)
			r.setName(v);
		if ((v = text(e, "snapshotUri")) != null)
			r.setSnapshotUri(v);
		if ((v = text(e, "startTime")) != null)
			r.setStartTime(Long.parseLong(v));
		if ((v = text(e, "endTime")) != null)
			r.setEndTime(Long.parseLong(v));
		if ((v = text(e, "seekPosition")) != null)
			r.setSeekPosition(Long.parseLong(v));
		if ((v = text(e, "lastEventTime")) != null)
			r.setLastEventTime(Long.parseLong(v));
		if ((v = text(e, "playlistUri")) != null)
			r.setPlaylistUri(v);
		if ((v = text(e, "audioUri")) != null)
			r.setAudioUri(v);
		if ((v = text(e, "type")) != null)
			r.setType(v);
		if ((v = text(e, "recordTimeText")) != null)
			r.setRecordTimeText(v);
		if ((v = text(e, "serial")) != null)
			r.setSerial(v);
		// Names are appended to getEvents(). Blank pieces from ",," or a trailing comma are
		// skipped, and an unknown name throws.
		if ((v = text(e, "events")) != null)
			for (String name : v.split(","))
				if (name.trim().length() > 0)
					r.getEvents().add(VmsClient.EventType.valueOf(name.trim()));
		if ((v = text(e, "cameraModel")) != null)
			r.setCameraModel(v);
		if ((v = text(e, "videoQuality")) != null)
			r.setVideoQuality(Integer.parseInt(v));
		// The nightVision child sets the flash mode.
		if ((v = text(e, "nightVision")) != null)
			r.setFlashMode(Integer.parseInt(v));
		if ((v = text(e, "flipMode")) != null)
			r.setFlipMode(Integer.parseInt(v));
		if ((v = text(e, "motionSensitivity")) != null)
			r.setMotionSensitivity(Integer.parseInt(v));
		if ((v = text(e, "audioSensitivity")) != null)
			r.setAudioSensitivity(Integer.parseInt(v));
		if ((v = text(e, "notReadyToPlay")) != null)
			r.setNotReadyToPlay(Boolean.parseBoolean(v));
		if ((v = text(e, "motionEnabled")) != null)
			r.setMotionEnabled(Boolean.parseBoolean(v));
		if ((v = text(e, "audioEnabled")) != null)
			r.setAudioEnabled(Boolean.parseBoolean(v));
		if ((v = text(e, "faceEnabled")) != null)
			r.setFaceEnabled(Boolean.parseBoolean(v));
		if ((v = text(e, "faceDetected")) != null)
			r.setFaceDetected(Boolean.parseBoolean(v));
		if ((v = text(e, "flashOn")) != null)
			r.setFlashOn(Boolean.parseBoolean(v));
		if ((v = text(e, "personName")) != null)
			r.setPersonName(v);
	}

	private static List<Element> records(Element root, String tag)
	{
		List<Element> list = new ArrayList<Element>();
		// This matches descendants at any depth, not only direct children of the root.
		NodeList nodes = root.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	private static String text(Element e, String tag)
	{
		NodeList nodes = e.getElementsByTagName(tag);
		// The first match at any depth wins. An empty element gives "" rather than null, and ""
		// makes the numeric parses throw.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}
}
