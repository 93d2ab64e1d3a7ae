/*
 * Turns the server's JSON replies into a success flag, shared reports, a PDF address and a page of
 * reviews. Every public method parses the reply through parseObject, which gives null for null,
 * malformed or non-object text. Fields are then read with getString and getNumber, which fall back
 * to a default when a key is missing or holds an object or array instead of a plain value.
 */
package com.solrafen.snappii.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.ui.view.BusinessReviews;
import com.solrafen.snappii.ui.view.SharedReport;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the server's JSON replies. A reply reports its outcome as "success" (true, 1, "true" or
 * "1"); a reply that is not a JSON object is a failure.
 */
public class JsonResponseParser {

    public static boolean isResultSuccess(String response) {
        JsonObject json = parseObject(response);
        return json != null && isSuccess(json);
    }

    /**
     * Review submission uses the same success rule as any other reply.
     */
    public static boolean isAddReviewSuccess(String response) {
        return isResultSuccess(response);
    }

    /**
     * getAsString gives "true" for JSON true and "1" for the number 1, so both pass. The number
     * 1.0 gives "1.0" and fails, and so does an object or array.
     */
    public static boolean isSuccess(JsonObject json) {
        JsonElement success = json.get("success");
        if (success == null || success.isJsonNull() || !success.isJsonPrimitive()) {
            return false;
        }
        String value = success.getAsString();
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * The reports a submission produced: "reports": [{"name": ..., "url": ..., "reportId": ...,
     * "type": "application/pdf", "isComplete": true}, ...]. Absent reports give an empty list.
     */
    public static List<SharedReport> parseShareReportResponse(String response) {
        List<SharedReport> reports = new ArrayList<>();
        JsonObject json = parseObject(response);
        if (json == null || !json.has("reports") || !json.get("reports").isJsonArray()) {
            return reports;
        }
        JsonArray array = json.getAsJsonArray("reports");
        for (JsonElement element : array) {
            // Entries that are not objects are skipped, so the list can be shorter than the array.
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject reportJson = element.getAsJsonObject();
            SharedReport report = new SharedReport();
            // A missing field keeps the value a new SharedReport starts with.
            report.name = getString(reportJson, "name", report.name);
            report.url = getString(reportJson, "url", report.url);
            report.reportId = getString(reportJson, "reportId", report.reportId);
            report.type = SharedReport.Type.fromValue(getString(reportJson, "type", null));
            // Both JSON true and 1, and their text forms, mark the report complete; anything else,
            // including a missing key, means incomplete.
            String complete = getString(reportJson, "isComplete", "false");
            report.isComplete = "true".equalsIgnoreCase(complete) || "1".equals(complete);
            reports.add(report);
        }
        return reports;
    }

    /**
     * The address of the filled PDF: "url" of the reply, or null.
     */
    public static String parseUrlFromPdfSubmitResult(String response) {
        JsonObject json = parseObject(response);
        return json != null ? getString(json, "url", null) : null;
    }

    /**
     * One page of a business's reviews: {"averageRating": 4.5, "totalReviews": 12, "reviews":
     * [{"author": ..., "date": ..., "rating": 4, "text": ...}, ...]}. A reply that is not a JSON
     * object gives no reviews.
     */
    public static BusinessReviews parseReviews(String response) {
        BusinessReviews reviews = new BusinessReviews();
        JsonObject json = parseObject(response);
        if (json == null) {
            return reviews;
        }
        reviews.setAverageRating(getNumber(json, "averageRating"));
        // The count is read as a double and truncated, so 12.9 gives 12.
        reviews.setTotalReviews((int) getNumber(json, "totalReviews"));
        if (json.has("reviews") && json.get("reviews").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("reviews")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject reviewJson = element.getAsJsonObject();
                BusinessReviews.Review review = new BusinessReviews.Review();
                review.setAuthor(getString(reviewJson, "author", ""));
                review.setDate(getString(reviewJson, "date", ""));
                review.setRating(getNumber(reviewJson, "rating"));
                review.setText(getString(reviewJson, "text", ""));
                reviews.getReviews().add(review);
            }
        }
        return reviews;
    }

    /**
     * A missing key, an object or array, and text that does not parse as a number all give 0,
     * while a string such as "4.5" is still read as a number.
     */
    private static double getNumber(JsonObject json, String key) {
        try {
            JsonElement element = json.get(key);
            return element != null && element.isJsonPrimitive() ? element.getAsDouble() : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Any parse error is caught as a RuntimeException. A top-level array or plain value also gives
     * null, so callers treat all of these as failure.
     */
    private static JsonObject parseObject(String response) {
        if (response == null) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(response);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Numbers and booleans come back as their text, such as 4 as "4"; null, objects and arrays
     * give the default.
     */
    private static String getString(JsonObject json, String key, String defaultValue) {
        JsonElement element = json.get(key);
        return element != null && !element.isJsonNull() && element.isJsonPrimitive() ? element.getAsString() : defaultValue;
    }
}
