package com.solrafen.snappii.utils;

import android.util.Log;
import android.util.Xml;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * An error the backend answered with, as XML: {@code <error><code>N</code><message>..</message></error>}.
 */
public class Error {

    private static final String TAG = Error.class.getSimpleName();

    private String error = "";

    public String getError() {
        return error;
    }

    /**
     * Reads the message of an error answer. Without a message element the whole text inside
     * {@code <error>} is the message; text that is no XML at all is taken as it is.
     */
    public static Error GetErrorFromXML(String xml) {
        Error result = new Error();
        // Null or blank input gives an empty message.
        if (StringUtils.isBlank(xml)) {
            return result;
        }
        String message = null;
        StringBuilder allText = new StringBuilder();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            String currentTag = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // Only the innermost open tag is tracked. Text after a nested element closes
                    // has no tag and goes to the fallback text.
                    currentTag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    currentTag = null;
                } else if (event == XmlPullParser.TEXT) {
                    String text = parser.getText();
                    if ("message".equals(currentTag)) {
                        // A later message element replaces an earlier one.
                        message = text;
                    } else if (!"code".equals(currentTag) && text != null) {
                        allText.append(text);
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.w(TAG, "Error answer is not XML: " + xml);
            // On a parse failure the raw text is the message, untrimmed.
            result.error = xml;
            return result;
        }
        // Both choices are trimmed. A blank message element wins over the fallback text and gives
        // "".
        result.error = message != null ? message.trim() : allText.toString().trim();
        return result;
    }

    /**
     * The exception's stack trace as text, for the log.
     */
    public static String getExceptionDetails(Exception exception) {
        if (exception == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        exception.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
