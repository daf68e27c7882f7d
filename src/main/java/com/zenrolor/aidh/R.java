package com.zenrolor.aidh;

public final class R {
    public static final class attr {
    }

    public static final class color {
        public static final int colorAIBubble = 2130968582;
        public static final int colorAccent = 2130968578;
        public static final int colorBackground = 2130968580;
        public static final int colorPrimary = 2130968576;
        public static final int colorPrimaryDark = 2130968577;
        public static final int colorSurface = 2130968579;
        public static final int colorTextPrimary = 2130968583;
        public static final int colorTextSecondary = 2130968584;
        public static final int colorUserBubble = 2130968581;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837504;
    }

    public static final class layout {
        public static final int activity_main = 2130903040;
    }

    public static final class string {
        public static final int app_name = 2131034112;
        public static final int copied = 2131034118;
        public static final int copy_hint = 2131034117;
        public static final int empty_input = 2131034116;
        public static final int input_hint = 2131034113;
        public static final int send_button = 2131034114;
        public static final int thinking = 2131034115;
    }

    public static final class style {
        public static final int AppTheme = 2131099648;
    }
}
