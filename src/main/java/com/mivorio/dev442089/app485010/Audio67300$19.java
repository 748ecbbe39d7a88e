package com.mivorio.dev442089.app485010;

import android.widget.Toast;

final class Audio67300$19
implements Runnable
{

    Audio67300$19(Audio67300 audio67300)
    {
        outer = audio67300;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG; dialog 3 is dismissed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio67300 outer;
}
