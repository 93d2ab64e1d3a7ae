/*
 * Holds one user's profile and turns it, plus the device's current position, into text.
 * parseFromString fills a new instance from a server response through either its error branch or
 * its user branch. replaceUserTags swaps <user...> placeholders for profile values and then passes
 * the text to replaceUserLocation. That method takes the position from the application object,
 * falls back to the last GPS fix, and looks up an address only when an address tag is present.
 * With formula mode on, each inserted value is wrapped as STRING{"..."}.
 */
package com.solrafen.snappii.config;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class UserLoginInfo {

	/**
	 * One shared instance, so a setter called on it changes it for every holder. The static block
	 * sets memberId to "-1", which replaceUserTags inserts as an empty string.
	 */
	public static final UserLoginInfo EMPTY_USER = new UserLoginInfo();
	static {
		EMPTY_USER.setId(-1);
		EMPTY_USER.setMemberId("-1");
		EMPTY_USER.setUserType("anonymous");
		EMPTY_USER.setName("");
		EMPTY_USER.setEmail("");
	}

	private static final String TAG = UserLoginInfo.class.getSimpleName();

	/**
	 * Filled by parseFromString's error branch, where the user fields keep their constructor
	 * defaults.
	 */
	private String errorCode;
	private String errorMessage;
	
	private Integer id;
	private String email;
	private String name;
	private String latitude;
	private String longitude;
	private String locationName;
    private String memberId;
    private String companyId;
    private String company;
    private String userType;
	private String userGuid;
    private boolean externalSystemUser;
    private boolean isActivated;

	/**
	 * id -1 makes isAnonymous true and userType reads "anonymous" until replaced; isActivated
	 * starts true.
	 */
	public UserLoginInfo() {
		id = -1;
		email = "";
		name = "";
		latitude = "";
		longitude = "";
		locationName = "";
        memberId = "";
        companyId = "";
        company = "";
        userType = "anonymous";
		userGuid = "";
        externalSystemUser = false;
        isActivated = true;
	}

    public boolean isExternalSystemUser() {
        return externalSystemUser;
    }

    public void setExternalSystemUser(boolean externalSystemUser) {
        this.externalSystemUser = externalSystemUser;
    }

	public void setId(Integer id) {
		this.id = id;
	}

	@Deprecated
	public Integer getId() {
		return id;
	}

	/**
	 * Unlike getId, maps a null id to -1 instead of returning null.
	 */
	public int getID() {
		return id == null ? -1 : id.intValue();
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Malformed JSON makes the Gson parser throw. When an error key is present, only the error
	 * code and message are set and the rest stays anonymous. Otherwise user.id, email, name and
	 * location with latitude and longitude must exist; a missing one makes get return null and the
	 * next call throw. The other user fields are optional and keep their defaults.
	 */
	public static UserLoginInfo parseFromString(final String json) {
		UserLoginInfo resultInfo = new UserLoginInfo();
		JsonObject responseJson = new JsonParser().parse(json).getAsJsonObject();
		if (responseJson.has("error")) {
			JsonObject errorJson = responseJson.get("error").getAsJsonObject();
			resultInfo.setErrorCode(errorJson.get("code").getAsString());
			resultInfo.setErrorMessage(errorJson.get("message").getAsString());
		} else {
			JsonObject userJson = responseJson.get("user").getAsJsonObject();
			resultInfo.setId(userJson.get("id").getAsInt());
			resultInfo.setEmail(userJson.get("email").getAsString());
			resultInfo.setName(userJson.get("name").getAsString());
            if (userJson.has("userType")) {
                resultInfo.setUserType(userJson.get("userType").getAsString());
            }
			if (userJson.has("userGuid")) {
				resultInfo.setUserGuid(userJson.get("userGuid").getAsString());
			}
            if (userJson.has("memberId")) {
                resultInfo.setMemberId(userJson.get("memberId").getAsString());
            }
            if (userJson.has("company")) {
                resultInfo.setCompany(userJson.get("company").getAsString());
            }
            if (userJson.has("companyId")) {
                resultInfo.setCompanyId(userJson.get("companyId").getAsString());
            }

			JsonObject locationJson = userJson.get("location").getAsJsonObject();
			resultInfo.setLatitude(locationJson.get("latitude").getAsString());
			resultInfo.setLongitude(locationJson.get("longitude").getAsString());
            if (locationJson.has("locationName")) {
                resultInfo.setLocationName(locationJson.get("locationName").getAsString());
            }
            if (userJson.has("isActivated")) {
                resultInfo.setActivated(userJson.get("isActivated").getAsBoolean());
            } else {
                resultInfo.setActivated(true);
            }
		}
		return resultInfo;
	}

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberId() {
        return memberId;
    }

	/**
	 * replaceUserTags and replaceUserLocation pick tags by index, so reordering this array changes
	 * which value replaces which tag. Every tag ends in '>', so none occurs inside another:
	 * "<user.location>" does not match within "<user.location.latitude>", and the order of
	 * replacement does not change the result.
	 */
	public static final String[] USER_VALUES = {"<user.userName>", "<user.emailAddress>", "<user.memberId>", "<user.guid>", "<user.userType>", "<user.location>", "<user.company>","<user.companyId>"
			, "<user.location.latitude>", "<user.location.longitude>", "<user.location.textAddress>", "<user.location.textAddress.city>", "<user.location.textAddress.country>", "<user.location.textAddress.region>", "<user.location.textAddress.zip>"
	};

	public static String replaceUserTags(String rawString, UserLoginInfo userLoginInfo){
		return replaceUserTags(rawString, userLoginInfo, false);
	}

	/**
	 * Returns the input unchanged, with no lookups, when it contains no "<user"; a null rawString
	 * makes indexOf throw. A null userLoginInfo is replaced by a default instance, so tags get
	 * empty values and userType "anonymous".
	 */
	public static String replaceUserTags(String rawString, UserLoginInfo userLoginInfo, boolean forFormulaCalculation) {
		String resultString = rawString;

		if (resultString.indexOf("<user") >= 0) {

	        String userName;
	        String emailAddress;
	        String memberId;
	        String guid;
	        String userType;
			String company;
			String companyId;

			if (userLoginInfo==null)
	        	userLoginInfo = new UserLoginInfo();

			userName = userLoginInfo.getName();
			emailAddress = userLoginInfo.getEmail();
	        memberId = "-1".equals(userLoginInfo.getMemberId()) ? "" : userLoginInfo.getMemberId();
	        guid = userLoginInfo.getUserGuid();
	        userType = userLoginInfo.getUserType();
			company = userLoginInfo.getCompany();
			companyId = userLoginInfo.getCompanyId();

			// Example: name Ann becomes STRING{"Ann"}, and an empty name becomes STRING{""}.
			if (forFormulaCalculation) {
				String formatForFormulas = "STRING{\"%s\"}";

				userName = String.format(formatForFormulas, userName);
				emailAddress = String.format(formatForFormulas, emailAddress);
				memberId = String.format(formatForFormulas, memberId);
				guid = String.format(formatForFormulas, guid);
				userType = String.format(formatForFormulas, userType);
				company = String.format(formatForFormulas, company);
				companyId = String.format(formatForFormulas, companyId);
			}

			// String.replace changes every occurrence. Index 5, "<user.location>", is left for
			// replaceUserLocation along with the other location tags.
			resultString = resultString.replace(USER_VALUES[0], userName).
	                replace(USER_VALUES[1], emailAddress).
	                replace(USER_VALUES[2], memberId).
	                replace(USER_VALUES[3], guid).
	                replace(USER_VALUES[4], userType).
					replace(USER_VALUES[6], company).
					replace(USER_VALUES[7], companyId);

			resultString = replaceUserLocation(resultString, forFormulaCalculation);

	    }
		return resultString;
	}

	/**
	 * Does nothing unless the text contains "<user.location". The position comes from the
	 * application's cached Location, else the last GPS fix, which may also be null. If
	 * Utils.isLocationEmpty reports no position, every location tag becomes "", unwrapped even in
	 * formula mode.
	 */
	private static String replaceUserLocation(String inputString, boolean forFormulas) {
		String result = inputString;
		if (StringUtils.contains(inputString, "<user.location")) {
			String fullAdress = "";
			String streetAddress = "";
			String city = "";
			String region = "";
			String country = "";
			String zip = "";
			String lat = "";
			String lon = "";
			String userLocation = "";
			Location currentLoc = SnappiiApplication.getInstance().getLocation();
			Address currentAddress = SnappiiApplication.getInstance().getAddress();
			if (currentLoc == null) {
				LocationManager locman = ((LocationManager)SnappiiApplication.getContext().getSystemService(Context.LOCATION_SERVICE));
				currentLoc = locman.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (!Utils.isLocationEmpty(currentLoc)) {
				// The address is looked up only when a textAddress tag is present: the cached
				// Address first, else a lookup by latitude and longitude.
				if (StringUtils.contains(result, "<user.location.textAddress")) {
					if (currentAddress == null) {
						currentAddress = LocationUtils.getAddressByLocation(currentLoc.getLatitude(), currentLoc.getLongitude());
					}
					if (currentAddress != null) {
						fullAdress = Utils.checkStringForNull(LocationUtils.addressToString(currentAddress));
						String thoroughfare = currentAddress.getThoroughfare();
						String subThoroughfare = currentAddress.getSubThoroughfare();
						// Example: thoroughfare "Main St" and subThoroughfare "12" give "Main St,
						// 12". If only one is non-empty, that one is used alone.
						streetAddress = Utils.checkStringForNull(StringUtils.isEmpty(subThoroughfare) ? thoroughfare
								: StringUtils.isEmpty(thoroughfare) ? subThoroughfare : thoroughfare + ", " + subThoroughfare);
						city =  Utils.checkStringForNull(currentAddress.getLocality());
						region = Utils.checkStringForNull(currentAddress.getAdminArea());
						country = Utils.checkStringForNull(currentAddress.getCountryName());
						zip = Utils.checkStringForNull(currentAddress.getPostalCode());
					} else {
						// Latitude and longitude are still filled in below even when every text
						// field reads N/A.
						fullAdress = "N/A";
						streetAddress = "N/A";
						city = "N/A";
						region = "N/A";
						country = "N/A";
						zip = "N/A";
					}
				}
				lat = String.valueOf(currentLoc.getLatitude()).replace(",", ".");
				lon = String.valueOf(currentLoc.getLongitude()).replace(",", ".");
				// Example: latitude 51.5 and longitude -0.12 give "51.5, -0.12" for
				// <user.location>, or STRING{"51.5, -0.12"} in formula mode.
				userLocation = String.format("%s, %s", lat, lon);

				String formatForFormulas = "STRING{\"%s\"}";

				if (forFormulas) {
					lat = String.format(formatForFormulas, lat);
					lon = String.format(formatForFormulas, lon);
					userLocation = String.format(formatForFormulas, userLocation);
					fullAdress = String.format(formatForFormulas, fullAdress);
					streetAddress = String.format(formatForFormulas, streetAddress);
					city = String.format(formatForFormulas, city);
					region = String.format(formatForFormulas, region);
					country = String.format(formatForFormulas, country);
					zip = String.format(formatForFormulas, zip);
				}
			}
			result = result.replace(USER_VALUES[5], userLocation);
			result = result.replace(USER_VALUES[8], lat)
			.replace(USER_VALUES[9], lon)
			.replace("<user.location.textAddress.address>", streetAddress)
			.replace(USER_VALUES[11], city)
			.replace(USER_VALUES[13], region)
			.replace(USER_VALUES[12], country)
			.replace(USER_VALUES[14], zip)
			.replace(USER_VALUES[10], fullAdress);

		}
		return result;
	}

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getUserType() {
        return userType;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

    public boolean isActivated() {
        return isActivated;
    }

    public void setActivated(boolean isActivated) {
        this.isActivated = isActivated;
    }

	public String getUserGuid() {
		return userGuid;
	}

	public void setUserGuid(String userGuid) {
		this.userGuid = userGuid;
	}

    public boolean isAnonymous() {
        // Compares by unboxing id, so after setId(null) this throws NullPointerException, whereas
        // getID returns -1.
        return id == -1;
    }

	@Override
	public String toString() {
		// A default instance prints [, -1, anonymous].
		return "[" + getEmail() + ", " +  getID() + ", " + getUserType() + "]";
	}
}
