/*
 * Base for the screens, driven by onCreate. It calls the setContentView() hook, whose layout
 * setContentView(int) wraps in a toolbar frame. It then installs the toolbar as the platform
 * action bar and enables Up when isParentReachable(). Up in onOptionsItemSelected starts the first
 * parent class named by getParentClassNamesArray() that is not the screen itself, then finishes
 * this screen. Subclasses change behaviour only by overriding the protected hooks, whose defaults
 * are false, true or empty. ThemeHelper gathers the theme attribute look-ups.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toolbar;

import java.util.Locale;

/**
 * Base of every screen: sets the screen's layout (setContentView() hook) under a toolbar that acts
 * as the action bar, gives Up to the parent named by getParentClassNamesArray() when
 * isParentReachable(), adds Preferences to the options menu when asked, and reports the toolbar
 * colours (-1: none, the screen takes them from its theme).
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * String.valueOf turns a null title into the text "null" rather than failing.
	 */
	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The default names no parent, so getParentClassName returns null and Up is never handled
	 * here.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Sets the screen's layout; called by onCreate before the screen looks up its views. */
	protected abstract void setContentView();

	/** Called with the toolbar's background and foreground colours, -1 for none. */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	/** Called when an ad may be loaded later; the ad stand-in loads none. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before findViewById(R.id.toolbar): the toolbar only exists once the layout is
		// set, wrapped in toolbar_frame by setContentView(int).
		setContentView();
		// resolveColorAttribute gives 0 when the theme lacks colorPrimary.
		if (getHandleCustomWindowColor())
			getWindow().setStatusBarColor(ThemeHelper.resolveColorAttribute(this, R.attr.colorPrimary));
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// findViewById gives null when the layout has no view with this id; the screen then keeps
		// whatever action bar its theme gives, which may also be null.
		if (toolbar != null)
			setActionBar(toolbar);
		ActionBar bar = getActionBar();
		// Both conditions are needed: with no action bar there is nothing to show Up on, and a
		// screen that does not allow Up gets no arrow.
		if (bar != null && isParentReachable())
			bar.setDisplayHomeAsUpEnabled(true);
	}

	/** The screen's layout goes below the toolbar when the screen has one. */
	@Override
	public void setContentView(int layoutResID) {
		// Without a toolbar the layout becomes the whole content, with no frame around it.
		if (!isToolbarEnabled()) {
			super.setContentView(layoutResID);
			return;
		}
		super.setContentView(R.layout.toolbar_frame);
		// attachToRoot true adds the inflated layout as a child of toolbar_frame_content, below
		// the frame's toolbar.
		getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.toolbar_frame_content), true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No colour swatch is taken from artwork here.
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
		// The installed action bar gets the same title; screens without one only get the window
		// title.
		ActionBar bar = getActionBar();
		if (bar != null)
			bar.setTitle(titleId);
	}

	/** Finishes the screen's options menu; with addPreferences the Preferences item is added. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addPreferences) {
		// CATEGORY_SECONDARY places Preferences after the screen's primary items; returning true
		// lets the menu be shown.
		if (addPreferences)
			menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String parent = getParentClassName();
		// Up is handled only when a distinct parent is named and the screen allows Up; any other
		// item, or Up without a parent, goes to the superclass.
		if (item.getItemId() == android.R.id.home && parent != null && isParentReachable()) {
			Intent intent = new Intent().setClassName(this, parent);
			// CLEAR_TOP closes the screens above the parent when it is already in the task, so
			// going Up does not stack a second copy; finish() closes this screen in every case.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The first class named by getParentClassNamesArray() other than this screen's own, or null. */
	String getParentClassName() {
		// Null and empty names and the screen's own class are skipped. Example: {"",
		// "…Activity000"} read by Activity000 gives null, so that screen has no Up.
		for (String name : getParentClassNamesArray())
			if (name != null && name.length() > 0 && !name.equals(getClass().getName()))
				return name;
		return null;
	}

	/** Theme look-ups for the screens, and the test whether Up leads to a parent. */
	public static class ThemeHelper {

		/** Up is shown under the named theme family (the activity's theme name contains it) when a parent is named. */
		public boolean isParentReachable(Activity activity, String theme) {
			// Only an AndromoActivity with a named parent can be reachable.
			if (!(activity instanceof AndromoActivity) || ((AndromoActivity) activity).getParentClassName() == null)
				return false;
			try {
				int themeId = activity.getPackageManager()
						.getActivityInfo(activity.getComponentName(), 0).getThemeResource();
				// Both names are lower-cased with Locale.US, so the match ignores case: a theme
				// entry "MyDarkTheme" with theme "dark" gives true.
				return activity.getResources().getResourceEntryName(themeId)
						.toLowerCase(Locale.US).contains(theme.toLowerCase(Locale.US));
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		/** The resource id an attribute of the context's theme points at; 0 if none. */
		public static int resolveResourceAttribute(Context context, int attr) {
			TypedValue value = new TypedValue();
			// resolveRefs true follows attribute references to the final value; resourceId stays 0
			// when that value is a literal, not a resource.
			return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
		}

		/** The context's theme with the given style applied over it. */
		public static Resources.Theme createTheme(Context context, int themeResId) {
			Resources.Theme theme = context.getResources().newTheme();
			// setTo copies the context's theme first, so the style only overrides the attributes
			// it sets.
			theme.setTo(context.getTheme());
			theme.applyStyle(themeResId, true);
			return theme;
		}

		public static int getPrimaryTextColor(Resources.Theme theme) {
			// Opaque black when the theme has no textColorPrimary.
			return getColor(theme, android.R.attr.textColorPrimary, 0xFF000000);
		}

		public static int getIconTint(Resources.Theme theme, int fallback) {
			return getColor(theme, android.R.attr.colorControlNormal, fallback);
		}

		/** The colour an attribute of the context's theme gives; 0 if none. */
		public static int resolveColorAttribute(Context context, int attr) {
			return getColor(context.getTheme(), attr, 0);
		}

		/** The colour an attribute of the theme gives; fallback if none. */
		private static int getColor(Resources.Theme theme, int attr, int fallback) {
			TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
			int color = a.getColor(0, fallback);
			// recycle returns the TypedArray to its pool, so it must come after the colour is
			// read.
			a.recycle();
			return color;
		}
	}
}
