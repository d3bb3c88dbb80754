package com.selrobex.starrtcsdk.socket;

/** The VoIP schedule that StarSocket hands to its callback. */
public class StarScheduleInfo {
    public String scheduleTargetId;
    public String scheduleType;
    public String scheduleServer;
    /**
     * Pairs with scheduleServer to form the address of the schedule.
     */
    public int schedulePort;
    public long ts;
}
