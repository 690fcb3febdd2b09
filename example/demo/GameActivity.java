/*
 * A minimal host Activity. onCreate initialises the SDK with a debug session and a listener that
 * appends one line per login or logout event to heard, which the run prints after the login.
 */
package demo;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.GameSession;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.User;

/**
 * A pretend game's Activity: it starts the SDK once, the way a game does, and hears its account
 * listener.
 */
public class GameActivity extends Activity {
    /** What the SDK told the game, in order. */
    public final List<String> heard = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setDebug(true) makes OperateCore.init set the SDK's log level to debug instead of info.
        OperateCore.getInstance().init(this, new GameSession("demo-game-key").setDebug(true),
                new OperateCore.AccountListener() {
                    @Override
                    public void onLogin(boolean switched, User user) {
                        heard.add("onLogin(switched=" + switched + ", uid=" + user.getUid() + ")");
                    }

                    @Override
                    public void onLogout(boolean onlyCache) {
                        heard.add("onLogout(onlyCache=" + onlyCache + ")");
                    }
                });
    }
}
