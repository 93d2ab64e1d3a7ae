package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

/**
 * Video recording input, limited to a number of seconds (0 means no limit) at a recording quality; the
 * thumbnail can be stored in a field of its own.
 */
public class VideoInput extends FormInput implements HasFieldId {

    /**
     * Counts seconds. 0, the starting value, means no limit, and nothing stops a negative value
     * from being set.
     */
    private int maxDuration;
    /**
     * LOW unless set, matching RecordQuality.fromString, which maps any text but "high" to LOW.
     */
    private RecordQuality recordQuality = RecordQuality.LOW;
    private FieldId fieldId = FieldId.EMPTY;
    /**
     * A plain string, unlike fieldId, and empty when the thumbnail has no field.
     */
    private String thumbnailFieldId = "";

    public VideoInput(SnappiiButton button) {
        super(button);
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public RecordQuality getRecordQuality() {
        return recordQuality;
    }

    public void setRecordQuality(RecordQuality recordQuality) {
        this.recordQuality = recordQuality;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    public String getThumbnailFieldId() {
        return thumbnailFieldId;
    }

    public void setThumbnailFieldId(String thumbnailFieldId) {
        this.thumbnailFieldId = thumbnailFieldId;
    }
}
