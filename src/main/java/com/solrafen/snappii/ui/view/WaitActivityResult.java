package com.solrafen.snappii.ui.view;

/**
 * A view that started an activity for a result; every finished result is offered to it and it
 * picks its own by the bundle's control id.
 */
public interface WaitActivityResult {

    /**
     * @return true when the result was consumed
     */
    boolean onActivityResult(SBundle bundle);
}
