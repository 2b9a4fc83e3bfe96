/*
 * Spinner adapter for map styles. It builds its items from the map_styles string array, using each
 * entry's array index as the style number. Both the closed view and the dropdown rows show the
 * description and a drawable named map_type_ followed by that number, using different row layouts.
 * The superclass is given no items, so getItem and getCount are overridden to serve the private
 * list.
 */
package it.startit.fleet2track.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.startit.fleet2track.R;
import it.startit.fleet2track.beans.MapStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapStyleAdapter extends ArrayAdapter<MapStyle> {

    private List<MapStyle> types = new ArrayList<MapStyle>();

    public MapStyleAdapter(Context ctx) {
        super(ctx, R.layout.customrow_spinner_map_type);

        List<String> items = Arrays.asList(ctx.getResources().getStringArray(R.array.map_styles));

        for (String s : items) {
            // indexOf returns the first match, so duplicate strings share a number: ["A", "B",
            // "A"] gives 0, 1, 0.
            types.add(new MapStyle(items.indexOf(s), s));
        }
    }

    @Override
    public MapStyle getItem(int position) {
        return types.get(position);
    }

    @Override
    public int getCount() {
        return types.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call rather than reusing convertView, and with a null
        // parent the row root's layout parameters are not applied.
        convertView = inflater.inflate(R.layout.customrow_spinner_map_type, null);
        TextView txtMapStyleName = (TextView) convertView.findViewById(R.id.txt_map_style_name);
        ImageView imgMapStyleIcon = (ImageView) convertView.findViewById(R.id.img_map_style_icon);

        txtMapStyleName.setText(types.get(position).description);

        // Style number 3 looks up "map_type_3"; getIdentifier returns 0 when no such drawable
        // exists, which selects the map_type_0 fallback.
        int resourceID = getContext().getResources().getIdentifier("map_type_" + types.get(position).number, "drawable", getContext().getPackageName());

        if (resourceID == 0)
            resourceID = R.drawable.map_type_0;

        imgMapStyleIcon.setImageResource(resourceID);

        return convertView;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Uses the dropdown row layout, which must contain the same two view ids as the spinner
        // row.
        convertView = inflater.inflate(R.layout.customrow_dropdown_map_type, null);
        TextView txtMapStyleName = (TextView) convertView.findViewById(R.id.txt_map_style_name);
        ImageView imgMapStyleIcon = (ImageView) convertView.findViewById(R.id.img_map_style_icon);

        txtMapStyleName.setText(types.get(position).description);

        int resourceID = getContext().getResources().getIdentifier("map_type_" + types.get(position).number, "drawable", getContext().getPackageName());

        if (resourceID == 0)
            resourceID = R.drawable.map_type_0;

        imgMapStyleIcon.setImageResource(resourceID);

        return convertView;
    }
}
