/*
 * Ties one activity to a shared Google Fit helper so it can connect, disconnect or revoke access,
 * turn background data sync on and off, and report connection status and fitness data to a server
 * through listener callbacks. The constructor sets up the SDK on the helper singleton. The connect
 * and sync methods keep their callback in the googleFitAPIListener field, so the sign-in result
 * later passed to checkConnectAndAccessGoogleFit reaches whichever of them ran last. The sync flag
 * lives in Pref, and each on/off change pairs that flag with starting or cancelling the data
 * worker. Syncing either fetches data at once when access already exists, or connects first and
 * fetches once connected; in both cases the data is then posted.
 */
package com.lanrilix.android.googlefit;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.lanrilix.android.googlefit.data_type.ConnectionStatus;
import com.lanrilix.android.googlefit.enum_data.DailyCallbackError;
import com.lanrilix.android.googlefit.helpers.GoogleFitHelper;
import com.lanrilix.android.googlefit.listeners.ConnectionStatusListener;
import com.lanrilix.android.googlefit.listeners.GetDataGGFitListener;
import com.lanrilix.android.googlefit.listeners.GoogleFitAPIListener;
import com.lanrilix.android.googlefit.listeners.PostDataToServerListener;
import com.lanrilix.android.googlefit.listeners.PostStatusToServerListener;
import com.lanrilix.android.googlefit.models.FitData;
import com.lanrilix.android.googlefit.models.FitDataDaily;

import java.util.List;

public class GoogleFitManager {
  /**
   * Set to true here only by getConnectionStatus, when the server says enabled, the device has no
   * Fit access and des is empty. Nothing else in this class reads it except the public getter.
   */
  private boolean toggleSyncData = false;
  private final GoogleFitHelper googleFitHelper;
  private final Activity activity;
  /**
   * Holds the callback from the most recent connectAndPostStatusGoogleFit,
   * connectGoogleFitWithoutPostStatus or syncGGFitDataToServer call. While it is null,
   * checkConnectAndAccessGoogleFit does nothing.
   */
  private GoogleFitAPIListener googleFitAPIListener;

  /**
   * The request code under which the Google sign-in result reaches the activity's onActivityResult.
   */
  public int getRequestGoogleSignInCode() {
    // Fixed value; the caller's onActivityResult must match its requestCode against this before
    // forwarding the resultCode.
    return 1000;
  }

  public GoogleFitManager(Activity activity) {
    this.activity = activity;
    // Every manager shares the same helper instance, so its state (such as the access token) is
    // common to all of them, and each new manager runs the SDK setup again with its own activity.
    this.googleFitHelper = GoogleFitHelper.getInstance();
    this.googleFitHelper.setupGoogleFitSDK(activity);
  }

  /**
   * @param resultCode: the result code onActivityResult receives under getRequestGoogleSignInCode()
   */
  public void checkConnectAndAccessGoogleFit(int resultCode) {
    // If no connect or sync call has stored a listener yet, the sign-in result is dropped without
    // any callback. One of those calls must therefore come before the activity result arrives.
    if (activity != null && googleFitAPIListener != null) {
      googleFitHelper.checkConnectAndAccessGoogleFit(resultCode, activity, googleFitAPIListener);
    }
  }

  public void disconnectGoogleFitSDK(Context context, GoogleFitAPIListener googleFitAPIListener) {
    if (context != null && googleFitHelper != null && googleFitAPIListener != null) {
      googleFitHelper.disconnectGoogleFitSDK(context, googleFitAPIListener);
    }
  }

  /**
   * disconnect from Google Fit SDK and post status to server
   *
   * @param postStatusToServerListener: return void(true) when complete post status to server
   */
  public void disconnectAndPostStatusGoogleFit(Context context, PostStatusToServerListener postStatusToServerListener) {
    // If any argument is null, it returns with no callback. The SDK call uses the stored activity,
    // while the passed context is used only for posting the status.
    if (context != null && activity != null && googleFitHelper != null && postStatusToServerListener != null) {
      googleFitHelper.disconnectGoogleFitSDK(activity, new GoogleFitAPIListener() {
        @Override
        public void onGoogleFitConnected(boolean isSuccess, String msg) {
        }

        @Override
        public void onGoogleFitDisconnected(boolean isSuccess, String msg) {
          if (isSuccess) {
            // A successful disconnect leads to the server being told the status is disabled, and
            // the outcome of that post reaches the caller's listener.
            postStatusToServer(context, ConnectionStatus.disabled, postStatusToServerListener);
          } else {
            postStatusToServerListener.onFailedPostStatusToServer(msg);
          }
        }

        @Override
        public void onPermission(boolean isSuccess, String msg) {
          // A permission callback is always reported as a failure, even when isSuccess is true.
          postStatusToServerListener.onFailedPostStatusToServer(msg);
        }
      });
    }
  }

