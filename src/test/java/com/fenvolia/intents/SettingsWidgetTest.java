/*
 * Checks the settings app widget through Robolectric's widget manager. The test creates the
 * widget, reads which drawable the scan-state button was inflated from, clicks the button twice
 * and idles the main looper after each click. It then compares the stored scan setting, the toast
 * and the icon. Each step looks the widget view up again through getViewFor instead of keeping one
 * view.
 */
package com.fenvolia.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ImageButton;

import com.fenvolia.intents.controls.SettingsWidget;
import com.fenvolia.intents.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** The Wifi Near widget shows the scan state and a tap toggles it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsWidgetTest {

	@Test
	public void widgetShowsAndTogglesWifiNear() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(SettingsWidget.class, R.layout.widget_settings);
		// A new widget shows the black-and-white icon, so the setting starts off.
		assertEquals(R.drawable.wifiscanbw, imageOf(widgets.getViewFor(id)));

		widgets.getViewFor(id).findViewById(R.id.imageButtonWifiScanState).performClick();
		// The click's work is queued on the main looper, so the asserts would see the state from
		// before the toggle without this idle.
		shadowOf(app.getMainLooper()).idle();
		assertTrue(ActivityFsIntents.isWifiScanningEnabled(app));
		assertEquals("Wifi Near: on", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.wifiscan, imageOf(widgets.getViewFor(id)));

		// The second click turns scanning back off; only the setting and the icon are checked, not
		// a toast.
		widgets.getViewFor(id).findViewById(R.id.imageButtonWifiScanState).performClick();
		shadowOf(app.getMainLooper()).idle();
		assertFalse(ActivityFsIntents.isWifiScanningEnabled(app));
		assertEquals(R.drawable.wifiscanbw, imageOf(widgets.getViewFor(id)));
	}

	/**
	 * Returns the resource id the button's drawable was created from, so the asserts compare
	 * drawable ids rather than images.
	 */
	private static int imageOf(View widget) {
		ImageButton button = widget.findViewById(R.id.imageButtonWifiScanState);
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}
}
