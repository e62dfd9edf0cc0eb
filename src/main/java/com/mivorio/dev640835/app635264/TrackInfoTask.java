package com.mivorio.dev640835.app635264;

import android.os.AsyncTask;

/**
 * Base of the tasks that read what a track dialog shows: tags of an asset or HTTP file, or the
 * status page of a stream. A screen keeps the running one in a field to cancel it. The parameter
 * is a URL or an AssetFileDescriptor, so it is typed Object.
 */
abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {
}
