/*
 * Exposes Google Play game services features (sign-in, real-time multiplayer rooms, leaderboards,
 * achievements, friend lists and a cloud save slot) through plain methods, and reports
 * asynchronous results through the callbacks handler. The player-selection and invitation screens
 * are started for a result, and onActivityResult routes that result into room creation or joining.
 * The room listeners then keep the room, participants and playing state that SendMessage and
 * LeaveMatch rely on. Outgoing messages are GZIP-compressed, while incoming ones are decompressed,
 * written to numbered files and queued. Leaderboard scores, friends and achievement progress are
 * cached in lists and maps that the index getters read after the matching completion callback.
 * setPlatformEnvironmentAndCallbacks must run before Init, and Init before the rest, because Init
 * creates the queue and caches.
 */
package com.nordanix.plugins.asocial.playgameservices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.appstate.OnStateLoadedListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.OnLeaderboardScoresLoadedListener;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeReliableMessageSentListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * The class implements every listener itself, so it passes `this` as the callback target to the
 * clients and room configs. The one exception is achievement progress loading, which goes through
 * the separate anonymous listener mAchievementsLoadedListener.
 */
public class PlayGameServicesImpl extends BaseGameImpl implements OnAchievementsLoadedListener, OnLeaderboardScoresLoadedListener,
							OnStateLoadedListener, RealTimeMessageReceivedListener, RoomStatusUpdateListener, RoomUpdateListener,
							PlusClient.OnPeopleLoadedListener, RealTimeReliableMessageSentListener
{	
	/**
	 * One dialog is shared by all instances and is built once in Init. It is shown on the UI
	 * thread when bShowProgressDialog is set, and it is dismissed by the activity-result handlers
	 * and the room callbacks.
	 */
	private static ProgressDialog progressDialog = null;
	
	/**
	 * Cleared on every successful sign-in.
	 */
	public boolean hasDisplayedWarning = false;

	/**
	 * Set when loadFromCloud starts a load.
	 */
	public boolean isLoadingFromCloud = false;
	
	/**
	 * Set by resolveConflict(true) and cleared by processSlot1Data when the resolved state
	 * arrives. That load is then reported as onCloudLoadSuccessPostConflictResolution instead of
	 * as a plain load.
	 */
	public boolean isLoadingFromCloudPostConflictServerData = false;
	
	/**
	 * Set by resolveConflict(false). processSlot1Data clears it when the resolved state loads, and
	 * it issues no callback in that case.
	 */
	public boolean isLoadingFromCloudPostConflictLocalData = false;
	
	/**
	 * Stays true from saveToCloud until the write is confirmed in processSlot1Data, fails while
	 * the payload is being built, or meets a conflict. While it is true, a successful slot load is
	 * reported as a push success.
	 */
	public boolean isSavingToCloud = false;
	
	// Room ID where the currently active game is taking place; null if we're
	// not playing.
	String mRoomId = null;
	
	/**
	 * Filled from the room in onRoomConnected and null before then. The participant getters and
	 * the broadcast SendMessage therefore need a connected room.
	 */
	ArrayList<Participant> mParticipants = null;
	
	// My participant ID in the currently active game
	String mMyId = null;
	
	// Current playing state
	int mState = STATE_NOT_PLAYING;
	
	// Playing states
	static final int STATE_NOT_PLAYING = 0;
	static final int STATE_PLAYING = 1;
	/**
	 * Set by LeaveMatch between the leave request and onLeftRoom. During that time SendMessage and
	 * a second LeaveMatch do nothing.
	 */
	static final int STATE_LEAVING = 2;
		
	private boolean bShowProgressDialog = false; //Quick toggle switch for showing / hiding progress dialog
	
	/**
	 * FIFO of progress updates waiting for the next achievement load. onAchievementsLoaded drains
	 * the whole queue against a single loaded buffer.
	 */
	private Queue<AchievementPendingUpdate> mAchievementPeningUpdate = new LinkedList<AchievementPendingUpdate>();
	
	/**
	 * Decompressed incoming messages in arrival order, handed out one at a time by
	 * GetReceivedMessage. Created in Init.
	 */
	private Queue<byte[]> receivedMessages = null;
	
	private ArrayList<byte[]> backUpMessages = null;
	
	/**
	 * Progress cache for incremental achievements only. It is rebuilt on each load through
	 * mAchievementsLoadedListener and read by GetAchievementProgress.
	 */
	private ArrayList<AchievementPendingUpdate> mLoadedAchievementsList = new ArrayList<AchievementPendingUpdate>();
	
	/**
	 * Set by onRoomCreated and onRoomConnected, and cleared on leaving or disconnecting. The
	 * creator and participant-ID lookups read it.
	 */
	private Room mCurrentRoom = null;
	
	/**
	 * Both payloads are captured by onStateConflict, and resolveConflict sends one of them back,
	 * depending on which side the player keeps.
	 */
	private byte[] conflictServerData = null;
	
	private byte[] conflictLocalData = null;
	
	private ArrayList <Person> mFriendsList = null;
	
	/**
	 * The last successful people buffer, kept open after onPeopleLoaded so that ClosePersonBuffer
	 * can release it.
	 */
	private PersonBuffer mPersonBuffer;
	
	/**
	 * Stops GetPeoplePlayingApp from starting a second load while one is pending. onPeopleLoaded
	 * clears it on both success and failure.
	 */
	private boolean isPeopleRetrivalStarted =  false;
	
	/**
	 * -1 until SetRoomVariant is called. CreateMatch passes it to the room config, and
	 * onRoomConnected overwrites it with the joined room's variant.
	 */
	private int mRoomVariant = -1;
	
	private String mpMessagesDataPath = ""; //Path prefix for the files the received messages are saved to
	
	/**
	 * Reset to 0 once it passes 500, so file names cycle through 0 to 500.
	 */
	private int fileCounter = 0; //Message file counter to create unique names
	
	private String fileExtension = ".txt"; //Extension for the message files
	
	/**
	 * Maps a leaderboard's resource value, which is the ID the service reports, back to the
	 * string-resource name the caller used. Results can then be reported under that name.
	 */
	private HashMap<String, String> mRequestedLeaderboardIDs;
	
	/**
	 * Retrieved score rows per leaderboard, keyed by the service leaderboard ID. Each load
	 * replaces that leaderboard's list.
	 */
	private HashMap<String, ArrayList<RetrievedLeaderboard>> mLeaderBoardsMap;
	
	//AppStateClient Variables
	private static final int SLOT_1 = 0; 
	/**
	 * Conflict version stored by onStateConflict. resolveConflict must send it back.
	 */
	private String currentVersion = ""; 
	/**
	 * The descriptors parsed from the local and server payloads of the last conflict. Each one
	 * keeps its previous value if its payload fails to parse.
	 */
	private String localStringDescriptor = "";
	private String serverStringDescriptor = "";
	/**
	 * Every processCloudData call overwrites these as it parses, so they describe the most
	 * recently parsed payload. getDescriptor and GetcloudSave return them.
	 */
	private String cloudDataDescriptor = ""; 
	private byte[] cloudDataRaw = null;
    private static final int DATA_VERSION = 1; //Format version written in front of the saved data
    private static final int SLOT_SIZE = 256; //Initial size of the ByteArrayOutputStream, when saving
	
	/**
	 * Only the first object to run Init becomes the instance. Later Init calls on other objects do
	 * nothing.
	 */
	private static PlayGameServicesImpl instance = null;	
	
	/**
	 * Setup runs only while no instance is registered. It keeps the screen on, builds the shared
	 * spinner dialog, creates the message queue and caches, and then calls the base onCreate with
	 * the requested clients. The activity is read from mPlatformEnvironment first, so
	 * setPlatformEnvironmentAndCallbacks must already have run.
	 */
	public void Init(int clientsToUse)
	{
		ASocial.Log("PlayGameServicesImpl.onCreate()");
		
		if (PlayGameServicesImpl.instance == null)
		{
			mPlatformEnvironment.getCurrentActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			PlayGameServicesImpl.progressDialog = new ProgressDialog(mPlatformEnvironment.getCurrentActivity());
			PlayGameServicesImpl.progressDialog.setMessage("Please Wait...");
			PlayGameServicesImpl.progressDialog.setCancelable(false);
			PlayGameServicesImpl.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			PlayGameServicesImpl.instance = this;		
			
			receivedMessages = new LinkedList<byte[]>();
			
			backUpMessages = new ArrayList<byte[]>();		

			mFriendsList = new ArrayList<Person>();
			
			mRequestedLeaderboardIDs = new HashMap<String, String>();	
			
			mLeaderBoardsMap = new HashMap<String, ArrayList<RetrievedLeaderboard>>();
						
			super.onCreate(clientsToUse);		
		}
	}

	/**
	 * Static, so it can run before any instance exists. It must run before Init, which reads the
	 * environment's activity.
	 */
	public static void setPlatformEnvironmentAndCallbacks(ASocialPlatformEnvironment pe, PlayGameServicesCallbacks callbacksHandler)
	{
		mPlatformEnvironment = pe;
		mCallbacksHandler = callbacksHandler;
	}

	/**
	 * Sets the prefix of the received-message files. With the prefix "msg_", the fourth message
	 * after a room connects is saved as msg_3.txt, because the counter restarts at 0 on
	 * connection.
	 */
	public void SetMPMessageDataPath(String dataPath)
	{
		ASocial.Log("PlayGameServicesImpl.SetMPMessageDataPath(" + dataPath + ")");
		
		mpMessagesDataPath = dataPath;
	}	
	
	public void SetWaitDialogDisplay(boolean bShow)
	{	
		ASocial.Log("PlayGameServicesImpl.SetWaitDialogDisplay(" + bShow + ")");
		
		bShowProgressDialog = bShow;
	}
	
	/**
	 * Removes and returns the oldest decompressed message, or returns null when the queue is
	 * empty. Each message is also saved to a file whose path goes to the handler.
	 */
	public byte[] GetReceivedMessage()
	{	
			byte[] messageData = receivedMessages.poll();
		ASocial.Log("PlayGameServicesImpl.GetReceivedMessage() data " + messageData);
			
			return messageData;
	}	

	/**
	 * Opens the player-selection screen with request code 10000, which onActivityResult sends to
	 * handleSelectPlayersResult. If enabled, the spinner stays up until that handler or a room
	 * callback dismisses it.
	 */
	public void MPInvite(int minAutoMatchPlayers, int maxAutoMatchPlayers)
	{
		ASocial.Log("PlayGameServicesImpl.MPInvite(" + minAutoMatchPlayers + ", "+maxAutoMatchPlayers + ")");
    	    	 
		Intent intent = mGamesClient.getSelectPlayersIntent(minAutoMatchPlayers, maxAutoMatchPlayers);			
		mPlatformEnvironment.getCurrentActivity().startActivityForResult(intent, 10000);
		
		if(bShowProgressDialog)
		{		
			mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable()
			{
				public void run() 
				{PlayGameServicesImpl.progressDialog.show();}
			});
		}
	}
	
	/**
	 * Opens the invitation inbox with request code 10001, which onActivityResult routes to
	 * handleChooseMatchResult.
	 */
	public void OpenMPInvitesOverlay()
	{
		ASocial.Log("PlayGameServicesImpl.OpenMPInvitesOverlay()");
		
		Intent intent = mGamesClient.getInvitationInboxIntent();
		mPlatformEnvironment.getCurrentActivity().startActivityForResult(intent, 10001);			

		if(bShowProgressDialog)
		{		
			mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable()
			{
				public void run() 
				{PlayGameServicesImpl.progressDialog.show();}
			});
		}
	}
	
	/**
	 * Sends one compressed message to a single participant. Nothing is sent unless the state is
	 * STATE_PLAYING, and nothing is sent to this player's own participant ID. Reliable sends
	 * report back through onRealTimeMessageSent.
	 */
	public void SendMessage(byte[] bytes, String strParticipantID, boolean reliable) 
	{		
		byte[] compressedBytes = compress(bytes);	
		if (mState != STATE_PLAYING)
		{
			return;
		}
		
		// Never send to ourselves
		if (mMyId.equals(strParticipantID)) 
		{
			return;
		}
				
		if(reliable)
			mGamesClient.sendReliableRealTimeMessage(this,compressedBytes, mRoomId, strParticipantID);	
		else
			mGamesClient.sendUnreliableRealTimeMessage(compressedBytes, mRoomId, strParticipantID);

		}
	
	/**
	 * Broadcast form: sends the same compressed payload to every participant in the connected room
	 * except this player, with one send call per participant. A room of four therefore makes three
	 * calls.
	 */
	public void SendMessage(byte[] bytes, boolean reliable) 
	{
		byte[] compressedBytes = compress(bytes);
	
		if (mState != STATE_PLAYING)
		{
			return;
		}
		
		if(reliable)
		{
			for (Participant p : mParticipants) 
			{
				if (p.getParticipantId().equals(mMyId))
				{
			        continue;
			    }
				mGamesClient.sendReliableRealTimeMessage(this,compressedBytes, mRoomId, p.getParticipantId());	
			}
		}
		else
		{
				for (Participant p : mParticipants) 
				{
					if (p.getParticipantId().equals(mMyId)) 
					{
						continue;
					}
					mGamesClient.sendUnreliableRealTimeMessage(compressedBytes, mRoomId, p.getParticipantId());
				}
		  	}
			}

	/**
	 * The status of a reliable send arrives here and is not acted on.
	 */
	@Override
	public void onRealTimeMessageSent(int statusCode, int tokenID, String participantID)
	{
	}
    
    /**
     * Forwards the invitation unchanged to the callbacks handler.
     */
    @Override
	public void onInvitationReceived(Invitation invitation)
	{
    	  ASocial.Log("PlayGameServicesImpl.onInvitationReceived("+invitation+")");

		  mCallbacksHandler.onInvitationReceived(invitation);		
	}
	
	/**
	 * Handles the results of both LoadTopScores and PlayerCenteredScores. On success it rebuilds
	 * the cached rows for the first leaderboard in the buffer, then reports completion under the
	 * caller's string-resource name with the first variant's time span. On failure it reports the
	 * status code. Both buffers are closed on both paths, after the RetrievedLeaderboard entries
	 * have been built.
	 */
	@Override
	public void onLeaderboardScoresLoaded(int statusCode, LeaderboardBuffer lb, LeaderboardScoreBuffer lsb)
	{	
    	ASocial.Log("PlayGameServicesImpl.onLeaderboardScoresLoaded("+statusCode+", "+lb + ", "+ lsb+")");
    			
			if(statusCode == GamesClient.STATUS_OK)
			{		
		    	Leaderboard mLeaderboard = lb.get(0);   
                        
		    	ASocial.Log("PlayGameServicesImpl.onLeaderboardScoresLoaded() lb " + mLeaderboard.getLeaderboardId());
		    	
				ArrayList <RetrievedLeaderboard> mRetrievedLeaderboards = mLeaderBoardsMap.get(mLeaderboard.getLeaderboardId());
	             
		    	// An existing list is reused but emptied, so a repeated load replaces the rows
		    	// instead of appending to them. A first load gets a new list.
		    	if(mRetrievedLeaderboards == null)
	                mRetrievedLeaderboards = new ArrayList<RetrievedLeaderboard>();
	                                       
	                mRetrievedLeaderboards.clear();
	                     
		    	for(int i = 0; i < lsb.getCount(); i++)
				{	                		
					// Builds one entry per score row. The name comes from mRequestedLeaderboardIDs
					// and is null for a leaderboard that was never requested through LoadTopScores
					// or PlayerCenteredScores.
					RetrievedLeaderboard mRetrievedLeaderboard = new RetrievedLeaderboard(GetResourceNameFromResourceTxt(mLeaderboard.getLeaderboardId()), mLeaderboard, lsb.get(i));                
	                mRetrievedLeaderboards.add(mRetrievedLeaderboard);  	
				}
				                
                mLeaderBoardsMap.put(mLeaderboard.getLeaderboardId(), mRetrievedLeaderboards);
                                
				ArrayList<LeaderboardVariant> leaderBoardVariants = mLeaderboard.getVariants();
				LeaderboardVariant mLeaderboardVariant = leaderBoardVariants.get(0);
                        
				mCallbacksHandler.onLeaderboardScoresRetrievalComplete(GetResourceNameFromResourceTxt(mLeaderboard.getLeaderboardId()), mLeaderboardVariant.getTimeSpan());
		}
		else
		{
				mCallbacksHandler.onLeaderboardScoresRetrievalFailed(statusCode);
		}
			
			//Close the leaderboard and leader board scores buffer
			lb.close();
			lsb.close();	                           
	}
	         
	// timeSpan		Valid time span values are DAILY, WEEKLY, ALL_TIME.			
	//Collection		Valid collection values are PUBLIC and SOCIAL
	public void LoadTopScores(String leaderboardid, int timeSpan, int collection, int maxResults)
	{
        // Resolves the string-resource name to its value, which is the service leaderboard ID. It
        // records the reverse mapping for onLeaderboardScoresLoaded, then requests the top scores.
        ASocial.Log("PlayGameServicesImpl.LoadTopScores("+leaderboardid+", "+ timeSpan+", "+collection+", "+maxResults+")");
        
        //Remember the leaderboard string ID for the resource ID so results can be reported with the string ID
        mRequestedLeaderboardIDs.put(GetResourceIDFromStringID(leaderboardid), leaderboardid);

        String m_strResourceID = GetResourceIDFromStringID(leaderboardid);
        
        mGamesClient.loadTopScores(this, m_strResourceID, timeSpan, collection, maxResults, true);
	}	
	
	public void PlayerCenteredScores(String leaderboardid, int timeSpan, int collection, int maxResults)
	{
		// Follows the same flow as LoadTopScores but asks for the scores around the current
		// player.
		ASocial.Log("PlayGameServicesImpl.LoadTopScores("+leaderboardid+", "+ timeSpan+", "+collection+", "+maxResults+")");
		
		//Remember the leaderboard string ID for the resource ID so results can be reported with the string ID
		mRequestedLeaderboardIDs.put(GetResourceIDFromStringID(leaderboardid), leaderboardid);

		String mResourceID = GetResourceIDFromStringID(leaderboardid);
		
		mGamesClient.loadPlayerCenteredScores(this, mResourceID, timeSpan, collection, maxResults, true);
		
	}	
	
	public  int GetCountForRetrievedLeaderboards(String resName)
	{
		// Looks up the cache by the resolved resource value, which is the key
		// onLeaderboardScoresLoaded stored under. A leaderboard that is unknown or not yet loaded
		// gives 0.
		ASocial.Log("PlayGameServicesImpl.GetCountForRetrievedLeaderboards("+resName+")");
		
		String mResName = GetResourceIDFromStringID(resName);
		
		ArrayList<RetrievedLeaderboard> mRetrievedList = mLeaderBoardsMap.get(mResName);
		
		return mRetrievedList != null ? mRetrievedList.size() : 0;
	}

	public String GetLeaderboardInfoForIndex(String resName, int idxToReturn)
	{
        // Packs one cached row into a pipe-separated string in this order: ID, display name, sort
        // order, score, rank, player name, player ID. For example, seven fields a to g become
        // "a|b|c|d|e|f|g". The result is "" when the leaderboard has no cache, and an index
        // outside the list throws from ArrayList.get.
        ASocial.Log("PlayGameServicesImpl.GetLeaderboardInfoForIndex( leaderboardid"+resName+", "+idxToReturn+")");
        
		
		String strReturn = "";
		
		String mResName = GetResourceIDFromStringID(resName);
		
		ArrayList<RetrievedLeaderboard> mRetrievedList = mLeaderBoardsMap.get(mResName);
		
		if(mRetrievedList != null)
		{
	        RetrievedLeaderboard ret = mRetrievedList.get(idxToReturn);
			
	        String mLeaderboardID = ret.mLeaderboardID + "|";
	        String mLeaderboardDisplayName = ret.mLeaderboardDisplayName + "|";
	        String mLeaderboardSortOrder = ret.mLeaderboardSortOrder + "|";
			String mLeaderboardScore = ret.mLeaderboardScore + "|";
			String mLeaderboardRank = ret.mLeaderboardRank + "|";
			String mPlayerDisplayName = ret.mPlayerDisplayName + "|";
			String mPlayerID = ret.mPlayerID;
			
			strReturn = mLeaderboardID + mLeaderboardDisplayName + mLeaderboardSortOrder + mLeaderboardScore + mLeaderboardRank + mPlayerDisplayName + mPlayerID;
		}
		
		return strReturn;
	}
	
	public void ShareAPost(String stringMessage, String urlLink) 
    {
         // Starts the Google+ share dialog with plain-text content and a content link.
         // onActivityResult's switch does not handle request code 0.
         Intent shareIntent = new PlusShare.Builder(mPlatformEnvironment.getCurrentActivity())
         .setType("text/plain")
         .setText(stringMessage)
         .setContentUrl(Uri.parse(urlLink))
         .getIntent();
    
    	mPlatformEnvironment.getCurrentActivity().startActivityForResult(shareIntent, 0);
	}

	public void InviteToInstallApp(String stringMessage, String appDownloadUrl, String urlLink) 
	{	    
        // Builds a share with an INSTALL_APP call-to-action that points at appDownloadUrl, plus a
        // content link and pre-filled text. It uses mPlusClient, which is set on sign-in.
        PlusShare.Builder builder = new PlusShare.Builder(mPlatformEnvironment.getCurrentActivity(), mPlusClient);

        // Set call-to-action metadata.
        builder.addCallToAction("INSTALL_APP", 
                                Uri.parse(appDownloadUrl),
                                appDownloadUrl);
	    // Set the content url
	    builder.setContentUrl(Uri.parse(urlLink));
      // Set the pre-filled message.
        builder.setText(stringMessage);
      
        mPlatformEnvironment.getCurrentActivity().startActivityForResult(builder.getIntent(), 0);	
	}

    /* Return the value of the string resource with the name provided, or "" if there is none */ 
	public String GetResourceIDFromStringID(String strID)
	{		
        ASocial.Log("PlayGameServicesImpl.GetResourceIDFromStringID("+strID+")");
        
		String RetStr = "";

		// getIdentifier returns 0 when no string resource has this name, and that case produces
		// the empty result.
		int resID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(strID, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());

		if(resID == 0)
		{
			ASocial.LogError("Unable to find resourceID for stringID = " + strID+" Will not be updating this achievement at this point.");
		}
		else
		{
			ASocial.Log("Found ResourceID:" + resID);
			
			RetStr = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(resID);
			
			ASocial.Log("ResourceIDStr:" + RetStr);
		}     
        
		return RetStr;
	}
	
	public int GetRoomVariant()
	{
		ASocial.Log("GoogleGameServicesImpl.GetRoomVariant()");
		
		return mRoomVariant;		
	}
	
	/**
	 * Reverse of GetResourceIDFromStringID, limited to leaderboards requested in this session. It
	 * returns null for any other ID.
	 */
	public String GetResourceNameFromResourceTxt(String res)
	{
		ASocial.Log("PlayGameServicesImpl.GetResourceNameFromResourceTxt("+res+")");
     	return mRequestedLeaderboardIDs.get(res);
	}
	
	public void SetRoomVariant(int variantToSet) 
	{
		ASocial.Log("PlayGameServicesImpl.SetRoomVariant("+variantToSet+")");
		
		mRoomVariant = variantToSet;		
	}
		
	public String GetDisplayName()
	{
		ASocial.Log("PlayGameServicesImpl.GetDisplayName() my participantID = " + mGamesClient.getCurrentPlayer().getDisplayName());
	
		return mGamesClient.getCurrentPlayer().getDisplayName();
	}
	
	public String GetCurrentPlayerID()
	{
		ASocial.Log("PlayGameServicesImpl.GetCurrentPlayerID() my playerID = " + mGamesClient.getCurrentPlayerId());
		
		return mGamesClient.getCurrentPlayerId();
	}
	
	public String GetParticipantID()
	{
		// Null until a room connects.
		ASocial.Log("PlayGameServicesImpl.GetParticipantID() my participantID = " + mMyId);
	
		return mMyId;
	}

	public int GetParticipantsCount()
	{
		// mParticipants is null before the first successful onRoomConnected, so the index getters
		// below need a connected room. An index outside 0 to count-1 throws from ArrayList.get.
		ASocial.Log("PlayGameServicesImpl.GetParticipantsCount()");
		
		return mParticipants.size();
	}

	public String GetParticipantsIdAtIndex(int idxToReturn) 
	{
		ASocial.Log("PlayGameServicesImpl.GetParticipantsIdAtIndex()");
		
		return mParticipants.get(idxToReturn).getParticipantId();
	}

	public String GetParticipantsDisplayNameAtIndex(int idxToReturn) 
	{
		ASocial.Log("PlayGameServicesImpl.GetParticipantsDisplayNameAtIndex()");
		
		return mParticipants.get(idxToReturn).getDisplayName();
	}

	public String GetParticipantsHiResUriAtIndex(int idxToReturn)
	{
		// Both image getters return "" instead of null when the participant has no image URI.
		ASocial.Log("PlayGameServicesImpl.GetParticipantsHiResUriAtIndex()");
		
		return mParticipants.get(idxToReturn).getHiResImageUri()!=null?mParticipants.get(idxToReturn).getHiResImageUri().toString():"";
	}

	public String GetParticipantsIconImageUriAtIndex(int idxToReturn)
	{
		ASocial.Log("PlayGameServicesImpl.GetParticipantsIconImageUriAtIndex()");
		
		return mParticipants.get(idxToReturn).getIconImageUri()!=null?mParticipants.get(idxToReturn).getIconImageUri().toString():"";
	}

	public int GetParticipantsStatusAtIndex(int idxToReturn)
	{
		ASocial.Log("PlayGameServicesImpl.GetParticipantsStatusAtIndex()");
		
		return mParticipants.get(idxToReturn).getStatus();
	}

	public int GetParticipantsPlacingAtIndex(int idxToReturn) 
	{
		// The four placing and result getters log an error and return fixed values (-1 or false)
		// without reading any participant data.
		ASocial.LogError("PlayGameServicesImpl.GetParticipantsPlacingAtIndex() Legacy!!!");
		
		return -1;
	}

	public boolean GetParticipantsHasPlacingAtIndex(int idxToReturn)
	{
		ASocial.LogError("PlayGameServicesImpl.GetParticipantsHasPlacingAtIndex() Legacy!!!");
		
		return false;
	}

	public int GetParticipantsResultTypeAtIndex(int idxToReturn)
	{
		ASocial.LogError("PlayGameServicesImpl.GetParticipantsResultTypeAtIndex() Legacy!!!");
		
		return -1;
	}

	public boolean GetParticipantsHasResultAtIndex(int idxToReturn)
	{
		ASocial.LogError("PlayGameServicesImpl.GetParticipantsHasResultAtIndex() Legacy!!!");
		
		return false;
	}

	public boolean IsParticipantAtIndexConnectedToRoom(int idxToReturn)
	{
		// Returns false for every index; the room's connection state is not consulted.
		ASocial.Log("PlayGameServicesImpl.IsParticipantAtIndexConnectedToRoom()");
		
		return false;
	}

	public boolean IsParticipantAtIndexTheRoomCreator(int idxToReturn) 
	{
		// Compares the participant's ID with the room's creator ID. mCurrentRoom must be set,
		// which onRoomCreated and onRoomConnected do.
		ASocial.Log("PlayGameServicesImpl.IsParticipantAtIndexTheRoomCreator()");
		
	   ASocial.Log("RoomCreatorID = " +  mCurrentRoom.getCreatorId() + " PlayerID = " +  mGamesClient.getCurrentPlayerId()+"ParticipantID = " + mParticipants.get(idxToReturn).getParticipantId());
	   return (mParticipants.get(idxToReturn).getParticipantId().equals(mCurrentRoom.getCreatorId()));
	}
	
	public String GetRoomCreatorID()
	{	
		// Returns an empty string rather than null when no room is held.
		ASocial.Log("PlayGameServicesImpl.GetRoomCreatorID()");
		
		return ((mCurrentRoom == null) ? "" : mCurrentRoom.getCreatorId());
	}

	public void LeaveMatch()
	{
		// Acts only while playing. It shows the spinner if enabled, asks the service to leave, and
		// moves to STATE_LEAVING; onLeftRoom finishes the move to STATE_NOT_PLAYING. Because
		// mRoomId is cleared here, onStop will not call LeaveMatch again for the same room.
		ASocial.Log("PlayGameServicesImpl.LeaveMatch()");
	
		if (mState == STATE_PLAYING)
		{
			ASocial.Log("Leaving match");		
	
			if(bShowProgressDialog)
			{	
				mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable()
				{
					public void run() 
					{PlayGameServicesImpl.progressDialog.show();}
				});
			}
	
			mGamesClient.leaveRoom(this, mRoomId);
			mRoomId = null;		
			mState = STATE_LEAVING;	 
		}
		
	}

	public void SignIn() 
	{
		// Starts the interactive sign-in. The outcome arrives in onSignInSucceeded or
		// onSignInFailed.
		ASocial.Log("PlayGameServicesImpl.SignIn()");
		
		beginUserInitiatedSignIn();		
	}

	public String GetParticipantsIdFromPlayerId(String playerID)
	{
		// Maps a player ID to that player's participant ID in the current room, or returns "" when
		// no room is held.
		ASocial.Log("PlayGameServicesImpl.GetParticipantsIdFromPlayerId()");
		
		if(mCurrentRoom == null)
		{
			ASocial.LogError("PlayGameServicesImpl.GetParticipantsIdFromPlayerId(), mCurrentRoom is NULL!");
			return "";
		}
		
		return mCurrentRoom.getParticipantId(playerID);
	}
	
	@Override
	protected void onStart()
	{
		ASocial.Log("PlayGameServicesImpl.onStart()");
		
		super.onStart();
	}	
		
	@Override
	protected void onStop()
	{	
		// Leaves any room before the base stop runs, so stopping the activity also leaves the
		// match.
		ASocial.Log("PlayGameServicesImpl.onStop()");
		
		//Leave the room if we are still in one
		if(mRoomId != null)
			LeaveMatch();
		
		super.onStop();
	}
	
	@Override
	protected void onResume()
	{
		ASocial.Log("PlayGameServicesImpl.OnResume()");
		
		super.onResume();
	}

	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
	 	// The base class sees every result first. Only request codes 10000 and 10001, set by
	 	// MPInvite and OpenMPInvitesOverlay, are handled here; other codes pass through with no
	 	// further action.
	 	ASocial.Log("PlayGameServicesImpl.onActivityResult("+requestCode+", "+resultCode+","+intent+")");
	 	
	  super.onActivityResult(requestCode, resultCode, intent);
	  
	  switch (requestCode) 
	  {       
		  case 10000: // select players UI
		      handleSelectPlayersResult(resultCode, intent);
		      break;	      
		  case 10001: // invitation inbox UI
		      handleChooseMatchResult(resultCode, intent);
		      break;
	  }

	} 	
	
	@Override
	protected void onDestroy() 
	{
		ASocial.Log("PlayGameServicesImpl.onDestroy()");
		
		super.onDestroy();	
	}
	
