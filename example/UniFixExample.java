package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.meizu.flyme.scene.ISceneService;
import com.meizu.flyme.scene.Scene;
import com.meizu.flyme.scene.SceneClient;
import com.meizu.flyme.scene.SceneReceiver;
import com.meizu.flyme.scene.stub.FakeSceneService;
import com.netease.hyxd.vivo.R;
import com.netease.ntunisdk.SdkUniFix;
import com.netease.ntunisdk.UniAlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;
import testsupport.UniFixFixture;

/**
 * The host's part, run with `mvn -q test -Pexample`: the stub update server on 127.0.0.1:18923
 * (src/test/assets/unifix_debug_info) with an old and a new APK, the old one installed as this
 * package, a game activity, and the channel driven through init, extendFunc, sdkOnResume and exit.
 * Robolectric is the Android host; this is not a test of the project.
 */
@RunWith(RobolectricTestRunner.class)
public class UniFixExample {

    @Test
    public void run() throws Exception {
        UniFixFixture fixture = UniFixFixture.start(new JSONObject());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> callbacks = new CopyOnWriteArrayList<>();

        SdkUniFix sdk = new SdkUniFix(game);
        sdk.setExtendFuncCallback(json -> {
            callbacks.add(json);
            System.out.println("extendFuncCall <- " + json);
        });
        sdk.setConfig(new JSONObject().put("JF_GAMEID", "demo"));
        sdk.init(code -> System.out.println("finishInit <- " + code));
        waitFor(() -> callbacks.stream().anyMatch(c -> c.contains("unifixPatchEvent")), 60000);

        sdk.extendFunc("{\"channel\":\"channel_unifix\",\"methodId\":\"unifixVersionInfo\"}");
        sdk.extendFunc("{\"channel\":\"channel_unifix\",\"methodId\":\"unifixSetProp\",\"unifix_key\":\"is_unifix_default_update\",\"unifix_val\":0}");
        sdk.extendFunc("{\"channel\":\"channel_unifix\",\"methodId\":\"unifixGetProp\",\"unifix_key\":\"is_unifix_default_update\"}");
        sdk.extendFunc("{\"channel\":\"channel_unifix\",\"methodId\":\"unifixCustomUpdate\"}");
        sdk.sdkOnResume();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("server received:");
        for (StubServer.Request request : fixture.server.requests()) {
            System.out.println("  " + request.path + " unifix_status=" + request.body.opt("unifix_status"));
        }
        File unifixDir = new File(game.getFilesDir(), "unifix");
        System.out.println("files in " + unifixDir + ":");
        Files.walk(unifixDir.toPath()).filter(Files::isRegularFile)
                .forEach(p -> System.out.println("  " + unifixDir.toPath().relativize(p) + " (" + p.toFile().length() + " bytes)"));
        Intent next = shadowOf(game).peekNextStartedActivity();
        System.out.println("activity started: " + (next == null ? "none" : next));
        sdk.exit();
        System.out.println("exit: worker stopped");
        fixture.stop();

        // The message dialog.
        new UniAlertDialog(game).alert("Restart to finish the update?", "OK", "Cancel",
                (dialog, which) -> System.out.println("UniAlertDialog OK <- " + which),
                (dialog, which) -> System.out.println("UniAlertDialog Cancel <- " + which), false);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("UniAlertDialog shows: " + ((TextView) dialog.findViewById(R.id.ntunisdk_scanner_alert_message)).getText());
        dialog.findViewById(R.id.ntunisdk_scanner_alert_btn_positive).performClick();

        // The scene client against the scene-service stand-in.
        ShadowServiceManager.addBinderService(SceneClient.SERVER_NAME, ISceneService.class, new FakeSceneService());
        SceneClient.getInstance().registerSceneReceiver(new SceneReceiver(1, 101) {
            @Override
            public void onReceiver(Scene scene) {
                System.out.println("SceneReceiver <- scene " + scene.getSceneId());
            }
        });
        SceneClient.getInstance().notifyScene(new Scene(101, "battle"));
        SceneClient.getInstance().notifyScene(new Scene(102, "lobby"));
    }

    private static void waitFor(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