  public void revokeGoogleFitSDK(Context context, GoogleFitAPIListener googleFitAPIListener) {
    if (context != null && googleFitHelper != null && googleFitAPIListener != null) {
      googleFitHelper.revokeGoogleFitSDK(context, googleFitAPIListener);
    }
  }

  /**
   * revoke Google Fit SDK and post status to server
   *
   * @param postStatusToServerListener: return void(true) when complete post status to server
   */
  public void revokeAndPostStatusGoogleFit(Context context, PostStatusToServerListener postStatusToServerListener) {
    if (context != null && activity != null && googleFitHelper != null && postStatusToServerListener != null) {
      // Same flow as disconnectAndPostStatusGoogleFit, except that access is revoked. The helper
      // reports the outcome through onGoogleFitDisconnected.
      googleFitHelper.revokeGoogleFitSDK(activity, new GoogleFitAPIListener() {
        @Override
        public void onGoogleFitConnected(boolean isSuccess, String msg) {
        }

        @Override
        public void onGoogleFitDisconnected(boolean isSuccess, String msg) {
          if (isSuccess) {
            postStatusToServer(context, ConnectionStatus.disabled, postStatusToServerListener);
          } else {
            postStatusToServerListener.onFailedPostStatusToServer(msg);
          }
        }

        @Override
        public void onPermission(boolean isSuccess, String msg) {
          postStatusToServerListener.onFailedPostStatusToServer(msg);
        }
      });
    }
  }

  public void enableSyncGGFitData() {
    if (activity != null && googleFitHelper != null) {
      // Writes the preference before starting the worker, so the flag is already true by the time
      // the worker starts.
      Pref.updateSyncGoogleFitData(activity, true);
      googleFitHelper.startGetDataWorker(activity);
    }
  }

  public void disableSyncGGFitData() {
    if (activity != null && googleFitHelper != null) {
      // Cancels the worker first and then clears the flag, the reverse of enableSyncGGFitData.
      googleFitHelper.cancelGetDataWorker(activity);
      Pref.updateSyncGoogleFitData(activity, false);
    }
  }

  public void connectGoogleFit(GoogleFitAPIListener googleFitAPIListener) {
    if (activity != null && googleFitHelper != null && googleFitAPIListener != null) {
      // The listener is passed straight through and not kept in the field, so a sign-in result
      // sent to checkConnectAndAccessGoogleFit will not reach it.
      googleFitHelper.connectGoogleFitSDK(activity, googleFitAPIListener);
    }
  }

  /**
   * connect Google Fit SDK and post status to server
   *
   * @param postStatusToServerListener: return void(true) when complete post status to server
   */
  public void connectAndPostStatusGoogleFit(Activity activity, PostStatusToServerListener postStatusToServerListener) {
    if (activity != null && googleFitHelper != null && postStatusToServerListener != null) {
      // Kept in the field so that the sign-in result forwarded by checkConnectAndAccessGoogleFit
      // reaches this callback, which then posts enabled on success.
      this.googleFitAPIListener = new GoogleFitAPIListener() {
        @Override
        public void onGoogleFitConnected(boolean isSuccess, String msg) {
          if (isSuccess) {
            postStatusToServer(activity, ConnectionStatus.enabled, postStatusToServerListener);
          } else {
            postStatusToServerListener.onFailedPostStatusToServer(msg);
          }
        }

        @Override
        public void onGoogleFitDisconnected(boolean isSuccess, String msg) {
        }

        @Override
        public void onPermission(boolean isSuccess, String msg) {
          postStatusToServerListener.onFailedPostStatusToServer(msg);
        }
      };
      googleFitHelper.connectGoogleFitSDK(activity, googleFitAPIListener);
    }
  }

