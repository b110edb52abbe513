/*
 * Holds one scheduled notification: due time in epoch milliseconds, id, texts, drawable names,
 * remaining count and repeat interval in milliseconds. Its ordering sorts by time and then by id,
 * so a TreeSet treats two entries as the same only when both match.
 */
package com.acme.sdk.push;

public class PushInfo implements Comparable<PushInfo>{
    public long time;
    public int id;
    public String title;
    public String description;
    public String icon;
    /**
     * 1 means one delivery left and 0 means repeat without end, as the service receiver reads it.
     */
    public int countLeft;
    public long delay;

    public String iconBig;

    public PushInfo(long time, int id, String title, String description, String icon, String iconBig, int countLeft, long delay) {
        this.time = time;
        this.id = id;
        this.title = title;
        this.description = description;
        this.icon = icon;
        this.countLeft = countLeft;
        this.delay = delay;
        this.iconBig = iconBig;
    }

    public PushInfo() {
    }

    @Override
    public int compareTo(PushInfo o) {
        // Equal times are ordered by id, so pushes due at the same moment are all kept.
        int byTime = Long.compare(this.time, o.time);
        return byTime != 0 ? byTime : Integer.compare(this.id, o.id);
    }
}
