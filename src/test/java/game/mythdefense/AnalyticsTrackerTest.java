/*
 * Robolectric tests of AnalyticsTracker that read the ids, sessions and events it hands to its
 * three analytics services back from those classes' public fields. setUp links the activity to
 * FileHandles, gives the controller a new SaveManager, initialises the tracker and clears the
 * recorded events, so index 0 is each test's first event. The tests cover identifying a user,
 * reporting the first game start only once with a zero-padded level, and the play-time record in
 * a20.dtm. That record holds a seconds timestamp at offset 0 and a time value at offset 4.
 */
package game.mythdefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAgent;
import com.gameanalytics.android.GameAnalytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.input.FileHandles;
import game.engine.EngineUtils;
import game.engine.ResourceCodec;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    @Before
    public void hub() {
        main activity = Robolectric.buildActivity(main.class).get();
        GameController.activity = activity;
        FileHandles.init();
        FileHandles.setActivity(activity);
        GameController.profile = new SaveManager();
        AnalyticsTracker.init(activity);
        // Only these lists are cleared, so the Mixpanel event list can still hold events from
        // earlier calls.
        FlurryAgent.eventNames.clear();
        FlurryAgent.eventParams.clear();
        GameAnalytics.designEvents.clear();
    }

    /** The Mixpanel instance the tracker made; its token is one of the game's hidden strings. */
    private static MixpanelAPI mixpanel() throws Exception {
        // The field is private and static, so reflection opens it and get takes null for the
        // instance.
        Field field = AnalyticsTracker.class.getDeclaredField("mixpanel");
        field.setAccessible(true);
        return (MixpanelAPI) field.get(null);
    }

    @Test
    public void identifyUserHandsTheEncodedIdToEveryService() throws Exception {
        AnalyticsTracker.identifyUser("player-1");
        // encodeId is called again on the same input to get the value that every service should
        // have received.
        String id = AnalyticsTracker.encodeId("player-1");
        assertEquals(id, GameAnalytics.userId);
        assertEquals(id, FlurryAgent.userId);
        assertEquals(id, mixpanel().distinctId);
        assertTrue(GameAnalytics.isSessionStarted());
        assertTrue(FlurryAgent.isSessionActive());
    }

    @Test
    public void firstGameStartIsReportedOnceWithItsLevelAndStartsThePlayTimer() throws Exception {
        AnalyticsTracker.identifyUser("player-2");
        AnalyticsTracker.trackGameStart(7);

        // Worked: level 7 is written as "007", added to the event id for one service and sent as
        // the "level" parameter to the other two.
        assertEquals("P:A:1st_game_start:007", GameAnalytics.designEvents.get(0).eventId);
        assertEquals("P:A:1st_game_start", FlurryAgent.eventNames.get(0));
        assertEquals("007", FlurryAgent.eventParams.get(0).get("level"));
        MixpanelAPI mixpanel = mixpanel();
        // The last Mixpanel event is read rather than index 0, because that list was not cleared
        // in setUp.
        int last = mixpanel.eventNames.size() - 1;
        assertEquals("P:A:1st_game_start", mixpanel.eventNames.get(last));
        assertEquals("007", mixpanel.eventProperties.get(last).getString("level"));
        // Eight bytes in a20.dtm show that the play-time record was written at this start.
        assertEquals(8, EngineUtils.readFile("a20.dtm").length);

        // The profile's marker keeps a second start from being reported as the first.
        AnalyticsTracker.trackGameStart(8);
        // One event per service after the level-8 start means the second start was not reported
        // again.
        assertEquals(1, FlurryAgent.eventNames.size());
        assertEquals(1, GameAnalytics.designEvents.size());
    }

    /** The timers run at each save and each stop, often twice in one second. */
    @Test
    public void playTimeStaysWhenTheTimersRunAgainInTheSameSecond() {
        byte[] record = new byte[8];
        // The stored timestamp is the current second and the time value is 600. Running the timers
        // again within that second must not lower the value, and the assertion allows it to grow.
        ResourceCodec.writeInt((int) (System.currentTimeMillis() / 1000L), record, 0);
        ResourceCodec.writeInt(600, record, 4);
        EngineUtils.writeFile("a20.dtm", record, 0, 8);
        AnalyticsTracker.accumulateTimers();
        assertTrue(ResourceCodec.readInt(EngineUtils.readFile("a20.dtm"), 4) >= 600);
    }
}
