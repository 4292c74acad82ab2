package com.alrarix.tools.bbt.qconndoor;

/**
 * Credentials kept for an RTAS server setting.
 */
public interface IRTASCredentials {
}
