/*
 * Checked exception that carries the rejected Receipt, so a handler can read it back through
 * getReceipt.
 */
package com.nordanix.plugins.ainapppurchase.common;

import com.nordanix.plugins.ainapppurchase.Receipt;

public class ReceiptRejectedException extends Exception
{
    private Receipt receipt;

    public ReceiptRejectedException(Receipt receipt) {
        this.receipt = receipt;
    }
    
    public Receipt getReceipt()
    {
        return receipt;
    }
}