  /**
   * connect Google Fit SDK without post status to server
   *
   * @param connectionStatusListener: return ConnectionStatus when complete get data from server
   */
  public void connectGoogleFitWithoutPostStatus(Activity activity, ConnectionStatusListener connectionStatusListener) {
    if (activity != null && googleFitHelper != null && connectionStatusListener != null) {
      this.googleFitAPIListener = new GoogleFitAPIListener() {
        @Override
        public void onGoogleFitConnected(boolean isSuccess, String msg) {
          if (isSuccess) {
            // Turns sync on (preference plus worker) before reporting enabled, so the caller sees
            // enabled only after the worker has been started.
            enableSyncGGFitData();

            connectionStatusListener.onSuccessGetConnectionStatus(ConnectionStatus.enabled, msg);
          } else {
            connectionStatusListener.onFailureConnectionStatus(msg);
          }
        }

        @Override
        public void onGoogleFitDisconnected(boolean isSuccess, String msg) {
        }

        @Override
        public void onPermission(boolean isSuccess, String msg) {
          connectionStatusListener.onFailureConnectionStatus(msg);
        }
      };
      googleFitHelper.connectGoogleFitSDK(activity, googleFitAPIListener);
    }
  }

  /**
   * sync Google Fit data to server with default false
   *
   * @param postDataToServerListener: return Boolean(true) when complete post data to server
   */
  public void syncGGFitDataToServer(PostDataToServerListener postDataToServerListener) {
    // Uses forceSync false and passes the same listener on.
    syncGGFitDataToServer(postDataToServerListener, false);
  }

  /**
   * sync Google Fit data to server
   *
   * @param postDataToServerListener: return Boolean(true) when complete post data to server
   */
  public void syncGGFitDataToServer(PostDataToServerListener postDataToServerListener, boolean forceSync) {
    if (activity != null && googleFitHelper != null) {
      final GetDataGGFitListener getDataGGFitListener = new GetDataGGFitListener() {
        @Override
        public void onSuccessGetGoogleFitData(List<FitData> fitDataList) {
          // The raw list goes straight to the helper with no empty check, unlike the daily totals
          // below.
          googleFitHelper.postDataToServer(activity, fitDataList, postDataToServerListener);
        }

        @Override
        public void onSuccessGetDailyTotal(List<FitDataDaily> dailyTotalList) {
          // A null or empty daily list is reported as DATA_EMPTY, and nothing is posted to the
          // server.
          if (dailyTotalList == null || dailyTotalList.size() == 0) {
            if (postDataToServerListener != null) {
              postDataToServerListener.onFailedPostDataToServer(DailyCallbackError.DATA_EMPTY.toString());
            }
            return;
          }

          // forceSync is passed on here, just as it was to accessGoogleFit.
          googleFitHelper.postDailyTotalToServer(activity, dailyTotalList, postDataToServerListener, forceSync);
        }

        @Override
        public void onFailedGetGoogleFitData(Exception ex) {
          if (ex instanceof ApiException) {
            int statusCode = ((ApiException) ex).getStatusCode();
            // Sign-in required means no Fit access; any other code passes its message on.
            if (statusCode == CommonStatusCodes.SIGN_IN_REQUIRED) {
              if (postDataToServerListener != null) {
                postDataToServerListener.onFailedPostDataToServer(DailyCallbackError.NOT_ACCESS_GOOGLE_FIT.toString());
              }
            } else if (postDataToServerListener != null) {
              // Any ApiException status other than sign-in required passes on the exception
              // message as is.
              postDataToServerListener.onFailedPostDataToServer(ex.getMessage());
            }
          } else {
            if (postDataToServerListener != null) {
              postDataToServerListener.onFailedPostDataToServer(ex.getMessage());
            }
          }
        }
      };

      // Replaces the stored listener, so a pending sign-in result now resumes this sync instead of
      // an earlier connect call.
      googleFitAPIListener = new GoogleFitAPIListener() {
        @Override
        public void onGoogleFitConnected(boolean isSuccess, String msg) {
          if (isSuccess) {
            // Once connected, sync is turned on and the same fetch runs as in the direct path
            // below, so both paths post the data the same way.
            enableSyncGGFitData();
            googleFitHelper.accessGoogleFit(activity, getDataGGFitListener, forceSync);
          } else {
            if (postDataToServerListener != null) {
              postDataToServerListener.onFailedPostDataToServer(DailyCallbackError.NOT_ACCESS_GOOGLE_FIT.toString());
            }
          }
        }

        @Override
        public void onGoogleFitDisconnected(boolean isSuccess, String msg) {
          // Disconnect and permission callbacks both count as lost access, whatever their
          // isSuccess value.
          if (postDataToServerListener != null) {
            postDataToServerListener.onFailedPostDataToServer(DailyCallbackError.NOT_ACCESS_GOOGLE_FIT.toString());
          }
        }

        @Override
        public void onPermission(boolean isSuccess, String msg) {
          if (postDataToServerListener != null) {
            postDataToServerListener.onFailedPostDataToServer(DailyCallbackError.NOT_ACCESS_GOOGLE_FIT.toString());
          }
        }
      };

      // Example: if access already exists, data is fetched at once. If not, connectGoogleFit runs
      // with the stored listener, and fetching starts only inside onGoogleFitConnected after a
      // successful sign-in.
      if (googleFitHelper.checkAccessGoogleFit(activity)) {
        googleFitHelper.accessGoogleFit(activity, getDataGGFitListener, forceSync);
      } else {
        connectGoogleFit(googleFitAPIListener);
      }
    }
  }

