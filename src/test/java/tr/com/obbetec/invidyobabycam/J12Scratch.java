package tr.com.obbetec.invidyobabycam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.VmsStandIn;
import tr.com.obbetec.core.util.VmsClient;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J12Scratch {
	@Test
	public void explore() throws Exception {
		VmsStandIn.start();
		VmsStandIn.addAccount("p1@test.example", "pw", true);
		VmsStandIn.addCamera("p1@test.example", "CRIB1", "Crib");
		VmsStandIn.addCamera("p1@test.example", "HALL1", "Hall").lastSeen = 0;
		VmsStandIn.addEvent("CRIB1", System.currentTimeMillis() - 60000, "MOTION", "FACE");
		VmsStandIn.addEvent("CRIB1", System.currentTimeMillis() - 120000, "AUDIO_PEAK");
		String uid = VmsClient.login("p1@test.example", "pw");
		InvidyoStreamingServerApplication.setUsername("p1@test.example");
		InvidyoStreamingServerApplication.setPassword("pw");
		InvidyoStreamingServerApplication.setUserId(uid);
		InvidyoStreamingServerApplication.setUniqueIdentifier(uid);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("rtsp://www.streaming-host.example/live/CRIB1"), new ShadowMediaPlayer.MediaInfo(100000, 0));
		Activity list = Robolectric.buildActivity(StreamListActivity.class).setup().get();
		Screens.waitFor(() -> list.findViewById(R.id.Layout_with_result).getVisibility() == View.VISIBLE, 10000);
		System.out.println("LIST: " + Screens.texts(list));
		Screens.savePicture(list, "target/j12-list.png");
		View carousel = list.findViewById(R.id.carousel);
		View first = ((android.view.ViewGroup) carousel).getChildAt(0).findViewById(R.id.list_image);
		first.performClick();
		Intent next = Screens.nextStarted(2000);
		System.out.println("NEXT: " + next);
		Activity watch = Screens.launch(next);
		Screens.waitFor(() -> false, 5000);
		System.out.println("WATCH: " + Screens.texts(watch));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		Screens.waitFor(() -> false, 1000);
		System.out.println("WATCH: " + Screens.texts(watch) + " loader=" + watch.findViewById(R.id.streamloaderimage).getVisibility());
		Screens.savePicture(watch, "target/j12-watch.png");
		System.out.println("REQ: " + String.join("\n", VmsStandIn.requests()));
	}
}
