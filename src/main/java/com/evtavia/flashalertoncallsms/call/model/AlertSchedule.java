/*
 * A plain mutable holder: every field has a getter and a setter, and nothing is parsed or checked,
 * so a from value may come after its to value.
 */
package com.evtavia.flashalertoncallsms.call.model;

/**
 * One row of the time_date table: a time window and a date range, as the pickers format them.
 */
public class AlertSchedule {

    /**
     * 0 unless it is given through the id constructor or setId.
     */
    private int id;
    private String timeFrom;
    private String timeTo;
    private String dateFrom;
    private String dateTo;

    public AlertSchedule() {
    }

    /**
     * Only the id is set; the four strings stay null.
     */
    public AlertSchedule(int id) {
        this.id = id;
    }

    /**
     * The id stays 0 here until setId is called.
     */
    public AlertSchedule(String timeFrom, String timeTo, String dateFrom, String dateTo) {
        this.timeFrom = timeFrom;
        this.timeTo = timeTo;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(String timeFrom) {
        this.timeFrom = timeFrom;
    }

    public String getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(String timeTo) {
        this.timeTo = timeTo;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }
}
