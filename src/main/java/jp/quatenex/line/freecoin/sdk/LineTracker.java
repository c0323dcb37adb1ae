/*
 * Reports install and custom action events to a conversion server, with each request carrying a
 * stored referrer. Each action's state lives in the PREF_KEY preferences as absent, RETRY or the
 * server's status, and the referrer lives in REFERRER_PREF_KEY. An in-memory queue holds actions
 * still to send. startTracker must run before any event is sent: it stores the application context
 * and requeues RETRY actions from earlier sessions. A single background ConversionTask waits up to
 * WAIT_TIME_REFERRER ms for a referrer through a one-shot latch, then posts each queued action in
 * order and saves the reply's status.
 */
package jp.quatenex.line.freecoin.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class LineTracker {

    /**
     * Static, so setDebug affects every instance; when true, caught exceptions are printed and
     * RuntimeExceptions are rethrown, otherwise they are swallowed.
     */
    private static boolean isDebug = false;

    public static final String ACTION_INSTALL = "install";
    /** retry flag **/
    public static final int RETRY = 0;
    /** conversion done flag **/
    public static final int DONE = 1;

    /**
     * stopTracker sets this to null; the next getInstance then builds a fresh tracker whose
     * context is null until startTracker runs again.
     */
    private static LineTracker sInstance = null;

    /**
     * Volatile because the worker thread reads it in its loop while caller threads set it; nothing
     * sets it back to false, so once cancelled this instance sends nothing more.
     */
    private volatile boolean isCancelled;
    /**
     * The current worker; a new one is started only when this is null or its state is TERMINATED,
     * and a running worker drains the same queue.
     */
    private Thread mThread;
    private Context mContext;
    /**
     * mRefLock guards mReferrer and the referrer preference, while mStatusLock below guards
     * per-action status reads and writes.
     */
    private ReentrantLock mRefLock;
    private ReentrantLock mStatusLock;
    private String mReferrer;
    /**
     * A concurrent queue because sendEvent adds from caller threads while the worker peeks and
     * polls.
     */
    private Queue<String> mTasks;
    /**
     * Static and changed through setDebugWatingTime; it is read when each worker starts waiting,
     * and the default is 10000 ms.
     */
    private static long WAIT_TIME_REFERRER = 10000;
    /**
     * Count of 1: it is released the first time a referrer is found in preferences or first saved;
     * later countDown calls do nothing and a released latch never blocks again.
     */
    private CountDownLatch referrerLatch;

    private LineTracker() {
        CLog.d("LineTracker constructor");
        mRefLock = new ReentrantLock();
        mStatusLock = new ReentrantLock();
        referrerLatch = new CountDownLatch(1);
        mTasks = new ConcurrentLinkedQueue<String>();
        isCancelled = false;
    }

    /**
     * @return the singleton object of LineTracker
     */
    public synchronized static LineTracker getInstance() {
        CLog.d("getInstance : sInstance is null?" + (sInstance == null));
        if (sInstance == null) {
            sInstance = new LineTracker();
        }
        return sInstance;
    }

    /**
     * start network operation in background. If there are any undone tasks,
     * those are invoked. You should call this method at {@link Activity#onResume()}
     * in order to invoke undone tasks which were saved in a preference file.
     *
     * @param context {@link Context}
     */
    public static void startTracker(Context context) {
        CLog.d("startTracker");
        if (context == null) {
            CLog.le("startTracker(Context context): Illegal Argument. context can not be null");
        }
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // an Activity; sInstance is the object getInstance just returned.
        LineTracker.getInstance().mContext = context.getApplicationContext();
        sInstance.sendUndoneTasks();
    }

    private void sendUndoneTasks() {

        // Reloads the referrer from preferences, overwriting any value already in memory.
        mReferrer = getReferrer();
        // A null referrer means none is saved yet: saved RETRY actions are not loaded here, and
        // the latch stays closed until setReferrer saves one.
        if (mReferrer != null) {
            referrerLatch.countDown();
            // NO_REFERRER is the marker a worker saves when its wait ended without a referrer;
            // finding it cancels this tracker for good.
            if (mReferrer.equals(Constants.NO_REFERRER)) {
                isCancelled = true;
            } else {
                // Adds saved RETRY actions not already queued, so repeated startTracker calls do
                // not duplicate them.
                getUndoneTasks(mTasks);
                try {
                    CLog.d("mTask size:" + mTasks.size());

                    // Offline, queued actions stay in memory and preferences until a later
                    // sendEvent or startTracker call starts a worker.
                    if (isOnline() && mTasks.size() > 0) {
                        if (mThread == null || mThread.getState() == Thread.State.TERMINATED) {
                            mThread = new Thread(new ConversionTask());
                            mThread.start();
                        }
                    }
                } catch (RuntimeException e) {
                    if (isDebug) {
                        e.printStackTrace();
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * @param mode true if you want to see log in logcat, false if otherwise.
     */
    public static void showLog(boolean mode) {
        CLog.showLog(mode);
    }

    /**
     * cancel network operation.
     */
    public static void stopTracker() {
        CLog.d("stopTracker");
        // The worker stops at its next loop check; a request already in flight still finishes and
        // has its status saved.
        sInstance.isCancelled = true;
        sInstance = null;
    }

    /**
     * Send an install event to SDK server. This method is asynchronous.
     * so if you need to know whether this action succeeds or not, you need to
     * check server cooperation or check status in SharedPreferences
     */
    public void sendInstallEvent() {
        CLog.d("sendInstallEvent");
        sendEvent(ACTION_INSTALL);
    }

    /**
     * Send an action event to SDK server. This method is asynchronous.
     * so if you need to know whether this action succeeds or not, you need to
     * check server cooperation or check status in SharedPreferences
     *
     * @param action an action code
     */
    public void sendActionEvent(String action) {
        CLog.d("sendActionEvent:" + action);
        sendEvent(action);
    }

    /**
     * load referrer from SharedPreferences to memory
     *
     * @return referrer
     */
    public String getReferrer() {

        CLog.d("getReferrer is called:" + mReferrer);
        mRefLock.lock();
        try {
            SharedPreferences pref = mContext.getSharedPreferences(Constants.REFERRER_PREF_KEY,
                    Context.MODE_PRIVATE);
            CLog.d("getReferrer:" + mReferrer);
            // Always replaces the in-memory value, so a referrer that setReferrer put in memory
            // but did not write, because one was already stored, reverts to the stored one.
            mReferrer = pref.getString(Constants.REFERRER, null);
        } finally {
            mRefLock.unlock();
        }
        return mReferrer;
    }

    /**
     * Set referrer to SharedPreferences and memory
     *
     * @param referrer referrer which is set by LINE app
     * @param context {@link Context}
     */
    public void setReferrer(String referrer, Context context) {
        CLog.d("setReferrer is called:" + referrer);
        mRefLock.lock();
        try {
            // The first value wins: once a referrer is in memory, later calls change neither
            // memory nor preferences.
            if (mReferrer != null) {
                return;
            }
            mReferrer = referrer;
            SharedPreferences pref = context.getSharedPreferences(Constants.REFERRER_PREF_KEY,
                    Context.MODE_PRIVATE);
            String ref = pref.getString(Constants.REFERRER, null);
            CLog.d("setReferrer: ref=" + ref);
            // The value is written and the latch released only while the preference is empty; if
            // one is already stored, the latch is not released here.
            if (ref == null) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(Constants.REFERRER, referrer);
                // commit writes synchronously, so the referrer is readable from preferences before
                // the latch lets the worker continue.
                editor.commit();

                referrerLatch.countDown();
            }

        } finally {
            mRefLock.unlock();
        }
        CLog.d("referrer is saved to Pref:" + referrer);
    }

    private synchronized void sendEvent(String action) {
        if (mContext == null)
            throw new IllegalStateException(
                    "You must call LineTracker.startTracker(Context context) before sending event.");

        CLog.d("sendEvent: action=" + action);
        // While cancelled, events are dropped without being queued or saved.
        if (isCancelled) {
            CLog.d("sendEvent: isCancelled");
        } else {

            int status = getStatus(action);

            CLog.d("sendEvent: status=" + status);

            // -1 means the action was never recorded; RETRY and any server status skip this, so a
            // RETRY action is resent only when startTracker reloads it, and a sent action is not
            // queued again.
            if (status < 0) {
                addTaskToQueue(action);

                try {
                    if (isOnline()) {
                        CLog.d("sendEvent: online");

                        if (mThread == null || mThread.getState() == Thread.State.TERMINATED) {
                            mThread = new Thread(new ConversionTask());
                            mThread.start();
                        }
                    } else {
                        CLog.d("sendEvent: offline");
                    }
                } catch (RuntimeException e) {
                    if (isDebug) {
                        e.printStackTrace();
                        throw e;
                    }
                }
            }
        }
    }

    private void addTaskToQueue(String action) {
        CLog.d("addTaskToQueue: action=" + action);
        // Saving RETRY before queueing keeps the action in preferences if the process dies, so
        // getUndoneTasks finds it on a later start.
        saveStatus(action, RETRY);
        mTasks.add(action);
    }

    private Queue<String> getUndoneTasks(Queue<String> tasks) {
        SharedPreferences pref = mContext.getSharedPreferences(Constants.PREF_KEY,
                Context.MODE_PRIVATE);
        // Every entry in the status file is scanned, and each key is an action name.
        Map<String, ?> map = pref.getAll();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            if (entry.getValue() instanceof Integer) {
                String task = entry.getKey();
                // Integer statuses other than RETRY and DONE, and non-integer values, match no
                // case and are not resent.
                switch ((Integer) entry.getValue()) {
                    case RETRY:
                        if (!tasks.contains(task)) {
                            tasks.add(task);
                        }
                        CLog.d(task + " retry ");
                        break;
                    case DONE:
                        CLog.d(task + "is aready sent. no need to request");
                        break;
                }
            }
        }
        return tasks;
    }

    /**
     * @param mode true if you want to see error log in logcat, false if otherwise.
     */
    public static void setDebug(boolean mode) {
        isDebug = mode;
    }

    /**
     * Set waiting time which referrer is set.
     *
     * @param millseconds waiting time which referrer is set.
     */
    public static void setDebugWatingTime(long millseconds) {
        // Static, so this affects workers of every instance that start waiting after the call.
        WAIT_TIME_REFERRER = millseconds;
    }

    private void saveStatus(String action, int status) {
        CLog.d("saveStatus(action=" + action + ", status=" + status + ")");

        mStatusLock.lock();
        try {
            SharedPreferences pref = mContext.getSharedPreferences(Constants.PREF_KEY,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            // The action name itself is the key; for example, "install" maps to 1 after a DONE
            // reply.
            edit.putInt(action, status);
            edit.commit();
        } finally {
            mStatusLock.unlock();
        }
    }

    /**
     * @param action an action code
     * @return status code -1 represents that there is no status with requested action.
     */
    public int getStatus(String action) {
        CLog.d("getStatus(action=" + action + ")");

        mStatusLock.lock();
        int status = -1;
        try {
            SharedPreferences pref = mContext.getSharedPreferences(Constants.PREF_KEY,
                    Context.MODE_PRIVATE);
            // A missing key yields -1, which sendEvent reads as never recorded.
            status = pref.getInt(action, -1);
        } finally {
            mStatusLock.unlock();
        }
        return status;
    }

    private HashMap<String, String> requestConversion(String action) {
        HashMap<String, String> resultMap = null;

        String jsonStr = null;
        try {
            DefaultHttpClient client = getDefaultHttpClient();

            HttpPost httpPost = new HttpPost(Constants.REQUEST_URL);

            List<NameValuePair> pairs = new ArrayList<NameValuePair>();

            CLog.d("getReferrer():" + getReferrer());
            // The referrer is reloaded from preferences for each request and sent as the digest
            // field.
            pairs.add(new BasicNameValuePair("digest", getReferrer()));
            pairs.add(new BasicNameValuePair("action", action));
            pairs.add(new BasicNameValuePair("sdk_version", Constants.SDK_VERSION));

            // Fills, in order, the SDK version, Android release, default locale language, device
            // model and build id.
            String userAgent = String.format(
                    "LineFreeCoinSDK/%s (Linux; U; Android %s; %s; %s Build/%s)",
                    Constants.SDK_VERSION, android.os.Build.VERSION.RELEASE, Locale
                            .getDefault().getLanguage(), android.os.Build.MODEL,
                    android.os.Build.ID);
            httpPost.addHeader("User-Agent", userAgent);

            httpPost.setEntity(new UrlEncodedFormEntity(pairs, "utf-8"));

            HttpResponse response = client.execute(httpPost);

            int statusCode = response.getStatusLine().getStatusCode();
            CLog.d("status code:" + statusCode);
            // Any non-200 reply leaves resultMap null, which the worker saves as RETRY.
            if (statusCode == 200) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                response.getEntity().writeTo(outputStream);
                jsonStr = outputStream.toString();
                outputStream.close();
                if (jsonStr != null) {
                    resultMap = parseConversionResult(jsonStr);
                }
            }

            CLog.d("json:" + jsonStr);
        } catch (UnsupportedEncodingException e) {
            CLog.d("UnsupportedEncodingException");
            if (isDebug) {
                e.printStackTrace();
            }
        } catch (ClientProtocolException e) {
            CLog.d("ClientProtocolException");
            if (isDebug) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            CLog.d("IOExceptoin:" + e.getClass().getSimpleName());
            if (isDebug) {
                e.printStackTrace();
            }
        } catch (RuntimeException e) {
            if (isDebug) {
                e.printStackTrace();
                throw e;
            }
        }
        return resultMap;
    }

    private HashMap<String, String> parseConversionResult(String json) {

        HashMap<String, String> results = null;
        try {
            // The map is created before parsing, so malformed JSON yields an empty map, not null,
            // and the worker then finds no status and saves RETRY.
            results = new HashMap<String, String>();
            JSONObject jsonObj = new JSONObject(json);
            JSONObject response = jsonObj.getJSONObject("response");

            String status = response.getString("status");
            String action = response.getString("action");
            // The key is the action the server echoes, so a mismatch makes the worker's lookup
            // miss; it is stored before result is read. For example,
            // {"response":{"status":"1","action":"install","result":"ok"}} gives {install=1}.
            results.put(action, status);
            String result = response.getString("result");
            CLog.d("status :" + status + ", action:" + action + ", result:" + result);
        } catch (JSONException e) {
            CLog.d("JSONExecption");
            if (isDebug) {
                e.printStackTrace();
            }
        }
        return results;
    }

    private DefaultHttpClient getDefaultHttpClient() {
        HttpParams params = new BasicHttpParams();
        // Allows 10 s to connect and at most 10 s waiting for data on the socket.
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);

        // set scheme
        SchemeRegistry registry = new SchemeRegistry();
        // http scheme
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // https scheme
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // A new connection manager and client are built on every call.
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
        DefaultHttpClient client = new DefaultHttpClient(manager, params);
        // Up to 3 retries on I/O failure; false means a request whose body was fully sent is not
        // retried.
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, false));
        return client;
    }

    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Only an active, connected network counts; getActiveNetworkInfo returns null when there
        // is none.
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Worker body run on mThread: it drains mTasks in order, sending one action at a time until
     * the queue is empty or the tracker is cancelled.
     */
    private class ConversionTask implements Runnable {

        @Override
        public void run() {
            CLog.d("ConversionTask referrer:" + mReferrer);
            synchronized (this) {

                try {
                    // await's boolean result is ignored, so after a timeout the loop still runs
                    // with whatever mReferrer holds; an interrupt ends the worker without sending
                    // anything.
                    referrerLatch.await(WAIT_TIME_REFERRER, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    CLog.d("interrupted");
                    if (isDebug) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
            CLog.d("referrerLatch size end");
            try {
                while (!isCancelled && mTasks.size() > 0) {
                    // peek rather than poll, so the action stays at the head until its status is
                    // saved; if the request throws, it remains queued and RETRY in preferences.
                    String action = mTasks.peek();
                    // With no referrer after the wait, the tracker cancels itself and, if memory
                    // is still null, saves the marker. It marks only this action DONE; the rest
                    // keep RETRY but are never sent, since startTracker then finds the marker.
                    if (mReferrer == null || mReferrer.equals(Constants.NO_REFERRER)) {
                        isCancelled = true;
                        setReferrer(Constants.NO_REFERRER, mContext);
                        saveStatus(action, DONE);
                        break;
                    }
                    CLog.ld("[sending event...] action code=" + action);
                    CLog.d("ConversionTask is called action=" + action);
                    Map<String, String> result = requestConversion(action);
                    // A failed request, or a reply without this action's status, saves 0 (RETRY) so
                    // it is resent later; a non-numeric server status throws NumberFormatException.
                    int status = RETRY;
                    if (result != null && result.get(action) != null) {
                        // For example, a reply status of "1" saves DONE and the action is never
                        // resent, while "0" saves RETRY.
                        status = Integer.parseInt(result.get(action));
                    }

                    CLog.ld("[event sent] action code=" + action
                            + ", status code=" + status
                            + ", digest=" + mReferrer);
                    saveStatus(action, status);
                    // The action is removed only after its status is saved.
                    mTasks.poll();
                }
            } catch (RuntimeException e) {
                // In debug mode the exception is rethrown and ends the worker thread; otherwise
                // the loop simply stops, leaving the remaining actions queued.
                if (isDebug) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }
    }
}
