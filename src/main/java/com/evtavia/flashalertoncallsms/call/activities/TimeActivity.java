/*
 * Lets the user build alert schedules from four picks (start time, end time, start date, end date)
 * and lists the stored schedules as cards, where a tap offers deletion. A tap on a setter view
 * records which end is being picked and opens the shared time or date picker. The picker callback
 * writes the formatted value to SharedPreferences under TIME_FROM, TIME_TO, DATE_FROM or DATE_TO
 * and sets a matching flag. Once all four flags are set, it builds an AlertSchedule from the
 * preference strings, inserts it through DatabaseHelper and restarts the activity, so onCreate
 * reloads the list from the database.
 */
package com.evtavia.flashalertoncallsms.call.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.github.fafaldo.fabtoolbar.widget.FABToolbarLayout;
import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.adapter.ScheduleAdapter;
import com.evtavia.flashalertoncallsms.call.database.DatabaseHelper;
import com.evtavia.flashalertoncallsms.call.model.AlertSchedule;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@SuppressLint("NewApi")
public class TimeActivity extends AppCompatActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener

{

    private FABToolbarLayout fabToolbar;
    private View fabButton;
    private TextView timeFromView;
    private TextView timeToView;
    private TextView dateFromView;
    private TextView dateToView;
    /**
     * The four set flags live only in memory and are not saved in onSaveInstanceState. A restart
     * or recreation clears them while the preference strings remain, so all four picks must be
     * made again before another insert.
     */
    private boolean timeFromSet = false;
    private boolean timeToSet = false;
    private String timeFromText;
    private String timeToText;
    private String dateFromText;
    private String dateToText;
    private boolean dateFromSet = false;
    private boolean dateToSet = false;
    /**
     * Set in onClick before a picker opens and saved in onSaveInstanceState; they tell the shared
     * callbacks whether the result fills the from end or the to end.
     */
    private boolean pickingDateFrom;
    private boolean pickingTimeFrom;
    private DatabaseHelper alertStore;
    /**
     * Rows as read in onCreate, with their ids; the delete dialog indexes this list by card
     * position.
     */
    private List<AlertSchedule> storedAlerts;
    /**
     * Copies shown by the adapter, built by loadAlerts from a second getTimeDates call. A card's
     * position matches an entry in storedAlerts only while both calls return rows in the same
     * order.
     */
    private ArrayList<AlertSchedule> alertList;
    private RecyclerView cardList;
    private SwipeRefreshLayout swipeRefresh;

    LinearLayoutManager layoutManager;
    SharedPreferences prefs;
    /**
     * Re-fetched before each write in the picker callbacks.
     */
    SharedPreferences.Editor editor;
    ScheduleAdapter adapter;

