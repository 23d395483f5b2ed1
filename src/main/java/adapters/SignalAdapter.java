package adapters;

import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.RecyclerView;

import com.melrotia.cellinfolite.R;

import java.util.ArrayList;
import java.util.Date;

import model.AggregatePoint;

/**
 * Rows of the signal history list: one period each, with its start and, per network type that was
 * measured, the count and the average in dBm.
 */
public class SignalAdapter extends RecyclerView.Adapter<SignalAdapter.RowHolder> {

    static final int[] TYPES = {6, 5, 4, 3, 0};
    static final int[] TYPE_LABELS = {R.string.networkType6, R.string.networkType5, R.string.networkType4,
            R.string.networkType3, R.string.networkType0};

    ContextThemeWrapper context;
    ArrayList<AggregatePoint> items = new ArrayList<>();

    public SignalAdapter(ContextThemeWrapper context) {
        this.context = context;
    }

    /**
     * Takes the list as it is; the caller asks for the redraw.
     */
    public void setItems(ArrayList<AggregatePoint> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView row = new TextView(context);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        AggregatePoint point = items.get(position);
        int[] averages = point.getAverages();

        StringBuilder text = new StringBuilder();
        text.append(DateFormat.getDateFormat(context).format(new Date(point.startTime)));
        text.append(' ');
        text.append(DateFormat.getTimeFormat(context).format(new Date(point.startTime)));

        for (int i = 0; i < TYPES.length; i++) {
            int count = point.getCount(TYPES[i]);
            if (count <= 0) continue;
            text.append('\n').append(context.getString(TYPE_LABELS[i])).append(": ").append(count);
            // No-signal readings carry no level worth showing.
            if (TYPES[i] != 0) {
                text.append(context.getString(R.string.signal_average_format, averages[TYPES[i]]));
            }
        }
        holder.text.setText(text);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        TextView text;

        RowHolder(TextView itemView) {
            super(itemView);
            text = itemView;
        }
    }
}
