/*
 * Background task callback: do the work on the params, publish progress, then deliver one result.
 * It is Serializable so that it can be persisted.
 */
package igs.android.protocol.other;

import java.io.Serializable;

public interface TaskCallback<PresenterParams, PresenterProgress, PresenterResult> extends Serializable {//注意：需要继承Serializable才能持久化对象
    void doInBackground(PresenterParams[] params);

    void onProgressUpdate(PresenterProgress[] progress);

    void onPostResult(PresenterResult result);
}
