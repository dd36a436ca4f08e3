/*
 * Runnable that removes dialog 3 from Audio115001 and shows a long toast saying track info could
 * not be obtained.
 */
package com.rennono.zombiesounds;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio115001 audio;

    TrackInfoErrorRunnable(Audio115001 audio)
    {
        this.audio = audio;
    }

    @Override
    public void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
