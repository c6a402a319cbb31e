/*
 * Drives a drill-down review of stored radiation records by year, month, day and hour, filling a
 * record list and an alarm list through two adapters. Click listeners exposed as public fields
 * route to the handleReviewMode methods. Those methods update the selected date, load a year into
 * mFileDB when it changes, send a title and button colours through OnReviewHelperListener, and
 * refill the record list via onListCallbackRadiation. Clicking a record row either descends one
 * level or fills the alarm list, depending on mReviewDataMode. initRecordAdapter, initWarnAdapter
 * and initFileDB must all run before any listener fires, because every path uses the lists,
 * adapters and FileDB objects they create.
 */
package kr.pridabex.radom.review;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import kr.pridabex.common.AppData;
import kr.pridabex.common.RadUnit;
import kr.pridabex.common.RecordAdapter;
import kr.pridabex.common.RecordAlarmAdapter;
import kr.pridabex.common.RecordItem;
import kr.pridabex.data.FileDB;
import kr.pridabex.data.RadiationReport;
import kr.pridabex.data.RadiationSupport;
import kr.pridabex.radom.R;

public class ReviewHelper {
    public static final String TAG = "ReviewHelper";

    /**
     * Review levels held in mReviewMode. Each click on a radiation row moves one level finer, from
     * year down to hour, where item clicks stop having an effect.
     */
    public static final int REVIEWMODE_YEAR  = 0;
    public static final int REVIEWMODE_MONTH = 1;
    public static final int REVIEWMODE_DAY   = 2;
    public static final int REVIEWMODE_HOUR  = 3;

    /**
     * Commands passed to the handleReviewMode methods: the level button itself, the previous/next
     * arrows, or a click on a list item whose parsed date is passed along.
     */
    public static final int CMD_CLICK_BUTTON = 0;
    public static final int CMD_CLICK_PREV   = 1;
    public static final int CMD_CLICK_NEXT   = 2;
    public static final int CMD_CLICK_ITEM   = 3;

    /**
     * Lists backing mRecAdapter and mWarnAdapter. The FileDB callbacks append to them and the
     * adapters are then refreshed, so each adapter must be built on these same instances, as
     * initRecordAdapter and initWarnAdapter do.
     */
    private ArrayList<RecordItem> mArrayListRec;
    private ArrayList<RecordItem> mArrayListWarn;
    private RecordAdapter mRecAdapter;
    private RecordAlarmAdapter mWarnAdapter;

    private OnReviewHelperListener onReviewHelperListener = null;

    /**
     * Read from AppData in the constructor and flipped by onClickListenerSwitchUnit; every value
     * and unit formatter below checks it.
     */
    private int mDisplayUnit = 0;   // 0: Sv, 1: CPS

    /**
     * Today's date, fixed when initFileDB runs, with a 1-based month. The yearly list and the
     * 12-month total are anchored to it.
     */
    private Calendar mCalendarToday = null;
    private int mTodayYear  = 0;
    private int mTodayMonth = 0;
    private int mTodayDay   = 0;

    /**
     * Date currently viewed in month, day and hour modes. It starts at today and is moved by the
     * arrows and by item clicks.
     */
    private int mSelectedYear  = 0;
    private int mSelectedMonth = 0;
    private int mSelectedDay   = 0;

    /**
     * Stays -1 until a level button or item click sets a mode. While it is -1 the prev/next
     * listeners do nothing and getSendDatePrefixString returns null.
     */
    private int mReviewMode = -1;
    /**
     * 0 selects onListCallbackRadiation and the full row layout; any other value selects
     * onListCallbackWarning and the side layout.
     */
    private int mReviewDataMode = 0;

    /**
     * mFileDB supplies every record list. mFileDBAlarm is only loaded for yearly alarm lookups, so
     * loading a year there leaves mFileDB's current year unchanged.
     */
    private FileDB mFileDB = null;
    private FileDB mFileDBAlarm = null;

    private Context mCtx = null;

    /**
     * Extends the FileDB row callback with formatting hooks for the adapters and one populate hook
     * per review level, which onItemClick picks by mReviewMode.
     */
    public interface OnListCallback extends FileDB.OnListCallback {
        String onGetItemValue(RecordItem ri);               // to show cps or Sv
        String onGetItemUnit(RecordItem ri);
        void onItemClick(View view, int pos);
        void onPopulateYear(String strTxt, int pos);
        void onPopulateMonth(String strTxt, int pos);
        void onPopulateDay(String strTxt, int pos);
        void onPopulateHour(String strTxt, int pos);
    }

