package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

/**
 * Photo input: the photo can be taken with the camera or chosen from the library, as the config
 * allows, and drawn on when memos are allowed.
 */
public class PhotoInput extends FormInput implements HasFieldId {

    /**
     * Bits of "allowedImageSource": 1 allows the camera, 2 the photo library.
     */
    public static final int ALLOW_TAKE_PHOTO = 1;
    public static final int ALLOW_CHOOSE_FROM_LIBRARY = 2;

    private FieldId fieldId = FieldId.EMPTY;
    /**
     * The default is 1 | 2 = 3, which allows both sources; a value of 0 allows neither.
     */
    private int allowedActions = ALLOW_TAKE_PHOTO | ALLOW_CHOOSE_FROM_LIBRARY;
    private boolean allowMemos;

    public PhotoInput(SnappiiButton button) {
        super(button);
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * Stores the bits as given: 1 allows the camera only, 2 the library only, 3 both. Other bits
     * are not read by the two getters.
     */
    public void setAllowedActions(int allowedActions) {
        this.allowedActions = allowedActions;
    }

    public boolean isAllowMemos() {
        return allowMemos;
    }

    public void setAllowMemos(boolean allowMemos) {
        this.allowMemos = allowMemos;
    }

    /**
     * Without "allowedImageSource" both sources are allowed.
     */
    public boolean isAllowTakePhoto() {
        return (allowedActions & ALLOW_TAKE_PHOTO) != 0;
    }

    public boolean isAllowChooseFromLibrary() {
        // Tests bit 2 only, independent of the camera bit.
        return (allowedActions & ALLOW_CHOOSE_FROM_LIBRARY) != 0;
    }
}
