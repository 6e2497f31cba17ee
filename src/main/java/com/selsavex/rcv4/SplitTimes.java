/*
 * Holds one split as a database id, a race number and a time, with getters and setters and a
 * toString that joins race number and time with a space, such as "42 3723456".
 */
package com.selsavex.rcv4;

public class SplitTimes {

    private long mId;
    private String mRaceNumber;
    private long mTime;

    public long getmId() {
        return mId;
    }
    public void setmId(long mId) {
        this.mId = mId;
    }

    public long getmTime() {
        return mTime;
    }
    public void setmTime(long mTime) {
        this.mTime = mTime;
    }

    public String getmRaceNumber() {
        return mRaceNumber;
    }
    public void setmRaceNumber(String mRaceNumber) {
        this.mRaceNumber = mRaceNumber;
    }

    @Override
    public String toString() {
        return mRaceNumber + " " + mTime;
    }
}
