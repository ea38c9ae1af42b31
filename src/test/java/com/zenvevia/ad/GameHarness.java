package com.zenvevia.ad;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.mivonor.CZManager;
import com.mivonor.Listener.CZListener;
import com.mivonor.common.ResponseCallback;
import com.mivonor.dialog.LoginDialog;
import com.mivonor.utils.ApiRequests;
import com.mivonor.utils.SdkConfig;
import com.mivonor.utils.SdkManager;
import com.android.vending.billing.PlayStoreStandIn;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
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

    /**
     * The server must be listening before setup() takes the activity through create, start and
     * resume. The log is cleared first so that unityMessages() holds only this run's messages.
     */
    public GameHarness(String... serverSettings) throws Exception {
        ShadowLog.clear();
        server = StubServer.start(new File("stubs/server/settings.properties"), serverSettings);
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        // The SDK's static listener is swapped after setup() for a proxy. The proxy records each
        // call, e.g. onLogin with 1 as "onLogin 1", puts any second argument in data, then
        // forwards the call so the game still hears it. Anything reported during setup() itself
        // goes unrecorded.
        CZListener game = (CZListener) field(CZManager.class, "mListener");
        setField(CZManager.class, "mListener", Proxy.newProxyInstance(CZListener.class.getClassLoader(),
                new Class<?>[]{CZListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + " " + args[0]);
                    if (args.length > 1) {
                        data.add(args[1]);
                    }
                    return method.invoke(game, args);
                }));
        // A constructor that throws hands no object to the test's close(), so the server and the
        // static state are released here before rethrowing.
        try {
            // This accepts the phone-state prompt. The permission screen it starts is then taken
            // off the queue, so a later peek for a started activity finds only the purchase
            // screen.
            clickLatestAlert(DialogInterface.BUTTON_POSITIVE);
            // the system's permission screen, left unanswered
            shadowOf(activity).getNextStartedActivityForResult();
            // init, the relate key and the notice are answered in any order; the login UI reads all three
            await(() -> calls.contains("onInit 0") && SdkConfig.getGooglePayKey() != null
                    && prefs().contains("notice_show_type"));
        } catch (Throwable t) {
            close();
            throw t;
        }
    }

    /**
     * The SDK's account file; uid, access_token, open_activity and notice_show_type are read from
     * it.
     */
    public SharedPreferences prefs() {
        return activity.getSharedPreferences("user_info", Context.MODE_PRIVATE);
    }

    /**
     * The most recently created dialog, whether or not it is showing.
     */
    public Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits until the latest dialog is a showing one of that type. */
    public <D extends Dialog> D awaitDialog(Class<D> type) throws InterruptedException {
        await(() -> type.isInstance(dialog()) && dialog().isShowing());
        return type.cast(dialog());
    }

    /**
     * The main looper is idled so that work posted by the click has run before the caller looks.
     */
    public void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This only sets the text and does not idle the looper.
     */
    public void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** The login dialog: the one showing, else the one the game's login() opens. */
    public LoginDialog openLogin() throws InterruptedException {
        // login() is called only when no login dialog is showing, so a second one is never stacked
        // on it.
        if (!(dialog() instanceof LoginDialog && dialog().isShowing())) {
            activity.login();
        }
        return awaitDialog(LoginDialog.class);
    }

    /** Logs in through the login dialog. */
    public void login(String account, String password) throws InterruptedException {
        LoginDialog dialog = openLogin();
        type(dialog, R.id.et_user_name, account);
        type(dialog, R.id.et_user_password, password);
        // Any new onLogin call ends the wait, "onLogin 1" as well as "onLogin 0".
        int before = calls.size();
        click(dialog, R.id.btn_login);
        await(() -> calls.size() > before && calls.get(calls.size() - 1).startsWith("onLogin"));
    }

    /** The private field of an SDK object (the class's static one when target is a class). */
    public static Object field(Object target, String name) {
        // A Class target means a static field, read with a null receiver. Only fields declared on
        // that exact class are found, not inherited ones. Reflection failures become an
        // AssertionError so the test fails at this point.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Static fields only: the value is set with a null receiver.
     */
    public static void setField(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Puts the Play store stand-in where the SDK binds Google Play's billing service. */
    public PlayStoreStandIn bindPlayStore() {
        PlayStoreStandIn store = new PlayStoreStandIn(activity);
        // Only a bind whose intent carries this action and package is handed the store.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "PlayStore"), store);
        return store;
    }

    /** A callback that records the SDK's answer to a request: "ok", or the failure's text. */
    public ResponseCallback answerInto(List<String> answer) {
        return new ResponseCallback(activity, false) {
            @Override
            public void onSuccess(JSONObject response) {
                answer.add("ok");
            }

            @Override
            public void onFailure(String errorMessage) {
                answer.add(errorMessage);
            }
        };
    }

    /** Registers an account through the SDK's own request. */
    public void register(String account, String password) throws InterruptedException {
        List<String> answer = new ArrayList<>();
        ApiRequests.register(account, password, answerInto(answer));
        await(() -> !answer.isEmpty());
        assertEquals("ok", answer.get(0));
    }

    /** Runs the main looper until the condition holds; the SDK answers from its own threads. */
    public void await(BooleanSupplier condition) throws InterruptedException {
        // This gives up after 15 seconds. The looper is idled before each check, so even await(()
        // -> true) runs posted work once; the 20 ms sleep lets the SDK's threads progress between
        // rounds.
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
        // Only lines from the "Unity" tag count, e.g. "UnitySendMessage MySDK OnPay failed" gives
        // "MySDK OnPay failed".
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith("UnitySendMessage ")) {
                sent.add(item.msg.substring("UnitySendMessage ".length()));
            }
        }
        return sent;
    }

    /**
     * The dismiss loop runs over a copy because the shown list is live. Static fields can outlive
     * this test within the same run, so each one is put back before the server stops.
     */
    public void close() {
        // the dialogs and the SDK's state that end with the process
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        CZManager.destroy();
        setField(SdkManager.class, "lastUid", null);
        setField(SdkManager.class, "userChanged", true);
        UnityPlayerActivity.isLogout = false;
        SdkConfig.setGoogleWebClientId(null);
        SdkConfig.setGooglePayKey(null);
        server.stop();
    }
}
