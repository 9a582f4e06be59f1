/*
 * Drives ResourcesManager through login, group listing and unit-detail refresh against the server
 * held by ServerRule, and checks what its observer callbacks receive. Before each test, observe
 * stores group id G1 in QueryPreferences, takes the manager singleton and registers an
 * EventAdapter that appends each login, unit-list and unit-details response to its own list. Each
 * test starts a call on the manager, waits with ServerRule.await until the matching list is
 * filled, then asserts on the recorded CustomResponse objects. The websocket test also waits for
 * the server to hold three subscriptions before it refreshes U1 and changes U1's status on the
 * server.
 */
package com.draratix.control.model;

import static org.junit.Assert.assertEquals;

import com.draratix.control.ServerRule;
import com.draratix.control.model.entity.Group;
import com.draratix.control.model.entity.Unit;
import com.draratix.control.model.entity.UnitStatus;
import com.draratix.control.model.manager.QueryPreferences;
import com.draratix.control.model.manager.ResourcesManager;
import com.draratix.control.model.rest.CustomResponse;
import com.draratix.control.model.service.EventAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** The model's chain from login to live unit updates, against the control-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ModelChainTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final List<CustomResponse> logins = new ArrayList<>(), lists = new ArrayList<>(), details = new ArrayList<>();
    private ResourcesManager manager;

    @Before
    public void observe() {
        QueryPreferences.setGroupId(RuntimeEnvironment.getApplication(), "G1");
        manager = ResourcesManager.getInstance();
        // The adapter only records: each callback appends its response to one of the three lists,
        // which the tests then poll and read.
        manager.registerObserver(new EventAdapter() {
            @Override
            public void onLoginResponse(CustomResponse r) {
                logins.add(r);
            }

            @Override
            public void onUnitListDataChanged(CustomResponse r) {
                lists.add(r);
            }

            @Override
            public void onUnitDetailsDataChanged(CustomResponse r) {
                details.add(r);
            }
        });
    }

    @Test
    public void rightPasswordListsTheGroupsUnits() {
        manager.loginWithCredentials("alice", "alice-pass");
        ServerRule.await(() -> !lists.isEmpty());
        Group group = (Group) lists.get(0).getObject();
        TreeSet<String> ids = new TreeSet<>();
        // A TreeSet makes the comparison independent of the order the units arrive in, and its
        // toString gives the bracketed, comma-separated form compared below.
        for (Unit unit : group.getUnitList()) ids.add(unit.getUnitId());
        assertEquals("Newsroom", group.getGroupName());
        assertEquals("[U1, U2, U3, U4]", ids.toString());
    }

    @Test
    public void wrongPasswordGives450WithTheServersMessage() {
        manager.loginWithCredentials("alice", "wrong");
        ServerRule.await(() -> !logins.isEmpty());
        assertEquals(450, logins.get(0).getCode());
        assertEquals("Wrong user name or password", logins.get(0).getObject());
    }

    @Test
    public void aChangeOnTheServerReachesUnitDetailsThroughTheWebsocket() throws Exception {
        manager.loginWithCredentials("alice", "alice-pass");
        // ControlServer.push only sends to destinations already subscribed, so waiting for three
        // subscriptions makes sure the later update has somewhere to go.
        ServerRule.await(() -> rule.server.subscriptions() == 3);
        manager.refreshUnitDetails("U1");
        ServerRule.await(() -> !details.isEmpty());
        // U1 starts idle, so a streaming status seen at the end can only come from the update
        // pushed below.
        assertEquals(UnitStatus.IDLE, manager.getCurrentUnit().getUnitStatus());
        rule.server.update("U1", "status", "streaming");
        // Only the newest details response is checked, because earlier ones still hold IDLE; the
        // instanceof test skips any response whose object is not a Unit.
        ServerRule.await(() -> details.get(details.size() - 1).getObject() instanceof Unit
                && ((Unit) details.get(details.size() - 1).getObject()).getUnitStatus() == UnitStatus.STREAMING);
    }
}
