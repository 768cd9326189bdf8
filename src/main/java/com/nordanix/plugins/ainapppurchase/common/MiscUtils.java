/*
 * Marks each SKU as managed or not by matching it, ignoring case, against a pipe-separated list
 * stored in the properties under IAP_MANAGED_ITEMS. It then uses those flags to replace the
 * generic in-app purchase type with a managed or unmanaged one. Each returned list lines up by
 * index with the SKU list.
 */
package com.nordanix.plugins.ainapppurchase.common;

import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.PropertiesReader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MiscUtils
{
    public static final String IAP_MANAGED_ITEMS_KEY = "IAP_MANAGED_ITEMS";

    public static List<Boolean> mapManagedSKUs( PropertiesReader properties, List<String> skus )
    {
        final String managedItemsList = properties.getProperty( IAP_MANAGED_ITEMS_KEY );
        // With no property set, every SKU is reported unmanaged, one false per SKU.
        if ( managedItemsList == null )
        {
            final List<Boolean> list = new ArrayList<Boolean>( skus.size() );
            for ( int i = 0, e = skus.size(); i < e; i++ )
            {
                list.add( false );
            }
            return list;
        }
        else
        {
            return mapManagedSKUs( managedItemsList, skus );
        }
    }

    public static List<Boolean> mapManagedSKUs( String managedItemsList, List<String> skus )
    {
        // split takes a regex, so the pipe is escaped; "Gold|gems" gives {"gold","gems"}, and SKU
        // "GEMS" then maps to true.
        final String[] split = managedItemsList.split( "\\|" );
        final Set<String> set = new HashSet<String>( split.length );
        for ( String s : split )
        {
            // Locale.ENGLISH keeps lowercasing the same whatever the device locale is.
            set.add( s.toLowerCase( Locale.ENGLISH ) );
        }
        final int count = skus.size();
        final List<Boolean> ret = new ArrayList<Boolean>( count );
        for ( String sku : skus )
        {
            final boolean isManaged = set.contains( sku.toLowerCase( Locale.ENGLISH ) );
            ret.add( isManaged );
        }
        return ret;
    }

    public static List<InAppPurchaseType> adjustTypes( PropertiesReader properties, List<String> skus, List<InAppPurchaseType> types )
    {
        final List<Boolean> managedProductList = mapManagedSKUs( properties, skus );
        final int count = skus.size();
        final List<InAppPurchaseType> ret = new ArrayList<InAppPurchaseType>( count );
        // types must be at least as long as skus, because index i pairs each SKU with its type.
        for ( int i = 0; i < count; i++ )
        {
            InAppPurchaseType t = types.get( i );
            // Only INAPPPURCHASE is rewritten; any other type passes through unchanged.
            if ( t == InAppPurchaseType.INAPPPURCHASE )
            {
                if ( managedProductList.get( i ) )
                {
                    t = InAppPurchaseType.INAPPPURCHASE_MANAGED;
                }
                else
                {
                    t = InAppPurchaseType.INAPPPURCHASE_UNMANAGED;
                }
            }
            ret.add( t );
        }
        return ret;
    }
}
