/*
 * Builds tracking requests as HTTP GET query strings and sends each one on a shared cached thread
 * pool, so callers only receive a Future. trackNanigansEvent gathers caller parameters, device
 * identifiers and a per-install random hash. For install and visit events it also looks up an
 * attribution id. It then encodes everything into a URL, opens it, logs the response and resolves
 * the Future to the request URL or null. The app id is static, so the most recent constructor call
 * sets it for every instance.
 */
package com.nordanix.plugins.astats.nanigans;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.nordanix.plugins.astats.AStatsPlatformEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NanigansTrackEvent
{
    //! Used to hold an individual parameter that will be passed into the event directly.
    public class NanigansEventParameter
    {
        final private String name;
        final private String[] value;

        /**
         * Holds one name and its values; a single value is later sent as name=value and several as
         * indexed name[i]=value pairs, while entries with a null name or value array are skipped.
         */
        public NanigansEventParameter(String nameIn, String... valueIn)
        {
            name = nameIn;
            value = valueIn;
        }
    }

    /**
     * Sent as the avers parameter, which Double.toString formats as 1.0.
     */
    private static final double CLIENT_VERSION = 1.0;

    private AStatsPlatformEnvironment mPlatformEnvironment;

    /**
     * Static, so each constructor call overwrites it and requests from every instance send the
     * latest value.
     */
    private static String FB_APP_ID = "";
    /**
     * Reuses idle threads and creates new ones as needed, so a slow request does not hold up later
     * ones.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    public NanigansTrackEvent(AStatsPlatformEnvironment platformEnvironment, String fb_appId)
    {
        mPlatformEnvironment = platformEnvironment;
        FB_APP_ID = fb_appId;
    }



    public Future<String> trackNanigansEvent( final String uid,
            final String type, final String name, final String revenue)
    {
        // A null revenue passes one null element as the varargs array, which the request loop
        // skips; otherwise the string is sent as the value parameter.
        return trackNanigansEvent(uid, type, name, revenue == null ? null : new NanigansEventParameter("value",revenue));
    }

    /**
     * Track Nanigans event. Tracks user in Nanigans database.
     *
     * @param   uid   Nanigans user id
     * @param   type   type of the event
     * @param   name   name you give to the event.
     * @param   varargs list of individual parameters need to supply for this particular event.
     *
     * @return  a {@link Future} to obtain the result of the track call. The Future result is simply the
     * URL used in the request, or null on failure; the response is written to the logs.
     */
    public Future<String> trackNanigansEvent( final String uid,
            final String type, final String name, final NanigansEventParameter... eventParameter)
    {
        class RequestCallable implements Callable<String>
        {
            private final Context context;

            /**
             * The context is obtained on the calling thread when the request is submitted, not on
             * the pool thread.
             */
            RequestCallable(final Context context)
            {
                this.context = context;
            }

            public String call() throws Exception
            {
                String result = null;

                /**
                 * Android ID
                 */
                String aId = null;
                try
                {
                    aId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                catch (final Exception e)
                {
                    e.printStackTrace();
                }

                /**
                 * device ID
                 */
                String dId = null;
                try
                {
                    // The device id is read only when READ_PHONE_STATE is granted; any failure
                    // leaves it null, and nan_did is then omitted.
                    if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                    {
                        dId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                    }
                }
                catch (final Exception e)
                {
                }

                /**
                 * timezone offset
                 */
                String tZ = null;
                try
                {
                    // Short display name of the default time zone in its standard, non-daylight
                    // form, sent as nan_tz.
                    tZ = java.util.Calendar.getInstance().getTimeZone().getDisplayName(false, java.util.TimeZone.SHORT);
                }
                catch (final Exception e)
                {
                }

                /**
                 * user hash
                 */
                SharedPreferences prefs = context.getSharedPreferences("nanTrackingPrefs", Context.MODE_PRIVATE);
                String userHash = prefs.getString("nan_hash", null);

                // The first request on an install creates a 32-character hex hash from a random
                // UUID with its dashes removed and stores it, so later requests reuse the same
                // nan_hash.
                if (userHash == null)
                {
                    userHash = UUID.randomUUID().toString().replaceAll("-", "");

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("nan_hash", userHash);
                    editor.commit();
                }

                // Validation runs after the hash is stored, so a rejected call still creates the
                // hash; the Future then resolves to null and no request is sent.
                if (type == null || type.trim().length() == 0)
                {
                    System.out.println("TRACK EVENT ERROR: type required");
                    return null;
                }

                if (name == null || name.trim().length() == 0)
                {
                    System.out.println("TRACK EVENT ERROR: name required");
                    return null;
                }

                // The Facebook attribution id is only looked up for install and visit events.
                String fbAttributionId = null;
                // Other event types never query the attribution provider; a missing cursor, an
                // empty result or an exception just leaves fb_attr_id out.
                if( type.equalsIgnoreCase("install") || type.equalsIgnoreCase("visit") )
                {
                    try
                    {
                        Cursor c = getApplicationContext().getContentResolver().query(Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider"), new String[] {"aid"}, null, null, null);
                        if (c != null && c.moveToFirst())
                        {
                            fbAttributionId = c.getString(c.getColumnIndex("aid"));
                            if (fbAttributionId == null || fbAttributionId.trim().length() == 0)
                            {
                                System.out.println("TRACK EVENT : attribution is null/empty?!");
                            }
                        }
                        else
                        {
                            System.out.println("TRACK EVENT ERROR: attribution id could not be found?!");
                        }
                        // Closed whether or not a row was found.
                        if (c != null)
                        {
                            c.close();
                        }
                    }
                    catch (Exception e)
                    {
                        System.out.println("Error getting FB attribution id!");
                        e.printStackTrace();
                    }
                }

                // This is only an initial capacity; the list grows past the six extra slots as the
                // fixed fields are added.
                List<NanigansEventParameter> parameters = new ArrayList<NanigansEventParameter>(
                        (eventParameter == null ? 0 : eventParameter.length) +
                         6);

                // Add the variable input parameters supplied by the calling function
                boolean uniqueIsProvided = false;

                if (eventParameter != null)
                {
                    for (NanigansEventParameter currParam : eventParameter)
                    {
                        if (currParam != null)
                        {
                            if (currParam.name==null || currParam.value==null)
                            {
                                continue;
                            }

                            parameters.add(currParam);
                            // Once a parameter named unique is seen, the flag stays true and the
                            // equals check is skipped for later entries.
                            if (uniqueIsProvided == false)
                                uniqueIsProvided = currParam.name.equals("unique");
                        }
                    }
                }


                // A random 32-character hex unique value is added when the caller gave none, so
                // every request carries one.
                if (uniqueIsProvided == false) // send a random unique value
                {
                    parameters.add( new NanigansEventParameter("unique", UUID.randomUUID().toString().replaceAll("-", "")));
                }

                // Add the standard device fields
                if (aId != null)
                {
                    parameters.add(new NanigansEventParameter("nan_aid", aId));
                }
                if (dId != null)
                {
                    parameters.add(new NanigansEventParameter("nan_did", dId));
                }
                if (tZ != null)
                {
                    parameters.add(new NanigansEventParameter("nan_tz", tZ));
                }
                // Parameters are appended in a fixed order that becomes the query string order:
                // caller parameters, unique, device fields, type, app id, attribution id, user_id,
                // name, nan_hash, avers.
                parameters.add(new NanigansEventParameter("nan_os", Integer.toString(Build.VERSION.SDK_INT)));
                parameters.add(new NanigansEventParameter("nan_dt", "and"));

                // Required
                parameters.add(new NanigansEventParameter("type", type));
                parameters.add(new NanigansEventParameter("fb_app_id", NanigansTrackEvent.FB_APP_ID));
                if( fbAttributionId != null )
                {
                    parameters.add(new NanigansEventParameter("fb_attr_id", fbAttributionId));
                }

                if (uid != null)
                {
                    parameters.add(new NanigansEventParameter("user_id", uid));
                }
                parameters.add(new NanigansEventParameter("name", name));

                parameters.add(new NanigansEventParameter("nan_hash", userHash));
                parameters.add(new NanigansEventParameter("avers", Double.toString(CLIENT_VERSION)));

                InputStream is = null;
                ByteArrayOutputStream baos = null;
                try
                {
                    // Build the URL
                    StringBuilder sb = null;

                    for (NanigansEventParameter param : parameters)
                    {
                        if( param == null )
                        {
                            continue;
                        }
                        else if( param.name == null || param.value == null )
                        {
                            // Skip incomplete parameters instead of failing the whole call.
                            continue;
                        }

                        // The builder is created on the first usable parameter so that & goes only
                        // between parameters; nan_os and the later fixed fields are always
                        // present, so sb is never null when the URL is built.
                        if (sb == null)
                        {
                            sb = new StringBuilder("https://api.nanigans.com/mobile.php?");
                        }
                        else
                        {
                            sb.append("&");
                        }

                        // For example, value with {"9.99"} gives value=9.99, while items with {"a
                        // b","c"} gives items[0]=a+b&items[1]=c, since URLEncoder encodes a space
                        // as +.
                        if( param.value.length == 1 )
                        {
                            sb.append(param.name).append("=").append(URLEncoder.encode( param.value[0], "UTF-8"));
                        }
                        else // multiple values are sent as name[index]=value
                        {
                            for( int vIndex = 0; vIndex < param.value.length; vIndex++ )
                            {
                                if(vIndex != 0)
                                    sb.append("&");

                                sb.append(param.name).append("[").append(vIndex).append("]=").append(URLEncoder.encode(param.value[vIndex], "UTF-8"));
                            }
                        }
                    }

                    URL url = new URL(sb.toString());
                    is = url.openStream();

                    // Write response out into a string, for logging.
                    baos = new ByteArrayOutputStream();
                    // The response is drained in 1024-byte chunks only so it can be logged as
                    // UTF-8 text; its content does not affect the result.
                    byte[] byteChunk = new byte[1024];
                    int n;
                    while ((n = is.read(byteChunk)) != -1) baos.write(byteChunk, 0, n);

                    System.out.println("TRACK EVENT REQUEST " + sb.toString() + ",RESPONSE: " + baos.toString("UTF-8"));
                    // The Future resolves to the request URL only after the full response was
                    // read; any exception before this leaves result null.
                    result = sb.toString();
                }
                catch (final Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // Each stream is closed in its own try, so a failure closing one does not stop
                    // the other from being closed.
                    try
                    {
                        if (is != null) is.close();
                    }
                    catch (final Exception e)
                    {
                    }
                    try
                    {
                        if (baos != null) baos.close();
                    }
                    catch (final Exception e)
                    {
                    }
                }

                return result;
            }
        }

        // submit returns at once, and all the work in call runs on a pool thread.
        return executorService.submit(new RequestCallable(getApplicationContext()));
    }

    private Context getApplicationContext()
    {
        // Resolves through the environment's current activity on every call, including from the
        // pool thread during the attribution lookup.
        return mPlatformEnvironment.getCurrentActivity().getApplicationContext();
    }

}
