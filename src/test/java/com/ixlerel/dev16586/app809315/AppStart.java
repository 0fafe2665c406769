/*
 * Asks the package manager for every launcher activity of the app and builds and resumes each one
 * with Robolectric. For each screen it calls host.settle(), prints the text of the attached
 * RecyclerView rows and draws the whole decor view into a PNG. One Host serves all screens and is
 * closed after the last one.
 */
package com.ixlerel.dev16586.app809315;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: starts each launcher screen of the manifest as Android would, prints what the
 * screen shows (title, rows, now-playing text) and writes a picture of it to target/screens/.
 * Run it with `mvn -B -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void startEachLauncherScreen() throws Exception {
        try (Host host = new Host()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName());
            List<ResolveInfo> screens = host.app.getPackageManager().queryIntentActivities(launcher, 0);
            // Fails if the manifest declares no launcher activity in this package.
            assertTrue(!screens.isEmpty());
            for (ResolveInfo screen : screens) {
                // Copying the launcher intent keeps its MAIN action and LAUNCHER category while
                // naming this one activity.
                Intent start = new Intent(launcher).setClassName(host.app, screen.activityInfo.name);
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen.activityInfo.name);
                // setup() takes the activity through create, start, postCreate, resume and
                // visible, so its views are attached and laid out.
                Activity activity = Robolectric.buildActivity(type, start).setup().get();
                host.settle();
                System.out.println("== " + activity.getTitle());
                RecyclerView rows = activity.findViewById(R.id.recycler);
                // getChildCount counts only the rows currently attached, not all playlist items,
                // so at least one row must be on screen.
                assertTrue(rows.getChildCount() > 0);
                for (int i = 0; i < rows.getChildCount(); i++) {
                    View row = rows.getChildAt(i);
                    System.out.println("  " + text(row, R.id.title) + " | " + text(row, R.id.description)
                            + " " + text(row, R.id.status));
                }
                System.out.println("  now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title));
                View content = activity.getWindow().getDecorView();
                // createBitmap rejects a zero width or height, so the decor view must already have
                // been measured by setup().
                Bitmap picture = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
                content.draw(new Canvas(picture));
                File file = new File("target/screens/" + type.getSimpleName() + ".png");
                // The result is ignored: mkdirs returns false when target/screens already exists,
                // and that case is fine.
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("  picture: " + file);
            }
        }
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A row layout without the view prints as empty text instead of failing.
        return view != null ? String.valueOf(view.getText()) : "";
    }
}
