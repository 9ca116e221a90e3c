// Stand-in for the VMS backend (cannot be had here); test sources, started in-process by the tests and the start example.
package standin;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import tr.com.obbetec.core.util.CipherHelper;

/**
 * Stand-in for the VMS backend's FTP service (port 21, Apache FtpServer): user "ftp" + serial of a
 * registered camera, password CipherHelper.deriveToken(serial). A clip stored as
 * /cam-serial/types-yyyy-MM-dd-HH-mm-ss.mp4 (core.util.MediaUploader) becomes an event of that camera.
 */
final class Ftp {
	private Ftp() {
	}

	static void start(File root) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		factory.setUserManager(new Users(root));
		factory.setFtplets(Collections.singletonMap("clips", new DefaultFtplet() {
			@Override
			public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) {
				uploaded(session.getUser().getName().substring(3), new File(root, request.getArgument()));
				return FtpletResult.DEFAULT;
			}
		}));
		factory.createServer().start();
	}

	/** Turns an uploaded clip into an event; the name gives its types and its time (device time zone). */
	static void uploaded(String serial, File file) {
		String name = file.getName();
		VmsStandIn.requests.add("ftp STOR " + serial + " " + name);
		if (!name.endsWith(".mp4") || name.length() < 24)
			return;
		String base = name.substring(0, name.length() - 4);
		long start;
		try {
			start = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").parse(base.substring(base.length() - 19)).getTime();
		} catch (ParseException e) {
			return;
		}
		StringBuilder types = new StringBuilder();
		for (String t : base.substring(0, base.length() - 19).split("-")) {
			String type = t.equals("motion") ? "MOTION" : t.equals("audio") ? "AUDIO_PEAK" : t.equals("face") ? "FACE" : null;
			if (type != null)
				types.append(types.length() == 0 ? "" : ",").append(type);
		}
		VmsStandIn.addEvent(serial, start, types.length() == 0 ? new String[0] : types.toString().split(",")).clip = file;
	}

	/** One user per registered camera. */
	static final class Users implements UserManager {
		final File root;

		Users(File root) {
			this.root = root;
		}

		@Override
		public User getUserByName(String name) {
			if (!name.startsWith("ftp") || VmsStandIn.camera(name.substring(3)) == null)
				return null;
			BaseUser user = new BaseUser();
			user.setName(name);
			user.setHomeDirectory(root.getAbsolutePath());
			user.setAuthorities(Arrays.asList(new WritePermission(), new ConcurrentLoginPermission(0, 0),
					new TransferRatePermission(0, 0)));
			return user;
		}

		@Override
		public User authenticate(Authentication auth) throws AuthenticationFailedException {
			if (auth instanceof UsernamePasswordAuthentication) {
				UsernamePasswordAuthentication up = (UsernamePasswordAuthentication) auth;
				User user = getUserByName(up.getUsername());
				String serial = up.getUsername().substring(3);
				try {
					if (user != null && new CipherHelper().deriveToken(serial).equals(up.getPassword())) {
						new File(root, "cam-" + serial).mkdirs();
						VmsStandIn.requests.add("ftp LOGIN " + up.getUsername() + " ok");
						return user;
					}
				} catch (Exception e) {
					// no token: refused below
				}
			}
			VmsStandIn.requests.add("ftp LOGIN refused");
			throw new AuthenticationFailedException("login refused");
		}

		@Override
		public String[] getAllUserNames() {
			return new String[0];
		}

		@Override
		public void delete(String name) {
		}

		@Override
		public void save(User user) {
		}

		@Override
		public boolean doesExist(String name) {
			return getUserByName(name) != null;
		}

		@Override
		public String getAdminName() {
			return "admin";
		}

		@Override
		public boolean isAdmin(String name) {
			return false;
		}
	}
}
