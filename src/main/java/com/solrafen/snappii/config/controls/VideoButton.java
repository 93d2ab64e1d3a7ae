package com.solrafen.snappii.config.controls;

import android.util.Log;

import com.solrafen.snappii.config.FieldId;

/**
 * Button that plays a video from a URL, keeping the id pulled from that URL next to the URL
 * itself.
 */
public class VideoButton extends SnappiiButton
{
    private static final String TAG = VideoButton.class.getName();

    private FieldId urlFieldId = FieldId.EMPTY;

    private String urlFieldValue = null;

    private String videoUrl = "";

    private String videoId = "";

    public VideoButton(String controlId)
    {
        setControlId(controlId);
    }

    public void setVideoUrl(String url)
    {
        videoUrl = url;
        // The id is worked out once, when the URL is set, and not again on each read.
        videoId = getVideoIdFromUrl(url);
    }

    public String getYoutubeId()
    {
        return videoId;
    }

    public void setUrlFieldId(FieldId urlFieldId)
    {
        this.urlFieldId = urlFieldId;
    }

    public FieldId getUrlFieldId()
    {
        return urlFieldId;
    }

    public FieldId getFieldId()
    {
        return getUrlFieldId();
    }

    /**
     * Returns the text after "v=" up to the next "&" or the end of the input; for
     * "watch?v=abc&t=5" that is "abc". An input without "v=" is the id as it stands. A null input
     * is logged and gives null.
     */
    public static String getVideoIdFromUrl(String input)
    {
        String id = null;

        try {
            int start = input.indexOf("v=");
            if (start < 0) {
                return input;
            }
            int end = input.indexOf("&", start);
            if (end < 0) {
                id = input.substring(start + 2);
            }
            else {
                id = input.substring(start + 2, end);
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return id;
    }
}
