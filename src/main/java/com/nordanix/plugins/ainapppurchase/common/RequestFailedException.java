/*
 * Checked exception for a failed request that can carry a RequestContext. The constructors mirror
 * Exception's, and the context is attached afterwards, e.g. throw new
 * RequestFailedException(msg).setContext(ctx).
 */
package com.nordanix.plugins.ainapppurchase.common;

public class RequestFailedException extends Exception
{
    private static final long serialVersionUID = 7139226889661373201L;

    public RequestFailedException()
    {
        super();
    }
    
    public RequestFailedException(String msg)
    {
        super( msg );
    }
    
    public RequestFailedException(Throwable ex)
    {
        super( ex );
    }
    
    public RequestFailedException(String msg, Throwable ex)
    {
        super( msg, ex );
    }
    
    private RequestContext context;
    
    public RequestContext getContext()
    {
        return context;
    }
    
    public RequestFailedException setContext(RequestContext context)
    {
        this.context = context;
        return this;
    }    
    
    /**
     * Adds a "Context" header and the context dump only when a context is set. Otherwise it
     * matches Exception.toString.
     */
    @Override
    public String toString()
    {
        String ret = super.toString();
        if (context != null) {
            ret += "\nContext\n" + context.toString();
        }
        return ret;
    }
    
}