// START Match Invite Related methods //////////////////////////////////////	
	
	// Returns false if the response is missing the expected data.
	boolean sanityCheckSelectPlayersResponse(Intent data)
	{
	  // Checks in order that the intent, its extras and the "players" list exist. The first
	  // missing piece is logged and fails the check, while an empty list passes.
	  if (data == null) 
	  {
			ASocial.Log("*** select-players UI gave us null data");
			return false;
	  }
	
	  Bundle extras = data.getExtras();
	  if (extras == null) 
	  {
	    ASocial.Log("*** select-players UI gave us no extras");
			return false;
	  }
	
	  ArrayList<String> invitees = data.getStringArrayListExtra("players");
	
	  if (invitees == null) 
	  {
	    ASocial.Log("*** select-players UI gave us no invitee list");
			return false;
	  }
	
	  ASocial.Log("List of invitees (" + invitees.size() + " invitees)");
	
	  for (String inv : invitees) 
	  {
	    ASocial.Log("  - " + inv);
	  }
	
	  return true;
	}
	
	/**
	* Handle the result of the "Select players UI". We react by creating a room with those players.
	*/
	private void handleSelectPlayersResult(int response, Intent data) 
	{
	  // On cancel it dismisses the spinner and reports the result code, and on a malformed
	  // response it shows an alert. Otherwise it reads the invitees and the auto-match bounds and
	  // creates a room.
	  if (response != Activity.RESULT_OK) 
	  {
	    ASocial.Log("*** select players UI cancelled, " + response);
			
	    progressDialog.dismiss();
	
	    mCallbacksHandler.onUserCancelledInvitingFriends(response);
	
	    return;
	  }
	
	  ASocial.Log("Select-players UI succeeded.");
	
	  // check that the response looks good
	  if (!sanityCheckSelectPlayersResponse(data)) 
	  {
	    showAlert("Error", "Error selecting invitees.");
			
	    progressDialog.dismiss();
	
	    return;
	  }
	
	  // get the invitee list
	  ArrayList<String> invitees = data.getStringArrayListExtra("players");
	
	  // get automatch criteria
	  Bundle autoMatchCriteria = null;
	
	  // Both bounds default to 0 when absent, and criteria are built only when either bound is
	  // positive. For example, 1 and 3 asks for one to three auto-matched players, while 0 and 0
	  // leaves the room to the invitees alone.
	  int minAutoMatchPlayers = data.getIntExtra("min_automatch_players", 0);
	  int maxAutoMatchPlayers = data.getIntExtra("max_automatch_players", 0);
	
	  ASocial.Log("automatch players: " + minAutoMatchPlayers + " - " + maxAutoMatchPlayers);
	
	  if (minAutoMatchPlayers > 0 || maxAutoMatchPlayers > 0) 
	  {
	    autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, 
                  maxAutoMatchPlayers, 0);
	  } 
	
	  CreateMatch(autoMatchCriteria, invitees);
	}
	
	public void CreateMatch(Bundle autoMatchCriteria, ArrayList <String> mSelectedInvitees) 
	{
		// Builds a room config with this object as the room, message and status listener and with
		// mRoomVariant as the variant, then asks the service to create the room. onRoomCreated and
		// onRoomConnected report the outcome.
		ASocial.Log("PlayGameServicesImpl.CreateMatch("+autoMatchCriteria+","+mSelectedInvitees+") + mRoomVariant " + mRoomVariant);
		
	// create the room and specify a variant if appropriate
		RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
		rtmConfigBuilder.setMessageReceivedListener(this);
		rtmConfigBuilder.setRoomStatusUpdateListener(this);
		rtmConfigBuilder.setVariant(mRoomVariant);
	  
		// A null list means there are no explicit invitees, so an empty list is substituted. Only
		// in this case is the spinner shown here.
		if (mSelectedInvitees == null)
		{
			mSelectedInvitees = new ArrayList<String>();
	  
			if(bShowProgressDialog)
			{	
				mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable()
				{
					public void run() 
					{PlayGameServicesImpl.progressDialog.show();}
				});
			}
		}
	  
		// add individual invitees
		rtmConfigBuilder.addPlayersToInvite(mSelectedInvitees);
	
		// set automatch criteria
		if (autoMatchCriteria != null) 
		{
			rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
		}
		
		// build the room config:
		RoomConfig roomConfig = rtmConfigBuilder.build();
	
		// create the room:
		mGamesClient.createRoom(roomConfig);
	
		 ASocial.Log("Match created, waiting for it to be ready...");
	
	}
	
	// Returns false if the response is missing the expected data.
	boolean sanityCheckChooseMatchResponse(Intent data) 
	{
	  // Makes the same checks as sanityCheckSelectPlayersResponse, except that it requires an
	  // "invitation" parcelable instead of a player list.
	  if (data == null)
	  {
	    ASocial.Log("*** select-match UI gave us null data");
			return false;
	  }
	
	  Bundle extras = data.getExtras();
	  if (extras == null) 
	  {
	    ASocial.Log("*** select-match UI gave us no extras");
			return false;
	  }
	
	  Invitation inv = extras.getParcelable("invitation");
	
	  if (inv == null) 
	  {
	    ASocial.Log("*** select-match UI gave us a null invitation");
			return false;
	  }
	
	  return true;
	}
	
	/**
	* Handle the result of the invitation inbox UI, where the player can pick an invitation
	* to accept. We react by accepting the selected invitation, if any.
	*/
	private void handleChooseMatchResult(int response, Intent data) 
	{
	  // The cancel and bad-response paths mirror handleSelectPlayersResult. On success it joins
	  // the chosen invitation with this object as listener and with socket communication turned
	  // off.
	  if (response != Activity.RESULT_OK) 
	  {
			ASocial.Log("*** select match UI cancelled, " + response);
			
			progressDialog.dismiss();
	
			mCallbacksHandler.onUserCancelledAcceptingInvites(response);
	
	    return;
	  }

	  ASocial.Log("Select-match UI succeeded.");
		
	  // check that the response looks good
	  if (!sanityCheckChooseMatchResponse(data)) 
	  {
	    showAlert("Error", "Error accepting invite.");
			
	    progressDialog.dismiss();
	    return;
	  }
	
	  // get the invitation ID
	  Invitation inv = data.getExtras().getParcelable("invitation");
	  ASocial.Log("Accepting match invite to match " + inv.getInvitationId());
	
	  // accept match invite
	  RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this);
	  roomConfigBuilder.setInvitationIdToAccept(inv.getInvitationId())
      .setMessageReceivedListener(this)
      .setRoomStatusUpdateListener(this)
      .setSocketCommunicationEnabled(false);
	  
	  mGamesClient.joinRoom(roomConfigBuilder.build());
	}	
	
