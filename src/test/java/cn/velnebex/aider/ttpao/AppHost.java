/*
 * Test helpers that run the Robolectric app like a device. waitFor alternates draining the main
 * looper with short sleeps so that work finished on other threads gets delivered, and started,
 * follow and loggedIn build on it to reach a synced app, the next screen or a logged-in user.
 * endProcess must run after each test that uses the app, because MainApp, LocalBroadcastManager
 * and the default crash handler would otherwise carry over into the next test.
 */
package cn.velnebex.aider.ttpao;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import apistub.ApiStub;
import cn.velnebex.aider.ttpao.crash.CrashHandler;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UserInfo;
import cn.velnebex.aider.ttpao.util.UserCache;

/**
 * Drives the app as Robolectric hosts it: the manifest's MainApp, activities built from the intents
 * the app sends, the API stand-in running, the main looper run while worker threads finish.
 */
public final class AppHost {
    /**
     * The default uncaught-exception handler that the first MainApp's CrashHandler found: the
     * JVM's, behind the one the analytics library put in front of it once for the sandbox. A new
     * process has it when CrashHandler.init runs. AppHost is first used just after that MainApp.
     */
    private static final Thread.UncaughtExceptionHandler PROCESS_HANDLER = crashFallback();

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is set once. A condition already true on the first pass returns at once, so
        // waitFor(() -> true) just drains the looper one time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs every task posted to the main looper, including results that worker
            // threads posted since the last pass.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            // Sleeping gives the worker threads time before the next check.
            Thread.sleep(20);
        }
    }

    /** Waits until the app's start-up task has synced the game platform, as it does on every start. */
    public static MainApp started() throws Exception {
        ApiStub.start();
        final MainApp app = MainApp.getInstance();
        // The wait ends once the game info is loaded or the last-sync time is stored, so a sync
        // that yields no game info still lets the start finish.
        waitFor(() -> app.getGameInfo() != null || app.getPrefs().contains("pref_last_upgame_time"));
        // Only after the syncing flag clears are the sync's stored rows complete for a test to
        // read.
        waitFor(() -> !app.isGamePkgSyncing());
        return app;
    }

    /**
     * Registers email on the stand-in and makes that account the app's current user, as a login
     * leaves it, for jobs that start logged in. The login job's own tests go through its pages.
     */
    public static UserInfo loggedIn(String email) throws Exception {
        JSONObject account = ApiStub.store().register(email, "secret1", "Tester");
        UserInfo user = new UserInfo();
        user.uid = account.getInt("uid");
        user.sid = account.getString("sid");
        user.nickName = account.getString("nickName");
        UserCache.saveUser(user);
        return user;
    }

    /** Waits for the activity that `from` starts next and builds it from that intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        final Intent[] next = new Intent[1];
        // The intent is kept in a one-slot array because the lambda can only capture effectively
        // final locals; getNextStartedActivity hands each started intent out only once.
        waitFor(() -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
        // The check compares the class name of the intent's component, so a different screen fails
        // with the name of the one actually started.
        if (!expected.getName().equals(next[0].getComponent().getClassName())) {
            throw new AssertionError("started " + next[0].getComponent().getClassName());
        }
        // setup takes the activity through create, start and resume with that intent.
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    /**
     * MainApp and LocalBroadcastManager keep their first instance in a static field that outlives
     * one test's application, and CrashHandler stays the JVM's default handler; a test that ends
     * clears them, so the next test's application starts as on a new process, without the
     * receivers of the last one, and its CrashHandler passes crashes on to the process's handler
     * rather than to itself.
     */
    public static void endProcess() throws Exception {
        clear(MainApp.class, "instance");
        clear(LocalBroadcastManager.class, "mInstance");
        Thread.setDefaultUncaughtExceptionHandler(PROCESS_HANDLER);
    }

    private static Thread.UncaughtExceptionHandler crashFallback() {
        try {
            Field fallback = CrashHandler.class.getDeclaredField("defaultHandler");
            fallback.setAccessible(true);
            // Reads the private defaultHandler field of the CrashHandler singleton. A failure here
            // surfaces as an error initializing AppHost, since this runs from a static
            // initializer.
            return (Thread.UncaughtExceptionHandler) fallback.get(CrashHandler.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clears a static field, as a new process starts without it. */
    public static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Both arguments are null: the receiver is ignored for a static field, and the field's new
        // value is null.
        field.set(null, null);
    }
}
