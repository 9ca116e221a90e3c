package tr.com.obbetec.invidyobabycam;

/**
 * Empty class with no members.
 */
public class CameraSetupActivity {
}
