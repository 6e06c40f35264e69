/*
 * Resource identifier constants for font-family, RecyclerView and dimension resources, grouped by
 * resource kind in nested classes. Each int array lists attribute ids in a fixed order. The int
 * constants that share the array's name as a prefix are positions in that array, not ids
 * themselves. The dimen class holds single resource ids and has no arrays.
 */
package android.support.v7.d;

public final class a {

    /**
     * Each int[] here pairs with the constants named after it. Such a constant is an index into
     * the array, so reordering an array's entries would make its index constants point at other
     * attributes.
     */
    public static final class styleable {
        /**
         * Six entries, matched by the FontFamily_ constants 0 through 5, from
         * fontProviderAuthority at 0 to fontProviderQuery at 5.
         */
        public static final int[] FontFamily = new int[]{2130968731, 2130968732, 2130968733, 2130968734, 2130968735, 2130968736};
        /**
         * These are indices into FontFamilyFont, declared below, which has three entries: font at
         * 0, fontStyle at 1 and fontWeight at 2.
         */
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int[] FontFamilyFont = new int[]{2130968729, 2130968737, 2130968738};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        /**
         * Eleven entries, indexed 0 to 10 by the RecyclerView_ constants. The first two are
         * reached through the android_ constants, orientation at 0 and descendantFocusability at
         * 1. The rest run from fastScrollEnabled at 2 to stackFromEnd at 10.
         */
        public static final int[] RecyclerView = new int[]{16842948, 16842993, 2130968724, 2130968725, 2130968726, 2130968727, 2130968728, 2130968772, 2130968860, 2130968876, 2130968882};
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;
    }

    /**
     * Plain resource ids for dimension values, each used on its own rather than through an index
     * array.
     */
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165260;
        public static final int compat_button_inset_vertical_material = 2131165261;
        public static final int compat_button_padding_horizontal_material = 2131165262;
        public static final int compat_button_padding_vertical_material = 2131165263;
        public static final int compat_control_corner_material = 2131165264;
        public static final int fastscroll_default_thickness = 2131165305;
        public static final int fastscroll_margin = 2131165306;
        public static final int fastscroll_minimum_range = 2131165307;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165315;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165316;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165317;
        public static final int notification_action_icon_size = 2131165318;
        public static final int notification_action_text_size = 2131165319;
        public static final int notification_big_circle_margin = 2131165320;
        public static final int notification_content_margin_start = 2131165321;
        public static final int notification_large_icon_height = 2131165322;
        public static final int notification_large_icon_width = 2131165323;
        public static final int notification_main_column_padding_top = 2131165324;
        public static final int notification_media_narrow_margin = 2131165325;
        public static final int notification_right_icon_size = 2131165326;
        public static final int notification_right_side_padding_top = 2131165327;
        public static final int notification_small_icon_background_padding = 2131165328;
        public static final int notification_small_icon_size_as_large = 2131165329;
        public static final int notification_subtext_size = 2131165330;
        public static final int notification_top_pad = 2131165331;
        public static final int notification_top_pad_large_text = 2131165332;
    }
}
