/*
 * Reads one named setting from an AES/CBC-encrypted Java properties file and returns its value or
 * null. On each call, openPropertiesFile picks the source: the file at the configured path if it
 * exists, otherwise the app's raw resource named properties. getProperty then decrypts that
 * stream, parses it in full and closes both streams in its finally block. A missing source gives
 * null quietly, while I/O and crypto errors are logged and also give null.
 */
package com.nordanix.plugins.ainapppurchase.common;

import android.content.Context;
import android.content.res.Resources;

import com.nordanix.plugins.ainapppurchase.PropertiesReader;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class PropertiesHelper implements PropertiesReader
{
    private final Context context;
    private final File dynamicPropertiesPath;
    private final XLogger log = XLoggerFactory.getXLogger( getClass() );

    /**
     * dynamicPropertiesPath may be null, and then only the bundled raw resource is read.
     */
    public PropertiesHelper( Context context, File dynamicPropertiesPath )
    {
        this.context = context;
        this.dynamicPropertiesPath = dynamicPropertiesPath;
    }

    @Override
    public String getProperty( String key )
    {
        // Nothing is cached, so every lookup rebuilds the cipher and decrypts and parses the whole
        // file again.
        Properties p = new Properties();
        // AES key for the encrypted properties file
        final byte[] keydata = new byte[]
        {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        // Must match the IV used when the file was encrypted, since in CBC mode a different IV
        // corrupts the first 16-byte block.
        final byte[] iv = new byte[]
        {
                -5, 49, 4, -65, -56, -37, 77, -37, -69, -50, 44, 56, -25, -128, -42, 126
        };
        InputStream rawin = null;
        InputStream in = null;
        try
        {
            rawin = openPropertiesFile();
            final Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
            final Key key_desc = new SecretKeySpec( keydata, "AES" );
            cipher.init( Cipher.DECRYPT_MODE, key_desc, new IvParameterSpec( iv ) );
            in = new CipherInputStream( rawin, cipher );
            p.load( in );
            return p.getProperty( key );
        }
        catch ( Resources.NotFoundException e )
        {
            // A missing source is an expected case, so it returns null without logging.
            return null;
        }
        catch ( FileNotFoundException e )
        {
            return null;
        }
        catch ( IOException e )
        {
            log.warn( "Failed to load properties", e );
        }
        catch ( GeneralSecurityException e )
        {
            log.warn( "Failed to load properties", e );
        }
        finally
        {
            // The inner stream is closed first. rawin is closed on its own because if cipher setup
            // throws, in is still null and only rawin is open.
            close( in );
            close( rawin );
        }
        return null;
    }

    private InputStream openPropertiesFile() throws IOException
    {
        if ( this.dynamicPropertiesPath != null && dynamicPropertiesPath.exists() )
        {
            return new FileInputStream( dynamicPropertiesPath );
        }
        else
        {
            final Resources resources = context.getResources();
            // getIdentifier returns 0 when no raw resource named properties exists, and
            // openRawResource then throws Resources.NotFoundException, which getProperty turns
            // into null.
            final int resId = resources.getIdentifier( "raw/properties", null, context.getPackageName() );
            return resources.openRawResource( resId );
        }
    }

    /**
     * Logs and swallows close errors so that cleanup in a finally block cannot replace the value
     * getProperty returns.
     */
    private void close( Closeable c )
    {
        if ( c != null )
        {
            try
            {
                c.close();
            }
            catch ( IOException e )
            {
                log.warn( "Failed to close", e );
            }
        }
    }
}
