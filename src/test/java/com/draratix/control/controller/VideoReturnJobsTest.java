/*
 * Tests video return under Robolectric against the ServerRule's server: listing a group's channels
 * from the unit list or the drawer, the empty and failure cases, and playing a channel in the
 * bundled page inside a WebView. logIn logs in through ResourcesManager, waits for a login
 * response through an EventAdapter observer, then builds the unit list. fromUnitList and
 * fromDrawer take the Intent their click started and build VideoReturnActivity from it. pageStream
 * reads the bundled page to learn which query parameter it takes its stream from, so the checks
 * hold whatever that parameter is named.
 */
package com.draratix.control.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.draratix.control.R;
import com.draratix.control.ServerRule;
import com.draratix.control.controller.videoreturn.VideoReturnActivity;
import com.draratix.control.controller.videoreturn.VideoViewActivity;
import com.draratix.control.model.manager.QueryPreferences;
import com.draratix.control.model.manager.ResourcesManager;
import com.draratix.control.model.rest.CustomResponse;
import com.draratix.control.model.service.EventAdapter;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class VideoReturnJobsTest {
    /**
     * Gives each test its own server, whose groups the tests edit and which one test shuts down.
     */
    @Rule
    public final ServerRule rule = new ServerRule();

    /** J35: after a login, the unit list's video return entry lists the group's channels, and the session stays. */
    @Test
    public void unitListOpensTheGroupsChannels() {
        RecyclerView list = fromUnitList().findViewById(R.id.video_return_vr_list);
        // The list must be shown with exactly one row, G1's single channel.
        ServerRule.await(() -> list.isShown() && list.getChildCount() == 1);
        assertEquals("Studio return", ((TextView) list.getChildAt(0).findViewById(R.id.vr_channel_name)).getText());
        // A half-second wait gives a late dialog time to appear before the check that none did,
        // which is how the session is shown to stay.
        long settled = System.currentTimeMillis() + 500;
        ServerRule.await(() -> System.currentTimeMillis() > settled);
        assertNull(((FragmentActivity) list.getContext()).getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    /** J36: a channel opens the bundled page with its first URL, whose stream the page picks, and the TURN settings Remote Config gave the splash; close ends it. */
    @Test
    public void channelPlaysInTheBundledPage() throws Exception {
        // The properties are written to a temporary file; the space, ampersand and equals sign
        // test how each value is encoded into the page URL.
        File config = File.createTempFile("remoteconfig", ".properties");
        Files.write(config.toPath(), ("webrtc_turn_server_url=turn:turn.example:3478\nwebrtc_turn_server_username=vr user\n"
                + "webrtc_turn_server_password=p&ss=1\n").getBytes(StandardCharsets.UTF_8));
        // The property points SplashActivity at the file only while the splash runs; the finally
        // clears it so later tests do not read it.
        System.setProperty("remoteconfig.file", config.getPath());
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.clearProperty("remoteconfig.file");
        }
        // Copies G2's second channel into G1, giving two rows.
        rule.server.group("G1").getJSONArray("videoReturn").put(rule.server.group("G2").getJSONArray("videoReturn").get(1));
        RecyclerView list = fromUnitList().findViewById(R.id.video_return_vr_list);
        ServerRule.await(() -> list.getChildCount() == 2);
        list.getChildAt(0).performClick();
        Activity video = Robolectric.buildActivity(VideoViewActivity.class, next((Activity) list.getContext())).setup().get();
        String url = shadowOf((WebView) video.findViewById(R.id.video_view_webview)).getLastLoadedUrl();
        // The page is loaded with the channel's first URL encoded as wsurl, and the TURN values
        // follow, so "vr user" becomes vr+user and "p&ss=1" becomes p%26ss%3D1.
        assertEquals("file:///android_asset/janus/index.html?wsurl=wss%3A%2F%2Flocalhost%3A8989%2Fjanus%3Fstream%3D1"
                        + "&turnUrl=turn%3Aturn.example%3A3478&turnUser=vr+user&turnPass=p%26ss%3D1", url);
        video.findViewById(R.id.video_view_close_btn).performClick();
        assertTrue(video.isFinishing());
        list.getChildAt(1).performClick();
        ActivityController<VideoViewActivity> screen = Robolectric.buildActivity(VideoViewActivity.class, next((Activity) list.getContext())).setup();
        ShadowWebView page = shadowOf((WebView) screen.get().findViewById(R.id.video_view_webview));
        String otherUrl = page.getLastLoadedUrl();
        // The first channel's URL selects stream 1 and the copied channel's URL selects stream 3.
        assertEquals("1|3", pageStream(url) + "|" + pageStream(otherUrl));
        // home pauses the page and coming back resumes it; finishing any other way than close destroys it
        assertFalse(page.wasOnPauseCalled());
        screen.pause();
        assertTrue(page.wasOnPauseCalled());
        screen.resume();
        assertTrue(page.wasOnResumeCalled());
        assertFalse(page.wasDestroyCalled());
        // Only a destroy, not a pause, destroys the WebView.
        screen.pause().stop().destroy();
        assertTrue(page.wasDestroyCalled());
    }

    /** The stream id the bundled page reads from the channel address it is loaded with. */
    private static String pageStream(String pageUrl) throws Exception {
        // The page is read from the source tree, so the test must run with the module directory as
        // the working directory.
        String page = new String(Files.readAllBytes(Paths.get("src/main/assets/janus/index.html")), StandardCharsets.UTF_8);
        // Captures the name the page's script passes to searchParams.get on wsurl.
        Matcher read = Pattern.compile("new URL\\(wsurl\\)\\.searchParams\\.get\\(\"(\\w+)\"\\)").matcher(page);
        assertTrue(read.find());
        // Decodes twice: wsurl out of the page URL, then the stream parameter out of wsurl, so for
        // the first channel this yields "1".
        return Uri.parse(Uri.parse(pageUrl).getQueryParameter("wsurl")).getQueryParameter(read.group(1));
    }

    /** J35 from the drawer: an empty list shows the empty text, a failed answer its dialog over the empty text. */
    @Test
    public void emptyListAndFailures() throws Exception {
        // An empty channel array must show the empty view.
        rule.server.group("G1").put("videoReturn", new JSONArray());
        FragmentActivity units = logIn(), empty = fromDrawer(units);
        ServerRule.await(() -> empty.findViewById(R.id.video_return_empty_view).isShown());
        // A channel with no URLs is expected to give the failed-list message.
        rule.server.group("G1").put("videoReturn", new JSONArray("[{\"name\": \"no urls\"}]"));
        assertEquals(units.getString(R.string.video_return_failed_to_get_list), failure(fromDrawer(units)));
        // With the server down, the error is the connection message instead.
        rule.server.shutdown();
        assertEquals(units.getString(R.string.internet_connection_error_details), failure(fromDrawer(units)));
    }

    private static String failure(FragmentActivity list) {
        // The dialog fragment is awaited by tag, and the empty view must still show beneath it.
        ServerRule.await(() -> list.getSupportFragmentManager().findFragmentByTag("VideoReturnDialog") != null);
        assertTrue(list.findViewById(R.id.video_return_empty_view).isShown());
        Dialog dialog = ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("VideoReturnDialog")).getDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Logs in as the login form does and shows the unit list once the selected group has arrived. */
    private static FragmentActivity logIn() {
        QueryPreferences.setGroupId(RuntimeEnvironment.getApplication(), "G1");
        // Login responses are collected by an observer, so the wait ends on the first response,
        // whatever its result.
        List<CustomResponse> logins = new ArrayList<>();
        ResourcesManager.getInstance().registerObserver(new EventAdapter() {
            @Override
            public void onLoginResponse(CustomResponse response) {
                logins.add(response);
            }
        });
        ResourcesManager.getInstance().loginWithCredentials("alice", "alice-pass");
        ServerRule.await(() -> !logins.isEmpty());
        FragmentActivity units = Robolectric.buildActivity(UnitListActivity.class).setup().get();
        // The header naming Newsroom shows that the unit list has the selected group.
        ServerRule.await(() -> ((TextView) units.findViewById(R.id.unit_list_group_name)).getText().toString().contains("Newsroom"));
        return units;
    }

    private static FragmentActivity fromUnitList() {
        FragmentActivity units = logIn();
        // The video return button starts VideoReturnActivity, built here from the started Intent.
        units.findViewById(R.id.unit_list_to_video_return_view).performClick();
        return Robolectric.buildActivity(VideoReturnActivity.class, next(units)).setup().get();
    }

    private static FragmentActivity fromDrawer(Activity from) {
        ((NavigationView) from.findViewById(R.id.menu_navigation_view)).getMenu()
                .performIdentifierAction(R.id.menu_navigation_video_return, 0);
        // Each call builds a new VideoReturnActivity, so each server state in emptyListAndFailures
        // is read afresh.
        return Robolectric.buildActivity(VideoReturnActivity.class, next(from)).setup().get();
    }

    private static Intent next(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }
}
