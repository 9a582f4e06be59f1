/*
 * Robolectric tests of the unit details screen and the screens it starts, each checking what the
 * activity shows and what the rule's ControlServer holds afterwards. open logs in once through the
 * ResourcesManager singleton, stores the group and unit in preferences, and keeps the built
 * activity in controller and details, which next, back and text use. Server-side changes are made
 * with rule.server.update and read back through field or status, while ServerRule.await waits for
 * their asynchronous effects on screen. next and back pause and resume the details around another
 * screen, as Android does when one activity covers another.
 */
package com.draratix.control.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.draratix.control.R;
import com.draratix.control.ServerRule;
import com.draratix.control.controller.CustomView.CustomRecordButton;
import com.draratix.control.model.manager.QueryPreferences;
import com.draratix.control.model.manager.ResourcesManager;
import com.draratix.control.model.rest.CustomResponse;
import com.draratix.control.model.service.EventAdapter;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Unit details and the screens it opens (J19-J29), against the control-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UnitDetailsJobsTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    /**
     * Set by open and kept so tests can pause, resume or destroy the details screen before opening
     * another unit.
     */
    private ActivityController<UnitDetailsActivity> controller;
    private UnitDetailsActivity details;

    /** J19: status, battery, channel, resolution, delay (capabilities after the details); a change on the server shows up live. */
    @Test
    public void detailsShowTheUnitAndFollowTheWebsocket() throws Exception {
        CountDownLatch detailsShown = new CountDownLatch(1);
        ((MockWebServer) field(rule.server, "server")).setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Holds any capabilities request for up to 15 s until the details are on screen,
                // so the details always arrive first.
                if (request.getPath().endsWith("/capabilities")) detailsShown.await(15, TimeUnit.SECONDS);
                return rule.server.dispatch(request);
            }
        });
        // open returns once the progress layout is hidden and a battery level shows, and only then
        // is the capabilities request released.
        open("U1");
        detailsShown.countDown();
        SeekBar seek = details.findViewById(R.id.delaySeekBar);
        // A maximum of 7 shows that the capabilities have reached the seek bar.
        ServerRule.await(() -> seek.getMax() == 7);
        // Progress 2 is labelled as a delay of "2"; in the seek bar test, progress 4 is labelled
        // "5".
        assertEquals(2, seek.getProgress());
        assertEquals("Cam North", text(R.id.unitNameField));
        // mLevel and mCharging are private fields of the battery view, read by reflection.
        assertEquals(80, field(details.findViewById(R.id.batteryView), "mLevel"));
        assertEquals("Channel 1", text(R.id.channelNameField));
        assertEquals("1080i50", text(R.id.resolutionField));
        assertEquals(details.getString(R.string.unit_details_delay_value, "2"), text(R.id.delayField));
        // A pushed battery change must reach the view without reopening it; a level of 15 and
        // charging true are checked next.
        rule.server.update("U1", "battery", new org.json.JSONObject("{connected: true, percentage: 15, runTimeToEmpty: 9, discharging: false, charging: true}"));
        ServerRule.await(() -> (int) field(details.findViewById(R.id.batteryView), "mLevel") == 15);
        assertTrue((boolean) field(details.findViewById(R.id.batteryView), "mCharging"));
        // Switching to streaming must bring up the bitrate value.
        rule.server.update("U1", "status", "streaming");
        ServerRule.await(() -> details.findViewById(R.id.unitDetailsBitrateValue).isShown());
        assertTrue(text(R.id.unitDetailsBitrateValue).contains("14.5"));
    }

    /** J19 after a QR login: the details open on the paired unit and its channel list comes from the server. */
    @Test
    public void qrLoginShowsThePairedUnit() {
        ResourcesManager manager = ResourcesManager.getInstance();
        // A one-element array lets the anonymous observer set a flag that the lambda below can
        // read.
        boolean[] in = {false};
        EventAdapter observer = new EventAdapter() {
            @Override
            public void onLoginResponse(CustomResponse response) {
                in[0] = response.isSuccess();
            }
        };
        // Registered before the login starts so that the login response is seen.
        manager.registerObserver(observer);
        manager.loginWithQrCode("PAIR-5555");
        ServerRule.await(() -> in[0]);
        // Removed so it gets no later events from the shared manager.
        manager.unregisterObserver(observer);
        // This test sets no unit id in preferences; the details show the unit that the QR login
        // paired.
        details = Robolectric.buildActivity(UnitDetailsActivity.class,
                UnitDetailsActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        ServerRule.await(() -> "Mobile 5".equals(text(R.id.unitNameField)));
        assertEquals("Sports 1", text(R.id.channelNameField));
        // The paired unit opens in store and forward mode.
        assertTrue(details.findViewById(R.id.sfButton).isSelected());
        details.findViewById(R.id.channelNameField).performClick();
        ServerRule.await(() -> ((RecyclerView) details.findViewById(R.id.channelListView)).getAdapter().getItemCount() > 0);
        // row throws an AssertionError when no row has this label, so this line is the check.
        row(details.findViewById(R.id.channelListView), "Sports 1");
    }

    /** J20: start asks for the metadata first, the stream starts after save; stop asks to confirm. */
    @Test
    public void streamStartsAfterMetadataAndStopsAfterConfirming() throws Exception {
        open("U1");
        CustomRecordButton stream = details.findViewById(R.id.streamButton);
        assertTrue(stream.isEnabled());
        stream.performClick();
        // Stream was started for a result; this intent is the request matched when the result is
        // handed back.
        Intent prompt = shadowOf(details).getNextStartedActivityForResult().intent;
        ActivityController<UnitMetadataActivity> screen = next(UnitMetadataActivity.class, prompt);
        UnitMetadataActivity metadata = screen.get();
        ServerRule.await(() -> "North crew".equals(((TextView) metadata.findViewById(R.id.unit_metadata_crewname_value)).getText().toString()));
        metadata.findViewById(R.id.unit_metadata_save_button).performClick();
        ServerRule.await(metadata::isFinishing);
        // Saving the metadata alone does not start the stream.
        assertEquals("idle", rule.server.unit("U1").getString("status"));
        // Returns to the details with the metadata screen's result code, after which the stream
        // starts.
        back(screen, prompt);
        // Moves the main looper's clock ahead so that work posted with a delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ServerRule.await(() -> stream.isSelected() && stream.isEnabled());
        assertEquals("streaming", rule.server.unit("U1").getString("status"));

        stream.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping needs the positive button of the confirmation dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.await(() -> "idle".equals(status("U1")));
    }

    /** J20 rule: a live delay under 0.8 s allows a start only with a connected LAN or Wi-Fi link; under 1 s it warns. */
    @Test
    public void subSecondDelayNeedsLanOrWifiToStart() throws Exception {
        open("U1");
        CustomRecordButton stream = details.findViewById(R.id.streamButton);
        // A delay of 500 is below both limits, so the warning appears while the current links
        // still allow a start.
        rule.server.update("U1", "delay", 500);
        ServerRule.await(() -> details.findViewById(R.id.warning_wrapper).isShown());
        assertEquals(details.getString(R.string.warning_sub_second_delay), text(R.id.warning_tv));
        assertTrue(stream.isEnabled());
        // Builds a new link list that holds only the element at index 2 of the unit's links.
        org.json.JSONArray modemOnly = new org.json.JSONArray().put(rule.server.unit("U1").getJSONArray("links").get(2));
        rule.server.update("U1", "links", modemOnly);
        // With that link list, the start button must become disabled and not activated.
        ServerRule.await(() -> !stream.isEnabled());
        assertFalse(stream.isActivated());
    }

    /** J21: a channel chosen from the list becomes the unit's channel on the server. */
    @Test
    public void channelChosenFromTheList() throws Exception {
        open("U1");
        // Tapping the channel name opens the channel list.
        details.findViewById(R.id.channelNameField).performClick();
        RecyclerView list = details.findViewById(R.id.channelListView);
        assertTrue(list.isShown());
        row(list, "Channel 2").performClick();
        assertEquals("Channel 2", text(R.id.channelNameField));
        // Picking a row updates the label at once and hides the list; the server update follows
        // asynchronously.
        assertFalse(list.isShown());
        ServerRule.await(() -> "Channel 2".equals(field("U1", "selected_channel")));
    }

    /** J22: releasing the seek bar sets the delay on the server. */
    @Test
    public void delaySetWithTheSeekBar() throws Exception {
        open("U1");
        SeekBar seek = details.findViewById(R.id.delaySeekBar);
        // setProgress does not call onStopTrackingTouch, so the listener is called by hand to act
        // as the release.
        seek.setProgress(4);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        // Progress 4 gives the label "5", and the server's delay field then reads "5000".
        assertEquals(details.getString(R.string.unit_details_delay_value, "5"), text(R.id.delayField));
        ServerRule.await(() -> "5000".equals(field("U1", "delay")));
    }

    /** J23: store and forward is set on the server; a unit that refuses it goes back to live and says so. */
    @Test
    public void modeSwitchedAndRefusalUndone() throws Exception {
        open("U1");
        details.findViewById(R.id.sfButton).performClick();
        // Once store and forward is set, the quality field is shown.
        ServerRule.await(() -> "storeandforward".equals(field("U1", "operational_mode")));
        assertTrue(details.findViewById(R.id.storeAndForwardQualityField).isShown());
        details.findViewById(R.id.liveButton).performClick();
        ServerRule.await(() -> "live".equals(field("U1", "operational_mode")));

        // The U1 screen is torn down before open builds a new one for U3; the login is reused.
        controller.pause().stop().destroy();
        open("U3");
        details.findViewById(R.id.sfButton).performClick();
        ServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // U3 refuses the mode: the screen shows operation_failed and selects live again, and the
        // server stays on live.
        assertEquals(details.getString(R.string.operation_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(details.findViewById(R.id.liveButton).isSelected());
        assertFalse(details.findViewById(R.id.sfButton).isSelected());
        assertEquals("live", field("U3", "operational_mode"));
    }

    /** J24: a store-and-forward quality picked from the list is set on the server. */
    @Test
    public void storeAndForwardQualityPicked() throws Exception {
        open("U1");
        details.findViewById(R.id.sfButton).performClick();
        ServerRule.await(() -> "storeandforward".equals(field("U1", "operational_mode")));
        // Opens the quality list that belongs to store and forward mode.
        details.findViewById(R.id.storeAndForwardQualityField).performClick();
        RecyclerView list = details.findViewById(R.id.storeAndForwardQualityView);
        View hevcLow = row(list, "HEVC LQ");
        hevcLow.performClick();
        assertEquals("HEVC LQ", text(R.id.storeAndForwardQualityField));
        // One pick sets both the quality and the encoder on the server.
        ServerRule.await(() -> "low".equals(field("U1", "storeAndForwardQuality")));
        assertEquals("h265", field("U1", "storeAndForwardEncoder"));
    }

    /** J25: the graph opens, gains points over time, and closes (also with Back). */
    @Test
    public void bitrateGraphOpensGetsPointsAndCloses() {
        open("U1");
        View graph = details.findViewById(R.id.bitrate_graph_container);
        details.findViewById(R.id.graphBtn).performClick();
        assertTrue(graph.isShown());
        LineChart chart = details.findViewById(R.id.bitrate_graph);
        // Entries are counted before the clock moves, so only new points count.
        int before = chart.getData().getEntryCount();
        // Seven seconds of main looper time must add at least 8 entries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(chart.getData().getEntryCount() >= before + 8);
        assertTrue(text(R.id.bitrate_total_value).contains("14.5"));
        // Back closes the graph instead of finishing the details.
        details.onBackPressed();
        assertFalse(graph.isShown());
        assertFalse(details.isFinishing());
    }

    /** J26: while the unit streams, the preview shows the image behind its preview link (Picasso, https). */
    @Test
    public void previewShowsTheStreamsImage() throws Exception {
        open("U1");
        rule.server.update("U1", "status", "streaming");
        ServerRule.await(() -> details.findViewById(R.id.streaming_container).isShown());

        assertEquals("Channel 1", text(R.id.streaming_channel_value));
        Point display = new Point();
        details.getWindowManager().getDefaultDisplay().getSize(display);
        // The display must not be square, so the size check below passes only for a frame resized
        // to it.
        assertTrue(display.x != display.y);
        ServerRule.await(() -> {
            // Each poll advances the looper so the image load can deliver its bitmap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ImageView image = details.findViewById(R.id.preview_image_view);
            // the logo is square; a preview frame is resized to the display, width to width
            return image != null && image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == display.x
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == display.y;
        });
    }

    /** J27: the settings button opens the about screen with type, serial, version and uptime. */
    @Test
    public void aboutScreenShowsTheUnit() {
        open("U1");
        details.findViewById(R.id.settingsBtn).performClick();
        // A null intent takes the last activity the details started.
        Activity about = next(UnitAboutActivity.class, null).get();
        assertEquals("800-0001", ((TextView) about.findViewById(R.id.unit_about_serial_number_value)).getText().toString());
        assertEquals("8.1.2", ((TextView) about.findViewById(R.id.unit_about_version_value)).getText().toString());
        assertFalse(((TextView) about.findViewById(R.id.unit_about_type_value)).getText().toString().isEmpty());
        assertTrue(((TextView) about.findViewById(R.id.unit_about_uptime_value)).getText().toString().startsWith("1:"));
    }

    /** J28: metadata loads and an edit is saved on the server; cancel keeps it; no support says so. */
    @Test
    public void metadataLoadedEditedSavedOrCancelled() throws Exception {
        open("U1");
        details.findViewById(R.id.metadataBtn).performClick();
        // next pauses the details before it builds the metadata screen.
        ActivityController<?> screen = next(UnitMetadataActivity.class, null);
        Activity metadata = screen.get();
        TextView crew = metadata.findViewById(R.id.unit_metadata_crewname_value);
        ServerRule.await(() -> "North crew".equals(crew.getText().toString()));
        crew.setText("Day crew");
        metadata.findViewById(R.id.unit_metadata_save_button).performClick();
        ServerRule.await(metadata::isFinishing);
        // No request intent is passed, so no result is handed back and the details are only
        // resumed.
        back(screen, null);
        assertEquals("Day crew", rule.server.unit("U1").getJSONObject("metadata").getString("crewName"));

        details.findViewById(R.id.metadataBtn).performClick();
        Activity again = next(UnitMetadataActivity.class, null).get();
        TextView crew2 = again.findViewById(R.id.unit_metadata_crewname_value);
        ServerRule.await(() -> "Day crew".equals(crew2.getText().toString()));
        crew2.setText("Night crew");
        again.findViewById(R.id.unit_metadata_cancel_button).performClick();
        // Cancel finishes the screen at once and sends nothing, so the server keeps the earlier
        // edit.
        assertTrue(again.isFinishing());
        assertEquals("Day crew", rule.server.unit("U1").getJSONObject("metadata").getString("crewName"));

        // The U1 screen is destroyed before open builds the details for U3.
        controller.pause().stop().destroy();
        open("U3");
        details.findViewById(R.id.metadataBtn).performClick();
        // Runs posted work so the unsupported dialog is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog unsupported = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(details.getString(R.string.unit_metadata_unsupported_version), shadowOf(unsupported).getMessage());
        // A later status push must not close that dialog, which is checked after one second of
        // looper time.
        rule.server.update("U3", "status", "idle");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(unsupported.isShowing());
    }

    /** J29: the settings menu opens the audio/video, network and advanced screens; Apply is not implemented. */
    @Test
    public void settingsScreensShowTheirControls() {
        open("U1");
        // The settings menu is built directly from an intent made from the details.
        AppCompatActivity menu = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(details, SettingsActivity.class)).setup().get();
        // Each row holds the menu item to press, a control that must be enabled on the opened
        // screen, and the button whose press must show the toast.
        int[][] screens = {{R.id.settings_audio_video, R.id.settings_av_audio_bitrate_spinner, R.id.settings_advanced_apply},
                {R.id.settings_network, R.id.settings_network_lcb_spinner, R.id.settings_network_apply},
                {R.id.settings_advanced, R.id.settings_advanced_filename_prefix, R.id.settings_advanced_apply}};
        Class<?>[] types = {SettingsAudioVideoActivity.class, SettingsNetworkActivity.class, SettingsAdvancedActivity.class};
        for (int i = 0; i < 3; i++) {
            menu.findViewById(screens[i][0]).performClick();
            Intent intent = shadowOf(menu).getNextStartedActivity();
            assertEquals(types[i].getName(), intent.getComponent().getClassName());
            // The cast is unchecked because the class array is typed Class<?>.
            @SuppressWarnings("unchecked")
            AppCompatActivity screen = Robolectric.buildActivity((Class<AppCompatActivity>) types[i], intent).setup().get();
            assertTrue(screen.findViewById(screens[i][1]).isEnabled());
            screen.findViewById(screens[i][2]).performClick();
            // Each apply button shows a toast with this text.
            assertTrue(ShadowToast.getTextOfLatestToast().contains("not yet implemented"));
        }
    }

    /** Logs in as alice (group G1) and opens the details of the unit, as a tap on the unit list does. */
    private void open(String unitId) {
        Context context = RuntimeEnvironment.getApplication();
        // Group G1 is stored before any login or details request.
        QueryPreferences.setGroupId(context, "G1");
        ResourcesManager manager = ResourcesManager.getInstance();
        // Logs in only while the shared manager has no user, so later calls in a test reuse the
        // session.
        if (manager.getUser() == null) {
            // A successful unit list response marks the end of the login.
            boolean[] listed = {false};
            EventAdapter observer = new EventAdapter() {
                @Override
                public void onUnitListDataChanged(CustomResponse response) {
                    listed[0] = response.isSuccess();
                }
            };
            manager.registerObserver(observer);
            manager.loginWithCredentials("alice", "alice-pass");
            ServerRule.await(() -> listed[0]);
            manager.unregisterObserver(observer);
        }
        // newIntent takes no unit id, so the unit to show is stored in preferences before the
        // activity is built.
        QueryPreferences.setUnitId(context, unitId);
        controller = Robolectric.buildActivity(UnitDetailsActivity.class, UnitDetailsActivity.newIntent(context)).setup();
        details = controller.get();
        // The screen counts as ready once the progress layout is gone and the battery view shows a
        // level above zero.
        ServerRule.await(() -> !details.findViewById(R.id.unitDetailsProgressBarLayout).isShown()
                && (int) field(details.findViewById(R.id.batteryView), "mLevel") > 0);
    }

    /** Opens the screen the details started (intent null: the last one started), pausing the details as Android does. */
    private <T extends Activity> ActivityController<T> next(Class<T> type, Intent intent) {
        if (intent == null) intent = shadowOf(details).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Paused first, as Android pauses the details when a new screen comes to the front.
        controller.pause();
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Leaves that screen for the details again, handing back its result for the request (if any). */
    private void back(ActivityController<?> screen, Intent request) {
        screen.pause();
        // Only the result code goes back; the result data is null.
        if (request != null) shadowOf(details).receiveResult(request, shadowOf(screen.get()).getResultCode(), null);
        // Resuming runs the details' resume step, as on a return from another screen.
        controller.resume();
    }

    private static View row(RecyclerView list, String label) {
        // A RecyclerView creates its rows only during layout, so it is measured and laid out at
        // 1000 by 2000 pixels first; rows outside that area are not found.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Returns the top-level row rather than the TextView inside it, so a click lands on
            // the row.
            if (find(child, label)) return child;
        }
        throw new AssertionError("no row " + label);
    }

    private static boolean find(View view, String label) {
        // Only an exact match of the whole text counts.
        if (view instanceof TextView) return label.equals(((TextView) view).getText().toString());
        if (!(view instanceof android.view.ViewGroup)) return false;
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        // Searches depth-first and stops at the first match.
        for (int i = 0; i < group.getChildCount(); i++) if (find(group.getChildAt(i), label)) return true;
        return false;
    }

    private String text(int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    private String status(String unitId) {
        return field(unitId, "status");
    }

    /**
     * This overload is chosen over field(Object, String) whenever the first argument is a String,
     * so a unit id always reads server data.
     */
    private String field(String unitId, String key) {
        try {
            // opt returns null for a missing key, which String.valueOf turns into the text "null".
            return String.valueOf(rule.server.unit(unitId).opt(key));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a field declared in a
            // superclass ends in an AssertionError.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
