/*
 * Walks through the app by hand without asserting anything. It finds the launcher activity by
 * querying the package manager for LAUNCHER activities, chooses the station by its title, starts
 * playback and opens the live track's info dialog. At each of the three screens, show prints the
 * visible texts depth-first and draws the root view into a PNG. NATIVE graphics mode is what makes
 * draw produce real pixels.
 */
package com.elnovan.melbourne;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import radioserver.RadioServer;

/**
 * Starts the app on Robolectric, its host here, and walks through it as a user would: the
 * launcher, the station given by -Dstation (177043 by default), play, and the track info. It prints
 * the texts on each screen and saves screenshots to target/screenshots. Not one of the tests:
 * run it with  mvn -q test -Dtest=StartApp -Dstation=177043
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        RadioServer server = AppHost.startRadioServer();
        AppHost host = new AppHost();
        try {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
            // Takes the first launcher match; the call throws if the app declares none.
            ResolveInfo launcherInfo = host.app.getPackageManager().queryIntentActivities(main, 0).get(0);
            Activity launcher = Robolectric.buildActivity(Class.forName(launcherInfo.activityInfo.name).asSubclass(Activity.class))
                    .setup().get();
            show("launcher", launcher.getWindow().getDecorView());

            // The title comes from the station property; for example, -Dstation=177050 gives
            // "Radio 177050".
            String title = "Radio " + System.getProperty("station", "177043");
            Intent intent = host.choose(launcher, title);
            // The activity class comes from the component of the intent that choose returned, so
            // any station can be opened.
            Activity station = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // One second runs first so the station settles before play is clicked.
            host.run(Duration.ofSeconds(1));
            station.findViewById(R.id.play).performClick();
            host.waitFor(() -> host.get(AudioService.class).isPlaying());
            // Three more seconds of playback run so the screenshot shows time passing.
            host.run(Duration.ofSeconds(3));
            show("station", station.getWindow().getDecorView());

            RecyclerView tracks = (RecyclerView) station.findViewById(R.id.recycler);
            tracks.findViewHolderForAdapterPosition(0).itemView.performLongClick();
            host.clickMenuItem("Track info");
            host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
            Dialog info = ShadowDialog.getLatestDialog();
            show("track_info", info.getWindow().getDecorView());
        } finally {
            host.close();
            if (server != null) {
                server.stop();
            }
        }
    }

    /** Prints the texts the screen shows and saves it as target/screenshots/NAME.png. */
    private static void show(String name, View root) throws IOException {
        System.out.println("== " + name);
        printTexts(root);
        // The root must already be laid out: createBitmap throws for a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("user.dir"), "target/screenshots");
        // The result of mkdirs is ignored, so an existing directory is reused.
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped together with all its children, so only what
        // the screen shows gets printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
