/*
 * Fetches the user's id, name and avatar URL from the service and caches them. isReady sends all
 * three requests together, stores each reply in the cache under the class lock, and notifies every
 * waiting listener when the third reply arrives. After a round with no errors, the synchronous
 * getters answer from the cache. Before that, each getter sends its own request and blocks for up
 * to three seconds on a latch. Callers who arrive while a round is running share its single
 * result.
 */
package com.htc.viveport.internal;

import android.content.Context;

import com.htc.viveport.Api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileManager {

  private static volatile UserProfileManager instance;

  private static final int MSG_GET_USERID = 300000;
  private static final int MSG_GET_USERNAME = 300001;
  private static final int MSG_GET_USERAVATAR_URL = 300002;

  /**
   * Listeners waiting on the current round. They are guarded by the class lock and cleared when
   * the round ends.
   */
  private List<Api.StatusCallback> initListeners = new ArrayList<>();
  /**
   * processing is true from the call that starts a round until all three replies arrive.
   * profileIsReady becomes true only after a round in which every status was 0.
   */
  private boolean processing = false;
  private boolean profileError = false;
  private boolean profileIsReady = false;

  public static UserProfileManager getInstance() {
    if (instance == null) {
      synchronized (UserProfileManager.class) {
        if (instance == null) {
          instance = new UserProfileManager();
        }
      }
    }
    return instance;
  }

  /**
   * Filled by MyUserProfileCallback. The cache is cleared at the start of each round and each Key
   * is written once, so a size of 3 means the round is complete.
   */
  protected HashMap<Key, String> mUserProfileCache = new HashMap<Key, String>();

  protected enum Key {
    ID, NAME, AVATAR
  }

  /**
   * UserProfileCallback2 unwraps the service reply before cb sees it.
   */
  private void getUserAvatar(Context context, Api.StatusCallback cb) {
    UserProfileCallback2 bridge = new UserProfileCallback2(cb);
    Message.create()
        .setId(MSG_GET_USERAVATAR_URL)
        .setContent(Api.clientInfoStr())
        .setStatusCallback(bridge)
        .enqueue(context);
  }

  private void getUserID(Context context, Api.StatusCallback cb) {
    UserProfileCallback2 bridge = new UserProfileCallback2(cb);
    Message.create()
        .setId(MSG_GET_USERID)
        .setContent(Api.clientInfoStr())
        .setStatusCallback(bridge)
        .enqueue(context);
  }

  private void getUserName(Context context, Api.StatusCallback cb) {
    UserProfileCallback2 bridge = new UserProfileCallback2(cb);
    Message.create()
        .setId(MSG_GET_USERNAME)
        .setContent(Api.clientInfoStr())
        .setStatusCallback(bridge)
        .enqueue(context);
  }

  /**
   * With no ready cache, sends a request and blocks the calling thread for up to three seconds.
   * After a timeout, an error or an interrupt, the bridge's initial empty string is returned.
   */
  public String getUserAvatar(Context context) {

    if (profileIsReady) {
      return mUserProfileCache.get(Key.AVATAR);
    } else {
      CountDownLatch countDownLatch = new CountDownLatch(1);
      UserProfileCallback bridge = new UserProfileCallback(countDownLatch);
      Message.create()
          .setId(MSG_GET_USERAVATAR_URL)
          .setContent(Api.clientInfoStr())
          .setStatusCallback(bridge)
          .enqueue(context);
      try {
        // The await result is not checked, so a timeout and a failed lookup both return an empty
        // string.
        countDownLatch.await(3, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      return bridge.getResult();
    }
  }

  /**
   * Same request-and-wait pattern as getUserAvatar, for the user id.
   */
  public String getUserID(Context context) {
    if (profileIsReady) {
      return mUserProfileCache.get(Key.ID);
    } else {
      CountDownLatch countDownLatch = new CountDownLatch(1);
      UserProfileCallback bridge = new UserProfileCallback(countDownLatch);
      Message.create()
          .setId(MSG_GET_USERID)
          .setContent(Api.clientInfoStr())
          .setStatusCallback(bridge)
          .enqueue(context);
      try {
        countDownLatch.await(3, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      return bridge.getResult();
    }
  }

  /**
   * Same request-and-wait pattern as getUserAvatar, for the user name.
   */
  public String getUserName(Context context) {
    if (profileIsReady) {
      return mUserProfileCache.get(Key.NAME);
    } else {
      CountDownLatch countDownLatch = new CountDownLatch(1);
      UserProfileCallback bridge = new UserProfileCallback(countDownLatch);
      Message.create()
          .setId(MSG_GET_USERNAME)
          .setContent(Api.clientInfoStr())
          .setStatusCallback(bridge)
          .enqueue(context);
      try {
        countDownLatch.await(3, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      return bridge.getResult();
    }
  }

  /**
   * A null cb returns without starting anything. Only the call that finds no round running resets
   * the state and sends the three requests. Later calls just add their listener and get that
   * round's result. The requests are sent outside the lock, after processing is set.
   */
  public void isReady(Context context, final Api.StatusCallback cb) {

    if (cb == null) {
      return;
    }
    synchronized (UserProfileManager.class) {
      initListeners.add(cb);
      if (processing) {
        return;
      }

      processing = true;
      profileError = false;
      profileIsReady = false;
      mUserProfileCache.clear();
    }
    getUserID(context, new MyUserProfileCallback(Key.ID));
    getUserName(context, new MyUserProfileCallback(Key.NAME));
    getUserAvatar(context, new MyUserProfileCallback(Key.AVATAR));
  }

  private class UserProfileCallback2 implements Api.StatusCallback {

    private Api.StatusCallback mCallback;

    UserProfileCallback2(Api.StatusCallback callback) {
      mCallback = callback;
    }

    /**
     * Inner status 0 yields the message text. A JSON error is only logged, so the transport status
     * 0 is kept with the raw content, and MyUserProfileCallback caches that content as a success.
     */
    @Override
    public void onResult(int statusCode, String msg) {
      String info = msg;
      if (statusCode == 0) {
        try {
          JSONObject object = new JSONObject(msg);
          statusCode = object.getInt("statusCode");
          if (statusCode == 0)
            info = object.getString("message");
        } catch (JSONException jsonException) {
          jsonException.printStackTrace();
        }
      }
      if (mCallback != null) {
        mCallback.onResult(statusCode, info);
      }
    }
  }

  private class UserProfileCallback implements Api.StatusCallback {

    private int mStatusCode = -1;
    private String mResult = "";
    CountDownLatch mCountDownLatch;

    UserProfileCallback(CountDownLatch countDownLatch) {
      mCountDownLatch = countDownLatch;
    }

    String getResult() {
      return mResult;
    }

    int getStatusCode() {
      return mStatusCode;
    }

    /**
     * mStatusCode keeps the transport code, not the inner one. mResult changes only when both
     * codes are 0. The latch is released after parsing, including after a JSON error.
     */
    @Override
    public void onResult(int statusCode, String msg) {
      mStatusCode = statusCode;
      if (mStatusCode == 0) {
        try {
          JSONObject object = new JSONObject(msg);
          statusCode = object.getInt("statusCode");
          if (statusCode == 0) {
            mResult = object.getString("message");
          }
        } catch (JSONException jsonException) {
          jsonException.printStackTrace();
        }
      }
      mCountDownLatch.countDown();
    }
  }

  private class MyUserProfileCallback implements Api.StatusCallback {

    private Key key;

    MyUserProfileCallback(Key key) {
      this.key = key;
    }

    /**
     * Each reply is cached even when it failed. Once all three keys are present, listeners get 0
     * if every status was 0 and 1 otherwise, and the round ends. Example: id and name return 0 but
     * avatar returns -1, so listeners get 1, profileIsReady stays false, and the getters keep
     * asking the service.
     */
    @Override
    public void onResult(int statusCode, String msg) {
      synchronized (UserProfileManager.class) {
        mUserProfileCache.put(key, msg);
        if (statusCode != 0) {
          profileError = true;
        }
        if (mUserProfileCache.size() == 3) {
          profileIsReady = (!profileError);
          for (Api.StatusCallback listener : initListeners) {
            listener.onResult(profileError ? 1 : 0, "");
          }
          initListeners.clear();
          processing = false;
        }
      }
    }
  }
}
