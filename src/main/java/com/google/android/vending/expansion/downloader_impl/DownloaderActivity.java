/*
 * Acts as a start-up gate and ends by starting UnityLauncherActivity and finishing itself. It
 * first refreshes a per-version properties file and checks an upgrade XML for obsolete versions,
 * which may show an upgrade dialog. It then makes sure the main expansion file is present,
 * downloading it through the downloader service if needed, validates it, and can unpack asset
 * bundles. The steps run asynchronously in a fixed chain: onCreate, checkDynamic, checkProperties,
 * checkUpgrade, finishOnCreate, then the download or validateXAPKZipFiles, then unpackAssetBundles
 * and startUnity. Static fields (prefs, xAPKS, unpackTask, resourcesDownloaded, the debug URLs)
 * carry state between the steps and across instances of the activity.
 */
package com.google.android.vending.expansion.downloader_impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.nordanix.plugins.AUnityInstaller.logging.LoggingUtils;
import com.nordanix.plugins.assetbundles.UnityUnpacker;
import com.nordanix.plugins.assetbundles.UnpackAssetBundlesTask;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Serves as the IDownloaderClient for the downloader service. The stub created in
 * initializeDownloadUI delivers the onServiceConnected, onDownloadStateChanged and
 * onDownloadProgress callbacks to this activity.
 */
public class DownloaderActivity extends Activity implements IDownloaderClient {
	
    private static final String TAG = "DownloaderActivity";
	/**
	 * Used only in the start-up log line in onCreate.
	 */
	private static final String VERSION = "4.0.5";

    /**
     * Keys read through Helpers.GetProperty. The values are strings parsed with
     * Boolean.parseBoolean or Long.parseLong, so an absent key falls back to the default written
     * at each read site.
     */
    public static final String KEY_OBB_MAIN_FS = "OBB_MAIN_FILESIZE";
    private static final String KEY_OBB_MAIN_FN = "OBB_MAIN_FILENAME";
    private static final String KEY_OBB_ENABLED = "OBB_ENABLED";
    private static final String KEY_UNPACK_ASSET_BUNDLES = "UNPACK_ASSET_BUNDLES";
    private static final String KEY_BUILD_TYPE = "BUILD_TYPE";
    private static final String KEY_BUILD_TAG = "BUILD_TAG";
    private static final String KEY_DEV_BUILD = "DEVELOPMENT_BUILD";

	/**
	 * Keys in the "aui" shared preferences. Each cached-* prefix is joined to a version name or
	 * code, e.g. "cached-nag-" + "42", so one file can hold upgrade rules for many versions.
	 * checkUpgrade removes every key with the four cached-* prefixes before it writes a newly
	 * parsed upgrade file; "once-shown-" keys are not among them.
	 */
	private static final String SHAREDPREF_LAST_PROP_UPDATE = "last-properties-update";
    private static final String SHAREDPREF_LAST_UPGR_CHECK = "last-upgrade-server-check";
    private static final String SHAREDPREF_NAME = "aui";
    private static final String SHAREDPREF_CACHED_VER = "cached-ver-";
    private static final String SHAREDPREF_ONCE_SHOWN_VC = "once-shown-";
    private static final String SHAREDPREF_CACHED_FREQUENCY_VER = "cached-nag-";
    private static final float SMOOTHING_FACTOR = 0.005f;
    private static final String SHAREDPREF_CACHED_MSG_VER = "cached-msg-";
    private static final String SHAREDPREF_CACHED_URL_VER = "cached-url-";
    /**
     * Set from the debug properties file in onCreate, and only when Helpers.DEBUG is true. When
     * non-null, it replaces the URL computed in checkProperties or checkUpgrade.
     */
    private static String DEBUG_PROPERTIES_URL = null;
    private static String DEBUG_UPGRADE_URL = null;
    /**
     * Static so that an unpacking task started by an earlier instance of this activity is reused.
     * unpackAssetBundles resets its listeners rather than creating a second task.
     */
    private static UnpackAssetBundlesTask unpackTask;
    /**
     * Static result of expansionFilesDelivered. initializeDownloadUI creates the downloader stub
     * only while this is false.
     */
    private static boolean resourcesDownloaded = false;
    /**
     * Assigned in checkDynamic before any asynchronous step reads it, so every later method and
     * callback depends on checkDynamic having run first.
     */
    private static SharedPreferences prefs;
	private static final String DEBUG_KEY_PROPERTIES_URL = "PROPERTIES_URL";
	private static final String DEBUG_KEY_UPGRADE_URL = "UPGRADE_URL";

    /**
     * Holds only the main file built in finishOnCreate. unpackAssetBundles reads index 0 when OBB
     * is enabled, so this must already be set by then.
     */
    private static XAPKFile[] xAPKS;

	/**
	 * Spinner overlay shown while checkProperties runs. finishOnCreate stops it and clears the
	 * field.
	 */
	private IndeterminateProgress indeterminateProgress;
    private ProgressBar mPB;
    /**
     * Created in onCreate. Every listener added to unpackTask is also kept here so that the
     * activity's onPause and onResume can be forwarded to it.
     */
    private List<UnpackingListenerBase> unpackingListeners;

    private TextView mStatusText;
    private TextView mProgressFraction;
    private TextView mProgressPercent;
    private TextView mAverageSpeed;
    private TextView mTimeRemaining;

    private View mDashboard;
    private View mCellMessage;

    private Button mPauseButton;
    private Button mWiFiSettingsButton;

    /**
     * Last state reported by the downloader service. It starts at 0, and setState touches the
     * status text only when the value really changes.
     */
    private int mState;
    /**
     * Read by the validation task before each file. The cancel button and onDestroy set it.
     */
    private boolean mCancelValidation;

    private IDownloaderService mRemoteService;
    private IStub mDownloaderClientStub;
	/**
	 * True until onResume and again after onPause. startUnpackingListeners uses it to decide
	 * whether new listeners start out running.
	 */
	private boolean paused;

	/**
	 * Constant switch: while it is true, finishOnCreate deletes old .obb files before requesting a
	 * fresh download.
	 */
	private final boolean ifRemoveObsolete = true;

    //upgrade parser array Lists
    private final ArrayList<String> upgradeVersionCode = new ArrayList<String>();
    /**
     * These five lists run in parallel. UpgradeXMLHandler appends one entry to each per obsolete
     * element, so index i in every list belongs to the same element; a missing attribute is stored
     * as null. checkUpgrade walks them using the size of upgradeFrequency.
     */
    private final ArrayList<String> upgradeVersionName = new ArrayList<String>();
    private final ArrayList<String> upgradeURL = new ArrayList<String>();
    private final ArrayList<String> upgradeFrequency = new ArrayList<String>();
    private final ArrayList<String> upgradeMessage = new ArrayList<String>();
	
