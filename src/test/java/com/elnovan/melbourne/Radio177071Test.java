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

/** Radio177071 opened from the launcher, against the stand-in radio server. */
@RunWith(RobolectricTestRunner.class)
public class Radio177071Test {
    @Test
    public void opensPlaysAndShowsTheLiveStreamsTrackInfo() throws Exception {
        RadioServer server = AppHost.startRadioServer();
        AppHost host = new AppHost();
        try {
            Radio177071 station = Robolectric.buildActivity(Radio177071.class,
                    host.choose(Robolectric.buildActivity(StationListActivity.class).setup().get(), "Radio 177071")).setup().get();
            RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
            AudioService service = host.get(AudioService.class);
            host.waitFor(() -> service.isPlaying() && list.findViewHolderForAdapterPosition(1) != null);
            assertEquals("Radio 177071", ((Toolbar) station.findViewById(R.id.toolbar)).getTitle());
            View live = list.findViewHolderForAdapterPosition(0).itemView;
            assertEquals("Radio 177071 live", ((TextView) live.findViewById(R.id.title)).getText().toString());
            list.findViewHolderForAdapterPosition(1).itemView.performClick();
            host.waitFor(() -> service.isPlaying() && service.getCurrentItem().title.equals("Radio 177071 recorded show"));
            assertEquals("Radio 177071 recorded show", ((TextView) station.findViewById(R.id.track_title)).getText().toString());

            try (InputStream listener = new URL("http://localhost:8000/radio177071/").openStream()) {
                assertTrue(live.performLongClick());
                host.clickMenuItem("Track info");
                host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            }
            String title = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
            assertTrue(title, title.startsWith("Radio 177071 live\n\nRadio 177071 - Tone"));
        } finally {
            host.close();
            if (server != null) {
                server.stop();
            }
        }
    }
}
