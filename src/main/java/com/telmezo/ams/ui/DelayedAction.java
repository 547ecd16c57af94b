/*
 * A single callback with no arguments or result; its holder decides when it runs.
 */
package com.telmezo.ams.ui;

interface DelayedAction
{
    void execute();
}
