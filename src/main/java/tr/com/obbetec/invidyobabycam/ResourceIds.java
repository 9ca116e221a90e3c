/*
 * Holds integer constants for styleable attribute groups: each int array lists the attribute
 * resource ids of one custom view, and each named int is an index into its group's array. The
 * indices do not follow alphabetical order, so typed-attribute reads should go through the named
 * constants.
 */
package tr.com.obbetec.invidyobabycam;

public final class ResourceIds {

    /**
     * Arrays and their index constants are paired by name prefix; reordering an array means
     * updating every index that shares its prefix.
     */
    public static final class Styleable {

        public static final int[] BetterPickersRadialTimePickerDialog = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
        };

        /**
         * Index 2 picks the third id of the four-entry array above; the two main colors take
         * indices 0 and 1 and the main text color takes 3.
         */
        public static final int BetterPickersRadialTimePickerDialog_bpAccentColor = 2;

        public static final int BetterPickersRadialTimePickerDialog_bpMainColor1 = 0;

        public static final int BetterPickersRadialTimePickerDialog_bpMainColor2 = 1;

        public static final int BetterPickersRadialTimePickerDialog_bpMainTextColor = 3;

        /**
         * Single-entry group, so its only valid index is 0.
         */
        public static final int[] EventCountView = {
            0x7f010004
        };

        public static final int EventCountView_event_type = 0;

        public static final int[] LoadingImageView = {
            0x7f010005, 0x7f010006, 0x7f010007
        };

        /**
         * The order here runs against the names: circleCrop is the last of the three entries and
         * the aspect-ratio adjust flag the first.
         */
        public static final int LoadingImageView_circleCrop = 2;

        public static final int LoadingImageView_imageAspectRatio = 1;

        public static final int LoadingImageView_imageAspectRatioAdjust = 0;

        public static final int[] SignInButton = {
            0x7f010008, 0x7f010009, 0x7f01000a
        };

        public static final int SignInButton_buttonSize = 0;

        public static final int SignInButton_colorScheme = 1;

        public static final int SignInButton_scopeUris = 2;

        /**
         * Six attribute ids; the six indices below cover 0 to 5 once each.
         */
        public static final int[] com_facebook_like_view = {
            0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010
        };

        public static final int com_facebook_like_view_com_facebook_auxiliary_view_position = 4;

        public static final int com_facebook_like_view_com_facebook_foreground_color = 0;

        public static final int com_facebook_like_view_com_facebook_horizontal_alignment = 5;

        public static final int com_facebook_like_view_com_facebook_object_id = 1;

        public static final int com_facebook_like_view_com_facebook_object_type = 2;

        public static final int com_facebook_like_view_com_facebook_style = 3;

        /**
         * Four ids, indexed 0 to 3 by the four constants below.
         */
        public static final int[] com_facebook_login_view = {
            0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014
        };

        public static final int com_facebook_login_view_com_facebook_confirm_logout = 0;

        public static final int com_facebook_login_view_com_facebook_login_text = 1;

        public static final int com_facebook_login_view_com_facebook_logout_text = 2;

        public static final int com_facebook_login_view_com_facebook_tooltip_mode = 3;

        /**
         * Two ids; the preset size reads entry 0 and the cropped flag entry 1.
         */
        public static final int[] com_facebook_profile_picture_view = {
            0x7f010015, 0x7f010016
        };

        public static final int com_facebook_profile_picture_view_com_facebook_is_cropped = 1;

        public static final int com_facebook_profile_picture_view_com_facebook_preset_size = 0;
    }
}
