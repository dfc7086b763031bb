/*
 * Sends requests to a bound service over a Channel and delivers each reply to the callback stored
 * with that request. A Message holds an id, content and callback and is handed to the single
 * Processor. The Processor keeps a FIFO queue, the current channel, a bound flag and a cached
 * thread pool. processMessages takes messages off the queue one at a time: without a channel it
 * starts a bind and waits for onServiceConnected to resume, or fails the message with -1 if no
 * bind can start. With a channel, each message is sent on a pool thread.
 */
package com.htc.viveport.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.htc.viveport.Api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Built with create, the chained setters (which return this) and then enqueue, so a request is
 * formed in one expression.
 */
class Message {

  private static final String LOG_TAG = "Message";

  private int mId;
  private String mContent;
  private Api.StatusCallback mStatusCallback;

  private Message() {
  }

  static Message create() {
    return new Message();
  }

  private int getId() {
    return mId;
  }

  public String getContent() {
    return mContent;
  }

  private Api.StatusCallback getStatusCallback() {
    return mStatusCallback;
  }

  Message setId(int id) {
    mId = id;
    return this;
  }

  public Message setContent(String content) {
    mContent = content;
    return this;
  }

  Message setStatusCallback(Api.StatusCallback callback) {
    mStatusCallback = callback;
    return this;
  }

  /**
   * Runs on a pool thread. Expects a JSON reply with result and statusCode. An empty reply gives
   * status 0 and an empty result. Any exception, from the send or the parsing, gives status -1 and
   * a fixed text. The callback runs on this worker thread.
   */
  private void sendRequestTo(Channel channel) {

    String result = "";
    int statusCode = 0;
    try {
      String response = channel.send(getId(), getContent());

      if (!TextUtils.isEmpty(response)) {
        JSONObject object = new JSONObject(response);
        result = object.optString("result");
        statusCode = object.optInt("statusCode");
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, "can not parse channel result");
      statusCode = -1;
      result = "can not parse channel result";
    }

    Api.StatusCallback cb = getStatusCallback();
    if (null != cb) {
      cb.onResult(statusCode, result);
    }
  }

  /**
   * The Processor is created on first use. The context passed here counts only if none has been
   * stored yet.
   */
  void enqueue(Context context) {
    Processor.getInstance(context).enqueue(this);
  }

  private static class Processor {

    private static final String LOG_TAG = Message.LOG_TAG + ".Processor";
    /**
     * Lazy singleton with a double check. volatile lets threads that skip the lock see the fully
     * built instance.
     */
    private static volatile Processor sInstance;
    static int STATUS_CODE_BIND_SERVICE_ERROR = -1;
    private Context mContext;
    private Queue<Message> mMessageQueue;
    private Channel mChannel;
    private ExecutorService mExecutor;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Together with a non-null
     * mChannel it decides whether processMessages sends or binds.
     */
    private boolean mBound = false;

    private Processor() {
      mMessageQueue = new LinkedList<>();
    }

    static Processor getInstance(Context context) {
      if (sInstance == null) {
        synchronized (Processor.class) {
          if (sInstance == null) {
            sInstance = new Processor();
          }
        }
      }
      return sInstance.applyContext(context);
    }

    Processor applyContext(Context context) {
      // only the first non-null context's application context is kept
      if (mContext == null && context != null) {
        // The application context is kept so the binding is not tied to the lifetime of the
        // component that first made a call.
        mContext = context.getApplicationContext();
      }
      return this;
    }

    /**
     * Creates the pool on first use, queues the message and tries to send it at once, under the
     * same instance lock as processMessages.
     */
    synchronized void enqueue(Message message) {

      if (mExecutor == null) {
        mExecutor = Executors.newCachedThreadPool();
      }

      if (mMessageQueue != null) {
        mMessageQueue.offer(message);
      }
      processMessages();
    }

