package com.solrafen.snappii.network;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.Category;
import com.solrafen.snappii.database.DataSourceCustomCommandResult;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataSourceOperationResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.commands.GetAppConfigCommand;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.network.transferobjects.CommunityQuestionsResult;
import com.solrafen.snappii.network.transferobjects.CommunityResponse;
import com.solrafen.snappii.network.transferobjects.QRCode;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SDealValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SListItem;
import com.solrafen.snappii.values.SValue;
import com.xfusion_media.oregon_athletics.R;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the app's backend (the request processor). Every call is a command posted to the
 * processor URL with "cmd" and "format=json"; the server answers 200 with JSON (or plain text) and
 * any other status with an XML &lt;error&gt; body.
 * <p>
 * Calls that take an AsyncHandler run in the background when a handler is given and report to it on
 * the main thread (the method then returns null); with a null handler they run on the calling
 * thread and return the result. destroy() cancels the background calls this instance started, so
 * their handlers are not called any more.
 */
public class NewSnappiiRequestor {

    public static final String TAG = NewSnappiiRequestor.class.getSimpleName();

    /**
     * Version of the config format this code reads; sent with branched config requests.
     */
    public static final int CODE_VERSION = 1;

    private static NewSnappiiRequestor sharedInstance;
    /**
     * Both statics are made lazily under the class lock by their synchronized getters.
     */
    private static OkHttpClient httpClient;

    private final OkHttpClient client;
    private final ApiResponseHandler responseHandler = new ApiResponseHandler();
    /**
     * Background calls this instance started, guarded by the list's own lock. start() drops
     * finished ones, and destroy() cancels and clears the rest.
     */
    private final List<AsyncTask<Void, ?, ?>> tasks = new ArrayList<>();
    private final Gson gson = new Gson();

    public NewSnappiiRequestor() {
        // Every instance uses the one static client, so all calls share its connections.
        client = getHttpClient();
    }