    /**
     * The status string for the state comes from Helpers. It is set only on a change, so repeated
     * reports of the same state leave the text alone.
     */
    private void setState(int newState) {
        if (mState != newState) {
            mState = newState;
            mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState, this));
        }
    }

    private boolean mStatePaused;

    /**
     * Stores the flag that the pause button's click handler reads and swaps the button label.
     * Label IDs are looked up by name in this package, not through generated resource fields.
     */
    private void setButtonPausedState(boolean paused) {
    	Resources res = getApplicationContext().getResources();
        String packageName = getPackageName();

        mStatePaused = paused;
        int buttonText = paused ? res.getIdentifier("string/text_button_resume", null, packageName) :
                res.getIdentifier("string/text_button_pause", null, packageName);
        mPauseButton.setText(buttonText);
    }

    /**
     * Checks that every expansion file exists with its expected size.
     */
    boolean expansionFilesDelivered() {
        // Returns false at the first file that Helpers.doesFileExist rejects. With an empty xAPKS
        // array the loop does nothing and the result is true.
        boolean result = false;
        for (XAPKFile xf : xAPKS) {
            if (!Helpers.doesFileExist(this, xf.mFileName, xf.mFileSize, false)) {
                return result;
            }
        }
        result = true;
        return result;

    }

    /**
     * Checks in the background that every expansion file is present, then
     * unpacks the asset bundles or shows the validation failure.
     */
    void validateXAPKZipFiles() {
        // Runs the same per-file check as expansionFilesDelivered, but on a worker thread. Before
        // each file it reads mCancelValidation, so the button or onDestroy can stop it early.
        AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

            @Override
            protected void onPreExecute() {
            	Resources res = getApplicationContext().getResources();
                String packageName = getPackageName();

                mDashboard.setVisibility(View.VISIBLE);
                mCellMessage.setVisibility(View.GONE);
                mStatusText.setText(res.getIdentifier("string/text_verifying_download", null, packageName));

                // For the length of the check, the pause button becomes a cancel button; its
                // earlier pause/resume listener is replaced.
                mPauseButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        mCancelValidation = true;
                    }
                });
                mPauseButton.setText(res.getIdentifier("string/text_button_cancel_verify", null, packageName));
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                for (XAPKFile xf : xAPKS) {
                    // A cancel counts as a failure, so onPostExecute shows the failed message.
                    if (mCancelValidation) {
                        return false;
                    }
                    if (!Helpers.doesFileExist(DownloaderActivity.this, xf.mFileName, xf.mFileSize, false)) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {
                onDownloadProgress(values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result) {
            	Resources res = getApplicationContext().getResources();
                String packageName = getPackageName();

                // Only success leads on to unpacking. On failure, the button's only remaining
                // action is finish().
                if (result) {
                    mDashboard.setVisibility(View.VISIBLE);
                    mCellMessage.setVisibility(View.GONE);
                    mStatusText.setText(res.getIdentifier("string/text_validation_complete", null, packageName));
                    mPauseButton.setText(android.R.string.ok);

                    // Continues the start-up chain: unpackAssetBundles either starts unpacking or
                    // calls startUnity.
                    unpackAssetBundles();
                } else {
                    mDashboard.setVisibility(View.VISIBLE);
                    mCellMessage.setVisibility(View.GONE);
                    mStatusText.setText(res.getIdentifier("string/text_validation_failed", null, packageName));

                    mPauseButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            finish();
                        }
                    });
                    mPauseButton.setText(android.R.string.cancel);
                }
                super.onPostExecute(result);
            }

        };

        // doInBackground ignores the argument.
        validationTask.execute(new Object());
    }

    public void removeObsolete() {
        // Deletes every file ending in .obb in the downloader's save folder, whatever its name.
        // This is called only when the expected file is missing or the wrong size, before the
        // download service is asked to start.
        File dir = new File(Helpers.getSaveFilePath(this));

        if (dir != null && dir.exists()) {
            for (final File each : dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name.endsWith(".obb")) {
                        return true;
                    }
                    return false;
                }
            })) {
                each.delete();
            }
        }
    }

    /**
     * Creates the downloader stub if needed and wires up the download UI.
     */
    private void initializeDownloadUI() {
    	Resources res = getApplicationContext().getResources();
        String packageName = getPackageName();

        // The stub routes service callbacks to this activity. When the files were already
        // delivered, no stub is made, and onResume, onStop and onDestroy then skip connect and
        // disconnect.
        if (! resourcesDownloaded) {
        	mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, GDownloaderService.class);
        }
        
        // Must run before the listeners below are attached, because it sets the content view and
        // the button fields they use.
        inflateDownloadUI();
        
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Taps are ignored until onServiceConnected sets mRemoteService. After that, each
                // tap sends the opposite of the current paused flag and flips the label at once,
                // without waiting for the service's state callback.
                if (null != mRemoteService) {
                    if (mStatePaused) {
                        mRemoteService.requestContinueDownload();
                    } else {
                        mRemoteService.requestPauseDownload();
                    }
                    setButtonPausedState(!mStatePaused);
                }
            }
        });

        mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        // Found in the layout just set by inflateDownloadUI; it sits inside the approve-cellular
        // panel.
        Button resumeOnCell = (Button) findViewById(res.getIdentifier("id/resumeOverCellular", null, packageName));
        resumeOnCell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // One tap grants cellular downloads, resumes, and hides the cellular prompt. Later
                // visibility is then decided by onDownloadStateChanged.
                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                mRemoteService.requestContinueDownload();
                mCellMessage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Replaces the whole content view and rebinds every view field. UnpackingUIListener also calls
     * it when unpacking starts and the download UI was never shown.
     */
    private void inflateDownloadUI() {
    	Resources res = getApplicationContext().getResources();
        String packageName = getPackageName();

        setContentView(res.getIdentifier("layout/main", null, packageName));
    
        mPB = (ProgressBar) findViewById(res.getIdentifier("id/progressBar", null, packageName));
        mStatusText = (TextView) findViewById(res.getIdentifier("id/statusText", null, packageName));
        mProgressFraction = (TextView) findViewById(res.getIdentifier("id/progressAsFraction", null, packageName));
        mProgressPercent = (TextView) findViewById(res.getIdentifier("id/progressAsPercentage", null, packageName));
        mAverageSpeed = (TextView) findViewById(res.getIdentifier("id/progressAverageSpeed", null, packageName));
        mTimeRemaining = (TextView) findViewById(res.getIdentifier("id/progressTimeRemaining", null, packageName));
        mDashboard = findViewById(res.getIdentifier("id/downloaderDashboard", null, packageName));
        mCellMessage = findViewById(res.getIdentifier("id/approveCellular", null, packageName));
        mPauseButton = (Button) findViewById(res.getIdentifier("id/pauseButton", null, packageName));
        mWiFiSettingsButton = (Button) findViewById(res.getIdentifier("id/wifiSettingsButton", null, packageName));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        // When this activity is not the root of its task, it finishes at once and runs none of the
        // start-up chain.
        if (!isTaskRoot()) {
            Helpers.Log.d(TAG, "Started while in the gameplay - finishing");
            finish();
        } else {
        	String temp = Helpers.GetProperty(this, KEY_DEV_BUILD);
        	// TRUE_DEBUG comes only from the DEVELOPMENT_BUILD property. DEBUG is also switched on
        	// by a .gludebug file on external storage.
        	Helpers.TRUE_DEBUG = temp != null ? Boolean.parseBoolean(temp) : false;
        	Helpers.DEBUG = Helpers.TRUE_DEBUG || new File(Environment.getExternalStorageDirectory().toString() + "/.gludebug").exists();
        	// Must come after the debug flags are set, because initLoggers reads Helpers.DEBUG.
        	initLoggers();
        	
	        Helpers.Log.d(TAG, "AUnityInstaller Version: " + VERSION);
        	
	        if (Helpers.DEBUG) {
	    		// The same file is read as Java properties. Any read or parse error is ignored and
	    		// leaves both overrides null.
	    		try (FileInputStream fis = new FileInputStream (new File(Environment.getExternalStorageDirectory().toString() + "/.gludebug"))) {
	    			Properties properties = new Properties();
					properties.load(fis);
	                String url = properties.getProperty(DEBUG_KEY_PROPERTIES_URL);
	                // An empty value counts as absent, so the computed URL stays in use.
	                if (url != null && !url.equals("")) {
	                	DEBUG_PROPERTIES_URL = url;
	                }
	                url = properties.getProperty(DEBUG_KEY_UPGRADE_URL);
	                if (url != null && !url.equals("")) {
	                	DEBUG_UPGRADE_URL = url;
	                }
				}
				catch ( Exception e ) {
					// Nothing to do, just skip the properties from URL
				}
	        }

            unpackingListeners = new ArrayList<>();
	        // Stays true until onResume, so listeners created before then do not start out
	        // running.
	        paused = true;
	        // Starts the asynchronous chain. The rest of the set-up happens in AsyncTask
	        // callbacks, not in onCreate.
	        checkDynamic();
        }
    }

    private void initLoggers() {
    	// Sets logger levels from DEBUG first. In debug mode the same .gludebug file can then
    	// override them, and I/O or bad-value errors are only logged.
    	LoggingUtils.initLoggers(Helpers.DEBUG);
    	
    	if (Helpers.DEBUG) {
    	    File f = new File(Environment.getExternalStorageDirectory(), ".gludebug");
    	    if (f.exists() && f.isFile()) {
    	    	try {
					LoggingUtils.loadLoggersFromProperties(f);
				} catch (IOException e) {
					Helpers.Log.e(TAG, e.toString());
				} catch (IllegalArgumentException e) {
					Helpers.Log.e(TAG, e.toString());
				}
    	    }
    	}
    	
    }
    
	private void finishOnCreate() {
        // Removes the spinner that checkProperties started. The field is nulled, so a later call
        // skips this step.
        if (indeterminateProgress != null) {
            indeterminateProgress.stop();
            indeterminateProgress = null;
        }
        
        String temp = Helpers.GetProperty(this, KEY_OBB_ENABLED);
        // Without the OBB_ENABLED property there is no expansion file, and the flow goes straight
        // to unpacking. The file name falls back to "main.obb" and the size to "1".
        boolean obbEnabled = temp != null ? Boolean.parseBoolean(temp) : false;
        
        temp = Helpers.GetProperty(this, KEY_OBB_MAIN_FN);
        String mainFN = temp != null ? temp : "main.obb";
        
        temp = Helpers.GetProperty(this, KEY_OBB_MAIN_FS);
        String mainFS = temp != null ? temp : "1";
        
        if (!obbEnabled) {
	        unpackAssetBundles();
        } else {
	        // The size string is parsed as a long, so the property must hold a plain integer.
	        xAPKS = new XAPKFile[] { new XAPKFile(true, mainFN, Long.parseLong(mainFS)) };
	
	        // Test if the main file is present
	        resourcesDownloaded = expansionFilesDelivered();
	        
	        // If the download was initialized but not finished, reinitialize
	        // the download connection stub
	        if (!resourcesDownloaded) {
	            if (ifRemoveObsolete) {
	                removeObsolete();
	            }
	            try {
	                // Build an intent that we will use to start the requested
	                // download:
	                Intent launchIntent = getIntent();
	                // The notification intent copies the launch action and categories and uses
	                // NEW_TASK | CLEAR_TOP. Tapping the download notification therefore brings
	                // this activity back to the top of its task.
	                Intent intentToLaunchThisActivityFromNotification = new Intent(this,
	                        DownloaderActivity.class);
	                intentToLaunchThisActivityFromNotification
	                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
	
	                if (launchIntent.getCategories() != null) {
	                    for (String category : launchIntent.getCategories()) {
	                        intentToLaunchThisActivityFromNotification.addCategory(category);
	                    }
	                }
	
	                // Build PendingIntent used to open this activity when user
	                // taps the notification.
	                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
	                        intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
	
	                // Request to start the download
	                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
	                        pendingIntent, GDownloaderService.class);
	
	                // When the service reports that a download is needed, the UI is shown and
	                // callbacks arrive through the stub. The chain resumes in
	                // onDownloadStateChanged once STATE_COMPLETED is reported.
	                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
	                    // The DownloaderService has started downloading the
	                    // files, show progress
	                    initializeDownloadUI();
	                    if (null != mDownloaderClientStub) {
	                        mDownloaderClientStub.connect(this);
	                    }
	                    
	                    return; // Exit while downloading expansion files
	                }
	            } catch (PackageManager.NameNotFoundException e) {
	                // If this package can't be found, control falls through to validation as
	                // though no download were required.
	                Helpers.Log.e(TAG, "Cannot find own package! MAYDAY!");
	                e.printStackTrace();
	            }
	
	        }
	        
	        // If we reach here the files are present and current, we can now
	        // validate these files against previously downloaded
            initializeDownloadUI();
	        // Reached when the file was already delivered, when the service needs no download, or
	        // after the exception above. Validation decides whether unpacking starts.
	        validateXAPKZipFiles();
		}
	}

	@Override
    protected void onResume() {
        paused = false;
        // Reconnects the stub dropped in onStop, then marks every unpacking listener as running so
        // that UI updates and the launcher step can go ahead.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }

        for (UnpackingListenerBase l : unpackingListeners)
        	l.onResume();

        super.onResume();
    }

    @Override
    protected void onPause() {
    	// While paused, listeners stop updating the screen, and StartUnityListener defers
    	// startUnity until the next onResume.
    	paused = true;
    	
        for (UnpackingListenerBase l : unpackingListeners)
        	l.onPause();

    	super.onPause();
    }

    @Override
    protected void onStop() {
        // Only the service link is dropped here; the stub itself is cleared in onDestroy.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // Wraps the service's messenger in a proxy used for pause, resume and flag requests. It
        // then gives the service this stub's messenger so that progress comes back here.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // Computed before setState overwrites mState, so STATE_COMPLETED triggers validation only
        // on the first report of completion.
        boolean changedState = mState != newState;
        setState(newState);
        boolean showDashboard = true;
        boolean showCellMessage = false;
        // This local shadows the field of the same name; it only feeds setButtonPausedState below.
        boolean paused;
        boolean indeterminate;
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_FETCHING_URL:
            case IDownloaderClient.STATE_CONNECTING:
                showDashboard = true;
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                paused = false;
                showDashboard = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_COMPLETED:
                // Validate only when the state actually switches to completed
                if (changedState) {
                    validateXAPKZipFiles();
                }
                // Returns before the visibility, progress-bar and button updates, because
                // validateXAPKZipFiles sets those itself.
                return;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                // Hides the dashboard and shows the approve-cellular panel, whose button sets the
                // cellular flag.
                showDashboard = false;
                paused = true;
                indeterminate = false;
                showCellMessage = true;
                break;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
            case IDownloaderClient.STATE_PAUSED_ROAMING:
                paused = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
                paused = true;
                showDashboard = false;
                indeterminate = false;
                break;
            default:
                // Any state not listed shows an indeterminate bar, with the button in its resume
                // form.
                paused = true;
                indeterminate = true;
                showDashboard = true;
        }
        // Visibility is written only when it differs from the current value.
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        if (mDashboard.getVisibility() != newDashboardVisibility) {
            mDashboard.setVisibility(newDashboardVisibility);
        }
        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (mCellMessage.getVisibility() != cellMessageVisibility) {
            mCellMessage.setVisibility(cellMessageVisibility);
        }

        mPB.setIndeterminate(indeterminate);
        setButtonPausedState(paused);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
    	Resources res = getApplicationContext().getResources();
        String packageName = getPackageName();

        // Format strings are resolved by name; the speed and time arguments are formatted by
        // Helpers.
        mAverageSpeed.setText(getString(res.getIdentifier("string/kilobytes_per_second", null, packageName),
                Helpers.getSpeedString(progress.mCurrentSpeed)));
        mTimeRemaining.setText(getString(res.getIdentifier("string/time_remaining", null, packageName),
                Helpers.getTimeRemaining(progress.mTimeRemaining)));

        progress.mOverallTotal = progress.mOverallTotal;
        // Both values are shifted right by 8 (divided by 256) so that byte counts beyond the int
        // range still fit the ProgressBar while keeping the ratio. For example, 3,000,000,000
        // bytes becomes 11,718,750.
        mPB.setMax((int) (progress.mOverallTotal >> 8));
        mPB.setProgress((int) (progress.mOverallProgress >> 8));
        // Percent uses the unshifted longs, e.g. 750 of 3000 gives 75000 / 3000 = 25%. A zero
        // total throws ArithmeticException, which the empty catch absorbs, leaving the previous
        // text in place.
        try {
        	mProgressPercent.setText(Long.toString(progress.mOverallProgress
                * 100 / progress.mOverallTotal)
                + "%");
        } catch (Exception e) {
        }
        // Helpers formats the fraction from the raw byte counts, not the shifted ones.
        mProgressFraction.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress,
                        progress.mOverallTotal));
    }

    @Override
    protected void onDestroy() {
        // Makes a running validation loop stop at its next file, and releases the service link for
        // good by nulling the stub.
        this.mCancelValidation = true;
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
            mDownloaderClientStub = null;
        }
        super.onDestroy();
    }

    private void checkDynamic() {
        // Private preferences named "aui", stored in the static prefs before checkProperties reads
        // or writes timestamps there.
        prefs = getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);

        checkProperties();
    }

	private void checkProperties() {
	    // Downloads the per-version properties file again when the server's Last-Modified time
	    // differs from the stored one, then hands on to checkUpgrade. A network error or timeout
	    // skips the upgrade check and goes straight to finishOnCreate.
	    Helpers.Log.d(TAG, "checkProperties()");
	    
    	String packageName = getPackageName();
        
		String versionCode;
        try {
            // The version code goes into both the URL and the saved file name. If it can't be
            // read, no URL can be built, so the method moves on to checkUpgrade.
            versionCode = Integer.toString(getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (Exception e) {
        	Helpers.Log.d(TAG, "Could not determine versions, skipping upgrade check");
        	checkUpgrade();
            return;
        }
    	
    	String buildType;
    	String tmp = Helpers.GetProperty(this, KEY_BUILD_TYPE);
    	if (tmp != null) {
    		buildType = tmp;
    	}
    	else {
    		buildType = "google";
    	}

    	String obbType;
    	// OBB_ENABLED picks the properties variant: "split" when it is true, and "full" when it is
    	// false or absent.
    	tmp = Helpers.GetProperty(this, KEY_OBB_ENABLED);
        if (tmp != null) {
	        if (Boolean.parseBoolean(tmp)) {
	    	    obbType = "split"; // use split properties
	        }
	        else {
	    	    obbType = "full";
	        }
	    }
        else {
    	    obbType = "full";
        }
        
    	// The path combines package, build type and variant with the version code. For example, a
    	// "google" build without OBB and version code 42 gives ...-google-full/42/properties.dat,
    	// with "-debug" before .dat in development builds.
    	String tmpURL = "https://services.vendor.example/DynamicProperties/" + packageName + "-" + buildType + "-" + obbType + "/" + versionCode + "/properties" + (Helpers.TRUE_DEBUG ? "-debug" : "") + ".dat";
    	
    	// WARNING: THIS IS TESTING ONLY
    	// use a override location for the properties file for testing purposes only. Key is PROPERTIES_URL in the .gludebug file and is ignored unless DEBUG
    	if (DEBUG_PROPERTIES_URL != null) {
			tmpURL = DEBUG_PROPERTIES_URL;
        }

    	Helpers.Log.d(TAG, "Using URL: " + tmpURL);

    	new AsyncTask<String, Object, Integer>() {
    	    private boolean failed;

			@Override
    		protected void onPreExecute() {
    		}
    		
    		@Override
			protected Integer doInBackground(String... params) {
				// The spinner stays up through the upgrade check until finishOnCreate stops it.
				indeterminateProgress = new IndeterminateProgress();
				indeterminateProgress.start();
    			
				ExecutorService executorService = null;
    			try {
        			URL source = new URL(params[0]);
        			
					// The HEAD request runs on its own single-thread executor so that future.get
					// can cap it at 5 seconds. A TimeoutException lands in the catch below and
					// marks the step as failed.
					executorService = Executors.newSingleThreadExecutor();
					Future<Long> future = executorService.submit(getLastModifiedTimeTask(source));
					long lastModified = future.get(5000, TimeUnit.MILLISECONDS);

					// HttpURLConnection.getLastModified returns 0 when the header is missing.
					// Returning -1 here does not set failed, so onPostExecute still runs
					// checkUpgrade.
					if ( lastModified == 0 ) {
					    Helpers.Log.d(TAG, "File not found");
					    return new Integer(-1);
					}

				    Helpers.Log.d(TAG, "Server File: " + lastModified + ": " + new Date(lastModified));
	    		    Helpers.Log.d(TAG, "Local File: " + prefs.getLong(SHAREDPREF_LAST_PROP_UPDATE, -1) + ": " + new Date(prefs.getLong(SHAREDPREF_LAST_PROP_UPDATE, -1)));
				    
	    		    // -1 is the default when nothing is stored yet, so the first run downloads.
	    		    // Any mismatch after that, newer or older, downloads again.
	    		    if (lastModified != prefs.getLong(SHAREDPREF_LAST_PROP_UPDATE, -1)) {
	    	    		Helpers.Log.d(TAG, "Downloading new properties file");
	
	    	            // Saved to app-private files as properties-<versionCode>.dat, with 5
	    	            // second connect and read timeouts.
	    	            FileUtils.copyURLToFile(source, 
	    	                getFileStreamPath("properties-" + versionCode + ".dat"),
	    	                5000, 5000);
	    	             
		    	    	// The timestamp is stored only after the copy succeeds. If copying throws,
		    	    	// the old value stays and the next start tries again.
		    	    	if (lastModified > 0) {
		    	    	    SharedPreferences.Editor editor = prefs.edit();
		    	    	    editor.putLong(SHAREDPREF_LAST_PROP_UPDATE, lastModified);
		    	    	    editor.commit();
		        		}
		    	    	
		    	    	return new Integer(1);
				    }
				    else {
				    	Helpers.Log.d(TAG, "Timestamps match, using cached copy");
				    	return new Integer(0);
				    }
				} catch (Exception e) {
				    // Only an exception sets this flag; the -1 results returned above do not.
				    failed = true;
					if (Helpers.DEBUG)
					    e.printStackTrace();
	    		} finally {
	    			// shutdownNow interrupts a HEAD request that is still waiting after the
	    			// timeout.
	    			if (executorService != null) 
	    				executorService.shutdownNow();
	    		}
    			
				return new Integer(-1);
			}

			@Override
			protected void onPostExecute(Integer result) {
				// failed is written on the worker thread and read here, on the main thread, after
				// AsyncTask delivers the result.
				if (failed) {
					Helpers.Log.d(TAG, "Skipping checkUpgrade() because of error");
					finishOnCreate();
				}
				else {
					checkUpgrade();
				}
			}
    		
    	}.execute(tmpURL);
	}
	
	private void checkUpgrade() {
		// Decides whether this build is listed as obsolete and how strongly to nag. Each cached
		// rule is looked up first under the version name and then under the version code, e.g.
		// cached-nag-1.4.2, then cached-nag-142.
		Helpers.Log.d(TAG, "checkUpgrade()");
		
    	String packageName = getPackageName();
    	Resources res = getApplicationContext().getResources();
    	final String versionCode;
    	final String versionName;
        try {
            versionCode = Integer.toString(getPackageManager().getPackageInfo(packageName, 0).versionCode);
            versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
        	Helpers.Log.d(TAG, "Could not determine versions, skipping upgrade check");
        	finishOnCreate();
        	return;
        }
        Helpers.Log.d(TAG, "Current versionCode: " + versionCode);
        Helpers.Log.d(TAG, "Current versionName: " + versionName);
		// A cached "enforce" rule for an obsolete version blocks start-up without any network
		// call. The dialog offers only upgrade or exit, and cancelling it also finishes.
		if (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName, (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))).equals("enforce")
				&& prefs.getBoolean(SHAREDPREF_CACHED_VER + versionName, prefs.getBoolean(SHAREDPREF_CACHED_VER + versionCode, false))) { //known enforced obsolete by cache
			Helpers.Log.d(TAG, "Enforcing Obsolete");
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {			    	
						Helpers.Log.d(TAG, "Launching URL: " + prefs.getString(SHAREDPREF_CACHED_URL_VER + versionName, prefs.getString(SHAREDPREF_CACHED_URL_VER + versionCode, "http://m.vendor.example")));
				    	// Opens the cached upgrade URL, or a fixed default when none is cached,
				    	// then finishes so start-up does not continue.
				    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.getString(SHAREDPREF_CACHED_URL_VER + versionName, prefs.getString(SHAREDPREF_CACHED_URL_VER + versionCode, "http://m.vendor.example"))));
						startActivity(intent);
						Helpers.Log.d(TAG, "Killing Game");
			            finish();
					}
					else if (which == DialogInterface.BUTTON_NEGATIVE) {
					    Helpers.Log.d(TAG, "Killing Game");
			            finish();
		 		    }
				}
			};
	 		OnCancelListener oclistener = new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Helpers.Log.d(TAG, "Killing Game");
		            finish();
				}
			};
			
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			AlertDialog dialog = adb.create();
			dialog.setTitle(res.getString(res.getIdentifier("string/upgrade_title", null, packageName)));
			dialog.setOnCancelListener(oclistener);
			// A cached message takes precedence over the built-in upgrade_force string.
			String message = (prefs.getString(SHAREDPREF_CACHED_MSG_VER + versionName, prefs.getString(SHAREDPREF_CACHED_MSG_VER + versionCode, res.getString(res.getIdentifier("string/upgrade_force", null, packageName)))));
			dialog.setMessage(message);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, res.getString(res.getIdentifier("string/upgrade_button_upgrade", null, packageName)), listener);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(res.getIdentifier("string/upgrade_button_exit", null, packageName)), listener);
		    Helpers.Log.d(TAG, "Show Popup");
		    dialog.show();
		} else { // Enforce is not set or the version is not known as obsolete
    	    String buildType;
    	    String tmp = Helpers.GetProperty(this, KEY_BUILD_TYPE);
    	    if (tmp != null) {
    		    buildType = tmp;
    	    }
    	    else {
    		    buildType = "google";
    	    }

    		// The upgrade file is per package and build type only, not per version, because one
    		// XML lists every obsolete version.
    		String tmpURL = "https://services.vendor.example/ForcedUpgrade/" + packageName + "-" + buildType + "/upgrade" + (Helpers.TRUE_DEBUG ? "-debug" : "") + ".xml";

        	// WARNING: THIS IS TESTING ONLY
        	// use a override location for the upgrade xml file for testing purposes only. Key is UPGRADE_URL in the .gludebug file and is ignored unless DEBUG
        	if (DEBUG_UPGRADE_URL != null) {
    			tmpURL = DEBUG_UPGRADE_URL;
            }

        	Helpers.Log.d(TAG, "Using URL: " + tmpURL);
        	
        	DownloaderActivity activity = this;
        	
        	AsyncTask<String, Object, Integer> task = new AsyncTask<String, Object, Integer>() {
        		@Override
        		protected void onPreExecute() {
				}
				
				@Override
				protected Integer doInBackground(String... params) {
					ExecutorService executorService = null;
					try {
		    			URL source = new URL(params[0]);
		    			
					    Helpers.Log.d(TAG, "Checking modified time");
						executorService = Executors.newSingleThreadExecutor();
						Future<Long> future = executorService.submit(getLastModifiedTimeTask(source));
						long lastModified = future.get(5000, TimeUnit.MILLISECONDS);

						// A missing Last-Modified header counts as not found, and -1 sends
						// onPostExecute straight to finishOnCreate.
						if ( lastModified == 0 ) {
						    Helpers.Log.d(TAG, "File not found");
						    return new Integer(-1);
						}

					    Helpers.Log.d(TAG, "Server File: " + lastModified + ": " + new Date(lastModified));
		    		    Helpers.Log.d(TAG, "Local File: " + prefs.getLong(SHAREDPREF_LAST_UPGR_CHECK, -1) + ": " + new Date(prefs.getLong(SHAREDPREF_LAST_UPGR_CHECK, -1)));
					    
		    		    // Parses only when the server timestamp differs from the stored one.
		    		    // Otherwise the rules cached from the last parse are reused and 0 is
		    		    // returned.
		    		    if (lastModified != prefs.getLong(SHAREDPREF_LAST_UPGR_CHECK, -1)) {
		    	    		Helpers.Log.d(TAG, "Downloading new upgrade file");

				            SAXParserFactory spf = SAXParserFactory.newInstance();
				            spf.setNamespaceAware(true); // UpgradeXMLHandler reads localName, as Android's default parser gives it
				            SAXParser sp = spf.newSAXParser();
				            XMLReader xr = sp.getXMLReader();
				            
				            // Never resolve external entities from the downloaded document
				            xr.setEntityResolver(new EntityResolver() {
				                @Override
				                public InputSource resolveEntity(String publicId, String systemId) {
				                    return new InputSource(new StringReader(""));
				                }
				            });
				            
				            UpgradeXMLHandler uxmlh = new UpgradeXMLHandler();
				            xr.setContentHandler(uxmlh);

				            /* Parse the xml-data from our URL. */
				            try (InputStream in = source.openStream()) {
				                // The handler appends to the five parallel lists each time an
				                // obsolete element starts.
				                xr.parse(new InputSource(in));
				            }

							// All edits go into one editor and are committed together at the end,
							// so a parse error above leaves both the cache and the timestamp
							// unchanged.
							SharedPreferences.Editor editor = prefs.edit();

		    	    		if (lastModified > 0) {
		    	    			editor.putLong(SHAREDPREF_LAST_UPGR_CHECK, lastModified);
			    	    	}
		    	    		
		    	            // Removes every cached rule from the previous file, so versions no
		    	            // longer listed stop being treated as obsolete.
		    	            for (Map.Entry<String, ?> pairs : prefs.getAll().entrySet()) {
		    	        	    Helpers.Log.d(TAG, pairs.getKey() + "/" + pairs.getValue());
		    	        	    if (pairs.getKey().startsWith(SHAREDPREF_CACHED_VER) || pairs.getKey().startsWith(SHAREDPREF_CACHED_FREQUENCY_VER) || pairs.getKey().startsWith(SHAREDPREF_CACHED_URL_VER) || pairs.getKey().startsWith(SHAREDPREF_CACHED_MSG_VER))
		    	        		    editor.remove(pairs.getKey());
		    	            }

				            // Each element is stored under its versionName, its versionCode, or
				            // both, with the same four values. For example, versionCode="41" with
				            // frequency="always" writes cached-ver-41=true and
				            // cached-nag-41=always.
				            for (int i = 0; i < upgradeFrequency.size(); i++) {
		    	            	Helpers.Log.d(TAG, "Obsolete -" + (upgradeVersionName.get(i) != null ? " VN:" + upgradeVersionName.get(i) : "") + (upgradeVersionCode.get(i) != null ? " VC:" + upgradeVersionCode.get(i) : ""));
		    	            	//VersionName
		    	            	if (upgradeVersionName.get(i) != null) {
		    	            		editor.putBoolean(SHAREDPREF_CACHED_VER + upgradeVersionName.get(i), true);
		    	            		editor.putString(SHAREDPREF_CACHED_FREQUENCY_VER + upgradeVersionName.get(i), upgradeFrequency.get(i));
		    	            		editor.putString(SHAREDPREF_CACHED_URL_VER + upgradeVersionName.get(i), upgradeURL.get(i));
		    	            		editor.putString(SHAREDPREF_CACHED_MSG_VER + upgradeVersionName.get(i), upgradeMessage.get(i));
		    	            	}
		    	            	//VersionCode
		    	            	if (upgradeVersionCode.get(i) != null) {
		    	            		editor.putBoolean(SHAREDPREF_CACHED_VER + upgradeVersionCode.get(i), true);
		    	            		editor.putString(SHAREDPREF_CACHED_FREQUENCY_VER + upgradeVersionCode.get(i), upgradeFrequency.get(i));
		    	            		editor.putString(SHAREDPREF_CACHED_URL_VER + upgradeVersionCode.get(i), upgradeURL.get(i));
		    	            		editor.putString(SHAREDPREF_CACHED_MSG_VER + upgradeVersionCode.get(i), upgradeMessage.get(i));
		    	            	}
				            }
				            editor.commit();
				            
				    	    return new Integer(1);
						}
						else {
					    	Helpers.Log.d(TAG, "Timestamps match, using cached copy");
					    	return new Integer(0);
						}
	    			} catch (Exception e) {
	    				if (Helpers.DEBUG)
	    					e.printStackTrace();
	    		    } finally {
	    		    	if (executorService != null)
	    		    		executorService.shutdownNow();
		    		}
					
	    			// Reached only after an exception.
	    			Helpers.Log.d(TAG, "Could Not Find Match");
	    			
	    		    return new Integer(-1);
				}

				@Override
				protected void onPostExecute(Integer result) {
					// A null result is treated as a failure.
					int _result = -1;
					if (result != null) {
						_result = result.intValue();
					}
					// On -1 (any failure), or when the version has no cached obsolete flag,
					// start-up continues without a dialog, so on failure the cached rules are
					// never consulted.
					if (_result == -1 || !prefs.getBoolean(SHAREDPREF_CACHED_VER + versionName, prefs.getBoolean(SHAREDPREF_CACHED_VER + versionCode, false))) { // check failed or version is not obsolete
						Helpers.Log.d(TAG, "Check Failed or Version Is Not Obsolete");
			 		    finishOnCreate();
			 		}
					else if (_result == 0 && prefs.getBoolean(SHAREDPREF_CACHED_VER + versionName, prefs.getBoolean(SHAREDPREF_CACHED_VER + versionCode, false)) && prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName, (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))).equals("once") && prefs.getBoolean(SHAREDPREF_ONCE_SHOWN_VC + versionCode, false)) {
			 		    Helpers.Log.d(TAG, "Already Displayed Nag For This Version");
					    finishOnCreate();
					}
					else {
						Helpers.Log.d(TAG, "Version Is Obsolete - Display Popup");
						
						boolean onWiFi = false;
				        // For "wififorce" the Wi-Fi state decides the behaviour: connected acts
				        // like "force", and otherwise like "always".
				        if (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName, (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))).equals("wififorce")) {
			 			    ConnectivityManager connManager = (ConnectivityManager) DownloaderActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
						    NetworkInfo niWIFI = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				    	    onWiFi = niWIFI != null && niWIFI.isConnected();	
				        }
			            // Marks the once-nag as shown before the dialog appears, so it counts even
			            // if the user leaves without choosing.
			            if (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName, (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))).equals("once")) {	
					    	SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean(SHAREDPREF_ONCE_SHOWN_VC + versionCode, true);
							editor.commit();
			            }
			            final boolean finalOnWiFi = onWiFi;
					    // Upgrade opens the cached URL and finishes. The other button, like
					    // cancelling below, finishes for force, enforce, or wififorce on Wi-Fi,
					    // and otherwise dismisses the dialog and continues with finishOnCreate.
					    OnClickListener listener = new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {			    	
							    	Helpers.Log.d(TAG, "Launching URL: " + prefs.getString(SHAREDPREF_CACHED_URL_VER + versionName, prefs.getString(SHAREDPREF_CACHED_URL_VER + versionCode, "http://m.vendor.example")));
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.getString(SHAREDPREF_CACHED_URL_VER + versionName, prefs.getString(SHAREDPREF_CACHED_URL_VER + versionCode, "http://m.vendor.example"))));
									startActivity(intent);
								    Helpers.Log.d(TAG, "Killing Game");
						            finish();
								}
							    else if (which == DialogInterface.BUTTON_NEGATIVE) {
							    	if (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName, (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))).equals("force") || prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName, (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))).equals("enforce") || (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName, (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))).equals("wififorce") && finalOnWiFi)) {
									    Helpers.Log.d(TAG, "Killing Game");
							            finish();
								    }
							    	else {
							 		    dialog.dismiss();
										Helpers.Log.d(TAG, "Launch Game");
								 		finishOnCreate();
							    	}

				 		    }
							}
						};
				 		OnCancelListener oclistener = new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
						    	if (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName, (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))).equals("force") || prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName, (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))).equals("enforce") || (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName, (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))).equals("wififorce") && finalOnWiFi)) {
								    Helpers.Log.d(TAG, "Killing Game");
						            finish();
							    }
						    	else {
						 		    dialog.dismiss();
									Helpers.Log.d(TAG, "Launch Game");
							 		finishOnCreate();
						    	}
							}
						};
						
						AlertDialog.Builder adb = new AlertDialog.Builder(activity);
						AlertDialog dialog = adb.create();
						dialog.setOnCancelListener(oclistener);
						dialog.setTitle(res.getString(res.getIdentifier("string/upgrade_title", null, packageName)));
				 		// The default text and second button follow the rule. "once" and "always"
				 		// (or wififorce off Wi-Fi) offer Launch, while the forcing rules offer
				 		// Exit.
				 		if (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName, (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))).equals("once")) {
							dialog.setMessage(res.getString(res.getIdentifier("string/upgrade_once", null, packageName)));
							dialog.setButton(DialogInterface.BUTTON_POSITIVE, res.getString(res.getIdentifier("string/upgrade_button_upgrade", null, packageName)), listener);
							dialog.setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(res.getIdentifier("string/upgrade_button_launch", null, packageName)), listener);
				 		        	}
				 		        else if (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName, (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))).equals("always") || (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName, (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))).equals("wififorce") && !finalOnWiFi)) {
							dialog.setMessage(res.getString(res.getIdentifier("string/upgrade_always", null, packageName)));
							dialog.setButton(DialogInterface.BUTTON_POSITIVE, res.getString(res.getIdentifier("string/upgrade_button_upgrade", null, packageName)), listener);
							dialog.setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(res.getIdentifier("string/upgrade_button_launch", null, packageName)), listener);
				 		        	}
					 		else if (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName, (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))).equals("force") || prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName, (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))).equals("enforce") || (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionName, (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + versionCode, ""))).equals("wififorce") && finalOnWiFi)) {
					 			dialog.setMessage(res.getString(res.getIdentifier("string/upgrade_force", null, packageName)));
					 			dialog.setButton(DialogInterface.BUTTON_POSITIVE, res.getString(res.getIdentifier("string/upgrade_button_upgrade", null, packageName)), listener);
					 			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(res.getIdentifier("string/upgrade_button_exit", null, packageName)), listener);
				 		        	}
					    // A non-empty cached message replaces whichever default message was set
					    // above.
					    if (!prefs.getString(SHAREDPREF_CACHED_MSG_VER + versionName, (prefs.getString(SHAREDPREF_CACHED_MSG_VER + versionCode, ""))).equals("")) {	    
					    	dialog.setMessage(prefs.getString(SHAREDPREF_CACHED_MSG_VER + versionName, (prefs.getString(SHAREDPREF_CACHED_MSG_VER + versionCode, ""))));
			            }
					    Helpers.Log.d(TAG, "Show Popup");
						dialog.show();
						
					}
				}
	    	};
	    	task.execute(new String[] {tmpURL});
		}
	}
	
	private void unpackAssetBundles() {
		// Calls startUnity directly when unpacking is off, the source file is missing, or the
		// cache folder can't be made. Otherwise StartUnityListener calls it once unpackTask
		// reports that it has finished or failed.
		String unpackRes = Helpers.GetProperty(this, KEY_UNPACK_ASSET_BUNDLES);
		// Boolean.parseBoolean treats a missing property as false.
		boolean unpack = Boolean.parseBoolean(unpackRes);
		
        if (unpack == false) {
            Helpers.Log.d(TAG, "Asset bundle unpacking is disabled");
	        startUnity();
        }
        else {
        	// Bundles are read from the installed APK unless OBB is enabled. In that case the main
        	// expansion file under external storage Android/obb/<package> is used.
        	String codePath = getPackageCodePath();
        	String temp = Helpers.GetProperty(this, KEY_OBB_ENABLED);
        	boolean obbEnabled = temp != null ? Boolean.parseBoolean(temp) : false;
        	
    		if (obbEnabled) {
    			String obbdir = new File(Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + getPackageName()).getAbsolutePath();
    	        codePath = obbdir + "/" + xAPKS[0].mFileName; // the main file that finishOnCreate named and validation checked
    		}
    		
    		File path = new File(codePath);
    		
    		if (!path.exists()) {
                Helpers.Log.w(TAG, String.format("File %s is not found - skip unpacking", path));
                
    	        startUnity();
    		}
    		else {
	            File cachePath = UnityUnpacker.cachePath(this);
	            // mkdirs returns false when the folder already exists, so success is checked with
	            // isDirectory instead.
	            cachePath.mkdirs();
	            
	            if (!cachePath.isDirectory()) {
	                Helpers.Log.w(TAG, String.format("Failed to create cache directory: %s", cachePath.getAbsolutePath()));
	                
			        startUnity();
	            } else {
	                // Reusing the static task keeps any run started by an earlier instance. Its
	                // old listeners belong to that earlier activity and are dropped first.
	                if (unpackTask != null) {
	                	unpackTask.resetListeners();
	                } else {
	                	unpackTask = new UnpackAssetBundlesTask(this);
	                }
	                
            		PackageInfo pi;
	                try {
	                    pi = getPackageManager().getPackageInfo(getPackageName(), 0);
	                } catch (PackageManager.NameNotFoundException e) {
	                    Helpers.Log.e(TAG, e.toString());
	                    
	                    return;
	                }
	                
                	// Listeners are attached before the task is configured and run() is called.
                	startUnpackingListeners();
	                unpackTask.setVersion(pi.versionName, Helpers.GetProperty(this, KEY_BUILD_TAG));
	                unpackTask.setFilePath(path);
	                unpackTask.setCachePath(cachePath);
	                unpackTask.run();
	            }
    		}
        }
	}

    private void startUnpackingListeners() {
    	// Adds three listeners (on-screen progress, the launcher step, and a status-bar
    	// notification). Each is also tracked in unpackingListeners so that activity pause and
    	// resume reach it.
    	UnpackingListenerBase listener = new UnpackingUIListener();
    	unpackTask.addListener(listener);
    	unpackingListeners.add(listener);
    	
    	listener = new StartUnityListener();
    	unpackTask.addListener(listener);
    	unpackingListeners.add(listener);
    	
        // Returns 0 when no drawable named app_icon exists.
        int iconID = getResources().getIdentifier("app_icon", "drawable", getPackageName());

        // The notification ID is the hash of the listener class name, so every run posts to the
        // same notification slot.
        listener = new UnpackingNotificationListener(UnpackingNotificationListener.class.getName().hashCode(), iconID);
    	unpackTask.addListener(listener);
    	unpackingListeners.add(listener);

        // If onResume has already run, the new listeners would otherwise never receive a resume
        // and would stay not running.
        if (!paused)
            for (UnpackingListenerBase l : unpackingListeners)
            	l.onResume();

    }
	
	private void startUnity() {
        // Starts the next activity and finishes this one, so back navigation does not return here.
        Intent i = new Intent(getApplicationContext(), UnityLauncherActivity.class);
        startActivity(i);
        Helpers.Log.d(TAG, "Start Unity");
        finish();
	}
	
    /**
     * Full-window spinner overlay. start and stop post their view changes to the UI thread, so
     * both can be called off it.
     */
    private class IndeterminateProgress {
        private ProgressBar pb = new ProgressBar(DownloaderActivity.this);

    	public IndeterminateProgress() {
    		super();
    		
    		pb.setIndeterminate(true);
    	}
    	
    	public void start() {
    		final LinearLayout ll = new LinearLayout(DownloaderActivity.this);
    		ll.setGravity(Gravity.CENTER);
    		ll.addView(pb);
    		
        	runOnUiThread(new Runnable() {
				@Override
				public void run() {
			        // Adds the centred layout on top of the existing content instead of replacing
			        // it.
			        getWindow().addContentView(ll, getWindow().getAttributes());
				}
        	});
    	}
    	
    	public void stop() {
        	runOnUiThread(new Runnable() {
				@Override
				public void run() {
			        ViewGroup vg = (ViewGroup) pb.getParent();
			        if (vg != null)
			        	vg.removeView(pb);
			        // Nulling pb makes each instance single-use; finishOnCreate discards it
			        // afterwards.
			        pb = null;
				}
        	});
    	}
    }
    
    /**
     * Shared state for unpacking listeners: finished is set once the task reports success or an
     * error, and running follows the activity's pause state. A finished listener removes itself
     * from unpackTask.
     */
    private abstract class UnpackingListenerBase implements UnpackAssetBundlesTask.Listener {
    	private boolean finished;
    	private boolean running;
    	
		@Override
		public void onStarted(Object sender, boolean needsUnpacking) {
			// Do nothing
		}
		
		@Override
		public void onFinished(Object sender) {
	        finished = true;
	        unpackTask.removeListener(this);
		}

		@Override
		public void onError(Object sender, int code, String message) {
	        finished = true;
	        unpackTask.removeListener(this);
		}
		
		@Override
		public void onUpdateProgress(Object sender, URI uri, long currentSize, long totalSize) {
			// Do nothing
		}

		public void onPause() {
	        running = false;
		}

		public void onResume() {
	        running = true;
		}

		public boolean running() {
			return running;
		}

		public boolean finished() {
			return finished;
		}
    }

    private class UnpackingUIListener extends UnpackingListenerBase {
    	/**
    	 * Flag bits for updateUI. -1 has every bit set, so FLAG_UPDATE_ALL refreshes both progress
    	 * and status.
    	 */
    	private static final int FLAG_UPDATE_ALL = -1;
    	private static final int FLAG_UPDATE_PROGRESS = 1;
    	private static final int FLAG_UPDATE_STATUS = 2;
    	
    	/**
    	 * Progress is scaled to a million steps, which gives finer bar resolution than whole
    	 * percent.
    	 */
    	private static final int MAX_PROGRESS = 1000000;
    	
    	private final Logger log = Logger.getLogger(getClass().getName());
        private int progress;
        private int statusTextID;
        private boolean needsUnpacking;
        private boolean uiInitialized;
        
        
        public UnpackingUIListener() {
			super();
			// getStringID returns 0 when the name is not found, and updateUI then blanks the
			// status text.
			statusTextID = getStringID("state_unpacking_resources");
		}

		@Override
		public void onFinished(Object sender) {
			log.finest("onFinished");
			super.onFinished(sender);
			onFinished();
		}

		@Override
		public void onError(Object sender, int code, String message) {
			log.finest(String.format("onError(sender, %d, %s)", code, message));
			super.onError(sender, code, message);
			onFinished();
		}

		@Override
		public void onUpdateProgress(Object sender, URI uri, long currentSize, long totalSize) {
			String m = String.format("onUpdateProgress(sender, %s, %s, %s)", uri, currentSize, totalSize);
			log.finest(m);
			
			// The first progress event switches the screen over to unpacking. If no progress ever
			// arrives, this listener never touches the UI.
			needsUnpacking = true;
			updateUI(FLAG_UPDATE_STATUS);
			if (totalSize > 0) {
				// Computed in long arithmetic because currentSize is a long. For example, 250 of
				// 1000 gives 250,000, shown as 25%.
				progress = (int) (MAX_PROGRESS * currentSize / totalSize);
				updateUI(FLAG_UPDATE_PROGRESS);
			}
		}
		
		@Override
		public void onResume() {
			log.finest("onResume");
			super.onResume();
			updateUI(FLAG_UPDATE_ALL);
		}
		
		private void onFinished() {
			// The completed text is shown only if unpacking actually reported progress.
			if (needsUnpacking) {
				statusTextID = getStringID("state_unpacking_resources_completed");
				updateUI(FLAG_UPDATE_STATUS);
			}
		}
		
		private void initUI() {
			// Runs once. It inflates the download layout if this activity never showed it, hides
			// the pause button, and blanks the download fields before unpacking values appear.
			if (!uiInitialized) {
				log.finest("init UI");
				if (mPB == null) {
					log.finest("inflate UI");
					inflateDownloadUI();
				}
				
				mPB.setMax(MAX_PROGRESS);
				mPauseButton.setVisibility(View.GONE);
				
				mStatusText.setText("");
				mProgressPercent.setText("");
				mProgressFraction.setText("");
				mAverageSpeed.setText("");
				mTimeRemaining.setText("");
				
				TextView info = (TextView) findViewById(getResources().getIdentifier("id/unpacking_asset_bundles_info_text", null, getPackageName()));
			    if (info != null) {
			        info.setText(getStringID("text_unpacking_resources_info"));
			    }

			    uiInitialized = true;
			}
		}
		
		private void updateUI(int flags) {
			// Updates are dropped while paused. onResume then calls this with FLAG_UPDATE_ALL so
			// the screen catches up with the stored progress and status.
			if (running() && needsUnpacking) {
				log.finest(String.format("updateUI(%d)", flags));
				
				initUI();
				
				if ((flags & FLAG_UPDATE_PROGRESS) != 0) {
					mPB.setProgress(progress);
					// progress * 100 stays within int range: at most 1,000,000 * 100 =
					// 100,000,000.
					mProgressPercent.setText(String.format("%d%%", progress * 100 / MAX_PROGRESS));
				}
				if ((flags & FLAG_UPDATE_STATUS) != 0) {
					if (statusTextID != 0)
						mStatusText.setText(statusTextID);
					else
						mStatusText.setText("");
				}
			}
		}
    }

    
    private class UnpackingNotificationListener extends UnpackingListenerBase {
    	/**
    	 * Shows unpacking progress in an ongoing notification that reopens this activity, then
    	 * turns it into a dismissable completed notice.
    	 */
    	private final NotificationManager notificationManager;
    	private final NotificationCompat.Builder notificationBuilder;
    	private final int notificationID;
        private boolean needsUnpacking;
        
        public UnpackingNotificationListener(int notificationID, int iconID) {
			super();
			
			int unpackingResourcesID = getStringID("state_unpacking_resources");
			String unpackingResources = getResources().getString(unpackingResourcesID);
			
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationBuilder = new NotificationCompat.Builder(DownloaderActivity.this)
			         .setSmallIcon(iconID)
			         .setContentTitle(unpackingResources)
			         .setOngoing(true)
			         .setTicker(unpackingResources);
			
			Intent i = new Intent(DownloaderActivity.this, DownloaderActivity.class);
			// SINGLE_TOP reuses this activity when it is already on top instead of stacking a new
			// one.
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			PendingIntent pi = PendingIntent.getActivity(DownloaderActivity.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder.setContentIntent(pi);			

			this.notificationID = notificationID;
		}

		@Override
		public void onStarted(Object sender, boolean needsUnpacking) {
			// The task reports whether unpacking is needed, and the notification is posted only in
			// that case.
			this.needsUnpacking = needsUnpacking;
			if (needsUnpacking) {
				updateNotification();
			}
		}


		@Override
		public void onFinished(Object sender) {
			super.onFinished(sender);
			onFinished();
		}

		@Override
		public void onError(Object sender, int code, String message) {
			super.onError(sender, code, message);
			onFinished();
		}

		@Override
		public void onUpdateProgress(Object sender, URI uri, long currentSize, long totalSize) {
			needsUnpacking = true;

			// Sizes are cast to int for the notification bar. The percent is computed in long
			// arithmetic before the cast, e.g. 30 of 120 gives 25%.
			notificationBuilder.setProgress((int)totalSize, (int)currentSize, false);

			int percent = (int)(100 * currentSize / totalSize);
			String percentText = String.format(Locale.ENGLISH, "%d%%", percent);
			notificationBuilder.setContentInfo(percentText);
			
			updateNotification();
		}
		
		@Override
		public void onResume() {
			super.onResume();
			
			// When the user comes back after unpacking has finished, the completed notification is
			// removed.
			if (finished())
				notificationManager.cancel(notificationID);
		}


		private void updateNotification() {
			notificationManager.notify(notificationID, notificationBuilder.build());
		}
		
		private void onFinished() {
			if (needsUnpacking) {
				// Clearing ongoing makes the notice swipeable, and setProgress(0, 0, false)
				// removes the bar.
				notificationBuilder.setOngoing(false);
				
				String completed = getResources().getString(getStringID("state_unpacking_resources_completed"));
				
				notificationBuilder.setContentInfo("");
				notificationBuilder.setTicker(completed);
				notificationBuilder.setContentText(completed);
				notificationBuilder.setProgress(0, 0, false);
				
				updateNotification();
			}
		}
    }
    

    private class StartUnityListener extends UnpackingListenerBase {
		/**
		 * Starts the launcher when unpacking ends or fails. If the activity is paused at that
		 * moment, the start waits for the next onResume, and startedUnity stops it from happening
		 * twice.
		 */
		private boolean startedUnity;

		@Override
		public void onFinished(Object sender) {
			super.onFinished(sender);
			onFinished();
		}

		@Override
		public void onError(Object sender, int code, String message) {
			super.onError(sender, code, message);
			onFinished();
		}

		private void onFinished() {
			if (running()) {
				startUnity();
				startedUnity = true;
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			if (finished() && !startedUnity)
				startUnity();
		}
    }

    private int getStringID(String name) {
        Resources res = getResources();
        String packageName = getPackageName();
        
    	String fullName = String.format("string/%s", name);
    	// Resolves a string resource by name in this package; the result is 0 when no such string
    	// exists.
    	int id = res.getIdentifier(fullName, null, packageName);
    	
    	return id;
    }
    
	/**
	 * Expected main expansion file: its name and the exact size checked by Helpers.doesFileExist.
	 */
	private static class XAPKFile {
        public final boolean mIsMain;
        public final String mFileName;
        public final long mFileSize;

        XAPKFile(boolean isMain, String fileName, long fileSize) {
            mIsMain = isMain;
            mFileName = fileName;
            mFileSize = fileSize;
        }
    }
	
    /**
     * The parser is namespace-aware so that localName is filled in; qName is not used.
     */
    public class UpgradeXMLHandler extends DefaultHandler{	
    	 /*
    	  * Collects the attributes of every "obsolete" element.
    	  */
    	 @Override
    	 public void startElement(String uri, String localName, String qName,
    	   Attributes attributes) throws SAXException {

    	  // Each obsolete element adds one entry to all five lists, null where an attribute is
    	  // missing, which keeps them aligned by index. The frequency falls back to the nag
    	  // attribute.
    	  if (localName.equals("obsolete")) {
    		upgradeVersionCode.add(attributes.getValue("versionCode"));
    		upgradeVersionName.add(attributes.getValue("versionName"));
    		upgradeURL.add(attributes.getValue("upgradeURL"));
    		String frequency = attributes.getValue("frequency");
    		if (frequency == null) {
    			frequency = attributes.getValue("nag");
    		}
    		upgradeFrequency.add(frequency);
    		upgradeMessage.add(attributes.getValue("message"));
    	   }
        }
    }
    
    private Callable<Long> getLastModifiedTimeTask(final URL url) {
 	   // Builds a HEAD request that returns the Last-Modified time in milliseconds, or 0 when the
 	   // header is missing. Its 2 second connect and read timeouts sit inside the callers' 5
 	   // second limit on future.get.
 	   Callable<Long> request = new Callable<Long>() {
 		  public Long call() throws IOException {
 		      HttpURLConnection huc = (HttpURLConnection) url.openConnection();
 		      huc.setRequestMethod("HEAD");
 		      huc.setConnectTimeout(2000);
 		      huc.setReadTimeout(2000);
 		      huc.connect();
		      
 		      long lastModified = huc.getLastModified();
 		      
 		      huc.disconnect();
 		    
 		      return lastModified;
 		    }
 		};

		return request;
 	}


}
