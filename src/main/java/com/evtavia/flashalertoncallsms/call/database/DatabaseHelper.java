/*
 * Stores alert schedules in the time_date table of a SQLite database named FlashOnCall; each row
 * holds a from and to time and a from and to date as text. Rows are added, listed and removed one
 * AlertSchedule at a time, keyed by the integer id SQLite assigns.
 */
package com.evtavia.flashalertoncallsms.call.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtavia.flashalertoncallsms.call.model.AlertSchedule;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper
{
    private static final String TABLE_TIME_DATE = "time_date";

    public DatabaseHelper(Context context)
    {
        // Version 1; raising it triggers onUpgrade, which discards all stored schedules.
        super(context, "FlashOnCall", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // id INTEGER PRIMARY KEY aliases the rowid, so inserts that omit id receive a fresh value.
        db.execSQL("CREATE TABLE time_date(id INTEGER PRIMARY KEY,timefrom TEXT,timeto TEXT,datefrom TEXT,dateto TEXT)");
    }



    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // There is no migration: the table is dropped and recreated, so existing rows are lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIME_DATE);
        onCreate(db);
    }



    public List<AlertSchedule> getTimeDates()
    {
        List<AlertSchedule> alertScheduleList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM time_date", null);
        // Walks from the last row to the first, so the list comes out in reverse of the query's
        // row order; an empty table makes moveToLast false and returns an empty list.
        if (cursor.moveToLast())
        {
            do
            {
                AlertSchedule alertSchedule = new AlertSchedule();
                // The id column is read as text and parsed to an int.
                alertSchedule.setId(Integer.parseInt(cursor.getString(0)));
                alertSchedule.setTimeFrom(cursor.getString(1));
                alertSchedule.setTimeTo(cursor.getString(2));
                alertSchedule.setDateFrom(cursor.getString(3));
                alertSchedule.setDateTo(cursor.getString(4));
                alertScheduleList.add(alertSchedule);
            } while (cursor.moveToPrevious());
        }
        cursor.close();
        return alertScheduleList;
    }

    public void insertTimeDate(AlertSchedule alertSchedule)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // id is left out so SQLite assigns it; the new id returned by insert is discarded, so the
        // passed schedule's id is not updated.
        values.put("timefrom", alertSchedule.getTimeFrom());
        values.put("timeto", alertSchedule.getTimeTo());
        values.put("datefrom", alertSchedule.getDateFrom());
        values.put("dateto", alertSchedule.getDateTo());
        System.out.println("DATE: "+alertSchedule.getDateFrom() + " TIME: "+ alertSchedule.getTimeFrom() + " "+"ID: "+alertSchedule.getId());
        db.insert(TABLE_TIME_DATE, null, values);
        db.close();
    }

    public void deleteTimeDate(AlertSchedule alertSchedule)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches on the schedule's id; an id with no row deletes nothing.
        db.delete(TABLE_TIME_DATE, "id = ?", new String[]{String.valueOf(alertSchedule.getId())});

        System.out.println("Item Deleted: "+ alertSchedule.getId() );
        db.close();
    }

}
