/*
 * Holds four flags, fixed at construction, that CellViewHolder.setState reads to decide whether
 * the overlay is highlighted and which of the checkbox, edit button and delete button appear. For
 * example, TRANSPARENT_SELECTION shows the checkbox without the highlight.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

final class CellViewState {

    public final static CellViewState NONE = new CellViewState(false, false, false, false);

    public final static CellViewState EDIT = new CellViewState(true, false, true, true);

    public final static CellViewState SELECTION = new CellViewState(true, true, false, false);

    public final static CellViewState TRANSPARENT_SELECTION = new CellViewState(false, true, false, false);

    private boolean showOverlay = false;

    private boolean showSelectionControl = false;

    private boolean showEditControl = false;

    private boolean showDeleteControl = false;

    /**
     * All flags stay false, so this instance equals NONE.
     */
    public CellViewState() {

    }

    public CellViewState(boolean showOverlay, boolean showSelectionControl, boolean showEditControl, boolean showDeleteControl) {
        this.showOverlay = showOverlay;
        this.showSelectionControl = showSelectionControl;
        this.showEditControl = showEditControl;
        this.showDeleteControl = showDeleteControl;
    }

    public boolean isShowOverlay() {
        return showOverlay;
    }

    public boolean isShowSelectionControl() {
        return showSelectionControl;
    }

    public boolean isShowEditControl() {
        return showEditControl;
    }

    public boolean isShowDeleteControl() {
        return showDeleteControl;
    }

    /**
     * Compares the four flags rather than identity, so a new instance with the same flags equals a
     * preset; setState relies on this to treat any all-false state as NONE.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CellViewState)) return false;
        else if (o == this) return true;
        else {
            CellViewState typed = (CellViewState) o;
            return showOverlay == typed.showOverlay &&
                    showDeleteControl == typed.showDeleteControl &&
                    showEditControl == typed.showEditControl &&
                    showSelectionControl == typed.showSelectionControl;
        }
    }

}
