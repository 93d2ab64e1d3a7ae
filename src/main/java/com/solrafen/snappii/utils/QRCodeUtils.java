/*
 * Turns the raw text of a scanned QR code into a flat map of field codes to strings, and then into
 * short HTML snippets for display. getType classifies the text by prefix checks in a fixed order,
 * and parseContent hands it to a per-type parser. Most of those parsers wrap the text in a ZXing
 * Result and run the matching ZXing result parser, and every map stores its type name under
 * "type". toString reads that stored type back rather than calling getType, so a parser that falls
 * back to another type changes how the content is rendered; field labels come from the shared
 * fieldNames table. Separate helpers decrypt the request parameter of app links to find a QR code
 * id or to recognise a coupon.
 */
package com.solrafen.snappii.utils;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookDoCoMoResultParser;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressResultParser;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.GeoResultParser;
import com.google.zxing.client.result.TelResultParser;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.URIResultParser;
import com.google.zxing.client.result.VCardResultParser;
import com.google.zxing.client.result.VEventResultParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.network.transferobjects.QRCodeCoupon;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class QRCodeUtils {
    public static final String TAG = QRCodeUtils.class.getSimpleName();
    /**
     * Maps the field codes used as keys in the parse maps to display labels for toString; codes
     * with no entry, such as TITLE, TEXT or type, give null from getFieldNameByCode.
     */
    public static final Map<String, String> fieldNames;

    static {
        fieldNames = new HashMap<>();

        //contact
        fieldNames.put("N", "Name");
        fieldNames.put("ADR", "Address");
        fieldNames.put("NOTE", "Note");
        fieldNames.put("TEL", "Phone Number");
        fieldNames.put("EMAIL", "Email Address");
        fieldNames.put("URL", "Website");
        fieldNames.put("ORG", "Company");

        //event
        fieldNames.put("SUMMARY", "Summary");
        fieldNames.put("LOCATION", "Location");
        fieldNames.put("DESCRIPTION", "Description");
        fieldNames.put("DTSTART", "Start");
        fieldNames.put("DTEND", "End");
        // Same key as the contact NOTE above, so this later put wins and NOTE is labelled Memo
        // everywhere, contacts included.
        fieldNames.put("NOTE", "Memo");

        //geo
        fieldNames.put("ltd", "Latitude");
        // The keys ltd and lng match the keys written by parseContentGeo.
        fieldNames.put("lng", "Longitude");
    }

    /**
     * Returns an empty string when the key is absent, so callers get "" rather than null for a
     * missing field.
     */
    public static String getFieldByName(JsonObject obj, String fieldName) {
        return obj.get(fieldName) != null ? obj.get(fieldName).getAsString() : "";
    }

    /**
     * Parses iCalendar VEVENT text with ZXing and stores start and end as formatted strings;
     * toString later passes these strings to QRCodeCoupon.getDateFromCouponString.
     */
    public static Map<String, String> parseContentVEvent(String content) {
        Map<String, String> mp = new HashMap<>();
        VEventResultParser parser = new VEventResultParser();
        // Only the text is supplied; the raw bytes, result points and barcode format are left
        // null.
        Result result = new Result(content, null, null, null);
        CalendarParsedResult r = parser.parse(result);
        SimpleDateFormat formatter;
        // An all-day end selects the date-only pattern for both start and end; otherwise both use
        // the pattern with a time and a literal Z suffix.
        if (r.isEndAllDay())
            formatter = new SimpleDateFormat("yyyyMMdd");
        else
            formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");

        mp.put("type", QRCodeType.EVENT.name());
        mp.put("DTSTART", formatter.format(r.getStart()));
        // DTEND is written only when the event has an end, so readers of the map must treat it as
        // optional.
        if (r.getEnd() != null)
            mp.put("DTEND", formatter.format(r.getEnd()));
        mp.put("SUMMARY", r.getSummary());
        mp.put("DESCRIPTION", r.getDescription());
        mp.put("LOCATION", r.getLocation());
        mp.put("allDays", Boolean.toString(r.isEndAllDay()));
        return mp;
    }

    /**
     * Parses vCard text; multi-valued fields become one string each, names joined with a bare
     * comma and phones, addresses and emails with comma and space. Example: two phone entries
     * become one TEL value with the two numbers separated by ", ".
     */
    public static Map<String, String> parseContentVCard(String content) {
        Map<String, String> mp = new HashMap<>();
        mp.put("type", QRCodeType.CONTACT.name());

        VCardResultParser parser = new VCardResultParser();
        Result result = new Result(content, null, null, null);
        AddressBookParsedResult r = parser.parse(result);

        mp.put("N", StringUtils.join(r.getNames(), ","));
        mp.put("ORG", r.getOrg());
        mp.put("TITLE", r.getTitle());
        mp.put("TEL", StringUtils.join(r.getPhoneNumbers(), ", "));
        mp.put("ADR", StringUtils.join(r.getAddresses(), ", "));
        mp.put("EMAIL", StringUtils.join(r.getEmails(), ", "));
        mp.put("NOTE", r.getNote());
        return mp;
    }

    /**
     * Produces the same keys as parseContentVCard for MECARD text, except that no NOTE key is
     * written.
     */
    public static Map<String, String> parseContentMeCard(String content) {
        Map<String, String> mp = new HashMap<>();
        mp.put("type", QRCodeType.CONTACT.name());

        AddressBookDoCoMoResultParser parser = new AddressBookDoCoMoResultParser();
        Result result = new Result(content, null, null, null);
        AddressBookParsedResult r = parser.parse(result);
        mp.put("N", StringUtils.join(r.getNames(), ","));
        mp.put("ORG", r.getOrg());
        mp.put("TITLE", r.getTitle());
        mp.put("TEL", StringUtils.join(r.getPhoneNumbers(), ", "));
        mp.put("ADR", StringUtils.join(r.getAddresses(), ", "));
        mp.put("EMAIL", StringUtils.join(r.getEmails(), ", "));
        return mp;
    }

    /**
     * Routes the content to the parser for the type that getType picks. The CONTACT case tests for
     * VCard or MeCard again because both formats share one type; getType returns CONTACT only when
     * one of them matches, so one branch is always taken.
     */
    public static Map<String, String> parseContent(String content) {
        Map<String, String> mp = new HashMap<>();
        QRCodeType type = getType(content);
        switch (type) {
            case EMAIL:
                mp = parseContentEmail(content);
                break;
            case PHONE:
                mp = parseContentTel(content);
                break;
            case URL:
                mp = parseContentUrl(content);
                break;
            case CONTACT:
                if (isVCard(content)) {
                    mp = parseContentVCard(content);
                } else if (isMeCard(content)) {
                    mp = parseContentMeCard(content);
                }
                break;
            case GEO:
                mp = parseContentGeo(content);
                break;
            case EVENT:
                mp = parseContentVEvent(content);
                break;
            case YOUTUBE:
                mp = parseContentYoutube(content);
                break;
            case TEXT:
                mp = parseContentText(content);
                break;
        }
        return mp;
    }

    /**
     * YouTube links are stored exactly as scanned, with no URI parsing.
     */
    private static Map<String, String> parseContentYoutube(String content) {
        Map<String, String> mp = new HashMap<>();
        mp.put("type", QRCodeType.YOUTUBE.name());
        mp.put("URL", content);
        return mp;
    }

    /**
     * The stored URL is the URI string returned by ZXing's parser, not the raw content.
     */
    private static Map<String, String> parseContentUrl(String content) {
        URIResultParser parser = new URIResultParser();
        Result result = new Result(content, null, null, null);
        URIParsedResult parse = parser.parse(result);
        Map<String, String> mp = new HashMap<>();
        mp.put("type", QRCodeType.URL.name());
        mp.put("URL", parse.getURI());
        return mp;
    }

    private static Map<String, String> parseContentGeo(String content) {
        GeoResultParser parser = new GeoResultParser();
        Result result = new Result(content, null, null, null);
        GeoParsedResult parse = parser.parse(result);
        // When ZXing rejects the geo text, the content is stored as TEXT instead, so toString
        // renders it as plain text even though getType said GEO.
        if (parse == null)
            return parseContentText(content);
        Map<String, String> mp = new HashMap<>();
        mp.put("type", QRCodeType.GEO.name());
        // Coordinates are stored as Double.toString output under ltd and lng, the keys that
        // fieldNames labels Latitude and Longitude.
        mp.put("ltd", Double.toString(parse.getLatitude()));
        mp.put("lng", Double.toString(parse.getLongitude()));
        return mp;
    }

    private static Map<String, String> parseContentText(String content) {
        Map<String, String> mp = new HashMap<>();
        mp.put("type", QRCodeType.TEXT.name());
        mp.put("TEXT", content);
        return mp;
    }

    private static Map<String, String> parseContentTel(String content) {
        Map<String, String> mp = new HashMap<>();
        mp.put("type", QRCodeType.PHONE.name());

        TelResultParser parser = new TelResultParser();
        Result result = new Result(content, null, null, null);
        // The stored number comes from ZXing's tel parser, not the raw tel: text.
        mp.put("TEL", parser.parse(result).getNumber());
        return mp;
    }

    private static Map<String, String> parseContentEmail(String content) {
        Map<String, String> mp = new HashMap<>();
        mp.put("type", QRCodeType.EMAIL.name());

        EmailAddressResultParser parser = new EmailAddressResultParser();
        Result result = new Result(content, null, null, null);
        // The mailto text is reduced to its address by ZXing's email parser.
        mp.put("EMAIL", parser.parse(result).getEmailAddress());
        return mp;
    }

    public static String getFieldNameByCode(String code) {
        return fieldNames.get(code);
    }

    public enum QRCodeType {TEXT, PHONE, GEO, EVENT, CONTACT, YOUTUBE, URL, EMAIL}

    /**
     * Extracts the QR code id from an app link. The text after the first request= up to the next &
     * is URL-decoded and decrypted with Encryptor, and the id is the text after qrCodeId= up to
     * the next &. Example: the decrypted text a=1&qrCodeId=42&b=2 splits into a=1& and 42&b=2,
     * giving 42. Returns null when request= is missing or at position 0, or when the decrypted
     * text does not split into exactly two parts around qrCodeId=.
     */
    public static String getQRCodeIdFromUrl(String url) {
        if (url.indexOf("request=") > 0) {
            String[] splits = url.split("request=");
            if (splits.length > 1) {
                String paramStr = splits[1];
                // Only an & after the first character ends the parameter; a leading & leaves the
                // whole remainder in place.
                if (paramStr.indexOf("&") > 0) {
                    paramStr = paramStr.split("&")[0];
                }
                String decryptString = Encryptor.decryptToString(URLDecoder.decode(paramStr));
                String[] splits2 = decryptString.split("qrCodeId=");
                if (splits2.length == 2) {
                    String[] splits3 = splits2[1].split("&");
                    return splits3[0];
                }
            }
        }
        return null;
    }

    /**
     * A coupon link must start with the application's processor URL, carry a request parameter,
     * and decrypt to text containing scanCoupon. The parameter is cut out and decrypted the same
     * way as in getQRCodeIdFromUrl.
     */
    public static boolean isCoupon(String content) {
        if (content.indexOf(SnappiiApplication.getInstance().getProcessorUrl()) == 0) {
            if (content.contains("request=")) {
                String[] splits = content.split("request=");
                if (splits.length > 1) {
                    String paramStr = splits[1];
                    if (paramStr.indexOf("&") > 0) {
                        paramStr = paramStr.split("&")[0];
                    }
                    String decryptString = Encryptor.decryptToString(URLDecoder.decode(paramStr));
                    // Null or empty decryption output counts as not a coupon.
                    if (decryptString != null && decryptString.length() != 0) {
                        if (decryptString.contains("scanCoupon")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static boolean isUrl(String content) {
        return content.toLowerCase().startsWith("http://") || content.toLowerCase().startsWith("https://");
    }

    public static boolean isPhoneNumber(String content) {
        return content.toLowerCase().startsWith("tel:");
    }

    /**
     * Unlike the tel: check, this prefix test is case-sensitive, so MAILTO: text falls through to
     * TEXT.
     */
    public static boolean isEmail(String content) {
        return content.startsWith("mailto:");
    }

    public static boolean isContact(String content) {
        return isVCard(content) || isMeCard(content);
    }

    private static boolean isVCard(String content) {
        return content.startsWith("BEGIN:VCARD");
    }

    private static boolean isMeCard(String content) {
        return content.startsWith("MECARD");
    }

    /**
     * Any text starting with lowercase geo is classified as GEO, not only geo: URIs;
     * parseContentGeo falls back to TEXT when ZXing cannot parse it.
     */
    public static boolean isGeo(String content) {
        return content.startsWith("geo");
    }

    public static boolean isEvent(String content) {
        return content.startsWith("BEGIN:VEVENT");
    }

    public static boolean isYouTube(String content) {
        return content.startsWith("http://www.youtube");
    }

    public static QRCodeType getType(String content) {
        QRCodeType type;
        if (isPhoneNumber(content)) {
            type = QRCodeType.PHONE;
        } else if (isYouTube(content)) {
            type = QRCodeType.YOUTUBE;
        } else if (isUrl(content)) {
            type = QRCodeType.URL;
        } else if (isGeo(content)) {
            type = QRCodeType.GEO;
        } else if (isEvent(content)) {
            type = QRCodeType.EVENT;
        } else if (isContact(content)) {
            type = QRCodeType.CONTACT;
        } else if (isEmail(content)) {
            type = QRCodeType.EMAIL;
        } else {
            type = QRCodeType.TEXT;
        }
        return type;
    }

    /**
     * Renders parsed content as an HTML fragment of label: value lines separated by <br/>. Values
     * are escaped with escapeHtml4 so markup characters in scanned text show as text, and the type
     * is taken from the parsed map, not from getType.
     */
    public static String toString(String content) {
        Map<String, String> map = parseContent(content);
        QRCodeType type = QRCodeType.valueOf(map.get("type"));

        String info = "";
        switch (type) {
            case CONTACT:
                // Each contact field is added only when its escaped value is not blank; an absent
                // key yields null from escapeHtml4 and is skipped.
                String name = StringEscapeUtils.escapeHtml4(map.get("N"));
                if (StringUtils.isNotBlank(name)) {
                    info += getFieldNameByCode("N") + ": " + name + "<br/>";
                }

                String org = StringEscapeUtils.escapeHtml4(map.get("ORG"));
                if (StringUtils.isNotBlank(org)) {
                    info += getFieldNameByCode("ORG") + ": " + org + "<br/>";
                }

                String tel = StringEscapeUtils.escapeHtml4(map.get("TEL"));
                if (StringUtils.isNotBlank(tel)) {
                    // Phone and email values are wrapped in tel: and mailto: links that reuse the
                    // escaped text.
                    info += getFieldNameByCode("TEL") + ": <a href=\"tel:" + tel + "\">" + tel + "</a><br/>";
                }

                String email = StringEscapeUtils.escapeHtml4(map.get("EMAIL"));
                if (StringUtils.isNotBlank(email)) {
                    info += getFieldNameByCode("EMAIL") + ": <a href=\"mailto:" + email + "\">" + email + "</a><br/>";
                }

                String addr = StringEscapeUtils.escapeHtml4(map.get("ADR"));
                if (StringUtils.isNotBlank(addr)) {
                    info += getFieldNameByCode("ADR") + ": " + addr + "<br/>";
                }

                String url = StringEscapeUtils.escapeHtml4(map.get("URL"));
                // The raw, unescaped value is checked for an http or https scheme before it is
                // used as a link target.
                if (StringUtils.isNotBlank(url) && isUrl(map.get("URL"))) {
                    info += getFieldNameByCode("URL") + ": <a href=\"" + url + "\">" + url + "</a><br/>";
                }

                String note = StringEscapeUtils.escapeHtml4(map.get("NOTE"));
                if (StringUtils.isNotBlank(note)) {
                    info += getFieldNameByCode("NOTE") + ": " + note + "<br/>";
                }
                break;
            case URL:
                info += StringEscapeUtils.escapeHtml4(map.get("URL"));
                break;
            case EVENT:
                String summary = StringEscapeUtils.escapeHtml4(map.get("SUMMARY"));
                if (StringUtils.isNotBlank(summary)) {
                    info += summary + "<br/><br/>";
                }
                String location = StringEscapeUtils.escapeHtml4(map.get("LOCATION"));
                if (StringUtils.isNotBlank(location)) {
                    info += getFieldNameByCode("LOCATION") + ": " + location + "<br/><br/>";
                }
                String dtstart = map.get("DTSTART");
                if (StringUtils.isNotBlank(dtstart)) {
                    // Start and end strings are converted to Date objects by
                    // QRCodeCoupon.getDateFromCouponString and inserted through string
                    // concatenation of that Date.
                    info += "Starts: " + QRCodeCoupon.getDateFromCouponString(dtstart) + "<br/>";
                }
                String dtend = map.get("DTEND");
                if (StringUtils.isNotBlank(dtend)) {
                    info += "Ends: " + QRCodeCoupon.getDateFromCouponString(dtend) + "<br/>";
                }
                break;
            case TEXT:
                info += StringEscapeUtils.escapeHtml4(map.get("TEXT"));
                break;
            // Reached for PHONE, GEO, YOUTUBE and EMAIL. After the bookkeeping keys are dropped,
            // each remaining entry becomes one labelled line, in HashMap iteration order.
            default:
                map.remove("type");
                map.remove("allDays");

                for (Map.Entry<String, String> entry : map.entrySet()) {
                    try {
                        String key = entry.getKey();
                        String rawValue = entry.getValue();
                        String value = StringEscapeUtils.escapeHtml4(rawValue);

                        String fieldNameCode = getFieldNameByCode(key);
                        // A URL value without an http or https scheme is shown as plain text
                        // instead of a link.
                        if (key.equals("URL") && !isUrl(rawValue)) {
                            info += fieldNameCode + ": " + value;
                        } else if (key.equals("URL")) {
                            info += fieldNameCode + ": <a href=\"" + value + "\">" + value + "</a>";
                        } else if (key.equals("EMAIL")) {
                            info += fieldNameCode + ": <a href=\"mailto:" + value + "\">" + value + "</a>";
                        } else if (key.equals("DTSTART") || key.equals("DTEND")) {
                            Date date = QRCodeCoupon.getDateFromCouponString(rawValue);
                            info += fieldNameCode + ": " + date.toLocaleString() + "";
                        } else {
                            info += fieldNameCode + ": " + value;
                        }
                        info += "<br/>";
                    } catch (Exception exc) {
                        Log.e(TAG, "On parse coupon item", exc);
                    }
                }
                break;
        }
        return info;
    }

    /**
     * Gives a one-line preview. TEXT content longer than 50 characters is cut to its first 50 and
     * ends with an ellipsis entity; anything else becomes the first <br/>-separated line of
     * toString. Example: a contact rendered as Name: X<br/>... previews as Name: X.
     */
    public static String toStringShort(String content) {
        QRCodeType type = getType(content);
        if (type == QRCodeType.TEXT && content.length() > 50) {
            return StringEscapeUtils.escapeHtml4(content.substring(0, 50)) + "&hellip;";
        }
        return toString(content).split("<br/>")[0];
    }
}
