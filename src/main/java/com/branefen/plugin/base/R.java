package com.branefen.plugin.base;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130837592;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131034117;
        public static final int AppTheme = 2131034118;
    }

    public static final class string {
        public static final int app_name = 2131165342;
    }
}