    /**
     * Made on first use. The method is synchronized so that racing threads get the same instance.
     */
    public static synchronized NewSnappiiRequestor getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new NewSnappiiRequestor();
        }
        return sharedInstance;
    }

    /**
     * The one HTTP client of the app's calls and downloads.
     */
    static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = HttpClientFactory.createHttpClient();
        }
        return httpClient;
    }

    /**
     * Cancels the background calls still running; their handlers are not called.
     */
    public void destroy() {
        synchronized (tasks) {
            for (AsyncTask<Void, ?, ?> task : tasks) {
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute. true also
                // interrupts a call that is still running.
                task.cancel(true);
            }
            tasks.clear();
        }
    }

    // ---------------------------------------------------------------- app config and info

    /**
     * Sends the built config command as it is; the response body is the config JSON.
     */
    public SyncCallResult getAppConfigExt(GetAppConfigCommand command, AsyncHandler<String> handler) throws IOException {
        RequestParams params = new RequestParams();
        // The command's params are copied as they stand. This path skips command(), so no format,
        // deviceId or appDbId is added here.
        for (Map.Entry<String, Object> entry : command.getParams().entrySet()) {
            params.add(entry.getKey(), entry.getValue());
        }
        return post(params, handler);
    }

    /**
     * Version of the config the server holds for the app, or null when it has none.
     */
    public Long getAppVersion(long appDbId) throws IOException {
        RequestParams params = command("getAppVersion").add("appDbId", String.valueOf(appDbId));
        // call throws IOException on any failed call, so an unreachable server is an exception
        // here, not a null version.
        JsonObject response = parseObject(call(params));
        JsonElement version = response.get("appVersion");
        // An absent key and a JSON null both mean the server holds no version.
        return version == null || version.isJsonNull() ? null : version.getAsLong();
    }

    /**
     * App info ({"info": {...}}) of a customizable app for the given user.
     */
    public String getAppInfo(long appDbId, UserLoginInfo userInfo) throws IOException, NetworkException {
        RequestParams params = command("getAppInfo")
                .add("appDbId", String.valueOf(appDbId))
                .add("userId", String.valueOf(userInfo.getID()))
                .add("userGuid", StringUtils.defaultString(userInfo.getUserGuid()));
        // The exception is rethrown as is, so the caller sees the type the request produced.
        SyncCallResult result = post(params, null);
        if (result.hasError()) {
            throw result.exception;
        }
        return result.validResponse;
    }

    // ---------------------------------------------------------------- users

    /**
     * Logs in; the response is {"user": {...}}. The async handler gets the parsed user.
     */
    public SyncCallResult getUserLogin(String email, String password, String appId,
                                       AsyncHandler<UserLoginInfo> handler) {
        RequestParams params = command("getUserLogin")
                .add("email", email)
                .add("password", password)
                .add("appId", StringUtils.defaultString(appId));
        // With a null handler, userInfoHandler returns null, so the call runs here and returns the
        // unparsed result.
        return post(params, userInfoHandler(handler));
    }

    /**
     * Registers a user and logs it in; null values are not sent. The response is the same as for a
     * login.
     */
    public SyncCallResult signupUser(String email, String password, String userName, String companyId,
                                     String company, String companySize, String phoneNumber,
                                     String jobTitle, String memberId, String custom, String appId,
                                     AsyncHandler<UserLoginInfo> handler) {
        // Only the fields that are set are sent. A null never becomes a param.
        RequestParams params = command("signupUser");
        addIfNotNull(params, "email", email);
        addIfNotNull(params, "password", password);
        addIfNotNull(params, "userName", userName);
        addIfNotNull(params, "companyId", companyId);
        addIfNotNull(params, "company", company);
        addIfNotNull(params, "companySize", companySize);
        addIfNotNull(params, "phoneNumber", phoneNumber);
        addIfNotNull(params, "jobTitle", jobTitle);
        addIfNotNull(params, "memberId", memberId);
        addIfNotNull(params, "custom", custom);
        addIfNotNull(params, "appId", appId);
        return post(params, userInfoHandler(handler));
    }

    /**
     * Changes the signed-in user's email, name and password; the current password authorizes the change. The
     * response is the updated user, as for a login.
     */
    public SyncCallResult getUpdateUser(Integer userId, String email, String name, String newPassword,
                                        String currentPassword, AsyncHandler<UserLoginInfo> handler) {
        // userCommand has already added userId and userName from the stored login. The values here
        // go under the same keys. A null userId is sent as the text "null" by String.valueOf.
        RequestParams params = userCommand("updateUser")
                .add("userId", String.valueOf(userId))
                .add("email", email)
                .add("userName", name)
                .add("password", newPassword)
                .add("oldPassword", currentPassword);
        return post(params, userInfoHandler(handler));
    }

    /**
     * Asks the server to e-mail a new password; the response text contains "Success".
     */
    public String getForgotPassword(String email, AsyncHandler<String> handler) throws IOException {
        // Returns the response text with a null handler. Returns null when the call goes to the
        // background.
        return callOrPost(command("forgotPassword").add("email", email), handler);
    }

    public String resendEmailConfirmation(String email, AsyncHandler<String> handler) throws IOException {
        return callOrPost(command("resendEmailConfirmation").add("email", email), handler);
    }

    /**
     * Removes the logged-in user's account.
     */
    public String removeUser(AsyncHandler<String> handler) throws IOException {
        return callOrPost(userCommand("removeUser"), handler);
    }

    // ---------------------------------------------------------------- submissions and reports

    /**
     * Submits a form's values for the action (e-mail and reports); the response is JSON with the
     * result and the shared reports made.
     */
    public String submitForm(FormAction action, SFormValue formValue,
                             FormSubmitTaskRecord.UserChosenReportType reportType,
                             AsyncHandler<String> handler) throws IOException {
        JSONArray values = new JSONArray();
        for (SValue value : formValue.getValues()) {
            // A value that fails to convert is logged and left out, and the rest are still
            // submitted.
            try {
                values.put(value.toJson());
            } catch (Exception e) {
                Log.e(TAG, "Value left out of submission: " + value.getControlId(), e);
            }
        }
        // A null report type is sent as DEFAULT.
        RequestParams params = userCommand("submitForm")
                .add("formId", formValue.getControlId())
                .add("actionType", StringUtils.defaultString(action.getActionType()))
                .add("actionGuid", StringUtils.defaultString(action.getGuid()))
                .add("reportType", reportType != null ? reportType.name()
                        : FormSubmitTaskRecord.UserChosenReportType.DEFAULT.name())
                .add("data", values.toString());
        return callOrPost(params, handler);
    }

    /**
     * Submits the filled fields of a PDF form; the response is JSON with the filled PDF's url and
     * the shared reports made.
     */
    public SyncCallResult submitPdfForm(String formId, String pdfPath, JsonArray data, AsyncHandler<String> handler) {
        RequestParams params = userCommand("submitPdfForm")
                .add("formId", StringUtils.defaultString(formId))
                .add("path", StringUtils.defaultString(pdfPath))
                .add("data", data.toString());
        return post(params, handler);
    }

    /**
     * Has the server make a PDF report of the items; the handler gets the report's url. With
     * sendEmail the server e-mails the report to the control's address instead.
     */
    public void sendDataItemsPDF(List<DatasourceItem> items, AdvancedControl control, String reportName,
                                 boolean sendEmail, AsyncHandler<String> handler) throws IOException, JSONException {
        JSONArray itemsJson = new JSONArray();
        for (DatasourceItem item : items) {
            JSONObject itemJson = new JSONObject();
            // Only the raw string values go, so each item becomes a flat JSON object of strings.
            for (Map.Entry<String, String> entry : item.getRawValues().entrySet()) {
                itemJson.put(entry.getKey(), entry.getValue());
            }
            itemsJson.put(itemJson);
        }
        RequestParams params = userCommand("sendDataItemsPDF")
                .add("controlId", control.getControlId())
                .add("dataSourceId", String.valueOf(control.getDataSourceId()))
                .add("templateId", String.valueOf(control.getPdfReportTemplateId()))
                .add("reportName", StringUtils.defaultString(reportName))
                .add("sendEmail", sendEmail)
                .add("email", StringUtils.defaultString(control.getEmailAddress()))
                .add("subject", StringUtils.defaultString(control.getSubject()))
                .add("message", StringUtils.defaultString(control.getMessage()))
                .add("items", itemsJson.toString());
        // The method returns nothing. Only the handler sees the url.
        post(params, urlHandler(handler));
    }

    /**
     * Url of a report the server made; the handler gets the url.
     */
    public void getReportLink(String reportId, AsyncHandler<String> handler) {
        post(command("getReportLink").add("reportId", reportId), urlHandler(handler));
    }

    /**
     * Sends the params to an address outside the processor (a form's server action) with the given
     * method ("GET" or "POST"). Returns the body; null when a GET fails.
     */
    public String executeExternalServerRequest(String url, Map<String, String> params, String methodType,
                                               AsyncHandler<String> handler) throws IOException {
        RequestParams requestParams = new RequestParams();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            requestParams.add(entry.getKey(), entry.getValue());
        }
        if (FormAction.METHOD_TYPE_GET.equalsIgnoreCase(methodType)) {
            // An empty param map is passed as null rather than as an empty set.
            GetRequest request = new GetRequest(client, url, requestParams.getParams().isEmpty() ? null : requestParams, handler);
            if (handler == null) {
                // A GET has no SyncCallResult, so a failure shows up as a null body instead of an
                // exception.
                return request.doInBackground();
            }
            start(request);
            return null;
        }
        PostRequest request = new PostRequest(client, url, requestParams, responseHandler, handler);
        if (handler == null) {
            // Unlike a GET, a failed POST throws IOException here.
            return valueOf(request.doInBackground());
        }
        start(request);
        return null;
    }

    // ---------------------------------------------------------------- data sources

    /**
     * Runs a data-source query on the server, for the signed-in user (who owns what it adds), and
     * returns its result (select, add, update or remove result, by the query's type). A query the
     * server refuses gives a failed result; a server that cannot be reached throws.
     */
    public DataSourceOperationResult performQuery(DataQueryBase query) throws IOException {
        // The query's own params are added after the user and distanceUnit params.
        RequestParams params = userCommand(query.getCommand())
                .add("distanceUnit", StringUtils.defaultString(SnappiiApplication.getInstance().getDistanceUnits()));
        for (Map.Entry<String, Object> entry : query.getParams().entrySet()) {
            params.add(entry.getKey(), entry.getValue());
        }
        // dataSourceReply turns a refused call into a success:false reply, so parseResult gets a
        // reply to build a failed result from instead of an exception.
        return query.parseResult(dataSourceReply(params));
    }

    /**
     * Sends several queries in one request ("packedRequest"), keyed by the caller's names; each
     * query's reply becomes its result type. A server that cannot be reached throws.
     */
    public DataSourcePackedRequestResult performPackedRequest(Map<String, DataQueryBase> queries) throws IOException {
        JsonObject packed = new JsonObject();
        for (Map.Entry<String, DataQueryBase> entry : queries.entrySet()) {
            packed.add(entry.getKey(), entry.getValue().toJson());
        }
        RequestParams params = command("packedRequest")
                .add("distanceUnit", StringUtils.defaultString(SnappiiApplication.getInstance().getDistanceUnits()))
                .add("queries", packed.toString());
        DataSourcePackedRequestResult packedResult = new DataSourcePackedRequestResult();
        JsonObject reply = parseObject(dataSourceReply(params));
        packedResult.setSuccess(JsonResponseParser.isSuccess(reply));
        // Without a "results" object, or when a query's key is missing from it, that query is
        // given the whole reply to parse.
        JsonObject results = reply.has("results") ? reply.getAsJsonObject("results") : new JsonObject();
        for (Map.Entry<String, DataQueryBase> entry : queries.entrySet()) {
            JsonElement one = results.get(entry.getKey());
            packedResult.getResults().put(entry.getKey(), entry.getValue().parseResult(one != null ? one.toString() : reply.toString()));
        }
        return packedResult;
    }

    /**
     * Runs a list's custom command on a record: the record's values and the form's inputs go to
     * the server.
     */
    public DataSourceCustomCommandResult executeCustomListOperation(String command, int dataSourceId,
                                                                    Map<String, String> itemValues,
                                                                    Map<String, String> inputs) throws IOException {
        RequestParams params = userCommand("executeCustomListOperation")
                .add("command", StringUtils.defaultString(command))
                .add("dataSourceId", String.valueOf(dataSourceId))
                .add("item", gson.toJson(itemValues))
                .add("inputs", gson.toJson(inputs));
        return DataSourceCustomCommandResult.parse(dataSourceReply(params));
    }

    /**
     * Posts a data-source call on this thread and returns the reply; a call the server refused
     * gives the reply {"success": false, "errorCode", "errorMessage"}, a server that cannot be
     * reached throws.
     */
    private String dataSourceReply(RequestParams params) throws IOException {
        SyncCallResult result = post(params, null);
        // A null exception means success, and valueOf then returns the body. Any exception other
        // than SnappiiApiException is thrown by valueOf. Only a server refusal is rebuilt as a
        // reply.
        if (!(result.exception instanceof SnappiiApiException)) {
            return valueOf(result);
        }
        JsonObject json = new JsonObject();
        json.addProperty("success", false);
        json.addProperty("errorCode", result.errorCode);
        json.addProperty("errorMessage", result.errorMessage);
        return json.toString();
    }

    // ---------------------------------------------------------------- lists and notifications

    /**
     * One page of a list button's items; the handler gets the items and the total count.
     */
    public void getListItems(String controlId, int page, final AsyncHandler<Pair<List<SListItem>, Integer>> handler) {
        RequestParams params = command("getListItems")
                .add("controlId", controlId)
                .add("page", String.valueOf(page));
        post(params, parsingHandler(handler, new Parser<Pair<List<SListItem>, Integer>>() {
            @Override
            public Pair<List<SListItem>, Integer> parse(String response) {
                // A response without "total" throws at getAsInt. parsingHandler then reports it to
                // onError.
                JsonObject json = parseObject(response);
                Type type = new TypeToken<List<SListItem>>() {
                }.getType();
                // Gson returns null for an absent "items" key, so the list may be null.
                List<SListItem> items = gson.fromJson(json.get("items"), type);
                return new Pair<>(items, json.get("total").getAsInt());
            }
        }));
    }

    /**
     * Notifications (deals) the app has sent.
     */
    public void getNotifications(AsyncHandler<List<SDealValue>> handler) {
        post(command("getNotifications"), listHandler(handler, new TypeToken<List<SDealValue>>() {
        }.getType(), "notifications"));
    }

    // ---------------------------------------------------------------- QR codes

    /**
     * Reports a scan of a coupon ("1"), which counts it or, once the coupon is unlocked, redeems it;
     * returns the coupon JSON.
     */
    public String scanCoupon(String qrCodeId, String scan, AsyncHandler<String> handler) throws IOException {
        // scan is sent as given. Per the doc above, "1" counts the read as a scan.
        RequestParams params = command("scanCoupon")
                .add("qrCodeId", StringUtils.defaultString(qrCodeId))
                .add("scan", scan);
        return callOrPost(params, handler);
    }

    /**
     * Reads a coupon's state for this device; with "1" the read counts as a scan.
     */
    public void getCoupon(String qrCodeId, String scan, AsyncHandler<String> handler) {
        RequestParams params = command("getCoupon")
                .add("qrCodeId", StringUtils.defaultString(qrCodeId))
                .add("scan", scan);
        post(params, handler);
    }

    /**
     * QR codes the app offers.
     */
    public void getQRCodes(int appDbId, String deviceId, AsyncHandler<List<QRCode>> handler) {
        RequestParams params = command("getQRCodes")
                .add("appDbId", String.valueOf(appDbId))
                .add("deviceId", deviceId);
        post(params, listHandler(handler, new TypeToken<List<QRCode>>() {
        }.getType(), "qrCodes"));
    }

    // ---------------------------------------------------------------- community

    public void getQuestions(int page, AsyncHandler<CommunityQuestionsResult> handler) {
        RequestParams params = command("getQuestions").add("page", String.valueOf(page));
        post(params, parsingHandler(handler, new Parser<CommunityQuestionsResult>() {
            @Override
            public CommunityQuestionsResult parse(String response) {
                return gson.fromJson(response, CommunityQuestionsResult.class);
            }
        }));
    }

    public void getResponses(int questionId, AsyncHandler<List<CommunityResponse>> handler) {
        RequestParams params = command("getResponses").add("questionId", String.valueOf(questionId));
        post(params, listHandler(handler, new TypeToken<List<CommunityResponse>>() {
        }.getType(), "responses"));
    }

    public void addQuestion(String text, AsyncHandler<CommunityQuestion> handler) {
        RequestParams params = userCommand("addQuestion").add("text", text);
        post(params, objectHandler(handler, CommunityQuestion.class, "question"));
    }

    public void addResponse(int questionId, String text, AsyncHandler<CommunityResponse> handler) {
        RequestParams params = userCommand("addResponse")
                .add("questionId", String.valueOf(questionId))
                .add("text", text);
        post(params, objectHandler(handler, CommunityResponse.class, "response"));
    }

    // ---------------------------------------------------------------- places and reviews

    /**
     * Adds a review of the business at the given point; returns the response JSON.
     */
    public String addReview(Integer userId, float rating, String text, String businessName,
                            double latitude, double longitude) throws IOException {
        RequestParams params = userCommand("addReview")
                .add("userId", String.valueOf(userId))
                .add("rating", String.valueOf(rating))
                .add("text", text)
                .add("name", businessName)
                .add("latitude", String.valueOf(latitude))
                .add("longitude", String.valueOf(longitude));
        return call(params);
    }

    /**
     * One page of the reviews of the business at the given point, as JSON.
     */
    public String getReviews(String businessName, double latitude, double longitude, int page) throws IOException {
        RequestParams params = command("getReviews")
                .add("name", businessName)
                .add("latitude", String.valueOf(latitude))
                .add("longitude", String.valueOf(longitude))
                .add("page", String.valueOf(page));
        return call(params);
    }

    /**
     * Place categories a nearby button offers.
     */
    public void getNearbyCategories(String controlId, int appDbId, AsyncHandler<List<Category>> handler) {
        RequestParams params = command("getNearbyCategories")
                .add("controlId", controlId)
                .add("appDbId", String.valueOf(appDbId));
        post(params, listHandler(handler, new TypeToken<List<Category>>() {
        }.getType(), "categories"));
    }

    /**
     * Businesses a map button shows around the current location.
     */
    public void getNearbyList(String controlId, AsyncHandler<List<Business>> handler) {
        // Without a known location, no latitude or longitude is sent.
        RequestParams params = addLocation(command("getNearbyList").add("controlId", controlId));
        post(params, businessesHandler(handler));
    }

    /**
     * Businesses matching the query around the current location.
     */
    public void getBusinessesListFromGoogle(String query, AsyncHandler<List<Business>> handler) {
        RequestParams params = addLocation(command("searchBusinesses").add("query", StringUtils.defaultString(query)));
        post(params, businessesHandler(handler));
    }

    /**
     * Web pages matching the query ("words site:host"); each comes back as a Business with a title,
     * description and url.
     */
    public void getSiteFromGoogle(String query, AsyncHandler<List<Business>> handler) {
        RequestParams params = command("searchSite").add("query", StringUtils.defaultString(query));
        post(params, businessesHandler(handler));
    }

    // ---------------------------------------------------------------- AWS and OAuth

    /**
     * Cognito identity and token for this device: {"result": {"identityId": ..., "token": ...}}.
     */
    public String getAmazonCognitoToken() throws IOException {
        return call(command("getAmazonCognitoToken"));
    }

    /**
     * Starts authorization for a web-service data source; returns the page to show to the user.
     */
    public String startOAuth(int dataSourceId) throws IOException {
        RequestParams params = userCommand("startOAuth")
                .add("dataSourceId", String.valueOf(dataSourceId))
                .add("successUrl", SnappiiApplication.getContext().getString(R.string.oauthCallbackSuccessUrl))
                .add("failureUrl", SnappiiApplication.getContext().getString(R.string.oauthCallbackFailureUrl));
        // A response without "url" throws here, not with an IOException but at
        // get(...).getAsString().
        return parseObject(call(params)).get("url").getAsString();
    }

    /**
     * The handler gets "True" when this device already holds a token for the data source.
     */
    public void verifyOAuth(int dataSourceId, AsyncHandler<String> handler) {
        post(userCommand("verifyOAuth").add("dataSourceId", String.valueOf(dataSourceId)), handler);
    }

    // ---------------------------------------------------------------- plumbing

    private RequestParams command(String name) {
        // Every command carries format=json and the device id.
        RequestParams params = new RequestParams().command(name).add("format", "json");
        params.add("deviceId", Utils.getDeviceId());
        Config config = SnappiiApplication.getConfig();
        // appDbId is sent only once a config with an id is loaded. Callers that add their own
        // appDbId send a second value under the same key.
        if (config != null && config.getAppDbId() != null) {
            params.add("appDbId", String.valueOf(config.getAppDbId()));
        }
        return params;
    }

    /**
     * A command that names the logged-in user; the user's guid proves the login.
     */
    private RequestParams userCommand(String name) {
        // A null user info throws NullPointerException in the lines below, so user commands need a
        // login.
        UserLoginInfo user = SnappiiApplication.getInstance().getUserInfo();
        return command(name)
                .add("userId", String.valueOf(user.getID()))
                .add("userGuid", StringUtils.defaultString(user.getUserGuid()))
                .add("userName", StringUtils.defaultString(user.getName()));
    }

    private RequestParams addLocation(RequestParams params) {
        Location location = SnappiiApplication.getInstance().getLocation();
        if (location != null) {
            params.add("latitude", String.valueOf(location.getLatitude()));
            params.add("longitude", String.valueOf(location.getLongitude()));
        }
        return params;
    }

    private static void addIfNotNull(RequestParams params, String key, String value) {
        if (value != null) {
            params.add(key, value);
        }
    }

    /**
     * Posts to the processor: in the background when a handler is given (returns null), otherwise
     * on this thread.
     */
    private SyncCallResult post(RequestParams params, AsyncHandler<String> handler) {
        // The request goes to the processor URL read at call time, so a change of processor
        // applies to the next call.
        PostRequest request = new PostRequest(client, getProcessorUrl(), params, responseHandler, handler);
        if (handler == null) {
            // With a null handler, the request runs on this thread and its result is returned
            // directly.
            return request.doInBackground();
        }
        start(request);
        return null;
    }

    /**
     * Posts on this thread and returns the body; a failed call throws.
     */
    private String call(RequestParams params) throws IOException {
        return valueOf(post(params, null));
    }

    /**
     * Returns the body on this thread with a null handler. Otherwise it posts in the background
     * and returns null.
     */
    private String callOrPost(RequestParams params, AsyncHandler<String> handler) throws IOException {
        if (handler == null) {
            return call(params);
        }
        post(params, handler);
        return null;
    }

    /**
     * Any failure is wrapped in IOException with the original as its cause, so synchronous callers
     * see one exception type. result must not be null, so only results of calls without a handler
     * belong here.
     */
    private static String valueOf(SyncCallResult result) throws IOException {
        if (result.hasError()) {
            throw new IOException(result.exception.getMessage(), result.exception);
        }
        return result.validResponse;
    }

    private void start(AsyncTask<Void, ?, ?> task) {
        synchronized (tasks) {
            // Finished tasks are pruned on each start, so the list does not grow with every call.
            Iterator<AsyncTask<Void, ?, ?>> iterator = tasks.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getStatus() == AsyncTask.Status.FINISHED) {
                    iterator.remove();
                }
            }
            // The task is added before it runs, so a destroy() from another thread can always
            // reach it.
            tasks.add(task);
        }
        // THREAD_POOL_EXECUTOR lets calls run in parallel. AsyncTask's default executor would run
        // them one at a time.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private String getProcessorUrl() {
        return SnappiiApplication.getInstance().getProcessorUrl();
    }

    private static JsonObject parseObject(String response) {
        // Throws when the response is not a JSON object. Inside a Parser, this reaches the
        // handler's onError.
        return JsonParser.parseString(response).getAsJsonObject();
    }

    /**
     * Turns a response into the handler's type.
     */
    private interface Parser<T> {
        T parse(String response) throws Exception;
    }

    /**
     * Wraps a typed handler so that it gets the parsed response; a response that does not parse is
     * reported as an error. A null handler gives null, so the call runs on the calling thread.
     */
    private static <T> AsyncHandler<String> parsingHandler(final AsyncHandler<T> handler, final Parser<T> parser) {
        // Returning null instead of a wrapper keeps post() on the calling thread.
        if (handler == null) {
            return null;
        }
        return new AsyncHandler<String>() {
            @Override
            public void onSuccess(String response) {
                T result;
                try {
                    // Any parse failure goes to onError, including a missing key or a non-object
                    // body, and onSuccess is then not called.
                    result = parser.parse(response);
                } catch (Exception e) {
                    Log.e(TAG, "Unexpected response: " + response, e);
                    handler.onError(e);
                    return;
                }
                // onSuccess is outside the try, so an exception thrown by the handler itself is
                // not reported as onError.
                handler.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        };
    }

    private static AsyncHandler<String> userInfoHandler(AsyncHandler<UserLoginInfo> handler) {
        return parsingHandler(handler, new Parser<UserLoginInfo>() {
            @Override
            public UserLoginInfo parse(String response) {
                return UserLoginInfo.parseFromString(response);
            }
        });
    }

    /**
     * The handler gets the "url" of a {"url": ...} response.
     */
    private static AsyncHandler<String> urlHandler(AsyncHandler<String> handler) {
        return parsingHandler(handler, new Parser<String>() {
            @Override
            public String parse(String response) {
                return parseObject(response).get("url").getAsString();
            }
        });
    }

    /**
     * The handler gets the list under the key of a {key: [...]} response.
     */
    private <T> AsyncHandler<String> listHandler(AsyncHandler<List<T>> handler, final Type listType, final String key) {
        return parsingHandler(handler, new Parser<List<T>>() {
            @Override
            public List<T> parse(String response) {
                // A missing key gives a null list, not an error.
                return gson.fromJson(parseObject(response).get(key), listType);
            }
        });
    }

    /**
     * The handler gets the object under the key of a {key: {...}} response.
     */
    private <T> AsyncHandler<String> objectHandler(AsyncHandler<T> handler, final Class<T> type, final String key) {
        return parsingHandler(handler, new Parser<T>() {
            @Override
            public T parse(String response) {
                // A missing key gives null to onSuccess, not an error.
                return gson.fromJson(parseObject(response).get(key), type);
            }
        });
    }

    private AsyncHandler<String> businessesHandler(AsyncHandler<List<Business>> handler) {
        return listHandler(handler, new TypeToken<List<Business>>() {
        }.getType(), "businesses");
    }
}
