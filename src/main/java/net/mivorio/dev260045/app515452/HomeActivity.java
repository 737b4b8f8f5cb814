/*
 * Two string resources drive the screen: station_titles fills the list, and station_classes, read
 * at the tapped position, names the activity to open, so both arrays must keep the same order and
 * length.
 */
package net.mivorio.dev260045.app515452;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen (activity 000, the parent of every station screen): lists the radio stations and
 * opens the one that is tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        ListView stations = findViewById(R.id.stations);
        stations.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.station_titles)));
        stations.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String station = getResources().getStringArray(R.array.station_classes)[position];
        // Each entry is a class name relative to the app's package; an entry that names no
        // declared activity makes startActivity throw.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + station));
    }
}
