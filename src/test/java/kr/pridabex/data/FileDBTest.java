package kr.pridabex.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import kr.pridabex.TestSupport;
import kr.pridabex.common.AppData;

@RunWith(RobolectricTestRunner.class)
public class FileDBTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetAppData();
        ctx = RuntimeEnvironment.getApplication();
        AppData.New(ctx);
    }

    /**
     * Readings at dates addRadiationValue can't reach (it records today only), written in FileDB's
     * file format: cells of (month 0-11, day, hour, CPS sum), one second each, dose CPS/1000 µSv.
     */
    public static void writeYear(Context ctx, int year, int... cells) throws IOException {
        File f = new File(ctx.getFilesDir(), "radom_" + year + ".dat");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeInt(0x52444D56);
            out.writeInt(1);
            out.writeInt(year);
            out.writeInt(cells.length / 4);
            for (int i = 0; i < cells.length; i += 4) {
                out.writeByte(cells[i]);
                out.writeByte(cells[i + 1]);
                out.writeByte(cells[i + 2]);
                out.writeInt(1);
                out.writeLong(cells[i + 3]);
                out.writeDouble(cells[i + 3] / 1000.0);
            }
        }
    }

    private static List<String> items(Consumer<FileDB.OnListCallback> populate) {
        List<String> list = new ArrayList<>();
        populate.accept((text, date, loc, cps, value) ->
                list.add(text + " " + loc + " " + cps + " " + String.format("%.2f", value)));
        return list;
    }

    private static Date at(int year, int month1, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month1 - 1, day, hour, minute, second);
        return c.getTime();
    }

    @Test
    public void sumsAcrossMonthAndYearEnds() throws IOException {
        writeYear(ctx, 2010, 0, 31, 23, 1, 1, 1, 0, 2, 11, 31, 23, 4);
        writeYear(ctx, 2011, 0, 1, 0, 8, 0, 2, 0, 16, 11, 31, 0, 32);
        FileDB db = new FileDB(ctx);
        db.loadYear(2010);
        assertEquals(7, db.getYearCps());
        assertEquals(3, db.getYearCps(0, 31, 1, 1));
        assertEquals(6, db.getYearCps(1, 1, 11, 31));
        assertEquals(0, db.getYearCps(0, 1, 0, 30));
        // 2010-02-01 through 2011-01-31: neither 2010-01-31 nor 2011-12-31.
        assertEquals(2 + 4 + 8 + 16, db.calculateLast12Months(2011, 1, 31));
        assertEquals(7, db.calculateLast12Months(2010, 12, 31));
        assertEquals(2010, db.getCurrentYear());
        assertEquals(7, db.getYearCps());
    }

    @Test
    public void storesForOtherInstancesAndListsAlarmsPerPeriod() {
        FileDB db = new FileDB(ctx);
        db.addRadiationValue(100, 10.33f, "Seoul", null);
        db.addRadiationAlarm(at(2010, 6, 15, 10, 20, 30), 99, 10.33f, "Seoul", "Seoul, Korea");
        db.addRadiationAlarm(at(2010, 6, 15, 11, 0, 0), 98, 10.33f, null, null);
        db.addRadiationAlarm(at(2010, 7, 1, 0, 0, 0), 97, 10.33f, "Busan", null);
        db.storeDBFile();
        FileDB other = new FileDB(ctx);
        other.addRadiationValue(50, 10.33f, null, null);
        other.addRadiationAlarm(at(2010, 6, 16, 9, 0, 0), 96, 10.33f, "Incheon", null);
        other.addRadiationAlarm(at(2011, 1, 1, 0, 0, 0), 95, 10.33f, "Daegu", null);
        other.storeDBFile();
        other.storeDBFile();

        FileDB third = new FileDB(ctx);
        third.loadDBFile();
        AppData ad = AppData.I();
        float dose = ad.calcCPS2Sv(100, 10.33f) + ad.calcCPS2Sv(50, 10.33f);
        Calendar now = Calendar.getInstance();
        String month = String.format("%04d-%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        assertEquals(List.of(month + " --- 150 " + String.format("%.2f", dose)), items(third::populateMonth));

        assertEquals(4, items(cb -> third.populateAlarmYear(cb, 2010)).size());
        assertEquals(List.of("2010-06-15 10:20:30 Seoul 99 9.58", "2010-06-15 11:00:00 --- 98 9.49",
                "2010-06-16 09:00:00 Incheon 96 9.29"), items(cb -> third.populateAlarmMonth(cb, 2010, 6)));
        assertEquals(2, items(cb -> third.populateAlarmDay(cb, 2010, 6, 15)).size());
        assertEquals(List.of("2010-06-15 10:20:30 Seoul 99 9.58"), items(cb -> third.populateAlarmHour(cb, 2010, 6, 15, 10)));
        assertEquals(List.of("2011-01-01 00:00:00 Daegu 95 9.20"), items(cb -> third.populateAlarmYear(cb, 2011)));
    }

    @Test
    public void emptyYearsLoadEmpty() throws IOException {
        writeYear(ctx, 2010, 5, 15, 10, 9);
        FileDB db = new FileDB(ctx);
        for (int year : new int[] {0, 2009}) {
            db.loadYear(year);
            assertEquals(year, db.getCurrentYear());
            assertEquals(0, db.getYearCps());
            assertEquals(List.of(), items(db::populateMonth));
            assertEquals(List.of(), items(cb -> db.populateAlarmYear(cb, year)));
        }
        assertEquals(List.of("2010 --- 9 0.01"), items(cb -> db.populateYear(cb, 2012)));
    }
}