    /**
     * Copies only the four time and date fields into fresh objects, leaving out the id; deletion
     * takes the id from storedAlerts instead. The method appends, and alertList is new in each
     * onCreate, so rows are not doubled.
     */
    private void loadAlerts() {

        for (AlertSchedule alert : alertStore.getTimeDates()) {

            AlertSchedule alertFromStore = new AlertSchedule();
            alertFromStore.setTimeFrom(alert.getTimeFrom());
            alertFromStore.setTimeTo(alert.getTimeTo());
            alertFromStore.setDateFrom(alert.getDateFrom());
            alertFromStore.setDateTo(alert.getDateTo());
            alertList.add(alertFromStore);

        }
    }


    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_setting_layout);

        // Picked values persist here across restarts, so the completeness check reads the strings
        // saved by earlier picks.
        prefs = getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // A picker still open across recreation goes on filling the field it was opened for.
        pickingTimeFrom = savedInstanceState != null && savedInstanceState.getBoolean("pickingTimeFrom");
        pickingDateFrom = savedInstanceState != null && savedInstanceState.getBoolean("pickingDateFrom");
        alertStore = new DatabaseHelper(this);
        storedAlerts = alertStore.getTimeDates();

        alertList = new ArrayList<>();
        cardList = (RecyclerView) findViewById(R.id.cardList);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);

        cardList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        cardList.setLayoutManager(layoutManager);


        try {
            // An exception part-way through leaves alertList partly filled; the adapter is still
            // created with what was copied.
            loadAlerts();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        adapter = new ScheduleAdapter(this, alertList);

        cardList.setAdapter(adapter);
        adapter.setOnItemClickListener(itemClickListener);

        fabToolbar = (FABToolbarLayout) findViewById(R.id.fabtoolbar);
        fabButton = findViewById(R.id.fabtoolbar_fab);
        timeFromView = (TextView) findViewById(R.id.time_from_setter);
        timeToView = (TextView) findViewById(R.id.time_to_setter);
        dateFromView = (TextView) findViewById(R.id.date_from_setter);
        dateToView = (TextView) findViewById(R.id.date_to_setter);
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resetting the counter means the first back press after reopening the toolbar
                // hides it again rather than leaving.
                backPressCount = 0;
                fabToolbar.show();
            }
        });
        timeFromView.setOnClickListener(this);
        timeToView.setOnClickListener(this);
        dateFromView.setOnClickListener(this);
        dateToView.setOnClickListener(this);

        swipeRefresh.setColorScheme(
                R.color.status_red, R.color.colorLightDark, R.color.colorPrimaryDark, R.color.colorPrimary
        );

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After 2500 ms the activity relaunches itself with its own intent, which reruns
                // onCreate and reloads the list from the database.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        startActivity(getIntent());
                        swipeRefresh.setRefreshing(false);
                    }
                }, 2500);
            }
        });

    }

    ScheduleAdapter.OnItemClickListener itemClickListener = new ScheduleAdapter.OnItemClickListener() {

        @Override
        @SuppressLint("ResourceType")
        public void onItemClick(View v, final int position) {
            new AlertDialog.Builder(TimeActivity.this, R.style.AppCompatAlertDialogStyle)
                    .setIcon(android.R.drawable.ic_delete)
                    .setTitle(getString(R.string.delete_item_list_dialog_heading))
                    .setMessage(getString(R.string.delete_item_list_dialog_msg))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The card position picks the stored row, and only its id is passed on
                            // to the delete.
                            AlertSchedule storedSchedule = storedAlerts.get(position);
                            alertStore.deleteTimeDate(new AlertSchedule(storedSchedule.getId()));
                            // The new instance reloads from the database, so the deleted row no
                            // longer shows.
                            startActivity(new Intent(getIntent()));
                            finish();
                        }
                    }).setNegativeButton("NO", null).show();
        }
    };

    private void showTimePicker() {

        Calendar cal = Calendar.getInstance();
        // Opens at the current hour and minute; false selects a 12-hour display.
        TimePickerDialog picker = TimePickerDialog.newInstance(
                TimeActivity.this, cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                false);

        picker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d("TimePicker", "Dialog was cancelled");
            }
        });

        picker.setThemeDark(true);
        picker.setTitle(getString(pickingTimeFrom ? R.string.time_from : R.string.time_to));
        // Steps of 1 hour, 1 minute and 5 seconds; onTimeSet drops the seconds anyway.
        picker.setTimeInterval(1, 1, 5);
        picker.setOkText(R.string.set_time);
        // onResume finds the picker again by this tag after a recreation.
        picker.show(getFragmentManager(), "Timepickerdialog");
    }

    private void showDatePicker() {

        Calendar currentCal = Calendar.getInstance();

        DatePickerDialog datePicker = DatePickerDialog.newInstance(
                TimeActivity.this,
                currentCal.get(Calendar.YEAR),
                currentCal.get(Calendar.MONTH),
                currentCal.get(Calendar.DAY_OF_MONTH)
        );

        // Today is the earliest selectable day for both the from date and the to date.
        datePicker.setMinDate(currentCal);
        datePicker.setThemeDark(true);
        datePicker.setTitle(getString(pickingDateFrom ? R.string.date_from : R.string.date_to));

        datePicker.setOkText(R.string.set_date);

        datePicker.show(getFragmentManager(), "Datepickerdialog");
    }


    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

        if (pickingDateFrom) {

            // monthOfYear counts from 0, so 1 is added, and no part is zero-padded: day 5 of the
            // first month ends in "-1-5".
            dateFromText = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;

            editor = prefs.edit();
            editor.putString("DATE_FROM", dateFromText);
            // commit writes synchronously, so the preference reads in the completeness check below
            // already see this value.
            editor.commit();

            dateFromSet = true;
            dateFromView.setSingleLine(false);
            dateFromView.setText(Html.fromHtml("Date From" + "\n" + "<font color='" +
                    getResources().getColor(R.color.main_light_dark) + "'>" + dateFromText + "</font>"));

            // Only true once all four picks have been made since the last insert or restart, in
            // any order.
            if (timeFromSet && timeToSet && dateFromSet && dateToSet) {

                // Built from the preference strings, not the text fields, so an empty string
                // stands in for any key never written.
                AlertSchedule schedule = new AlertSchedule(prefs.getString("TIME_FROM", ""), prefs.getString("TIME_TO", ""),
                        prefs.getString("DATE_FROM", ""), prefs.getString("DATE_TO", ""));

                alertStore.insertTimeDate(schedule);

                // alertList is unchanged at this point; the new schedule appears after the restart
                // below, when onCreate reloads from the database.
                adapter.notifyDataSetChanged();

                timeFromSet = false;
                timeToSet = false;
                dateFromSet = false;
                dateToSet = false;

                finish();
                startActivity(getIntent());

            }
        }

        // pickingDateFrom does not change between the two checks, so exactly one of the two
        // branches runs for each pick.
        if (!pickingDateFrom) {

            dateToText = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;

            editor = prefs.edit();
            editor.putString("DATE_TO", dateToText);
            editor.commit();

            dateToSet = true;

            dateToView.setSingleLine(false);
            dateToView.setText(Html.fromHtml("Date TO" + "\n" + "<font color='" +
                    getResources().getColor(R.color.main_light_dark) + "'>" + dateToText + "</font>"));

            if (timeFromSet && timeToSet && dateFromSet && dateToSet) {
                AlertSchedule schedule = new AlertSchedule(prefs.getString("TIME_FROM", ""), prefs.getString("TIME_TO", ""),
                        prefs.getString("DATE_FROM", ""), prefs.getString("DATE_TO", ""));

                alertStore.insertTimeDate(schedule);

                adapter.notifyDataSetChanged();

                timeFromSet = false;
                timeToSet = false;
                dateFromSet = false;
                dateToSet = false;

                finish();
                startActivity(getIntent());

            }
        }
    }


    private void showPrivacyPolicy() {
        // Kept in the webView field and created afresh for each dialog; the cache is cleared
        // first.
        webView = new WebView(this);
        webView.clearCache(true);

        webView.getSettings().setJavaScriptEnabled(true);

        final Activity activity = this;
        webView.setWebViewClient(new WebViewClient() {

            @SuppressLint("WrongConstant")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error only shows its description in a toast; the dialog still opens with
                // the WebView.
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
            }
        });

        //Load url in webView
        webView.loadUrl("https://privacy-policy.example/home");

        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(true);
        dialog.setView(webView);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Close", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismiss alert dialog
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Converts the 24-hour pick to the "h:mm a" text the receivers compare: 14:05 gives "2:05 PM",
     * 9:30 gives "9:30 AM" and 12:30 gives "12:30 PM". The seconds value is ignored.
     */
    @Override
    public void onTimeSet(TimePickerDialog timePicker, int hourOfDay, int minute, int second) {

        if (pickingTimeFrom) {

            // The calendar date is fixed and only the hour and minute matter. The AM/PM marker
            // comes from the default locale, since no locale is given to SimpleDateFormat.
            timeFromText = new SimpleDateFormat("h:mm a").format(new GregorianCalendar(1970, 0, 1, hourOfDay, minute).getTime());

            editor = prefs.edit();
            editor.putString("TIME_FROM", timeFromText);
            editor.commit();


            timeFromSet = true;
            timeFromView.setSingleLine(false);
            timeFromView.setText(Html.fromHtml("Time From" + "\n" + "<font color='" +
                    getResources().getColor(R.color.main_light_dark) + "'>" + timeFromText + "</font>"));

            if (timeFromSet && timeToSet && dateFromSet && dateToSet) {
                AlertSchedule schedule = new AlertSchedule(prefs.getString("TIME_FROM", ""), prefs.getString("TIME_TO", ""),
                        prefs.getString("DATE_FROM", ""), prefs.getString("DATE_TO", ""));

                alertStore.insertTimeDate(schedule);


                adapter.notifyDataSetChanged();

                timeFromSet = false;
                timeToSet = false;
                dateFromSet = false;
                dateToSet = false;

                finish();
                startActivity(getIntent());

            }
        }

        // Mirrors the date callback: pickingTimeFrom is not changed above, so only one of the two
        // branches runs.
        if (!pickingTimeFrom) {

            timeToText = new SimpleDateFormat("h:mm a").format(new GregorianCalendar(1970, 0, 1, hourOfDay, minute).getTime());

            editor = prefs.edit();
            editor.putString("TIME_TO", timeToText);
            editor.commit();

            timeToSet = true;

            timeToView.setSingleLine(false);
            timeToView.setText(Html.fromHtml("Time TO" + "\n" + "<font color='" +
                    getResources().getColor(R.color.main_light_dark) + "'>" + timeToText + "</font>"));

            if (timeFromSet && timeToSet && dateFromSet && dateToSet) {
                AlertSchedule schedule = new AlertSchedule(prefs.getString("TIME_FROM", ""), prefs.getString("TIME_TO", ""),
                        prefs.getString("DATE_FROM", ""), prefs.getString("DATE_TO", ""));

                alertStore.insertTimeDate(schedule);


                adapter.notifyDataSetChanged();

                timeFromSet = false;
                timeToSet = false;
                dateFromSet = false;
                dateToSet = false;

                finish();
                startActivity(getIntent());

            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the which-end flags survive recreation; the four set flags and the typed texts do
        // not.
        outState.putBoolean("pickingTimeFrom", pickingTimeFrom);
        outState.putBoolean("pickingDateFrom", pickingDateFrom);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Pickers restored by the fragment manager after a recreation would still hold the old
        // instance as their listener, so each one found is re-pointed at this activity.
        TimePickerDialog tp = (TimePickerDialog) getFragmentManager().findFragmentByTag("Timepickerdialog");
        DatePickerDialog dp = (DatePickerDialog) getFragmentManager().findFragmentByTag("Datepickerdialog");

        if (tp != null)
            tp.setOnTimeSetListener(this);

        if (dp != null)
            dp.setOnDateSetListener(this);
    }

    @Override
    public void onClick(View v) {

        // Each setter view sets which end is being picked before the matching picker opens, so the
        // callback knows where the result goes.
        switch (v.getId()) {

            case R.id.time_from_setter:

                pickingTimeFrom = true;

                showTimePicker();

                break;


            case R.id.time_to_setter:

                pickingTimeFrom = false;

                showTimePicker();

                break;

            case R.id.date_from_setter:

                pickingDateFrom = true;

                showDatePicker();

                break;

            case R.id.date_to_setter:

                pickingDateFrom = false;

                showDatePicker();

                break;


        }
    }

    /**
     * Counts back presses since the last fab tap; any count of 2 or more leaves through
     * super.onBackPressed.
     */
    int backPressCount = 0;

    // The first press collapses the toolbar, the second one leaves the screen
    @SuppressLint("WrongConstant")
    @Override
    public void onBackPressed() {
        backPressCount++;
        if (backPressCount < 2) {
            fabToolbar.hide();
            Toast.makeText(TimeActivity.this, R.string.press_again_back, Toast.LENGTH_SHORT).show();
        }
        else {
            super.onBackPressed();
        }

    }

    WebView webView;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return true;
    }

    @SuppressLint("WrongConstant")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.like_btn) {
            // The market URI is tried first, and the web store page is opened only when no app
            // handles it.
            String packageName = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            }
            catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
            }
            return true;
        }
        if (id == R.id.privacy) {

            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            // With no active network a toast explains the refusal; a network that exists but is
            // not CONNECTED returns true without any message.
            if (activeNetInfo == null) {
                Toast.makeText(this, "No network connection available", Toast.LENGTH_SHORT).show();
                return true;
            }
            if (activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {
                showPrivacyPolicy();
            }
            return true;
        }
        if (id == R.id.action_mail) {
            // ACTION_SENDTO with a mailto URI limits the handlers to mail apps, and the chooser
            // lets the user pick one.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("text/plain");
            intent.setData(Uri.parse("mailto:feedback@mail.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Flash on call app feedback");
            try {
                startActivity(Intent.createChooser(intent, "Send email..."));
            }
            catch (ActivityNotFoundException anfe) {
                // Only reached when no activity can handle the chooser intent.
                Toast.makeText(TimeActivity.this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        // Any other item id is left to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
