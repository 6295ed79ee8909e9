/*
 * Checks that a group name change written to JSON carries its type string and, when read back
 * through the base Message class, returns as the same subclass with every field intact. A JSON
 * object that has no type is read as a PextMessage.
 */
package com.valterio.pext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;
import com.valterio.pext.model.Group;
import com.valterio.pext.model.GroupNameChangeOperation;
import com.valterio.pext.model.JsonUtil;
import com.valterio.pext.model.Message;
import com.valterio.pext.model.PextMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonModelTest {
    @Test
    public void messageRoundTripsThroughJsonAndTypePicksTheClass() throws Exception {
        GroupNameChangeOperation operation = new GroupNameChangeOperation();
        operation.group_id = 7;
        operation.group = new Group();
        operation.group.name = "Lunch crew";
        operation.users = Lists.newArrayList("1-4155550100");
        JSONObject json = JsonUtil.createJSONObjectFromModel(operation);
        assertEquals("GROUP_NEW_NAME", json.getString("type"));

        // Parsing json.toString() again reads from text rather than from the object just built, so
        // the round trip covers writing the JSON out as well as reading it.
        Message read = JsonUtil.createModelFromJsonObject(Message.class, new JSONObject(json.toString()));
        assertTrue(read instanceof GroupNameChangeOperation);
        GroupNameChangeOperation readOperation = (GroupNameChangeOperation) read;
        assertEquals(7, readOperation.group_id);
        assertEquals("Lunch crew", readOperation.group.name);
        assertEquals(Lists.newArrayList("1-4155550100"), readOperation.users);

        // A message stored without a type is read as a plain pext.
        Message untyped = JsonUtil.createModelFromJsonObject(Message.class, new JSONObject("{\"text\":\"hi\"}"));
        // The cast throws ClassCastException if the untyped object is read as any other subclass,
        // which fails the test.
        assertEquals("hi", ((PextMessage) untyped).text);
    }
}
