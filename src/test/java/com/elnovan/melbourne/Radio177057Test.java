package com.elnovan.melbourne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import radioserver.RadioServer;

/** Radio177057 opened from the launcher plays a track and shows its live stream's info. */
@RunWith(RobolectricTestRunner.class)
public class Radio177057Test {

    @Test
    public void opensPlaysAndShowsTrackInfo() throws Exception {
        RadioServer server = AppHost.startRadioServer();
        AppHost host = new AppHost();
        try {
            StationListActivity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
            Radio177057 station = Robolectric.buildActivity(Radio177057.class, host.choose(launcher, "Radio 177057")).setup().get();
            AudioService service = host.get(AudioService.class);
            host.waitFor(service::isPlaying);
            RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
            assertEquals("Radio 177057", ((Toolbar) station.findViewById(R.id.toolbar)).getTitle());
            View show = list.findViewHolderForAdapterPosition(1).itemView;
            assertEquals("Radio 177057 recorded show", ((TextView) show.findViewById(R.id.title)).getText().toString());

            show.performClick();
            host.waitFor(() -> service.isPlaying() && service.getCurrentItem().title.equals("Radio 177057 recorded show"));
            assertEquals("Radio 177057 recorded show", ((TextView) station.findViewById(R.id.track_title)).getText().toString());

            try (InputStream listener = new URL("http://localhost:8000/radio177057/").openStream()) {
                assertTrue(list.findViewHolderForAdapterPosition(0).itemView.performLongClick());
                host.clickMenuItem("Track info");
                host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            }
            View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
            String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
            assertTrue(title, title.startsWith("Radio 177057 live\n\nRadio 177057 - Tone 870 Hz"));
        } finally {
            host.close();
            if (server != null) {
                server.stop();
            }
        }
    }
}
