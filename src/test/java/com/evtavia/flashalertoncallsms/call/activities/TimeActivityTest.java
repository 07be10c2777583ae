/*
 * Robolectric tests that drive TimeActivity through its real views: picking a time window and a
 * date range, reloading the saved schedule card and deleting it, swipe refresh, back-press
 * handling of the toolbar, and the options menu. Every test builds a fresh activity with open(),
 * and picker dialogs are fetched by the fragment tags the activity shows them under, with their
 * callbacks invoked directly using chosen values. Saved schedules are read back through
 * DatabaseHelper.getTimeDates(), so the assertions check what reached the database, not only what
 * the views display.
 */
package com.evtavia.flashalertoncallsms.call.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.database.DatabaseHelper;
import com.evtavia.flashalertoncallsms.call.model.AlertSchedule;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimeActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * setup() runs create, start and resume; idling the main looper afterwards runs whatever the
     * activity posted during those steps, so assertions see a settled screen.
     */
    private TimeActivity open() {
        TimeActivity activity = Robolectric.buildActivity(TimeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Clicks a setter view that shows a picker fragment, then forces the pending fragment
     * transaction so findFragmentByTag finds it at once instead of returning null. The cast is
     * unchecked, so a wrong type fails only at the caller.
     */
    private <T> T picked(TimeActivity activity, int setterId, String tag) {
        activity.findViewById(setterId).performClick();
        activity.getFragmentManager().executePendingTransactions();
        return (T) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * A new helper on each call reads the table as it is now, so rows the activity wrote since the
     * last call are seen.
     */
    private List<AlertSchedule> rows() {
        return new DatabaseHelper(app).getTimeDates();
    }

    @Test
    public void fourPickedValuesSaveACardThatATapDeletes() {
        TimeActivity activity = open();
        // The FAB opens the toolbar that holds the four setter views, so this must happen before
        // any of them is clicked.
        activity.findViewById(R.id.fabtoolbar_fab).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabtoolbar_toolbar).getVisibility());

        // Hours are 24-hour: 9 and 30 come back as "9:30 AM", 12 and 5 as "12:05 PM".
        activity.onTimeSet(this.<TimePickerDialog>picked(activity, R.id.time_from_setter, "Timepickerdialog"), 9, 30, 0);
        activity.onTimeSet(this.<TimePickerDialog>picked(activity, R.id.time_to_setter, "Timepickerdialog"), 12, 5, 0);
        // Months are zero-based: month 11 of 2026 is stored as 2026-12-20, and month 0 of 2027
        // below as 2027-1-5, with no zero padding.
        activity.onDateSet(this.<DatePickerDialog>picked(activity, R.id.date_from_setter, "Datepickerdialog"), 2026, 11, 20);
        // Three of the four values save nothing.
        assertTrue(rows().isEmpty());
        activity.onDateSet(this.<DatePickerDialog>picked(activity, R.id.date_to_setter, "Datepickerdialog"), 2027, 0, 5);

        List<AlertSchedule> rows = rows();
        assertEquals(1, rows.size());
        assertEquals("9:30 AM", rows.get(0).getTimeFrom());
        assertEquals("12:05 PM", rows.get(0).getTimeTo());
        assertEquals("2026-12-20", rows.get(0).getDateFrom());
        assertEquals("2027-1-5", rows.get(0).getDateTo());
        // Saving finishes the activity and starts it again, which is how the list refreshes; the
        // restart intent is reused to build the reloaded instance.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimeActivity.class.getName(), restart.getComponent().getClassName());

        TimeActivity reloaded = Robolectric.buildActivity(TimeActivity.class, restart).setup().get();
        RecyclerView cards = reloaded.findViewById(R.id.cardList);
        // RecyclerView creates item views only during layout, so a measure and a fixed 720 by 1000
        // layout are needed before findViewHolderForAdapterPosition returns a holder.
        cards.measure(0, 0);
        cards.layout(0, 0, 720, 1000);
        View card = cards.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Time: 9:30 AM", ((TextView) card.findViewById(R.id.time_from)).getText().toString());
        assertEquals("2027-1-5", ((TextView) card.findViewById(R.id.date_to)).getText().toString());

        // Tapping the card asks for confirmation; the positive button deletes the row, and idling
        // runs posted work before the table is read.
        card.findViewById(R.id.card_view).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows().isEmpty());
        assertTrue(reloaded.isFinishing());
    }

    @Test
    public void swipeReloadsAndBackClosesTheToolbarFirst() throws Exception {
        TimeActivity activity = open();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection so onRefresh can be called without simulating a swipe; this ties the test to
        // that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Idling for 2.5 s of looper time runs delayed messages too, which a plain idle() would
        // leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(activity.isFinishing());
        assertEquals(TimeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        TimeActivity other = open();
        other.findViewById(R.id.fabtoolbar_fab).performClick();
        // The first back press only closes the open toolbar and shows the press-again toast; the
        // activity stays open.
        other.onBackPressed();
        assertEquals(View.GONE, other.findViewById(R.id.fabtoolbar_toolbar).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.fabtoolbar_fab).getVisibility());
        assertEquals(app.getString(R.string.press_again_back), ShadowToast.getTextOfLatestToast());
        assertTrue(!other.isFinishing());
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void menuRatesMailsAndNeedsANetworkForPrivacy() {
        TimeActivity activity = open();
        // The rate item opens the market URI for this app's package name.
        shadowOf(activity).clickMenuItem(R.id.like_btn);
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_mail);
        // The mail item starts a chooser, so the mail intent itself is the one wrapped under
        // EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));

        // With no active network the privacy item opens nothing and only shows a toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.privacy);
        assertEquals("No network connection available", ShadowToast.getTextOfLatestToast());
    }
}
