package com.prinofen.util.sdkxway.JNIAccess;

// Exception class which encapsulate all precise and non precise errors relative to the dtgr

public class XwayAccessException extends java.lang.Exception
{
    private String serviceName;
    private String explanation;

    /**
     * The message is prefixed with the service name, for example "XwayAccess::Open bad ...".
     */
    public XwayAccessException(String aServiceName, String anExplanation)
    {
        super ("XwayAccess::"+aServiceName+" "+anExplanation);

        serviceName = aServiceName;
        explanation = anExplanation;
    }

    /**
     * Returns a new String, so callers never share the stored instance.
     */
    public String getExplanation()
    {
        return new String(explanation);
    }
}
