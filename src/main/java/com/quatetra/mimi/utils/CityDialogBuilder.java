/*
 * Builds the dialog once, in the constructor. The left list holds the provinces, and showCities
 * reloads the right list from the array resource named "p" plus the province index each time a
 * province is tapped. Tapping a city dismisses the dialog and reports the checked province
 * together with that city.
 */
package com.quatetra.mimi.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quatetra.mimi.R;

import java.util.Arrays;

/**
 * A dialog of two lists: the provinces, and the cities of the chosen one (array "p" + its index).
 * It opens on the given pair; choosing a city sets it.
 */
public class CityDialogBuilder implements AdapterView.OnItemClickListener {

    public interface CityDialogOnSetListener {
        void onCitySet(String province, String city);
    }

    Context context;
    CityDialogOnSetListener listener;
    String[] provinces;
    String[] cities;
    ListView list1, list2;
    AlertDialog dialog;

    public CityDialogBuilder(Context ctx, String province, String city, CityDialogOnSetListener l) {
        context = ctx;
        listener = l;
        provinces = ctx.getResources().getStringArray(R.array.provinces);
        View view = LayoutInflater.from(ctx).inflate(R.layout.city_dialog, null);
        list1 = (ListView) view.findViewById(R.id.list1);
        list2 = (ListView) view.findViewById(R.id.list2);
        list1.setAdapter(new ArrayAdapter<String>(ctx, R.layout.city_item, provinces));
        list1.setOnItemClickListener(this);
        list2.setOnItemClickListener(this);
        // An unknown or null province falls back to index 0, the first province.
        int p = Math.max(Arrays.asList(provinces).indexOf(province), 0);
        showCities(p);
        list2.setItemChecked(Arrays.asList(cities).indexOf(city), true);
        dialog = new AlertDialog.Builder(ctx).setTitle("请选择城市").setView(view).create();
    }

    void showCities(int province) {
        list1.setItemChecked(province, true);
        list1.setSelection(province);
        cities = context.getResources().getStringArray(
                context.getResources().getIdentifier("p" + province, "array", context.getPackageName()));
        list2.setAdapter(new ArrayAdapter<String>(context, R.layout.city_item, cities));
    }

    public void show() {
        dialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == list1) {
            showCities(position);
        } else {
            dialog.dismiss();
            // The province is taken from list1's checked position, which showCities set, so it
            // always matches the cities on screen.
            listener.onCitySet(provinces[list1.getCheckedItemPosition()], cities[position]);
        }
    }
}
