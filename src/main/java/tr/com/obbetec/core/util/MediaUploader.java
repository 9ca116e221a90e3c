/*
 * Reports detection events to a server. notifyMotion posts a timestamped message over HTTPS, and
 * uploadMotionClip sends a recorded clip over FTP, deleting the local file once it is stored.
 * uploadFaceImage sends a JPEG face crop either to the main server or, when
 * ServerConstants.localFaceUpload is set, to a fixed local FTP host. Uploads to the main server
 * log in as "ftp" plus the id, with a password that CipherHelper derives from that id. Each FTP
 * path logs out and disconnects in finally blocks.
 */
package tr.com.obbetec.core.util;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.net.ftp.FTP;

public class MediaUploader
{
	final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	/**
	 * The timestamp is sent in whole seconds: 12345 ms becomes "ts:12". A null result from a
	 * failed request is only logged.
	 */
	public static void notifyMotion(long timestamp, String id)
	{
		Logger.logInfo("Motion", "SEND MOTIOOOOOON!");

		String result = HttpClient.postRequest("https://www.vms.example/vms/seam/resource/detection/" + id, "camera",
				"CAMERA_PASSWORD_PLACEHOLDER", "Message", "ts:" + timestamp / 1000);

		Logger.logInfo("Motion", "Motion result: " + result);
	}

	public static void uploadMotionClip(File file, long timestamp, String id, List<VmsClient.EventType> events) throws Exception
	{
		// Joins the event kinds in list order with hyphens, so [MOTION, FACE] gives "motion-face".
		// A kind not handled in the switch adds only its hyphen.
		StringBuffer namePrefix = new StringBuffer(10);
		for (int i = 0; i < events.size(); i++)
		{
			if (i != 0)
				namePrefix.append('-');
			switch (events.get(i))
			{
			case MOTION:
				namePrefix.append("motion");
				break;
			case AUDIO_PEAK:
				namePrefix.append("audio");
				break;
			case FACE:
				namePrefix.append("face");
				break;
			}
		}

		Logger.logWarn("Motion", "Trying to upload " + namePrefix + " in " + (System.currentTimeMillis() - timestamp)
				+ "ms");

		boolean result = false;
		// Opened before the try, so a missing file throws before any FTP connection is made.
		FileInputStream in = new FileInputStream(file);
		org.apache.commons.net.ftp.FTPClient ftpClient = null;
		try
		{
			ftpClient = new org.apache.commons.net.ftp.FTPClient();
			ftpClient.connect(ServerConstants.serverHost);
			CipherHelper cipherHelper = new CipherHelper();
			String encPw = cipherHelper.deriveToken(id);

			// If login fails, no upload happens and result stays false, so the file is kept and
			// "failed" is logged.
			if (ftpClient.login("ftp" + id, encPw))
			{
				ftpClient.enterLocalPassiveMode();
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

				long uploadStart = System.currentTimeMillis();
				// The remote path is /cam-<id>/<prefix>-<time>.mp4, where the time is the
				// timestamp in milliseconds formatted in the default time zone. storeFile's
				// boolean decides below whether the local file is deleted.
				result = ftpClient.storeFile("/cam-" + id + '/' + namePrefix + '-' + sdf.format(timestamp) + ".mp4", in);
				long uploadEnd = System.currentTimeMillis();
				Logger.logWarn("Motion", "Ftp file uploaded in " + (uploadEnd - uploadStart) + "ms");
			}
		}
		catch (Exception ex)
		{
			// Logs out and disconnects here, then rethrows. The finally block still runs, and its
			// isConnected checks keep it from repeating those calls.
			Logger.logException(ex);
			try
			{
				if (ftpClient.isConnected())
				{
					ftpClient.logout();
					ftpClient.disconnect();
				}
			}
			catch (Exception e)
			{
				Logger.logException(e);
			}
			Logger.logError("Motion", "failed with error");
			throw ex;
		}
		finally
		{
			if (ftpClient != null)
			{
				try
				{
					if (ftpClient.isConnected())
						ftpClient.logout();
				}
				catch (Exception ex)
				{
					Logger.logException(ex);
				}
				finally
				{
					try
					{
						if (ftpClient.isConnected())
							ftpClient.disconnect();
					}
					catch (Exception ex)
					{
						Logger.logException(ex);
					}
				}
			}
			// The file is deleted only after a confirmed store. The stream is closed first, so the
			// file is no longer held open when it is deleted.
			in.close();
			if (result)
				file.delete();
		}
		if (result)
			Logger.logWarn("Motion", "Motion succeeded in " + (System.currentTimeMillis() - timestamp) + "ms");
		else
			Logger.logError("Motion", "failed");
	}

