package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.ListFieldControl;

import java.util.List;

/**
 * Detail of a custom list: the elements of each list cell and of the page opened for an item.
 */
public class ListItemControl extends SnappiiButton {

    /**
     * Both lists stay null until set. The setters keep the given lists as passed, so later changes
     * to those lists show here.
     */
    private List<ListFieldControl> cellControls;
    private List<ListFieldControl> pageControls;

    public ListItemControl(String controlId) {
        setControlId(controlId);
    }

    public List<ListFieldControl> getCellControls() {
        return cellControls;
    }

    public void setCellControls(List<ListFieldControl> cellControls) {
        this.cellControls = cellControls;
    }

    public List<ListFieldControl> getPageControls() {
        return pageControls;
    }

    public void setPageControls(List<ListFieldControl> pageControls) {
        this.pageControls = pageControls;
    }
}
