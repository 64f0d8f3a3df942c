/*
 * Robolectric tests of the app's screen frame: the launcher's list and what a tap on it starts, a
 * content screen's toolbar, menu and Up navigation, the preferences screen's play-mode setting,
 * and two custom views that are measured or drawn directly. Each test builds its activity through
 * Robolectric's controller and drives it with clicks or menu items. It then reads the result from
 * a shadow: the next started activity, the latest dialog, the default shared preferences or a
 * bitmap. Screens that bind the player and cache services must be opened through
 * openPodcastScreen, which registers the real binders first.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Robolectric runs every test in a simulated Android runtime, so activities, resources and the
 * package manager answer from the app's own manifest and resources.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    // The launcher lists the three top screens by title; a tap opens the chosen one.
    @Test
    public void launcherListsTheTopScreensAndOpensTheTappedOne() {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest, so this checks that Activity000 is the
        // declared launcher instead of assuming it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Activity000.class.getName(), launch.getComponent().getClassName());

        // setup() runs the whole start sequence through resume, so the list and action bar are
        // filled before they are read.
        Activity000 launcher = Robolectric.buildActivity(Activity000.class, launch).setup().get();
        assertEquals(launcher.getString(R.string.app_name), launcher.getActionBar().getTitle());
        ListView list = (ListView) launcher.findViewById(R.id.activity_000_list);
        // Items are compared as resolved title strings, in order, so reordering the titles breaks
        // all three checks together.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(launcher.getString(R.string.Audio315800_activity_title), list.getAdapter().getItem(0));
        assertEquals(launcher.getString(R.string.Podcast21236_activity_title), list.getAdapter().getItem(1));
        assertEquals(launcher.getString(R.string.Podcast28667_activity_title), list.getAdapter().getItem(2));
        // The README's start command runs this test: print what the screen shows.
        System.out.println(launcher.getActionBar().getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            System.out.println("  " + list.getAdapter().getItem(i));

        // A null view is enough here because only the position and id reach the list's click
        // listener; position 1 must start the second screen.
        list.performItemClick(null, 1, 1);
        // getNextStartedActivity pops the recorded intent, so a second call would return a later
        // one or null.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Podcast21236.class.getName(), next.getComponent().getClassName());
    }

    /** A screen binds the player and the cache service; bind it to the app's real ones. */
    private static Podcast21236 openPodcastScreen() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName player = new ComponentName(app, AudioService.class);
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        // Without these pairings the shadow application has no binder to give bindService, and the
        // screen's connection callbacks never run. Each pairing matches an action and component
        // with a binder taken from a fully set-up service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("net.calsazo.abdulbasitmujawwadmp3.audio.action.START").setComponent(player),
                player, Robolectric.setupService(AudioService.class).onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.START").setComponent(cache),
                cache, Robolectric.setupService(AudioCacheService.class).onBind(new Intent()));
        // The activity is built after both pairings exist, so any bind made during setup finds
        // them.
        return Robolectric.buildActivity(Podcast21236.class).setup().get();
    }

    // A screen gets the frame's toolbar as its action bar with its title and Up, the
    // Preferences item it asks for, and Up leads to the parent named by activity_000_classes.
    @Test
    public void screenHasToolbarTitleMenuAndUpToTheLauncher() {
        Podcast21236 screen = openPodcastScreen();
        ActionBar bar = screen.getActionBar();
        assertEquals(screen.getString(R.string.Podcast21236_activity_title), bar.getTitle());
        // Only the DISPLAY_HOME_AS_UP bit is checked, so the other display flags don't matter to
        // the test.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The screen's layout sits below the toolbar.
        assertNotNull(screen.findViewById(R.id.recycler));

        // The options menu is the toolbar's menu, filled by the screen and the frame.
        shadowOf(Looper.getMainLooper()).idle();
        // The frame's toolbar is the action bar, so its Menu holds the options items. The looper
        // was idled just before so that posted menu work has run.
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Counting matches, instead of stopping at the first, also catches the item being added
        // twice, once by the screen and once by the frame.
        int preferences = 0;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getItemId() == R.id.preferences)
                preferences++;
        assertEquals(1, preferences);

        // Home arrives as android.R.id.home; true means the frame consumed it.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP makes the launcher's existing instance come forward and drops the screens
        // above it; the screen also finishes itself.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    // The launcher names no parent, so it shows no Up and Home does nothing there.
    @Test
    public void launcherHasNoParent() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        // ThemeHelper is asked directly, with the theme name "material", before the visible
        // effects are checked.
        assertFalse(new AndromoActivity.ThemeHelper().isParentReachable(launcher, "material"));
        assertEquals(0, launcher.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // false means Home fell through unhandled, so the launcher stays open.
        assertFalse(launcher.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertFalse(launcher.isFinishing());
    }

    // The preferences screen shows the play-mode list with its choice as summary; a new choice
    // is stored, shown and read back by getDefaultPlayMode; Home closes the screen.
    @Test
    public void preferencesScreenStoresAndShowsThePlayMode() {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing stored, the default is STREAM; each test starts with empty default shared
        // preferences.
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(context));

        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Idling runs the work posted during setup, so the preference list is in place before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.options_menu_preferences), screen.getActionBar().getTitle());
        // The preference ListView is the first child of podcast_pref_content; its single row is
        // the play-mode preference.
        ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.podcast_pref_content)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        // getView with a null convertView builds a fresh row, so its texts reflect the value
        // stored at this moment.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Default play mode", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Stream", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        // The click opens the choice dialog, and clicking item 1, the second entry, stores
        // DOWNLOAD_AND_PLAY.
        list.performItemClick(row, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        // The key DEFAULT_PLAY_MODE holds the enum constant's name, which getDefaultPlayMode maps
        // back to PlaybackMode.
        assertEquals("DOWNLOAD_AND_PLAY",
                PreferenceManager.getDefaultSharedPreferences(context).getString("DEFAULT_PLAY_MODE", null));
        assertEquals(PlaybackMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(context));
        // The row is built again so that its summary shows the new entry's label.
        row = list.getAdapter().getView(0, null, list);
        assertEquals("Download and play", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        // On this screen Home finishes the screen instead of starting a parent.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    /**
     * A ShapeDrawable with a set intrinsic size gives the image a known aspect ratio without a
     * bitmap; 100 by 50 is 2:1.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    /**
     * An EXACTLY spec fixes the size unless the view's onMeasure overrides it.
     */
    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    // AspectRatioImageView matching the width gives the drawable's height for that width.
    @Test
    public void aspectRatioImageViewMatchesWidth() {
        Context context = RuntimeEnvironment.getApplication();
        // The attributes are built in code, so the custom view reads them as it would from a
        // layout.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.matchDimensions, "width").build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        view.setImageDrawable(drawable(100, 50));
        // The width is fixed at 300 and the height is only capped at 1000, so the view derives the
        // height: 300 * 50 / 100 = 150.
        view.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    // Matching both dimensions within a named ancestor's width ratio: 400 * 0.5 = 200 wide.
    @Test
    public void aspectRatioImageViewKeepsWithinTheAncestorRatio() {
        Context context = RuntimeEnvironment.getApplication();
        // ratioParent names an ancestor by id, and ratioWidth caps the view's width at that
        // fraction of the ancestor's width.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.matchDimensions, "width|height")
                .addAttribute(R.attr.ratioParent, "@id/toolbar")
                .addAttribute(R.attr.ratioWidth, "0.5").build();
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.toolbar);
        // The ancestor is never measured, so its width of 400 reaches the view only through these
        // layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ancestor.addView(view);
        view.setImageDrawable(drawable(100, 50));
        // Both specs offer 300, but the ancestor cap wins: the width is 400 * 0.5 = 200, and the
        // 2:1 drawable gives a height of 200 * 50 / 100 = 100.
        view.measure(exactly(300), exactly(300));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    // A ScrimInsets layout paints its scrim over the inset bands only, once insets arrive.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimInsetsLayoutPaintsTheInsetBands() {
        Context context = RuntimeEnvironment.getApplication();
        // The scrim color is opaque red, so painted pixels compare equal to Color.RED.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#FFFF0000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(context, attrs);
        // Before any insets arrive the layout skips drawing entirely.
        assertTrue(layout.willNotDraw());
        layout.measure(exactly(100), exactly(100));
        layout.layout(0, 0, 100, 100);
        // The insets are left 5, top 10, right 0 and bottom 20; receiving them turns drawing on.
        layout.fitSystemWindows(new Rect(5, 10, 0, 20));
        assertFalse(layout.willNotDraw());

        // NATIVE graphics mode makes the canvas paint real pixels into this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // Probe points: y 5 lies in the top band 0..10, y 90 in the bottom band 80..100 and x 2 in
        // the left band 0..5; x 98 and the centre lie in no band and stay transparent (0).
        assertEquals(Color.RED, bitmap.getPixel(50, 5));    // top band
        assertEquals(Color.RED, bitmap.getPixel(50, 90));   // bottom band
        assertEquals(Color.RED, bitmap.getPixel(2, 50));    // left band
        assertEquals(0, bitmap.getPixel(98, 50));           // no right inset
        assertEquals(0, bitmap.getPixel(50, 50));           // inner area uncovered
    }
}
