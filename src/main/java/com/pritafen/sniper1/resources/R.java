package com.pritafen.sniper1.resources;

/** Application-wide resources */
public final class R {
    private R() {}

    /** strings */
    public static final class string {
        /** id: String containing the title for the application */
        public static final int app_name = 0x7f0b0000;

        private string() {}
    }
}
