// Stand-in for android-wheel's NumericWheelAdapter as this app's copy had it: items min, min+step, ... up to max,
// the current one drawn larger.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {
    private final int min;
    private final int max;
    private final int step;
    private final String format;
    private int currentValue;

    public NumericWheelAdapter(Context context, int min, int max, String format) {
        this(context, min, max, format, 1);
    }

    public NumericWheelAdapter(Context context, int min, int max, String format, int step) {
        super(context);
        this.min = min;
        this.max = max;
        this.format = format;
        this.step = step;
    }

    public void setCurrentValue(int index) {
        currentValue = index;
    }

    @Override
    public int getItemsCount() {
        return (max - min) / step + 1;
    }

    @Override
    protected CharSequence getItemText(int index) {
        // A null format throws here, unlike android-wheel's adapter, which then shows the plain
        // number.
        return String.format(format, min + index * step);
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = super.getItem(index, convertView, parent);
        TextView text = getTextView(view);
        text.setTextSize(index == currentValue ? 22 : 14);
        text.setTextColor(index == currentValue ? 0xFF000000 : 0xFFBDBDBD);
        return view;
    }
}
