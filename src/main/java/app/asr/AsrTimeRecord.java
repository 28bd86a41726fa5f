package app.asr;

import org.json.JSONArray;

public final class AsrTimeRecord {
    /**
     * Null until setEvents is called.
     */
    public JSONArray events;
    /**
     * -1 marks a time not yet recorded; all four times start unset.
     */
    public long beginTime = -1L;
    public long endTime = -1L;
    public long firstTime = -1L;
    public long lastTime = -1L;
    /**
     * Starts enabled. disable() is one-way, since nothing here turns it back on.
     */
    public boolean enabled = true;

    public final void disable() {
        this.enabled = false;
    }

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }


    /**
     * @return the beginTime
     */
    public long getBeginTime() {
        return beginTime;
    }

    /**
     * @param beginTime the beginTime to set
     */
    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    /**
     * @return the endTime
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * @param endTime the endTime to set
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * @return the lastTime
     */
    public long getLastTime() {
        return lastTime;
    }

    /**
     * @param lastTime the lastTime to set
     */
    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }


    /**
     * @return the firstTime
     */
    public long getFirstTime() {
        return firstTime;
    }

    /**
     * @param firstTime the firstTime to set
     */
    public void setFirstTime(long firstTime) {
        this.firstTime = firstTime;
    }


    /**
     * @return the events
     */
    public JSONArray getEvents() {
        return events;
    }

    /**
     * @param events the events to set
     */
    public void setEvents(JSONArray events) {
        this.events = events;
    }
}
