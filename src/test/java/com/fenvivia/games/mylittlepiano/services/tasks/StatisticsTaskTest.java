package com.fenvivia.games.mylittlepiano.services.tasks;

import static org.junit.Assert.assertEquals;

import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.StandInData;
import com.fenvivia.games.mylittlepiano.admin_activities.MainActivityAdmin;
import com.fenvivia.games.mylittlepiano.data.StatisticsRepository;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class StatisticsTaskTest {

    private String today;

    @Before
    public void setUp() throws Exception {
        StandInApp.start();
        // The same compact date names the node ("statistics-" + date) and starts every record key.
        today = AppUtils.getInstance().getCompactDate();
    }

    /** Each record of today's statistics node as "its key field = its count", by node name. */
    private Map<String, String> todaysCounts() throws InterruptedException {
        Map<String, String> counts = new TreeMap<>();
        // the flush runs on a background thread: a slow machine may not have written yet
        Object written = StandInData.valueAt(StandInData.STATS_DB + "statistics-" + today);
        // If the node is still null after these 20 extra reads, the cast below yields null and
        // entrySet throws, failing the test.
        for (int i = 0; i < 20 && written == null; i++) {
            written = StandInData.valueAt(StandInData.STATS_DB + "statistics-" + today);
        }
        for (Map.Entry<?, ?> record : ((Map<?, ?>) written).entrySet()) {
            Map<?, ?> statistics = (Map<?, ?>) record.getValue();
            // The value comes from the record's own key and count fields, so the comparison checks
            // each node name against its stored key as well as its count.
            counts.put((String) record.getKey(), statistics.get("key") + " = " + statistics.get("count"));
        }
        return counts;
    }

    @Test
    public void keysJoinWithBarsAndTwoHomeScreenFlushesAddUp() throws Exception {
        ActivityController<MainActivityAdmin> home = Robolectric.buildActivity(MainActivityAdmin.class).setup();
        StandInApp.settle();
        StatisticsRepository stats = StatisticsRepository.getInstance();
        stats.logLearn("fur_elise", 1);
        stats.logLearnPercent("fur_elise", 25);
        stats.logShareIn("fur_elise");
        stats.logShareOut("fur_elise");
        stats.logPlay("fur_elise");
        // The first pause is expected to write all five counts, each at 1.
        home.pause();
        StandInApp.settle();
        home.resume();
        stats.logPlay("fur_elise");
        home.pause();
        StandInApp.settle();

        // For example logLearn("fur_elise", 1) should give "<date>|<device>|fur_elise|1|LEARN",
        // and logLearnPercent with 25 gives "...|25|LEARNPCENT".
        String song = today + "|" + StandInApp.DEVICE_ID + "|fur_elise|";
        Map<String, String> expected = new TreeMap<>();
        for (String[] count : new String[][]{{"1|LEARN", "1"}, {"25|LEARNPCENT", "1"}, {"SHARE_IN", "1"},
                {"SHARE_OUT", "1"}, {"PLAY", "2"}}) {
            expected.put(song + count[0], song + count[0] + " = " + count[1]);
        }
        assertEquals(expected, todaysCounts());
    }
}
