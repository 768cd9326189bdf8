/*
 * Connects a Unity game to the Facebook Android SDK's Session model. It restores or opens a login
 * session, fetches the user's profile and app-using friends, posts to the feed, shows request
 * dialogs and runs FQL queries, and reports each outcome to a named Unity game object through
 * UnityPlayer.UnitySendMessage. Init must run first: it records the target object name, creates
 * the UiLifecycleHelper that the lifecycle forwarders rely on, and either migrates a stored token
 * or restores the saved session. Session callbacks and onResume both feed onSessionStateChange,
 * which caches the app id and token, starts the friends and profile requests, and resumes a post
 * that was waiting for publish permission. Dialogs and network requests are started on the UI
 * thread, and the pending post, dialog flag and game object name sit in static fields shared
 * across calls.
 */
package com.nordanix.plugins.asocial.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.nordanix.plugins.asocial.ASocial;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Init publishes the live instance through mInstance. Per-instance state (cached id and token,
 * user info, pending-publish flag) and the static post fields are changed only by the methods
 * below, many of them from SDK callbacks.
 */
public class FacebookImpl
{
    
    /**
     * Unity object that every UnitySendMessage targets. Each send is skipped while this is null,
     * which is the case until Init runs.
     */
    private static String                unityGameObjectName         = null;

    /**
     * Bundle key under which pendingPublishReauthorization survives activity recreation.
     * onSaveInstanceState writes it and Init reads it back.
     */
    private static final String          PENDING_PUBLISH_KEY         = "pendingPublishReauthorization";
    /**
     * The permission publishStory requires before it posts. If it is missing, a reauthorization
     * round trip runs first.
     */
    private static final List<String>    PERMISSIONS                 = Arrays.asList("publish_actions");

    /**
     * Set by Init to the most recently initialised instance.
     */
    public static FacebookImpl           mInstance                   = null;
    /**
     * Coarse progress of the permission and post flows. Completion callbacks set it to
     * PostFeedComplete. It moves from Login to LoginComplete only when a session opens while it
     * already holds Login.
     */
    public static States                 currentState                = States.Invalid;

    public enum States
    {
        Invalid, Login, LoginComplete, PostFeed, PostFeedRequestPermissions, PostFeedRequestPermissionsComplete, PostFeedComplete
    };

    private Bundle                       mSavedInstanceState;
    private String                       mAppID                      = null;
    private String                       mAccessToken                = null;
    /**
     * Parameters of the post in progress. Post sets it and both completion callbacks reset it to
     * null, so a non-null value means a post has not finished yet.
     */
    private static Bundle                mPostFeedBundle             = null;
    /**
     * When true, the next publish goes through the feed dialog instead of a silent Graph request.
     * publishStory consumes it, so it applies to one post only.
     */
    private static boolean               mShowFeedDialog             = false;

    private UiLifecycleHelper            uiHelper                    = null;
    private boolean                      isResumed                   = false;

    /**
     * Requests dialog currently shown. Its completion listener sets it back to null.
     */
    private static WebDialog             mRequestDialog              = null;

    /**
     * True while a post waits for publish permission. onSessionStateChange reacts to it once the
     * token is updated.
     */
    private boolean                      pendingPublishReauthorization = false;
    private HashMap<String, String>      mUserInfo                   = null;
    private boolean                      mUserInfoRetreivalComplete  = false;
    /**
     * Last session state handled. It lets onSessionStateChange ignore repeated callbacks with the
     * same state.
     */
    private SessionState                 mPreviousState              = null;
    
    private static final String            SHAREDPREF_KEY_ACCESS_TOK   = "ACCESS_TOKEN";
    private static final String            SHAREDPREF_KEY_ACCESS_EXP   = "ACCESS_EXPIRES";

    private static	SharedPreferences	   	sprefs = null;
    
    /**
     * Sends every SDK session callback to onSessionStateChange. The same object is handed to
     * uiHelper and to every open call, so all session changes arrive at one place.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback()
    {
        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            onSessionStateChange(session, state, exception);
        }
    };
    /**
     * Receives the result of the "me" request that RetreiveUserInfo starts.
     */
    private Request.GraphUserCallback           userInfoRequestCallback =
                                                                                new Request.GraphUserCallback()
                                                                                {
                                                                                    @Override
                                                                                    public void onCompleted(
                                                                                            GraphUser user,
                                                                                            Response response)
                                                                                    {
                                                                                        onUserInfoRequestComplete(
                                                                                                user, response);
                                                                                    }
                                                                                };

