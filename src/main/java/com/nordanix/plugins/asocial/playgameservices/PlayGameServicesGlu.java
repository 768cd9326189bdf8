/*
 * A static facade that forwards game-engine calls to one shared PlayGameServicesImpl for sign-in,
 * leaderboards, achievements, friends, real-time rooms, cloud saves and sharing. The constructor
 * must run first to store the platform environment and hand the callbacks to the impl class; Init
 * then creates the handle. Until then most forwarding methods do nothing or return a neutral
 * default (0, "", false or null). Most feature calls also skip work while any client is
 * disconnected, while a few getters check only for null. Achievement and leaderboard ids arrive as
 * Android string-resource names and are resolved through the current activity's resources; when
 * the user is not signed in, an alert offering sign-in is shown.
 */
package com.nordanix.plugins.asocial.playgameservices;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;

public class PlayGameServicesGlu {

    /**
     * Static even though the constructor sets it, so constructing a second instance replaces the
     * environment every static method uses. Init, IsPlayGameServicesAvailable, the dialogs and
     * every resource lookup dereference it without a null check, so the constructor must have run
     * before any of them.
     */
    private static ASocialPlatformEnvironment mPlatformEnvironment;
    /**
     * The one implementation instance shared by all static methods. It stays null until Init, and
     * most methods test it first so that an early call gets a default instead of a
     * NullPointerException.
     */
    private static PlayGameServicesImpl pgsHandle = null;

    /**
     * SignIn stores true and SignOut stores false under this key in the private "asocial"
     * preferences file; this class never reads the value back.
     */
    private final static String SHAREDPREF_KEY_PGS_LOGIN = "GGS_AutoLogin";


	/**
	 * Besides the static field, this also passes the environment and callbacks to
	 * PlayGameServicesImpl statically, before any impl instance exists, so they are in place when
	 * Init creates one.
	 */
	public PlayGameServicesGlu(ASocialPlatformEnvironment platformEnvironment, PlayGameServicesCallbacks callbacks)
    {
        Log.d("ASocial", "GoogleGameServicesGlu.PlayGameServicesGlu()");
        mPlatformEnvironment = platformEnvironment;
        PlayGameServicesImpl.setPlatformEnvironmentAndCallbacks(platformEnvironment, callbacks);
	}

    /*
     * Public Functions
     */
    public static void Init(final int clientsToUse)
    {
    	Log.d("ASocial", "GoogleGameServicesGlu.Init()");
        // The handle is assigned here on the calling thread, but its Init runs later on the UI
        // thread. A forwarding call made right after Init therefore reaches an impl whose own Init
        // may not have run yet. Calling Init again replaces the previous impl.
        pgsHandle = new PlayGameServicesImpl();

        // clientsToUse is final so the anonymous Runnable can capture it; its value is passed
        // through unchanged.
        mPlatformEnvironment.getCurrentActivity().runOnUiThread(
                new Runnable()
                {
					@Override
					public void run()
					{
						pgsHandle.Init(clientsToUse);
					}
                }
        );
    }

    public static void SetMPMessageDataPath(String path)
    {
    	ASocial.Log("PlayGameServicesGlu.SetMPMessageDataPath(" + path + ")");
    	// Only the null check applies here, not the disconnect check, so the path can be set
    	// before sign-in completes.
    	if (pgsHandle != null)
    		pgsHandle.SetMPMessageDataPath(path);
    }

    public static void onStop()
    {
    	ASocial.Log("PlayGameServicesGlu.onStop()");

		// Lifecycle forwarding needs only Init to have run; it is not blocked by disconnected
		// clients, unlike the feature calls further down.
		if(pgsHandle != null)
			pgsHandle.onStop();
    }

    public static void onResume()
    {
    	ASocial.Log("PlayGameServicesGlu.onResume()");

		if(pgsHandle != null)
			pgsHandle.onResume();
    }

    public static void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
    	ASocial.Log("PlayGameServicesGlu.onActivityResult(" + requestCode + ", " + responseCode + "," + intent + ")");

