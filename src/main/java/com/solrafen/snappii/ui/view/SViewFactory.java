/*
 * Turns a config control into the SView that shows it. createView rejects a null control, hands
 * off to createViewFor, logs when no view results and attaches an instructions presenter to
 * text-editing views. createViewFor tests the control's class in a fixed order: forms, then
 * data-source controls, inputs, static content, special buttons and generic buttons. Anything left
 * falls through to createScreenView, which returns null when nothing matches. Data-source controls
 * go to createAdvancedView, which pairs each list, gallery or map with a new provider, loader and
 * presenter, a detail-view wrapper found through the application config, and an edit view that
 * pushes add or update forms onto the form manager.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedGalleryControl;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.config.controls.AudioPlayer;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.BrowserButton;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.ChartControl;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.CommunityControl;
import com.solrafen.snappii.config.controls.CommunityQuestionControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.DrawingButton;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.FavoritesControl;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.FormReportList;
import com.solrafen.snappii.config.controls.Image;
import com.solrafen.snappii.config.controls.Instructions;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.ListButton;
import com.solrafen.snappii.config.controls.ListItemControl;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.MapButton;
import com.solrafen.snappii.config.controls.MapNearbyControl;
import com.solrafen.snappii.config.controls.MoreTabControl;
import com.solrafen.snappii.config.controls.MultilineEntryInput;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.NearbyBusinessListControl;
import com.solrafen.snappii.config.controls.NearbyButton;
import com.solrafen.snappii.config.controls.NearbyItemControl;
import com.solrafen.snappii.config.controls.NotificationItemControl;
import com.solrafen.snappii.config.controls.NotificationsControl;
import com.solrafen.snappii.config.controls.PDFButton;
import com.solrafen.snappii.config.controls.PDFViewerControl;
import com.solrafen.snappii.config.controls.PayPalButton;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.config.controls.QRScannerButton;
import com.solrafen.snappii.config.controls.RSSReaderButton;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.ReminderButton;
import com.solrafen.snappii.config.controls.ReviewListControl;
import com.solrafen.snappii.config.controls.ScannerDetailControl;
import com.solrafen.snappii.config.controls.SearchButton;
import com.solrafen.snappii.config.controls.SectionBreaker;
import com.solrafen.snappii.config.controls.ShoppingCartButton;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.TrackingButton;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.VideoButton;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.PDFForms.PdfViewer;
import com.solrafen.snappii.ui.view.advanced.list.presenter.AdvancedListPresenterImpl;
import com.solrafen.snappii.ui.view.advanced.list.presenter.DataLoader;
import com.solrafen.snappii.ui.view.advanced.list.presenter.DataSourceDataProvider;
import com.solrafen.snappii.ui.view.advanced.list.presenter.DataSourceLoader;
import com.solrafen.snappii.ui.view.advanced.list.presenter.FormReportListInteractorImpl;
import com.solrafen.snappii.ui.view.advanced.list.presenter.FormReportListPresenter;
import com.solrafen.snappii.ui.view.advanced.list.presenter.GallerySplitScreenPresenter;
import com.solrafen.snappii.ui.view.advanced.list.presenter.TableSelectionPresenterImpl;
import com.solrafen.snappii.ui.view.advanced.list.view.DetailViewWrapper;
import com.solrafen.snappii.ui.view.advanced.list.view.FavoritesDetailViewWrapper;
import com.solrafen.snappii.ui.view.advanced.list.view.FullscreenDetailView;
import com.solrafen.snappii.ui.view.advanced.list.view.ItemEditView;
import com.solrafen.snappii.ui.view.advanced.list.view.NoDetailView;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedGalleryGrid;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedGallerySplitScreen;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedHorizontalGallery;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.snappii.ui.view.advanced.list.view.SFormReportListView;
import com.solrafen.snappii.ui.view.advanced.list.view.STableSelectionView;
import com.solrafen.snappii.ui.view.advanced.list.view.SplitScreenDetailView;
import com.solrafen.snappii.ui.view.advanced.map.AdvancedMapView;
import com.solrafen.snappii.ui.view.advanced.map.GeotrackingMapView;
import com.solrafen.snappii.ui.view.chart.SChartsView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.ui.view.qrscanner.SQRCodeDetailsView;
import com.solrafen.snappii.ui.view.qrscanner.SQRScannerView;
import com.solrafen.snappii.values.SFormValue;

/**
 * Makes the view that shows a control: for each kind of control the S*View that shows it, set up
 * from the control's config. Buttons become button views whose clicks run the control's action;
 * full-screen and framed controls (lists, maps, browser, forms...) become their screens. Returns
 * null for a control that has no view.
 */
