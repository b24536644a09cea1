/*
 * Runs as a JUnit test so that Robolectric can host the app, but it asserts nothing. It starts the
 * stream server on the port read from the app's own string and starts the launcher. It can then
 * tap through to a named screen and let background work settle. Finally it lays the window out at
 * 480 by 800, prints its texts and draws it into a PNG.
 */
package com.mivorio.dev455392.app680765;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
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
import java.util.Arrays;

/**
 * The app's start in Robolectric, not a test (surefire runs it only when named):
 * mvn -B test -Dtest=AppStart [-Dscreen=Audio206360]
 * Starts the launcher activity from its launcher intent, or the named screen as the home opens
 * it, prints the texts on the screen and writes target/screenshot-NAME.png. The stream server's
 * stand-in from stubs/ serves the playlists' remote tracks meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost();
        // The stream server of the playlists' remote tracks, at the address their setting names.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.stream_server_live_url)).getPort();
        // The asset folder is a relative path, so the run needs the module directory as its
        // working directory.
        StreamServer streamServer = StreamServer.start(port, new File("src/main/assets"));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity that answers the launcher intent; get(0) throws when the package has
        // none.
        String launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class),
                launch.setClassName(RuntimeEnvironment.getApplication(), launcher)).setup().get();
        // Without -Dscreen the property is empty, and the launcher is what gets shown.
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            String[] classes = activity.getResources().getStringArray(R.array.home_screen_classes);
            // The class array holds full names, so -Dscreen=Audio206360 is searched as the package
            // name, a dot, then Audio206360.
            int position = Arrays.asList(classes).indexOf(activity.getPackageName() + "." + screen);
            if (position < 0) {
                throw new IllegalArgumentException("The home lists no screen " + screen);
            }
            ListView list = find(activity.getWindow().getDecorView(), ListView.class);
            // No row view is needed: the click goes by position, which also serves as the row id.
            list.performItemClick(null, position, position);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            // The opened screen is built from the very intent the home started, so it sees the
            // same extras.
            activity = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened)
                    .setup().get();
        }
        // Let the screen's services and loaders answer.
        host.settle(2000);
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the window to the bitmap's 480 by 800 size, so the drawing fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + activity.getTitle());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Drawing real pixels needs the NATIVE graphics mode set on the class.
        root.draw(new Canvas(bitmap));
        // The file is named after the shown activity's simple class name, so each screen keeps its
        // own file.
        File png = new File("target", "screenshot-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getPath());
        streamServer.stop();
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // A ListView's items come from its adapter via toString, not from its child views. Rows
        // that were never laid out are still listed, and the list's children are not visited.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("- " + list.getAdapter().getItem(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Generic depth-first search that returns the first view of the given type, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
