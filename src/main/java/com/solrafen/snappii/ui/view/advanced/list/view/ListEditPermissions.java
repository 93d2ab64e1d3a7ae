package com.solrafen.snappii.ui.view.advanced.list.view;

import com.solrafen.snappii.database.DatasourceItem;

/**
 * Edit and delete rights on a list's items: every item with the update or delete permission, and
 * otherwise only the items the current user owns when owners may change their own records.
 */
public class ListEditPermissions implements CellViewAdapter.EditPermissions {

    private final boolean hasUpdatePermission;
    private final boolean hasDeletePermission;
    private final boolean allowChangeToOwner;
    private final String userId;

    public ListEditPermissions(boolean hasUpdatePermission, boolean hasDeletePermission,
                               boolean allowChangeToOwner, int userId) {
        this.hasUpdatePermission = hasUpdatePermission;
        this.hasDeletePermission = hasDeletePermission;
        this.allowChangeToOwner = allowChangeToOwner;
        // Kept as text because it is compared by equals with the item's owner id, and an Integer
        // would never equal a String.
        this.userId = String.valueOf(userId);
    }

    @Override
    public boolean isAllowItemEdit(DatasourceItem item) {
        // A null item is never editable, even with the update permission.
        return item != null && (hasUpdatePermission || isOwner(item));
    }

    @Override
    public boolean isAllowItemDelete(DatasourceItem item) {
        return item != null && (hasDeletePermission || isOwner(item));
    }

    private boolean isOwner(DatasourceItem item) {
        // Ownership counts only when allowChangeToOwner is set. Only an owner id equal to this
        // user's id matches.
        return allowChangeToOwner && userId.equals(item.getSnappiiUserId());
    }
}