    /**
     * Lets the hosting screen redraw. The colour arguments are resource ids, and -1 is passed for
     * the buttons a given call does not set.
     */
    public interface OnReviewHelperListener {
        void onUpdateLayoutBottom(int infoVisibility, int yearColor, int monthColor, int dayColor, int hourColor);
        void onUpdateLayoutTitle(String szTitle);
        void onUpdateLayout12Months(String szCPS, String szUnit);
    }

    public void setOnReviewHelperListener(OnReviewHelperListener l) {
        onReviewHelperListener = l;
    }

    /**
     * Radiation callback: it receives the rows FileDB produces for the record list and, on item
     * click, descends to the next finer level.
     */
    private OnListCallback onListCallbackRadiation = new OnListCallback() {
        @Override
        public void onAddItem(String szText, String szDate, String szLoc,
                              long cps, float radiation) {

            // Each row is tagged μSv, but the unit text actually displayed comes from
            // onGetItemUnit.
            RecordItem radItem = new RecordItem(szText, szDate, szLoc, cps, radiation);
            radItem.setUnit("μSv");     // to show cps or Sv
            mArrayListRec.add(radItem);
        }

        @Override
        public void onItemClick(View view, int position) {
            // The clicked row's date is the key for the next level. Its dash-separated parts give
            // year, month and day in that order.
            String szDate = mRecAdapter.getItemDate(position);

            if (mReviewMode == REVIEWMODE_YEAR) {
                onPopulateYear(szDate, position);
            }
            else if (mReviewMode == REVIEWMODE_MONTH) {
                onPopulateMonth(szDate, position);
            }
            else if (mReviewMode == REVIEWMODE_DAY) {
                onPopulateDay(szDate, position);
            }
            else if (mReviewMode == REVIEWMODE_HOUR) {
                onPopulateHour(szDate, position);
            }
        }

        @Override
        public String onGetItemValue(RecordItem ri) {
            // In Sv display the stored μSv value is rescaled to the unit chosen by
            // RadiationSupport.detectRadUnit and shown with five decimals. In CPS display the raw
            // count is printed.
            if (mDisplayUnit == 0) {
                double uSvValue = ri.getRadiation();
                RadUnit toRadUnit = RadiationSupport.detectRadUnit(uSvValue, RadUnit.uSv);
                double radValue = RadiationSupport.convertValue(uSvValue, RadUnit.uSv, toRadUnit);
                return String.format("%.5f", radValue);
            }

            long cpsValue = ri.getCPS();
            return String.format("%d", cpsValue);
        }

        @Override
        public String onGetItemUnit(RecordItem ri) {
            if (mDisplayUnit == 0) {
                double uSvValue = ri.getRadiation();
                RadUnit toRadUnit = RadiationSupport.detectRadUnit(uSvValue, RadUnit.uSv);
                return toRadUnit.toString();
            }

            return "CPS";
        }

        @Override
        public void onPopulateYear(String szTxt, int pos) {
            // The year is the first dash-separated part of the row date. Integer.parseInt throws
            // NumberFormatException if that part is not numeric, and nothing here catches it.
            String[] szs = szTxt.split("-");
            Log.d(TAG, "CLICK ITEM: " );

            if (szs.length >= 1) {
                Log.d(TAG, "          year=" + szs[0]);

                // The mode is switched before handleReviewModeMonth runs, so later item clicks
                // treat the list as monthly rows.
                mReviewMode = REVIEWMODE_MONTH;
                int y = Integer.parseInt(szs[0]);
                handleReviewModeMonth(CMD_CLICK_ITEM, y);

                if (onReviewHelperListener != null) {
                    // Highlights the month button and resets the year button; the day and hour
                    // buttons get -1.
                    onReviewHelperListener.onUpdateLayoutBottom(View.GONE, R.color.colorPrimary, R.color.colorWatch,
                            -1, -1);
                }
            }
        }

        @Override
        public void onPopulateMonth(String szTxt, int pos) {
            String[] szs = szTxt.split("-");

            // Needs at least year and month parts. A shorter date leaves the mode and the list
            // unchanged.
            if (szs.length >= 2) {
                mReviewMode = REVIEWMODE_DAY;

                int y = Integer.parseInt(szs[0]);
                int m = Integer.parseInt(szs[1]);
                handleReviewModeDay(CMD_CLICK_ITEM, y, m);

                if (onReviewHelperListener != null) {
                    onReviewHelperListener.onUpdateLayoutBottom(View.GONE, -1, R.color.colorPrimary, R.color.colorWatch,
                            -1);
                }
            }
        }

        @Override
        public void onPopulateDay(String szTxt, int pos) {
            String[] szs = szTxt.split("-");

            // Needs year, month and day parts before it switches to the hourly list of that date.
            if (szs.length >= 3) {
                mReviewMode = REVIEWMODE_HOUR;

                int y = Integer.parseInt(szs[0]);
                int m = Integer.parseInt(szs[1]);
                int d = Integer.parseInt(szs[2]);
                handleReviewModeHour(CMD_CLICK_ITEM, y, m, d);

                if (onReviewHelperListener != null) {
                    onReviewHelperListener.onUpdateLayoutBottom(View.GONE, -1, -1, R.color.colorPrimary, R.color.colorWatch);
                }
            }
        }

        // Hour is the finest level, so an item click in hour mode changes nothing.
        @Override
        public void onPopulateHour(String szTxt, int pos) {

        }
    };

