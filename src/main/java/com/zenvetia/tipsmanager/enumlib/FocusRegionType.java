/*
 * Plain two-value enum with no fields or behaviour of its own: CIRCLE and RECT are the only
 * choices.
 */
package com.zenvetia.tipsmanager.enumlib;

/**
 * Shape of the clear region a tip cuts around its target.
 */
public enum FocusRegionType {
    CIRCLE,
    RECT
}
