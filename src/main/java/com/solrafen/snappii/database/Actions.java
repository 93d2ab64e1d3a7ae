package com.solrafen.snappii.database;

import com.solrafen.snappii.config.FormAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The actions of a form submission, stored with the submit task.
 */
public class Actions implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Final, so the list object never changes; actions are added to it through getList.
     */
    private final ArrayList<FormAction> list = new ArrayList<>();

    /**
     * The live list.
     */
    public List<FormAction> getList() {
        return list;
    }
}
