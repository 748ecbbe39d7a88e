/*
 * Closes the owner's dialog 3 and shows the unable_to_get_track_info string in a long Toast.
 */
package com.mivorio.dev442089.app485010;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	TrackInfoErrorRunnable(Audio67299 paramAudio67299)
	{
		owner = paramAudio67299;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio67299 owner;
}
