/*
 * Runs one Robolectric test per station screen from 177044 to 177071 against a fresh radio server.
 * Each run picks the station in the station list, builds its activity class by name with the
 * resulting intent and plays the recorded show. It then opens Track info for the live row and for
 * the recorded row in turn. The server and host are made inside the test and shut down in finally,
 * so a failing step still stops them.
 */
package com.elnovan.melbourne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import radioserver.RadioServer;

/** Each station screen but 043 (see Radio177043Test) opened from the launcher, against the stand-in radio server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsTest {
    /**
     * Numbers 177044 to 177071 inclusive give 28 runs, each labelled by the name pattern, for
     * example Radio177044.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
    public static List<Object[]> stations() {
        List<Object[]> stations = new ArrayList<>();
        for (int number = 177044; number <= 177071; number++) {
            stations.add(new Object[] {number});
        }
        return stations;
    }

    private final String name;

    public StationsTest(int number) {
        // For 177044 the name is "Radio 177044"; dropping the space gives the class Radio177044
        // and replacing "Radio " gives the server path radio177044.
        name = "Radio " + number;
    }

    @Test
    public void opensPlaysAndShowsTheLiveStreamsTrackInfo() throws Exception {
        RadioServer server = AppHost.startRadioServer();
        AppHost host = new AppHost();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.elnovan.melbourne." + name.replace(" ", ""));
            Activity station = Robolectric.buildActivity(type,
                    host.choose(Robolectric.buildActivity(StationListActivity.class).setup().get(), name)).setup().get();
            RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
            AudioService service = host.get(AudioService.class);
            // Waiting for the row 1 holder as well as playback keeps the click below from meeting
            // a list not yet laid out.
            host.waitFor(() -> service.isPlaying() && list.findViewHolderForAdapterPosition(1) != null);
            assertEquals(name, ((Toolbar) station.findViewById(R.id.toolbar)).getTitle());
            View live = list.findViewHolderForAdapterPosition(0).itemView;
            assertEquals(name + " live", ((TextView) live.findViewById(R.id.title)).getText().toString());
            list.findViewHolderForAdapterPosition(1).itemView.performClick();
            host.waitFor(() -> service.isPlaying() && service.getCurrentItem().title.equals(name + " recorded show"));
            assertEquals(name + " recorded show", ((TextView) station.findViewById(R.id.track_title)).getText().toString());

            // Holding this stream open keeps a listener on the station while the live row's dialog
            // loads; it closes once the dialog shows.
            try (InputStream listener = new URL("http://localhost:8000/" + name.replace("Radio ", "radio") + "/").openStream()) {
                assertTrue(live.performLongClick());
                host.clickMenuItem("Track info");
                host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            }
            String title = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
            // The live dialog's title holds the item title, a blank line, then the server's tone
            // song for the station.
            assertTrue(title, title.startsWith(name + " live\n\n" + name + " - Tone"));

            // The recorded show's track info gives its file's tags.
            String show = "http://localhost:8000/" + name.replace("Radio ", "radio") + "/show.wav";
            // The show's artist tag is registered before the live dialog is closed with its
            // positive button and the recorded row is asked for.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(show), MediaMetadataRetriever.METADATA_KEY_ARTIST, name + " band");
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Robolectric prepares a managed dialog only when it makes it; Android prepares it at each show.
            station.removeDialog(2);
            assertTrue(list.findViewHolderForAdapterPosition(1).itemView.performLongClick());
            host.clickMenuItem("Track info");
            // Matching the title too makes the wait pass only once the dialog shows the recorded
            // show, not the live dialog left from before.
            host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                    && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString().equals(name + " recorded show"));
            assertEquals(name + " band", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
        } finally {
            host.close();
            if (server != null) {
                server.stop();
            }
        }
    }
}