public class SViewFactory {

    /**
     * Tag for the warning logged when a control yields no view.
     */
    private static final String TAG = SViewFactory.class.getSimpleName();

    /**
     * Gallery modes of an advanced gallery control.
     */
    public static final int GALLERY_MODE_GRID = 0;
    /**
     * Values read from getGalleryMode in createAdvancedView; GRID and any value other than the two
     * below take the switch's default branch, which builds the grid.
     */
    public static final int GALLERY_MODE_HORIZONTAL = 1;
    public static final int GALLERY_MODE_SPLIT_SCREEN = 2;

    /**
     * The context and requestor below are shared by every view and presenter this factory builds
     * for its whole lifetime.
     */
    private final Context context;
    /**
     * Handed to views and presenters that fetch data, such as choice lists, maps, nearby,
     * community and scanner screens, and to every data-source loader built in createAdvancedView.
     */
    private final NewSnappiiRequestor requestor;

    public SViewFactory(Context context, NewSnappiiRequestor requestor) {
        this.context = context;
        this.requestor = requestor;
    }

    /**
     * @param control       the control to show
     * @param item          the data source item the view shows values of, or is a child list of;
     *                      null outside lists and detail forms
     * @param noLabelResize true keeps labels at their frame height (list cells)
     */
    public SView createView(Control control, DatasourceItem item, boolean noLabelResize) {
        // A null control returns null without logging, unlike a non-null control that matches no
        // view, which is logged below.
        if (control == null) {
            return null;
        }
        SView view = createViewFor(control, item, noLabelResize);
        // A null view is logged but still returned, so callers must handle null.
        if (view == null) {
            Log.w(TAG, "No view for control " + control);
        }
        // The instructions presenter is attached only when the view is an SEditTextView; a control
        // with instructions whose view has another type gets no presenter.
        Instructions instructions = getInstructions(control);
        if (instructions != null && view instanceof SEditTextView) {
            ((SEditTextView) view).setInstructionsPresenter(new TextViewInstructionsPresenter(context, instructions));
        }
        return view;
    }

    /**
     * The instructions shown under a text input, choice list or multiline entry, if it has any.
     */
    private static Instructions getInstructions(Control control) {
        // Only these three control types supply instructions here; any other control returns null.
        if (control instanceof TextInput) {
            return ((TextInput) control).getInstructions();
        }
        if (control instanceof MultipleChoiceList) {
            return ((MultipleChoiceList) control).getInstructions();
        }
        if (control instanceof MultilineEntryInput) {
            return ((MultilineEntryInput) control).getInstructions();
        }
        return null;
    }

