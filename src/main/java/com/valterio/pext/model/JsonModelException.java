/*
 * Checked wrapper that JsonUtil throws around JSON, reflection access and instantiation failures.
 */
package com.valterio.pext.model;

public class JsonModelException extends Exception {
    public JsonModelException(Exception e) {
        super(e);
    }
}