// END Match Invite Related methods ///////////////////////////////////////
	
// START Friends data methods //////////////////////////////////////////////////////	
	
	public void GetPeoplePlayingApp()
	{
		// Starts a people load only when the games client is connected and no load is pending. The
		// result arrives in onPeopleLoaded.
		if(mGamesClient.isConnected() && isPeopleRetrivalStarted == false)
		{
			ASocial.Log("PlayGameServicesImpl.GetPeoplePlayingApp");

			isPeopleRetrivalStarted =  true;
			mPlusClient.loadPeople(this, 0);
		}
	}
	
    @Override
    public void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken)
    {        
        // On failure it clears the pending flag and reports "failed", leaving the cached list
        // untouched. On success it replaces mFriendsList with the buffer's people, reports
        // "success", clears the flag and keeps the buffer for ClosePersonBuffer. nextPageToken is
        // only logged, so later pages are not fetched.
        ASocial.Log("PlayGameServicesImpl.onPeopleLoaded(" + status.getErrorCode() + ", buffercount = "+(personBuffer != null ? personBuffer.getCount() : 0) +", "+nextPageToken);

        if (status.getErrorCode() != ConnectionResult.SUCCESS)
        {
        	ASocial.LogError("onPeopleLoaded return ConnectionResult status = " + status);
        	isPeopleRetrivalStarted =  false;
        	mCallbacksHandler.onPeopleLoaded("failed");
        	return;
        }
        
        Person person;
      
        mFriendsList.clear();
        for (int i = 0; i < personBuffer.getCount(); i++) 
       {
        	
    	    person = personBuffer.get(i);
    	    ASocial.Log("PlayGameServicesImpl.onPeopleLoaded() getDisplayName " + person.getDisplayName()+" NicName "+person.getNickname() +" FullName "+person.getName() + " hasAppInstalled " + person.isHasApp());

    	     if(person != null)
    	     {
    	    	mFriendsList.add(person); 
    	     }
        }        
        
        ASocial.Log("PlayGameServicesImpl.onPeopleLoaded() success, Count = "+mFriendsList.size());

    	mCallbacksHandler.onPeopleLoaded("success");
    	isPeopleRetrivalStarted =  false;
    	mPersonBuffer = personBuffer;
    }

    public int GetFriendsCount() 
    {
    	// The friend getters read mFriendsList as filled by the last successful onPeopleLoaded. An
    	// index outside 0 to count-1 throws.
    	ASocial.Log("PlayGameServicesImpl.GetFriendsCount()");
    	
    	return mFriendsList.size();
    }

    public String GetFriendsIDAtIndex(int idxToRet) 
    {
    	ASocial.Log("PlayGameServicesImpl.GetFriendsIDAtIndex()");
    	
    	return mFriendsList.get(idxToRet).getId();
    }

    public String GetFriendsDisplayNameAtIndex(int idxToRet)
    {
    	ASocial.Log("PlayGameServicesImpl.GetFriendsDisplayNameAtIndex()");
    	
    	return mFriendsList.get(idxToRet).getDisplayName();
    }

    public String GetFriendsNameAtIndex(int idxToRet)
    {
    	// Returns "" when the person has no name object, and the formatted name otherwise.
    	ASocial.Log("PlayGameServicesImpl.GetFriendsNameAtIndex()");
    	
    	Person.Name name = mFriendsList.get(idxToRet).getName();
    	return name!=null ? name.getFormatted() : "";
    }

    public boolean GetFriendsisHasAppAtIndex(int idxToRet)
    {
    	ASocial.Log("PlayGameServicesImpl.GetFriendsisHasAppAtIndex()");
    	
    	return mFriendsList.get(idxToRet).isHasApp();
    }
    
    public void ClosePersonBuffer()
    {
    	// Closes the buffer kept by the last successful onPeopleLoaded, if there is one.
    	ASocial.Log("PlayGameServicesImpl.ClosePersonBuffer()");
    	
    	if(mPersonBuffer != null)
    		mPersonBuffer.close();
    }
          
