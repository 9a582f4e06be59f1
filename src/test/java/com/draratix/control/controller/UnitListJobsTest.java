/*
 * Drives the unit list and its neighbouring screens under Robolectric against the ServerRule's
 * server, covering the drawer, the expired-session dialog, the list's ordering, search and
 * filters, and switching groups. Most tests start from loggedInList, which logs in through the
 * ResourcesManager singleton with G1 stored in QueryPreferences and waits for four rows. Filtering
 * and server pushes land asynchronously, so checks poll with ServerRule.await, and names lays the
 * RecyclerView out on every poll so its children match the adapter. Screen changes are done by
 * hand: the Intent a click started is read from the shadow and built into the next activity, with
 * lifecycle calls in Android's order.
 */
package com.draratix.control.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.draratix.control.R;
import com.draratix.control.ServerRule;
import com.draratix.control.controller.videoreturn.VideoReturnActivity;
import com.draratix.control.model.manager.QueryPreferences;
import com.draratix.control.model.manager.ResourcesManager;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** J14-J18: drawer, expired session, unit list with search and filters, group list. */
@RunWith(RobolectricTestRunner.class)
public class UnitListJobsTest {
    /**
     * Gives each test its own server; tests edit its users and groups, push unit updates and count
     * subscriptions through rule.server.
     */
    @Rule
    public final ServerRule rule = new ServerRule();
    /**
     * Application context used for QueryPreferences and string lookups.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** J16: after login the list shows G1's units by status, then, back from video return, a streaming start on the server. */
    @Test
    public void unitListShowsTheGroupSortedAndFollowsTheServer() throws Exception {
        ActivityController<UnitListActivity> units = loggedInList();
        Activity list = units.get();
        // By now loggedInList has seen four rows, so the progress layout must already be hidden.
        assertEquals(View.GONE, list.findViewById(R.id.unitListProgressBarLayout).getVisibility());
        assertEquals(getString(R.string.unit_list_group_name) + " Newsroom", text(list, R.id.unit_list_group_name));
        // Cam North is row 1 here and carries the green status icon.
        shows(list, "[Cam South, Cam North, Reporter Phone, Backpack 4]");
        assertEquals(R.drawable.unit_status_green, icon(list, 1));
        // Waits for a subscription so that the update pushed below has a subscriber to reach.
        ServerRule.await(() -> rule.server.subscriptions() > 0);
        // Back from video return in Android's order: the list resumes before video return stops.
        list.findViewById(R.id.unit_list_to_video_return_view).performClick();
        // The list is paused before video return is built and resumed before video return stops,
        // so the two overlap as on a device.
        units.pause();
        ActivityController<VideoReturnActivity> videoReturn = Robolectric.buildActivity(VideoReturnActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().pause();
        units.resume();
        videoReturn.stop().destroy();
        // Once U1 streams, Cam North moves to the top with the red icon, which shows the list
        // follows the server after the overlap.
        rule.server.update("U1", "status", "streaming");
        shows(list, "[Cam North, Cam South, Reporter Phone, Backpack 4]");
        assertEquals(R.drawable.unit_status_red, icon(list, 0));
    }

    /** J16 failures: a failed group request opens the error dialog, and again after a success closed it. */
    @Test
    public void eachFailedGroupRequestShowsTheErrorDialog() throws Exception {
        loggedInList();
        ResourcesManager manager = ResourcesManager.getInstance();
        // The real groups are kept so they can be put back for the success step.
        JSONArray groups = rule.server.user("alice").getJSONArray("groups");
        // Replacing the groups array with a string makes the next group request fail.
        rule.server.user("alice").put("groups", "none");
        manager.loginWithCredentials("alice", "alice-pass");
        ServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(getString(R.string.retrieve_unit_list_failed_title), shadowOf(first).getTitle().toString());
        // With the groups restored, the next login succeeds and must close the first dialog.
        rule.server.user("alice").put("groups", groups);
        manager.loginWithCredentials("alice", "alice-pass");
        ServerRule.await(() -> !first.isShowing());
        // Breaking the groups again checks that a dialog opens on a failure that follows a
        // success, not only the first time.
        rule.server.user("alice").put("groups", "none");
        manager.loginWithCredentials("alice", "alice-pass");
        // A websocket update may close it again at once: what counts is that a new one opens.
        ServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
    }

    /** J17: search by name ignoring case, type and status filters, empty text. */
    @Test
    public void searchAndFiltersNarrowTheList() {
        Activity list = loggedInList().get();
        // The upper-case query with its trailing space still matches both cameras, since each name
        // starts with "Cam " when case is ignored.
        search(list, "CAM ");
        shows(list, "[Cam South, Cam North]");
        // Clearing the query brings back all four rows before the filters are tried.
        search(list, "");
        toolbarMenuClick(list, R.id.action_filter);
        assertEquals(View.VISIBLE, list.findViewById(R.id.unit_list_filter).getVisibility());
        // Only the smart type is checked, which leaves Reporter Phone alone.
        check(list, R.id.unit_list_filter_type_smart);
        shows(list, "[Reporter Phone]");
        // Smart type plus offline status matches no unit, so the list hides and the empty text
        // shows; it is awaited because filtering runs on a worker thread.
        check(list, R.id.unit_list_filter_status_offline);
        ServerRule.await(() -> list.findViewById(R.id.unit_list_empty_text_view).getVisibility() == View.VISIBLE);
    }

    /** Filter rules: boxes of one group add up, a group left empty means all, groups and name combine. */
    @Test
    public void filterGroupsAddUpAndAnEmptyGroupMeansAll() throws Exception {
        Activity list = loggedInList().get();
        // Field unit alone keeps the three non-smart units.
        check(list, R.id.unit_list_filter_type_field_unit);
        shows(list, "[Cam South, Cam North, Backpack 4]");
        // With both type boxes checked the two types add up to all four units.
        check(list, R.id.unit_list_filter_type_smart);
        shows(list, "[Cam South, Cam North, Reporter Phone, Backpack 4]");
        // Unchecking both type boxes leaves that group empty, which again means all four.
        check(list, R.id.unit_list_filter_type_field_unit);
        check(list, R.id.unit_list_filter_type_smart);
        shows(list, "[Cam South, Cam North, Reporter Phone, Backpack 4]");
        // Transmitting and offline together keep Cam South and Backpack 4.
        check(list, R.id.unit_list_filter_status_transmitting);
        check(list, R.id.unit_list_filter_status_offline);
        shows(list, "[Cam South, Backpack 4]");
        // Both status boxes are cleared, then online and field unit are checked, leaving only Cam
        // North.
        check(list, R.id.unit_list_filter_status_transmitting);
        check(list, R.id.unit_list_filter_status_offline);
        check(list, R.id.unit_list_filter_status_online);
        check(list, R.id.unit_list_filter_type_field_unit);
        shows(list, "[Cam North]");
        // The name search combines with the filters: no online field unit is named south.
        search(list, "south");
        shows(list, "[]");
        // The filters hold when the server pushes a change: Cam North starts streaming.
        search(list, "");
        shows(list, "[Cam North]");
        ServerRule.await(() -> rule.server.subscriptions() > 0);
        // Cam North now streams, so it no longer counts as online and the online filter leaves
        // nothing.
        rule.server.update("U1", "status", "streaming");
        shows(list, "[]");
        // Unchecking online leaves only the field-unit filter; Cam North comes first because it is
        // streaming.
        check(list, R.id.unit_list_filter_status_online);
        shows(list, "[Cam North, Cam South, Backpack 4]");
    }

    /** J18: the header opens the group list; picking Sports shows its units. */
    @Test
    public void pickingAnotherGroupShowsItsUnits() {
        ActivityController<UnitListActivity> list = loggedInList();
        // The header click starts GroupListActivity; its Intent is taken before the list pauses.
        list.get().findViewById(R.id.unit_list_group_list).performClick();
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        list.pause();
        ActivityController<GroupListActivity> groups = Robolectric.buildActivity(GroupListActivity.class, next).setup();
        RecyclerView rows = groups.get().findViewById(R.id.group_list_recycler_view);
        // G1 and Sports make two rows; row 1 is Sports.
        ServerRule.await(() -> rows.getChildCount() == 2);
        assertEquals("Sports", ((TextView) rows.getChildAt(1).findViewById(R.id.group_name)).getText().toString());
        rows.getChildAt(1).performClick();
        assertTrue(groups.get().isFinishing());
        // The group screen is torn down before the list resumes, so the list picks up the new
        // group on resume.
        groups.pause().stop().destroy();
        list.resume();
        ServerRule.await(() -> text(list.get(), R.id.unit_list_group_name).endsWith("Sports"));
        // Sports has three units; counting them first keeps the order check from failing on a
        // half-filled list.
        ServerRule.await(() -> names(list.get()).size() == 3);
        shows(list.get(), "[Mobile 5, Reporter Phone, Smart Two]");
    }

    /** J14: the drawer's items. */
    @Test
    public void drawerOpensScreensAboutAndLogsOut() {
        ActivityController<UnitListActivity> list = loggedInList();
        // An extra group list is kept open so logout can be shown to finish it too.
        Activity groups = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        // drawer returns the class of the activity the item started, or null when none was
        // started.
        assertEquals(UnitListActivity.class, drawer(list.get(), R.id.menu_navigation_unit_control));
        assertEquals(IFBActivity.class, drawer(list.get(), R.id.menu_navigation_communication));
        // The communication screen is built to check it hosts an IFBFragment and is finished by
        // logout.
        IFBActivity ifb = Robolectric.buildActivity(IFBActivity.class).setup().get();
        assertTrue(ifb.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof IFBFragment);
        assertEquals(VideoReturnActivity.class, drawer(list.get(), R.id.menu_navigation_video_return));
        // About starts no activity; it opens a dialog whose message is the version string.
        drawer(list.get(), R.id.menu_navigation_about);
        assertEquals("1.3.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Logout must start the login screen, finish every open activity and clear the stored
        // group id to an empty string.
        assertEquals(LoginActivity.class, drawer(list.get(), R.id.menu_navigation_logout));
        assertTrue(list.get().isFinishing() && groups.isFinishing() && ifb.isFinishing());
        assertEquals("", QueryPreferences.getGroupId(ctx));
    }

    /** J15: a 450 from a relogin with credentials the server no longer takes opens the dialog; OK logs out. */
    @Test
    public void expiredSessionDialogLogsOut() {
        // Only the stored group and user name are set and no login is made through the manager, so
        // the dialog comes from the activity's own request.
        QueryPreferences.setGroupId(ctx, "G1");
        QueryPreferences.setUserName(ctx, "alice");
        Activity list = Robolectric.buildActivity(UnitListActivity.class).setup().get();
        ServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(getString(R.string.login_expired_msg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the OK click before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /** J15 from video return: OK opens the login form, which logs in to the unit list. */
    @Test
    public void expiredSessionFromVideoReturnLogsOutToAWorkingForm() {
        QueryPreferences.setGroupId(ctx, "G1");
        QueryPreferences.setUserName(ctx, "alice");
        ActivityController<VideoReturnActivity> videoReturn = Robolectric.buildActivity(VideoReturnActivity.class).setup();
        ServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The login form is built while video return is paused, then video return stops, matching
        // Android's order.
        videoReturn.pause();
        Activity form = Robolectric.buildActivity(LoginActivity.class, shadowOf(videoReturn.get()).getNextStartedActivity()).setup().get();
        videoReturn.stop().destroy();
        ((TextView) form.findViewById(R.id.login_username)).setText("alice");
        ((TextView) form.findViewById(R.id.login_password)).setText("alice-pass");
        form.findViewById(R.id.login_button).performClick();
        // peekNextStartedActivity leaves the Intent in place, so the next line can still take it.
        ServerRule.await(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertEquals(UnitListActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * G1 is stored before the login, and the activity is only built once the manager has a
     * selected group, so the list opens on G1 and is returned only after its four rows show.
     */
    private ActivityController<UnitListActivity> loggedInList() {
        QueryPreferences.setGroupId(ctx, "G1");
        ResourcesManager manager = ResourcesManager.getInstance();
        manager.loginWithCredentials("alice", "alice-pass");
        ServerRule.await(() -> manager.getCurrentSelectedGroup() != null);
        ActivityController<UnitListActivity> list = Robolectric.buildActivity(UnitListActivity.class).setup();
        ServerRule.await(() -> names(list.get()).size() == 4);
        return list;
    }

    /** Waits for the filter's worker thread: the rows shown must become the expected ones. */
    private static void shows(Activity a, String expected) {
        // If the wait gives up with an AssertionError, assertEquals repeats the check so the
        // failure names both the expected and the actual rows.
        try {
            ServerRule.await(() -> names(a).toString().equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, names(a).toString());
        }
    }

    private String getString(int id) {
        return ctx.getString(id);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> names(Activity a) {
        RecyclerView rows = a.findViewById(R.id.unit_list_recycler_view);
        // Measuring and laying out on a 1000 by 5000 area makes the RecyclerView bind a child for
        // each current item; without it getChildCount can lag behind the adapter.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 5000);
        List<String> names = new ArrayList<>();
        // A hidden list counts as empty, so "[]" also matches while the empty text is shown.
        for (int i = 0; rows.getVisibility() == View.VISIBLE && i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.unit_name)).getText().toString());
        }
        return names;
    }

    private static int icon(Activity a, int row) {
        RecyclerView rows = a.findViewById(R.id.unit_list_recycler_view);
        // Returns the resource id the row's status drawable was made from; it relies on an earlier
        // names call having laid the rows out.
        return shadowOf(((ImageView) rows.getChildAt(row).findViewById(R.id.unit_status)).getDrawable()).getCreatedFromResId();
    }

    private static void search(Activity a, String query) {
        Toolbar bar = a.findViewById(R.id.menu_navigation_toolbar);
        ((SearchView) bar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        ServerRule.await(() -> true);
    }

    private static void toolbarMenuClick(Activity a, int id) {
        Toolbar bar = a.findViewById(R.id.menu_navigation_toolbar);
        // Runs the toolbar item by id, as a tap on it would.
        bar.getMenu().performIdentifierAction(id, 0);
    }

    private static void check(Activity a, int id) {
        // The click is followed by idling the main looper; the filtered rows are still awaited by
        // shows.
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Class<?> drawer(Activity a, int id) {
        NavigationView nav = a.findViewById(R.id.menu_navigation_view);
        nav.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        try {
            // A started Intent naming an unknown class fails the test as an AssertionError.
            return next == null ? null : Class.forName(next.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
