package com.gartano.mp3.koplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /** Test-only screen built like the audio screens. */
    public static class Screen extends AndromoActivity
            implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
        static String[] parents;
        int clicked = -2;
        int menuFor = -2;

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            setToolbarTitle(R.string.Audio574445_activity_title);
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            stub.setInflatedId(-1);
            stub.inflate();
            Playlist playlist = new Playlist.PlaylistExpander("owner", "Audio574445/test")
                    .expand(new String[]{"a.mp3", "b.mp3", "c.mp3"}, new String[]{"Alpha", "Beta", "Gamma"},
                            new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"})
                    .build();
            playlist.setCurrentIndex(1);
            playlist.playerState = AudioService.State.Paused;
            RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
            recycler.setLayoutManager(new LinearLayoutManager(this));
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio574445));
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents != null ? parents : getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentChecker().canReachParent(this, "material");
        }

        @Override
        public void onItemClick(int position) {
            clicked = position;
        }

        @Override
        public void onCreateItemContextMenu(ContextMenu menu, int position) {
            menuFor = position;
        }
    }

    private Screen start() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().visible().get();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return screen;
    }

    @Test
    public void screenShowsTitleControlsAndRowsThatReachTheListeners() {
        Screen screen = start();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals("Koplo Hits", toolbar.getTitle().toString());
        assertNotNull(screen.findViewById(R.id.seekbar));
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, recycler.getChildCount());
        View row = recycler.getChildAt(1);
        assertEquals("Beta", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.row_state)).getDrawable());
        assertNull(((ImageView) recycler.getChildAt(0).findViewById(R.id.row_state)).getDrawable());
        assertEquals("Gamma", ((PlaylistAdapter) recycler.getAdapter()).getItem(2).title);
        assertNull(((PlaylistAdapter) recycler.getAdapter()).getItem(3));

        row.performClick();
        assertEquals(1, screen.clicked);
        recycler.getChildAt(2).performLongClick();
        assertEquals(2, screen.menuFor);
    }

    @Test
    public void upDoesNothingWhenTheParentIsNotDeclared() {
        Screen.parents = new String[]{"com.gartano.mp3.koplo.Missing"};
        try {
            Screen screen = start();
            assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            assertNull(shadowOf(screen).getNextStartedActivity());
        } finally {
            Screen.parents = null;
        }
    }
}
