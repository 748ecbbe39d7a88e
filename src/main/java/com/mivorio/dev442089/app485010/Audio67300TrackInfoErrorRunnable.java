/*
 * Runnable that removes dialog 3 and shows a long toast that track info could not be fetched,
 * using Audio67300 as the Context.
 */
package com.mivorio.dev442089.app485010;

import android.widget.Toast;

final class Audio67300TrackInfoErrorRunnable
implements Runnable
{

    Audio67300TrackInfoErrorRunnable(Audio67300 audio67300)
    {
        outer = audio67300;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio67300 outer;
}
