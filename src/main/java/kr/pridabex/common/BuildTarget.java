/*
 * Bundles the model names and the string, color and drawable resource ids that brand the app. The
 * constructor applies buildConfigVersion1 at once, so the field initializers never survive;
 * calling buildConfigVersion2 afterwards replaces all six fields with a second set.
 */
package kr.pridabex.common;

import kr.pridabex.radom.R;

public class BuildTarget {
    private final static String TAG = BuildTarget.class.getSimpleName();

    public String ModelDefault = "RADE-c";
    public String ModelRade = "RADE-c";

    public int CompanyNameShort = R.string.company_name_short;
    public int CompanyName = R.string.company_name;
    public int CompanyColor = R.color.colorCompanyName;

    public int LogoImage = R.drawable.ci_jstw;

    public BuildTarget() {
        buildConfigVersion1();
    }

    /**
     * CompanyNameShort and CompanyName both take product_name here.
     */
    public void buildConfigVersion1() {
        ModelDefault = "RADE-c";
        ModelRade = "RADE-c";

        CompanyNameShort = R.string.product_name;
        CompanyName = R.string.product_name;
        CompanyColor = R.color.colorProductName;

        LogoImage = R.drawable.ci_radeus_1;
    }

    public void buildConfigVersion2() {
        ModelDefault = "HAKARUN";
        ModelRade = "HAKARUN";

        CompanyNameShort = R.string.radiance_short;
        CompanyName = R.string.radiance_name;
        CompanyColor = R.color.colorRadiance;

        LogoImage = R.drawable.ci_radiance;
    }
}
