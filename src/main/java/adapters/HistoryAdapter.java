package adapters;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrotia.cellinfolite.R;

import java.util.ArrayList;

import com.pelmelix.signalhistory.activity.FragmentHolderActivity;

import model.CustomArea;
import signal.map.ZoneManager;

/**
 * Rows of the saved-area list: the area's name and its measurement count. Tapping a row selects
 * that area in ZoneManager and opens its summary.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.AreaHolder> {

    ArrayList<CustomArea> zones;
    Activity activity;

    public HistoryAdapter(ArrayList<CustomArea> zones, Activity activity) {
        this.zones = zones;
        this.activity = activity;
    }

    public ArrayList<CustomArea> getZones() {
        return zones;
    }

    /**
     * Replaces the list and redraws.
     */
    public void setZones(ArrayList<CustomArea> zones) {
        this.zones = zones;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AreaHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView row = new TextView(activity);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, activity.getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new AreaHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull final AreaHolder holder, int position) {
        CustomArea zone = zones.get(position);
        holder.text.setText(activity.getString(R.string.area_row_format, zone.name, zone.getMeasurementCount()));
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = holder.getAdapterPosition();
                if (index == RecyclerView.NO_POSITION) return;
                // The summary reads the selected zone, which is an index into the same list.
                ZoneManager zoneManager = ZoneManager.getInstance(activity);
                zoneManager.setSelectedIndex(zoneManager.getZones().indexOf(zones.get(index)));
                Intent intent = new Intent(activity, FragmentHolderActivity.class);
                intent.putExtra("whichFragment", "Custom Area Item");
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return zones == null ? 0 : zones.size();
    }

    static class AreaHolder extends RecyclerView.ViewHolder {
        TextView text;

        AreaHolder(TextView itemView) {
            super(itemView);
            text = itemView;
        }
    }
}
