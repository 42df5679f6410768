package adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dravenex.dubstepdrumpadsguru.R;

/**
 * Rows of the custom sample explorer: folder names (mode 0) or file names (mode 1).
 */
public class SampleListAdapter extends ArrayAdapter<String> {
    /**
     * 0 marks folder rows; any other value colours the rows as files.
     */
    private final byte mode;

    public SampleListAdapter(Context context, byte mode, String[] names) {
        super(context, R.layout.custom_spinner_item, names);
        this.mode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates custom_spinner_item, whose root must be a TextView for this
        // cast to hold.
        TextView row = (TextView) super.getView(position, convertView, parent);
        // Folders are yellow, files white.
        row.setTextColor(mode == 0 ? Color.parseColor("#FFD54F") : Color.WHITE);
        return row;
    }
}
