/*
 * Runs the app once under Robolectric from the manifest's launcher activity and follows each
 * activity it starts. It then draws the last screen reached to a PNG and prints that screen's
 * visible texts. The fixed 1280x800 layout and the recursive text walk both work on the last
 * activity's decor view.
 */
package com.pelrofen.camcardhd;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The program's start under Robolectric, its host here (README: the start command). Creates the
 * application from the manifest, starts the manifest's launcher activity, writes a screenshot to
 * target/start-screen.png and prints the texts on screen. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class AppStart {

    @Test
    public void start() throws Exception {
        host.Device.install();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // The query is limited to the app's package, so only its own launcher activities count,
        // and the first one found is started.
        if (launchers.isEmpty()) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name)
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        // Idling the main looper runs work the activity posted during setup, which may start the
        // next activity.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Activity shown = activity;
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        // Each started intent with an explicit component is built in turn, so a screen that
        // forwards at once is followed; an intent with no component ends the chain.
        while (next != null && next.getComponent() != null) {
            System.out.println("started: " + next.getComponent().getClassName());
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            next = Shadows.shadowOf(shown).getNextStartedActivity();
        }
        View root = shown.getWindow().getDecorView();
        // The view is measured and laid out at exactly the bitmap's 1280x800, so the whole decor
        // view fits the screenshot.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 800);
        Bitmap bitmap = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the folder must exist or the stream
        // cannot be opened.
        File out = new File("target/start-screen.png");
        FileOutputStream stream = new FileOutputStream(out);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("screen: " + shown.getClass().getName() + ", screenshot " + out.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // Invisible and gone views are skipped along with their whole subtree, and empty texts are
        // not printed; groups are walked depth first in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
