package de.zenvonia.camera;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bluescreen=0x7f020000;
        public static final int border=0x7f020001;
        public static final int button_camshot=0x7f020002;
        public static final int button_effect=0x7f020003;
        public static final int camera=0x7f020004;
        public static final int camera_pushed=0x7f020005;
        public static final int chalk=0x7f020006;
        public static final int dc_bg=0x7f020007;
        public static final int dc_headline=0x7f020008;
        public static final int dia=0x7f020009;
        public static final int effect=0x7f02000a;
        public static final int effect_red=0x7f02000b;
        public static final int fineliner=0x7f02000c;
        public static final int four=0x7f02000d;
        public static final int gravure=0x7f02000e;
        public static final int icon=0x7f02000f;
        public static final int one=0x7f020010;
        public static final int pencil=0x7f020011;
        public static final int pm=0x7f020012;
        public static final int pm_red=0x7f020013;
        public static final int redclay=0x7f020014;
        public static final int three=0x7f020015;
        public static final int two=0x7f020016;
    }
    public static final class id {
        public static final int bottomline=0x7f05000b;
        public static final int buttonsLayout=0x7f050001;
        public static final int cameraButton=0x7f050008;
        public static final int cameraFrame=0x7f05000a;
        public static final int cameraView=0x7f05000c;
        public static final int effectButton=0x7f050003;
        public static final int effectText=0x7f05000d;
        public static final int gallery=0x7f050000;
        public static final int headline=0x7f050006;
        public static final int loadButton=0x7f050004;
        public static final int loadView=0x7f050007;
        public static final int quality=0x7f050009;
        public static final int saveButton=0x7f050002;
        public static final int separator=0x7f050005;
    }
    public static final class layout {
        public static final int gallery=0x7f030000;
        public static final int loadimage=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
    public static final class styleable {
        /** Attributes that can be used with a DoodleGallery.
           @see #DoodleGallery_android_galleryItemBackground
         */
        public static final int[] DoodleGallery = {
            0x0101014c
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#galleryItemBackground}
          attribute's value can be found in the {@link #DoodleGallery} array.
        */
        public static final int DoodleGallery_android_galleryItemBackground = 0;
    }
}
