package com.zenvevia.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.mivonor.CZManager;
import com.mivonor.Listener.CZListener;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * Starts the stand-in server and UnityPlayerActivity as the Android host would, answers the
 * phone-state prompt as a user would, and records what the SDK reports to the game's listener.
 */
public final class GameHarness {
    public final StubServer server;
    public final ActivityController<UnityPlayerActivity> controller;
    public final UnityPlayerActivity activity;
    /** The game listener's calls, as "onInit 0", "onLogin 1", ... */
    public final List<String> calls = new ArrayList<>();
    /** The data of each call that carries some, in order. */
    public final List<Object> data = new ArrayList<>();

    public GameHarness(String... serverSettings) throws Exception {
        ShadowLog.clear();
        server = StubServer.start(new File("stubs/server/settings.properties"), serverSettings);
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        Field field = CZManager.class.getDeclaredField("mListener");
        field.setAccessible(true);
        CZListener game = (CZListener) field.get(null);
        field.set(null, Proxy.newProxyInstance(CZListener.class.getClassLoader(), new Class<?>[]{CZListener.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + " " + args[0]);
                    if (args.length > 1) {
                        data.add(args[1]);
                    }
                    return method.invoke(game, args);
                }));
        clickLatestAlert(DialogInterface.BUTTON_POSITIVE);
        await(() -> calls.contains("onInit 0"));
    }

    /** Runs the main looper until the condition holds; the SDK answers from its own threads. */
    public void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; game heard " + calls + "; sent " + unityMessages());
            }
            Thread.sleep(20);
        }
    }

    public void clickLatestAlert(int which) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the SDK sent to the game through UnitySendMessage. */
    public List<String> unityMessages() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith("UnitySendMessage ")) {
                sent.add(item.msg.substring("UnitySendMessage ".length()));
            }
        }
        return sent;
    }

    public void close() {
        CZManager.destroy();
        UnityPlayerActivity.isLogout = false;
        server.stop();
    }
}
