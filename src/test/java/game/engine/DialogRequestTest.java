/*
 * Robolectric tests of how DialogRequest messages posted to the game surface's handler turn into
 * answers: a queued type-14 command carrying the pressed button's code, committed text from the
 * entry field, or a filtered name given to the network worker. setUp rebuilds the activity,
 * language, input queue, surface and worker before each test. The answer helper drives one full
 * dialog round trip. It checks that the renderer pauses and isNetworkOk goes true while the dialog
 * shows, and that both go back once a button is pressed.
 */
package game.engine;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.input.InputEvent;
import app.input.InputQueue;
import game.mythdefense.GameController;
import game.mythdefense.Localization;
import game.mythdefense.NetworkThread;
import game.mythdefense.R;
import game.mythdefense.main;

@RunWith(RobolectricTestRunner.class)
public class DialogRequestTest {

    @Before
    public void setUp() {
        // get() hands over the activity without running its lifecycle, which is enough for the
        // surface and dialogs to be built on it.
        GameController.activity = Robolectric.buildActivity(main.class).get();
        Localization.setLanguage(0);
        InputQueue.init();
        GameController.world = new GameSurface(GameController.activity);
        GameController.worker = new NetworkThread();
        // Starting false lets answer tell that showing the dialog is what set the flag.
        GameController.isNetworkOk = false;
    }

    /**
     * Posts the request as the game does (arg1 1000 on the surface's handler), checks that its
     * dialog is up with play paused and input blocked, types text into its entry field if given,
     * and presses the button.
     */
    static void answer(DialogRequest request, String typed, int button) {
        Message message = Message.obtain();
        message.arg1 = 1000;
        message.obj = request;
        GameController.world.handler.sendMessage(message);
        // The handler only queues the message; idling the main looper runs it, so the dialog
        // exists before it is looked up.
        shadowOf(getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(GameController.world.getRenderer().paused);
        assertTrue(GameController.isNetworkOk);
        if (typed != null)
            ((EditText) dialog.findViewById(R.id.profilename_edit)).setText(typed);
        dialog.getButton(button).performClick();
        // A second idle runs whatever the click posted, so the unpause checks see its effect.
        shadowOf(getMainLooper()).idle();
        assertFalse(GameController.world.getRenderer().paused);
        assertFalse(GameController.isNetworkOk);
    }

    /** The command dispatchCommand queued: event type 14 with the code as pointerId. */
    static void assertCommand(int code) {
        // Each answer that queues a command is followed by one assertCommand, so polling the
        // oldest event always reads that answer's command.
        InputEvent event = InputQueue.instance.pollEvent();
        assertEquals(14, event.type);
        assertEquals(code, event.pointerId);
    }

    @Test
    public void eachButtonSendsItsCodeBack() {
        // The first argument picks the dialog kind shown here: 1 with one neutral button (code 7),
        // 0 with positive 8 and negative 9, 2 with a text field and codes 10 and 11.
        answer(new DialogRequest(1, 7, 0, 0, "Notice", null), null, DialogInterface.BUTTON_NEUTRAL);
        assertCommand(7);
        answer(new DialogRequest(0, 8, 9, 0, "Sure?", null), null, DialogInterface.BUTTON_POSITIVE);
        assertCommand(8);
        answer(new DialogRequest(0, 8, 9, 0, "Sure?", null), null, DialogInterface.BUTTON_NEGATIVE);
        assertCommand(9);
        // Cancelling a text entry sends only its negative code, 11.
        answer(new DialogRequest(2, 10, 11, 2, "Name?", ""), null, DialogInterface.BUTTON_NEGATIVE);
        assertCommand(11);
    }

    @Test
    public void textEntrySendsTheTypedTextWithItsCode() {
        // The field is held to 12 characters, then each '^' is taken out.
        answer(new DialogRequest(2, 10, 11, 1, "Name?", "old"), "Sir^Robin^of^Camelot", DialogInterface.BUTTON_POSITIVE);
        assertCommand(10);
        // Worked: "Sir^Robin^of^Camelot" is cut to its first 12 characters, "Sir^Robin^of", and
        // dropping the two '^' leaves "SirRobinof".
        assertEquals("SirRobinof", InputQueue.instance.takeCommittedText());
    }

    @Test
    public void nameEntryHandsTheFilteredNameToTheWorker() {
        // Kind 3 queues no event, so the only output is the worker's userName; "ab-0c d9" becomes
        // "ABCD9", with letters upper-cased, '-', the space and '0' dropped, and '9' kept.
        answer(new DialogRequest(3, 0, 0, 0, "Your name", ""), "ab-0c d9", DialogInterface.BUTTON_POSITIVE);
        assertEquals("ABCD9", GameController.worker.userName);
        assertEquals(0, InputQueue.instance.getEventCount());
    }
}