    /**
     * The first test that matches decides, so moving a test changes which view a control that
     * passes several tests gets. For example, a PdfFormControl returns at the first branch and
     * never reaches the UniversalForm or button tests.
     */
    private SView createViewFor(Control control, DatasourceItem item, boolean noLabelResize) {
        // Forms and PDF forms
        if (control instanceof PdfFormControl) {
            return PdfViewer.createView(context, control);
        }
        // A text or image button that is not a PdfFormControl instance but passes isPdfFormControl
        // gets a PDF form button instead of a custom button.
        if (isButton(control) && PdfFormControl.isPdfFormControl(control)) {
            return SPdfFormButtonView.createView(context, control);
        }
        if (control instanceof UniversalForm) {
            UniversalForm form = (UniversalForm) control;
            // A form becomes a button when its control type is an image or text button, or when
            // its frame type is BUTTON_VIEW; otherwise it is embedded as a full form view.
            if (isButton(control) || form.getFrameType() == UniversalForm.FrameType.BUTTON_VIEW) {
                return SCustomButtonView.createView(context, control);
            }
            return FormView.createView(context, control);
        }

        // Data source lists, galleries and maps
        if (control instanceof AdvancedControl) {
            // Every AdvancedControl, including maps, table selections and form report lists,
            // returns here, so none of them reaches the input or button tests below.
            return createAdvancedView((AdvancedControl) control, item);
        }

        // Inputs
        if (control instanceof TableInput) {
            return STableInputView.createView(context, (TableInput) control);
        }
        if (control instanceof MultilineEntryInput) {
            return SMultilineEntryView.createView(context, (MultilineEntryInput) control);
        }
        // DSCalculatedField is tested before CalculatedField; if one type extends the other,
        // swapping these two tests would send it to the other view.
        if (control instanceof DSCalculatedField) {
            return DSCalculatedFieldView.createView(context, (DSCalculatedField) control);
        }
        if (control instanceof CalculatedField) {
            return SCalculatedFieldView.createView(context, (CalculatedField) control);
        }
        if (control instanceof TextInput) {
            return STextInputView.createView(context, (TextInput) control);
        }
        if (control instanceof DatetimeInput) {
            return SDateTimeInputView.createView(context, (DatetimeInput) control);
        }
        if (control instanceof BooleanInput) {
            return SBooleanInputView.createView(context, (BooleanInput) control);
        }
        if (control instanceof MultipleChoiceList) {
            // Choice lists are the only inputs here given the requestor.
            return SMultiChoiceView.createView(context, (MultipleChoiceList) control, requestor);
        }
        if (control instanceof RadioInput) {
            return SRadioInputView.createView(context, (RadioInput) control);
        }
        if (control instanceof CodeInput) {
            return SCodeInputView.createView(context, (CodeInput) control);
        }
        if (control instanceof AudioInput) {
            return SAudioInputView.createView(context, (AudioInput) control);
        }
        if (control instanceof VideoInput) {
            return SVideoInputView.createView(context, (VideoInput) control);
        }
        // Photo and drawing inputs share one image input view, which receives the control uncast.
        if (control instanceof PhotoInput || control instanceof DrawingInput) {
            return SImageInputView.createView(context, control);
        }
        if (control instanceof LocationInput) {
            return SLocationInputView.createView(context, (LocationInput) control);
        }
        if (control instanceof DocumentUploadInput) {
            return SDocumentInputView.createView(context, (DocumentUploadInput) control);
        }
        if (control instanceof FileUploadInput) {
            return SDataUploadInputView.createView(context, (FileUploadInput) control);
        }
        if (control instanceof ChartControl) {
            // Charts are the only view in this group that receives the data source item.
            return SChartsView.createView(context, (ChartControl) control, item);
        }

        // Static content
        if (control instanceof Label) {
            // noLabelResize reaches only label views; every other branch ignores it.
            return SLabelView.createView(context, (Label) control, noLabelResize);
        }
        if (control instanceof Image) {
            return SImageView.createView(context, (Image) control);
        }
        if (control instanceof SectionBreaker) {
            return SSectionBreakerView.createView(context, (SectionBreaker) control);
        }
        if (control instanceof AudioPlayer) {
            return SAudioPLayerView.createView(context, (AudioPlayer) control);
        }
        if (control instanceof VideoPlayer) {
            return SVideoPLayerView.createView(context, (VideoPlayer) control);
        }

        // Buttons with a look or behaviour of their own
        if (control instanceof TrackingButton) {
            // These buttons are tested before the generic isButton check, so they keep their own
            // views even when their control type is an image or text button.
            return STrackingButtonView.createView(context, (TrackingButton) control);
        }
        if (control instanceof AddToFavoritesButton) {
            // The add-to-favourites button is the only button given the data source item.
            return SAddToFavoritesButtonView.createView(context, control, item);
        }
        if (control instanceof PDFButton) {
            return SPDFButtonView.createView(context, control);
        }
        // Any other image or text button becomes a custom button view; only controls of other
        // types fall through to the screen views.
        if (isButton(control)) {
            return SCustomButtonView.createView(context, control);
        }

        // Screens shown in a frame or full screen
        return createScreenView(control);
    }

