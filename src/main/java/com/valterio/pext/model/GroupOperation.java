package com.valterio.pext.model;

import java.util.ArrayList;

public class GroupOperation extends Message {
    public Group group;

    // list of users related to this operation;
    // users added, removed, etc
    public ArrayList<String> users;


    // user responsible for this operation
    public Contact from_user;

    public long group_id;

    /**
     * A public no-arg constructor is required, because JsonUtil creates models through
     * newInstance.
     */
    public GroupOperation() {

    }
}
