package com.calletor.tmgr.timerecordmgr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import standin.drive.DriveStandInServer;

/**
 * The start command, not a test (the README runs it; `mvn -B test` leaves it out): starts the app in
 * Robolectric through its manifest with the Drive stand-in running, prints what the launcher screen
 * shows and writes a picture of it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        DriveStandInServer drive = DriveStandInServer.start(new File("target/drive-standin"));
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The launcher comes from the manifest, so no activity class is named here; a package
            // without a launcher entry gives a null intent and this line throws.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
            // Runs work posted to the main looper during setup, so views filled in later have
            // their text before printing.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("Application: " + context.getClass().getName());
            System.out.println("Screen: " + screen.getClass().getName() + ", Drive stand-in at " + drive.url());
            View root = screen.getWindow().getDecorView();
            print(root, "  ");

            // The size comes from the layout done in setup; a zero width or height makes
            // createBitmap throw.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File png = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getPath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        } finally {
            drive.stop();
        }
    }

    private static void print(View view, String indent) {
        // Skipping a view that is not VISIBLE also skips its whole subtree, so the text inside a
        // GONE or INVISIBLE container is left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses print too; every line gets the same indent,
        // because the recursion passes it on unchanged.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
