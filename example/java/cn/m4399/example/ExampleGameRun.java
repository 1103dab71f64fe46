package cn.m4399.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import cn.m4399.operate.api.ApiUrls;
import cn.m4399.stub.server.StubServer;
import cn.m4399.stub.server.UserApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the example game under Robolectric against the stand-in server: the device's part.
 * The platform knows the game and one player, who signed in on an earlier run of the game.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

    @Test
    public void run() throws Exception {
        StubServer server = new StubServer();
        try {
            server.config.addGame(GameActivity.GAME_KEY, "示例游戏");
            UserApi.Account player = server.users.addUser("example_player", "example-password");
            ApiUrls.setBaseUrl(server.baseUrl());

            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            // The login the SDK kept from the earlier run.
            app.getSharedPreferences("m4399_ope_session", Context.MODE_PRIVATE).edit()
                    .putString("state", server.users.issueState(player))
                    .putString("UID", player.uid).commit();

            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            long end = System.currentTimeMillis() + 20000;
            while (game.getShownText().length() == 0 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
            if (game.getShownText().length() == 0) {
                throw new AssertionError("the example game got no init result");
            }
        } finally {
            server.stop();
        }
    }
}
