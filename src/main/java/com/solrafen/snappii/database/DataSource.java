package com.solrafen.snappii.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.database.relationship.Relationship;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A data source of the app, parsed from one entry of the config's "dataSources" array:
 * <pre>
 * {"id": 5, "name": "Orders", "type": "snappii",
 *  "fields": [{"id": "price", "name": "Price", "type": "numeric"}, ...],
 *  "relationships": [{"type": "oneToMany", "parentDataSourceId": 5, ...}],
 *  "commonSettings": {"copyDataAtLocal": 0},
 *  "webServiceSettings": {...},
 *  "geotrackingSettings": {"dynamoDataSourceId": 7},
 *  "dynamoDbSettings": {"tableName": "locations"}}
 * </pre>
 * "type" is one of "snappii" (records kept by the app's server, the default), "local" (kept on
 * the device), "webService" (an external service reached through the server), "favorites"
 * (the user's favorites, kept on the device) and "dynamoDb" (a DynamoDB table, read only).
 */
public class DataSource implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Type {
        SNAPPII,
        LOCAL,
        WEB_SERVICE,
        FAVORITES,
        DYNAMO_DB;

        public static Type fromValue(String value) {
            // Underscores and case are ignored: "web_service" and "WebService" both give
            // WEB_SERVICE. Null, empty or unknown values give SNAPPII.
            String normalized = value == null ? "" : value.replace("_", "").trim();
            if ("local".equalsIgnoreCase(normalized)) {
                return LOCAL;
            }
            if ("webservice".equalsIgnoreCase(normalized) || "web".equalsIgnoreCase(normalized)) {
                return WEB_SERVICE;
            }
            if ("favorites".equalsIgnoreCase(normalized)) {
                return FAVORITES;
            }
            if ("dynamodb".equalsIgnoreCase(normalized) || "dynamo".equalsIgnoreCase(normalized)) {
                return DYNAMO_DB;
            }
            return SNAPPII;
        }
    }

    /**
     * Where a search runs: over the records already on the device, or on the data source itself.
     */
    public enum Scope {
        LOCAL,
        GLOBAL
    }

    /**
     * Which record operations the data source offers.
     */
    public interface ActionsProvider {
        boolean isHasSelectCommand();

        boolean isHasAddCommand();

        boolean isHasUpdateCommand();

        boolean isHasDeleteCommand();
    }

    public static class CommonSettings implements Serializable {
        private static final long serialVersionUID = 1L;

        private boolean copyDataAtLocal;

        /**
         * True when the records are copied to the device on the first run and then read and
         * written there.
         */
        public boolean isCopyDataAtLocal() {
            return copyDataAtLocal;
        }
    }

    /**
     * For the session data source of geotracking: the DynamoDB data source holding the points.
     */
    public static class GeotrackingSettings implements Serializable {
        private static final long serialVersionUID = 1L;

        private int dynamoDataSourceId;

        public int getDynamoDataSourceId() {
            return dynamoDataSourceId;
        }
    }

    public static class GeotrackingDynamoDbSettings implements Serializable {
        private static final long serialVersionUID = 1L;

        private String tableName;

        public String getTableName() {
            return tableName;
        }
    }

    /**
     * Used when there are no web service settings. Select is always offered; add, update and
     * delete are offered only when write is set.
     */
    private static class FixedActions implements ActionsProvider, Serializable {
        private static final long serialVersionUID = 1L;

        private final boolean write;

        FixedActions(boolean write) {
            this.write = write;
        }

        @Override
        public boolean isHasSelectCommand() {
            return true;
        }

        @Override
        public boolean isHasAddCommand() {
            return write;
        }

        @Override
        public boolean isHasUpdateCommand() {
            return write;
        }

        @Override
        public boolean isHasDeleteCommand() {
            return write;
        }
    }

    private int id;
    private String name;
    /**
     * These defaults hold for keys missing from the entry.
     */
    private Type type = Type.SNAPPII;
    private List<DataField> fields = new ArrayList<>();
    private List<Relationship> relationships = new ArrayList<>();
    private CommonSettings commonSettings = new CommonSettings();
    private DataSourceWebServiceSettings webSettings;
    private GeotrackingSettings geotrackingSettings;
    private GeotrackingDynamoDbSettings geotrackingDynamoDbSettings;

    /**
     * Keys that are missing keep their defaults; "id" is required.
     */
    public static DataSource parceFromJson(JsonObject json) {
        DataSource dataSource = new DataSource();
        // A missing "id" makes get return null and throws a NullPointerException here.
        dataSource.id = json.get("id").getAsInt();
        if (json.has("name") && !json.get("name").isJsonNull()) {
            dataSource.name = json.get("name").getAsString();
        }
        if (json.has("type") && !json.get("type").isJsonNull()) {
            dataSource.type = Type.fromValue(json.get("type").getAsString());
        }
        if (json.has("fields") && json.get("fields").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("fields")) {
                dataSource.fields.add(DataField.parseFromJson(element.getAsJsonObject()));
            }
        }
        if (json.has("relationships") && json.get("relationships").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("relationships")) {
                dataSource.relationships.add(Relationship.parseFromJson(element.getAsJsonObject()));
            }
        }
        // copyDataAtLocal is read from "commonSettings" when that key is an object, and from the
        // entry's top level otherwise.
        JsonObject common = json.has("commonSettings") && json.get("commonSettings").isJsonObject()
                ? json.getAsJsonObject("commonSettings") : json;
        dataSource.commonSettings.copyDataAtLocal = DataField.readFlag(common, "copyDataAtLocal", false);
        if (json.has("webServiceSettings") && json.get("webServiceSettings").isJsonObject()) {
            dataSource.webSettings = DataSourceWebServiceSettings.parseFromJson(json.getAsJsonObject("webServiceSettings"));
        } else if (dataSource.type == Type.WEB_SERVICE) {
            dataSource.webSettings = new DataSourceWebServiceSettings();
        }
        if (json.has("geotrackingSettings") && json.get("geotrackingSettings").isJsonObject()) {
            JsonObject geotracking = json.getAsJsonObject("geotrackingSettings");
            dataSource.geotrackingSettings = new GeotrackingSettings();
            // A missing dynamoDataSourceId leaves 0.
            if (geotracking.has("dynamoDataSourceId")) {
                dataSource.geotrackingSettings.dynamoDataSourceId = geotracking.get("dynamoDataSourceId").getAsInt();
            }
        }
        if (json.has("dynamoDbSettings") && json.get("dynamoDbSettings").isJsonObject()) {
            JsonObject dynamo = json.getAsJsonObject("dynamoDbSettings");
            dataSource.geotrackingDynamoDbSettings = new GeotrackingDynamoDbSettings();
            // A missing tableName leaves it null.
            if (dynamo.has("tableName")) {
                dataSource.geotrackingDynamoDbSettings.tableName = dynamo.get("tableName").getAsString();
            }
        }
        return dataSource;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    /**
     * True for data sources whose records live off the device (on the app's server or a web
     * service); a server data source copied to the device ("copyDataAtLocal") lives on it.
     */
    public boolean isRemote() {
        // For example, a "snappii" source with copyDataAtLocal 1 is not remote. "local",
        // "favorites" and "dynamoDb" sources never are.
        return (type == Type.SNAPPII || type == Type.WEB_SERVICE) && !commonSettings.isCopyDataAtLocal();
    }

    /**
     * The live list of configured fields, without the system fields.
     */
    public List<DataField> getFields() {
        return fields;
    }

    /**
     * A configured field, or a system field such as "snappii_primary_key"; null when there is no
     * such field. Angle brackets around the id are ignored.
     */
    public DataField getFieldById(String fieldId) {
        if (fieldId == null) {
            return null;
        }
        // Brackets are stripped as in DataField, so "<price>" finds "price". Configured fields are
        // searched first, so a configured field with a system id wins over the system field.
        String plainId = fieldId.replace("<", "").replace(">", "");
        for (DataField field : fields) {
            if (plainId.equals(field.getId())) {
                return field;
            }
        }
        if (DataField.isSystemField(plainId)) {
            // System fields are made new on each call and are hidden. Only snappii_last_update is
            // "datetime"; the others are "text".
            DataField systemField = new DataField(plainId, plainId, DataField.LAST_UPDATE.equals(plainId) ? "datetime" : "text");
            systemField.setHidden(true);
            return systemField;
        }
        return null;
    }

    public DataField getPrimaryKeyField() {
        // Never null, because the primary key is always found, at the latest as a system field.
        return getFieldById(DataField.PRIMARY_KEY);
    }

    public List<Relationship> getRelationships() {
        return relationships;
    }

    public CommonSettings getCommonSettings() {
        return commonSettings;
    }

    /**
     * Null unless the data source is a web service.
     */
    public DataSourceWebServiceSettings getWebSettings() {
        return webSettings;
    }

    public ActionsProvider getDataSourceActionsProvider() {
        // Web service settings decide the operations themselves. Every other source can select,
        // and all but DynamoDB can also add, update and delete. The result is a new object on each
        // call.
        if (webSettings != null) {
            return webSettings;
        }
        return new FixedActions(type != Type.DYNAMO_DB);
    }

    /**
     * Null unless configured.
     */
    public GeotrackingSettings getGeotrackingSettings() {
        return geotrackingSettings;
    }

    /**
     * Null unless configured.
     */
    public GeotrackingDynamoDbSettings getGeotrackingDynamoDbSettings() {
        return geotrackingDynamoDbSettings;
    }
}