    /**
     * Android delivers these on the main thread. A connect saves the channel and sends the
     * messages queued while the bind was pending.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(LOG_TAG, "onServiceConnected:" + name);
        Log.d(LOG_TAG, "connRef:" + this);
        mChannel = Channel.Stub.asInterface(service);
        mBound = true;
        processMessages();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        Log.d(LOG_TAG, "onServiceDisconnected:" + name);
        // With the channel cleared, the next processMessages call binds again.
        mChannel = null;
        mBound = false;
      }
    };

    /**
     * Handles one message per call and calls itself until the queue is empty or a bind is pending.
     * Example with three queued messages and no channel: if a bind starts, all three wait for
     * onServiceConnected. If no bind starts, the first gets -1, then the next call tries to bind
     * again for the second.
     */
    private synchronized void processMessages() {

      Log.d(LOG_TAG, "mMessageQueue size:" + mMessageQueue.size());
      if (mMessageQueue == null || mMessageQueue.size() <= 0) {
        return;
      }

      if (null == mChannel || !mBound) {

        // A bind that has started leaves the queue as it is, and onServiceConnected drains it
        // later.
        if (bind()) {
          return;
        }

        Message message = mMessageQueue.poll();
        if (null == message) {
          return;
        }

        Api.StatusCallback cb = message.getStatusCallback();
        if (null != cb) {
          cb.onResult(STATUS_CODE_BIND_SERVICE_ERROR, "fail to bind service");
        }
        processMessages();
      } else {

        final Message message = mMessageQueue.poll();
        if (null == message) {
          return;
        }

        if (null == mExecutor) {
          return;
        }

        // Captured now so the task sends on this channel even if a later disconnect clears
        // mChannel.
        final Channel channel = mChannel;
        mExecutor.submit(new Runnable() {
          @Override
          public void run() {
            try {
              Log.d(LOG_TAG, "start sendRequestTo");
              message.sendRequestTo(channel);
              Log.d(LOG_TAG, "end sendRequestTo");
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });

        // Each dispatched message adds one level of recursion, so the depth grows with the queue
        // length.
        processMessages();
      }
    }

    /**
     * Tries the pairs in list order, removing each one from the caller's list, until a bind starts
     * or the list is empty.
     */
    private boolean retryBinding(List<Pair<String, String>> resolveInfos) {

      if (null == resolveInfos || resolveInfos.size() <= 0) {
        return false;
      }

      return bindPackage(resolveInfos.remove(0)) ?
          true :
          retryBinding(resolveInfos);
    }

    /**
     * Binds to the exact package and class using the SDK action. true means bindService accepted
     * the request, not that the connection is already up.
     */
    private boolean bindPackage(Pair<String, String> pair) {
      if (null == pair) {
        return false;
      }
      Intent intent = new Intent();
      intent.setAction(Config.getSendSdkMessageActionName());
      intent.setComponent(new ComponentName(pair.first, pair.second));
      if (null == mContext) {
        return false;
      }
      boolean bResult = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

      Log.d(LOG_TAG, "bindPackage packagePair:" + pair.first + "|" + pair.second);
      Log.d(LOG_TAG, "bindPackage result:" + bResult);

      return bResult;
    }

    /**
     * Finds services that answer the SDK action, sorted by display name. It tries the one in the
     * hard-coded package first, then the rest in sorted order. If no service resolves, it still
     * tries that package's fixed service class by name.
     */
    private boolean bind() {
      Log.d(LOG_TAG, "check bind");
      if (null == mContext) {
        return false;
      }

      PackageManager pm = mContext.getPackageManager();
      if (null == pm) {
        return false;
      }

      Intent sendSdkMessageIntent = new Intent(Config.getSendSdkMessageActionName());
      int flags = PackageManager.GET_META_DATA;
      List<ResolveInfo> resolveInfos = pm.queryIntentServices(sendSdkMessageIntent, flags);
      Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(pm));

      Log.d(LOG_TAG, "resolveInfos size:" + resolveInfos.size());

      List<Pair<String, String>> packagePairs = new ArrayList<>();
      for (ResolveInfo resolveInfo : resolveInfos) {
        if (null == resolveInfo.serviceInfo || null
            == resolveInfo.serviceInfo.applicationInfo) {
          continue;
        }

        ServiceInfo serviceInfo = resolveInfo.serviceInfo;
        Log.d(LOG_TAG, "packageName:" + serviceInfo.packageName);
        Log.d(LOG_TAG, "serviceInfo .name:" + serviceInfo.name);
        packagePairs.add(new Pair<>(serviceInfo.packageName, serviceInfo.name));
      }

      Log.d(LOG_TAG, "check bind--");

      if (packagePairs.size() <= 0) {
        return bindPackage(new Pair<>("com.htc.vpc",
            "com.htc.store.sdk.ViveportService"));
      }

      {
        // If several entries share that package, the last one in sorted order is kept.
        Pair<String, String> vivePortPair = null;
        for (Pair<String, String> pair : packagePairs) {
          if ("com.htc.vpc".equals(pair.first)) {
            vivePortPair = pair;
          }
        }

        if (null == vivePortPair) {
          return retryBinding(packagePairs);
        }

        if (bindPackage(vivePortPair)) {
          return true;
        } else {
          // Removed so that retryBinding does not try the same pair again.
          packagePairs.remove(vivePortPair);
        }
      }

      return retryBinding(packagePairs);
    }
  }

}
