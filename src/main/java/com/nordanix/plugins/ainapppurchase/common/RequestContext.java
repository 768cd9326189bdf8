/*
 * Holds the details of one request: its type, id, body, error code and response. Each setter
 * returns this so calls can be chained, and RequestFailedException.toString appends the toString
 * dump.
 */
package com.nordanix.plugins.ainapppurchase.common;

public class RequestContext
{
    private String requestType;
    private String requestId;
    private String request;
    private String errorCode;
    private String response;
    
    public String getRequestType()
    {
        return requestType;
    }
    
    /**
     * Chains, e.g. new RequestContext().setRequestType(t).setRequestId(id).
     */
    public RequestContext setRequestType(String requestType)
    {
        this.requestType = requestType;
        return this;
    }
    
    public String getRequestId()
    {
        return requestId;
    }
    
    public RequestContext setRequestId(String requestId)
    {
        this.requestId = requestId;
        return this;
    }
    
    public String getRequest()
    {
        return request;
    }
    
    public RequestContext setRequest(String request)
    {
        this.request = request;
        return this;
    }
    
    public String getErrorCode()
    {
        return errorCode;
    }
    
    public RequestContext setErrorCode(String errorCode)
    {
        this.errorCode = errorCode;
        return this;
    }
    
    public String getResponse()
    {
        return response;
    }
    
    public RequestContext setResponse(String response)
    {
        this.response = response;
        return this;
    }
        
    /**
     * Writes one "Label: value" line per non-null field, in a fixed order, each ending in a
     * newline. Null fields are left out, so an empty context gives "". Example: only requestId
     * "42" set gives "Request ID: 42\n".
     */
    public String toString() {
        String ret = "";
        if (requestType != null) {
            ret += "Request type: " + requestType + "\n";
        } 
        if (requestId != null) {
            ret += "Request ID: " + requestId + "\n";
        } 
        if (request != null) {
            ret += "Request: " + request + "\n";
        }
        if (errorCode != null) {
            ret += "Error code: " + errorCode + "\n";
        }
        if (response != null) {
            ret += "Response: " + response + "\n";
        }
        return ret; 
    }
}
