/*
 * Holds spreadsheet upload settings: the target data source, the document type, whether rows
 * overwrite or append, and a list that maps formula fields to data source fields. These mappings
 * support a lookup from a formula field to the DataType of its data source field.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DataSource;

import java.util.ArrayList;
import java.util.List;

public class FileUploadInput extends FormInput {
    public enum DocumentType {
        XLS,
        NOT_DEFINED
    }

    public enum AddType {
        OVERWRITE,
        APPEND
    }

    private int datasourceId;
    /**
     * Null when "documentType" is absent; any present value other than "XLS" becomes NOT_DEFINED.
     */
    private DocumentType documentType;
    /**
     * Stays null when "addType" is absent or holds a string other than "append" or "overwrite".
     */
    private AddType addType;
    /**
     * Null when the JSON has no "fieldsMapping" key; an empty list when that key holds an empty
     * array.
     */
    private List<DataMapping> fieldsMappings;

    public FileUploadInput(SnappiiButton button, JsonObject data, Config config) {
        super(button);
        parseFromJson(data, config);
    }

    private void parseFromJson(JsonObject jsonObject, Config config) {
        if (jsonObject.get("dataSourceId") != null) {
            datasourceId = jsonObject.get("dataSourceId").getAsInt();
        }
        if (jsonObject.get("documentType") != null) {
            documentType = jsonObject.get("documentType").getAsString().equals("XLS") ? DocumentType.XLS : DocumentType.NOT_DEFINED;
        }
        JsonElement jsonAddType = jsonObject.get("addType");
        if (jsonAddType != null) {
            switch (jsonAddType.getAsString()) {
                case "append":
                    addType = AddType.APPEND;
                    break;
                case "overwrite":
                    addType = AddType.OVERWRITE;
                    break;
            }
        }

        // Accepts either an array of objects or one bare object. In an array, Gson's
        // getAsJsonObject throws IllegalStateException for any entry that is not an object.
        JsonElement fieldsMapping = jsonObject.get("fieldsMapping");
        if (fieldsMapping != null) {
            List<JsonObject> dataMappings = new ArrayList<>();
            if (fieldsMapping.isJsonArray()) {
                JsonArray jsonArray = fieldsMapping.getAsJsonArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    JsonObject jsonObjectItem = jsonArray.get(i).getAsJsonObject();
                    dataMappings.add(jsonObjectItem);
                }
            } else if (fieldsMapping.isJsonObject()) {
                dataMappings.add(fieldsMapping.getAsJsonObject());
            }
            fieldsMappings = parseFieldsMappings(dataMappings, config);
        }
    }

    /**
     * One DataMapping is made per JSON object, even when an object has neither key; those setters
     * are then simply not called.
     */
    private List<DataMapping> parseFieldsMappings(List<JsonObject> dataMappingsJson, Config config) {
        List<DataMapping> dataMappings = new ArrayList<>();
        for (JsonObject dataMappingItemJson : dataMappingsJson) {
            DataMapping dataMappingItem = new DataMapping();
            if (dataMappingItemJson.get("formulaField") != null) {
                dataMappingItem.setInputFieldId(dataMappingItemJson.get("formulaField").getAsString());
            }
            if (dataMappingItemJson.get("dataSourceField") != null) {
                // Strips the angle brackets around a field reference, so "<price>" becomes
                // "price".
                dataMappingItem.setFieldId(dataMappingItemJson.get("dataSourceField").getAsString().replace("<", "").replace(">", ""));
            }

            dataMappings.add(dataMappingItem);
        }
        return dataMappings;
    }

    public AddType getAddType() {
        return addType;
    }

    public int getDatasourceId() {
        return datasourceId;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public List<DataMapping> getFieldsMappings() {
        return fieldsMappings;
    }

    /**
     * An empty formulaField or no match returns "". When two mappings share a formula field, the
     * first in list order wins.
     */
    public String getFieldIdByFormulaField(String formulaField) {
        if (!formulaField.isEmpty()) {
            for (DataMapping item : getFieldsMappings()) {
                if (formulaField.equals(item.getInputFieldId())) {
                    return item.getFieldId();
                }
            }
        }
        return "";
    }

    /**
     * Returns null rather than a default when the formula field has no mapping.
     */
    public DataType getFieldDataType(String formulaField) {
        String fieldId = getFieldIdByFormulaField(formulaField);
        return fieldId.isEmpty() ? null : getDataTypeByFieldId(fieldId);
    }

    /**
     * Looks the field up in this input's own data source through the global config and converts
     * its type string.
     */
    public DataType getDataTypeByFieldId(String fieldId) {
        DataType dataType;
        if (fieldId.isEmpty()) {
            dataType = null;
        } else {
            DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(datasourceId);
            String fieldType = dataSource.getFieldById(fieldId).getFieldType();
            dataType = getDataTypeByFieldType(fieldType);
        }
        return dataType;
    }

    /**
     * Unlike DataType.dataFieldToDataType, an unlisted type gives null here, not TEXT. "address"
     * maps to EMAIL and "location" to NUMBER.
     */
    private DataType getDataTypeByFieldType(String fieldType) {
        DataType dataType = null;
        switch (fieldType) {
            case "boolean":
                dataType = DataType.BOOLEAN;
                break;
            case "datetime":
                dataType = DataType.DATETIME;
                break;
            case "numeric":
                dataType = DataType.NUMBER;
                break;
            case "time":
                dataType = DataType.TIME;
                break;
            case "date":
                dataType = DataType.DATE;
                break;
            case "address":
                dataType = DataType.EMAIL;
                break;
            case "location":
                dataType = DataType.NUMBER;
                break;
            case "text":
                dataType = DataType.TEXT;
                break;
        }
        return dataType;
    }
}
