/*
 * Drives an advanced list control as a FrameLayout. `init` stacks a toolbar, an empty-message view
 * and a subclass-supplied sub view in a vertical container, then lays a hidden progress overlay on
 * top. User actions from the cells, the toolbar and scrolling go to an `AdvancedListPresenter`,
 * which calls back (`showLoading`, `onDataLoaded`, `itemChanged`, `setToolbarMode` and others) to
 * update the adapter, the toolbar and the overlay. Attaching to a window registers with
 * `DataSourceManager` and attaches the presenter, and detaching undoes both and destroys the
 * requestor. Scroll position is saved per control id and restored by tasks that run after the next
 * data load. `init` must run before the view is attached, because the attach callback uses the
 * control and the presenter.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedGalleryControl;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.HasSerializableState;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.OAuthHelper;
import com.solrafen.snappii.network.exceptions.AuthenticationTokenExpiredException;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.ui.fragments.AdvancedSearchFragment;
import com.solrafen.snappii.ui.fragments.SortFragment;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.snappii.ui.view.CanSaveState;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SCanBeCleared;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.StateBundle;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.advanced.list.presenter.AdvancedListPresenter;
import com.solrafen.snappii.ui.view.advanced.list.presenter.CheckableDataProvider;
import com.solrafen.snappii.utils.ColorUtils;
import com.solrafen.snappii.utils.IOUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.xfusion_media.oregon_athletics.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply the scrolling sub view through `inflateSubView` and `getSubView`, and must
 * call `init` with the control, presenter and detail view before the view is attached.
 */
