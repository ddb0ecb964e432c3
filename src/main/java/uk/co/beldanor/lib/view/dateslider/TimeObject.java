/*
 * Holds an item's display text with its start and end times; all three fields are final.
 */
package uk.co.beldanor.lib.view.dateslider;

public class TimeObject {
    public final CharSequence text;
    public final long startTime;
    public final long endTime;

    public TimeObject(CharSequence pText, long pStartTime, long pEndTime) {
        text = pText;
        startTime = pStartTime;
        endTime = pEndTime;
    }
}
