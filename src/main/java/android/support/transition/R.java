package android.support.transition;

public final class R {

    public static final class id {

        public static final int action_container = 2131296273;

        public static final int action_divider = 2131296275;

        public static final int action_image = 2131296282;

        public static final int action_text = 2131296298;

        public static final int actions = 2131296301;

        public static final int async = 2131296326;

        public static final int blocking = 2131296329;

        public static final int chronometer = 2131296344;

        public static final int forever = 2131296398;

        public static final int ghost_view = 2131296400;

        public static final int icon = 2131296407;

        public static final int icon_group = 2131296409;

        public static final int info = 2131296430;

        public static final int italic = 2131296439;

        public static final int line1 = 2131296443;

        public static final int line3 = 2131296444;

        public static final int normal = 2131296476;

        public static final int notification_background = 2131296477;

        public static final int notification_main_column = 2131296496;

        public static final int notification_main_column_container = 2131296497;

        public static final int parent_matrix = 2131296508;

        public static final int right_icon = 2131296525;

        public static final int right_side = 2131296526;

        public static final int save_image_matrix = 2131296527;

        public static final int save_non_transition_alpha = 2131296528;

        public static final int save_scale_type = 2131296529;

        public static final int tag_transition_group = 2131296598;

        public static final int text = 2131296599;

        public static final int text2 = 2131296600;

        public static final int time = 2131296624;

        public static final int title = 2131296633;

        public static final int transition_current_scene = 2131296647;

        public static final int transition_layout_save = 2131296648;

        public static final int transition_position = 2131296649;

        public static final int transition_scene_layoutid_cache = 2131296650;

        public static final int transition_transform = 2131296651;
    }

}
