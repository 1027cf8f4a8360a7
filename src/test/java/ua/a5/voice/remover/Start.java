/*
 * Runs the app's launch path under Robolectric. It builds the launcher activity and drains the
 * main looper until that activity starts another one. It then builds that activity from the
 * captured intent and starts any service it asked for. Then it reads the resulting screen: buttons
 * found by walking the view tree, the playlist rows, and a 480 by 800 rendering saved as PNG.
 */
package ua.a5.voice.remover;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import ua.a5.voice.remover.service.PlayerService;
import ua.a5.voice.remover.trackplayer.Track;
import ua.a5.voice.remover.view.activity.AcSplash;

/**
 * Starts the app in Robolectric as Android would: the launcher AcSplash, its hand-over to the
 * player screen, and the service that screen starts. Prints the player screen and saves its
 * picture as target/player-screen.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AcSplash splash = Robolectric.buildActivity(AcSplash.class).setup().get();
        Intent next = null;
        // Polls up to 200 times with a 50 ms sleep, about 10 seconds in all. The sleep lets
        // wall-clock time pass while idle() runs what is due on the main looper.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError("the splash screen opened nothing");
        }
        // The class is loaded by name from the intent's component, so the test follows whichever
        // activity the splash chose; passing the intent on keeps its extras.
        ActivityController<?> player = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup();
        // Robolectric records startService calls without running them, so the requested service is
        // built by hand here.
        Intent service = shadowOf(player.get()).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(PlayerService.class, service).create().startCommand(0, 1);
        }
        System.out.println("Screen: " + player.get().getClass().getSimpleName());
        System.out.println("Service: " + (PlayerService.instance() != null ? "PlayerService running" : "none"));
        View root = player.get().getWindow().getDecorView();
        printButtons(root);
        // Requires a ListView with id lvPlaylist whose adapter items are Track objects, or the
        // casts here and below throw.
        ListView playlist = (ListView) player.get().findViewById(R.id.lvPlaylist);
        System.out.println("Playlist rows: " + playlist.getAdapter().getCount());
        for (int i = 0; i < playlist.getAdapter().getCount(); i++) {
            System.out.println("  " + ((Track) playlist.getAdapter().getItem(i)).getTitle());
        }
        // Gives the view tree real bounds that match the bitmap, so the whole screen is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File picture = new File("target/player-screen.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + picture.getAbsolutePath());
    }

    /**
     * Depth-first walk that prints each Button and recurses into every ViewGroup. A button with
     * empty text is named by its id's resource entry name, which throws if the view has no id.
     */
    private static void printButtons(View view) {
        if (view instanceof Button) {
            CharSequence text = ((TextView) view).getText();
            System.out.println("Button: " + (text.length() > 0 ? text : "(image) " + view.getResources().getResourceEntryName(view.getId())));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
