/*
 * Plays the host's part for the app under Robolectric, as Android would: starts the backend
 * stand-in, launches an activity, idles the main looper while replies come in, starts the
 * activities the app asks for, hands results back, and saves a screen as PNG with its texts.
 */
package stub;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Host {

    /** Starts the backend stand-in (once per JVM) and opens the activity as the launcher would. */
    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        Server.start();
        bindServices();
        if (intent == null) intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        return launch(cls, intent);
    }

    /*
     * Robolectric's native graphics set up their JNI constants on first use, unlocked: two pictures
     * decoded at once before that can abort the JVM. Host makes that first use as it loads, on the
     * test's thread, before it opens any screen.
     */
    static {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }

    private static Application bound;

    /** Lets the app bind its own declared services, as Android does (Robolectric binds none by itself): one instance each per run of the app. */
    @SuppressWarnings("unchecked")
    private static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        if (app == bound) return;
        bound = app;
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        try {
            for (ServiceInfo si : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(si.name);
                Intent i = new Intent(app, cls);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, i.getComponent(), Robolectric.setupService(cls).onBind(i));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Idles the main looper and lets background replies arrive for about the given time. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Idles until the condition holds or the timeout passes; returns the condition. */
    public static boolean until(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            settle(50);
        }
        return true;
    }

    /** The next activity the app asked Android to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity and starts it as Android would; null if none came, or if it is another app's. */
    public static Activity follow(long timeoutMs) {
        Intent[] next = new Intent[1];
        if (!until(() -> (next[0] = nextStarted()) != null, timeoutMs)) return null;
        return next[0].getComponent() == null ? null : start(next[0]);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            return launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates and shows the screen while the backend holds its replies, as on a device, where a screen
     * is drawn (and its menu made) before any reply comes; Robolectric would otherwise run fast replies
     * between the lifecycle steps.
     */
    private static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        T a;
        synchronized (Server.class) {
            a = Robolectric.buildActivity(cls, intent).setup().get();
        }
        settle(300);
        return a;
    }

    /** Hands a finished child's result back to the activity that started it for a result. */
    public static void result(Activity caller, Activity child) {
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle(300);
    }

    /** The texts of the visible TextViews (buttons and edits too) under a window's root view. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Draws a window's root view into target/screens/NAME.png. */
    public static File shot(View root, String name) {
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File f = new File("target/screens/" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return f;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
