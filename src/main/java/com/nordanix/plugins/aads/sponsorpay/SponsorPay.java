/*
 * Wraps the SponsorPay SDK in a Guava service whose lifecycle gates every public call: create or
 * init starts it and waits until running, destroy stops it, and each operation checks the running
 * state first. Starting registers a local broadcast receiver for the offer-wall action, so other
 * components can open the offer wall by sending an intent; stopping disposes that registration.
 * queryRewards asks the currency server for coins earned since a transaction id kept in shared
 * preferences, stores the id it gets back, and reports positive deltas through Callbacks. A
 * one-permit semaphore allows at most one query at a time, and the listener or a thrown exception
 * frees it.
 */
package com.nordanix.plugins.aads.sponsorpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.util.LocalBroadcastManagerUtil;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AbstractService;
import com.google.common.util.concurrent.Service;
import com.sponsorpay.sdk.android.advertiser.SponsorPayAdvertiser;
import com.sponsorpay.sdk.android.credentials.SPCredentials;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerAbstractResponse;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerDeltaOfCoinsResponse;
import com.sponsorpay.sdk.android.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.sdk.android.publisher.currency.VirtualCurrencyConnector;

import java.util.concurrent.Semaphore;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * SponsorPay integration.
 */
public class SponsorPay extends AbstractService
{
	public static final String ACTION_LAUNCH_OFFER_WALL = "com.nordanix.plugins.aads.sponsorpay.LAUNCH_OFFER_WALL";
	
	/**
	 * Preference key for the last transaction id; it is rewritten after every delta response.
	 */
	private static final String PROPERTY_LATEST_REWARDS_TRANSACTION_ID = "com.nordanix.plugins.aads.sponsorpay.LATEST_REWARDS_TRANSACTION_ID";
	
	public interface Callbacks
	{
		void onSponsorPayPointsReceived(int points);
	}
	
	private final XLogger _log = XLoggerFactory.getXLogger(getClass());
	private final AAdsPlatformEnvironment _platformEnvironment;
	private final Callbacks _callbacks;
	private final String _appId;
	private final String _userId;
	private final String _securityToken;
	private final String _currencyName;
	/**
	 * Single permit, taken by queryRewards and held until a listener callback runs or the request
	 * setup throws.
	 */
	private final Semaphore _queryRewardsSemaphore;
	/**
	 * Handle from registerReceiver; set in doStart, then disposed and cleared in doStop.
	 */
	private LocalBroadcastManagerUtil.Disposable _disposer;
	
	public SponsorPay(
		AAdsPlatformEnvironment platformEnvironment, Callbacks callbacks, String appId, String userId,
		String securityToken, String currencyName)
	{
		_log.entry(platformEnvironment, callbacks, appId, userId, securityToken, currencyName);
		_platformEnvironment = Preconditions.checkNotNull(platformEnvironment, "platformEnvironment == null");
		_callbacks = Preconditions.checkNotNull(callbacks, "callbacks == null");
		_appId = Preconditions.checkNotNull(appId, "appId == null");
		// userId and currencyName are not null-checked; they are passed unchanged to the SDK.
		_userId = userId;
		_securityToken = Preconditions.checkNotNull(securityToken, "securityToken == null");
		_currencyName = currencyName;
		_queryRewardsSemaphore = new Semaphore(1);
	}
	
	/**
	 * Create and init.
	 */
	public static SponsorPay create(
		AAdsPlatformEnvironment platformEnvironment, 
		Callbacks callbacks, 
		String appId, 
		String userId,
		String securityToken, 
		String currencyName)
	{
		final SponsorPay ret = new SponsorPay(platformEnvironment, callbacks, appId, userId, securityToken, currencyName);
		ret.init();
		return ret;
	}
	
	/**
	 * Starts the service; may be called only once.
	 */
	public void init()
	{
		_log.entry();
		// awaitRunning blocks until doStart has called notifyStarted; a second init fails here
		// with a clear message.
		Preconditions.checkState(state() == Service.State.NEW, "Can initialize only once");
		startAsync().awaitRunning();
	}
	
