package tr.com.obbetec.core.util;

import java.util.List;

/**
 * Registers this phone as a camera of the logged-in user: POST
 * https://www.vms-host.example/vms/mobile/deviceregister with deviceid, macid, uname, model,
 * osversion, hasflash, hasface (true/false; a null id or name is sent as ""). On status success
 * the reply's first value is the camera's serial, which is returned; otherwise null.
 */
public class DeviceRegistrar
{
	public static String registerDevice(String deviceId, String macId, String username, String model, String osVersion,
			Boolean hasFlash, Boolean hasFace)
	{
		String response = HttpClient.postRequest("https://www.vms-host.example/vms/mobile/deviceregister", null, null,
				"deviceid", deviceId == null ? "" : deviceId, "macid", macId == null ? "" : macId,
				"uname", username == null ? "" : username, "model", model, "osversion", osVersion,
				"hasflash", String.valueOf(Boolean.TRUE.equals(hasFlash)), "hasface", String.valueOf(Boolean.TRUE.equals(hasFace)));
		if (response == null)
			return null;
		// Kind 0 always yields at least the status entry, "" for an unreadable reply, so get(0)
		// cannot fail.
		List<String> results = (List<String>) ResponseParser.parseResponse(response, 0);
		// The serial is the first value at index 1. The size check keeps a success with no value
		// from throwing.
		return results.get(0).equals("success") && results.size() > 1 ? results.get(1) : null;
	}
}
