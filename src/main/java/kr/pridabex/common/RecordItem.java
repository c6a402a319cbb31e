package kr.pridabex.common;

/**
 * One row of the review lists: a period (or an alarm) with its location text, CPS sum and dose.
 */
public class RecordItem {
    private String mText;
    private String mDate;
    private String mLoc;
    private long mCPS;
    private float mRadiation;
    private String mUnit = "";

    public RecordItem(String text, String date, String loc, long cps, float radiation) {
        mText = text;
        mDate = date;
        mLoc = loc;
        mCPS = cps;
        mRadiation = radiation;
    }

    public String getText() { return mText; }

    public String getDate() { return mDate; }

    public String getGps() { return mLoc; }

    public long getCPS() { return mCPS; }

    public float getRadiation() { return mRadiation; }

    public void setUnit(String unit) { mUnit = unit; }
}
