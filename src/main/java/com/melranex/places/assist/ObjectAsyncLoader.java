package com.melranex.places.assist;

import android.content.Context;
import android.database.ContentObserver;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader that keeps its last Result and loads again whenever the content it observes changes.
 * Subclasses choose what to observe and what to load.
 */
public abstract class ObjectAsyncLoader extends AsyncTaskLoader<ObjectAsyncLoader.Result> {
    protected Context mContext;
    private Result mResult;
    private ForceLoadContentObserver mObserver;

    public ObjectAsyncLoader(Context context) {
        super(context);
        // The application context, as Loader keeps it, so a retained loader holds no activity.
        mContext = getContext();
    }

    protected abstract void registerContentObserver(ContentObserver contentObserver);

    protected abstract void unRegisterContentObserver(ContentObserver contentObserver);

    @Override
    public void deliverResult(Result data) {
        if (isReset()) {
            return;
        }
        mResult = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        }
        if (mObserver == null) {
            mObserver = new ForceLoadContentObserver();
            registerContentObserver(mObserver);
        }
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mObserver != null) {
            unRegisterContentObserver(mObserver);
            mObserver = null;
        }
        if (mResult != null) {
            mResult.clear();
            mResult = null;
        }
    }

    public static class Result extends BaseResult {
        public Object object;
    }
}
