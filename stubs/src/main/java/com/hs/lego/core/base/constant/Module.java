/*
 * Stand-in for the platform's module constants: only the module that the report module logs under.
 */
package com.hs.lego.core.base.constant;

/**
 * Modules that own a log.
 */
public enum Module {
    ATIC_CBB_REPORT
}
