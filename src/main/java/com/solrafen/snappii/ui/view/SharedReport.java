/*
 * Describes a report shared to the user: its name, URL, form and report ids, file type and whether
 * it is complete. Type links each MIME type to a display title, and Action lists what can be done
 * with the report.
 */
package com.solrafen.snappii.ui.view;

public class SharedReport {

    public String name = "";
    public String url = "";
    public String formId = "";
    public String reportId = "";
    public Type type;
    public boolean isComplete = false;

    public static enum Type {

        PDF("application/pdf", "Pdf"),
        XLS("application/vnd.ms-excel", "Excel"),
        INVALID("*/*", "Unknown");

        private final String value;
        private final String title;

        Type(String value, String title) {
            this.value = value;
            this.title = title;
        }

        public String getValue() {
            return value;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Matches are exact and case-sensitive. Any unknown or null MIME type gives INVALID rather
         * than null.
         */
        public static Type fromValue(String value) {
            for (Type type : values()) {
                if (type.getValue().equals(value)) {
                    return type;
                }
            }
            return INVALID;
        }

    }

    public static enum Action {SAVE, VIEW}

}
