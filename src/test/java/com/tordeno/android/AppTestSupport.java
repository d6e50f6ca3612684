package com.tordeno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.afollestad.assent.Assent;

import com.tordeno.android.golfer.WelcomeActivity;
import com.tordeno.android.location.ApplicationPS;
import com.tordeno.android.util.MenuBuilder;
import com.tordeno.android.util.SecurePreferences;

import clubserver.ClubServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Runs the app against the club server stand-in: start it, sign a seeded member in, let the app's work finish. */
public final class AppTestSupport {
    public static final String MEMBER_EMAIL = "member@club.test";
    public static final String MEMBER_PASSWORD = "secret1";

    private static final AtomicInteger running = new AtomicInteger();
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    private AppTestSupport() {}

    /** Starts the server stand-in (once) at its seed, and counts the AsyncTasks the app runs on real threads. */
    public static void startServer() {
        ClubServer.start();
        ClubServer.reset();
        // As in a new process: no receivers or permission requests left by the screens of an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Assent.class, "mAssent", null);
        ReflectionHelpers.setStaticField(WelcomeActivity.class, "handledLogin", false);
        // FileProvider keeps its roots in a static map, while each test has its own storage folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            running.incrementAndGet();
            pool.execute(() -> {
                try {
                    command.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
    }

    /** Stores what WelcomeActivity stores after the seeded member signs in. */
    public static void signIn() {
        signIn(MEMBER_EMAIL, MEMBER_PASSWORD);
    }

    public static void signIn(String email, String password) {
        try {
            Context context = RuntimeEnvironment.getApplication();
            HttpURLConnection connection = (HttpURLConnection) new URL(ClubServer.baseUrl() + "golfers/login").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject().put("email", email).put("password", password).toString().getBytes(StandardCharsets.UTF_8));
            }
            JSONObject member;
            try (InputStream in = connection.getInputStream()) {
                member = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            SecurePreferences prefs = new SecurePreferences(context, "secure-preferences", "SECURE_PREFERENCES_KEY", true);
            prefs.put("golfer_id", String.valueOf(member.getInt("golfer_id")));
            prefs.put("salt", member.getString("salt"));
            prefs.put("group_list", member.getString("group_list"));
            prefs.put("organization_code", member.getString("organization_code"));
            prefs.put("hid_invitation_code", member.optString("invitationCode", ""));
            ApplicationPS.getInstance().currentGolferGroups = member.getString("group_list");
            ApplicationPS.getInstance().currentOrganizationCode = member.getString("organization_code");
        } catch (Exception e) {
            throw new AssertionError("sign-in of " + email + " failed", e);
        }
    }

    /** Opens a screen the way the side menu does: a tap on a MenuBuilder item ("Title|Subtext|action|..."). */
    public static <T extends Activity> T openMenuItem(String item, Class<T> screen) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new MenuBuilder.ButtonListener(host, item.split("\\|")).onClick(new View(host));
        return start(shadowOf(host).getNextStartedActivity(), screen);
    }

    /** Starts the screen the app asked for, with the intent it built, and lets its requests finish. */
    public static <T extends Activity> T start(Intent intent, Class<T> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until no AsyncTask is running and nothing is left on the main thread. */
    public static void settle() {
        runUntil(() -> true);
    }

    /** Runs the main looper and waits for the app's background work until the condition holds (at most 10 s). */
    public static void runUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10_000;
        int quiet = 0;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                boolean idle = running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
                quiet = idle ? quiet + 1 : 0;
                if (quiet >= 3 && condition.call()) return;
                Thread.sleep(idle ? 5 : 20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("the app did not get there within 10 s");
    }
}
