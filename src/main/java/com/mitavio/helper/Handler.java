package com.mitavio.helper;

/**
 * A piece of work that Utils.runOnUi runs on the main looper.
 */
public abstract class Handler {
    public abstract void action();
}