    /**
     * Screens are matched in order and the first match wins; a control matching none gets null,
     * which createView then logs.
     */
    private SView createScreenView(Control control) {
        // Read once because several screens below are built from the id alone rather than the
        // control.
        String controlId = control.getControlId();
        // PDF viewer controls use the same PdfViewer factory as PDF form controls.
        if (control instanceof PDFViewerControl) {
            return PdfViewer.createView(context, control);
        }
        // The video, browser, RSS, list item, cart, scanner, more-tab and drawing screens are
        // constructed directly rather than through a createView factory.
        if (control instanceof VideoButton) {
            return new SYoutubeView(context, controlId);
        }
        if (control instanceof BrowserButton) {
            return new SWebView(context, controlId);
        }
        if (control instanceof RSSReaderButton) {
            return new SRSSView(context, controlId);
        }
        if (control instanceof MapButton) {
            return MapLocationView.createView(context, (MapButton) control);
        }
        if (control instanceof MapNearbyControl) {
            return MapBusinessView.createView(context, (MapNearbyControl) control, requestor);
        }
        if (control instanceof NearbyButton) {
            return NearbyView.createView(context, (NearbyButton) control, requestor);
        }
        if (control instanceof NearbyBusinessListControl) {
            return NearbyBusinessListView.createView(context, (NearbyBusinessListControl) control, requestor);
        }
        // Nearby items and review lists share one review list view.
        if (control instanceof NearbyItemControl || control instanceof ReviewListControl) {
            // A business is shown with its rating and reviews.
            SView view = ReviewListView.createView(context, requestor);
            // ReviewListView.createView receives neither the control nor its id, so the id and
            // frame are copied onto the view here.
            view.setControlId(controlId);
            view.setFrame(control.getFrame());
            return view;
        }
        if (control instanceof SearchButton) {
            return SearchView.createView(context, (SearchButton) control, requestor);
        }
        if (control instanceof ListButton) {
            return SListView.createView(context, (ListButton) control, requestor);
        }
        if (control instanceof ListItemControl) {
            return new ListItemView(context, controlId);
        }
        if (control instanceof ShoppingCartButton) {
            return new SShoppingCartView(context, controlId);
        }
        if (control instanceof PayPalButton) {
            // The PayPal view is given the whole control, whereas the neighbouring
            // directly-constructed screens receive only its id.
            return new SPayPalView(context, (PayPalButton) control);
        }
        if (control instanceof QRScannerButton) {
            return new SQRScannerView(context, controlId, requestor);
        }
        if (control instanceof ScannerDetailControl) {
            return new SQRCodeDetailsView(context, controlId, requestor);
        }
        if (control instanceof MoreTabControl) {
            return new SMoreTabView(context, controlId);
        }
        if (control instanceof NotificationsControl) {
            return SNotificationView.createView(context, (NotificationsControl) control, requestor);
        }
        if (control instanceof NotificationItemControl) {
            // This view's constructor takes only the context, so its control id is set afterwards.
            SNotificationItemView view = new SNotificationItemView(context);
            view.setControlId(controlId);
            return view;
        }
        if (control instanceof FavoritesControl) {
            return FavoritesView.createView(context, (FavoritesControl) control);
        }
        if (control instanceof CommunityControl) {
            return SCommunityView.createView(context, (CommunityControl) control, requestor);
        }
        if (control instanceof CommunityQuestionControl) {
            return SQuestionView.createView(context, (CommunityQuestionControl) control, requestor);
        }
        if (control instanceof DrawingButton) {
            return new DrawView(context, control);
        }
        if (control instanceof ReminderButton) {
            return SReminderView.createView(context, (ReminderButton) control);
        }
        // Reached by any control whose class matches none of the tests in createViewFor or here.
        return null;
    }

