package com.draratix.control.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draratix.control.R;
import com.draratix.control.ServerRule;
import com.draratix.control.model.database.Environment;
import com.draratix.control.model.manager.QueryPreferences;
import com.draratix.control.model.manager.ResourcesManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J10-J13: environment list, add/edit, swipe to delete, hidden staging insert. */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentJobsTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Titles of the four rows present before any add, with Default shown in use; the bracket is
     * left open so tests append "]" or ", Title]".
     */
    private static final String FRESH = "[Default*, China, Bangladesh, Indonesia";

    /** J10: an environment added for the stand-in and tapped in the list takes the next login. */
    @Test
    public void tappedEnvironmentIsWhereTheLoginGoes() {
        // With no stored environment the list falls back to its own choice, which the next
        // assertion shows as Default.
        QueryPreferences.setEnvironment(ctx, null);
        ActivityController<EnvironmentListActivity> list = list();
        assertEquals(FRESH + "]", titles(list));
        add(list, "Stand-in", rule.server.url());
        assertEquals(FRESH + ", Stand-in]", titles(list));
        // Child 4 is the fifth row, the one just added after the four fixed rows.
        rows(list).getChildAt(4).performClick();
        // Tapping a row both stores it as the environment in use and closes the list.
        assertTrue(list.get().isFinishing());
        assertEquals(rule.server.url(), QueryPreferences.getEnvironment(ctx));
        assertEquals("Stand-in", QueryPreferences.getEnvironmentTitle(ctx));
        assertEquals("[Default, China, Bangladesh, Indonesia, Stand-in*]", titles(list()));
        logIn();
        RecyclerView units = Robolectric.buildActivity(UnitListActivity.class).setup().get()
                .findViewById(R.id.unit_list_recycler_view);
        // The await passes only once the unit list has been filled with the four units the test
        // expects, from the server the login went to.
        ServerRule.await(() -> units.getAdapter() != null && units.getAdapter().getItemCount() == 4);
    }

    /** On a fresh install the login goes to the row the list marks in use (here the stand-in). */
    @Test
    public void freshInstallLogsInToTheMarkedEnvironment() {
        ResourcesManager manager = ResourcesManager.getInstance();
        // The row the list marks in use is taken from the manager, not from the preference that is
        // cleared below.
        Environment marked = manager.getEnvironmentInUse();
        marked.setLuc(rule.server.url());
        manager.updateEnvironment(marked);
        QueryPreferences.setEnvironment(ctx, null);
        logIn();
    }

    /** J11: the button adds an editable environment; its pencil opens it filled in for editing. */
    @Test
    public void addedEnvironmentCanBeEdited() {
        ActivityController<EnvironmentListActivity> list = list();
        add(list, "Lab", "https://lab.example:8543");
        assertEquals(FRESH + ", Lab]", titles(list));
        // Row 0 is a fixed row, so its pencil is hidden; only the added row at index 4 is opened
        // for editing.
        assertEquals(View.GONE, rows(list).getChildAt(0).findViewById(R.id.environment_edit).getVisibility());
        Activity details = open(list, rows(list).getChildAt(4).findViewById(R.id.environment_edit));
        assertEquals("https://lab.example:8543", ((TextView) details.findViewById(R.id.environment_luc)).getText().toString());
        save(details, "Lab 2", "https://lab2.example:8543");
        assertTrue(details.isFinishing());
        // Pausing and resuming makes the list reload, picking up the edited title.
        list.pause().resume();
        assertEquals(FRESH + ", Lab 2]", titles(list));
        // Index 4 in the manager's list matches row 4 on screen, so the edited address was stored,
        // not only shown.
        assertEquals("https://lab2.example:8543", ResourcesManager.getInstance().getEnvironmentList().get(4).getLuc());
    }

    /** J11: an empty title, a non-https address or one without a dot shows its error; nothing is saved. */
    @Test
    public void wrongFieldShowsItsErrorAndSavesNothing() {
        ActivityController<EnvironmentListActivity> list = list();
        // One details screen serves all three cases, because a failed save leaves it open.
        Activity details = open(list, list.get().findViewById(R.id.environment_add_button));
        // The cases are an empty title, an http address and an https host with no dot; errors
        // holds the expected dialog title for each at the same index.
        String[][] cases = {{"", "https://lab.example"}, {"Lab", "http://lab.example"}, {"Lab", "https://lab"}};
        int[] errors = {R.string.environment_wrong_title_title, R.string.environment_wrong_luc_title, R.string.environment_wrong_luc_title};
        for (int i = 0; i < cases.length; i++) {
            save(details, cases[i][0], cases[i][1]);
            assertEquals(ctx.getString(errors[i]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertFalse(details.isFinishing());
        }
        // Four is the fresh count, so no invalid case added a row.
        assertEquals(4, ResourcesManager.getInstance().getEnvironmentList().size());
    }

    /**
     * J12: a fixed row does not move; swiping the editable row in use reveals its delete button,
     * which asks, then deletes it and hands the use back to Default.
     */
    @Test
    public void swipedEditableRowIsDeletedAfterAsking() {
        ActivityController<EnvironmentListActivity> list = list();
        add(list, "Lab", "https://lab.example:8543");
        // Selecting Lab closes this list, so a new one is built to show Lab in use.
        rows(list).getChildAt(4).performClick();
        list = list();
        RecyclerView rows = rows(list);
        swipe(rows, 0);
        // The swipe on fixed row 0 must leave it with no horizontal offset.
        assertEquals(0f, rows.getChildAt(0).getTranslationX(), 0f);
        swipe(rows, 4);
        // The tap lands 20 pixels from the right edge of row 4, where the swipe has uncovered the
        // delete button.
        float y = rows.getChildAt(4).getTop() + 10;
        touch(rows, MotionEvent.ACTION_DOWN, rows.getWidth() - 20, y);
        touch(rows, MotionEvent.ACTION_UP, rows.getWidth() - 20, y);
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.environment_delete), shadowOf(ask).getTitle().toString());
        // Still five rows: the delete only runs after the dialog is confirmed.
        assertEquals(5, ResourcesManager.getInstance().getEnvironmentList().size());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(FRESH + "]", titles(list));
        // Deleting the row in use hands the stored title back to Default.
        assertEquals("Default", QueryPreferences.getEnvironmentTitle(ctx));
    }

    /** J13: taps on the details screen more than a second apart do nothing; the fifth quick one inserts staging. */
    @Test
    public void quickTapsInsertStaging() {
        ActivityController<EnvironmentListActivity> list = list();
        View base = open(list, list.get().findViewById(R.id.environment_add_button)).findViewById(R.id.environment_base_layout);
        // Five taps 1100 ms apart: every gap is over a second, so none of them builds up a run.
        tap(base, 5, 1100);
        // The last slow tap is followed within 100 ms, so it starts a run; three quick taps bring
        // the count to four, and nothing is inserted yet.
        tap(base, 3, 100);
        assertEquals(4, ResourcesManager.getInstance().getEnvironmentList().size());
        // This fifth tap of the run inserts staging.
        tap(base, 1, 100);
        assertEquals("Staging added", ShadowToast.getTextOfLatestToast());
        list.pause().resume();
        assertEquals(FRESH + ", Demo-Staging]", titles(list));
        // The inserted staging row is fixed, so it shows no pencil.
        assertEquals(View.GONE, rows(list).getChildAt(4).findViewById(R.id.environment_edit).getVisibility());
    }

    private static ActivityController<EnvironmentListActivity> list() {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(EnvironmentListActivity.class).setup();
    }

    private static RecyclerView rows(ActivityController<EnvironmentListActivity> list) {
        RecyclerView rows = list.get().findViewById(R.id.environment_list_recycler_view);
        // Idling lets the RecyclerView lay out the rows posted to the main looper before callers
        // read its children.
        idle();
        return rows;
    }

    /** Row titles in order; the one shown in use carries a '*'. */
    private static String titles(ActivityController<EnvironmentListActivity> list) {
        RecyclerView rows = rows(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.environment_title);
            // A row counts as in use when its title has the highlight colour; it then gets a '*'
            // suffix.
            titles.add(title.getText() + (title.getCurrentTextColor() == Color.parseColor("#1287E2") ? "*" : ""));
        }
        return titles.toString();
    }

    private static Activity open(ActivityController<EnvironmentListActivity> list, View opener) {
        opener.performClick();
        // Clicking only records the intent on the shadow, so the details activity is built from
        // that intent by hand.
        return Robolectric.buildActivity(EnvironmentDetailsActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
    }

    private static void save(Activity details, String title, String luc) {
        EditText titleEdit = details.findViewById(R.id.environment_title);
        touch(titleEdit, MotionEvent.ACTION_DOWN, 1, 1);
        titleEdit.setText(title);
        ((EditText) details.findViewById(R.id.environment_luc)).setText(luc);
        details.findViewById(R.id.environment_save_button).performClick();
        idle();
    }

    private static void add(ActivityController<EnvironmentListActivity> list, String title, String luc) {
        // Pausing first and resuming last makes the list reload and show the saved row.
        list.pause();
        save(open(list, list.get().findViewById(R.id.environment_add_button)), title, luc);
        list.resume();
    }

    private void logIn() {
        // The login selects group G1; the await below treats a non-null selected group as a
        // finished login.
        QueryPreferences.setGroupId(ctx, "G1");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password)).setText("alice-pass");
        login.findViewById(R.id.login_button).performClick();
        ServerRule.await(() -> ResourcesManager.getInstance().getCurrentSelectedGroup() != null);
    }

    /** Drags a row leftwards past its button width and lets go, drawing the list as Android would. */
    private static void swipe(RecyclerView rows, int row) {
        // The drag starts 10 pixels from the right edge and moves 100, then 250 pixels left.
        float x = rows.getWidth() - 10;
        float y = rows.getChildAt(row).getTop() + 10;
        touch(rows, MotionEvent.ACTION_DOWN, x, y);
        touch(rows, MotionEvent.ACTION_MOVE, x - 100, y);
        touch(rows, MotionEvent.ACTION_MOVE, x - 250, y);
        // Drawing while the drag is still held lets the list apply the swipe's offset to the row,
        // as a frame would on a device.
        draw(rows);
        // The drag ends with a cancel at the same point; a second of looper time then lets the
        // release settle before the last draw.
        touch(rows, MotionEvent.ACTION_CANCEL, x - 250, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        draw(rows);
    }

    private static void draw(RecyclerView rows) {
        // The draw goes to an offscreen bitmap of the list's own size; only its effect on the rows
        // matters.
        rows.draw(new Canvas(Bitmap.createBitmap(rows.getWidth(), rows.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void tap(View view, int times, long gapMillis) {
        for (int i = 0; i < times; i++) {
            // Advancing the main looper clock before each click makes the taps gapMillis apart by
            // SystemClock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(gapMillis));
            view.performClick();
        }
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time 0, event time the current uptime, and no meta state.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool after dispatch.
        event.recycle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