    /** public interface **/
    public void Init(final String gameObjectName)
    {
        ASocial.Log("FacebookImpl.Init()");
        unityGameObjectName = gameObjectName;

        mInstance = this;
 
        // A value under "access_token" in these preferences is a token stored by an older login
        // scheme. When one is present, the migration branch runs instead of uiHelper.onCreate and
        // the saved-session restore.
        sprefs = UnityPlayer.currentActivity.getSharedPreferences("asocial",Activity.MODE_PRIVATE);
        String access_token = sprefs.getString("access_token", null);
        uiHelper = new UiLifecycleHelper(UnityPlayer.currentActivity, statusCallback);
        if (access_token != null)
        {
        	ASocial.Log("FacebookImpl.Init() - Migrating accesstoken from 2.0 to 3.0");
			UnityPlayer.currentActivity.runOnUiThread(new Runnable()
	        {
	            public void run()
	            {
	            	// Migration happens only when no session is active yet. Otherwise the stored
	            	// value stays and the migration is tried again on the next Init.
	            	Session session = Session.getActiveSession();
	                if (session == null)
	                {
	                	session = new Session(UnityPlayer.currentActivity.getApplicationContext());
	                	
	                	SharedPreferences.Editor sp_editor = sprefs.edit();
	                	// Putting null for a SharedPreferences key removes it, so later Init calls
	                	// take the normal restore path.
	                	sp_editor.putString("access_token", null);
	                	sp_editor.commit();
	     
	                	// The token is rebuilt from the bare string, with expiry, permissions and
	                	// source left null. Opening the session with it then reports through
	                	// statusCallback like any other login.
	                	AccessToken access_token_obj = AccessToken.createFromExistingAccessToken(access_token, null,null, null, null);
	                	
	                	session.open(access_token_obj, statusCallback);
	                	Session.setActiveSession(session);
	                } 
	            }
	        });  
        }
        else
        {
			if (ASocial.mSavedInstanceState != null)
			{
			    // Restores a flag saved before the activity was recreated, so a post that was
			    // waiting for permission still resumes when the token update arrives.
			    pendingPublishReauthorization = ASocial.mSavedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
			}
			uiHelper.onCreate(ASocial.mSavedInstanceState);
    
		Session session = Session.getActiveSession();
		ASocial.Log("SessionState = "+session.getState());
		
		// CREATED_TOKEN_LOADED means a cached token was found. Calling Login opens it right away,
		// so a returning user is logged in without asking.
		if (Session.getActiveSession().getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			Login();
		}
        }
    }

