package com.huawei.hms.scene.sdk.render;

/**
 * R
 *
 */
public final class R {
    /**
     * R.styleable
     */
    public static final class styleable {
        public static final int[] RenderView = {2130968829};

        public static final int RenderView_graphics_backend = 0;

        private styleable() {
        }
    }

    /**
     * R.id
     *
     */
    public static final class id {
        public static final int gles = 2131296498;

        public static final int value = 2131296933;

        private id() {
        }
    }

    /**
     * R.attr
     *
     */
    public static final class attr {
        public static final int graphics_backend = 2130968829;

        private attr() {
        }
    }

    private R() {
    }
}
