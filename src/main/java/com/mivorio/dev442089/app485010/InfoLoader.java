package com.mivorio.dev442089.app485010;

import android.os.AsyncTask;

/**
 * What the screens hold while track info is being fetched: one of ShoutcastInfoLoader,
 * TrackInfoLoader or AssetInfoLoader. The work runs in the background and the result reaches the
 * loader's callback on the main thread; after cancel(true) no callback runs.
 */
abstract class InfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
