package com.solrafen.snappii.config.controls;

/**
 * Marks an advanced control that shows its data source rows as a list.
 */
public interface AdvancedList extends AdvancedControl {
}
