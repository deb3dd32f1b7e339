package android.support.transition;

public final class R {
    public static final class id {
        public static final int action_container = 2131296281;
        public static final int action_divider = 2131296283;
        public static final int action_image = 2131296284;
        public static final int action_text = 2131296290;
        public static final int actions = 2131296291;
        public static final int async = 2131296317;
        public static final int blocking = 2131296331;
        public static final int chronometer = 2131296343;
        public static final int forever = 2131296401;
        public static final int ghost_view = 2131296402;
        public static final int icon = 2131296413;
        public static final int icon_group = 2131296415;
        public static final int info = 2131296423;
        public static final int italic = 2131296428;
        public static final int line1 = 2131296442;
        public static final int line3 = 2131296443;
        public static final int normal = 2131296468;
        public static final int notification_background = 2131296469;
        public static final int notification_main_column = 2131296470;
        public static final int notification_main_column_container = 2131296471;
        public static final int parent_matrix = 2131296478;
        public static final int right_icon = 2131296504;
        public static final int right_side = 2131296505;
        public static final int save_image_matrix = 2131296506;
        public static final int save_non_transition_alpha = 2131296507;
        public static final int save_scale_type = 2131296508;
        public static final int tag_transition_group = 2131296563;
        public static final int text = 2131296564;
        public static final int text2 = 2131296565;
        public static final int time = 2131296572;
        public static final int title = 2131296576;
        public static final int transition_current_scene = 2131296587;
        public static final int transition_layout_save = 2131296588;
        public static final int transition_position = 2131296589;
        public static final int transition_scene_layoutid_cache = 2131296590;
        public static final int transition_transform = 2131296591;
    }
}
