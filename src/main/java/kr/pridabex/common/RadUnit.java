/*
 * Dose units whose toString gives the display symbol, using the micro sign for uSv.
 */
package kr.pridabex.common;

public enum RadUnit {
    uSv("\u00b5Sv"),
    mSv("mSv"),
    Sv("Sv"),
    kSv("kSv");

    private String sz;

    RadUnit(String a_sz) {
        sz = a_sz;
    }

    @Override
    public String toString() {
        return sz;
    }
}