public abstract class SBaseListView extends FrameLayout implements DataSourceInvalidateListener, HasSerializableState,
        InvalidateListener, Refreshable, CanSaveState, SCanBeCleared, SView, WaitActivityResult, AdvancedControlView,
        CellViewAdapter.Listener,
        IAdvancedListSubView.ScrollChangedListener,
        ToolbarView.ActionListener,
        ToolbarView.StateCallback {

    public static final String TAG = SBaseListView.class.getSimpleName();
    private AdvancedListPresenter presenter;

    /**
     * Offset within the first visible row, as last reported by `scrollChanged`; `saveState` stores
     * it beside the first visible position.
     */
    private int scrollCoordinateInFirstView;

    /**
     * When this is null, an invalidation reloads this list itself instead of passing the event on.
     */
    private InvalidateListener invalidateListener;
    private DataSource dataSource;

    protected SnappiiFrame frame;
    private AdvancedControl advancedControl;
    private NewSnappiiRequestor requestor;

    /**
     * Tasks queued by `restoreState`; `onDataLoaded` posts them and then empties the list, so each
     * queued restore runs once, after the first load that follows it.
     */
    private List<Runnable> afterDataLoaded = new ArrayList<>();

    private ItemEditView itemEditView;
    private DetailViewWrapper detailView;
    private ToolbarViewWrapper toolbarView;
    private AdvancedListListener listener;
    protected String controlId;

    private FrameLayout overlay;

    /**
     * Starts as `DUMMY`, so `getsViewListener` returns a usable object even if `setSViewListener`
     * is never called.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    /**
     * Builds only the bare frame; nothing works until a subclass calls `init`.
     */
    public SBaseListView(Context context) {
        super(context);

    }

    /**
     * Order matters here: `getToolbarLayout` assigns `toolbarView`, which later callbacks use, and
     * `inflateSubView` must make `getSubView` non-null before the sub view is initialised and
     * given the empty view and the scroll listener.
     */
    protected void init(AdvancedControl ctrl, AdvancedListPresenter presenter, DetailViewWrapper detailView) {

        advancedControl = ctrl;
        this.presenter = presenter;
        this.detailView = detailView;

        Config config = SnappiiApplication.getConfig();

        dataSource = config.getDataSourceById(advancedControl.getDataSourceId());
        controlId = advancedControl.getControlId();
        frame =  advancedControl.getFrame();

        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        LayoutInflater inflater = LayoutInflater.from(getContext());


        View toolbar = getToolbarLayout(inflater);
        container.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View emptyView = getEmptyView(inflater);
        // The empty message gets the height of one cell from the control settings.
        container.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, advancedControl.getCellViewHeight()));

        inflateSubView(inflater, container);

        getSubView().init();
        getSubView().setEmptyView(emptyView);
        getSubView().setScrollChangedListener(this);

        addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The overlay is added after the container, and FrameLayout draws later children above
        // earlier ones, so it covers the whole list while loading.
        overlay = inflateOverlay(inflater);

        addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // One requestor serves the whole list: button actions, cell view holders and OAuth all
        // share it, and `onDetachedFromWindow` destroys it.
        requestor = new NewSnappiiRequestor();


        // This frame is offered focus before any of its children.
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
    }

    /**
     * Overlay starts as GONE and uses the theme background colour at 33% alpha; `showOverlay` and
     * `hideOverlay` only toggle its visibility.
     */
    protected FrameLayout inflateOverlay(LayoutInflater inflater) {
        FrameLayout overlay = (FrameLayout) inflater.inflate(R.layout.progress_overlay, this, false);
        overlay.setFocusableInTouchMode(true);
        overlay.setFocusable(false);
        overlay.setBackgroundColor(ColorUtils.adjustAlpha(SnappiiApplication.getAppTheme().getBackgroundColor(), 0.33f));
        overlay.setVisibility(GONE);
        return overlay;
    }

    /**
     * Gallery controls get cells with no background, and every other control gets the theme-based
     * default.
     */
    protected CellViewBackgroundProvider getCellViewBackgroundProvider () {
        return advancedControl instanceof AdvancedGalleryControl ?
                new CellViewNoBackgroundProvider() :
                new DefaultCellViewBackgroundProvider(SnappiiApplication.getAppTheme());
    }

    /**
     * The user id passed in lets the adapter enable the edit buttons only on records the current
     * user owns.
     */
    protected void setEditPermission(CellViewAdapter cellViewAdapter) {
        //Set edit permission and current user id in order to display buttons that
        //will be enabled for only the records that currently logged in user is owner of.
        cellViewAdapter.setEditPermissions(new ListEditPermissions(advancedControl.isUserHasUpdatePermission(),
                advancedControl.isUserHasDeletePermission(),
                advancedControl.isAllowChangeToOwner(),
                SnappiiApplication.getInstance().getUserInfo().getID()));
    }

    /**
     * Text size in pixels is the configured initial size times the vertical scale, for example 14
     * × 1.5 = 21 px, and the same value is the minimum height. Galleries get colour 0, which is
     * fully transparent; other lists use the theme list background. The view starts hidden, and
     * the sub view decides when to show it.
     */
    protected View getEmptyView(LayoutInflater inflater) {

        Config config = SnappiiApplication.getConfig();
        AppTheme appTheme = SnappiiApplication.getAppTheme();

        float textSizeInPx = (float) (config.getInitTextSize() * config.getScaleY());

        TextView emptyView = (TextView) inflater.inflate(R.layout.advanced_list_empty_view, null, false);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPx);
        emptyView.setMinHeight((int) textSizeInPx);
        emptyView.setText(advancedControl.getEmptyDataMessage());
        emptyView.setTextColor(appTheme.getListHeaderColor());
        emptyView.setTypeface(StylingUtils.getTypeFaceOneOf(appTheme.getGlobalFont(), "Verdana"));
        if (advancedControl instanceof AdvancedGalleryControl) {
            emptyView.setBackgroundColor(0);
        } else {
            emptyView.setBackgroundColor(appTheme.getListBackgroundColor());
        }
        emptyView.setVisibility(GONE);
        return emptyView;
    }

    /**
     * The header is hidden only for a FRAME-type gallery whose header panel is switched off; in
     * every other case a full ToolbarView is built. The inflated layout is returned and added
     * either way, and `NoToolbarView` stands in when there is no header.
     */
    protected View getToolbarLayout(LayoutInflater inflater){

        boolean showHeader =
                ControlType.FRAME.equals(advancedControl.getControlType()) && advancedControl instanceof AdvancedGalleryControl ?
                        advancedControl.isShowHeaderPanel() :
                        true;

        LinearLayout toolbarLayout = (LinearLayout) inflater.inflate( R.layout.list_toolbar, null, false);
        if (showHeader) {
            toolbarView = new ToolbarView(toolbarLayout, this, this,
                    advancedControl.isShowRefreshButton(),
                    advancedControl.isShowSimpleSearch(),
                    advancedControl.isSearchable() && advancedControl.isShowAdvancedSearchButton(),
                    advancedControl.isSortable() && !advancedControl.isAlwaysApplyServerSortOptions(),
                    getShareButtonCustomTitle(),
                    advancedControl.getControlId());
        } else {
            toolbarView = new NoToolbarView();
        }
        return toolbarLayout;

    }

    /**
     * A blank configured email button title falls back to the localized "shareButton" text.
     */
    private String getShareButtonCustomTitle() {
        return StringUtils.isNotBlank(advancedControl.getEmailButtonTitle()) ? advancedControl.getEmailButtonTitle() : Utils.getLocalString("shareButton", "Share");
    }


    @Override
    public void showPdf(final File reportFile) {
        // A missing report file is ignored with no message; otherwise the system picks a viewer by
        // the file's MIME type.
        if(reportFile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(reportFile), IOUtils.getMimeType(getContext(), reportFile));
            getContext().startActivity(intent);
        }
    }

    @Override
    public void showError(Throwable e) {
        showMessage(e.getMessage());
    }

    @Override
    public void showMessage(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setMessage(message);
        // The OK handler is empty because the dialog button closes the dialog by itself.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }

    @Override
    public void showToast(final String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Update is allowed with either the update right or the change-to-owner flag, and only when a
     * data source was found.
     */
    private boolean allowUpdate() {
        return dataSource != null && (advancedControl.isUserHasUpdatePermission() || advancedControl.isAllowChangeToOwner());
    }

    private boolean allowDelete() {
        return advancedControl.isUserHasDeletePermission() || advancedControl.isAllowChangeToOwner();
    }

    public void showOverlay() {
        overlay.setVisibility(VISIBLE);
    }

    public void hideOverlay() {
        overlay.setVisibility(GONE);
    }

    /**
     * Passes clickability to the sub view and does not call super, so the frame's own clickable
     * flag stays unchanged.
     */
    @Override
    public void setClickable (boolean isClickable) {
        if (getSubView() != null) {
            getSubView().setClickable(isClickable);
        }
    }

    /**
     * Returns 0 when there is no sub view.
     */
    public int getFirstVisiblePosition(){
        return getSubView() != null ? getSubView().getFirstVisiblePosition() : 0;
    }

    /**
     * A negative position, such as a missing saved entry, leaves the scroll unchanged.
     */
    public void restoreScroll (int position, int scrollCoordinate){
        if(position >= 0 && getSubView() != null) {
            getSubView().scrollToPosition(position, scrollCoordinate);
        }
    }

    protected abstract IAdvancedListSubView getSubView();

    protected abstract void inflateSubView(LayoutInflater inflater, ViewGroup container);

    /**
     * Returns null when there is no sub view or when getting or casting the adapter throws; the
     * exception is only logged.
     */
    public CellViewAdapterImpl getAdapter() {
        try {
            if (getSubView() != null) {
                return (CellViewAdapterImpl) getSubView().getCellViewAdapter();
            }
        } catch (Exception ex){
            Log.e(TAG, ex.getMessage());
        }
        return  null;
    }
    /**
     * This view is set as the adapter's listener before the adapter reaches the sub view, so cell
     * events come back here from the start.
     */
    public void setAdapter(CellViewAdapterImpl adapter) {
        adapter.setListener(this);
        getSubView().setCellViewAdapter(adapter);
    }

    @Override
    public void onItemClick(int i) {
        Log.d(TAG, "otItemClick");

        presenter.onItemClick(i);
    }

    /**
     * A new action factory is built on each click from the shared requestor, the control's cell
     * buttons and the row's form value; the clicked button decides which executor runs.
     */
    @Override
    public void onSButtonClicked(int rowIndex, SFormValue item, SView sButton) {
        SButtonActionFactory buttonListenerFactory = new SButtonActionFactory()
                .setRequestor(requestor)
                .setButtons(advancedControl.getCellControls())
                .setFormValue(item)
                .setParentView(this);
        Executor executor = buttonListenerFactory.getListener(sButton);
        executor.execute();
    }

    public AdvancedControl getAdvancedControl() {
        return advancedControl;
    }

    public void hideEmptyView() {
        getSubView().hideEmptyView();
    }

    /**
     * Only FRAME-type controls whose sub view can expand size themselves to their content.
     */
    protected boolean needAdjustHeight () {
        return
                advancedControl.getControlType() == ControlType.FRAME &&
                getSubView() != null &&
                getSubView().canExpand();
    }

    /**
     * New height = toolbar measured height + measured sub view height, for example 48 + 600 = 648
     * px. Nothing happens while the view has no parent, and the parent is asked to lay out again
     * so the new height takes effect.
     */
    protected void adjustHeight() {
        ViewParent parent = getParent();
        if (parent != null) {
            if (getSubView() != null) {
                getLayoutParams().height =
                        (toolbarView.getMeasuredHeight()) + getSubView().measureHeight();
            }
            Log.d(TAG, "requestLayout after dataLoaded. this height " + getLayoutParams().height);
            parent.requestLayout();
        }
    }

    @Override
    public void onItemDelete(int position) {
        presenter.deleteItem(position);
    }

    /**
     * After a removal the toolbar refreshes if rows remain; when the list is empty it goes back to
     * mode 0.
     */
    @Override
    public void onItemRemoved(int rowIndex, DatasourceItem item) {
        getAdapter().notifyItemRemoved(rowIndex);
        if(getAdapter().getItemCount() > 0){
            toolbarView.toolbarUpdate();
        } else {
            toolbarView.setMode(0);
        }
    }
    @Override
    public void clear() {
        presenter.clearItems();
    }

    @Override
    public void onItemEdit(int rowIndex) {
        presenter.editItem(rowIndex);
    }

    @Override
    public void onItemCheck(int rowIndex, boolean state) {
        presenter.onItemCheck(rowIndex, state);
    }

    /**
     * Success needs no action here; a failure is shown as a short toast.
     */
    private void startOAuth() {
        OAuthHelper.startOAuth(requestor, dataSource.getId(), getContext(), new AsyncHandler<String>() {
            @Override
            public void onSuccess(String dataSourceId) {
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }

    /**
     * Both the toolbar refresh button and invalidations with no outer listener end here, in a full
     * presenter reload.
     */
    @Override
    public void refresh() {
        presenter.loadData();
    }

    /**
     * User tags are replaced in the recipient and the body but not in the subject. With no extra
     * attachments, the report goes as a single stream under ACTION_SEND; otherwise
     * ACTION_SEND_MULTIPLE carries the extras with the report appended last.
     */
    @Override
    public void openEmailClient(File repportFile, List<String> additionalAttaches) {
        String email = UserLoginInfo.replaceUserTags(advancedControl.getEmailAddress(), SnappiiApplication.getInstance().getUserInfo());
        String subject = advancedControl.getSubject();
        String message = UserLoginInfo.replaceUserTags(advancedControl.getMessage(), SnappiiApplication.getInstance().getUserInfo());
        Intent emailIntent;

        FluentIterable<Uri> uris = FluentIterable.from(additionalAttaches).transform(new Function<String, Uri>() {
            @Override
            public Uri apply(String input) {
                Uri uri = Uri.parse(input);
                if (StringUtils.isEmpty(uri.getScheme()) || "file".equals(uri.getScheme())) {
                    if (uri.getScheme() == null) {
                        uri = Uri.parse("file://" + uri.toString());
                    }
                }
                return uri;
            }
        });

        ArrayList<Uri> uriArrayList = Lists.newArrayList(uris);

        if (uriArrayList.isEmpty()) {
            emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            String mime = IOUtils.getMimeType(getContext(), repportFile);
            // The MIME type is set only when it can be worked out from the report file.
            if (StringUtils.isNotBlank(mime) && additionalAttaches.isEmpty()) {
                emailIntent.setType(mime);
            }
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(repportFile));
        } else {
            emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("plain/text");
            uriArrayList.add(Uri.fromFile(repportFile));
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArrayList);
        }


        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        // The user picks the mail app from a system chooser with an empty title.
        getContext().startActivity(Intent.createChooser(emailIntent, ""));
    }

    /**
     * Does not consume activity results, so callers should treat them as unhandled here.
     */
    @Override
    public boolean onActivityResult(SBundle sbundle) {
        return false;
    }

    protected SViewListener getsViewListener() {
        return sViewListener;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    /**
     * Only the first and last visible positions go to the presenter; the offset is kept locally
     * for `saveState`.
     */
    @Override
    public void scrollChanged(int firstVisible, int offset, int lastVisible) {
        scrollCoordinateInFirstView = offset;
        fireScrollChanged(firstVisible, offset, lastVisible);
    }

    public void setListener(AdvancedListListener listener) {
        this.listener = listener;
    }

    /**
     * Keyed by control id, so several lists can save into one bundle without overwriting each
     * other.
     */
    @Override
    public void saveState(StateBundle stateBundle) {

        stateBundle.setScrollPosition(controlId, getFirstVisiblePosition());
        stateBundle.setScrollY(controlId, scrollCoordinateInFirstView);
    }

    /**
     * Restoring is deferred until data arrives, since scrolling needs the rows to exist; a
     * negative saved position queues nothing.
     */
    @Override
    public void restoreState(final StateBundle stateBundle) {

        final int position = stateBundle.getScrollPosition(controlId);
        final int scry = stateBundle.getScrollY(controlId);
        if (position >= 0) {
            afterDataLoaded.add(new Runnable() {
                @Override
                public void run() {
                    restoreScroll(position, scry);
                }
            });
        }
    }

    @Override
    public void invalidated(Object sender) {
        notifyInvalidated(sender);
    }

    /**
     * When an outer listener is set it handles the event instead of this list reloading itself.
     */
    private void notifyInvalidated(Object sender){
        Log.i(TAG, "notifyInvalidated");
        if(invalidateListener != null) {
            invalidateListener.invalidated(sender);
        } else {
            refresh();
        }
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame f) {
        frame = f;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String guid) {
        controlId = guid;
    }

    private void fireScrollChanged(int firstVisible, int offset, int lastVisible) {
        presenter.onScrollChanged(firstVisible, lastVisible);
    }

    /**
     * Needs an adapter, so it is called only in share mode after `setDataProvider`; `onCloseShare`
     * removes the observer again.
     */
    protected void registerSelectAllObserver() {
        getAdapter().registerAdapterDataObserver(selectAllObserver);
    }

    protected void unregisterSelectAllObserver() {
        getAdapter().unregisterAdapterDataObserver(selectAllObserver);
    }

    /**
     * Full changes and range changes make the presenter sync the select-all button; insertions and
     * removals are not overridden and cause no sync.
     */
    final RecyclerView.AdapterDataObserver selectAllObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
            presenter.syncSelectAllButtonState();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            presenter.syncSelectAllButtonState();
        }
    };

    @Override
    public Serializable getState() {
        return null;
    }

    @Override
    public void loadState(Serializable sState) {
    }

    /**
     * Depends on `init` having set `advancedControl` and `presenter`.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        DataSourceManager.getInstance().registerInvalidateListener(this, advancedControl.getDataSourceId());
        presenter.attachView(this);
    }

    /**
     * Posted to the view's message queue, so the presenter handles the event on the UI thread
     * whatever thread reports it.
     */
    @Override
    public void onDataSourceInvalidated(final int dsId, Reason reason, final List<String> affectedRecordsPrimaryKeys) {
        post(new Runnable() {
            @Override
            public void run() {
                presenter.onDataSourceInvalidated(dsId, reason, affectedRecordsPrimaryKeys);
            }
        });
    }

    /**
     * The presenter is detached first, so it stops calling back before the requestor is destroyed
     * and the data source listener is removed.
     */
    @Override
    protected void onDetachedFromWindow() {
        presenter.detachView();
        if(requestor != null) {
            requestor.destroy();
        }
        super.onDetachedFromWindow();
        DataSourceManager.getInstance().unregisterInvalidateListener(this, advancedControl.getDataSourceId());
    }

    /**
     * Hides the empty message so it does not show through the overlay while loading; `hideLoading`
     * removes only the overlay.
     */
    @Override
    public void showLoading() {
        hideEmptyView();
        showOverlay();
    }

    /**
     * Queued restores are posted rather than run now, so they run after the adapter has applied
     * the new items. Clearing the queue keeps later loads from repeating an old scroll.
     */
    @Override
    public void onDataLoaded(List<DatasourceItem> newLoadedItems) {

        toolbarView.toolbarUpdate();
        for(Runnable re : afterDataLoaded){
            post(re);
        }

        afterDataLoaded.clear();

        if (needAdjustHeight()) {
            adjustHeight();
        }
    }

    /**
     * The message is chosen in order: an expired token gives the localized auth title and starts
     * OAuth, an API exception gives its own message, then any exception message, then the offline
     * text if there is no connection. A null or empty result falls back to the generic "error"
     * string, for example a message-less exception while online.
     */
    @Override
    public void showDataLoadingError(Exception cause) {

        toolbarView.toolbarUpdate();

        String localStringMessage = null;
        if(cause instanceof AuthenticationTokenExpiredException){
            localStringMessage = Utils.getLocalString("oAuthTitle", "Authentication Needed");
            startOAuth();
        } else if (cause instanceof SnappiiApiException){
            localStringMessage = ((SnappiiApiException) cause).getSnappiiMessage();
        } else if (cause.getMessage() != null){
            localStringMessage = cause.getMessage();
        } else if (!Utils.isConnected()){
            localStringMessage = Utils.getLocalString("internetIsDisconnected");
        }

        if(localStringMessage == null || localStringMessage.isEmpty()){
            localStringMessage = Utils.getLocalString("error");
        }

        Toast.makeText(getContext(), localStringMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * `setListener` must have been called first; the filter passed on is always empty here.
     */
    @Override
    public void onSearchStarted() {
        listener.onSearchStarted(this, "");
    }

    @Override
    public void hideLoading() {
        hideOverlay();
    }

    @Override
    public void itemChanged(int index) {
        getAdapter().notifyItemChanged(index);
    }

    @Override
    public void itemRangeChanged(int startIex, int finishIndex) {
        getAdapter().notifyItemRangeChanged(startIex, finishIndex);
    }

    @Override
    public void dataInvalidated() {
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public DetailViewWrapper getDetailView() {
        return detailView;
    }

    public ToolbarViewWrapper getToolbar() {
        return toolbarView;
    }

    /**
     * Builds the adapter stack: the background provider depends on the control type, the holder
     * factory shares this view's requestor, and the adapter reports invalidations to this view and
     * gets edit permissions before it is installed.
     */
    @Override
    public void setDataProvider(CheckableDataProvider<DatasourceItem> dataProvider) {
        CellViewBackgroundProvider cellViewBackgroundProvider = getCellViewBackgroundProvider();
        CellViewHolderFactoryImpl viewHolderFactory = new CellViewHolderFactoryImpl(getAdvancedControl(),
                new SViewFactory(getContext(), getRequestor()),
                getRequestor(), cellViewBackgroundProvider);

        CellViewAdapterImpl cellViewAdapter = new CellViewAdapterImpl(getContext(), viewHolderFactory, dataProvider);
        cellViewAdapter.setInvalidateListener(this);
        setEditPermission(cellViewAdapter);

        setAdapter(cellViewAdapter);
    }

    @Override
    public void setToolbarMode(int mode) {
        toolbarView.setMode(mode);
    }

    @Override
    public ItemEditView getEditView() {
        return itemEditView;
    }

    protected AdvancedListPresenter getPresenter() {
        return presenter;
    }

    protected NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public void setItemEditView(ItemEditView itemEditView) {
        this.itemEditView = itemEditView;
    }

    /**
     * Mode 2 pairs with the EDIT cell state; `onDone` returns to mode 0 and NONE. A full notify
     * redraws every cell in the new state.
     */
    @Override
    public void onEdit() {
        getAdapter().setCellViewState(CellViewState.EDIT);
        toolbarView.setMode(2);
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onAdd() {
        presenter.addItem();
    }

    /**
     * The select-all observer is registered before the cells switch to SELECTION, so the following
     * notify already syncs the select-all button.
     */
    @Override
    public void onShare() {
        presenter.enableShareMode();
        registerSelectAllObserver();
        getAdapter().setCellViewState(CellViewState.SELECTION);
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void onSend() {
        presenter.onShareClicked();
    }

    /**
     * The dialog cannot be dismissed by tapping outside it; the chosen entry is read back from the
     * dialog's list and passed to the presenter as the share option.
     */
    @Override
    public void showShareDialog(CharSequence[] items) {
        new AlertDialog.Builder(getContext())
                .setTitle(Utils.getLocalString("shareOptionsTitle", "Share"))
                .setCancelable(false)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arrayPosition) {
                        ListView lw = ((AlertDialog) dialog).getListView();
                        Object item = lw.getItemAtPosition(arrayPosition);
                        presenter.share((String) item);
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Removes the observer, sets the cells back to NONE and lets the presenter end share mode;
     * this view does not redraw the cells itself here.
     */
    @Override
    public void onCloseShare() {
        unregisterSelectAllObserver();
        getAdapter().setCellViewState(CellViewState.NONE);
        presenter.onCloseShare();
    }

    @Override
    public void onSelectAll(boolean state) {
        presenter.selectAll(state);
    }

    @Override
    public void onSimpleSearch(String searchString) {
        presenter.search(searchString);
    }

    /**
     * The context must be an Activity; the sort dialog gets the control id under "advancedListId"
     * and refreshes this list through `setRefreshable`.
     */
    @Override
    public void onSort() {
        FragmentTransaction ft = ((Activity) getContext()).getFragmentManager().beginTransaction();
        SortFragment fragment = new SortFragment();
        fragment.setRefreshable(this);
        Bundle args = new Bundle();
        args.putString("advancedListId", advancedControl.getControlId());
        fragment.setArguments(args);
        fragment.show(ft, "dialog");
    }

    /**
     * Same pattern as sorting, but the control id is passed under "guid".
     */
    @Override
    public void onAdvancedSearch() {
        FragmentTransaction ft = ((Activity) getContext()).getFragmentManager().beginTransaction();
        AdvancedSearchFragment newFragment = new AdvancedSearchFragment();

        newFragment.setRefreshable(this);

        Bundle arguments = new Bundle();
        arguments.putString("guid", advancedControl.getControlId());
        newFragment.setArguments(arguments);
        newFragment.show(ft, "dialog");
    }

    /**
     * Share appears only when configured, with a data source and an adapter holding at least one
     * row.
     */
    @Override
    public boolean isShowShare() {
        return advancedControl.isShowShareButton() && dataSource != null && getAdapter() != null && getAdapter().getItemCount() > 0;
    }

    /**
     * Add also needs the data source to offer an add command and not be of the FAVORITES type.
     */
    @Override
    public boolean isShowAdd() {
        return dataSource != null && advancedControl.isUserHasAddPermission() && dataSource.getDataSourceActionsProvider().isHasAddCommand() &
                (dataSource.getType() != DataSource.Type.FAVORITES);
    }

    /**
     * Edit needs a data source with an update command, at least one row, and either update or
     * delete rights.
     */
    @Override
    public boolean isShowEdit() {
        return dataSource != null && getAdapter() != null && (allowUpdate() || allowDelete())&& getAdapter().getItemCount() > 0 &&
                dataSource.getDataSourceActionsProvider().isHasUpdateCommand();
    }

    @Override
    public boolean isShowSelectAll() {
        return getAdapter() != null && getAdapter().getItemCount() > 0;
    }

    /**
     * Cancel in share mode closes it exactly as `onCloseShare` does.
     */
    @Override
    public void onCancel() {
        onCloseShare();
    }

    /**
     * Leaves edit mode: toolbar to mode 0, cells to NONE, then a full redraw.
     */
    @Override
    public void onDone() {
        toolbarView.setMode(0);
        getAdapter().setCellViewState(CellViewState.NONE);
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Notified when a search starts, with the list that started it.
     */
    public interface AdvancedListListener {
        void onSearchStarted(SBaseListView listView, String filterString);
    }

}
