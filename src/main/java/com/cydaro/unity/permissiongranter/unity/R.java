package com.cydaro.unity.permissiongranter.unity;

/** Application-wide resources */
public final class R {
    private R() {}

    /** strings */
    public static final class string {
        /** id: String containing the title for the application */
        public static final int app_name = 0x7f0b0000;
        public static final int status_bar_notification_info_overflow = 0x7f0b0016;

        private string() {}
    }

    public static final class layout {
        public static final int notification_media_action = 0x7f080004;
        public static final int notification_media_cancel_action = 0x7f080005;
        public static final int notification_template_big_media = 0x7f080006;
        public static final int notification_template_big_media_narrow = 0x7f080008;
        public static final int notification_template_media = 0x7f08000d;
        public static final int notification_template_part_chronometer = 0x7f08000f;
        public static final int notification_template_part_time = 0x7f080010;

        private layout() {}
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 0x7f070000;
        public static final int status_bar_notification_info_maxnum = 0x7f070002;

        private integer() {}
    }

    public static final class id {
        public static final int action0 = 0x7f060000;
        public static final int action_divider = 0x7f060002;
        public static final int cancel_action = 0x7f060012;
        public static final int chronometer = 0x7f060016;
        public static final int end = 0x7f06001a;
        public static final int end_padder = 0x7f06001b;
        public static final int icon = 0x7f060020;
        public static final int info = 0x7f060023;
        public static final int line1 = 0x7f060027;
        public static final int line3 = 0x7f060028;
        public static final int media_actions = 0x7f060029;
        public static final int none = 0x7f06002a;
        public static final int normal = 0x7f06002b;
        public static final int status_bar_latest_event_content = 0x7f060039;
        public static final int text = 0x7f06003b;
        public static final int text2 = 0x7f06003c;
        public static final int time = 0x7f06003d;
        public static final int title = 0x7f06003e;

        private id() {}
    }

    public static final class drawable {
        public static final int notification_template_icon_bg = 0x7f050020;

        private drawable() {}
    }

    public static final class dimen {
        public static final int notification_large_icon_height = 0x7f04000e;
        public static final int notification_large_icon_width = 0x7f04000f;
        public static final int notification_subtext_size = 0x7f040016;

        private dimen() {}
    }

    public static final class color {
        public static final int primary_text_default_material_dark = 0x7f030016;
        public static final int ripple_material_light = 0x7f030017;
        public static final int secondary_text_default_material_dark = 0x7f030018;
        public static final int secondary_text_default_material_light = 0x7f030019;

        private color() {}
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 0x7f020000;

        private bool() {}
    }
}
