/*
 * Maps a BLE advertised device name to a DeviceType entry by name prefix and from that gives the
 * type, a display model name or a drawable resource id. Each public lookup walks
 * DeviceType.values() in declaration order and stops at the first entry whose prefix starts the
 * name. The order of the enum constants therefore decides which entry wins when one prefix starts
 * another. Names that match no entry fall back to UNKNOWN or to the default the caller passes in.
 */
package kr.pridabex.common;

import kr.pridabex.radom.R;

public class Product {
    // BLE advertisement prefix string...old
    private static final String gDevicePrefixRade = "JS_RADE";
    private static final String gDevicePrefixRrpd = "JS_RRPD";
    private static final String gDevicePrefixRrpd2 = "JSTW_RM";

    private static final String gDevicePrefixRpdPen = "JS_PD_P";
    private static final String gDevicePrefixRpdWatch = "JS_PD_W";
    private static final String gDevicePrefixRpdBand = "JS_PD_N";
    private static final String gDevicePrefixRpdBadge = "JS_PD_B";
    private static final String gDevicePrefixRpdClip = "JS_PD_C";

    private static final String gDevicePrefixGammaProbe = "JSTW_GP";
    private static final String gDevicePrefixGammaProbeTypeI = "JS_GP_I";

    //=================== device model name...

    // device model name...
    public static final String gDeviceModelRade = "RADE-c";
    public static final String gDeviceModelHakarun = "HAKARUN";

    // pen shape device...
    public static final String gDeviceModelRpdPen = "RADO";

    // watch shape device...
    public static final String gDeviceModelRpdWatch = "RADO-c";

    // band(neck) shape device...
    public static final String gDeviceModelRpdBand = "RRPD-b";

    // badge shape device...
    public static final String gDeviceModelRpdBadge = "RADO-c";

    // card shape device...
    public static final String gDeviceModelRpdCard = "RRPD";

    // clip shape device...
    public static final String gDeviceModelRpdClip = "RADO-c";

    // Gamma probe type I...
    public static final String gDeviceModelGammaProbeTypeI = "GammaProbe";


    //=================== device Types...
    public static final int DEVICETYPE_RADE_C = 0;
    public static final int DEVICETYPE_RPD_CARD = 1;
    public static final int DEVICETYPE_RPD_PEN = 2;
    public static final int DEVICETYPE_RPD_CLIP = 3;
    public static final int DEVICETYPE_RPD_WATCH = 4;
    public static final int DEVICETYPE_RPD_BADGE = 5;
    public static final int DEVICETYPE_RPD_BAND = 6;
    public static final int DEVICETYPE_GAMMAPROBE_I = 7;


    //========================================================================
    // extract device type from advertisement string...
    //========================================================================
    public DeviceType deviceType (String devName) {
        DeviceType a_devType = DeviceType.UNKNOWN;
        for (DeviceType di: DeviceType.values()) {
            if (di.compare(devName)) {
                a_devType = di;
                break;
            }
        }
        return a_devType;
    }


    //========================================================================
    // extract device model info from advertisement string...
    //========================================================================
    public String model (String devName, String defaultName, BuildTarget buildTarget) {
        String devModel = defaultName;    // default value....

        for (DeviceType di: DeviceType.values()) {
            if (di.compare(devName)) {
                // RADE_C takes its model from the build target's ModelRade rather than the enum
                // name, so buildTarget is only read, and may only then be null-sensitive, when
                // this entry matches.
                if (di == DeviceType.RADE_C) {
                    devModel = buildTarget.ModelRade;
                } else {
                    devModel = di.getName();
                }
                break;  // get out of loop...
            }
        }
        return devModel;
    }

    //========================================================================
    // extract the view no from the device ID....
    //========================================================================
    public int deviceImage(String devName, int defalultImage) {
        int imageId = defalultImage;

        for (DeviceType di: DeviceType.values()) {
            if (di.compare(devName)) {
                imageId = di.getImage();
                break;
            }
        }

        return imageId;
    }


    /**
     * Declaration order is the match order: "JS_RRPD_B" must stay before "JS_RRPD", or
     * "JS_RRPD_B12" would stop at RRPD_CARD and report a card. UNKNOWN is last so it only catches
     * names that literally start with "Unknown".
     */
    private enum DeviceType {
        // old types...
        RADE_C(gDevicePrefixRade, "RADE-c", R.drawable.intro_rade_c),

        // new types...

        RRPD_PEN("JS_PD_P", "RRPD Pen", R.drawable.product_rpd_pen),
        RRPD_B("JS_RRPD_B", "RRPD Band", R.drawable.product_rpd_band),
        RRPD_C("JS_RRPD_C", "RRPD Card", R.drawable.product_rpd_card),
        RRPD_P("JS_RRPD_P", "RRPD Pen", R.drawable.product_rpd_pen),
        RRPD_S("JS_RRPD_S", "RRPD Square", R.drawable.product_rpd_square),
        RRPD_N("JS_RRPD_N", "RRPD Neck", R.drawable.unknown_device),
        RRPD_CARD("JS_RRPD", "RRPD Card", R.drawable.product_rpd_card),


        // old types....
        RRPD_CARD_2("JSTW_RM", "RRPD Card", R.drawable.product_rpd_card),
        RRPD_CLIP("JS_PD_C", "RRPD Square", R.drawable.product_rpd_square),
        RRPD_WATCH("JS_PD_W", "RRPD Square", R.drawable.product_rpd_square),
        RRPD_BAND("JS_PD_B", "RRPD Band", R.drawable.product_rpd_band),
        RRPD_NECK("JS_PD_N", "RRPD Neck", R.drawable.unknown_device),
        GAMMA_PROBE("JSTW_GP", "GammaProbe", R.drawable.intro_gp_c),
        GAMMA_PROBE_I("JS_GP_I", "GammaProbe", R.drawable.intro_gp_c),
        UNKNOWN("Unknown", "Unknown", R.drawable.unknown_device);




        /**
         * Case-sensitive start of the advertised name; image below is a drawable resource id.
         */
        private String prefix;
        private String name;
        private int image;

        DeviceType(String prefix, String name, int image) {
            this.prefix = prefix;
            this.name = name;
            this.image = image;
        }

        public String getPrefix() { return prefix; }

        public String getName() { return name; }

        public int getImage() { return image; }

        public boolean compare(String advStr) {
            // names shorter than the prefix cannot match
            if (advStr.length() < prefix.length()) {
                return false;
            }
            // Example: "JS_RRPD_C12" is 11 characters, its first 9 are "JS_RRPD_C", so RRPD_C
            // matches; compareTo returning 0 means the strings are equal.
            return prefix.compareTo(advStr.substring(0, prefix.length())) == 0;
        }
    }
}