    /**
     * Only the two button control types count, whatever the control's class; this is what lets a
     * form or PDF form control be shown as a button.
     */
    private static boolean isButton(Control control) {
        ControlType type = control.getControlType();
        return type == ControlType.BUTTON_IMAGE || type == ControlType.BUTTON_TEXT;
    }

    /**
     * A list, gallery, table selection, form report list or map of a data source's items, with the
     * presenter that loads them. parentItem is the item whose child records are listed, if any.
     */
    private SView createAdvancedView(AdvancedControl control, DatasourceItem parentItem) {
        // Maps take no data provider or loader from here; they receive the parent item and
        // requestor directly.
        if (control instanceof AdvancedMapControl) {
            AdvancedMapControl mapControl = (AdvancedMapControl) control;
            // Tracking needs both the flag and non-null settings; the flag without settings falls
            // back to the plain advanced map.
            if (mapControl.isEnableTracking() && mapControl.getTrackingSettings() != null) {
                return GeotrackingMapView.createView(context, mapControl, parentItem, requestor);
            }
            return AdvancedMapView.createView(context, mapControl, parentItem, requestor);
        }

        // A new provider and loader are made on each call, so two views never share these objects;
        // the loader is built around the same provider instance that is later given to the
        // presenter.
        DataSourceDataProvider dataProvider = new DataSourceDataProvider();
        DataLoader loader = new DataSourceLoader(dataProvider, requestor);

        // Table selections and form report lists get no item edit view, only a detail view.
        if (control instanceof TableSelectionControl) {
            TableSelectionPresenterImpl presenter =
                    new TableSelectionPresenterImpl(control, parentItem, dataProvider, loader, requestor);
            return STableSelectionView.createView(context, (TableSelectionControl) control, presenter,
                    createDetailView(control));
        }
        if (control instanceof FormReportList) {
            // The form report list presenter is the only presenter here that is given an
            // interactor.
            FormReportListPresenter presenter = new FormReportListPresenter(control, parentItem, dataProvider, loader,
                    requestor, new FormReportListInteractorImpl());
            return SFormReportListView.createView(context, (FormReportList) control, presenter,
                    createDetailView(control));
        }

        // One edit view serves whichever gallery or list is built below; it keeps the control so
        // add and edit open that control's forms.
        ItemEditView itemEditView = new FormItemEditView(control);
        if (control instanceof AdvancedGalleryControl) {
            AdvancedGalleryControl gallery = (AdvancedGalleryControl) control;
            // A mode of 1 picks the horizontal gallery, 2 the split screen, and any other value, 0
            // included, the grid.
            switch (gallery.getGalleryMode()) {
                case GALLERY_MODE_SPLIT_SCREEN: {
                    GallerySplitScreenPresenter presenter =
                            new GallerySplitScreenPresenter(control, parentItem, dataProvider, loader, requestor);
                    // Only the split screen gets an inline detail view and its own presenter type;
                    // the other layouts use createDetailView.
                    return SAdvancedGallerySplitScreen.createView(context, control, presenter, itemEditView,
                            createSplitScreenDetailView(control));
                }
                case GALLERY_MODE_HORIZONTAL: {
                    AdvancedListPresenterImpl presenter =
                            new AdvancedListPresenterImpl(control, parentItem, dataProvider, loader, requestor);
                    return SAdvancedHorizontalGallery.createView(context, gallery, presenter, itemEditView,
                            createDetailView(control));
                }
                default: {
                    AdvancedListPresenterImpl presenter =
                            new AdvancedListPresenterImpl(control, parentItem, dataProvider, loader, requestor);
                    return SAdvancedGalleryGrid.createView(context, gallery, presenter, itemEditView,
                            createDetailView(control));
                }
            }
        }

        // Any other AdvancedControl becomes a plain list with the same presenter type as the
        // horizontal and grid galleries.
        AdvancedListPresenterImpl presenter =
                new AdvancedListPresenterImpl(control, parentItem, dataProvider, loader, requestor);
        return SAdvancedListView.createView(context, control, presenter, itemEditView, createDetailView(control));
    }