  public void subscribeToFitnessData() {
    // Subscribes only while the sync preference is set.
    if (Pref.isSyncGoogleFitData(activity) && googleFitHelper != null) {
      googleFitHelper.subscribeToFitnessData(activity);
    }
  }

  public boolean isEnableSyncData() {
    return Pref.isSyncGoogleFitData(activity);
  }

  /**
   * get connection status
   *
   * @param connectionStatusListener: return ConnectionStatus when complete get data from server
   */
  public void getConnectionStatus(final Context context, final String des, final ConnectionStatusListener connectionStatusListener) {
    if (context != null && googleFitHelper != null && connectionStatusListener != null) {
      // Example: server enabled with device access leads to enabling sync when des is non-empty,
      // then reporting enabled. Server enabled without access and an empty des sets toggleSyncData
      // and starts a connect whose callback reports the result. Server enabled without access and
      // a non-empty des reports enabled without connecting. Any other status reports disabled and
      // then cancels the worker.
      googleFitHelper.getStatusFromServer(context, new ConnectionStatusListener() {
        @Override
        public void onSuccessGetConnectionStatus(ConnectionStatus status, String msg) {
          if (status == ConnectionStatus.enabled) {
            boolean access = googleFitHelper.checkAccessGoogleFit(context);
            if (access) {
              if (!TextUtils.isEmpty(des)) {
                enableSyncGGFitData();
              }

              connectionStatusListener.onSuccessGetConnectionStatus(ConnectionStatus.enabled, msg);
            } else {
              if (TextUtils.isEmpty(des)) {
                toggleSyncData = true;
                // Connects with the stored activity, not the passed context. This call also
                // replaces the stored googleFitAPIListener.
                connectGoogleFitWithoutPostStatus(activity, connectionStatusListener);
              } else {
                connectionStatusListener.onSuccessGetConnectionStatus(ConnectionStatus.enabled, msg);
              }
            }
          } else {
            connectionStatusListener.onSuccessGetConnectionStatus(ConnectionStatus.disabled, msg);
            googleFitHelper.cancelGetDataWorker(context);
          }
        }

        @Override
        public void onFailureConnectionStatus(String msg) {
          connectionStatusListener.onFailureConnectionStatus(msg);
        }
      });
    }
  }

  public void postStatusToServer(Context context, ConnectionStatus status, PostStatusToServerListener postStatusToServerListener) {
    // The listener is not checked for null here, and if the context or status is null it returns
    // with no callback.
    if (context != null && googleFitHelper != null && status != null) {
      googleFitHelper.postStatusToServer(context, status, postStatusToServerListener);
    }
  }

  public void setAccessToken(String accessToken) {
    if (googleFitHelper != null) {
      // The token is set on the shared singleton, so every manager that uses the helper sees it.
      googleFitHelper.accessToken = accessToken;
    }
  }

  public boolean isToggleSyncData() {
    return toggleSyncData;
  }

  public void setToggleSyncData(boolean toggleSyncData) {
    this.toggleSyncData = toggleSyncData;
  }
}
