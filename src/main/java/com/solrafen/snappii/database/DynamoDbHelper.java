package com.solrafen.snappii.database;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Converts between Java values and DynamoDB attribute values.
 */
public class DynamoDbHelper {

    /**
     * Numbers become N, booleans BOOL, null NULL, collections L, anything else S from its string
     * form. For example 42L gives {N: "42"} and "abc" gives {S: "abc"}.
     */
    public static AttributeValue attributeFromObject(Object value) {
        AttributeValue attribute = new AttributeValue();
        // Null becomes an explicit NULL attribute and is not dropped.
        if (value == null) {
            attribute.setNULL(true);
        } else if (value instanceof Number) {
            attribute.setN(value.toString());
        } else if (value instanceof Boolean) {
            attribute.setBOOL((Boolean) value);
        } else if (value instanceof Collection) {
            List<AttributeValue> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(attributeFromObject(item));
            }
            attribute.setL(list);
        } else {
            attribute.setS(value.toString());
        }
        return attribute;
    }

    /**
     * The text of an attribute whatever its type: S and N as they are, BOOL as "true"/"false",
     * NULL as "", sets and lists joined by commas, maps as {key=value, ...}.
     */
    public static String stringFromAttribute(AttributeValue attribute) {
        if (attribute == null) {
            return "";
        }
        // The first non-null type wins, in the order S, N, BOOL, SS, NS, L, M.
        if (attribute.getS() != null) {
            return attribute.getS();
        }
        if (attribute.getN() != null) {
            return attribute.getN();
        }
        if (attribute.getBOOL() != null) {
            return attribute.getBOOL().toString();
        }
        // Set and list values are joined by "," without spaces, so a value that contains a comma
        // cannot be split back out.
        if (attribute.getSS() != null) {
            return join(attribute.getSS());
        }
        if (attribute.getNS() != null) {
            return join(attribute.getNS());
        }
        if (attribute.getL() != null) {
            List<String> items = new ArrayList<>();
            for (AttributeValue item : attribute.getL()) {
                items.add(stringFromAttribute(item));
            }
            return join(items);
        }
        if (attribute.getM() != null) {
            StringBuilder builder = new StringBuilder("{");
            for (Map.Entry<String, AttributeValue> entry : attribute.getM().entrySet()) {
                // The builder starts as "{", so a separator goes before every entry after the
                // first.
                if (builder.length() > 1) {
                    builder.append(", ");
                }
                builder.append(entry.getKey()).append('=').append(stringFromAttribute(entry.getValue()));
            }
            return builder.append('}').toString();
        }
        // NULL, binary and empty attributes give "".
        return "";
    }

    private static String join(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(value);
        }
        return builder.toString();
    }
}
