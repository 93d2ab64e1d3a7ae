/*
 * Shows a search box, a search button and a result list for one search-button control from the app
 * config. createView builds the view and sets its requestor, control id and frame. setValue then
 * fills the box and, if there is text, runs a search. onClick sends the query through the
 * requestor, and the async handler fills the list through renderView. Tapping a row pushes a new
 * form for that result. The control's settings are looked up by controlId on every call, so the id
 * must be set before setValue, onClick or onItemClick run.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.SearchButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.NearbyListArrayAdapter;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SBusinessValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SWebViewValue;
import com.xfusion_media.oregon_athletics.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SearchView extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener,
        SView<SValue> {

    private static final String TAG = SearchView.class.getName();

    private SnappiiFrame frame;
    private String controlId;
    /**
     * Holds the current query text; onClick writes into it, so setValue must run before any click.
     */
    private SValue value;
    private NewSnappiiRequestor requestor;
    private ListView listView;
    private EditText txtSearch;
    private SystemButton btnSearch;

    public SearchView(final Context context) {
        super(context);
        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.search_tab_layout, this, true);
        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        btnSearch = (SystemButton) findViewById(R.id.btn_search);
        txtSearch = (EditText) findViewById(R.id.txt_search);
        txtSearch.setTypeface(StylingUtils.getAppTypeFace());
        txtSearch.setBackgroundResource(R.drawable.input_background);
        btnSearch.setOnClickListener(this);
        localize(this);
    }

    public static SView createView(final Context context, final SearchButton searchButton,
                                   final NewSnappiiRequestor req) {
        final SearchView view = new SearchView(context);
        view.setRequestor(req);
        view.setControlId(searchButton.getControlId());
        view.setFrame(searchButton.getFrame());

        // The top panel is hidden only when all three settings match, for example online switch
        // "No", search bar "No" and type "business". equals is called on each getter's result, so
        // none of them may return null.
        if (searchButton.getShowOnlineSwitch().equals("No") && searchButton.getShowSearchBar().equals("No")
                && searchButton.getSearchType().equals("business")) {
            RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.search_tab_panel_layout);
            relativeLayout.setVisibility(GONE);
        }

        return view;
    }

    private void localize(final View view) {
        ViewUtils.localizeView(view, R.id.btn_search, "searchButton");
    }

    public SnappiiFrame getFrame() {
        return frame;
    }

    public void setFrame(final SnappiiFrame frame) {
        this.frame = frame;
    }

    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    public void setSViewListener(final SViewListener listener) {
    }

    public SValue getValue() {
        return value;
    }

    public void setValue(final SValue value) {
        this.value = value;
        SearchButton sbtn = (SearchButton) SnappiiApplication.getConfig().getControlById(controlId);
        // A forced match from the config wins over the value's own text, so the box shows the
        // configured term whatever value is passed in.
        if (StringUtils.isNotEmpty(sbtn.getForceResultMatch())) {
            txtSearch.setText(sbtn.getForceResultMatch());
        } else {
            txtSearch.setText(value.getTextValue());
        }
        // Only non-blank text starts a search; blank text leaves the current list as it is.
        if (StringUtils.isNotBlank(txtSearch.getText())) {
            onClick(this);
        }
    }

    public void setRequestor(final NewSnappiiRequestor req) {
        this.requestor = req;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(final String controlId) {
        this.controlId = controlId;
    }

    public void setVisible(final boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The pushed form is keyed by the current value's control id, so value must be set before
        // a row is tapped.
        SFormValue newValue = new SFormValue(getValue().getControlId());
        SearchButton searchButton = ((SearchButton) SnappiiApplication.getConfig().getControlById(getControlId()));
        // Every adapter item is cast to Business, because renderView only ever sets a list of
        // them.
        com.solrafen.snappii.config.controls.Business business = (com.solrafen.snappii.config.controls.Business) listView.getAdapter().getItem(position);
        // With type "business" the form gets an SBusinessValue under "nearby-item" that carries
        // the whole result. Any other type gets an SWebViewValue under "web-item" with only the
        // result's URL.
        if ("business".equals(searchButton.getSearchType())) {
            SBusinessValue value = new SBusinessValue();
            value.setControlId("nearby-item");
            value.setBusiness(business);
            newValue.addControlValue(value);
        } else {
            SWebViewValue value = new SWebViewValue();
            value.setControlId("web-item");
            value.setUrl(business.getUrl());
            newValue.addControlValue(value);
        }
        SnappiiApplication.getFormManager().pushForm(newValue);
    }

    @Override
    public void onClick(View v) {
        final SearchButton searchButton = (SearchButton) SnappiiApplication.getConfig().getControlById(this.getControlId());
        // The typed text is copied into value first, so the query sent below and any later
        // getValue both use it.
        value.setTextValue(txtSearch.getText().toString());
        BaseAsyncHandler<List<com.solrafen.snappii.config.controls.Business>> handler =
                new BaseAsyncHandler<List<com.solrafen.snappii.config.controls.Business>>() {
                    @Override
                    public void onSuccess(List<com.solrafen.snappii.config.controls.Business> result) {
                        renderView(result);
                    }
                };
        // Business searches go out even with blank text, while site searches are skipped when the
        // text is blank.
        if ("business".equals(searchButton.getSearchType())) {
            requestor.getBusinessesListFromGoogle(value.getTextValue(), handler);
        } else if (StringUtils.isNotBlank(value.getTextValue())) {
            // The query is limited to the configured website: the text "schedule" becomes
            // "schedule site:" followed by the website URL.
            String url = value.getTextValue() + " site:" + searchButton.getWebsiteUrl();
            requestor.getSiteFromGoogle(url, handler);
        }
    }

    private void renderView(final List<com.solrafen.snappii.config.controls.Business> items) {
        final SearchButton searchButton = (SearchButton) SnappiiApplication.getConfig().getControlById(SearchView.this.getControlId());
        StringBuilder builder = new StringBuilder();
        // For three results the toast reads "3 business loaded" for business searches and "3 items
        // loaded" otherwise.
        builder.append(items.size())
                .append("business".equals(searchButton.getSearchType()) ? " business " : " items ")
                .append("loaded");
        Toast.makeText(getContext(), builder.toString(), Toast.LENGTH_LONG).show();
        // A new adapter replaces the old one each time, so earlier results are dropped, not
        // merged.
        NearbyListArrayAdapter adapter = new NearbyListArrayAdapter(getContext(), items);
        listView.setAdapter(adapter);
    }
}