	/**
	 * Destroy by stopping.
	 */
	public void destroy()
	{
		_log.entry();
		// Blocks until doStop has released the receiver and called notifyStopped.
		stopAsync().awaitTerminated();
	}
	
	/**
	 * @see SponsorPayAdvertiser#reportActionCompletion(String)
	 */
	public void reportActionCompletion(String actionId)
	{
		_log.entry(actionId);
		// Throws IllegalStateException unless the service is running, as every public SDK call
		// here does.
		assertRunning();
		SponsorPayAdvertiser.reportActionCompletion(actionId);
	}

	/**
	 * @see com.sponsorpay.sdk.android.SponsorPay#start(String, String, String, android.content.Context)
	 */
	public void startSession()
	{
		_log.entry();
		assertRunning();
		com.sponsorpay.sdk.android.SponsorPay.start(
			_appId, _userId, _securityToken, _platformEnvironment.getCurrentActivity());
	}

	/**
	 * @see SponsorPayPublisher
	 * @see SponsorPayPublisher#getIntentForOfferWallActivity(android.content.Context, Boolean)
	 */
	public void launchOfferWall()
	{
		_log.entry();
		assertRunning();

		final Intent offerWallIntent =
			SponsorPayPublisher.getIntentForOfferWallActivity(_platformEnvironment.getCurrentActivity(), true);

		// The result of the offer wall returns to the current activity, not to this class.
		_platformEnvironment.getCurrentActivity().startActivityForResult(
			offerWallIntent, 255);
	}

	/**
	 * @see VirtualCurrencyConnector
	 * @see SponsorPayPublisher#requestNewCoins(String, android.content.Context,
	 * com.sponsorpay.sdk.android.publisher.currency.SPCurrencyServerListener,
	 * String, String, String)
	 * @see VirtualCurrencyConnector#fetchLatestTransactionId(android.content.Context, String)
	 */
	public void queryRewards()
	{
		_log.entry();
		assertRunning();

		// tryAcquire does not block, so a call made while a request is still pending is logged and
		// dropped.
		if (!_queryRewardsSemaphore.tryAcquire())
		{
			_log.info("Running queryRewards() - ignore");
			return;
		}

		// The permit is held until the listener releases it.
		try
		{
			// Disable the SDK's toast notifications.
			VirtualCurrencyConnector.shouldShowToastNotification(false);

			// Credentials of the current session.
			final SPCredentials currentCredentials = com.sponsorpay.sdk.android.SponsorPay.getCurrentCredentials();

			// Transaction id known to the SDK, logged for reference.
			final String usedTransactionId = VirtualCurrencyConnector.fetchLatestTransactionId(
				_platformEnvironment.getCurrentActivity(), currentCredentials.getCredentialsToken());

			// Check if we have any previous value to use their delta.
			final Optional<String> latestTransactionIdBeforeCall = getLatestRewardsTransactionId(); 

			// Each callback releases the permit in a finally block, so even a failure while
			// logging frees it for the next query.
			final SPCurrencyServerListener requestListener =
				new SPCurrencyServerListener()
				{
					@Override
					public void onSPCurrencyServerError(CurrencyServerAbstractResponse response)
					{
						try
						{
							_log.error(
                                "Response or Request Error code={}, message={}",
								response.getErrorCode(),
								response.getErrorMessage());
						}
						finally
						{
							_queryRewardsSemaphore.release();
						}
					}
					
					@Override
					public void onSPCurrencyDeltaReceived(CurrencyServerDeltaOfCoinsResponse response)
					{
						try
						{
							_log.entry(
								response.getDeltaOfCoins(), 
								usedTransactionId, 
								latestTransactionIdBeforeCall,
								response.getLatestTransactionId());
							
							final String latestTransactionId = response.getLatestTransactionId();
							// The new id is stored before the delta is checked, so the next query
							// starts from it even when nothing is rewarded.
							SponsorPay.this.setLatestRewardsTransactionId(latestTransactionId);
							
							final double pointCount = response.getDeltaOfCoins();
							// The check is against null, so a stored absent Optional also counts
							// as known. Example: first query, key never written, delta 5: ignored,
							// id stored; next query, delta 3: callback gets 3.
							if (latestTransactionIdBeforeCall != null)
							{
								// A previous transaction id is known, so the delta is rewarded.
								if (pointCount > 0)
								{
									// The cast truncates a fractional delta, so 2.7 coins reports
									// 2 points.
									SponsorPay.this._callbacks.onSponsorPayPointsReceived((int)response.getDeltaOfCoins());
								}
							}
							else
							{
								// No stored transaction id yet: credits of the first query are ignored.
								if (pointCount > 0)
								{
									_log.debug("Ignore transaction. User hasn't received {} credits", pointCount);
								}
							}
						}
						finally
						{
							_queryRewardsSemaphore.release();
						}
					}
				};
			
			// The request is asynchronous; its outcome arrives only through requestListener.
			SponsorPayPublisher.requestNewCoins(
				currentCredentials.getCredentialsToken(), 
				_platformEnvironment.getCurrentActivity(), 
				requestListener,
				latestTransactionIdBeforeCall != null ? latestTransactionIdBeforeCall.get() : null,
				null,
				_currencyName);
		}
		catch (RuntimeException ex)
		{
			// The request failed before the listener could be registered, so the permit must be
			// freed here or every later query would be ignored.
			_queryRewardsSemaphore.release();
			throw ex;
		}
		catch (Error err)
		{
			_queryRewardsSemaphore.release();
			throw err;
		}
	}
	
