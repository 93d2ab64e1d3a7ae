/*
 * Turns a list's server search and sort settings, read from Gson JSON, into ServerSearchConditions
 * and ServerSortConditions holders, and later fills runtime values into the parsed search
 * conditions. parseServerConditions builds WhereItems from a "whereClause" that may be one object
 * or an array, and collects web-service input parameters through parseRequestParams. The caller
 * fills searchFilterValues and then calls replaceVariables, isFilterReady or assignToQuery. Each
 * of these works on a new copy in which "<name>" placeholders are resolved from that map, from the
 * device location, or from user and device tags. A non-empty replaced where-list is wrapped in an
 * AND bracket pair, and a list value expands into its own bracketed group of OR items.
 */
package com.solrafen.snappii.utils;

import android.location.Location;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceWebServiceSettings;
import com.solrafen.snappii.database.ServerRequestParam;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.values.SBooleanValue;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SListValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ParsingUtils {

	/**
	 * If rawJson is null or not an object, an empty holder is returned with mode ALL_NOT_REQUIRED.
	 * Where items are parsed only when "isEnabled" reads as the string "true". Request params are
	 * parsed for any object input, whether or not search is enabled.
	 */
	public static ServerSearchConditions parseServerConditions(JsonElement rawJson, DataSource dataSource) {
		ServerSearchConditions result = new ServerSearchConditions();
		if (rawJson != null && !rawJson.isJsonNull() && rawJson.isJsonObject()) {
            JsonObject listSearchOptionsObj = rawJson.getAsJsonObject();
            if (listSearchOptionsObj.get("isEnabled") != null && "true".equals(listSearchOptionsObj.get("isEnabled").getAsString())) {
				// fromInt throws IllegalArgumentException for a mode outside 0 to 3, and the
				// exception leaves this method.
				result.searchFilterMode = listSearchOptionsObj.has("searchFilterMode") ?
					ServerSearchConditions.SearchFilterMode.fromInt(
						listSearchOptionsObj.get("searchFilterMode").getAsInt()) :
					ServerSearchConditions.SearchFilterMode.ALL_NOT_REQUIRED;

                if (listSearchOptionsObj.get("whereClause") != null) {
                    ArrayList<JsonObject> whereClause = new ArrayList<JsonObject>();
                    JsonElement whereClauseElement = listSearchOptionsObj.get("whereClause");
                    if (whereClauseElement != null) {
                        if (whereClauseElement.isJsonArray()) {
                            JsonArray whereClauseArr = whereClauseElement.getAsJsonArray();
                            for (int i = 0; i < whereClauseArr.size(); i++) {
                                // Every array element must be a JSON object, because
                                // getAsJsonObject throws for any other element type.
                                whereClause.add(whereClauseArr.get(i).getAsJsonObject());
                            }
                        } else if (whereClauseElement.isJsonObject()) {
                            whereClause.add(whereClauseElement.getAsJsonObject());
                        }
                    }

                    for (JsonObject aWhereClause : whereClause) {
                        JsonObject whereClauseItem = aWhereClause.getAsJsonObject();
                        // Each clause must have "fieldId", "operator", "value" and "comparator"
                        // keys. A clause whose value is JSON null is skipped entirely.
                        String fieldId = whereClauseItem.get("fieldId").getAsString();
                        String operator = whereClauseItem.get("operator").getAsString();

                        if (!whereClauseItem.get("value").isJsonNull()) {
                            String value = whereClauseItem.get("value").getAsString();
                            String comparator = whereClauseItem.get("comparator").getAsString().toUpperCase();
                            // A field id that is not found in the data source drops the clause
                            // silently.
                            DataField field = dataSource.getFieldById(fieldId);
                            if (field != null) {
                                AdvancedSearchCondition advSearchCondition = AdvancedSearchCondition.fromServerOperator(operator, field);
                                WhereItem advSearchQueryItem = null;
                                if (field.getFieldType().equals("location")) {
                                    // For example, "<user.location>:5" gives location
                                    // "<user.location>" and distance "5". A value with no colon or
                                    // with extra colons does not give exactly two parts, so no
                                    // item is built.
                                    String[] arr = value.split(":");
                                    if (arr.length == 2) {
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        map.put("location", arr[0].trim());
                                        map.put("distance", arr[1].trim());

                                        advSearchQueryItem = new WhereItem(field, advSearchCondition, map, comparator);
                                    }
                                } else {
                                    advSearchQueryItem = new WhereItem(field, advSearchCondition, value, comparator);
                                }
                                // Malformed location values ("location:distance" expected) are skipped
                                if (advSearchQueryItem != null) {
                                    // An absent "required" key counts as false.
                                    advSearchQueryItem.setRequired(whereClauseItem.has("required") && whereClauseItem.get("required").getAsBoolean());

                                    result.whereItems.add(advSearchQueryItem);
                                }
                            }
                        }
                    }

                    // "applyAlways" is read only when a whereClause exists, and in that case it
                    // must be present. Otherwise isAlwaysApply keeps its default of false.
                    result.isAlwaysApply = listSearchOptionsObj.get("applyAlways").getAsBoolean();
                }
            }

			// This replaces the default empty list, and parseRequestParams may return null. The
			// later methods check requestParams for null for this reason.
			result.requestParams = parseRequestParams(listSearchOptionsObj, dataSource);
        }
		return result;
	}

	/**
	 * Returns null, not an empty list, unless the data source is a web service with a select
	 * command and the JSON has "inputParameters". A parameter whose name is not declared in the
	 * select request params is dropped. The required flag comes from that declaration, not from
	 * the JSON.
	 */
	public static List<ServerRequestParam> parseRequestParams(JsonObject rawJson, DataSource dataSource) {
  		List<ServerRequestParam> requestParams = null;
		if(dataSource != null) {
			boolean isWebDataSource = (dataSource.getType() == DataSource.Type.WEB_SERVICE);
			if (isWebDataSource &&
					dataSource.getWebSettings().isHasSelectCommand() &&
					rawJson.has("inputParameters")) {
				HashMap<String,DataSourceWebServiceSettings.WebServiceRequestParam> webServiceRequestParams =
						dataSource.getWebSettings().getSelectRequestParams();
				requestParams = new ArrayList<>();
				JsonArray requestParamsArray = rawJson.getAsJsonArray("inputParameters");
				for (int i = 0; i < requestParamsArray.size(); i++) {
					JsonObject requestParam = requestParamsArray.get(i).getAsJsonObject();
					String paramName = requestParam.get("paramName").getAsString();
					String paramValue = requestParam.get("value").getAsString();
					DataSourceWebServiceSettings.WebServiceRequestParam webServiceRequestParam =
							webServiceRequestParams.get(paramName);
					if (webServiceRequestParam != null) {
						requestParams.add(new ServerRequestParam(paramName, paramValue, webServiceRequestParam.required));
					}
				}
			}
		}
		return requestParams;
	}

    /**
     * Returns an empty holder for null or non-object input, or when "isEnabled" is missing or
     * false.
     */
    public static ServerSortConditions parseServerSortConditions(JsonElement listSortOptions) {
        ServerSortConditions result = new ServerSortConditions();

        if (listSortOptions != null && !listSortOptions.isJsonNull() && listSortOptions.isJsonObject()) {
            JsonObject listSortOptionsObj = listSortOptions.getAsJsonObject();

            if (listSortOptionsObj.has("isEnabled") && listSortOptionsObj.get("isEnabled").getAsBoolean()) {
                ArrayList<JsonObject> sortBy = new ArrayList<JsonObject>();
                JsonElement sortByElement = listSortOptionsObj.get("sortBy");
                // A JSON null "sortBy" is treated like a missing one, so no options are added and
                // alwaysApplyServerSortOptions stays false.
                if (sortByElement != null && !sortByElement.isJsonNull()) {
                    if (sortByElement.isJsonArray()) {
                        JsonArray sortByArr = sortByElement.getAsJsonArray();
                        for (int i = 0; i < sortByArr.size(); i++) {
                            sortBy.add(sortByArr.get(i).getAsJsonObject());
                        }
                    } else if (sortByElement.isJsonObject()) {
                        sortBy.add(sortByElement.getAsJsonObject());
                    }

                    for (JsonObject aSortBy : sortBy) {
                        JsonObject curOpt = aSortBy.getAsJsonObject();
                        SortOption sortOption = new SortOption();
                        sortOption.setFieldId(curOpt.get("name").getAsString());
                        // Every parsed option starts out checked.
                        sortOption.setChecked(true);
                        // The sort type is upper-cased, so "asc" is stored as "ASC".
                        sortOption.setSortType(curOpt.get("sortType").getAsString().toUpperCase());

                        result.serverSortOptions.add(sortOption);
                    }

                    // "applyAlways" is required whenever sortBy is present.
                    result.alwaysApplyServerSortOptions = listSortOptionsObj.get("applyAlways").getAsBoolean();
                }
            }
        }

        return result;
    }

    /*
     * Holds server search filter criteria
     * */
    public static class ServerSearchConditions {
        /**
         * Parsed conditions. They may still contain "<name>" placeholders until a replace step
         * runs.
         */
        public List<WhereItem> whereItems = new ArrayList<WhereItem>();
        /**
         * This can become null after parseServerConditions, when parseRequestParams returns null.
         */
        public List<ServerRequestParam> requestParams = new ArrayList<>();
        public boolean isAlwaysApply = false;
        public SearchFilterMode searchFilterMode = SearchFilterMode.ALL_NOT_REQUIRED;
        /**
         * Runtime filter values, keyed by the variable name without angle brackets. For example,
         * the placeholder "<city>" looks up the key "city".
         */
        public HashMap<String, SValue> searchFilterValues = new HashMap<String, SValue>();


		private enum SearchFilterMode {
			ALL_NOT_REQUIRED(0),
			ALL_REQUIRED(1),
			AT_LEAST_ONE_REQUIRED(2),
			CUSTOM(3);

			public final int value;
			SearchFilterMode(int mode) {
				this.value = mode;
			}
			/**
			 * Maps the integer stored in JSON to a mode and rejects any unknown number.
			 */
			public static SearchFilterMode fromInt(int mode) {
				switch (mode) {
					case 0:
						return ALL_NOT_REQUIRED;
					case 1:
						return ALL_REQUIRED;
					case 2:
						return AT_LEAST_ONE_REQUIRED;
					case 3:
						return CUSTOM;
					default:
						throw new IllegalArgumentException();
				}
			}
		}

        /**
         * The excluding variant. An item or parameter whose placeholder has no usable value is
         * left out, not kept.
         */
        public  ServerSearchConditions replaceVariables() {
            return replaceVariables(true);
        }


        /**
         * With excludeEmpty false, unresolved entries are kept, either unchanged or as copies with
         * blank values, so readiness checks can still see them. The returned copy does not carry
         * over searchFilterValues.
         */
        private ServerSearchConditions replaceVariables(boolean excludeEmpty) {
            ServerSearchConditions newConditions = new ServerSearchConditions();

            newConditions.isAlwaysApply = isAlwaysApply;
			newConditions.searchFilterMode = searchFilterMode;

			if (requestParams != null) {
				newConditions.requestParams = replaceRequestParams(excludeEmpty, requestParams);
			}

			if (whereItems != null) {
				newConditions.whereItems = replaceSearchFilter(excludeEmpty, whereItems);
			}

            return newConditions;
        }

		/**
		 * A constant source becomes the value directly. A placeholder source gets its value from
		 * searchFilterValues. For example, source "<zip>" with zip mapped to "10001" gives value
		 * "10001". An unresolved placeholder is either dropped or kept as the original parameter
		 * with no value assigned.
		 */
		private List<ServerRequestParam> replaceRequestParams(boolean excludeEmpty, List<ServerRequestParam> requestParams) {
			List<ServerRequestParam> replacedRequestParams = new ArrayList<>();
			for (ServerRequestParam requestParam : requestParams) {
				// Value sources must be non-null, because parseFilter calls startsWith on its
				// argument.
				String filter = parseFilter(requestParam.getValueSource());
				if (StringUtils.isEmpty(filter)) {
					// value is constant, do nothing, just reassign it
					ServerRequestParam replacedRequestParam =
							new ServerRequestParam(requestParam.getName(),
												   requestParam.getValueSource(),
												   requestParam.isRequired());
					replacedRequestParam.setValue(requestParam.getValueSource());
					replacedRequestParams.add(replacedRequestParam);
				} else if (searchFilterValues == null) {
					if (!excludeEmpty)
						replacedRequestParams.add(requestParam);
					continue;
				} else {
					SValue filterValue = searchFilterValues.get(filter);
					if (filterValue == null || filterValue.isEmpty()) {
						if (!excludeEmpty)
							replacedRequestParams.add(requestParam);
					} else {
						ServerRequestParam replacedRequestParam =
								new ServerRequestParam(requestParam.getName(),
													   requestParam.getValueSource(),
													   requestParam.isRequired());
						replacedRequestParam.setValue(filterValue.getTextValue());
						replacedRequestParams.add(replacedRequestParam);
					}
				}
			}
			return replacedRequestParams;
		}

		/**
		 * Builds a new where-list. Location items and single-value items are resolved by separate
		 * rules, and the result is then bracketed as a whole.
		 */
		private List<WhereItem> replaceSearchFilter(boolean excludeEmpty, List<WhereItem> whereItems) {
			ArrayList<WhereItem> replacedWhereItems = new ArrayList<WhereItem>();
			Iterator<WhereItem> itQueryItem = whereItems.iterator();
			while (itQueryItem.hasNext()) {
				WhereItem curItem = itQueryItem.next();
				if (curItem.getField().getFieldType().equals("location")) {
							String locationFilterVal = curItem.getQueryVarValue("location");
							// The location comes from the device here. If the application has no
							// current location, the item cannot be resolved.
							if (locationFilterVal.contains("<user.location>")) {
								Location currentLoc = SnappiiApplication.getInstance().getLocation();
								if (currentLoc != null) {
									String lat = String.valueOf(currentLoc.getLatitude()).replace(",", ".");
									String lon = String.valueOf(currentLoc.getLongitude()).replace(",", ".");

									String distanceVal = curItem.getQueryVarValue("distance");
									// The distance may be a constant such as "5" or a placeholder.
									// A placeholder with no non-empty value makes distanceVal
									// null, which leads to the drop or empty-copy branch.
									String distanceFilterFieldName = parseFilter(distanceVal);
									if (StringUtils.isNotBlank(distanceFilterFieldName)) {
										SValue sDistanceValue = searchFilterValues != null ? searchFilterValues.get(distanceFilterFieldName) : null;
										distanceVal = (sDistanceValue != null && !sDistanceValue.isEmpty()) ? sDistanceValue.getTextValue() : null;
									}
									if (StringUtils.isNotBlank(distanceVal)) {
										HashMap<String, String> map = new HashMap<String, String>();
										// Coordinates are joined as "lat,lon", which replaces the
										// placeholder text.
										map.put("location", String.format("%s,%s", lat, lon));
										map.put("distance", distanceVal);
										WhereItem replacedQueryItem =
												new WhereItem(curItem.getField(), curItem.getCondition(), map, curItem.getComparator());
										replacedWhereItems.add(replacedQueryItem);
									} else if (!excludeEmpty) {
										replacedWhereItems.add(copyItemWithEmptyValue(curItem));
									}
								} else if (!excludeEmpty) {
									replacedWhereItems.add(curItem);
								}
							} else {
								// Only a placeholder bound to an SLocationValue is resolved in
								// this branch. Any other location value, including an unknown
								// placeholder, goes to the else branch below.
								String filter = parseFilter(locationFilterVal);

								if (searchFilterValues != null
									&& searchFilterValues.containsKey(filter)
									// Check if Filter value of location type
									&& (searchFilterValues.get(filter) instanceof SLocationValue)
									) {
									SLocationValue locationValue = (SLocationValue) searchFilterValues.get(filter);
									if (locationValue == null || locationValue.isEmpty()) {
										if (!excludeEmpty)
											replacedWhereItems.add(copyItemWithEmptyValue(curItem));
									} else {
										String lat = String.valueOf(locationValue.getLatitude()).replace(",", ".");
										String lon = String.valueOf(locationValue.getLongitude()).replace(",", ".");

										// Distance is resolved the same way as in the
										// device-location branch.
										String distanceFilterVal = curItem.getQueryVarValue("distance");
										String distanceFilterFieldName = parseFilter(distanceFilterVal);
										String distanceVal = distanceFilterVal;
										if (StringUtils.isNotBlank(distanceFilterFieldName)) {
											SValue sDistanceValue = searchFilterValues.get(distanceFilterFieldName);
											if(sDistanceValue != null && !sDistanceValue.isEmpty()){
												distanceVal = sDistanceValue.getTextValue();
											}else {
												distanceVal = null;
											}
										}

										if (StringUtils.isNotBlank(distanceVal)) {
											HashMap<String, String> map = new HashMap<String, String>();
											map.put("location", String.format("%s,%s", lat, lon));
											map.put("distance", distanceVal);
											WhereItem replacedQueryItem =
													new WhereItem(curItem.getField(), curItem.getCondition(), map, curItem.getComparator());
											replacedWhereItems.add(replacedQueryItem);
										}
									}
								} else {
									if (!excludeEmpty) {
										replacedWhereItems.add(copyItemWithEmptyValue(curItem));
									}
								}
							}
						} else {
					// A non-location item carries one value. User tags and then device tags are
					// substituted before placeholder lookup.
					String val = curItem.getQuerySingleVarValue();
					if (val != null) {
						val = Utils.replaceDeviceTags(UserLoginInfo.replaceUserTags(val,
								SnappiiApplication.getInstance().getUserInfo()));
						String filter = parseFilter(val);
						if (searchFilterValues != null && searchFilterValues.containsKey(filter)) {
							SValue value = searchFilterValues.get(filter);
							if(value == null || value.isEmpty()) {
								if(!excludeEmpty)
									replacedWhereItems.add(copyItemWithEmptyValue(curItem));
							} else if (value instanceof SListValue) {
								if(!((SListValue) value).getData().isEmpty()) {
									replacedWhereItems.add(new WhereItem(null,
											AdvancedSearchCondition.LEFT_BRACKET,
											"",
											curItem.getComparator()));
									for (String listItemValue : ((SListValue) value).getData()) {
										WhereItem replacedQueryItem =
												new WhereItem(curItem.getField(),
														curItem.getCondition(),
														listItemValue,
														"OR");

										replacedWhereItems.add(replacedQueryItem);
									}
									replacedWhereItems.add(new WhereItem(null,
											AdvancedSearchCondition.RIGHT_BRACKET,
											"",
											curItem.getComparator()));
								} else if (!excludeEmpty) {
									replacedWhereItems.add(copyItemWithEmptyValue(curItem));
								}
							} else {
								// Calendar values are formatted to UTC with their own format, and
								// booleans become "true" or "false". Any other value uses its text
								// form.
								if (value instanceof SCalendarValue) {
									SCalendarValue calendarValue = (SCalendarValue) value;
									val = DateTimeUtils.formatLocalDateTimeToUTC(calendarValue.getFormat(),
											calendarValue.getCalendar().getTime());
								} else if (value instanceof SBooleanValue) {
									val = ((SBooleanValue) value).asBoolean() ? "true" : "false";
								} else {
									val = value.getTextValue();
								}
								WhereItem replacedQueryItem = new WhereItem(curItem.getField(), curItem.getCondition(), val, curItem.getComparator());
								replacedWhereItems.add(replacedQueryItem);
							}
						} else if ((filter != null || (excludeEmpty && val.isEmpty()))) {
							if (!excludeEmpty)
									replacedWhereItems.add(copyItemWithEmptyValue(curItem));
						} else {
							// A constant value passes through with its tags already replaced.
							WhereItem replacedQueryItem = new WhereItem(curItem.getField(), curItem.getCondition(), val, curItem.getComparator());
							replacedWhereItems.add(replacedQueryItem);
						}
					} else if (!excludeEmpty) {
						replacedWhereItems.add(copyItemWithEmptyValue(curItem));
					}
				}
			}
			// Enclose conditions into braces
			if (!replacedWhereItems.isEmpty()) {
				// The whole list is wrapped in brackets joined by AND, giving "(", then the items,
				// then ")". An empty list gets no brackets.
				replacedWhereItems.add(0, new WhereItem(null,
						AdvancedSearchCondition.LEFT_BRACKET,
						"",
						"AND"));
				replacedWhereItems.add(replacedWhereItems.size(), new WhereItem(null,
						AdvancedSearchCondition.RIGHT_BRACKET,
						"",
						"AND"));
			}

			return replacedWhereItems;
        }

        /**
         * Keeps the field, condition, comparator and required flag, and sets every query variable
         * to "". The map is copied into a new HashMap, so the source item's variables are not
         * changed.
         */
        private WhereItem copyItemWithEmptyValue(WhereItem whereItem) {
            HashMap<String, String> newQueryVars = new HashMap<>(whereItem.getQueryVars());
			for (Map.Entry<String, String> entry : newQueryVars.entrySet()) {
				entry.setValue(StringUtils.EMPTY);
			}
            WhereItem copy = new WhereItem(whereItem.getField(),
                    whereItem.getCondition(),
                    newQueryVars,
                    whereItem.getComparator());
            copy.setRequired(whereItem.isRequired());
            return copy;
        }

		/**
		 * "<city>" gives "city". "<>" and "city" both give null, since the text must be longer
		 * than two characters and be wrapped in angle brackets.
		 */
		private String parseFilter(String val) {
			String varName = null;
			if (val.startsWith("<") && val.endsWith(">") && val.length() > 2) {
				varName = val.substring(1, val.length() - 1);
			}
			return varName;
		}

		/**
		 * Lists placeholder names from the where-items first, then from the request params, in
		 * that order. Duplicates are kept. The scan covers newConditions' lists, which hold the
		 * same items as this object.
		 */
		@SuppressWarnings("unused")
		public List<String> getVariables() {
			ServerSearchConditions newConditions = new ServerSearchConditions();
			if (whereItems != null) {
				newConditions.whereItems.addAll(whereItems);
			}
			if (requestParams != null) {
				newConditions.requestParams.addAll(requestParams);
			}
			newConditions.replaceVariables(false);
			List<String> dependencies = new ArrayList<>();
			Iterator<WhereItem> itQueryItem = newConditions.whereItems.iterator();
			String varName;
			while (itQueryItem.hasNext()) {
				WhereItem curItem = itQueryItem.next();
				for (String key : curItem.getQueryVars().keySet()) {
					String val = curItem.getQueryVarValue(key);
					if (val != null) {
						varName = parseFilter(val);
						if (StringUtils.isNotBlank(varName)) {
							dependencies.add(varName);
						}
					}
				}
			}
			for (ServerRequestParam requestParam : newConditions.requestParams) {
				varName = parseFilter(requestParam.getValueSource());
				if (StringUtils.isNotBlank(varName)) {
					dependencies.add(varName);
				}
			}
			return dependencies;
		}

		/**
		 * The starting value depends on the mode. AT_LEAST_ONE_REQUIRED starts false and ORs item
		 * readiness into it. ALL_REQUIRED and CUSTOM start true and AND item readiness into it.
		 * ALL_NOT_REQUIRED ignores the items. For example, with AT_LEAST_ONE_REQUIRED and items
		 * not ready then ready, the result is false, then false, then true. With no real items it
		 * stays false.
		 */
		public boolean isFilterReady() {
			boolean result = false;
			// The non-excluding variant keeps unresolved items as blank copies, so they count
			// against readiness instead of disappearing.
			ServerSearchConditions replacedFilter = replaceVariables(false);

			boolean isReady;
			switch (searchFilterMode) {
				case ALL_REQUIRED:
				case CUSTOM:
					isReady = true;
					break;
				case AT_LEAST_ONE_REQUIRED:
					isReady = false;
					break;
				case ALL_NOT_REQUIRED:
				default:
					isReady = true;
			}
			SearchFilterMode filterMode = replacedFilter.searchFilterMode;
			List<WhereItem> searchFiltersList = replacedFilter.whereItems;
			List<ServerRequestParam> requestParams = replacedFilter.requestParams;

			if (filterMode != SearchFilterMode.ALL_NOT_REQUIRED) {
				for (WhereItem item : searchFiltersList) {
					// Service items, such as the bracket markers, have no value of their own and
					// are skipped.
					if (item.isServiceItem()) continue;
					switch (filterMode) {
						case CUSTOM:
							isReady &= item.isReadyForSearch(true);
							break;
						case ALL_REQUIRED:
							isReady &= item.isReadyForSearch(false);
							break;
						case AT_LEAST_ONE_REQUIRED:
							isReady |= item.isReadyForSearch(false);
						case ALL_NOT_REQUIRED:
					}
				}
			}
			// Every request param must be ready as well, but they are checked only if the
			// where-items already passed. The loop stops at the first param that is not ready.
			if (isReady && (requestParams != null) && !requestParams.isEmpty()) {
				for (ServerRequestParam param : requestParams) {
					isReady &= param.isReady();
					if (!isReady) break;
				}
			}
			result = isReady;
			return result;
		}

		/**
		 * Changes the given query and returns it. It uses the excluding variant, so unresolved
		 * placeholders are left out. Both lists set on the query are non-null, because a new
		 * holder's defaults are used wherever this holder's lists are null.
		 */
		public SelectDataQuery assignToQuery(SelectDataQuery query) {
			ServerSearchConditions newFilter = replaceVariables();
			query.setRequestParams(newFilter.requestParams);
			query.setWhereItems(newFilter.whereItems);
			return query;
		}
    }
    /*
     * Holds server sort options
     * */
    public static class ServerSortConditions {
        /**
         * Parsed sort options, each marked checked, with an upper-cased sort type.
         */
        public List<SortOption> serverSortOptions = new ArrayList<SortOption>();
        public boolean alwaysApplyServerSortOptions = false;
    }
}