	/**
	 * The crop position and the frame size go into the file name: prefix "f", timestamp 5 and a
	 * 640x480 frame with a face at (10,20) sized 30x40 give f5_640_480_10_20_30_40.jpg.
	 */
	public static void uploadFaceImage(Bitmap faceBmp, long timestamp, String id, String prefix, int imgWidth,
			int imgHeight, int faceLeftTopX, int faceLeftTopY, int faceWidth, int faceHeight)
            throws Exception
    {
		if (!ServerConstants.localFaceUpload)
		{
			org.apache.commons.net.ftp.FTPClient ftpClient = null;
			try
			{
				ftpClient = new org.apache.commons.net.ftp.FTPClient();
				ftpClient.connect(ServerConstants.serverHost);
				CipherHelper cipherHelper = new CipherHelper();
				String encPw = cipherHelper.deriveToken(id);
				if (ftpClient.login("ftp" + id, encPw))
				{
					ftpClient.enterLocalPassiveMode();
					ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Compressed to JPEG at quality 80, fully in memory; storeFile then reads the
					// bytes back from the byte array.
					faceBmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					byte[] bitmapdata = bos.toByteArray();
					ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
					ftpClient.storeFile("/cam-" + id + '/' + prefix + timestamp + '_' + imgWidth + '_' + imgHeight
							+ '_' + faceLeftTopX + '_' + faceLeftTopY + '_' + faceWidth + '_' + faceHeight + ".jpg", bs);
					Logger.logDebug("Face", "Face detector uploaded a face");
					bos.close();
					bos.flush();
					bs.close();
				}
			}
			finally
			{
				// Unlike the motion upload, logout errors here are not caught. disconnect is still
				// attempted, and then the exception propagates to the caller.
				if (ftpClient != null)
				{
					try
					{
						if (ftpClient.isConnected())
							ftpClient.logout();
					}
					finally
					{
						try
						{
							if (ftpClient.isConnected())
								ftpClient.disconnect();
						}
						catch (Exception ex)
						{
							Logger.logException(ex);
						}
					}
				}
			}
		}
		else
		{
			org.apache.commons.net.ftp.FTPClient ftpClient = null;
			try
			{
				ftpClient = new org.apache.commons.net.ftp.FTPClient();
				// The local branch uses fixed credentials and writes to the server root without
				// the per-camera folder.
				ftpClient.connect("192.168.0.112");
				if (ftpClient.login("user", "user"))
				{
					ftpClient.enterLocalPassiveMode();
					ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					faceBmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					byte[] bitmapdata = bos.toByteArray();
					ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
					ftpClient.storeFile("/" + prefix + timestamp + '_' + imgWidth + '_' + imgHeight + '_' + faceLeftTopX
							+ '_' + faceLeftTopY + '_' + faceWidth + '_' + faceHeight + ".jpg", bs);
					Logger.logInfo("Face", "Face detector uploaded a face - " + timestamp + " - (LOCAL)");
					bs.close();
				}
			}
			finally
			{
				if (ftpClient != null)
				{
					try
					{
						if (ftpClient.isConnected())
							ftpClient.logout();
					}
					finally
					{
						try
						{
							if (ftpClient.isConnected())
								ftpClient.disconnect();
						}
						catch (Exception ex)
						{
							Logger.logException(ex);
						}
					}
				}
			}
		}
	}
}