// END Friends data methods ////////////////////////////////////////////////////
    
    
// START Achievements data methods ////////////////////////////////////////////////
    
    @Override
    public void onAchievementsLoaded(int statusCode, AchievementBuffer achievementBuffer) 
    {
    	// Serves LoadAchievementsAndIncrementAchievement by matching every queued update against
    	// the loaded buffer by achievement ID. Incremental achievements move forward to the
    	// requested percentage, and all other types are unlocked outright. On an error status the
    	// queue is left as it is, so those updates wait for the next successful load. The buffer
    	// is closed on both paths.
    	if(statusCode == GamesClient.STATUS_OK)
    	{
    		AchievementPendingUpdate item;
    		Achievement ach;
    		int stepsToIncrement;
    			
        	ASocial.Log("PlayGameServicesImpl.onAchievementsLoaded() Success");
        	
        	while( (item = mAchievementPeningUpdate.poll()) != null)
        	{
	          	for(int i = 0; i < achievementBuffer.getCount(); i++)
	          	{        		
	          		ach = achievementBuffer.get(i);	              
	          		if(ach.getAchievementId().equals(item.mAchievementID) )	 
	          		{
	            	        		
		            	if (ach.getType() == Achievement.TYPE_INCREMENTAL )
		            	{
		            		int totalSteps = ach.getTotalSteps();
		            	
		            		// Worked example: 20 total steps, 37.5 percent and 5 current steps
		            		// give (int)7.5 - 5 = 2 steps. With 8 current steps the result is -1
		            		// and nothing is sent, so progress never moves backwards. The min call
		            		// caps the count at the steps remaining.
		            		stepsToIncrement  = (int) (totalSteps * item.mProgressPercent / 100.f) - ach.getCurrentSteps();		            	
		            		stepsToIncrement  = Math.min(stepsToIncrement, totalSteps - ach.getCurrentSteps())  ;
		                
		            		if(stepsToIncrement  > 0)
		            		{
		            			ASocial.Log("PlayGameServicesImpl.onAchievementsLoaded() Incrementing AchievmentID " + item.mAchievementID + " By " + stepsToIncrement );
		                		mGamesClient.incrementAchievement(item.mAchievementID, stepsToIncrement);
		            		}
		            		else
		            		{
		            			ASocial.Log("PlayGameServicesImpl.onAchievementsLoaded() not incrementing achievementID " + item.mAchievementID + " as stepsToIncrement = "+stepsToIncrement +" and totalSteps = "+totalSteps);
		            		}
		            	}
		            	else
		            	{
		            		mGamesClient.unlockAchievement(ach.getAchievementId());	
		            	}
	          		}
	          	}
        	}
    	}
    	else
    	{
    		ASocial.Log("PlayGameServicesImpl.onAchievementsLoaded(). Error while trying to LoadAchievements : ErrorCode = " + statusCode);	
    	}
    	
    	achievementBuffer.close();
    }
    
    public void LoadAchievementsAndIncrementAchievement(String ID, float progressPercent)
    {
    	// IDs are compared with the service achievement IDs exactly as given, with no
    	// resource-name lookup. Zero or negative progress, or a missing games client, queues
    	// nothing. Otherwise the update is queued and a load is started, and its result applies
    	// the update.
    	ASocial.Log("PlayGameServicesImpl.LoadAchievementsAndIncrementAchievement("+ID+","+progressPercent+")");
    	
    	if(mGamesClient == null || progressPercent <= 0)
    		return;
    	
    	AchievementPendingUpdate item = new AchievementPendingUpdate(ID,progressPercent);
    	mAchievementPeningUpdate.offer(item);
    	mGamesClient.loadAchievements(this);
    }

    /**
     * Used by LoadAchievements to rebuild the progress cache. For each incremental achievement it
     * stores percent = current / total * 100, so 5 of 20 steps gives 25.0, then reports
     * completion. On an error status the previous cache is kept.
     */
    OnAchievementsLoadedListener mAchievementsLoadedListener = new OnAchievementsLoadedListener() 
    {
   		@Override
   		public void onAchievementsLoaded(int statusCode, AchievementBuffer achievementBuffer)
   		{
	   		if(statusCode == GamesClient.STATUS_OK)
	   		{
	       	 	ASocial.Log("PlayGameServicesImpl.onAchievementsLoaded() Success!!!");
		             
	       	 	Achievement ach;
	       	 	mLoadedAchievementsList.clear();
	       	 	
	          for(int i = 0; i < achievementBuffer.getCount(); i++)
	          {
	        	  ach = achievementBuffer.get(i);	                         
		                  
	        	  if (ach.getType() == Achievement.TYPE_INCREMENTAL)
		          {                  
		        	  AchievementPendingUpdate item = new AchievementPendingUpdate(ach.getAchievementId(), ((float)ach.getCurrentSteps() / (float) ach.getTotalSteps())*100);
		        	  mLoadedAchievementsList.add(item);
		          }
	          }
	           
	          mCallbacksHandler.onAchievementsRetrievalComplete();
	      }
		  else
		  {
	        	ASocial.Log("PlayGameServicesImpl.onAchievementsLoaded(). Error while trying to LoadAchievements : ErrorCode = " + statusCode);	
	      }

    	  achievementBuffer.close();
   		}
	
     };
    
     public void LoadAchievements()
     {
    	 // Runs on every successful sign-in and on demand, and its result fills
    	 // mLoadedAchievementsList.
    	 ASocial.Log("PlayGameServicesImpl.LoadAchievement()");
    	  
    	 if(mGamesClient != null)
    		 mGamesClient.loadAchievements(mAchievementsLoadedListener);
     }
   
    public float GetAchievementProgress(String resName)
    {
    	// Linear search by exact ID. It returns 0 when the achievement is missing or not
    	// incremental, which looks the same as no progress.
    	ASocial.Log("PlayGameServicesImpl.GetAchievementProgress("+resName+")");
    	
    	for(int i = 0; i < mLoadedAchievementsList.size(); i++)
    	{
    		if(mLoadedAchievementsList.get(i).mAchievementID.equals(resName))
    		{
    			ASocial.Log("PlayGameServicesImpl.GetAchievementProgress() Progress =" + mLoadedAchievementsList.get(i).mProgressPercent);
    			return mLoadedAchievementsList.get(i).mProgressPercent; 
    		}
    	}

    	ASocial.Log("PlayGameServicesImpl.GetAchievementProgress() "+resName+ " not found in the retrieved!!!");
    	
    	return 0f;
    }
    
    public void onShowAchievementsRequested() 
    {
    	// Both overlay requests use request code 9002, which onActivityResult does not handle.
    	ASocial.Log("PlayGameServicesImpl.onShowAchievementsRequested()");
    	
        mPlatformEnvironment.getCurrentActivity().startActivityForResult(mGamesClient.getAchievementsIntent(), 9002);
    }
    
    public void onShowLeaderboardsRequested() 
    {
        ASocial.Log("PlayGameServicesImpl.onShowLeaderboardsRequested()");
        
        mPlatformEnvironment.getCurrentActivity().startActivityForResult(mGamesClient.getAllLeaderboardsIntent(), 9002);
    }
    