	@Override
	protected void doStart()
	{
		// One helper per class; unregisterAll drops receivers left by earlier instances, so only
		// this instance reacts to the broadcast.
		final LocalBroadcastManagerUtil lbm = LocalBroadcastManagerUtil.getInstance(getClass());
		
		// Use only last registered receiver
		lbm.unregisterAll();
		
		final SponsorPayBroadcastReceiver receiver = new SponsorPayBroadcastReceiver();
		final IntentFilter intentFilter = new IntentFilter(ACTION_LAUNCH_OFFER_WALL);
		// The receiver is registered against the activity current at start time.
		_disposer = lbm.registerReceiver(_platformEnvironment.getCurrentActivity(), receiver, intentFilter);
		
		notifyStarted();
	}
	
	@Override
	protected void doStop()
	{
		// Clearing the handle after dispose keeps a repeated stop from disposing twice.
		if (_disposer != null)
		{
			_disposer.dispose();
			_disposer = null;
		}
		
		notifyStopped();
	}
	
	private void assertRunning()
	{
		Preconditions.checkState(this.isRunning(), "Not running");
	}
	
	/**
	 * Three outcomes: a present id; absent when the key exists but holds no string; null when the
	 * key was never written. Callers read null as no earlier query.
	 */
	private Optional<String> getLatestRewardsTransactionId()
	{
		final SharedPreferences preferences = getSharedPreferences();
		final String id = preferences.getString(PROPERTY_LATEST_REWARDS_TRANSACTION_ID, null);
		final Optional<String> ret;
		if (id != null)
		{
			ret = Optional.fromNullable(id);
		}
		else if (preferences.contains(PROPERTY_LATEST_REWARDS_TRANSACTION_ID))
		{
			// Absent reference. This makes possible to cache absence of value.
			ret = Optional.absent();
		}
		else
		{
			ret = null;
		}
		return ret;
	}
	
	private void setLatestRewardsTransactionId(String id)
	{
		final SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString(PROPERTY_LATEST_REWARDS_TRANSACTION_ID, id);
		// commit writes synchronously, so the id is saved before the listener releases the permit.
		editor.commit();
	}
	
	private SharedPreferences getSharedPreferences()
	{
		// Looked up through the current activity on each call, in the private "aads" preferences
		// file.
		return _platformEnvironment.getCurrentActivity().getSharedPreferences("aads", Context.MODE_PRIVATE);
	}

	private class SponsorPayBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Checks the action again before acting; launchOfferWall still requires the service to
			// be running.
			if (Objects.equal(intent.getAction(), ACTION_LAUNCH_OFFER_WALL))
			{
				launchOfferWall();
			}
		}
	}
}
