/*
 * Contract for a time view that copies values from a TimeObject or another TimeView and reports
 * start, end, text and an out-of-bounds flag.
 */
package uk.co.beldanor.lib.view.dateslider.timeview;

import uk.co.beldanor.lib.view.dateslider.TimeObject;

public interface TimeView {
    void setVals(TimeObject pTimeObject);
    void setVals(TimeView pTimeView);
    long getStartTime();
    long getEndTime();
    String getTimeText();
    boolean isOutOfBounds();
    void setOutOfBounds(boolean pOutOfBounds);
}
