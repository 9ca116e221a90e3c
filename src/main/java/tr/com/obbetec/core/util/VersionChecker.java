package tr.com.obbetec.core.util;

import java.util.List;

/**
 * Asks the server whether this client version must be updated: POST
 * https://www.vms-host.example/vms/mobile/version with version and platform=ANDROID; the reply's
 * first value ("mandatory", "optional", "none") is returned, "networkfailure" when no reply came.
 */
public class VersionChecker
{
	public static String checkVersion(String version)
	{
		String response = HttpClient.postRequest("https://www.vms-host.example/vms/mobile/version", null, null, "version", version, "platform", "ANDROID");
		if (response == null)
			return "networkfailure";
		List<String> results = (List<String>) ResponseParser.parseResponse(response, 0);
		// With no value the status itself is returned. That is a negative code, or "" when the
		// reply could not be read.
		return results.size() > 1 ? results.get(1) : results.get(0);
	}
}
