package com.fenvivia.games.mylittlepiano.services.tasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ToggleButton;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.StandInData;
import com.fenvivia.games.mylittlepiano.admin_activities.MainActivityAdmin;
import com.fenvivia.games.mylittlepiano.admin_activities.PianoActivityAdmin;
import com.fenvivia.games.mylittlepiano.data.StatisticsRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class StatisticsTaskTest {

    private static final String STATS_DB = "https://stats-dev.localhost/";
    private String today;

    @Before
    public void setUp() throws Exception {
        StandInApp.start();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device1");
        today = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
    }

    /** The stats database's value at path, as the app's client reads it. */
    static Object read(String path) throws InterruptedException {
        return StandInData.valueAt(STATS_DB + path);
    }

    /** Each record of today's statistics node as "its key field = its count", by node name. */
    private Map<String, String> todaysCounts() throws InterruptedException {
        Map<String, String> counts = new TreeMap<>();
        // the flush runs on a background thread: a slow machine may not have written yet
        Object written = read("statistics-" + today);
        for (int i = 0; i < 20 && written == null; i++) {
            written = read("statistics-" + today);
        }
        for (Map.Entry<?, ?> record : ((Map<?, ?>) written).entrySet()) {
            Map<?, ?> statistics = (Map<?, ?>) record.getValue();
            counts.put((String) record.getKey(), statistics.get("key") + " = " + statistics.get("count"));
        }
        return counts;
    }

    @Test
    public void aPlayIsCountedWhenThePianoScreenPauses() throws Exception {
        MainActivityAdmin home = Robolectric.buildActivity(MainActivityAdmin.class).setup().get();
        StandInApp.settle();
        Intent intent = new Intent(home, PianoActivityAdmin.class).putExtra("currentSongId", "happy_birthday");
        ActivityController<PianoActivityAdmin> piano = Robolectric.buildActivity(PianoActivityAdmin.class, intent).setup();
        StandInApp.settle();
        ((ToggleButton) piano.get().findViewById(R.id.playSong)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        piano.pause();
        StandInApp.settle();

        String key = today + "|device1|happy_birthday|PLAY";
        assertEquals(Map.of(key, key + " = 1"), todaysCounts());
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
        home.pause();
        StandInApp.settle();
        home.resume();
        stats.logPlay("fur_elise");
        home.pause();
        StandInApp.settle();

        String song = today + "|device1|fur_elise|";
        Map<String, String> expected = new TreeMap<>();
        for (String[] count : new String[][]{{"1|LEARN", "1"}, {"25|LEARNPCENT", "1"}, {"SHARE_IN", "1"},
                {"SHARE_OUT", "1"}, {"PLAY", "2"}}) {
            expected.put(song + count[0], song + count[0] + " = " + count[1]);
        }
        assertEquals(expected, todaysCounts());
    }
}