    /**
     * Opens the detail form of a tapped item as its own screen; lists without a detail form get
     * none.
     */
    private DetailViewWrapper createDetailView(AdvancedControl control) {
        // Null when the config is missing, the control names no detail form, or the named control
        // is not a form; NoDetailView is used then.
        UniversalForm detailForm = getDetailForm(control);
        DetailViewWrapper detailView = detailForm != null
                ? new FullscreenDetailView(detailForm, control.getControlId())
                : new NoDetailView();
        // The chosen wrapper is wrapped once more when the control's data source is of favourites
        // type.
        return wrapForFavorites(control, detailView);
    }

    /**
     * Shows the detail form of the selected item below the gallery, in one form view reused for
     * every item.
     */
    private DetailViewWrapper createSplitScreenDetailView(AdvancedControl control) {
        UniversalForm detailForm = getDetailForm(control);
        // FormView.createView runs now, while the list is being built, before any item has been
        // selected.
        DetailViewWrapper detailView = detailForm != null
                ? new SplitScreenDetailView(FormView.createView(context, detailForm), control.getControlId())
                : new NoDetailView();
        return wrapForFavorites(control, detailView);
    }

    private static UniversalForm getDetailForm(AdvancedControl control) {
        // Reads the shared application config on every call; a null config gives no detail form.
        Config config = SnappiiApplication.getConfig();
        if (config == null || control.getDetailViewControlId() == null) {
            return null;
        }
        Control detail = config.getControlById(control.getDetailViewControlId());
        // An id that resolves to anything other than a UniversalForm, or to nothing, is treated as
        // no detail form.
        return detail instanceof UniversalForm ? (UniversalForm) detail : null;
    }

    private static DetailViewWrapper wrapForFavorites(AdvancedControl control, DetailViewWrapper detailView) {
        Config config = SnappiiApplication.getConfig();
        // A missing config or a data source id that resolves to nothing leaves the detail view
        // unwrapped.
        DataSource dataSource = config != null ? config.getDataSourceById(control.getDataSourceId()) : null;
        if (dataSource != null && dataSource.getType() == DataSource.Type.FAVORITES) {
            // Only favourites-type data sources wrap the detail view; the inner view still decides
            // between full screen, split screen or none.
            return new FavoritesDetailViewWrapper(detailView);
        }
        return detailView;
    }

    /**
     * Opens the list's add form for a new item and its update form for an existing one.
     */
    private static class FormItemEditView implements ItemEditView {

        /**
         * The list control whose add and update form ids are read at the moment of each add or
         * edit, not when the edit view is built.
         */
        private final AdvancedControl control;

        FormItemEditView(AdvancedControl control) {
            this.control = control;
        }

        @Override
        public void add(DatasourceItem datasourceItem, DatasourceItem parentDatasourceItem) {
            openForm(control.getAddFormControlId(), datasourceItem, parentDatasourceItem, SFormValue.MODE_ADD);
        }

        @Override
        public void edit(DatasourceItem datasourceItem, DatasourceItem parentDatasourceItem) {
            openForm(control.getUpdateFormControlId(), datasourceItem, parentDatasourceItem, SFormValue.MODE_EDIT);
        }

        private void openForm(String formControlId, DatasourceItem item, DatasourceItem parentItem, int mode) {
            // Does nothing when the list has no add or update form id, or when no item is given.
            if (formControlId == null || item == null) {
                return;
            }
            // An existing parent is kept; the given parent is set only when the item has none, and
            // this changes the item passed in.
            if (parentItem != null && item.getParentItem() == null) {
                item.setParentItem(parentItem);
            }
            SFormValue formValue = new SFormValue(formControlId);
            formValue.setDatasourceItem(item);
            formValue.setMode(mode);
            // The bundle carries the list control's id under the key parentControlId, pushed
            // together with the ADVANCED_CONTROL_ADD_OR_EDIT action.
            Bundle bundle = new Bundle();
            bundle.putString("parentControlId", control.getControlId());
            SnappiiApplication.getFormManager().pushForm(formValue,
                    FormManager.NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT, bundle);
        }
    }
}
