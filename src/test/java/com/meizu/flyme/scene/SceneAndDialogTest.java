/*
 * Robolectric tests of the scene client and of UniAlertDialog. The scene tests publish a
 * FakeSceneService through ShadowServiceManager under SceneClient.SERVER_NAME, register receivers
 * that record the scene ids handed to them, and check routing by scene id, registration again
 * after the service dies, telling the service when a scene loses its last receiver, and a receiver
 * that removes itself while being notified. The dialog tests build an activity and check the
 * alert's message, the hidden negative button, the value passed to the OK listener, and that an
 * empty message shows no dialog.
 */
package com.meizu.flyme.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.meizu.flyme.scene.stub.FakeSceneService;
import com.netease.hyxd.vivo.R;
import com.netease.ntunisdk.UniAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SceneAndDialogTest {
    // SceneClient is a process-wide singleton: it keeps the service it found first, so the tests
    // share one service until one of them makes it die.
    private static FakeSceneService service;

    @Before
    public void setUp() {
        // The static field outlives each test in this class, so the service is created once and
        // replaced only when receiverIsRegisteredAgainAfterServiceDies kills it.
        if (service == null) {
            startService();
        }
    }

    private static void startService() {
        service = new FakeSceneService();
        // Registering under the client's own server name is how SceneClient finds the fake through
        // the service manager.
        ShadowServiceManager.addBinderService(SceneClient.SERVER_NAME, ISceneService.class, service);
    }

    /**
     * The receiver only appends each scene's id to got, so a test can assert exactly which scenes
     * reached it and in what order.
     */
    private static SceneReceiver receiver(int id, int sceneId, final List<Integer> got) {
        return new SceneReceiver(id, sceneId) {
            @Override
            public void onReceiver(Scene scene) {
                got.add(scene.getSceneId());
            }
        };
    }

    @Test
    public void receiverGetsItsSceneOnly() {
        List<Integer> got = new ArrayList<>();
        SceneClient.getInstance().registerSceneReceiver(receiver(1, 101, got));
        // Scene 102 has no receiver; the final assert shows it did not reach the receiver waiting
        // for 101.
        SceneClient.getInstance().notifyScene(new Scene(102, "other"));
        SceneClient.getInstance().notifyScene(new Scene(101, "mine"));
        assertEquals(Collections.singletonList(101), got);
    }

    @Test
    public void receiverIsRegisteredAgainAfterServiceDies() {
        List<Integer> got = new ArrayList<>();
        SceneClient.getInstance().registerSceneReceiver(receiver(2, 201, got));
        FakeSceneService dead = service;
        // The shared field is then pointed at a fresh service, so this and any later test talk to
        // the new one.
        dead.die();
        startService();
        // Advancing the main looper by 500 ms lets delayed work posted there run, so the receiver
        // is known to the new service before the scene is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        SceneClient.getInstance().notifyScene(new Scene(201, "again"));
        assertEquals(Collections.singletonList(201), got);
    }

    @Test
    public void unregisteringTheLastReceiverOfASceneTellsTheService() {
        SceneReceiver receiver = receiver(3, 301, new ArrayList<Integer>());
        SceneClient.getInstance().registerSceneReceiver(receiver);
        // The service learns of scene 301 when its first receiver registers, and forgets it when
        // that receiver goes.
        assertTrue(service.isSceneRegistered(301));
        SceneClient.getInstance().unregisterSceneReceiver(receiver);
        assertFalse(service.isSceneRegistered(301));
    }

    @Test
    public void receiverUnregisteringOnItsSceneLeavesTheOthersNotified() {
        List<Integer> got = new ArrayList<>();
        SceneClient.getInstance().registerSceneReceiver(new SceneReceiver(4, 401) {
            @Override
            public void onReceiver(Scene scene) {
                // The receiver removes itself during delivery of scene 401; receiver 5, registered
                // for the same scene, must still be notified.
                SceneClient.getInstance().unregisterSceneReceiver(this);
            }
        });
        SceneClient.getInstance().registerSceneReceiver(receiver(5, 401, got));
        SceneClient.getInstance().notifyScene(new Scene(401, "once"));
        assertEquals(Collections.singletonList(401), got);
    }

    @Test
    public void okButtonCallsListenerWithMinusOneAndNoCancelTextHidesNegative() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] which = {0};
        // With false and only an OK text, the negative button is hidden and the click hands the
        // listener -1, the value of DialogInterface.BUTTON_POSITIVE.
        new UniAlertDialog(activity).alert("Restart now?", "OK", (d, w) -> which[0] = w, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Restart now?", ((TextView) dialog.findViewById(R.id.ntunisdk_scanner_alert_message)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.ntunisdk_scanner_alert_btn_negative).getVisibility());
        dialog.findViewById(R.id.ntunisdk_scanner_alert_btn_positive).performClick();
        assertEquals(-1, which[0]);
        // The OK click also dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void emptyMessageShowsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // getLatestDialog returning null shows that no dialog was shown for an empty message.
        new UniAlertDialog(activity).alert("", "OK", (d, w) -> { }, true);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