// END Achievements data methods /////////////////////////////////////////////////     	
    	
//START Game Services Methods ////////////////////////////////////////////////////////////////////////	
	
    @Override      
    public void onSignInFailed() 
	{
	     // Records that the failure callback has run, then tells the handler that the connection
	     // failed.
	     ASocial.Log("PlayGameServicesImpl.onSignInFailed()");
	     
	     mHasSignInFailedAlreadyCalled = true;    

	     mCallbacksHandler.onConnectionFailedToPGS();     
	}
   
    @Override      
    public void onSignInSucceeded() 
    {
     	// The client references are reloaded from mHelper before anything uses them. Achievement
     	// progress is then fetched, and the handler is told the connection is up.
     	ASocial.Log("PlayGameServicesImpl.onSignInSucceeded()");
     	
     	hasDisplayedWarning = false;
     	
         mGamesClient = mHelper.getGamesClient();
         mAppStateClient = mHelper.getAppStateClient();
         mPlusClient = mHelper.getPlusClient();
     	
     	LoadAchievements();
     	
     	mCallbacksHandler.onConnectedToPGS();
    }
    
    @Override
    public void onInvitedToRoom(String invitationId)
    {        
    	// Accepts the invitation at once with no confirmation step, using the same listener setup
    	// as handleChooseMatchResult. The spinner is dismissed first.
    	ASocial.Log("PlayGameServicesImpl.onInvitedToRoom(). Accepting (via notification) invite to match " + invitationId);
    	progressDialog.dismiss(); 
      RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this);
      roomConfigBuilder.setInvitationIdToAccept(invitationId)
              		     .setMessageReceivedListener(this)
                       .setRoomStatusUpdateListener(this)
                       .setSocketCommunicationEnabled(false);
      
      mGamesClient.joinRoom(roomConfigBuilder.build());
    }

    @Override
    public void onRoomConnected(int statusCode, Room room) 
    {
    	// Only a STATUS_OK result makes the room playable. In that case it records the room ID,
    	// variant, participants and this player's participant ID, resets the file counter and
    	// switches to STATE_PLAYING before notifying the handler. Any other status is logged and
    	// returns with no callback and no state change.
    	ASocial.Log("PlayGameServicesImpl.onRoomConnected(" + statusCode + ", " + room +")");

		progressDialog.dismiss();
      
		// The room is stored before the checks, so it stays set even on an error status. A null
		// room throws AssertionError after that.
		mCurrentRoom = room;
		
    if (room == null) 
    {
      throw new AssertionError("room == null in onRTMConnecting.");
    }


    // log the error and return
    if (statusCode != GamesClient.STATUS_OK) 
    {
        ASocial.Log("Error: onRoomConnected, statusCode " + statusCode);
		
        return;
    }
	
    mRoomId = room.getRoomId();
    mRoomVariant = room.getVariant();
    mParticipants = room.getParticipants();
    mMyId = room.getParticipantId(mGamesClient.getCurrentPlayerId());
    
    //Reset the file counter
    fileCounter = 0;
    
    ASocial.Log("Room ID: " + mRoomId);
    ASocial.Log("Participants, count " + mParticipants.size());
    
    for (Participant p : mParticipants) 
    {
        ASocial.Log(" - " + p.getDisplayName() + ", id " + p.getParticipantId());
    }
    
    ASocial.Log("My ID " + mMyId);
    ASocial.Log("<< MATCH READY! >>");

    mState = STATE_PLAYING;
    
    mCallbacksHandler.onRoomConnected();
  }
    
    @Override
    public void onP2PDisconnected(String participantID)
    { 	
    	ASocial.Log("PlayGameServicesImpl.onP2PDisconnected("+participantID+")");
    	
		mCallbacksHandler.onP2PDisconnected(participantID);
    }

    @Override
    public void onP2PConnected(String participantID)
    {
		 ASocial.Log("PlayGameServicesImpl.onP2PDisconnected("+participantID+")");
     	
		 mCallbacksHandler.onP2PConnected(participantID);
    }
    
    @Override
    public void onLeftRoom(int statusCode, String roomId)
    {
    	// Completes LeaveMatch: the state returns to STATE_NOT_PLAYING, the room reference is
    	// dropped and the spinner is dismissed.
    	ASocial.Log("PlayGameServicesImpl.onRealTimeMatchLeft("+statusCode+", "+roomId+")");    	 
      
    	 mState = STATE_NOT_PLAYING;
    	 mCurrentRoom = null;
    	 
    	 progressDialog.dismiss();
    	   
    	 mCallbacksHandler.onLeftRoom();
    }
        
    @Override  // Called whenever a message is received.
    public void onRealTimeMessageReceived(RealTimeMessage realTimeMessage)
    {
    	    // Each message is decompressed, saved to a numbered file, queued for
    	    // GetReceivedMessage and announced by file path. A payload that is not valid GZIP
    	    // makes decompress throw a RuntimeException out of this callback.
    	    ASocial.Log("PlayGameServicesImpl.onRealTimeMessageReceived()"+realTimeMessage.getMessageData());
	        // Counter trace: at 500 the check does not trigger, so the file is named with 500 and
	        // the counter becomes 501. The next message resets the counter and reuses the file
	        // numbered 0, overwriting it.
	        if(fileCounter>500) fileCounter = 0;
	        String FilePath = mpMessagesDataPath + (fileCounter++) + fileExtension;
	        byte[] messageData = decompress(realTimeMessage.getMessageData());
	        write(messageData, FilePath);
	        receivedMessages.offer(messageData);
	        mCallbacksHandler.onReceivedMessage(FilePath);
  }
    
    @Override
    public void onJoinedRoom(int statusCode, Room room) 
    {
    	// Forwards the join result without checking its status. The room fields are set later, in
    	// onRoomConnected.
    	ASocial.Log("PlayGameServicesImpl.onJoinedRoom(" + statusCode + ", " + room+")");
      
    	mCallbacksHandler.onJoinedRoom();    
    }
    
    @Override
    public void onRoomCreated(int statusCode, Room room)
    {   
    	// Keeps the room even on an error status. The creator ID, or "" for a null room, goes to
    	// the handler.
    	ASocial.Log("PlayGameServicesImpl.onRoomCreated(" + statusCode + ", " + room+")");

        mCurrentRoom = room;    
        
        mCallbacksHandler.onRoomCreated((mCurrentRoom != null) ? mCurrentRoom.getCreatorId() : "");
    }

	@Override
	public void onConnectedToRoom(Room room) 
	{
		ASocial.Log("PlayGameServicesImpl.onConnectedToRoom("+room+")");

		mCallbacksHandler.onConnectedToRoom();
	}

	@Override
	public void onDisconnectedFromRoom(Room room) 
	{
		// Drops the room and leaves STATE_PLAYING, so SendMessage stops sending; mRoomId keeps its
		// value.
		ASocial.Log("PlayGameServicesImpl.onDisconnectedToRoom()");
		
        mState = STATE_NOT_PLAYING;
        mCurrentRoom = null;
		
		mCallbacksHandler.onDisconnectedFromRoom();
	}

	@Override
	public void onPeerDeclined(Room room, List<String> participantIDs) 
	{
		// The peer callbacks log and forward the ID lists; none of them refreshes the cached
		// mParticipants list.
		ASocial.Log("PlayGameServicesImpl.onPeerDeclined("+room+", "+participantIDs+")");

		mCallbacksHandler.onPeerDeclined(participantIDs);
	}

	@Override
	public void onPeerInvitedToRoom(Room room, List<String> participantIDs) 
	{
		ASocial.Log("PlayGameServicesImpl.onPeerInvitedToRoom("+room+", "+participantIDs+")");

		mCallbacksHandler.onPeerInvitedToRoom(participantIDs);
	}

	@Override
	public void onPeerJoined(Room room, List<String> participantIDs) 
	{
		ASocial.Log("PlayGameServicesImpl.onPeerJoined("+room+", "+participantIDs+")");
		
		mCallbacksHandler.onPeerJoined(participantIDs);
	}

	@Override
	public void onPeerLeft(Room room, List<String> participantIDs) 
	{
		ASocial.Log("PlayGameServicesImpl.onPeerLeft("+room+", "+participantIDs+")");

		mCallbacksHandler.onPeerLeft(participantIDs);
	}

	@Override
	public void onPeersConnected(Room room, List<String> participantIDs) 
	{
		ASocial.Log("PlayGameServicesImpl.onPeersConnected("+room+", "+participantIDs+")");
		
		mCallbacksHandler.onPeersConnected(participantIDs);
	}

	@Override
	public void onPeersDisconnected(Room room, List<String> participantIDs) 
	{
		ASocial.Log("PlayGameServicesImpl.onPeersDisconnected("+room+", "+participantIDs+")");
				
		mCallbacksHandler.onPeersDisconnected(participantIDs);
	}

	@Override
	public void onRoomAutoMatching(Room room) 
	{
		ASocial.Log("PlayGameServicesImpl.onRoomAutoMatching("+room+")");
		
		mCallbacksHandler.onRoomAutoMatching(room);
	}

	@Override
	public void onRoomConnecting(Room room) 
	{
		ASocial.Log("PlayGameServicesImpl.onRoomConnecting("+room+")");
		
		mCallbacksHandler.onRoomConnecting();
	}
	
	public boolean IsGamesClientConnected()
	{
		// These connection checks dereference the client references, so those references must have
		// been set, as onSignInSucceeded does.
		ASocial.Log("PlayGameServicesImpl.IsGamesClientConnected");
		
		return mGamesClient.isConnected();
	}
	
	public boolean IsAppStateClientConnected()
	{
		ASocial.Log("PlayGameServicesImpl.IsAppStateClientConnected");
		
		return mAppStateClient.isConnected();
	}
	
	public boolean IsGooglePlusClientConnected()
	{
		ASocial.Log("PlayGameServicesImpl.IsGooglePlusClientConnected");
		
		return mPlusClient.isConnected();
	}	
	
