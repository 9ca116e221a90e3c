package tr.com.obbetec.invidyobabycam.util;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

import tr.com.obbetec.core.util.Logger;

/**
 * Swaps one of Typeface's static default fonts for a font from the assets.
 */
public class FontLoader {

    /**
     * Replaces the static Typeface field with the given name (e.g. "DEFAULT") by the font at
     * assetPath. Where the font is missing or the field cannot be written (it is final on newer
     * platforms), the failure is logged and the system font stays.
     */
    public static void setDefaultFont(Context context, String staticFieldName, String assetPath) {
        try {
            final Typeface font = Typeface.createFromAsset(context.getAssets(), assetPath);
            Field field = Typeface.class.getDeclaredField(staticFieldName);
            field.setAccessible(true);
            // The field is static, so the receiver is null; only Typeface lookups made after this
            // see the new font.
            field.set(null, font);
        } catch (Exception e) {
            // Any failure, including an unknown field name, ends here and nothing is rethrown.
            Logger.logError("Obbetec", "Could not set font " + assetPath + " as " + staticFieldName + ": " + e);
        }
    }
}