    /**
     * Alarm callback: collected rows go to the alarm list, and an item click refills that list
     * with the alarms for the clicked row's period instead of descending.
     */
    private OnListCallback onListCallbackWarning = new OnListCallback() {
        @Override
        public void onAddItem(String szText, String szDate, String szLoc,
                               long cps, float radiation) {

            RecordItem warnItem = new RecordItem(szText, szDate, szLoc, cps, radiation);
            warnItem.setUnit("μSv/h");      // to show cps or Sv
            mArrayListWarn.add(warnItem);
        }

        @Override
        public void onItemClick(View view, int position) {
            String szDate = mRecAdapter.getItemDate(position);

            if (mReviewMode == REVIEWMODE_YEAR) {
                onPopulateYear(szDate, position);
            }
            else if (mReviewMode == REVIEWMODE_MONTH) {
                onPopulateMonth(szDate, position);
            }
            else if (mReviewMode == REVIEWMODE_DAY) {
                onPopulateDay(szDate, position);
            }
            else if (mReviewMode == REVIEWMODE_HOUR) {
                onPopulateHour(szDate, position);
            }
        }

        @Override
        public String onGetItemValue(RecordItem ri) {
            if (mDisplayUnit == 0) {
                double uSvValue = ri.getRadiation();
                // Alarm values are shown in μSv/h with two decimals, without the rescaling the
                // radiation view applies.
                return String.format("%.2f", uSvValue);
            }

            long cpsValue = ri.getCPS();
            return String.format("%d", cpsValue);
        }

        @Override
        public String onGetItemUnit(RecordItem ri) {
            if (mDisplayUnit == 0) {
                return RadUnit.uSv + "/h";
            }

            return "CPS";
        }

        @Override
        public void onPopulateYear(String szTxt, int pos) {
            // The alarm list is emptied first. The adapter is notified only when the clicked row's
            // date split into enough parts for the lookup to run.
            mArrayListWarn.clear();
            if (populateAlarmYear(pos, this)) {
                mWarnAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onPopulateMonth(String szTxt, int pos) {
            mArrayListWarn.clear();
            if (populateAlarmMonth(pos, this)) {
                mWarnAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onPopulateDay(String szTxt, int pos) {
            mArrayListWarn.clear();
            if (populateAlarmDay(pos, this)) {
                mWarnAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onPopulateHour(String szTxt, int pos) {
            mArrayListWarn.clear();
            if (populateAlarmHour(pos, this)) {
                mWarnAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Single switch point between the two callbacks, so both adapters' listeners follow
     * mReviewDataMode without being rebuilt.
     */
    private OnListCallback getCurrentListCallback() {
        return (mReviewDataMode == 0) ? onListCallbackRadiation : onListCallbackWarning;
    }

    /**
     * Only reads the display unit here. The adapters and FileDB come from the separate init
     * methods.
     */
    public ReviewHelper(Context ctx) {
        mCtx = ctx;

        AppData ad = AppData.I();                           // to show cps or Sv
        mDisplayUnit = ad.getRecordValueUnit();
    }

    public int getmDisplayUnit() { return mDisplayUnit; }

    public RecordAdapter getRecordAdapter() { return mRecAdapter; }
    public RecordItem getRecordItem(int pos) { return mRecAdapter.getItem(pos); }

    public RecordAlarmAdapter getWarnAdapter() { return mWarnAdapter; }
    public RecordItem getWarnItem(int pos) { return mWarnAdapter.getItem(pos); }

    /**
     * Returns the level name plus a comma, localized when a Context is held, to prefix the date in
     * a sent report. It returns null when no mode is set, which makes sendReviewData refuse to
     * send.
     */
    public String getSendDatePrefixString() {
        String preDate = null;

        if (mReviewMode == REVIEWMODE_YEAR) {
            preDate = String.format("%s, ", (mCtx != null ? mCtx.getString(R.string.Yearly) : "Yearly"));
        }
        else if (mReviewMode == REVIEWMODE_MONTH) {
            preDate = String.format("%s, ", (mCtx != null ? mCtx.getString(R.string.Monthly) : "Monthly"));
        }
        else if (mReviewMode == REVIEWMODE_DAY) {
            preDate = String.format("%s, ", (mCtx != null ? mCtx.getString(R.string.Daily) : "Daily"));
        }
        else if (mReviewMode == REVIEWMODE_HOUR) {
            preDate = String.format("%s, ", (mCtx != null ? mCtx.getString(R.string.Hourly) : "Hourly"));
        }

        return preDate;
    }

    public int getReviewDataMode() { return mReviewDataMode; }
    public void setReviewDataMode(int mode) { mReviewDataMode = mode; }

    /**
     * The listener looks up the current callback on every event, so changing mReviewDataMode later
     * switches click handling and formatting immediately.
     */
    public void initRecordAdapter() {
        mArrayListRec = new ArrayList<>();
        mRecAdapter = new RecordAdapter(mArrayListRec);

        mRecAdapter.setOnRecordAdapterEventListener(new RecordAdapter.OnRecordAdapterEventListener() {
            @Override
            public void onItemClick(View a_view, int a_position) {             // 선택된 아이템 열기
                OnListCallback lc = getCurrentListCallback();
                lc.onItemClick(a_view, a_position);
            }

            @Override
            public int onGetViewType() {
                // This matches getCurrentListCallback: VIEWTYPE_FULL for radiation, VIEWTYPE_SIDE for
                // any other data mode.
                return (mReviewDataMode == 0) ? RecordAdapter.VIEWTYPE_FULL : RecordAdapter.VIEWTYPE_SIDE;
            }

            @Override
            public String onGetItemValue(RecordItem ri) {
                OnListCallback lc = getCurrentListCallback();
                return lc.onGetItemValue(ri);
            }

            @Override
            public String onGetItemUnit(RecordItem ri) {
                OnListCallback lc = getCurrentListCallback();
                return lc.onGetItemUnit(ri);
            }
        });
    }

    /**
     * Item clicks on the alarm adapter do nothing. Its formatting goes through the same current
     * callback as the record adapter.
     */
    public void initWarnAdapter() {
        mArrayListWarn = new ArrayList<>();
        mWarnAdapter = new RecordAlarmAdapter(mArrayListWarn);

        mWarnAdapter.setOnRecordAlarmAdapterEventListener(new RecordAlarmAdapter.OnRecordAlarmAdapterEventListener() {
            @Override
            public void onItemClick(View a_view, int a_position) {
            }

            @Override
            public String onGetItemValue(RecordItem ri) {
                OnListCallback lc = getCurrentListCallback();
                return lc.onGetItemValue(ri);
            }

            @Override
            public String onGetItemUnit(RecordItem ri) {
                OnListCallback lc = getCurrentListCallback();
                return lc.onGetItemUnit(ri);
            }
        });
    }

    /**
     * Sets today's date and the selected date, then loads the current year into mFileDB. This must
     * run before any review handler, since they all read mFileDB.
     */
    public void initFileDB(Context ctx) {
        mFileDB = new FileDB(ctx);

        mCalendarToday = Calendar.getInstance(TimeZone.getDefault());
        mTodayYear  = mCalendarToday.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so January arrives as 0 and is stored as 1.
        mTodayMonth = mCalendarToday.get(Calendar.MONTH) + 1;
        mTodayDay   = mCalendarToday.get(Calendar.DATE);

        mSelectedYear  = mTodayYear;
        mSelectedMonth = mTodayMonth;
        mSelectedDay   = mTodayDay;

        mFileDB.loadYear(mSelectedYear);


        mFileDBAlarm = new FileDB(ctx);
    }

    /**
     * The row's year is loaded into mFileDBAlarm before its alarms are requested. It returns false
     * when the date has no parts to parse.
     */
    private boolean populateAlarmYear(int pos, FileDB.OnListCallback cb) {
        String szDate = mRecAdapter.getItemDate(pos);

        String[] szs = szDate.split("-");
        if (szs.length >= 1) {
            int year = Integer.parseInt(szs[0]);
            mFileDBAlarm.loadYear(year);
            mFileDBAlarm.populateAlarmYear(cb, year);

            return true;
        }

        return false;
    }

    /**
     * Monthly alarms need the row date to split into at least year and month.
     */
    private boolean populateAlarmMonth(int pos, FileDB.OnListCallback cb) {
        String szDate = mRecAdapter.getItemDate(pos);

        String[] szs = szDate.split("-");
        if (szs.length >= 2) {
            int year = Integer.parseInt(szs[0]);
            int month = Integer.parseInt(szs[1]);
            mFileDB.populateAlarmMonth(cb, year, month);
            return true;
        }

        return false;
    }

    private boolean populateAlarmDay(int pos, FileDB.OnListCallback cb) {
        String szDate = mRecAdapter.getItemDate(pos);

        String[] szs = szDate.split("-");
        if (szs.length >= 3) {
            int year = Integer.parseInt(szs[0]);
            int month = Integer.parseInt(szs[1]);
            int day = Integer.parseInt(szs[2]);

            mFileDB.populateAlarmDay(cb, year, month, day);
            return true;
        }

        return false;
    }

    /**
     * Hourly rows need a date of two space-separated parts whose first is a three-part dash date,
     * plus a text of exactly two dash-separated parts. For example, text "13-14" splits into
     * ["13","14"] and gives hour 13. Any other shape returns false without querying.
     */
    private boolean populateAlarmHour(int pos, FileDB.OnListCallback cb) {
        String szDate = mRecAdapter.getItemDate(pos);

        String[] szds = szDate.split(" ");
        if (szds.length == 2) {
            String[] szs = szds[0].split("-");

            if (szs.length == 3) {
                int year = Integer.parseInt(szs[0]);
                int month = Integer.parseInt(szs[1]);
                int day = Integer.parseInt(szs[2]);

                String szText = mRecAdapter.getItemText(pos);
                String[] szts = szText.split("-");

                if (szts.length == 2) {
                    int hour = Integer.parseInt(szts[0]);
                    Log.d(TAG, "Hourly: year=" + year + ", month=" + month + ", day=" + day + ", hour=" + hour);

                    mFileDB.populateAlarmHour(cb, year, month, day, hour);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sends the currently selected record, if one is selected, with no report listener.
     */
    public void sendWarningData(Context context) {
        int pos = mRecAdapter.getSelectedPosition();
        if (pos != -1)
            sendReviewData(context, pos, null);
    }

    /**
     * Returns false only when no review mode is set. Otherwise it gathers the row's alarms
     * synchronously into alWarn and posts the send 10 ms later, so it returns true before the
     * report goes out. new Handler() binds to the calling thread's Looper, so the caller needs
     * one, such as the main thread.
     */
    public boolean sendReviewData(Context context, int pos, RadiationReport.OnReportListener reportListener) {
        final String preDate = getSendDatePrefixString();
        if (preDate == null)
            return false;

        RecordItem recItem = getRecordItem(pos);
        String szDate = recItem.getDate();
        final String prnDate = preDate + szDate;
        final float radValue = recItem.getRadiation();
        Log.d(TAG, "Send: " + prnDate + " - " + radValue + "μSv");

        final Context ctx = context;

        final ArrayList<RecordItem> alWarn = new ArrayList<RecordItem>();
        // A local collector, so gathering alarms for the report leaves the on-screen alarm list
        // untouched.
        FileDB.OnListCallback fdbListCallback = new FileDB.OnListCallback() {
            @Override
            public void onAddItem(String szText, String szDate, String szLoc, long cps, float sv) {
                RecordItem warnItem = new RecordItem(szText, szDate, szLoc, cps, sv);
                warnItem.setUnit("μSv/h");
                alWarn.add(warnItem);
            }
        };

        if (mReviewMode == REVIEWMODE_YEAR) {
            populateAlarmYear(pos, fdbListCallback);
        }
        else if (mReviewMode == REVIEWMODE_MONTH) {
            populateAlarmMonth(pos, fdbListCallback);
        }
        else if (mReviewMode == REVIEWMODE_DAY) {
            populateAlarmDay(pos, fdbListCallback);
        }
        else if (mReviewMode == REVIEWMODE_HOUR) {
            populateAlarmHour(pos, fdbListCallback);
        }

        // The runnable reads alWarn after population has finished, because the populate call above
        // completes before the post.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppData ad = AppData.I();
                ad.mRadiationReport.sendReviewImmediately(ctx, prnDate, radValue, alWarn, reportListener);
            }
        }, 10);     // 1/1000 sec: from click, send

        return true;
    }

    /**
     * Uses the date as both text and date, with "---" as location. The adapter is refreshed after
     * each single addition.
     */
    private void addRecordItem(String szDate, long cps, float radValue) {
        RecordItem radItem = new RecordItem(szDate, szDate, "---", cps, radValue);
        mArrayListRec.add(radItem);

        mRecAdapter.updateItems(mDisplayUnit);
    }

    private void clearRecordItems() {
        mArrayListRec.clear();
        mRecAdapter.updateItems(mDisplayUnit);
    }

    /**
     * Empties both lists and clears the record selection. The record adapter is not refreshed
     * here, so callers call updateItems after repopulating.
     */
    private void clearRecordAdapter() {
        mArrayListWarn.clear();
        mWarnAdapter.notifyDataSetChanged();

        mArrayListRec.clear();
        mRecAdapter.clearItemSelected();
    }

    /**
     * Reloads mFileDB only when it holds a different year, then titles the list with the year and
     * fills it through populateMonth.
     */
    private void recordItemsByMonth(int year) {
        int curYear = mFileDB.getCurrentYear();
        if (curYear != year) {
            mFileDB.loadYear(year);
        }

        if (onReviewHelperListener != null) {
            String szTitle = String.format("%s: %4d", (mCtx != null ? mCtx.getString(R.string.Monthly) : "Monthly"),
                    year);
            onReviewHelperListener.onUpdateLayoutTitle(szTitle);
        }

        clearRecordAdapter();
        mFileDB.populateMonth(onListCallbackRadiation);
        mRecAdapter.updateItems(mDisplayUnit);
    }

    private void recordItemsByDay() {
    }

    /**
     * Shifts the selected day by diffDay with Calendar, so month and year boundaries roll over.
     * For example, day 1 of month 3 with -1 becomes the last day of month 2. A change of year
     * reloads mFileDB before the hours are listed.
     */
    private void recordItemsByHour(int diffDay) {      // -1/0/+1
        if (diffDay != 0) {
            Calendar cal = Calendar.getInstance();

            // clear() drops the time fields so that only the selected date is shifted.
            cal.clear();
            cal.set(mSelectedYear, mSelectedMonth - 1, mSelectedDay);
            cal.add(Calendar.DATE, diffDay);

            int y = cal.get(Calendar.YEAR);

            mSelectedMonth = cal.get(Calendar.MONTH) + 1;
            mSelectedDay = cal.get(Calendar.DATE);

            if (y != mSelectedYear) {
                mSelectedYear = y;

                mFileDB.loadYear(y);
            }
        }

        if (onReviewHelperListener != null) {
            String szTitle = String.format("%s: %4d-%02d-%02d", (mCtx != null ? mCtx.getString(R.string.Hourly) : "Hourly"),
                    mSelectedYear, mSelectedMonth, mSelectedDay);
            onReviewHelperListener.onUpdateLayoutTitle(szTitle);
        }

        clearRecordAdapter();
        mFileDB.populateHour(onListCallbackRadiation, mSelectedMonth, mSelectedDay);
        mRecAdapter.updateItems(mDisplayUnit);
    }

    /**
     * Jumps straight to a given date, loading its year when it differs from the selected one, then
     * lists that day's hours.
     */
    private void recordItemsByDate(int year, int month, int day) {
        if (year != mSelectedYear) {
            mSelectedYear = year;
            mFileDB.loadYear(year);
        }
        mSelectedMonth = month;
        mSelectedDay = day;

        if (onReviewHelperListener != null) {
            String szTitle = String.format("%s: %4d-%02d-%02d", (mCtx != null ? mCtx.getString(R.string.Hourly) : "Hourly"),
                    mSelectedYear, mSelectedMonth, mSelectedDay);
            onReviewHelperListener.onUpdateLayoutTitle(szTitle);
        }

        clearRecordAdapter();
        mFileDB.populateHour(onListCallbackRadiation, mSelectedMonth, mSelectedDay);
        mRecAdapter.updateItems(mDisplayUnit);
    }

    /**
     * Totals CPS over the 12 months ending today. The Sv display converts the whole sum once and
     * rescales it like the list values; the CPS display prints the sum directly.
     */
    private void update12Months() {
        if (onReviewHelperListener == null)
            return;

        AppData ad = AppData.I();
        long cpsSum = mFileDB.calculateLast12Months(mTodayYear, mTodayMonth, mTodayDay);

        if (mDisplayUnit == 0) {
            double uSvVal = ad.calcCPS2Sv(cpsSum);          //※ Sv or mSv 가 아닌, uSv 로 가정
            RadUnit toRadUnit = RadiationSupport.detectRadUnit(uSvVal, RadUnit.uSv);
            double toRadValue = RadiationSupport.convertValue(uSvVal, RadUnit.uSv, toRadUnit);

            onReviewHelperListener.onUpdateLayout12Months(String.format("%.5f", toRadValue), toRadUnit.toString());
        }
        else {
            onReviewHelperListener.onUpdateLayout12Months(String.format("%d", cpsSum), "CPS");
        }
    }

    /**
     * Only the level button acts, and prev/next in year mode have no effect. The yearly list is
     * always built from today's year.
     */
    private void handleReviewModeYear(int cmd) {
        if (cmd == CMD_CLICK_BUTTON) {
            mReviewMode = REVIEWMODE_YEAR;

            if (onReviewHelperListener != null) {
                String szTitle = String.format("%s", (mCtx != null ? mCtx.getString(R.string.Yearly) : "Yearly"));
                onReviewHelperListener.onUpdateLayoutTitle(szTitle);
            }

            clearRecordAdapter();

            mFileDB.populateYear(onListCallbackRadiation, mTodayYear);
            mRecAdapter.updateItems(mDisplayUnit);
        }
    }

    /**
     * prevYear starts at the selected year and is forced to 0 for the button and item commands, so
     * the list is rebuilt even when the year is unchanged. The arrows rebuild only when the year
     * moved: if mFileDB holds year N, prev selects N-1. An item year of 0 is ignored.
     */
    private void handleReviewModeMonth(int cmd, int year) {
        int prevYear = mSelectedYear;

        if (cmd == CMD_CLICK_BUTTON) {
            mReviewMode = REVIEWMODE_MONTH;
            prevYear = 0;
        }
        else if (cmd == CMD_CLICK_PREV) {
            int y = mFileDB.getCurrentYear();

            if (y > 0)
                mSelectedYear = y - 1;
        }
        else if (cmd == CMD_CLICK_NEXT) {
            int y = mFileDB.getCurrentYear();

            if (y > 0)
                mSelectedYear = y + 1;
        }
        else if (cmd == CMD_CLICK_ITEM) {
            if (year > 0) {
                mSelectedYear = year;
                prevYear = 0;
            }
        }

        if (prevYear != mSelectedYear) {
            recordItemsByMonth(mSelectedYear);
        }
    }

    /**
     * Rolls the month across year ends: prev from month 1 gives month 12 of the year before, and
     * next from 12 gives month 1 of the year after. It then lists the days of the selected month.
     */
    private void handleReviewModeDay(int cmd, int year, int month) {
        int prevYear = mSelectedYear;

        if (cmd == CMD_CLICK_BUTTON) {
            mReviewMode = REVIEWMODE_DAY;
        }
        else if (cmd == CMD_CLICK_PREV) {
            if (mSelectedMonth == 1) {
                --mSelectedYear;
                mFileDB.loadYear(year);
                mSelectedMonth = 12;
            }
            else {
                --mSelectedMonth;
            }
        }
        else if (cmd == CMD_CLICK_NEXT) {
            if (mSelectedMonth == 12) {
                ++mSelectedYear;
                mFileDB.loadYear(year);
                mSelectedMonth = 1;
            }
            else {
                ++mSelectedMonth;
            }
        }
        else if (cmd == CMD_CLICK_ITEM) {
            mSelectedYear = year;
            mSelectedMonth = month;
        }

        if (prevYear != mSelectedYear) {
            mFileDB.loadYear(mSelectedYear);
        }

        if (onReviewHelperListener != null) {
            String szTitle = String.format("%s: %4d-%02d", (mCtx != null ? mCtx.getString(R.string.Daily) : "Daily"),
                    mSelectedYear, mSelectedMonth);
            onReviewHelperListener.onUpdateLayoutTitle(szTitle);
        }

        clearRecordAdapter();
        mFileDB.populateDay(onListCallbackRadiation, mSelectedMonth);
        mRecAdapter.updateItems(mDisplayUnit);
    }

    /**
     * The button reloads the selected day, the arrows step one day, and an item click jumps to the
     * clicked date.
     */
    private void handleReviewModeHour(int cmd, int y, int m, int d) {
        if (cmd == CMD_CLICK_BUTTON) {
            mReviewMode = REVIEWMODE_HOUR;

            recordItemsByHour(0);
        }
        else if (cmd == CMD_CLICK_PREV) {
            recordItemsByHour(-1);
        }
        else if (cmd == CMD_CLICK_NEXT) {
            recordItemsByHour(1);
        }
        else if (cmd == CMD_CLICK_ITEM) {
            recordItemsByDate(y, m, d);
        }
    }

    /**
     * The flipped unit is written back to AppData, so later ReviewHelper instances read it in
     * their constructor. Both adapters and the 12-month total are then refreshed.
     */
    public View.OnClickListener onClickListenerSwitchUnit = new View.OnClickListener() {     // to show cps or Sv
        @Override
        public void onClick(View view) {
            AppData ad = AppData.I();
            mDisplayUnit = ad.getRecordValueUnit();
            mDisplayUnit = (mDisplayUnit == 0) ? 1 : 0;
            ad.setRecordValueUnit(mDisplayUnit);

            Log.d(TAG, "Display Unit=" + mDisplayUnit);

            mRecAdapter.updateItems(mDisplayUnit);

            // 12 Months
            update12Months();

            mWarnAdapter.updateItems(mDisplayUnit);
        }
    };

    /**
     * Does nothing while mReviewMode is still -1.
     */
    public View.OnClickListener onClickListenerButtonPrev = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mReviewMode == REVIEWMODE_YEAR) {
                handleReviewModeYear(CMD_CLICK_PREV);
            }
            else if (mReviewMode == REVIEWMODE_MONTH) {
                handleReviewModeMonth(CMD_CLICK_PREV, 0);
            }
            else if (mReviewMode == REVIEWMODE_DAY) {
                handleReviewModeDay(CMD_CLICK_PREV, 0, 0);
            }
            else if (mReviewMode == REVIEWMODE_HOUR) {
                handleReviewModeHour(CMD_CLICK_PREV, 0, 0, 0);
            }
        }
    };

    public View.OnClickListener onClickListenerButtonNext = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mReviewMode == REVIEWMODE_YEAR) {
                handleReviewModeYear(CMD_CLICK_NEXT);
            }
            else if (mReviewMode == REVIEWMODE_MONTH) {
                handleReviewModeMonth(CMD_CLICK_NEXT, 0);
            }
            else if (mReviewMode == REVIEWMODE_DAY) {
                handleReviewModeDay(CMD_CLICK_NEXT, 0, 0);
            }
            else if (mReviewMode == REVIEWMODE_HOUR) {
                handleReviewModeHour(CMD_CLICK_NEXT, 0, 0, 0);
            }
        }
    };

    /**
     * The year button also refreshes the 12-month total, which none of the other level buttons do.
     */
    public View.OnClickListener onClickListenerButtonYear = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "Click - Year");
            handleReviewModeYear(CMD_CLICK_BUTTON);

            update12Months();

            if (onReviewHelperListener != null) {
                onReviewHelperListener.onUpdateLayoutBottom(View.GONE, R.color.colorWatch, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary);
            }
        }
    };

    public View.OnClickListener onClickListenerButtonMonth = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "Click - Month");
            handleReviewModeMonth(CMD_CLICK_BUTTON, 0);

            if (onReviewHelperListener != null) {
                onReviewHelperListener.onUpdateLayoutBottom(View.GONE, R.color.colorPrimary, R.color.colorWatch, R.color.colorPrimary, R.color.colorPrimary);
            }
        }
    };

    public View.OnClickListener onClickListenerButtonDay = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "Click - Day");
            handleReviewModeDay(CMD_CLICK_BUTTON, 0, 0);

            if (onReviewHelperListener != null) {
                onReviewHelperListener.onUpdateLayoutBottom(View.GONE, R.color.colorPrimary, R.color.colorPrimary, R.color.colorWatch, R.color.colorPrimary);
            }
        }
    };

    public View.OnClickListener onClickListenerButtonHour = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "Click - Hour");
            handleReviewModeHour(CMD_CLICK_BUTTON, 0, 0, 0);

            if (onReviewHelperListener != null) {
                onReviewHelperListener.onUpdateLayoutBottom(View.GONE, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary, R.color.colorWatch);
            }
        }
    };
}
