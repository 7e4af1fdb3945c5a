package com.reyun.solar.engine;

public final class R {

    private R() {
    }

    public static final class id {

        public static final int solar_engine_tag_ignore_view = 2131231174;
        public static final int solar_engine_tag_view_id = 2131231175;
        public static final int solar_engine_tag_view_properties = 2131231176;

        private id() {
        }
    }
}
