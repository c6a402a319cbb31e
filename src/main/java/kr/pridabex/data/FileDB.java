package kr.pridabex.data;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.pridabex.common.AppData;
import kr.pridabex.common.StringUtil;

/**
 * FileDB<br>
 * The app's file database, kept in the app's files folder (Context.getFilesDir()).<br>
 * <br>
 * Two files per year, both written with DataOutputStream (big-endian):
 * <ul>
 * <li>{@code radom_<year>.dat}: the readings, summed per (month, day, hour):
 *     int cell count, then per cell
 *     byte month0 (0-11), byte day (1-31), byte hour (0-23), int seconds (readings),
 *     long CPS sum, double dose sum in µSv.</li>
 * <li>{@code radom_alarm_<year>.dat}: the alarms in time order:
 *     int alarm count, then per alarm
 *     long time (ms since the epoch), int CPS, float calibration, UTF address,
 *     UTF full address ("" stands for null).</li>
 * </ul>
 * Additions (readings and alarms) are kept in memory as pending until storeDBFile merges them
 * into the files on disk, so several FileDB instances (monitor, review, report) can share the
 * files: each loadYear reads the disk afresh and adds this instance's pending additions.<br>
 * All public methods are synchronized: readings arrive on the main thread, and RadiationReport's
 * Timer reads on its own thread.
 */
public class FileDB {

    public static final String TAG = "FileDB"; ///< Trace 용 TAG 명

    private static final String FILE_PREFIX = "radom_";
    private static final String FILE_PREFIX_ALARM = "radom_alarm_";
    private static final String FILE_EXT = ".dat";
    private static final Pattern FILE_YEAR_PATTERN = Pattern.compile("^radom_(\\d+)\\.dat$");

    private static final int MONTHS = 12;
    private static final int DAYS = 31;     // index = day - 1
    private static final int HOURS = 24;

    private static final String LOC_NONE = "---";

    /** All instances in the process read and write the files under this lock. */
    private static final Object sFileLock = new Object();

    /**
     * Called once per item by the populate methods.
     */
    public interface OnListCallback {
        void onAddItem(String text, String date, String loc, long cps, float value);
    }

    /**
     * One day of a month with its dose sum in µSv.
     */
    public static class RDataReport {
        public int day;
        public float rad;
    }

    /** Readings of one year, summed per (month, day, hour). */
    private static class YearData {
        final int year;
        final int[][][] seconds = new int[MONTHS][DAYS][HOURS];
        final long[][][] cps = new long[MONTHS][DAYS][HOURS];
        final double[][][] dose = new double[MONTHS][DAYS][HOURS];

        YearData(int year) {
            this.year = year;
        }

        void add(int m0, int d0, int h, int sec, long c, double sv) {
            seconds[m0][d0][h] += sec;
            cps[m0][d0][h] += c;
            dose[m0][d0][h] += sv;
        }

        void addAll(YearData o) {
            for (int m = 0; m < MONTHS; ++m)
                for (int d = 0; d < DAYS; ++d)
                    for (int h = 0; h < HOURS; ++h)
                        if (o.seconds[m][d][h] > 0)
                            add(m, d, h, o.seconds[m][d][h], o.cps[m][d][h], o.dose[m][d][h]);
        }

        boolean isEmpty() {
            for (int m = 0; m < MONTHS; ++m)
                for (int d = 0; d < DAYS; ++d)
                    for (int h = 0; h < HOURS; ++h)
                        if (seconds[m][d][h] > 0)
                            return false;
            return true;
        }
    }

    /** One alarm as stored. */
    private static class Alarm {
        final long time;
        final int cps;
        final float calValue;
        final String address;
        final String addressFull;

        Alarm(long time, int cps, float calValue, String address, String addressFull) {
            this.time = time;
            this.cps = cps;
            this.calValue = calValue;
            this.address = address;
            this.addressFull = addressFull;
        }
    }

    private final File mDir;
    private int mAvailableStartYear = 0;

    /** The loaded year: disk contents at load time plus this instance's pending readings. */
    private YearData mLoaded = new YearData(0);

