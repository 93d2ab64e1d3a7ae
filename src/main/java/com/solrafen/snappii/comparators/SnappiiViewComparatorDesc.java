/*
 * Supplies a Comparator that callers can give a map of move offsets with setMoveOffsets before
 * sorting. Without a map, every offset is zero.
 */
package com.solrafen.snappii.comparators;

import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.ui.view.SView;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Sorts views descending by bottom edge (plus optional move offset),
 * then by right edge, then by left edge.
 */
public class SnappiiViewComparatorDesc implements Comparator<SView> {
	private HashMap<SView, Double> moveOffset;

	public void setMoveOffsets(HashMap<SView, Double> moveOffsetsHash) {
		this.moveOffset = moveOffsetsHash;
	}

	@Override
	public int compare(SView o1, SView o2) {
		SnappiiFrame f1 = o1.getFrame();
		SnappiiFrame f2 = o2.getFrame();

		double o1_offset = 0;
		double o2_offset = 0;
		// Once a map is set, each compared view must have an entry, since the looked-up value is
		// unboxed to a double.
		if (moveOffset != null) {
			o1_offset = moveOffset.get(o1);
			o2_offset = moveOffset.get(o2);
		}

		double o1_top = f1.getTop() + f1.getHeight() + o1_offset;
		double o2_top = f2.getTop() + f2.getHeight() + o2_offset;
		// The arguments are swapped to sort in descending order. Bottoms of 35 (top 10, height 20,
		// offset 5) and 30 put the first view ahead of the second.
		int comp = Double.compare(o2_top, o1_top);
		if (comp == 0) {
			double o1_right = f1.getLeft() + f1.getWidth();
			double o2_right = f2.getLeft() + f2.getWidth();
			comp = Double.compare(o2_right, o1_right);
		}
		if (comp == 0) {
			double o1_left = f1.getLeft();
			double o2_left = f2.getLeft();
			comp = Double.compare(o2_left, o1_left);
		}
		return comp;
	}

}
