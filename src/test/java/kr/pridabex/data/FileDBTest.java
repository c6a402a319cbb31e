/*
 * Robolectric tests for FileDB's yearly data files. setUp clears the app singletons and rebuilds
 * AppData, and writeYear plants year files straight into the app's files directory. Each test then
 * loads years and checks the CPS sums and the rows the populate methods report. items turns a
 * populate call into a list of strings by passing a callback that formats each row, so a whole
 * result list can be compared in one assertEquals.
 */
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
        // loadYear finds a year's readings under this name in the files directory, so the name
        // alone ties the file to its year.
        File f = new File(ctx.getFilesDir(), "radom_" + year + ".dat");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            // The header is the record count, one record per group of four values; for example,
            // twelve values give 3 records.
            out.writeInt(cells.length / 4);
            for (int i = 0; i < cells.length; i += 4) {
                out.writeByte(cells[i]);
                out.writeByte(cells[i + 1]);
                out.writeByte(cells[i + 2]);
                // Each record is written as month, day and hour bytes, then the int 1, the CPS sum
                // as a long and the dose as a double; a sum of 9 is stored as 0.009.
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

    @Test
    public void sumsAcrossMonthAndYearEnds() throws IOException {
        // The cells sit at a month end and a year end, so the sums below have to cross both
        // boundaries; this year's three cells total 1 + 2 + 4 = 7.
        writeYear(ctx, 2010, 0, 31, 23, 1, 1, 1, 0, 2, 11, 31, 23, 4);
        writeYear(ctx, 2011, 0, 1, 0, 8, 0, 2, 0, 16, 11, 31, 0, 32);
        FileDB db = new FileDB(ctx);
        db.loadYear(2010);
        assertEquals(7, db.getYearCps());
        // Months here are 0-based, so this range runs from the last day of the first month to the
        // first day of the second and sums only the first two cells: 1 + 2 = 3.
        assertEquals(3, db.getYearCps(0, 31, 1, 1));
        // 2010-02-01 through 2011-01-31: neither 2010-01-31 nor 2011-12-31.
        assertEquals(2 + 4 + 8 + 16, db.calculateLast12Months(2011, 1, 31));
        // A twelve-month window ending on the last day of a year takes that year's three cells and
        // nothing from the year after.
        assertEquals(7, db.calculateLast12Months(2010, 12, 31));
        // Reading the other year for the window leaves the loaded year and its total unchanged.
        assertEquals(2010, db.getCurrentYear());
        assertEquals(7, db.getYearCps());
    }

    @Test
    public void emptyYearsLoadEmpty() throws IOException {
        // Year 0 and a year with no file must both load as empty, yet each still becomes the
        // current year.
        writeYear(ctx, 2010, 5, 15, 10, 9);
        FileDB db = new FileDB(ctx);
        for (int year : new int[] {0, 2009}) {
            db.loadYear(year);
            assertEquals(year, db.getCurrentYear());
            assertEquals(0, db.getYearCps());
            assertEquals(List.of(), items(db::populateMonth));
            assertEquals(List.of(), items(cb -> db.populateAlarmYear(cb, year)));
        }
        // populateYear up to a later year lists only the year that has a file: its location shown
        // as ---, its CPS sum 9, and its dose 0.009 formatted to two places as 0.01.
        assertEquals(List.of("2010 --- 9 0.01"), items(cb -> db.populateYear(cb, 2012)));
    }
}
