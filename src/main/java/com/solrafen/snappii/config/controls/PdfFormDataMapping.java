/*
 * Holds one mapping between a PDF form field and a data-source field plus that field's type, built
 * from JSON. A mapping whose data-source field is the marker "_dontuse_" reports itself as unused.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

public class PdfFormDataMapping extends DataMapping {

    private String fieldType;

    public static PdfFormDataMapping fromJson(JsonObject dataMappingJson) {
        // All three keys, pdfField, dsField and dsFieldType, are read without presence checks, so
        // each must exist.
        PdfFormDataMapping dataMapping = new PdfFormDataMapping();
        dataMapping.setInputFieldId(dataMappingJson.get("pdfField").getAsString());
        dataMapping.setFieldId(dataMappingJson.get("dsField").getAsString());
        dataMapping.setFieldType(dataMappingJson.get("dsFieldType").getAsString());
        return dataMapping;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean dontUse() {
        return "_dontuse_".equals(getFieldId());
    }

}
