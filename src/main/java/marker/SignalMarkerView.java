package marker;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.melrotia.cellinfolite.R;

import java.util.Locale;

/**
 * Marker of the signal chart: shows the selected point's value in the layout's text view.
 */
public class SignalMarkerView extends MarkerView {

    private final TextView content;

    public SignalMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        content = findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        content.setText(String.format(Locale.US, "%.0f", e.getY()));
        super.refreshContent(e, highlight);
    }
}
