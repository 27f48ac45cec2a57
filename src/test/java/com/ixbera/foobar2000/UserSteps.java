/*
 * Helpers through which tests act as a user on MainActivity's window. They find views by visible
 * text, scroll a page's list until a row shows, tap, type and long-press for a context menu, and
 * answer activity requests and permission settings through Robolectric's shadows. Subclasses must
 * set `activity` before calling any of them. Each action ends by idling the main looper, so work
 * the app posted in reply has run before the next assertion.
 */
package com.ixbera.foobar2000;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** What a user does on the main screen's pages: open rows, tap, type, long-press for a menu. */
abstract class UserSteps {
    MainActivity activity;

    static void idle() { ShadowLooper.idleMainLooper(); }

    /**
     * Returns the texts `StartTest.texts` collects from the whole window; failure messages print
     * them.
     */
    List<String> shown() { return StartTest.texts(activity.getWindow().getDecorView()); }

    /** The page's list: the one called listView, else the first shown. */
    AbsListView list() {
        AbsListView named = activity.findViewById(R.id.listView);
        // Pages without a view called `listView` fall back to the first visible list found
        // depth-first.
        return named != null ? named : firstList(activity.getWindow().getDecorView());
    }

    static AbsListView firstList(View v) {
        // A hidden subtree is skipped whole, so a list kept on a page behind the current one is
        // never taken.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof AbsListView) return (AbsListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AbsListView l = firstList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** The row showing text, scrolled into view. */
    int row(String text) {
        AbsListView lv = list();
        // Each round first checks the rows now on screen, then selects position `top` to scroll
        // further. A row already showing is found with no scrolling, and after `getCount()` rounds
        // the text counts as missing. The result is an adapter position, not a child index.
        for (int top = 0; top < lv.getCount(); top++) {
            for (int i = 0; i < lv.getChildCount(); i++) {
                if (StartTest.texts(lv.getChildAt(i)).contains(text)) return lv.getFirstVisiblePosition() + i;
            }
            lv.setSelection(top);
            idle();
        }
        throw new AssertionError(text + " not in " + shown());
    }

    void open(String text) {
        AbsListView lv = list();
        int pos = row(text);
        // The view passed is the row's child: position 12 with 10 as the first visible position is
        // child 2.
        lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, lv.getItemIdAtPosition(pos));
        idle();
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // Only an exact, whole-text match on a visible TextView counts; the first found
        // depth-first wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** A user's tap, a moment after the page came up. */
    void click(String text) {
        // Posts due within 300 ms run before the view is searched for, as if the user waited a
        // moment.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        View v = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text + " not in " + shown(), v);
        v.performClick();
        idle();
    }

    /** Long-press a row and pick a command of its context menu. */
    void menu(String text, String command) {
        AbsListView lv = list();
        menu(lv, lv.getChildAt(row(text) - lv.getFirstVisiblePosition()), command);
    }

    /** Long-press a list's row and pick a command of its context menu. */
    void menu(AbsListView lv, View child, String command) {
        // The menu is taken to be the latest dialog, an AlertDialog whose list items are compared
        // by their string form; the item click passes no view.
        assertTrue(lv.showContextMenuForChild(child));
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) d).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (String.valueOf(items.getItemAtPosition(i)).equals(command)) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Reached only when no menu item's text equals `command`.
        throw new AssertionError(command);
    }

    /** The host's picker answers the request the app made. */
    void answer(android.content.Intent data) {
        // Each call takes the next request the shadow recorded and delivers RESULT_OK with `data`
        // to it.
        android.content.Intent request = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        org.robolectric.Shadows.shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, data);
        idle();
    }

    /** The user grants or denies all-files access in the system settings. */
    void allFilesAccess(int mode) {
        android.app.AppOpsManager ops = activity.getSystemService(android.app.AppOpsManager.class);
        // Sets the mode of the all-files app op for this app's own uid and package.
        org.robolectric.Shadows.shadowOf(ops).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), activity.getPackageName(), mode);
    }

    void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    static EditText findEdit(View v) {
        // Unlike `find` and `firstList`, this also searches hidden views.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

}
