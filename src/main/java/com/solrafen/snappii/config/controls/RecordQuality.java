package com.solrafen.snappii.config.controls;

/**
 * Quality of an audio or video recording. The recorders receive the ordinal, so LOW (0) and HIGH
 * (1) must keep their order.
 */
public enum RecordQuality {
    LOW,
    HIGH;

    /**
     * Only "high", in any case, gives HIGH; any other text gives LOW.
     */
    public static RecordQuality fromString(String quality) {
        // Null also gives LOW, since equalsIgnoreCase on the literal accepts null.
        return "high".equalsIgnoreCase(quality) ? HIGH : LOW;
    }
}
