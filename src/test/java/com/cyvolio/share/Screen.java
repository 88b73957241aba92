package com.cyvolio.share;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;
import java.util.List;
import org.robolectric.util.ReflectionHelpers;

/** Test helpers for what the app shows in its windows, dialogs and popups included. */
final class Screen {
	private Screen() {
	}

	/** The newest window on screen (an activity, dialog or popup) that shows text, or null. */
	static View window(String text) {
		List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		for (int i = roots.size() - 1; i >= 0; i--) {
			if (Harness.texts(roots.get(i)).contains(text)) {
				return roots.get(i);
			}
		}
		return null;
	}

	/**
	 * Taps what shows text in the newest window showing it, once one does: a list row through its
	 * list, else its clickable holder.
	 */
	static void tap(String text) {
		Harness.waitUntil(() -> find(window(text), text) != null, 3000);
		View v = find(window(text), text);
		while (true) {
			ViewParent parent = v.getParent();
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
			if (v.isClickable()) {
				v.performClick();
				return;
			}
			v = (View) parent;
		}
	}

	/** The row of the list that shows text. */
	static View row(ViewGroup list, String text) {
		View v = find(list, text);
		while (v.getParent() != list) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** The first shown text view under root that shows exactly text, or null. */
	static View find(View root, String text) {
		if (root == null || !root.isShown()) {
			return null;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return root instanceof TextView && ((TextView) root).getText().toString().equals(text) ? root : null;
	}
}
