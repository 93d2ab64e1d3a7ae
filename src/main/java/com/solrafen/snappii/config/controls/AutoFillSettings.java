/*
 * Mutable holder of auto-fill options: a data source id, an aggregate function, server filter and
 * sort conditions, and a list of field mappings with a flag to use them. Every object field starts
 * non-null (no aggregate, empty conditions, an empty mapping list), so a fresh instance can be
 * read without null checks unless a setter stores null.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.ParsingUtils;

import java.util.ArrayList;
import java.util.List;

public class AutoFillSettings {
	/**
	 * Stays 0 until setDataSourceId is called.
	 */
	private int dataSourceId;
	private boolean useFieldsMapping = false;
	private AggregateFunction aggregateFunction = AggregateFunction.none();
	private ParsingUtils.ServerSearchConditions filterOptions = new ParsingUtils.ServerSearchConditions();
	private ParsingUtils.ServerSortConditions sortOptions = new ParsingUtils.ServerSortConditions();
	private List<DataMapping> fieldsMapping = new ArrayList<DataMapping>();

	public AggregateFunction getAggregateFunction() {
		return aggregateFunction;
	}
	public void setAggregateFunction(AggregateFunction aggregateFunction) {
		this.aggregateFunction = aggregateFunction;
	}
	public boolean isUseFieldsMapping() {
		return useFieldsMapping;
	}
	public void setUseFieldsMapping(boolean useFieldsMapping) {
		this.useFieldsMapping = useFieldsMapping;
	}
	/**
	 * Returns the held list itself and there is no setter, so mappings are added by changing this
	 * list.
	 */
	public List<DataMapping> getFieldsMapping() {
		return fieldsMapping;
	}
	public ParsingUtils.ServerSortConditions getSortOptions() {
		return sortOptions;
	}
	public void setSortOptions(ParsingUtils.ServerSortConditions sortOptions) {
		this.sortOptions = sortOptions;
	}
	public ParsingUtils.ServerSearchConditions getFilterOptions() {
		return filterOptions;
	}
	public void setFilterOptions(ParsingUtils.ServerSearchConditions filterOptions) {
		this.filterOptions = filterOptions;
	}
	public int getDataSourceId() {
		return dataSourceId;
	}
	public void setDataSourceId(int dataSourceId) {
		this.dataSourceId = dataSourceId;
	}
}
