package com.mivorio.dev445584.app1024500;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: launches the MAIN/LAUNCHER activity of the manifest,
 * prints the texts it shows and saves a PNG of it under target/. With -Dscreen=NAME (a screen's
 * class name) it then taps that screen's entry on the root screen and does the same for it.
 * Run: mvn -q test -Dtest=StartApp [-Dscreen=Html153683]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Activity root = show(Class.forName(launch.getComponent().getClassName()), launch);

        String screen = System.getProperty("screen");
        if (screen == null || screen.isEmpty()) {
            return;
        }
        // as in the tests, the audio screens' remote lists, feeds and status pages come from a
        // loopback server, and the host hands the screens AudioService's binder
        new AudioScreensTest(null).serveAndBind();
        String[] screens = root.getResources().getStringArray(R.array.activity_000_screens);
        ListView list = root.findViewById(R.id.list);
        for (int i = 0; i < screens.length; i++) {
            if (screens[i].endsWith("." + screen)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Intent next = shadowOf(root).getNextStartedActivity();
                show(Class.forName(next.getComponent().getClassName()), next);
                return;
            }
        }
        throw new IllegalArgumentException("No screen " + screen + " on the root screen");
    }

    private static Activity show(Class<?> cls, Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
        runServices(activity);
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + cls.getSimpleName());
        printTexts(decor);

        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("buildDir", "target"), cls.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + png.getAbsolutePath());
        return activity;
    }

    /** Like a device, runs the services the app starts, for a few seconds of the app's time. */
    private static void runServices(Activity activity) throws Exception {
        java.util.Map<String, android.app.Service> services = new java.util.HashMap<>();
        for (int i = 0; i < 300; i++) {
            for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                android.app.Service service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class)).create().get();
                    services.put(name, service);
                }
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