    /** Readings and alarms added here and not yet stored, by year. */
    private final Map<Integer, YearData> mPendingValues = new HashMap<>();
    private final Map<Integer, ArrayList<Alarm>> mPendingAlarms = new HashMap<>();

    public FileDB(Context ctx) {
        mDir = (ctx != null) ? ctx.getFilesDir() : null;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Loads this year.
     */
    public synchronized void loadDBFile() {
        loadYear(Calendar.getInstance().get(Calendar.YEAR));
    }

    /**
     * Merges every pending reading and alarm into the files on disk.
     */
    public synchronized void storeDBFile() {
        if (mDir == null)
            return;

        synchronized (sFileLock) {
            for (int year : mPendingValues.keySet()) {
                YearData merged = readValuesFile(year);
                merged.addAll(mPendingValues.get(year));
                writeValuesFile(merged);
            }
            mPendingValues.clear();

            for (int year : mPendingAlarms.keySet()) {
                ArrayList<Alarm> merged = readAlarmsFile(year);
                merged.addAll(mPendingAlarms.get(year));
                sortAlarms(merged);
                writeAlarmsFile(year, merged);
            }
            mPendingAlarms.clear();
        }
    }

    public synchronized int getAvailableStartYear() {
        return mAvailableStartYear;
    }

    public synchronized void setAvailableStartYear(int year) {
        mAvailableStartYear = year;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * One reading (one second) into the current hour of today: its count and its dose in µSv
     * at the given calibration. The addresses are not kept with readings.
     */
    public synchronized void addRadiationValue(int cps, float calValue, String address, String addressFull) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int m0 = c.get(Calendar.MONTH);
        int d0 = c.get(Calendar.DAY_OF_MONTH) - 1;
        int h = c.get(Calendar.HOUR_OF_DAY);
        double sv = doseOf(cps, calValue);

        YearData pending = mPendingValues.get(year);
        if (pending == null) {
            pending = new YearData(year);
            mPendingValues.put(year, pending);
        }
        pending.add(m0, d0, h, 1, cps, sv);

        if (mLoaded.year == year) {
            mLoaded.add(m0, d0, h, 1, cps, sv);
        }
    }

    /**
     * One alarm at the given time (now when null). Address strings may be null.
     */
    public synchronized void addRadiationAlarm(Date date, int cps, float calValue, String address, String addressFull) {
        long time = (date != null) ? date.getTime() : System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int year = c.get(Calendar.YEAR);

        ArrayList<Alarm> pending = mPendingAlarms.get(year);
        if (pending == null) {
            pending = new ArrayList<>();
            mPendingAlarms.put(year, pending);
        }
        pending.add(new Alarm(time, cps, calValue, address, addressFull));
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Reads the year from disk afresh and adds this instance's pending readings of that year.
     * A year without data (0 included) loads empty.
     */
    public synchronized void loadYear(int year) {
        mLoaded = readYear(year);
    }

    public synchronized int getCurrentYear() {
        return mLoaded.year;
    }

    /**
     * CPS sum of the loaded year.
     */
    public synchronized long getYearCps() {
        return sumCps(mLoaded, 0, 1, MONTHS - 1, DAYS);
    }

    /**
     * CPS sum of the loaded year from (month0From, dayFrom) through (month0To, dayTo), both
     * included; months are 0-11, days 1-31.
     */
    public synchronized long getYearCps(int month0From, int dayFrom, int month0To, int dayTo) {
        return sumCps(mLoaded, month0From, dayFrom, month0To, dayTo);
    }

    /**
     * CPS sum of the 12 months up to the given day (month 1-12): from the day after the same
     * date one year earlier through that day. The loaded year stays as it was.
     */
    public synchronized long calculateLast12Months(int year, int month1, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month1 - 1, day);
        int yTo = c.get(Calendar.YEAR);
        int mTo = c.get(Calendar.MONTH);
        int dTo = c.get(Calendar.DAY_OF_MONTH);

        c.add(Calendar.YEAR, -1);
        c.add(Calendar.DATE, 1);
        int yFrom = c.get(Calendar.YEAR);
        int mFrom = c.get(Calendar.MONTH);
        int dFrom = c.get(Calendar.DAY_OF_MONTH);

        if (yFrom == yTo) {
            return sumCps(readYear(yTo), mFrom, dFrom, mTo, dTo);
        }
        return sumCps(readYear(yFrom), mFrom, dFrom, MONTHS - 1, DAYS)
                + sumCps(readYear(yTo), 0, 1, mTo, dTo);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * An item per year with data up to lastYear, oldest first: text and date "yyyy".
     * The years are found from the files present (and this instance's pending readings).
     */
    public synchronized void populateYear(OnListCallback cb, int lastYear) {
        TreeSet<Integer> years = new TreeSet<>(mPendingValues.keySet());
        if (mDir != null) {
            String[] names = mDir.list();
            if (names != null) {
                for (String name : names) {
                    Matcher mt = FILE_YEAR_PATTERN.matcher(name);
                    if (mt.matches()) {
                        try {
                            years.add(Integer.parseInt(mt.group(1)));
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "populateYear: bad file name " + name);
                        }
                    }
                }
            }
        }

        for (int year : years) {
            if (year <= 0 || year > lastYear)
                continue;

            YearData yd = readYear(year);
            if (yd.isEmpty())
                continue;

            long cps = 0;
            double sv = 0;
            for (int m = 0; m < MONTHS; ++m) {
                for (int d = 0; d < DAYS; ++d) {
                    for (int h = 0; h < HOURS; ++h) {
                        cps += yd.cps[m][d][h];
                        sv += yd.dose[m][d][h];
                    }
                }
            }
            String szDate = String.format(Locale.US, "%04d", year);
            cb.onAddItem(szDate, szDate, LOC_NONE, cps, (float) sv);
        }
    }

    /**
     * An item per month of the loaded year with data: text and date "yyyy-MM".
     */
    public synchronized void populateMonth(OnListCallback cb) {
        YearData yd = mLoaded;
        for (int m = 0; m < MONTHS; ++m) {
            int sec = 0;
            long cps = 0;
            double sv = 0;
            for (int d = 0; d < DAYS; ++d) {
                for (int h = 0; h < HOURS; ++h) {
                    sec += yd.seconds[m][d][h];
                    cps += yd.cps[m][d][h];
                    sv += yd.dose[m][d][h];
                }
            }
            if (sec > 0) {
                String szDate = String.format(Locale.US, "%04d-%02d", yd.year, m + 1);
                cb.onAddItem(szDate, szDate, LOC_NONE, cps, (float) sv);
            }
        }
    }

    /**
     * An item per day with data in the month (1-12) of the loaded year: text and date
     * "yyyy-MM-dd".
     */
    public synchronized void populateDay(OnListCallback cb, int month1) {
        int m = month1 - 1;
        if (m < 0 || m >= MONTHS)
            return;

        YearData yd = mLoaded;
        for (int d = 0; d < DAYS; ++d) {
            int sec = 0;
            long cps = 0;
            double sv = 0;
            for (int h = 0; h < HOURS; ++h) {
                sec += yd.seconds[m][d][h];
                cps += yd.cps[m][d][h];
                sv += yd.dose[m][d][h];
            }
            if (sec > 0) {
                String szDate = String.format(Locale.US, "%04d-%02d-%02d", yd.year, month1, d + 1);
                cb.onAddItem(szDate, szDate, LOC_NONE, cps, (float) sv);
            }
        }
    }

    /**
     * An item per hour with data on the day of the loaded year (month 1-12): text "HH-HH+1"
     * (e.g. "09-10"), date "yyyy-MM-dd HH:00".
     */
    public synchronized void populateHour(OnListCallback cb, int month1, int day) {
        int m = month1 - 1;
        int d = day - 1;
        if (m < 0 || m >= MONTHS || d < 0 || d >= DAYS)
            return;

        YearData yd = mLoaded;
        for (int h = 0; h < HOURS; ++h) {
            if (yd.seconds[m][d][h] > 0) {
                String szText = String.format(Locale.US, "%02d-%02d", h, h + 1);
                String szDate = String.format(Locale.US, "%04d-%02d-%02d %02d:00", yd.year, month1, day, h);
                cb.onAddItem(szText, szDate, LOC_NONE, yd.cps[m][d][h], (float) yd.dose[m][d][h]);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    /**
     * An item per alarm of the year, in time order. The loaded year is not changed.
     */
    public synchronized void populateAlarmYear(OnListCallback cb, int year) {
        populateAlarms(cb, year, -1, -1, -1);
    }

    /**
     * An item per alarm of the month (1-12), in time order.
     */
    public synchronized void populateAlarmMonth(OnListCallback cb, int year, int month1) {
        populateAlarms(cb, year, month1, -1, -1);
    }

    /**
     * An item per alarm of the day, in time order.
     */
    public synchronized void populateAlarmDay(OnListCallback cb, int year, int month1, int day) {
        populateAlarms(cb, year, month1, day, -1);
    }

    /**
     * An item per alarm of the hour (0-23), in time order.
     */
    public synchronized void populateAlarmHour(OnListCallback cb, int year, int month1, int day, int hour) {
        populateAlarms(cb, year, month1, day, hour);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Dose sum in µSv per day with data of the month (0-11) of the loaded year, for the days
     * dayFrom through dayTo.
     */
    public synchronized ArrayList<RDataReport> makeListByMonth(int month0, int dayFrom, int dayTo) {
        ArrayList<RDataReport> list = new ArrayList<>();
        if (month0 < 0 || month0 >= MONTHS)
            return list;

        YearData yd = mLoaded;
        for (int d = Math.max(dayFrom, 1); d <= Math.min(dayTo, DAYS); ++d) {
            int sec = 0;
            double sv = 0;
            for (int h = 0; h < HOURS; ++h) {
                sec += yd.seconds[month0][d - 1][h];
                sv += yd.dose[month0][d - 1][h];
            }
            if (sec > 0) {
                RDataReport rdr = new RDataReport();
                rdr.day = d;
                rdr.rad = (float) sv;
                list.add(rdr);
            }
        }
        return list;
    }

    //----------------------------------------------------------------------------------------------
    // private helpers

    private static double doseOf(long cps, float calValue) {
        AppData ad = AppData.I();
        return (ad != null) ? ad.calcCPS2Sv(cps, calValue) : 0.0;
    }

    /** CPS sum of (m0From, dFrom) through (m0To, dTo), both included. */
    private static long sumCps(YearData yd, int m0From, int dFrom, int m0To, int dTo) {
        int from = m0From * DAYS + (dFrom - 1);
        int to = m0To * DAYS + (dTo - 1);
        long sum = 0;
        for (int m = 0; m < MONTHS; ++m) {
            for (int d = 0; d < DAYS; ++d) {
                int key = m * DAYS + d;
                if (key < from || key > to)
                    continue;
                for (int h = 0; h < HOURS; ++h) {
                    sum += yd.cps[m][d][h];
                }
            }
        }
        return sum;
    }

    /** The year from disk plus this instance's pending readings of it. */
    private YearData readYear(int year) {
        YearData yd;
        synchronized (sFileLock) {
            yd = readValuesFile(year);
        }
        YearData pending = mPendingValues.get(year);
        if (pending != null) {
            yd.addAll(pending);
        }
        return yd;
    }

    /** The year's alarms from disk plus this instance's pending alarms of it, in time order. */
    private ArrayList<Alarm> readAlarms(int year) {
        ArrayList<Alarm> list;
        synchronized (sFileLock) {
            list = readAlarmsFile(year);
        }
        ArrayList<Alarm> pending = mPendingAlarms.get(year);
        if (pending != null) {
            list.addAll(pending);
        }
        sortAlarms(list);
        return list;
    }

    /** Alarms of the year matching month1/day/hour (-1 matches any). */
    private void populateAlarms(OnListCallback cb, int year, int month1, int day, int hour) {
        Calendar c = Calendar.getInstance();
        for (Alarm a : readAlarms(year)) {
            c.setTimeInMillis(a.time);
            int y = c.get(Calendar.YEAR);
            int m1 = c.get(Calendar.MONTH) + 1;
            int d = c.get(Calendar.DAY_OF_MONTH);
            int h = c.get(Calendar.HOUR_OF_DAY);
            if (y != year || (month1 >= 0 && m1 != month1) || (day >= 0 && d != day) || (hour >= 0 && h != hour))
                continue;

            String szDate = StringUtil.stringFromValue(y, m1, d, h, c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
            String szLoc = (a.address != null) ? a.address : LOC_NONE;
            AppData ad = AppData.I();
            float usvph = (ad != null) ? ad.convertCPS2uSvph(a.cps, a.calValue) : 0.f;
            cb.onAddItem(szDate, szDate, szLoc, a.cps, usvph);
        }
    }

    private static void sortAlarms(ArrayList<Alarm> list) {
        Collections.sort(list, new Comparator<Alarm>() {
            @Override
            public int compare(Alarm a, Alarm b) {
                return Long.compare(a.time, b.time);
            }
        });
    }

    private File valuesFile(int year) {
        return new File(mDir, FILE_PREFIX + year + FILE_EXT);
    }

    private File alarmsFile(int year) {
        return new File(mDir, FILE_PREFIX_ALARM + year + FILE_EXT);
    }

    /** The year's readings on disk; empty when there is no (readable) file. */
    private YearData readValuesFile(int year) {
        YearData yd = new YearData(year);
        if (mDir == null || year <= 0)
            return yd;

        File f = valuesFile(year);
        if (!f.isFile())
            return yd;

        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
            int count = in.readInt();
            for (int i = 0; i < count; ++i) {
                int m0 = in.readByte();
                int day = in.readByte();
                int h = in.readByte();
                int sec = in.readInt();
                long cps = in.readLong();
                double sv = in.readDouble();
                yd.add(m0, day - 1, h, sec, cps, sv);
            }
        } catch (IOException e) {
            Log.w(TAG, "readValuesFile: " + f.getName() + ": " + e);
        }
        return yd;
    }

    private void writeValuesFile(YearData yd) {
        int count = 0;
        for (int m = 0; m < MONTHS; ++m)
            for (int d = 0; d < DAYS; ++d)
                for (int h = 0; h < HOURS; ++h)
                    if (yd.seconds[m][d][h] > 0)
                        ++count;

        File f = valuesFile(yd.year);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) {
            out.writeInt(count);
            for (int m = 0; m < MONTHS; ++m) {
                for (int d = 0; d < DAYS; ++d) {
                    for (int h = 0; h < HOURS; ++h) {
                        if (yd.seconds[m][d][h] > 0) {
                            out.writeByte(m);
                            out.writeByte(d + 1);
                            out.writeByte(h);
                            out.writeInt(yd.seconds[m][d][h]);
                            out.writeLong(yd.cps[m][d][h]);
                            out.writeDouble(yd.dose[m][d][h]);
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "writeValuesFile: " + f.getName() + ": " + e);
        }
    }

    /** The year's alarms on disk; empty when there is no (readable) file. */
    private ArrayList<Alarm> readAlarmsFile(int year) {
        ArrayList<Alarm> list = new ArrayList<>();
        if (mDir == null || year <= 0)
            return list;

        File f = alarmsFile(year);
        if (!f.isFile())
            return list;

        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
            int count = in.readInt();
            for (int i = 0; i < count; ++i) {
                long time = in.readLong();
                int cps = in.readInt();
                float cal = in.readFloat();
                String addr = in.readUTF();
                String addrFull = in.readUTF();
                list.add(new Alarm(time, cps, cal, addr.isEmpty() ? null : addr,
                        addrFull.isEmpty() ? null : addrFull));
            }
        } catch (IOException e) {
            Log.w(TAG, "readAlarmsFile: " + f.getName() + ": " + e);
        }
        return list;
    }

    private void writeAlarmsFile(int year, ArrayList<Alarm> list) {
        File f = alarmsFile(year);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) {
            out.writeInt(list.size());
            for (Alarm a : list) {
                out.writeLong(a.time);
                out.writeInt(a.cps);
                out.writeFloat(a.calValue);
                out.writeUTF(utfText(a.address));
                out.writeUTF(utfText(a.addressFull));
            }
        } catch (IOException e) {
            Log.e(TAG, "writeAlarmsFile: " + f.getName() + ": " + e);
        }
    }

    /** "" for null. */
    private static String utfText(String s) {
        if (s == null)
            return "";
        return s;
    }
}
