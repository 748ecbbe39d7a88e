/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev442089.app485010;

import android.widget.Toast;

final class ToastOnFailure implements Runnable {
		final Audio67301 owner;

		ToastOnFailure(Audio67301 owner) {
			this.owner = owner;
		}
		
		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
		}
	}