    	// The request code, response code and intent are handed over untouched; before Init the
    	// result is silently dropped.
    	if(pgsHandle != null)
    		pgsHandle.onActivityResult(requestCode, responseCode, intent);
    }

    public static void SetWaitDialogDisplay(boolean bShowWaitDialog)
    {
    	ASocial.Log("PlayGameServicesGlu.SetWaitDialogDisplay(" + bShowWaitDialog + ")");

		if(pgsHandle != null)
			pgsHandle.SetWaitDialogDisplay(bShowWaitDialog);
    }

    public static int IsPlayGameServicesAvailable()
    {
    	ASocial.Log("PlayGameServicesGlu.IsPlayGameServicesAvailable()");

    	// Returns the Google Play services ConnectionResult code for the current activity, where 0
    	// (SUCCESS) means usable. It does not need Init, only the constructor.
    	return GooglePlayServicesUtil.isGooglePlayServicesAvailable(mPlatformEnvironment.getCurrentActivity());
    }

    public static void SignIn()
    {
		ASocial.Log("GoogleGameServicesGlu.SignIn()");

		// Before Init nothing happens: no sign-in and no preference write.
		if(pgsHandle != null)
		{
			mPlatformEnvironment.getCurrentActivity().runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						// Sign-in and the preference write run in this order on the UI thread. The
						// flag is stored as soon as pgsHandle.SignIn() returns, without consulting
						// IsSignedIn.
						pgsHandle.SignIn();
				        //Set up auto login for next time
				        SharedPreferences sprefs = mPlatformEnvironment.getCurrentActivity().getSharedPreferences("asocial", Context.MODE_PRIVATE);
				        SharedPreferences.Editor editor = sprefs.edit();
				        editor.putBoolean(SHAREDPREF_KEY_PGS_LOGIN, true);
				        // commit() writes synchronously; its boolean result is not checked.
				        editor.commit();
					}
				}
			);
		}
    }

    public static void SignOut()
    {
		ASocial.Log("GoogleGameServicesGlu.SignOut()");

		if(pgsHandle != null)
		{
			mPlatformEnvironment.getCurrentActivity().runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
				        // Here the order is reversed: the flag is cleared first, then the impl
				        // signs out, all on the UI thread.
				        SharedPreferences sprefs = mPlatformEnvironment.getCurrentActivity().getSharedPreferences("asocial", Context.MODE_PRIVATE);
				        SharedPreferences.Editor editor = sprefs.edit();
				        editor.putBoolean(SHAREDPREF_KEY_PGS_LOGIN, false);
				        editor.commit();
						pgsHandle.signOut();
					}
				}
			);
		}
    }


    public static void SetRoomVariant(int variant)
    {
    	ASocial.Log("GoogleGameServicesGlu.SetRoomVariant(" + variant + ")");

		// This is the usual guard: the call is dropped silently when Init has not run or when the
		// impl reports any client disconnected.
		if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
		{
			pgsHandle.SetRoomVariant(variant);
		}
    }

    public static int GetRoomVariant()
    {
		ASocial.Log("GoogleGameServicesGlu.GetRoomVariant()");
		if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
		{
			return pgsHandle.GetRoomVariant();
		}
		// 0 is returned both when no session is available and when the impl itself returns 0, so
		// callers cannot tell the two apart.
		return 0;
    }

    public static String GetCurrentPlayerID()
    {
		ASocial.Log("GoogleGameServicesGlu.GetCurrentPlayerID()");
		if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
		{
			return pgsHandle.GetCurrentPlayerID();
		}
		return "";
    }

    public static void LoadTopScores(String leaderBoardID, int leaderboardTimeSpan, int playerCollection, int maxResults)
    {
    	ASocial.Log("PlayGameServicesGlu.LoadTopScores(" + leaderBoardID + ", " + leaderboardTimeSpan + ", " + playerCollection + ", " + maxResults + ")");

		if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
		{
			// The leaderboard id is passed through as given, with no string-resource lookup,
			// unlike SubmitScore.
			pgsHandle.LoadTopScores(leaderBoardID, leaderboardTimeSpan, playerCollection, maxResults);
		}
    }

    public static void PlayerCenteredScores(String leaderBoardID, int leaderboardTimeSpan, int playerCollection, int maxResults)
    {
    	ASocial.Log("PlayGameServicesGlu.PlayerCenteredScores(" + leaderBoardID + ", " + leaderboardTimeSpan + ", " + playerCollection + ", " + maxResults + ")");

		if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
		{
			pgsHandle.PlayerCenteredScores(leaderBoardID, leaderboardTimeSpan, playerCollection, maxResults);
		}
    }

    public static int GetCountForRetrievedLeaderboards(String leaderboardID)
    {
    	ASocial.Log("PlayGameServicesGlu.GetCountForRetrievedLeaderboards(" + leaderboardID + ")");

    	// The count and the per-index getter below take the same leaderboard id that was passed to
    	// LoadTopScores or PlayerCenteredScores.
    	if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
		{
			return pgsHandle.GetCountForRetrievedLeaderboards(leaderboardID);
		}
		return 0;
    }

    public static String GetLeaderboardInfoForIndex(String leaderBoardID, int scoreIndex)
    {
    	ASocial.Log("PlayGameServicesGlu.GetLeaderboardInfoForIndex(" + leaderBoardID + ", " + scoreIndex + ")");

    	if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
		{
			return pgsHandle.GetLeaderboardInfoForIndex(leaderBoardID, scoreIndex);
		}
		return "";
    }

    public static int GetFriendsCount()
    {
    	ASocial.Log("GoogleGameServicesGlu.GetFriendsCount");

    	// The friend getters are index-based. Without Init or with a client disconnected, the
    	// count is 0 and the per-index getters return "" or false.
    	if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
    	{
    		return pgsHandle.GetFriendsCount();
    	}

    	return 0;
    }

    public static String GetFriendsIDAtIndex(int idx)
    {
		ASocial.Log("GoogleGameServicesGlu.GetFriendsIDAtIndex");

		if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
		{
			return pgsHandle.GetFriendsIDAtIndex(idx);
		}

    	return "";
     }

    public static String GetFriendsDisplayNameAtIndex(int idx)
    {
		ASocial.Log("GoogleGameServicesGlu.GetFriendsDisplayNameAtIndex");

		if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
		{
			return pgsHandle.GetFriendsDisplayNameAtIndex(idx);
		}

    	return "";
     }

    public static String GetFriendsNameAtIndex(int idx)
    {
		ASocial.Log("GoogleGameServicesGlu.GetFriendsNameAtIndex");

		if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
		{
			return pgsHandle.GetFriendsNameAtIndex(idx);
		}

    	return "";
    }

    public static boolean GetFriendsisHasAppAtIndex(int idx)
    {
		ASocial.Log("GoogleGameServicesGlu.GetFriendsisHasAppAtIndex");

		if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
		{
			return pgsHandle.GetFriendsisHasAppAtIndex(idx);
		}

    	return false;
    }

    public static void GetPeoplePlayingApp()
    {
		ASocial.Log("GoogleGameServicesGlu.GetPeoplePlayingApp");

		if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
		{
			// Only starts the request on the impl; nothing is returned here.
			pgsHandle.GetPeoplePlayingApp();
		}
    }

    public static void ClosePersonBuffer()
    {
		ASocial.Log("GoogleGameServicesGlu.ClosePersonBuffer()");
		if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
		{
			// Skipped entirely when a client is disconnected, so whatever ClosePersonBuffer
			// releases in the impl is then left as it is.
			pgsHandle.ClosePersonBuffer();
		}
    }

    public static void AutoMatch(int minAutoPlayers, int maxAutoPlayers)
    {
    	ASocial.Log("GoogleGameServicesGlu.AutoMatch()");
    	if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
    	{
    		// createAutoMatchCriteria takes the minimum and maximum number of auto-matched
    		// opponents plus an exclusive bitmask. Here the mask is 0, so no exclusive roles are
    		// requested. For example, AutoMatch(1, 3) asks for 1 to 3 opponents.
    		pgsHandle.CreateMatch(RoomConfig.createAutoMatchCriteria(minAutoPlayers, maxAutoPlayers, 0), null);
    	}
    }

    public static void SendMessage(byte[] message, String participantID, boolean reliable)
    {
		// Unlike most calls, the send paths write no log line; the payload and the reliable flag
		// go to the impl unchanged.
		if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
		{
			pgsHandle.SendMessage(message, participantID, reliable);
		}
    }

    /**
     * This overload takes no participant id, so choosing the recipient is left entirely to the
     * impl.
     */
    public static void SendMessage(byte[] message, boolean reliable)
    {
		if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
		{
			pgsHandle.SendMessage(message, reliable);
		}
    }

	public static byte[] GetReceivedMessage()
	{
		// Only the null check applies here, so messages the impl already holds can still be read
		// after a disconnect; before Init the result is null, not an empty array.
		if(pgsHandle != null )
		{
			return pgsHandle.GetReceivedMessage();
		}

		return null;
	}

    public static void LeaveMatch()
    {
		if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
		{
			pgsHandle.LeaveMatch();
		}
    }

    public static void ResolveConflict(boolean localSave)
    {
		ASocial.Log("ResolveConflict()");
		if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
		{
			// localSave is passed straight to the impl's resolveConflict; which save wins is
			// decided there.
			pgsHandle.resolveConflict(localSave);
		}
    }

    /**
     * Returns whether or not the user is signed in.
     *
     * @return <code>true</code> if the user is signed in, <code>false</code> if the user is not signed in or Init() was not called
     */
    public static boolean SignedIn()
    {
    	ASocial.Log("GoogleGameServicesGlu.SignedIn()");

    	// Unlike the plain getters, this logs an error when called before Init. There is also no
    	// disconnect check, so the result is whatever IsSignedIn reports, even if some client is
    	// disconnected.
    	if(pgsHandle == null)
    	{
    		ASocial.LogError("GoogleGameServicesGlu.SignedIn(), called before Init()");
    		return false;
    	}

        return pgsHandle.IsSignedIn();
    }


    public static String GetDisplayName()
    {
    	ASocial.Log("PlayGameServicesGlu.GetDisplayName()");
		if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
		{
			return pgsHandle.GetDisplayName();
		}

		return "";
    }

    public static String GetParticipantID()
    {
    	ASocial.Log("GoogleGameServicesGlu.GetParticipantID()");
		if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
		{
			return pgsHandle.GetParticipantID();
		}

		return "";
    }

    public static String GetParticipantsIdFromPlayerId(String playerID)
    {
    	ASocial.Log("GoogleGameServicesGlu.GetParticipantsIdFromPlayerId()");
		if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
		{
			return pgsHandle.GetParticipantsIdFromPlayerId(playerID);
		}

		return "";
    }

    //Participants
    //// Count
    public static int GetParticipantsCount()
    {
    	ASocial.Log("PlayGameServicesGlu.GetParticipantsCount()");
		// The count applies the disconnect check, but the per-index getters below check only for
		// null. After a disconnect the count is 0, yet index calls still reach the impl.
		if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
		{
			return pgsHandle.GetParticipantsCount();
		}
		return 0;
    }

    public static String GetParticipantsIdAtIndex(int idx)
    {
		ASocial.Log("PlayGameServicesGlu.GetParticipantsIdAtIndex()");
		if(pgsHandle != null)
		{
			return pgsHandle.GetParticipantsIdAtIndex(idx);
		}
		return "";
    }

    public static String GetParticipantsDisplayNameAtIndex(int idx)
    {
		ASocial.Log("PlayGameServicesGlu.GetParticipantsDisplayNameAtIndex()");
		if(pgsHandle != null)
		{
			return pgsHandle.GetParticipantsDisplayNameAtIndex(idx);
		}
		return "";
    }

    public static String GetParticipantsHiResUriAtIndex(int idx)
    {
		ASocial.Log("PlayGameServicesGlu.GetParticipantsHiResUriAtIndex()");
		if(pgsHandle != null)
		{
			return pgsHandle.GetParticipantsHiResUriAtIndex(idx);
		}
		return "";
    }

    public static String GetParticipantsIconImageUriAtIndex(int idx)
    {
		ASocial.Log("PlayGameServicesGlu.GetParticipantsIconImageUriAtIndex()");
		if(pgsHandle != null)
		{
			return pgsHandle.GetParticipantsIconImageUriAtIndex(idx);
		}
		return "";
    }

    public static int GetParticipantsStatusAtIndex(int idx)
    {
		ASocial.Log("PlayGameServicesGlu.GetParticipantsStatusAtIndex()");
		if(pgsHandle != null)
		{
			// Status, placing and result type all default to 0 before Init. A placing or result of
			// 0 only means something when paired with the matching Has call below.
			return pgsHandle.GetParticipantsStatusAtIndex(idx);
		}
		return 0;
    }

    public static int GetParticipantsPlacingAtIndex(int idx)
    {
		ASocial.Log("PlayGameServicesGlu.GetParticipantsPlacingAtIndex()");
		if(pgsHandle != null)
		{
			return pgsHandle.GetParticipantsPlacingAtIndex(idx);
		}
		return 0;
    }

    public static boolean GetParticipantsHasPlacingAtIndex(int idx)
    {
		ASocial.Log("PlayGameServicesGlu.GetParticipantsHasPlacingAtIndex()");
		if(pgsHandle != null)
		{
			return pgsHandle.GetParticipantsHasPlacingAtIndex(idx);
		}
		return false;
    }

    public static int GetParticipantsResultTypeAtIndex(int idx)
    {
		ASocial.Log("PlayGameServicesGlu.GetParticipantsResultTypeAtIndex()");
		if(pgsHandle != null)
		{
			return pgsHandle.GetParticipantsResultTypeAtIndex(idx);
		}
		return 0;
    }

    public static boolean GetParticipantsHasResultAtIndex(int idx)
    {
		ASocial.Log("PlayGameServicesGlu.GetParticipantsHasResultAtIndex()");
		if(pgsHandle != null)
		{
			return pgsHandle.GetParticipantsHasResultAtIndex(idx);
		}
		return false;
    }

    public static boolean IsParticipantAtIndexConnectedToRoom(int idx)
    {
		ASocial.Log("PlayGameServicesGlu.IsParticipantAtIndexConnectedToRoom()");
		if(pgsHandle != null)
		{
			return pgsHandle.IsParticipantAtIndexConnectedToRoom(idx);
		}
		return false;
    }

    public static boolean IsParticipantAtIndexTheRoomCreator(int idx)
    {
		ASocial.Log("PlayGameServicesGlu.IsParticipantAtIndexTheRoomCreator()");
		if(pgsHandle != null)
		{
			return pgsHandle.IsParticipantAtIndexTheRoomCreator(idx);
		}
		return false;
    }

    public static String GetRoomCreatorID()
    {
		ASocial.Log("PlayGameServicesGlu.GetRoomCreatorID()");
		if(pgsHandle != null)
		{
			// Before Init this returns "", the same as when the impl itself has no creator id.
			return pgsHandle.GetRoomCreatorID();
		}
		return "";
    }

    public static void MPInviteStart(int minPlayers, int maxPlayers)
    {
    	ASocial.Log("PlayGameServicesGlu.MPInviteStart(" + minPlayers + ", " + maxPlayers + ")");
    	if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
    	{
    		// minPlayers and maxPlayers are passed to the impl's MPInvite unchanged.
    		pgsHandle.MPInvite(minPlayers, maxPlayers);
    	}
    }

    public static void ViewMPInvites()
    {
		if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
		{
			pgsHandle.OpenMPInvitesOverlay();
		}
    }

    public static void OnDestroy()
    {
    	// pgsHandle is left set afterwards, so later calls still reach this impl unless Init
    	// replaces it.
    	if(pgsHandle != null)
    	{
    		pgsHandle.onDestroy();
    	}
    }

    public static void UpdateAchievement(String achievementID, float achievementProgress, boolean dontShowSignInPrompt)
    {
    	ASocial.Log("GoogleGameServicesGlu.UpdateAchievement(" + achievementID + "," + achievementProgress + ")");

    	if(pgsHandle == null)
    	{
    		ASocial.LogError("GoogleGameServicesGlu.UpdateAchievement(), called before Init()");
    		return;
    	}

    	// The resource lookup happens only when signed in; otherwise the call falls through to the
    	// prompt branch.
    	if(pgsHandle.IsSignedIn())
    	{
    		//The game passes a resource name; look up the string resource of that name to get the
    		//Play Games achievement id.
			int rID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(achievementID, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());
			// getIdentifier returns 0 when no string resource of that name exists in the app
			// package. In that case the update is skipped after logging.
			if(rID == 0)
	    	{
	    		ASocial.LogError("Unable to find resourceID for achievementID = " + achievementID + " Will not be updating this achievement at this point.");
	    	}
	    	else
	    	{
	    		ASocial.Log("Found ResourceID:" + rID);
				String playAchievementID = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(rID);
	    		ASocial.Log("ResourceIDStr:" + playAchievementID);
				// The progress float is forwarded unchanged; the impl loads achievements and then
				// increments this one.
				pgsHandle.LoadAchievementsAndIncrementAchievement(playAchievementID, achievementProgress);
	    	}

    	}
    	else
    	{
    		//Show the sign-in prompt only once.
    		if(pgsHandle.hasDisplayedWarning == false && dontShowSignInPrompt == false)
    		{
        		// The flag is set before the dialog is shown. It lives on the impl and is shared
        		// by UpdateAchievement, LoadAchievements, UnlockAchievement and SubmitScore, so
        		// once any of them shows the prompt, none of them shows it again. Passing
        		// dontShowSignInPrompt as true suppresses the prompt without using up the flag.
        		pgsHandle.hasDisplayedWarning = true;
               	DisplaySignInMessage(GetStringUsingResourceName("achievements_not_available_title"), GetStringUsingResourceName("achievements_not_available_message"));
    		}
    	}
    }

    public static void LoadAchievements(boolean dontShowSignInPrompt)
    {
    	ASocial.Log("GoogleGameServicesGlu.LoadAchievement()");

    	if(pgsHandle == null)
    	{
    		ASocial.LogError("GoogleGameServicesGlu.LoadAchievement(), called before Init()");
    		return;
    	}

    	// When signed in, the impl's LoadAchievements is called directly; there is no disconnect
    	// check here.
    	if(pgsHandle.IsSignedIn())
    	{
    		pgsHandle.LoadAchievements();
    	}
    	else
    	{
    		//Show the sign-in prompt only once.
    		if(pgsHandle.hasDisplayedWarning == false && dontShowSignInPrompt == false)
    		{
        		pgsHandle.hasDisplayedWarning = true;
               	DisplaySignInMessage(GetStringUsingResourceName("achievements_not_available_title"), GetStringUsingResourceName("achievements_not_available_message"));
    		}
    	}
    }

    public static float GetAchievementProgress(String achievementID)
    {
    	ASocial.Log("GoogleGameServicesGlu.GetAchievementProgress(" + achievementID + ")");

    	// Unlike the other achievement calls, this one does not check IsSignedIn. It resolves the
    	// resource name and asks the impl, returning 0.0f before Init or when the name is unknown.
    	if(pgsHandle == null)
    	{
    		ASocial.LogError("GoogleGameServicesGlu.GetAchievementProgress(), called before Init()");
    		return 0.0f;
    	}

		int rID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(achievementID, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());
		if(rID == 0)
    	{
    		ASocial.LogError("Unable to find resourceID for achievementID = " + achievementID + " Will not be updating this achievement at this point.");
    		return 0.0f;
    	}
    	else
    	{
    		ASocial.Log("Found ResourceID:" + rID);
			String playAchievementID = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(rID);
    		ASocial.Log("ResourceIDStr:" + playAchievementID);
			return pgsHandle.GetAchievementProgress(playAchievementID);
    	}

    }

    public static void UnlockAchievement(String achievementID, boolean dontShowSignInPrompt)
    {
    	// The log line is written only on the signed-in path, so calls made while signed out leave
    	// no trace in the log.
    	if( pgsHandle == null )
    	{
    		ASocial.LogError("GoogleGameServicesGlu.UnlockAchievement(), called before Init()");
    		return;
    	}


        if( pgsHandle.IsSignedIn() )
        {
    		ASocial.Log("GoogleGameServicesGlu.UnlockAchievement(" + achievementID + ")" );

    		//The game passes a resource name; look up the string resource of that name to get the
    		//Play Games achievement id.
			int rID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(achievementID, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());
			if(rID == 0)
	    	{
	    		ASocial.LogError("Unable to find resourceID for achievementID = " + achievementID + " Will not be updating this achievement at this point.");
	    	}
	    	else
	    	{
	    		ASocial.Log("Found ResourceID:" + rID);
				String playAchievementID = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(rID);
	    		ASocial.Log("ResourceIDStr:" + playAchievementID);

	            // This calls the games client field directly instead of an impl method, so only
	            // IsSignedIn stands between this call and the client.
	            pgsHandle.mGamesClient.unlockAchievement( playAchievementID );
	    	}
        }
        else
        {
    		//Show the sign-in prompt only once.
    		if(pgsHandle.hasDisplayedWarning == false && dontShowSignInPrompt == false)
    		{
        		pgsHandle.hasDisplayedWarning = true;
               	DisplaySignInMessage(GetStringUsingResourceName("achievements_not_available_title"), GetStringUsingResourceName("achievements_not_available_message"));
    		}
        }
    }

    public static void SubmitScore(String leaderBoardID, int score, boolean dontShowSignInPrompt)
    {
    	if( pgsHandle == null )
    	{
    		ASocial.LogError("GoogleGameServicesGlu.SubmitScore(), called before Init()");
    		return;
    	}

        if( pgsHandle.IsSignedIn() )
        {
    		ASocial.Log("GoogleGameServicesGlu.SubmitScore(" + leaderBoardID + "," + score + ")" );

    		//The game passes a resource name; look up the string resource of that name to get the
    		//Play Games leaderboard id.
			int rID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(leaderBoardID, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());
			// Resolution works as in UnlockAchievement. For example, a leaderboard name "lb_high"
			// maps to R.string.lb_high, and that string's value is the Play id used for
			// submitScore.
			if(rID == 0)
	    	{
	    		ASocial.LogError("Unable to find resourceID for leaderboardID = " + leaderBoardID + " Will not be updating this leaderboard at this point.");
	    	}
	    	else
	    	{
	    		ASocial.Log("Found ResourceID:" + rID);
				String playLeaderboardID = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(rID);
	    		ASocial.Log("ResourceIDStr:" + playLeaderboardID);

	            // The int score is handed to the games client as is; an unresolved name has
	            // already been filtered out above.
	            pgsHandle.mGamesClient.submitScore( playLeaderboardID, score);
	    	}
        }
        else
        {
    		//Show the sign-in prompt only once.
    		if(pgsHandle.hasDisplayedWarning == false && dontShowSignInPrompt == false)
    		{
        		pgsHandle.hasDisplayedWarning = true;
               	// Leaderboard-specific title and message keys, but the once-only flag is the same
               	// one the achievement calls use.
               	DisplaySignInMessage(GetStringUsingResourceName("leaderboards_not_available_title"), GetStringUsingResourceName("leaderboards_not_available_message"));
    		}
        }
    }

    /////////////////////////Plus/////////////////////////
    public static void ShareAPost(String ContentUrl, String ContentDeepLink)
    {
    	ASocial.Log("PlayGameServicesGlu.ShareAPost(" + ContentUrl + ", " + ContentDeepLink + ")");
    	// The content URL and deep link are forwarded unchanged; nothing is returned, and the call
    	// is dropped when unavailable.
    	if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
    	{
    		pgsHandle.ShareAPost(ContentUrl, ContentDeepLink);
    	}
    }

    public static void InviteToInstallApp(String contentUrl, String contentDeepLinkId, String contentDeepLinkScheme)
    {
    	ASocial.Log("PlayGameServicesGlu.InviteToInstallApp(" + contentUrl + ", " + contentDeepLinkId + ", " + contentDeepLinkScheme + ")");
    	if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
    	{
    		pgsHandle.InviteToInstallApp(contentUrl, contentDeepLinkId, contentDeepLinkScheme);
    	}
    }

    public static boolean IsGooglePlusAppInstalled()
    {
    	ASocial.Log("PlayGameServicesGlu.IsGooglePlusAppInstalled()");
            // Returns true without inspecting the device.
            return true;
    }
    ///////////////////////////////////////////////////////



    public static void onShowAchievementsRequested()
    {
    	ASocial.Log("GoogleGameServicesGlu.onShowAchievementsRequested()");
    	if(pgsHandle == null)
    	{
    		ASocial.LogError("GoogleGameServicesGlu.onShowAchievementsRequested(), called before Init()");
    		return;
    	}

    	// This prompt ignores hasDisplayedWarning and takes no suppress argument, so it is shown
    	// on every request made while signed out.
    	if(pgsHandle.IsSignedIn() == true)
    	{
			pgsHandle.onShowAchievementsRequested();
    	}
    	else
    	{
           	DisplaySignInMessage(GetStringUsingResourceName("achievements_not_available_title"), GetStringUsingResourceName("achievements_not_available_message"));
    	}

    }

    public static void onShowLeaderboardsRequested()
    {
		ASocial.Log("GoogleGameServicesGlu.onShowLeaderboardsRequested()");
    	if(pgsHandle == null)
    	{
    		ASocial.LogError("GoogleGameServicesGlu.onShowLeaderboardsRequested(), called before Init()");
    		return;
    	}

    	// The same pattern as the achievements overlay, but with leaderboard text in the prompt.
    	if(pgsHandle.IsSignedIn() == true)
    	{
			pgsHandle.onShowLeaderboardsRequested();
    	}
    	else
    	{
           	DisplaySignInMessage(GetStringUsingResourceName("leaderboards_not_available_title"), GetStringUsingResourceName("leaderboards_not_available_message"));
    	}

    }


    public static void DisplaySignInMessage()
    {
    	ASocial.Log("GoogleGameServicesGlu.DisplaySignInMessage()");
    	// The same dialog with default sign-in title and message resources; missing resources
    	// become empty strings.
    	DisplaySignInMessage(GetStringUsingResourceName("gPlus_signedIn_title"), GetStringUsingResourceName("gPlus_signedIn_message"));
    }

    public static void DisplaySignInMessage(final String title, final String message)
    {
    	ASocial.Log("GoogleGameServicesGlu.DisplaySignInMessage(" + title + ", " + message + ")");
    	// Dialog creation is posted to the UI thread, so this may be called from any thread; title
    	// and message are final so the Runnable can capture them.
    	mPlatformEnvironment.getCurrentActivity().runOnUiThread(
			new Runnable()
			{
				@Override
				public void run()
				{
		           	// The builder uses the activity that is current when the Runnable runs, not
		           	// the one current when DisplaySignInMessage was called.
		           	AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(mPlatformEnvironment.getCurrentActivity());
		           	myAlertDialog.setTitle(title);
		           	myAlertDialog.setMessage(message);
		           	myAlertDialog.setPositiveButton(GetStringUsingResourceName("sign_in"),
		               	new DialogInterface.OnClickListener()
		               	{
		                   	@Override
		                   	public void onClick(DialogInterface dialog, int which)
		                   	{
		                   		// SignIn posts its own Runnable back to the UI thread and does
		                   		// nothing if Init has not run, so the button has no effect before
		                   		// Init.
		                   		SignIn();
		                   	}
		               	}
		               );
		           	// The listener is empty; pressing the button only closes the dialog, which
		           	// AlertDialog does by itself for its buttons.
		           	myAlertDialog.setNegativeButton(GetStringUsingResourceName("notification_prompt_button_no"),
		               	new DialogInterface.OnClickListener()
		               	{
		                   	@Override
		                   	public void onClick(DialogInterface dialog, int which)
		                   	{
		                   		//don't do anything
		                   	}
		               	}
		               );
		           	myAlertDialog.show();
				}
			}
		);
    }

	public static boolean IsGamesClientConnected()
	{
		// All three connection queries return false before Init instead of logging an error.
		return pgsHandle != null ? pgsHandle.IsGamesClientConnected() : false;
	}

	public static boolean IsAppStateClientConnected()
	{
		return pgsHandle != null ? pgsHandle.IsAppStateClientConnected() : false;
	}

	public static boolean IsGooglePlusClientConnected()
	{
		return pgsHandle != null ? pgsHandle.IsGooglePlusClientConnected() : false;
	}
    public static void loadFromCloud()
    {
		ASocial.Log("GoogleGameServicesGlu.loadFromCloud()");
    	// Only starts the load; the bytes are read later through GetcloudSave.
    	if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected())
		{
    		pgsHandle.loadFromCloud();
		}
    }

    public static void saveToCloud(String shortname,  byte[] data)
    {
		ASocial.Log("GoogleGameServicesGlu.saveToCloud()");
		// Also skipped while isSavingToCloud is set, so a save requested during an earlier one is
		// dropped, not queued.
		if(pgsHandle != null && !pgsHandle.IsAnyClientDisconnected() && !pgsHandle.isSavingToCloud)
		{
			pgsHandle.saveToCloud(shortname, data);
		}
    }

    public static byte[] GetcloudSave()
    {
    	// Returns null before Init; callers must handle null here, not an empty array.
    	if(pgsHandle != null )
		{
    		return pgsHandle.GetcloudSave();
		}

    	return null;
    }

    public static String GetDescriptor()
    {
		// This returns null before Init, whereas the other string getters in this class return "".
		if(pgsHandle != null )
		{
			return pgsHandle.getDescriptor();
		}

    	return null;
    }
    /*
    ** Utility functions
    */
    public static String GetStringUsingResourceName(String resourceName)
    {
    	// Returns "" when the name is unknown, so the dialogs then show an empty title, message or
    	// button label. For example, "sign_in" resolves to that string's text for the positive
    	// button.
    	String retVal = "";
		int rID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(resourceName, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());
		if(rID == 0)
    	{
    		ASocial.LogError("Unable to find resourceID for resourceName = " + resourceName + " Will not be updating this leaderboard at this point.");
    		retVal = "";
    	}
    	else
    	{
			// getString is called twice, once for the log and once for the value; both read the
			// same resource.
			ASocial.Log("PlayGameServicesGlu.GetStringUsingResourceName(), Found String:" + mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(rID) );
			retVal = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(rID);
    	}
        return retVal;
    }
}
