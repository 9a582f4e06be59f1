package com.draratix.control.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.draratix.control.R;
import com.draratix.control.ServerRule;
import com.draratix.control.model.manager.QueryPreferences;
import com.draratix.control.model.manager.ResourcesManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs J30-J34: the unit's network interfaces, from unit details, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InterfacesJobsTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    /**
     * Set by openList and returned by clickRow, so next() can take the intent the clicked row
     * started.
     */
    private Activity list;

    /** J30: unit details' button lists U1's interfaces; websocket changes show on the rows. */
    @Test
    public void listShowsInterfacesAndFollowsTheWebsocket() throws Exception {
        RecyclerView rows = openList().findViewById(R.id.interfaces_list_recycler_view);
        // Rows are found by their name text, not by position.
        View modem = row(rows, R.id.ifLanName, "Modem 1");
        assertEquals("LTE", text(modem, R.id.interfaceTechnology));
        // The tooltip shows the modem's number, 2; the Wi-Fi row below has no number to show, so
        // its tooltip is invisible.
        assertEquals("2", text(modem, R.id.interfaceNumberTooltip));
        assertEquals("2,500 kbps", text(modem, R.id.interfaceBitrate));
        assertEquals(View.VISIBLE, modem.findViewById(R.id.interfaceStatus).getVisibility());
        assertEquals(View.INVISIBLE, row(rows, R.id.ifLanName, "Wi-Fi").findViewById(R.id.interfaceNumberTooltip).getVisibility());
        modemLink(false, 0);
        // The await is needed because the websocket change reaches the row asynchronously.
        ServerRule.await(() -> text(row(rows, R.id.ifLanName, "Modem 1"), R.id.interfaceBitrate).isEmpty());
        assertEquals(View.INVISIBLE, row(rows, R.id.ifLanName, "Modem 1").findViewById(R.id.interfaceStatus).getVisibility());
        // Reconnecting at 1800 kbps shows as "1,800 kbps", with grouping in the number.
        modemLink(true, 1800);
        ServerRule.await(() -> text(row(rows, R.id.ifLanName, "Modem 1"), R.id.interfaceBitrate).equals("1,800 kbps"));
        assertEquals(View.VISIBLE, row(rows, R.id.ifLanName, "Modem 1").findViewById(R.id.interfaceStatus).getVisibility());
    }

    /** J31: static addresses and PoE are applied and kept; a later unsaved edit asks before leaving. */
    @Test
    public void lanAppliesStaticConfigAndAsksBeforeDiscarding() {
        FragmentActivity lan = openLan();
        // Touching the DHCP switch turns on static configuration, which the later IP edit relies
        // on; PoE is then turned on.
        touch(lan, R.id.ifLanDhcpSwitchOn);
        touch(lan, R.id.ifLanPoeSwitchOn);
        // With PoE on, the port's own switch is no longer enabled.
        assertFalse(lan.findViewById(R.id.ifLanSwitchOn).isEnabled());
        setText(lan, R.id.ifLanIpEdit, "192.168.1.50");
        lan.findViewById(R.id.ifLanApplyBtn).performClick();
        ServerRule.await(() -> itf("lan", "eth0").optString("localAddress").equals("192.168.1.50"));
        assertTrue(itf("lan", "eth0").optBoolean("staticConfiguration"));
        assertTrue(itf("lan", "eth0").optBoolean("powerOverEthernet"));
        // The progress layout must be hidden again before the next edit, or the edit would not
        // count as a new unsaved change.
        ServerRule.await(() -> lan.findViewById(R.id.ifLanProgressBarLayout).getVisibility() != View.VISIBLE);

        setText(lan, R.id.ifLanIpEdit, "192.168.1.51");
        lan.onBackPressed();
        ServerRule.await(() -> dialogText(lan) != null);
        assertEquals(lan.getString(R.string.if_lan_discard_details), dialogText(lan));
        assertFalse(lan.isFinishing());
    }

    /** J31: the LAN screen's address check marks each bad static address and sends nothing. */
    @Test
    public void lanAddressCheck() {
        FragmentActivity lan = openLan();
        touch(lan, R.id.ifLanDhcpSwitchOn);
        TextView ip = lan.findViewById(R.id.ifLanIpEdit), dns2 = lan.findViewById(R.id.ifLanDns2Edit);
        // Bad addresses: empty, three parts, trailing dot, empty part, part over 255, negative
        // part and letters; each must set the IP field's error.
        for (String bad : new String[]{"", "10.0.0", "10.0.0.1.", "10..0.1", "256.0.0.1", "-1.0.0.1", "a.b.c.d"}) {
            ip.setText(bad);
            lan.findViewById(R.id.ifLanApplyBtn).performClick();
            // The address itself is the assertion message, so a failure names the case.
            assertEquals(bad, lan.getString(R.string.if_lan_invalid_ip), String.valueOf(ip.getError()));
        }
        dns2.setText("8.8.8.300");
        ip.setText("0.0.0.0");
        lan.findViewById(R.id.ifLanApplyBtn).performClick();
        assertNull(ip.getError());
        assertEquals(lan.getString(R.string.if_lan_invalid_dns), String.valueOf(dns2.getError()));
        assertEquals("192.168.1.21", itf("lan", "eth0").optString("localAddress"));
    }

    /** J32: the modem's APNs show; fields and a limit picked on the bandwidth screen are applied and kept. */
    @Test
    public void modemAppliesFieldsAndPickedLimit() {
        ActivityController<InterfaceModemDetailsActivity> c = next(clickRow(R.id.ifLanName, "Modem 1"), InterfaceModemDetailsActivity.class);
        Activity modem = c.get();
        // The dial number appearing shows the modem's details have loaded.
        ServerRule.await(() -> "*99#".equals(text(modem, R.id.ifModemDialEdit)));
        assertEquals("No limit", text(modem, R.id.ifModemLimit));
        // The seed has one APN, so the second field is empty.
        assertEquals("internet|", text(modem, R.id.ifModemApn1Edit) + "|" + text(modem, R.id.ifModemApn2Edit));
        setText(modem, R.id.ifModemDialEdit, "*99***2#");
        setText(modem, R.id.ifModemUserEdit, "field");
        setText(modem, R.id.ifModemPassEdit, "secret");
        setText(modem, R.id.ifModemApn2Edit, "live.apn");

        modem.findViewById(R.id.ifModemLimit).performClick();
        // peek leaves the intent queued, so next() can still take it; its copy is kept to return
        // the result later.
        Intent pick = shadowOf(modem).peekNextStartedActivityForResult().intent;
        Activity bw = next(modem, UnitBandwidthLimitActivity.class).get();
        RecyclerView limits = bw.findViewById(R.id.unit_bandwidth_limit_recycler_view);
        // Picking a limit finishes the bandwidth screen with a result.
        row(limits, R.id.bandwidth_limit, "2 Mbps").performClick();
        assertTrue(bw.isFinishing());
        // Stopping, delivering the result and restarting repeats how a result reaches an activity
        // that returns to the front.
        c.pause().stop();
        shadowOf(modem).receiveResult(pick, shadowOf(bw).getResultCode(), shadowOf(bw).getResultIntent());
        c.start().resume();
        assertEquals("2 Mbps", text(modem, R.id.ifModemLimit));

        modem.findViewById(R.id.ifModemApplyButton).performClick();
        // The picked 2 Mbps is stored as 2000 kbps.
        ServerRule.await(() -> itf("modem", "modem1").optInt("hardBandwidthLimitInKbps") == 2000);
        JSONObject kept = itf("modem", "modem1");
        // The dial number, user, password and both APNs must all be kept, joined in one string so
        // a single assertion covers them.
        assertEquals("*99***2#|field|secret|internet|live.apn", kept.optString("numberToDial") + "|" + kept.optString("username")
                + "|" + kept.optString("password") + "|" + kept.optJSONArray("apns").optString(0) + "|" + kept.optJSONArray("apns").optString(1));
    }

    /** J32: leaving the bandwidth screen with no pick (cancelled, no data) keeps the limit shown. */
    @Test
    public void modemKeepsLimitWhenPickIsCancelled() {
        ActivityController<InterfaceModemDetailsActivity> c = next(clickRow(R.id.ifLanName, "Modem 1"), InterfaceModemDetailsActivity.class);
        Activity modem = c.get();
        ServerRule.await(() -> "*99#".equals(text(modem, R.id.ifModemDialEdit)));
        modem.findViewById(R.id.ifModemLimit).performClick();
        Intent pick = shadowOf(modem).peekNextStartedActivityForResult().intent;
        c.pause().stop();
        // A cancelled pick with null data must leave "No limit" in place.
        shadowOf(modem).receiveResult(pick, Activity.RESULT_CANCELED, null);
        c.start().resume();
        assertEquals("No limit", text(modem, R.id.ifModemLimit));
    }

    /** J33: Wi-Fi status and networks; turning it off empties the list, on brings it back; refresh. */
    @Test
    public void wifiListTogglesAndRefreshes() {
        Activity wifi = next(clickRow(R.id.ifLanName, "Wi-Fi"), InterfaceWifiListActivity.class).get();
        RecyclerView nets = wifi.findViewById(R.id.wifi_interface_list_recycler_view);
        // Three child rows means the networks have loaded.
        ServerRule.await(() -> nets.getChildCount() == 3);
        assertEquals("Connected", text(row(nets, R.id.wifi_interface_ssid, "Office"), R.id.wifi_interface_connectivity));
        View toggle = wifi.findViewById(R.id.interface_wifi_enable_port);
        // The enable toggle shows the port's state through selection.
        assertTrue(toggle.isSelected());

        touch(wifi, R.id.interface_wifi_enable_port);
        // The toggle is disabled while the change is pending, so waiting for it to be enabled and
        // deselected waits for the reply.
        ServerRule.await(() -> toggle.isEnabled() && !toggle.isSelected());
        assertFalse(itf("wifi", "wlan0").optBoolean("enabled"));
        assertEquals(0, nets.getChildCount());
        // With Wi-Fi off the spinner is gone as well as the list.
        assertEquals(View.GONE, wifi.findViewById(R.id.interface_wifi_refresh_progressbar).getVisibility());

        touch(wifi, R.id.interface_wifi_enable_port);
        ServerRule.await(() -> nets.getChildCount() == 3 && toggle.isSelected());
        assertTrue(itf("wifi", "wlan0").optBoolean("enabled"));

        View refresh = wifi.findViewById(R.id.wifi_interface_refresh);
        assertTrue(refresh.isEnabled());
        refresh.performClick();
        // Refresh is done once the button is enabled again and the three networks are back.
        ServerRule.await(() -> refresh.isEnabled() && nets.getChildCount() == 3);
    }

    /** J33: when the unit refuses a status change, the error shows, the spinner stops and the switch takes another tap. */
    @Test
    public void wifiSwitchStaysUsableAfterFailedChange() throws Exception {
        FragmentActivity wifi = next(clickRow(R.id.ifLanName, "Wi-Fi"), InterfaceWifiListActivity.class).get();
        RecyclerView nets = wifi.findViewById(R.id.wifi_interface_list_recycler_view);
        ServerRule.await(() -> nets.getChildCount() == 3);
        View toggle = wifi.findViewById(R.id.interface_wifi_enable_port);
        JSONObject wlan0 = (JSONObject) rule.server.unit("U1").getJSONObject("interfaces").getJSONObject("wifi").remove("wlan0");

        touch(wifi, R.id.interface_wifi_enable_port);
        ServerRule.await(() -> dialogText(wifi) != null);
        assertEquals(wifi.getString(R.string.internet_connection_error_details), dialogText(wifi));
        // After the failure the switch is enabled again and still shows Wi-Fi on.
        assertTrue(toggle.isEnabled() && toggle.isSelected());
        assertEquals(View.GONE, wifi.findViewById(R.id.interface_wifi_refresh_progressbar).getVisibility());

        // With wlan0 restored, the same switch turns Wi-Fi off.
        rule.server.unit("U1").getJSONObject("interfaces").getJSONObject("wifi").put("wlan0", wlan0);
        touch(wifi, R.id.interface_wifi_enable_port);
        ServerRule.await(() -> toggle.isEnabled() && !toggle.isSelected());
        assertFalse(itf("wifi", "wlan0").optBoolean("enabled"));
    }

    /** J34: joining a network: a wrong password says so, the right one connects and closes. */
    @Test
    public void wifiNetworkWrongThenRightPassword() {
        Activity wifi = next(clickRow(R.id.ifLanName, "Wi-Fi"), InterfaceWifiListActivity.class).get();
        RecyclerView nets = wifi.findViewById(R.id.wifi_interface_list_recycler_view);
        ServerRule.await(() -> nets.getChildCount() == 3);
        row(nets, R.id.wifi_interface_ssid, "Press Room").performClick();
        FragmentActivity details = next(wifi, InterfaceWifiDetailsActivity.class).get();
        // An unknown network shows the password field and cannot be forgotten.
        assertEquals(View.VISIBLE, details.findViewById(R.id.wifi_interface_password).getVisibility());
        assertFalse(details.findViewById(R.id.wifi_interface_forget_button).isEnabled());

        setText(details, R.id.wifi_interface_password, "guess");
        details.findViewById(R.id.wifi_interface_save_button).performClick();
        ServerRule.await(() -> dialogText(details) != null);
        // The wrong password gives its own message rather than a general failure.
        assertEquals(details.getString(R.string.wifi_changing_network_failed_password), dialogText(details));

        setText(details, R.id.wifi_interface_password, "press-wifi");
        details.findViewById(R.id.wifi_interface_save_button).performClick();
        ServerRule.await(details::isFinishing);
        // The right password connects and the unit records Press Room as connected.
        assertEquals("Press Room", itf("wifi", "wlan0").optString("connected"));
    }

    /** J34: a network the unit knows can be forgotten; the screen closes. */
    @Test
    public void wifiForgetsKnownNetwork() throws Exception {
        JSONObject press = itf("wifi", "wlan0").getJSONArray("networks").getJSONObject(1).put("known", true);
        Activity wifi = next(clickRow(R.id.ifLanName, "Wi-Fi"), InterfaceWifiListActivity.class).get();
        RecyclerView nets = wifi.findViewById(R.id.wifi_interface_list_recycler_view);
        ServerRule.await(() -> nets.getChildCount() == 3);
        row(nets, R.id.wifi_interface_ssid, "Press Room").performClick();
        Activity details = next(wifi, InterfaceWifiDetailsActivity.class).get();
        View forget = details.findViewById(R.id.wifi_interface_forget_button);
        assertTrue(forget.isEnabled());
        forget.performClick();
        ServerRule.await(details::isFinishing);
        assertFalse(press.optBoolean("known"));
    }

    private Activity openList() {
        Context ctx = RuntimeEnvironment.getApplication();
        QueryPreferences.setGroupId(ctx, "G1");
        ResourcesManager rm = ResourcesManager.getInstance();
        // The login goes straight through the manager, not the login screen.
        rm.loginWithCredentials("alice", "alice-pass");
        ServerRule.await(() -> rule.server.subscriptions() > 0);
        // The unit id must be stored before the details activity is built, since that screen loads
        // the current unit.
        QueryPreferences.setUnitId(ctx, "U1");
        Activity details = Robolectric.buildActivity(UnitDetailsActivity.class).setup().get();
        // The interfaces button is clicked only once the unit's details have been updated.
        ServerRule.await(() -> rm.getCurrentUnit() != null && rm.getCurrentUnit().isDetailsUpdated());
        details.findViewById(R.id.interfacesBtn).performClick();
        list = next(details, InterfacesListActivity.class).get();
        RecyclerView rows = list.findViewById(R.id.interfaces_list_recycler_view);
        // Three rows: modem, Ethernet and Wi-Fi, as the tests use them.
        ServerRule.await(() -> rows.getChildCount() == 3);
        return list;
    }

    private Activity clickRow(int id, String name) {
        // Each call logs in and opens a fresh list before clicking the row.
        row(openList().findViewById(R.id.interfaces_list_recycler_view), id, name).performClick();
        return list;
    }

    private FragmentActivity openLan() {
        FragmentActivity lan = next(clickRow(R.id.ifLanName, "Ethernet"), InterfaceLanDetailsActivity.class).get();
        // The hidden progress layout and the shown MAC address confirm the Ethernet details have
        // loaded.
        ServerRule.await(() -> lan.findViewById(R.id.ifLanProgressBarLayout).getVisibility() == View.GONE);
        assertEquals("00:11:22:33:44:01", text(lan, R.id.ifLanMacDisplay));
        return lan;
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checking the class first gives a clear failure when a click started the wrong screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private void modemLink(boolean connected, int uplinkKbps) throws JSONException {
        JSONArray links = rule.server.unit("U1").getJSONArray("links");
        // links index 2 is the entry this test changes for Modem 1; update pushes the whole array
        // for U1.
        links.getJSONObject(2).put("connected", connected).put("uplinkKbps", uplinkKbps);
        rule.server.update("U1", "links", links);
    }

    private JSONObject itf(String type, String port) {
        try {
            // JSONException becomes an AssertionError so itf can be called from await lambdas.
            return rule.server.unit("U1").getJSONObject("interfaces").getJSONObject(type).getJSONObject(port);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static String dialogText(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The first CustomDialog fragment found gives its "details" argument; null means no
            // dialog is showing yet.
            if (f instanceof CustomDialog) return f.getArguments().getString("details");
        }
        return null;
    }

    private static void touch(Activity activity, int id) {
        // A single ACTION_DOWN at the origin is all this sends; the state changes the tests assert
        // show the switches act on it.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static View row(RecyclerView rows, int id, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (name.equals(text(rows.getChildAt(i), id))) return rows.getChildAt(i);
        }
        // A missing row fails the test with its name.
        throw new AssertionError("no row " + name);
    }

    private static String text(Object parent, int id) {
        // parent may be an Activity or a View; any other type fails the cast.
        View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }
}