// END Google Play Game Services Methods ///////////////////////////////////////////////////////	
    
    
//Cloud Save/Load for Android using AppState	//////////////////////

    public void loadFromCloud()
    {
    	// Requests slot 0 when the app-state client is connected. The result returns in
    	// onStateLoaded, or in onStateConflict when there is a conflict.
    	ASocial.Log("PlayGameServicesImpl.loadFromCloud()" );
    	
    	if(mAppStateClient.isConnected())
    	{
    		isLoadingFromCloud = true;
    		mAppStateClient.loadState(this, SLOT_1);
    	}
    }
    
	public void saveToCloud(String descriptor, byte[] data) 
	{
		// Writes slot 0 as a 4-byte DATA_VERSION, then the descriptor in DataOutputStream's
		// length-prefixed UTF form, then the raw game data, and pushes the result immediately.
		// Descriptor "ab" with 10 data bytes makes 4 + 2 + 2 + 10 = 18 bytes. Nothing happens
		// while the client is disconnected. On any exception, such as writeUTF rejecting a
		// descriptor longer than 65535 encoded bytes, the flag is cleared and only a log is left.
		ASocial.Log("PlayGameServicesImpl.saveToCloud()" );
		
		if(mAppStateClient.isConnected() == true)
		{
			ByteArrayOutputStream outBuffer = null;
	        DataOutputStream dataOutStream = null;
			try
			{
				isSavingToCloud = true;
	        	outBuffer = new ByteArrayOutputStream(SLOT_SIZE);
	        	dataOutStream = new DataOutputStream(outBuffer);
	        	dataOutStream.writeInt(DATA_VERSION);
	        	ASocial.Log("after writing data version outbuf size = " + outBuffer.size());
	        	dataOutStream.writeUTF(descriptor);
	        	ASocial.Log("after writing descriptor outbuf size = " + outBuffer.size());
	        	dataOutStream.write(data);
	        	ASocial.Log("after writing game data outbuf size = " + outBuffer.size());
		        mAppStateClient.updateStateImmediate(this, SLOT_1, outBuffer.toByteArray());
			}
		      catch (Exception error)
		      {
		           ASocial.LogError("Error while writing save data! error=" + error.toString());
		           isSavingToCloud = false;
            } 
	        finally
	        {
	            if (outBuffer != null)
	            {
	                try
	                {
	                    outBuffer.close();
	                }
	                catch (IOException e)
	                {
	                	 ASocial.LogError("Error while closing outputstream! error=" + e.toString());
	                }
	            }

	            if (dataOutStream != null)
	            {
	                try
	                {
	                    dataOutStream.close();
	                }
	                catch (IOException e)
	                {
	                	 ASocial.LogError("Error while closing dataoutputstream! error=" + e.toString());
	                }
	            }
	        }
        }
     }
	
	public void resolveConflict(boolean useServerData)
	{
		// Must follow onStateConflict, which stores the version and both payloads. It sends the
		// chosen payload back as the resolution and sets the flag that processSlot1Data uses to
		// report the resulting load.
		ASocial.Log("PGSImpl resolveConflict( "+ useServerData + ")");
		
		if(useServerData)
		{
			isLoadingFromCloudPostConflictServerData = true; 
			mAppStateClient.resolveState(this, SLOT_1, currentVersion, conflictServerData);
		}
		else
		{
			isLoadingFromCloudPostConflictLocalData = true; 
			mAppStateClient.resolveState(this, SLOT_1, currentVersion, conflictLocalData);
		}
	}
	
		@Override
		public void onStateConflict(int stateKey, String ver, byte[] localData, byte[] serverData)
		{
			// Parses both payloads only to extract their descriptors for the handler, while the
			// raw payloads are kept for resolveConflict. Any pending save is treated as finished,
			// and state keys other than slot 0 are ignored.
			ASocial.LogError("PlayGameServicesImpl.onStateConflict("+ stateKey +", " + ver + ")" );
			isSavingToCloud = false;
			
			if (stateKey == SLOT_1)
		    {
				currentVersion = ver; 
				conflictLocalData = localData;
				conflictServerData = serverData;
				
				if(processCloudData(localData) == true)
				{
					ASocial.Log("local string descriptor from cloud = " + cloudDataDescriptor);
					localStringDescriptor = cloudDataDescriptor;
				}

				if(processCloudData(serverData) == true)
				{
					ASocial.Log("server string descriptor from cloud = " + cloudDataDescriptor);
					serverStringDescriptor = cloudDataDescriptor;
				}

				mCallbacksHandler.onCloudConflict(stateKey, ver, localStringDescriptor, serverStringDescriptor);					
		    }
		}
		
		@Override
		public void onStateLoaded(int statusCode, int stateKey, byte[] data)
		{
			// Dispatches on status. OK for slot 0 goes to processSlot1Data, and reconnect-required
			// notifies the handler and then reconnects the app-state client. The two network
			// errors only notify, and unknown codes only log. A missing key is reported as a
			// successful load with an empty descriptor and the data as given.
			ASocial.Log("onStateLoaded() statusCode "+statusCode + " stateKey = " + stateKey);

			switch (statusCode)
			{
            	case AppStateClient.STATUS_OK:
            	      if (stateKey == SLOT_1)
                      {                

              			processSlot1Data(statusCode, stateKey, data);
                      }
                      break;
                 case AppStateClient.STATUS_CLIENT_RECONNECT_REQUIRED:
                	  ASocial.Log("Reconnection required. Reconnecting.");                    
                      
				      mCallbacksHandler.onCloudReconnectRequired(statusCode, stateKey, data);
                      reconnectClients(GameHelper.CLIENT_APPSTATE);
                      break;
                 case AppStateClient.STATUS_NETWORK_ERROR_STALE_DATA:
                    ASocial.Log("Can't load recent progress Your most recent game progress could not be loaded. However, you can continue to play normally and any new progress will be automatically synchronized once a connection is available.");                  
                      mCallbacksHandler.onCloudLoadNetworkError(statusCode, stateKey, data);
                     
                      break;
                 case AppStateClient.STATUS_NETWORK_ERROR_NO_DATA:
                 	ASocial.Log("Can't load your progress Your game progress can't be loaded at the moment. You can play normally and any progress you make will be automatically synchronized once a connection is available.");
                 	mCallbacksHandler.onCloudLoadNoData(statusCode, stateKey, data);
                      break;
                 case AppStateClient.STATUS_STATE_KEY_NOT_FOUND:
                      if (stateKey == SLOT_1)
                      {
                          ASocial.Log("onStateLoaded():SLOT_1 STATUS_STATE_KEY_NOT_FOUND! This occurs if there was no prior cloud data.");
                          cloudDataDescriptor = "";
                          cloudDataRaw = data;
                          mCallbacksHandler.onCloudLoadSuccess(statusCode, stateKey, cloudDataRaw);
                      }
                      break;
                 default:
                     // Error
                 	 ASocial.LogError("Error (#" + statusCode + ") while loading from cloud.");                                                
			}
		}
		
		//processing the slot data
		private void processSlot1Data(int statusCode, int stateKey, byte[] data)
		{
			// The flags are checked in priority order: a pending save first, then server-side and
			// local-side conflict resolution, otherwise a plain load. Only the first matching flag
			// is cleared. A payload that fails to parse sends no callback and clears no flag.
			ASocial.Log("processSlot1Data()" );
			
			//process data from cloud
            if(processCloudData(data)==true)
            {
                  if(isSavingToCloud)
                  {
              			ASocial.Log("processSlot1Data(): Cloud Push success!!!" );

                      isSavingToCloud = false;
                      mCallbacksHandler.onCloudPushSuccess(statusCode, stateKey, cloudDataRaw);
                  }
                  else if(isLoadingFromCloudPostConflictServerData)
                  {
                	  ASocial.Log("processSlot1Data(): Resolving conflict using Cloud data success!!!" );
                		  
                	  isLoadingFromCloudPostConflictServerData = false;
                	  mCallbacksHandler.onCloudLoadSuccessPostConflictResolution(statusCode, stateKey, cloudDataRaw);
                  }
                  else if(isLoadingFromCloudPostConflictLocalData)
                  {
                	  ASocial.Log("processSlot1Data(): Resolving conflict using Local data success!!!" );
                		  
                	  isLoadingFromCloudPostConflictLocalData = false;
                  }
                  else
                  {
                  	 ASocial.Log("processSlot1Data(): Cloud data load success!!!" );
                  	 mCallbacksHandler.onCloudLoadSuccess(statusCode, stateKey, cloudDataRaw);
                  }
            }
   		}	
		
		//process the cloud data
		private boolean processCloudData(byte[] data)
		{
			// Reverses the saveToCloud layout: the version is read and logged but not compared,
			// then the descriptor is read, and all remaining bytes become cloudDataRaw. It returns
			// false on an IOException, such as a payload shorter than the 4-byte version. Fields
			// set before the failure keep their new values.
			ASocial.Log("processCloudData()" );

			 ByteArrayInputStream inBuffer = null;
             DataInputStream dataInStream = null;
            try 
            {	             
               	 inBuffer = new ByteArrayInputStream(data);   
               	 dataInStream = new DataInputStream(inBuffer);
               	 
               	 ASocial.Log("bytes available before reading data version = " + dataInStream.available());
               	 int dataVersion = dataInStream.readInt();

               	 ASocial.Log("Cloud data retrieved successfully, data version=" + dataVersion);
               	              	                                
               	 ASocial.Log("bytes available before reading descriptor = " +dataInStream.available());
               	 cloudDataDescriptor = dataInStream.readUTF();

               	 ASocial.Log("Cloud data retrieved successfully, descriptor=" + cloudDataDescriptor);

               	 ASocial.Log("bytes available before reading game data = " + dataInStream.available());
             	 // available() on a byte-array stream is the exact count of remaining bytes, so
             	 // the game data takes everything left. An 18-byte payload with a 2-byte
             	 // descriptor leaves 10.
             	 cloudDataRaw = new byte[dataInStream.available()];
             	 dataInStream.readFully(cloudDataRaw);

             	ASocial.Log("Cloud data retrieved successfully, game data size = " + cloudDataRaw.length);
                return true;
            } 
           catch (IOException error)
           {
           	ASocial.LogError("Error parsing cloud data! error=" + error.toString());
           }
	        finally
	        {
	            if (inBuffer != null)
	            {
	                try
	                {
	                	inBuffer.close();
	                }
	                catch (Exception e)
	                {
	             	    ASocial.LogError("Error closing ByteArrayInputStream! error" + e.toString());
	                }
	            }
	            
	            if (dataInStream != null)
	            {
	                try
	                {
	                	dataInStream.close();
	            	}
	                catch(Exception ex)
	                {
	                	ASocial.LogError("Error closing DataInputStream! error" + ex.toString());
	                }
	            }
	          }
			return false;
		}
		
		public byte[] GetcloudSave()
		{
			// Raw game data from the last parsed or loaded payload, or null if nothing has loaded
			// yet.
			ASocial.Log("PlayGameServicesImpl.GetcloudSave()");
			
			return cloudDataRaw;
		}
		
		public String getDescriptor()
		{
			ASocial.Log("PlayGameServicesImpl.getDescriptor()");
			
			return cloudDataDescriptor;
		}
    
