package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ixbetec.tachymns.HomeActivity;
import com.ixbetec.tachymns.R;
import com.ixbetec.tachymns.SplashActivity;
import com.ixbetec.tachymns.app.AppConfig;

import devicekeystore.AndroidKeyStoreStandIn;
import hymnserver.HymnServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.function.BooleanSupplier;

/**
 * The start command's host (see README): it plays the device and the church's server, no more.
 * It runs the stub hymn server, installs the device's AndroidKeyStore stand-in, launches
 * SplashActivity under Robolectric and starts each activity the app asks for, as the system
 * would, until the home screen shows; then prints what that screen shows and writes its
 * screenshot to target/home.png. Tests use the same host steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * Starts the hymn server, points the app at it and installs the device's key store. Like a
     * new process, it starts with no activities known to AppCompat: those of earlier runs in this
     * JVM would otherwise be recreated by a day/night change.
     */
    public static HymnServer startDevice() throws Exception {
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        HymnServer server = HymnServer.start(0);
        AppConfig.baseUrl = server.getBaseUrl();
        AndroidKeyStoreStandIn.install();
        return server;
    }

    /** Runs the main looper, as the device would, until the condition holds (10 s at most). */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the app");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one asked for, as the system would, and returns it. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        try {
            return Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the app from its launcher activity and returns the first activity it opens. */
    public static Activity launch() {
        return follow(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /** The first run: the home screen hands off to the download, which opens home again. */
    public static HomeActivity firstRun() {
        Activity download = follow(launch());
        idleUntil(() -> shadowOf(download).peekNextStartedActivity() != null);
        HomeActivity home = (HomeActivity) follow(download);
        idleUntil(() -> home.englishAdapter != null);
        return home;
    }

    @Test
    public void start() throws Exception {
        HymnServer server = startDevice();
        HomeActivity home = firstRun();
        System.out.println("Home screen: " + home.getTitle());
        TabLayout tabs = home.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            System.out.println("  tab: " + tabs.getTabAt(i).getText());
        RecyclerView list = home.findViewById(R.id.EnglishRecyclerView);
        for (int i = 0; i < list.getChildCount() && i < 5; i++)
            System.out.println("  row: " + ((TextView) list.getChildAt(i).findViewById(R.id.TitleView)).getText());
        View root = home.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
        server.stop();
    }
}