    public void Login()
    {
        ASocial.Log("FacebookImpl.Login()");
        // A session that is neither open nor closed, for example freshly created or token-loaded,
        // can be opened in place for read. A closed session cannot be reopened, so the else branch
        // has openActiveSession build a new one, with login UI allowed.
        if (!Session.getActiveSession().isOpened() && !Session.getActiveSession().isClosed())
        {
            ASocial.Log("FacebookImpl.Login(), calling Session.getActiveSession().openForRead()");
            Session.getActiveSession().openForRead(new Session.OpenRequest(UnityPlayer.currentActivity)
                    .setCallback(statusCallback).setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK));
        }
        else
        {
            ASocial.Log("FacebookImpl.Login(), calling Session.openActiveSession()");
            Session.openActiveSession(UnityPlayer.currentActivity, true, statusCallback);
        }
    }
    
    public void Logout() {

    	ASocial.Log("FacebookImpl.Logout()");
    	
        // After logout GetAppID returns an empty string, while before the first open it returns
        // null.
        mAppID = "";
        mAccessToken = null;
        if(mUserInfo != null)
        	mUserInfo.clear();
        
        Session session = Session.getActiveSession();
        if (!session.isClosed())
        {
        	// closeAndClearTokenInformation also wipes the cached token, so a later Init does not
        	// restore this login.
        	session.closeAndClearTokenInformation();
        }
    }
    
    /**
     * Returns true when every element of subset occurs in superset, and true for an empty subset.
     * For example, ["publish_actions"] against ["email", "publish_actions"] gives true.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset)
    {
        for (String string : subset)
        {
            if (!superset.contains(string))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the app-requests dialog with the caller's parameters. The result comes back
     * asynchronously through onFacebookRequestComplete.
     */
    public void Request(boolean autoLoginIfNotAlreadyLoggedIn, final Bundle hash)
    {
        ASocial.Log("FacebookImpl.Request("+autoLoginIfNotAlreadyLoggedIn+", "+hash+")");
        showDialogWithoutNotificationBar("apprequests", hash);
    }

    private void showDialogWithoutNotificationBar(final String action, final Bundle params)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The dialog is built with the active session and the given parameters. It must be
                // built and shown on the UI thread, which is why this runs inside runOnUiThread.
                mRequestDialog = (new WebDialog.RequestsDialogBuilder(UnityPlayer.currentActivity, Session
                        .getActiveSession(), params))
                        .setOnCompleteListener(new WebDialog.OnCompleteListener()
                        {
                            @Override
                            public void onComplete(Bundle values, FacebookException error)
                            {
                                mRequestDialog = null;
                                // Three outcomes are reported: "failed|" plus the error text for
                                // real errors, "cancelled" when the user dismissed the dialog, and
                                // "success" when no error is given.
                                if (error != null && !(error instanceof FacebookOperationCanceledException))
                                {
                                    ASocial.LogError(error.toString());
                                    if (UnityPlayer.currentActivity != null && unityGameObjectName != null)
                                    {
                                        UnityPlayer.UnitySendMessage(unityGameObjectName,
                                                "onFacebookRequestComplete", "failed|" + error.toString());
                                    }
                                }
                                else if (error != null)
                                {
                                    if (UnityPlayer.currentActivity != null && unityGameObjectName != null)
                                    {
                                        UnityPlayer.UnitySendMessage(unityGameObjectName,
                                                "onFacebookRequestComplete", "cancelled");
                                    }
                                }
                                else
                                {
                                    if (UnityPlayer.currentActivity != null && unityGameObjectName != null)
                                    {
                                        UnityPlayer.UnitySendMessage(unityGameObjectName,
                                                "onFacebookRequestComplete", "success");
                                    }
                                }
                            }
                        }).build();
                mRequestDialog.show();
            }
        });
    }

    private void publishStoryWithDialog()
    {
        ASocial.Log("FacebookImpl.publishStoryWithDialog( )");

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(UnityPlayer.currentActivity, Session
                        .getActiveSession(), mPostFeedBundle)).setOnCompleteListener(new WebDialog.OnCompleteListener()
                {
                    @Override
                    public void onComplete(Bundle values, FacebookException error)
                    {
                        // The post bundle is cleared and the state set to PostFeedComplete on
                        // every outcome, before Unity is told, so a new Post can start from the
                        // callback.
                        mPostFeedBundle = null;
                        currentState = States.PostFeedComplete;

                        if (error == null)
                        {
                            // A dialog that finishes without an error but also without a post_id
                            // counts as a user cancel.
                            final String postId = values.getString("post_id");
                            if (postId != null)
                            {
                                if (UnityPlayer.currentActivity != null && unityGameObjectName != null)
                                {
                                    UnityPlayer.UnitySendMessage(unityGameObjectName,
                                            "onFacebookPostFeedComplete", "success|" + postId);
                                }
                            }
                            else
                            {
                                // Post canceled by user
                                if (UnityPlayer.currentActivity != null && unityGameObjectName != null)
                                {
                                    UnityPlayer.UnitySendMessage(unityGameObjectName,
                                            "onFacebookPostFeedComplete", "cancelled");
                                }
                            }
                        }
                        else if (error instanceof FacebookOperationCanceledException)
                        {
                            // Post canceled by user
                            if (UnityPlayer.currentActivity != null && unityGameObjectName != null)
                            {
                                UnityPlayer.UnitySendMessage(unityGameObjectName,
                                        "onFacebookPostFeedComplete", "cancelled");
                            }
                        }
                        else
                        {
                            // Post failed with some error
                            if (UnityPlayer.currentActivity != null && unityGameObjectName != null)
                            {
                                UnityPlayer.UnitySendMessage(unityGameObjectName,
                                        "onFacebookPostFeedComplete", "error|" + error.toString());
                            }
                        }
                    }
                }).build();
                feedDialog.show();
            }
        });
    }

    /**
     * Posts mPostFeedBundle to the me/feed Graph edge without UI. On success it reports "success|"
     * plus the new post id, and on a request error it shows a toast and reports "error|" plus the
     * message.
     */
    private void publishStoryQuitely()
    {
        ASocial.Log("FacebookImpl.publishStoryQuitely( )");

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Session session = Session.getActiveSession();

                Request.Callback callback = new Request.Callback()
                {
                    @Override
                    public void onCompleted(Response response)
                    {
                        ASocial.Log("FacebookImpl.publishStoryQuitely.OnComplete(" + response + ")");
                        FacebookRequestError r_error = response.getError();
                        mPostFeedBundle = null;
                        currentState = States.PostFeedComplete;
                        if (r_error != null)
                        {
                            // The toast shows the user the same message that Unity receives.
                            Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(),
                                    r_error.getErrorMessage(), Toast.LENGTH_SHORT).show();
                            if (UnityPlayer.currentActivity != null && unityGameObjectName != null)
                            {
                                UnityPlayer.UnitySendMessage(unityGameObjectName,
                                        "onFacebookPostFeedComplete", "error|" + r_error.getErrorMessage());
                            }
                        }
                        else
                        {
                            GraphObject go = response.getGraphObject();
                            try
                            {
                                JSONObject json = go.getInnerJSONObject();
                                // The created post's id is read from the "id" field of the
                                // response. If it is absent, the JSONException is only logged and
                                // Unity gets no completion message.
                                String postId = json.getString("id");
                                if (UnityPlayer.currentActivity != null && unityGameObjectName != null)
                                {
                                    UnityPlayer.UnitySendMessage(unityGameObjectName,
                                            "onFacebookPostFeedComplete", "success|" + postId);
                                }
                            }
                            catch (JSONException e)
                            {
                                ASocial.Log("JSON error " + e.getMessage());
                            }
                        }
                    }
                };

                Request request = new Request(session, "me/feed", mPostFeedBundle, HttpMethod.POST, callback);

                RequestAsyncTask task = new RequestAsyncTask(request);
                // RequestAsyncTask runs the POST off the UI thread and delivers the response to
                // the callback above.
                task.execute();
            }
        });
    }

    /**
     * Decides how a stored post is published. Without publish_actions it asks for the permission,
     * and onSessionStateChange calls this method again once the token is updated. With the
     * permission it uses the feed dialog if mShowFeedDialog is set, and the silent request
     * otherwise.
     */
    private void publishStory()
    {
        ASocial.Log("FacebookImpl.publishStory( )");
        Session session = Session.getActiveSession();
        List<String> permissions = session.getPermissions();

        if (!isSubsetOf(PERMISSIONS, permissions))
        {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    ASocial.Log("FacebookImpl.publishStory() Requesting for perm!!!");
                    // Setting this before the request matters: the OPENED_TOKEN_UPDATED callback
                    // only resumes the post when the flag is already true.
                    pendingPublishReauthorization = true;
                    currentState = States.PostFeedRequestPermissions;
                    Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
                            UnityPlayer.currentActivity, PERMISSIONS);
                    session.requestNewPublishPermissions(newPermissionsRequest);
                }
            });

        }
        else if (mShowFeedDialog)
        {
            // The flag is cleared before the dialog opens, so a later Post that does not ask for a
            // dialog is published silently.
            mShowFeedDialog = false;
            publishStoryWithDialog();
        }
        else
        {
            publishStoryQuitely();
        }
    }

    /**
     * Asks for one extra publish permission and does nothing if the session already has it.
     */
    public void RequestPermission(final String perm)
    {
        ASocial.Log("FacebookImpl.RequestPermission("+perm+")");
        final Session session = Session.getActiveSession();
        final List<String> permissions = session.getPermissions();
        final List<String> newPermissions = Arrays.asList(perm);

        if (!isSubsetOf(newPermissions, permissions))
        {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // A post is resumed after the grant only if one is waiting. For example,
                    // RequestPermission("email") with mPostFeedBundle null sets the flag to false,
                    // so the token update triggers no publish.
                    pendingPublishReauthorization = mPostFeedBundle != null;
                    currentState = States.PostFeedRequestPermissions;
                    Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
                            UnityPlayer.currentActivity, newPermissions);
                    session.requestNewPublishPermissions(newPermissionsRequest);
                }
            });
        }
    }
    
    /**
     * Checks only the permission list the local session holds. It makes no server call.
     */
    public boolean HasPermission(final String perm)
    {
        ASocial.Log("FacebookImpl.HasPermission("+perm+")");
        final Session session = Session.getActiveSession();
        final List<String> permissions = session.getPermissions();
        final List<String> newPermissions = Arrays.asList(perm);
        return isSubsetOf(newPermissions, permissions);
    }
    
    /**
     * Stores the post and the dialog choice, then publishes through publishStory when a session is
     * active.
     */
    public void Post(Bundle postFeedBundle, boolean showDialog)
    {
        ASocial.Log("FacebookImpl.setStoryToPost( " + postFeedBundle + "," + showDialog + " )");
        mPostFeedBundle = postFeedBundle;
        mShowFeedDialog = showDialog;

        // Without an active session the bundle and flag are only stored. They are published once
        // publishStory runs later, through another Post or a permission flow.
        if (Session.getActiveSession() != null)
        {
            publishStory();
        }
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception)
    {
        ASocial.Log("FacebookImpl.onSessionStateChange( " + session + "," + state + "," + exception + " )");

        // OPENING and CLOSED are skipped, so the move to LoginComplete happens only on a settled
        // state of an open session.
        if (!state.equals(SessionState.OPENING) && !state.equals(SessionState.CLOSED))
        {
            if (currentState == States.Login && session.isOpened())
            {
                currentState = States.LoginComplete;
            }
        }

        // Repeated callbacks with an unchanged state are ignored here. For example, onResume
        // replaying OPENED after an earlier OPENED causes no new fetches and no new Unity message.
        if (!state.equals(mPreviousState))
        {
            mPreviousState = state;
            // OPENED_TOKEN_UPDATED is the state reached after new permissions are granted. That is
            // when the deferred post can continue.
            if (pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED))
            {
                pendingPublishReauthorization = false;
                publishStory();
            }

            // Each newly reached open state refreshes the cached id and token and fetches the
            // friends list and profile again.
            if (session.isOpened())
            {
                mAppID = session.getApplicationId();
                mAccessToken = session.getAccessToken();
                FQLQueryToGetFriendsWithApp();
                RetreiveUserInfo();
            }

            if (UnityPlayer.currentActivity != null && unityGameObjectName != null)
            {
                // Unity receives the state name, such as OPENED or CLOSED_LOGIN_FAILED, on every
                // state change, including failures and closes.
                UnityPlayer.UnitySendMessage(unityGameObjectName, "onFacebookLoginComplete", "" + state);
            }
        }
    }

    public void RetreiveUserInfo()
    {
        ASocial.Log("FacebookImpl.RetreiveUserInfo()");
        mUserInfoRetreivalComplete = false;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The SDK request is started from the UI thread. The result arrives in
                // onUserInfoRequestComplete through userInfoRequestCallback.
                Request.executeMeRequestAsync(Session.getActiveSession(), userInfoRequestCallback);
            }
        });
    }

    public void onUserInfoRequestComplete(GraphUser user, Response response)
    {
        ASocial.Log("FacebookImpl.OnUserInfoRequestComplete(" + user + " ," + response + ")");

        if (response.getError() == null)
        {
            if (mUserInfo == null)
            {
                mUserInfo = new HashMap<String, String>();
            }
            // The map is cleared before filling so fields from a previous user do not remain. Only
            // id, name and username are stored.
            mUserInfo.clear();

            // Populate
            mUserInfo.put("id", user.getId());
            mUserInfo.put("name", user.getName());
            mUserInfo.put("username", user.getUsername());

            if (UnityPlayer.currentActivity != null && unityGameObjectName != null)
            {
                // Unity is only told that retrieval succeeded. It reads the fields afterwards
                // through GetUserInfo.
                UnityPlayer.UnitySendMessage(unityGameObjectName, "onUserInfoRetreivalSuccess", "");
            }
        }
        else
        {
            if (UnityPlayer.currentActivity != null && unityGameObjectName != null)
            {
                UnityPlayer.UnitySendMessage(unityGameObjectName, "onUserInfoRetreivalFailed", "" + response);
            }
        }
    }

    public String GetUserInfo(String key)
    {
        ASocial.Log("FacebookIml.GetUserInfo( " + key + " )");
        // Returns null before the first successful profile fetch, after Logout clears the map, and
        // for any key other than id, name or username.
        return mUserInfo != null ? mUserInfo.get(key) : null;
    }

    public String GetAppID()
    {
        ASocial.Log("FacebookImpl.GetAppID()");
        return mAppID;
    }

    public String GetAccessToken()
    {
        ASocial.Log("FacebookImpl.GetAccessToken()");
        // Null until a session opens and again after Logout.
        return mAccessToken;
    }

    /**
     * Runs a fixed FQL query for friends of the current user who also use the app. It sends the
     * "data" array as JSON text, one object with name and uid per friend, to
     * onFacebookFriendsListRetreived.
     */
    public static void FQLQueryToGetFriendsWithApp()
    {
        ASocial.Log("FacebookImpl.FQLQueryToGetFriendsWithApp( SELECT name, uid FROM user WHERE is_app_user=1 and uid IN (SELECT uid2 FROM friend WHERE uid1=me()) )");

        final Bundle params = new Bundle();
        params.putString("q",
                "SELECT name, uid FROM user WHERE is_app_user=1 and uid IN (SELECT uid2 FROM friend WHERE uid1=me())");

        Session session = Session.getActiveSession();

        Request request = new Request(session, "/fql", params, HttpMethod.GET, new Request.Callback()
        {
            @Override
            public void onCompleted(Response response)
            {
                try
                {
                    GraphObject go = response.getGraphObject();
                    if (go != null)
                    {
                        JSONObject jso = go.getInnerJSONObject();
                        if (jso != null)
                        {
                            // getJSONArray throws when "data" is absent. The catch below logs that
                            // case, and Unity gets no message.
                            JSONArray arr = jso.getJSONArray("data");
                            if (arr != null)
                            {
                                ASocial.Log("DATA: " + arr.toString());
                                if (UnityPlayer.currentActivity != null && unityGameObjectName != null)
                                {
                                    UnityPlayer.UnitySendMessage(unityGameObjectName,
                                            "onFacebookFriendsListRetreived", "" + arr.toString());
                                }
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    ASocial.LogError(e.toString());
                }
            }
        });

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The request is built on the calling thread but executed from the UI thread,
                // because the SDK's async execution needs to start there.
                Request.executeBatchAsync(request);
            }
        });
    }

    /**
     * Runs any caller-supplied FQL query and sends its "data" array as JSON text to
     * onFQLQueryComplete.
     */
    public static void FQLQuery(String query)
    {
        ASocial.Log("FacebookImpl.FQLQuery( " + query + " )");
        final Bundle params = new Bundle();
        params.putString("q", query);
        Session session = Session.getActiveSession();
        Request request = new Request(session, "/fql", params, HttpMethod.GET, new Request.Callback()
        {
            @Override
            public void onCompleted(Response response)
            {
                try
                {
                    GraphObject go = response.getGraphObject();
                    // When the response carries no graph object, the query ends silently and Unity
                    // gets no completion message.
                    if (go == null)
                    {
                        return;
                    }
                    JSONObject jso = go.getInnerJSONObject();
                    // A missing "data" field raises JSONException here, which is logged in the
                    // catch block.
                    JSONArray arr = jso.getJSONArray("data");
                    ASocial.Log("DATA: " + arr.toString());
                    if (UnityPlayer.currentActivity != null && unityGameObjectName != null)
                    {
                        UnityPlayer.UnitySendMessage(unityGameObjectName, "onFQLQueryComplete", ""
                                + arr.toString());
                    }
                }
                catch (JSONException e)
                {
                    ASocial.LogError(e.toString());
                }
            }
        });

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Request.executeBatchAsync(request);
            }
        });
    }

    /** Listener func start **/
    public void onResume()
    {
        ASocial.Log("FacebookImpl.onResume()");
        uiHelper.onResume();
        isResumed = true;
        Session session = Session.getActiveSession();
        // Replays the current state after a resume to catch changes made while paused, such as a
        // login activity returning. The state check in onSessionStateChange keeps an unchanged
        // state from being processed twice.
        if (session != null && (session.isOpened() || session.isClosed()))
        {
            onSessionStateChange(session, session.getState(), null);
        }
    }

    public void onPause()
    {
        ASocial.Log("FacebookImpl.onPause()");
        Session session = Session.getActiveSession();

        // uiHelper.onPause is only forwarded while a session exists. Without one, isResumed also
        // stays unchanged.
        if (session != null)
        {
            uiHelper.onPause();
            isResumed = false;
        }
    }

    public void onDestroy()
    {
        ASocial.Log("FacebookImpl.onDestroy()");
        uiHelper.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        ASocial.Log("FacebookImpl.onActivityResult()");
        // Login and permission screens return through activity results. Without forwarding them to
        // uiHelper, the session never learns their outcome and no state callback fires.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    public void onSaveInstanceState(Bundle state)
    {
        ASocial.Log("FacebookImpl.onSaveInstanceState()");
        // Saves the pending-publish flag so Init can restore it after recreation. The same bundle
        // is handed to ASocial before the helper adds its own session state.
        state.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
        ASocial.SetBundleInstance(state);
        
        uiHelper.onSaveInstanceState(state);
    }
    /** Listener func end **/
}
