package com.solrafen.snappii.values;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.database.DatasourceItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Choices selected in a multiple choice list, and, for choices from a data source, the items they
 * were taken from. As text the choices are joined with the list's delimiter (", " by default), for
 * example "Red, Green".
 */
public class SListValue extends SValue {

    private static final long serialVersionUID = -7409425946286785834L;

    /**
     * Used when no config is loaded, when the control is not a multiple choice list, or when its
     * delimiter is null.
     */
    private static final String DEFAULT_DELIMITER = ", ";

    private List<String> data = new ArrayList<String>();
    /**
     * Null means the choices are not from a data source, which is not the same as an empty list.
     */
    private List<DatasourceItem> dataSourceItems = null;

    public SListValue() {
    }

    public SListValue(String controlId) {
        super(controlId);
    }

    /**
     * The copy gets its own lists; the data source items themselves are shared.
     */
    protected final void copyTo(SListValue other) {
        super.copyTo(other);
        other.data = new ArrayList<String>(this.data);
        // The copy gets its own lists, and a null item list stays null.
        other.dataSourceItems = this.dataSourceItems != null ? new ArrayList<DatasourceItem>(this.dataSourceItems) : null;
    }

    /**
     * The live list of choices; callers may change it in place.
     */
    public List<String> getData() {
        return data;
    }

    /**
     * Sets the choices; the value is empty when there are none.
     */
    public void setData(List<String> data) {
        // The list is kept, not copied, so later changes to it change the choices; null becomes an
        // empty list.
        this.data = data != null ? data : new ArrayList<String>();
        setEmpty(this.data.isEmpty());
    }

    /**
     * The data source items the choices come from, or null when the choices are not from a data
     * source.
     */
    public List<DatasourceItem> getDataSourceItems() {
        return dataSourceItems;
    }

    public void setDataSourceItems(List<DatasourceItem> dataSourceItems) {
        this.dataSourceItems = dataSourceItems;
    }

    /**
     * The choices joined with the delimiter.
     */
    @Override
    public String getTextValue() {
        // Built from the choices on every call, so the text passed to setTextValue is not what
        // comes back. For example, ["Red", "Green"] with ", " gives "Red, Green".
        return StringUtils.join(data, getDelimiter());
    }

    /**
     * Splits the text at the delimiter into the choices, trimming each and dropping blank ones.
     */
    @Override
    public void setTextValue(String textValue) {
        super.setTextValue(textValue);
        List<String> newData = new ArrayList<String>();
        if (StringUtils.isNotBlank(textValue)) {
            // The delimiter is trimmed before splitting and each part is trimmed after, so both
            // "Red,Green" and "Red, Green" give ["Red", "Green"]. A delimiter made only of spaces
            // leaves the whole text as one choice.
            String separator = getDelimiter().trim();
            // splitByWholeSeparator splits at the whole separator string, not at each of its
            // characters.
            String[] parts = separator.isEmpty() ? new String[]{textValue} : StringUtils.splitByWholeSeparator(textValue, separator);
            for (String part : parts) {
                if (StringUtils.isNotBlank(part)) {
                    newData.add(part.trim());
                }
            }
        }
        // A new list replaces the old one, so a list taken earlier from getData no longer belongs
        // to this value.
        data = newData;
    }

    /**
     * The delimiter of the multiple choice list with this value's control id, or ", ".
     */
    private String getDelimiter() {
        // The delimiter is looked up on every call, so a change in the config applies to the next
        // split or join.
        Config config = SnappiiApplication.getConfig();
        if (config != null) {
            Control control = config.getControlById(getControlId());
            if (control instanceof MultipleChoiceList && ((MultipleChoiceList) control).getDelimiter() != null) {
                return ((MultipleChoiceList) control).getDelimiter();
            }
        }
        return DEFAULT_DELIMITER;
    }

    @Override
    public SListValue clone(String newControlId) {
        SListValue cloned = new SListValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
