/*
 * Checked exception raised by XwayString parsing; its message carries the rejected string and,
 * after a line break, the reason.
 */
package com.prinofen.util.sdkxway.JNIAccess;

public class XwayStringException extends java.lang.Exception
{
    private String stringToConvert;
    private String explanation;

    public XwayStringException(String aString, String anExplanation)
    {
        super ("XwayString ("+aString+") is not well formed due to : \n"+anExplanation);

        stringToConvert = aString;
        explanation = anExplanation;
    }
}