// END Cloud Save/Load //////////////////////
	
	
/// START Helpers	/////////////////////		
	
	void write(byte[] aInput, String aOutputFileName)
	{
		// Creates or overwrites the file and writes all the bytes. Open and write failures are
		// logged rather than thrown, so the caller still announces the path.
		ASocial.Log("Writing binary file to " + aOutputFileName);
    
	    OutputStream output = null;
	    try 
	    {
	      output = new BufferedOutputStream(new FileOutputStream(
	    		  									aOutputFileName));
	      
	      output.write(aInput);
	    } 
	    catch (FileNotFoundException ex) 
	    {
	      ASocial.LogError("File not found.");
	    } 
	    catch (IOException ex)
	    {
	      ASocial.LogError(ex.toString());
	    } 
	    finally
	    {
	      try 
	      {
	        if (output != null)
	          output.close();
	      } 
	      catch (FileNotFoundException ex)
	      {
	        ASocial.LogError("File not found.");
	      } 
	      catch (IOException ex) 
	      {
	        ASocial.LogError(ex.toString());
	      }
	    }
	}	

	/**
	 * GZIPs the whole array in memory, and any IOException is rethrown unchecked. Closing the GZIP
	 * stream writes the trailer, so it must happen before baos is read.
	 */
	public static byte[] compress(byte[] bytes) {


		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			GZIPOutputStream gzipOutputStream = new GZIPOutputStream(baos);
			gzipOutputStream.write(bytes);
			gzipOutputStream.close();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		// The logged ratio is original size divided by compressed size, so 1000 bytes compressed
		// to 250 gives 4.0.
		ASocial.Log("Original size " + bytes.length + " Compressed size " + baos.size() +"Compression ratio " + (bytes.length *1.0f)/(baos.size()*1.0f));
		return baos.toByteArray();
	}

	/**
	 * Inverse of compress: IOUtils.copy streams the GZIP data into memory. Malformed input
	 * surfaces as a RuntimeException that wraps the IOException.
	 */
	public static byte[] decompress(byte[] compressed)
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
		  IOUtils.copy(new GZIPInputStream(bais), out);
		}
		catch (IOException e)
		{
		throw new RuntimeException(e);
		}

		return out.toByteArray();
	}

    
/// END - Helpers	/////////////////////

}
