/*
 * Replaces Robolectric's showDialog for every Activity, so onPrepareDialog runs on each show of an
 * already made managed dialog before Robolectric's own showDialog takes over.
 */
package com.torvevio.ray.suonolires;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Android's Activity.showDialog prepares a managed dialog each time it is shown; Robolectric's
 * prepares it only when it is made. This prepares it again, as Android does (robolectric.properties
 * names it for every test).
 */
@Implements(Activity.class)
public class ShadowPreparingActivity extends ShadowActivity {

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog dialog = getDialogById(id);
		// Null means the first show: super creates and prepares the dialog, so preparing here too
		// would prepare it twice.
		if (dialog != null) {
			ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog",
				ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog));
		}
		return super.showDialog(id, args);
	}
}
