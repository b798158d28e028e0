/*
 * Builds a plain ListView of screen titles in code and starts the matching screen activity when a
 * row is tapped. SCREENS and TITLES are parallel arrays, and a row's position indexes both.
 */
package com.gartano.mp3.koplo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by title and opens the one tapped. It is the parent that every
 * screen names in R.array.activity_000_classes.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Must match TITLES in order and length; adding a screen means adding its title at the same
     * index, or rows open the wrong screen.
     */
    static final Class<?>[] SCREENS = {
            Audio574445.class,
            Audio574446.class,
            Audio574447.class,
            Audio574449.class,
            Audio574450.class,
            Audio574452.class,
    };

    static final int[] TITLES = {
            R.string.Audio574445_activity_title,
            R.string.Audio574446_activity_title,
            R.string.Audio574447_activity_title,
            R.string.Audio574449_activity_title,
            R.string.Audio574450_activity_title,
            R.string.Audio574452_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved once here, so they use the locale in force when the activity is
        // created.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position equals the array index because the adapter holds the titles in TITLES
        // order; row 1, for example, opens Audio574446.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
