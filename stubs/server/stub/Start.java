/*
 * The start: runs the app as Android would, under Robolectric. With no activity named it opens
 * the manifest's launcher activity and follows the screens the app opens by itself; with
 * -Dstart.activity=CLASS it opens that screen, as `am start` would. Each screen it reaches is
 * saved as target/screens/N-NAME.png and printed with its title and visible texts.
 */
package stub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private int count;

    @Test
    public void run() throws Exception {
        String name = System.getProperty("start.activity", "");
        Activity a;
        if (name.isEmpty()) {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            a = Host.open(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        } else {
            if (!name.contains(".")) name = "com.alrenia.agency.main." + name;
            a = Host.open(Class.forName(name).asSubclass(Activity.class), null);
        }
        while (a != null) {
            Host.settle(1500);
            show(a);
            a = Host.follow(3000);
        }
    }

    private void show(Activity a) {
        System.out.println("== screen " + (++count) + ": " + a.getClass().getName() + "  title: " + a.getTitle());
        System.out.println("   texts: " + Host.texts(a.getWindow().getDecorView()));
        System.out.println("   png: " + Host.shot(a.getWindow().getDecorView(), count + "-" + a.getClass().getSimpleName()));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("   dialog: " + Host.texts(d.getWindow().getDecorView()));
        }
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (p != null && p.isShowing()) {
            View v = p.getContentView();
            v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 480, 800);
            System.out.println("   popup: " + Host.texts(v));
            System.out.println("   png: " + Host.shot(v, count + "-" + a.getClass().getSimpleName() + "-popup"));
        }
    }
}
